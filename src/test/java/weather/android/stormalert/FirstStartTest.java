/*
 * Robolectric tests of first launch: the terms screen, the location permission request, the
 * navigation drawer and the read-only terms view. Each test serves files from a fresh temporary
 * folder and stops serving afterwards. Activities are built with Robolectric, and the intents they
 * start are read back through TestSupport.started and followed with follow. The stored "atc" flag,
 * the fragment in R.id.container and the scheduled alarms show what each step did. shown idles the
 * main looper before reading the container, because fragment transactions run on that looper.
 */
package weather.android.stormalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static weather.android.stormalert.TestSupport.prefs;
import static weather.android.stormalert.TestSupport.started;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** First start, terms, location permission, the drawer and the terms view. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
	/**
	 * A new root per test, removed afterwards, so served files do not carry over between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		TestSupport.serve(folder.getRoot());
	}

	@After
	public void tearDown() {
		TestSupport.stopServing();
	}

	@Test
	public void firstStartShowsTermsAndAcceptStoresThemAndOpensTheMap() {
		TestSupport.readyUser();
		// Removed after readyUser, so MainActivity treats this as a launch before the terms were
		// accepted.
		prefs().edit().remove("atc").commit();
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Without accepted terms, MainActivity finishes itself and starts the terms screen.
		assertTrue(main.isFinishing());
		Activity terms = follow(main, TermsAndConditionsActivity.class);
		assertTrue(text(terms.getWindow().getDecorView()).contains(terms.getString(R.string.terms_text)));
		// Viewing the terms alone stores nothing; only accept does.
		assertFalse(prefs().contains("atc"));

		terms.findViewById(R.id.accept_button).performClick();
		assertTrue(prefs().getBoolean("atc", false));
		assertTrue(terms.isFinishing());
		// Once accepted, the relaunched main screen shows the map.
		assertTrue(shown(follow(terms, MainActivity.class)) instanceof MapsFragment);
	}

	@Test
	public void declineClosesTheTermsWithoutStoringThem() {
		Activity terms = Robolectric.buildActivity(TermsAndConditionsActivity.class).setup().get();
		terms.findViewById(R.id.decline_button).performClick();
		assertTrue(terms.isFinishing());
		// Decline only closes the screen and starts nothing.
		assertNull(started(terms));
		assertFalse(prefs().contains("atc"));
	}

	@Test
	public void withoutLocationMainAsksAndStopsDenialStaysAndGrantRestarts() {
		// Terms are accepted but readyUser is not called, so MainActivity must ask for location.
		prefs().edit().putBoolean("atc", true).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
		// Request code 1 is the one passed back through onRequestPermissionsResult below.
		assertEquals(1, asked.requestCode);
		assertTrue(java.util.Arrays.asList(asked.requestedPermissions).contains(
				android.Manifest.permission.ACCESS_FINE_LOCATION));
		// Until location is granted, no fragment is shown, no alarm is scheduled and no signature
		// is stored.
		assertNull(shown(main));
		assertTrue(alarms().isEmpty());
		assertFalse(prefs().contains("signature"));
		// Drains every intent already started, so later started(main) calls see only what the
		// permission result starts.
		while (started(main) != null) {
			// the system's permission dialog
		}

		int denied = PackageManager.PERMISSION_DENIED;
		main.onRequestPermissionsResult(1, asked.requestedPermissions, new int[] {denied, denied});
		// With both permissions denied, MainActivity stays open and starts nothing.
		assertFalse(main.isFinishing());
		assertNull(started(main));

		TestSupport.readyUser();
		int granted = PackageManager.PERMISSION_GRANTED;
		// Coarse location alone is enough.
		main.onRequestPermissionsResult(1, asked.requestedPermissions, new int[] {denied, granted});
		assertTrue(main.isFinishing());
		// A grant makes MainActivity finish and start itself again with an intent that
		// filterEquals the original.
		assertTrue(started(main).filterEquals(main.getIntent()));
		main.onRequestPermissionsResult(1, asked.requestedPermissions, new int[] {granted, granted});
		Intent restart = started(main);
		assertTrue(restart.filterEquals(main.getIntent()));
		// The relaunch shows the map and schedules the alarms that were missing earlier.
		MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
		assertTrue(shown(again) instanceof MapsFragment);
		assertFalse(alarms().isEmpty());
	}

	@Test
	public void drawerListsTheSectionsAndEachRowAndMenuItemOpensItsScreen() {
		TestSupport.readyUser();
		MainActivity main = main();
		ListView drawer = drawer(main);
		// Eleven rows: positions 1 to 9 take titles from onSectionAttached, and position 10 is the
		// fixed "Purchase History".
		assertEquals(11, drawer.getCount());
		for (int section = 1; section <= 9; section++) {
			// onSectionAttached sets the static mTitle, which must equal the drawer's text at that
			// position.
			main.onSectionAttached(section);
			assertEquals(MainActivity.mTitle, drawer.getItemAtPosition(section));
		}
		assertEquals("Purchase History", drawer.getItemAtPosition(10));

		Class<?>[] screens = {MapsFragment.class, MapsFragment.class, CurrentConditionsFragment.class,
				SevenDayFragment.class, WeatherLinksFragment.class, WeatherAlertsFragment.class,
				UserSettingsActivity.class, ManageLocationsFragment.class, TandCViewActivity.class,
				BillingActivity.class, PurchaseListFragment.class};
		for (int row = 0; row < screens.length; row++) {
			// Fragment rows swap the container inside the same activity. Activity rows finish the
			// host and start their screen, so a fresh host is built for each.
			if (Fragment.class.isAssignableFrom(screens[row])) {
				Fragment before = shown(main);
				shadowOf(drawer).performItemClick(row);
				assertNotSame(before, shown(main));
				assertEquals("row " + row, screens[row], shown(main).getClass());
			} else {
				MainActivity host = main();
				shadowOf(drawer(host)).performItemClick(row);
				assertTrue("row " + row, host.isFinishing());
				opens(host, screens[row]);
			}
		}

		// The three menu items, paired by index with the activities they must open.
		int[] items = {R.id.action_settings, R.id.action_lightning, R.id.action_TandCView};
		Class<?>[] opened = {UserSettingsActivity.class, BillingActivity.class, TandCViewActivity.class};
		for (int i = 0; i < items.length; i++) {
			MainActivity host = main();
			assertTrue(shadowOf(host).clickMenuItem(items[i]));
			assertTrue(host.isFinishing());
			opens(host, opened[i]);
		}
	}

	@Test
	public void termsViewShowsTheTermsAndBackOrUpReturnsToMain() {
		TandCViewActivity view = Robolectric.buildActivity(TandCViewActivity.class).setup().get();
		assertTrue(text(view.getWindow().getDecorView()).contains(view.getString(R.string.terms_text)));
		// Back and the home button both return to MainActivity.
		view.onBackPressed();
		assertTrue(view.isFinishing());
		opens(view, MainActivity.class);
		assertTrue(shadowOf(view).clickMenuItem(android.R.id.home));
		opens(view, MainActivity.class);
	}

	private static MainActivity main() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static ListView drawer(MainActivity main) {
		return (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
	}

	/** What R.id.container shows once the main looper has run. */
	private static Fragment shown(MainActivity main) {
		// Runs pending fragment transactions, so the container reflects the last click.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return main.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	private static java.util.List<?> alarms() {
		AlarmManager alarm = (AlarmManager) TestSupport.app().getSystemService(Context.ALARM_SERVICE);
		// Alarms recorded by the Robolectric shadow of the application's AlarmManager.
		return shadowOf(alarm).getScheduledAlarms();
	}

	private static Intent opens(Activity from, Class<?> type) {
		Intent next = started(from);
		// Compares class names only. If nothing was started, next is null and the test fails here.
		assertEquals(type.getName(), next.getComponent().getClassName());
		return next;
	}

	/** Starts the activity of the given class that the given one started. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T follow(Activity from, Class<T> type) {
		// Builds the activity with the intent that from actually started, so the intent's extras
		// and action reach it.
		return Robolectric.buildActivity(type, opens(from, type)).setup().get();
	}

	/** All text the view shows. */
	private static String text(View view) {
		// Depth first: a TextView's own text, then that of each child, in child order.
		StringBuilder all = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() : "");
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			all.append(text(((ViewGroup) view).getChildAt(i)));
		}
		return all.toString();
	}
}
