/*
 * Tests the saved-places flow: MainActivity's action-bar list, a long press on
 * MapSelectionActivity's map, and SelectLocationActivity's reverse lookup and forecast. It also
 * covers the Manage Locations list. setUp serves files from the temporary folder and stores Miami
 * then Tampa as a JSON array in savedLocations. It also serves one forecast.io reply, which tests
 * may delete, and tests add their own Bing replies. Choosing or adding a place writes tapped_lat
 * and tapped_lon as two-decimal strings, sets UseSelection, then starts SelectLocationActivity.
 * That activity looks up the place, stores it with its forecast and a notification, and returns to
 * MainActivity. spinnerTitles and savedTitles turn the spinner and stored list into "|"-joined
 * titles for whole-list comparisons.
 */
package weather.android.stormalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static weather.android.stormalert.TestSupport.*;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Places: the action-bar list, adding a place, Manage Locations. */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {
	/**
	 * Bing path prefix; the comma-locale test adds "/lat,lon" to serve only a lookup made at that
	 * exact point.
	 */
	private static final String BING = "dev.virtualearth.net/REST/v1/Locations";
	/**
	 * Entries take the stored savedLocations form: a title plus numeric lat and lon.
	 */
	private static final String MIAMI = "{\"title\":\"Miami, FL\",\"lat\":25.7617,\"lon\":-80.1918}";
	private static final String TAMPA = "{\"title\":\"Tampa, FL\",\"lat\":27.95,\"lon\":-82.46}";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		serve(dir.getRoot());
		readyUser();
		// Stored order is Miami then Tampa; the action-bar list shows them in reverse, while
		// Manage Locations keeps this order.
		prefs().edit().putString("savedLocations", "[" + MIAMI + "," + TAMPA + "]").commit();
		respond(dir.getRoot(), "api.forecast.io/forecast",
				"{\"currently\":{\"time\":1700000000,\"temperature\":75.5,\"summary\":\"Sunny\",\"icon\":\"clear-day\"}}");
	}

	@After
	public void tearDown() {
		stopServing();
		// Locale.setDefault is JVM-wide, so the German locale from the comma test must not leak
		// into later tests.
		Locale.setDefault(Locale.US);
	}

	// the action-bar list
	@Test
	public void actionBarListsPlacesAndSavedPlaceOpensSelection() {
		// The adapter is static; clearing it ensures spinnerTitles reads the one built by this
		// activity.
		MainActivity.adapter = null;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the work posted during setup, which fills the spinner.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Tampa, FL|Miami, FL|+ Add Location", spinnerTitles());

		// Item 1 is Miami, stored to two decimals: 25.7617 becomes "25.76" and -80.1918 becomes
		// "-80.19".
		main.onNavigationItemSelected(1, 1);
		assertEquals("25.76", prefs().getString("tapped_lat", null));
		assertEquals("-80.19", prefs().getString("tapped_lon", null));
		assertTrue(prefs().getBoolean("UseSelection", false));
		assertStarted(main, SelectLocationActivity.class);
	}

	// action-bar list rules: "Current Location" (2,2) uses the device fix or says there is none; 1,1 adds a place
	@Test
	public void currentLocationAndAddLocationEntries() {
		// Uses a selected place whose title matches a saved place, so the list shows Miami at the
		// top, not repeated further down.
		prefs().edit().putBoolean("UseSelection", true).putString("currentLocationText", "Miami, FL")
				.putString("selected_lat", "25.76").putString("selected_lon", "-80.19").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Miami, FL|Current Location|Tampa, FL|+ Add Location", spinnerTitles());

		// Here item 1 is "Current Location": it writes the device fix, which becomes 27.95 and
		// -82.46, and turns UseSelection off.
		main.onNavigationItemSelected(1, 1);
		assertEquals("27.95", prefs().getString("tapped_lat", null));
		assertEquals("-82.46", prefs().getString("tapped_lon", null));
		assertFalse(prefs().getBoolean("UseSelection", true));
		assertStarted(main, SelectLocationActivity.class);

		LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// Without a last-known GPS fix, the same item only toasts and starts nothing.
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		main.onNavigationItemSelected(1, 1);
		assertEquals("Unable to find your current location. Please try again", ShadowToast.getTextOfLatestToast());
		assertNull(started(main));

		// With four items, "+ Add Location" is at 3: it turns UseSelection on and opens the map
		// picker.
		main.onNavigationItemSelected(3, 3);
		assertTrue(prefs().getBoolean("UseSelection", false));
		assertStarted(main, MapSelectionActivity.class);
	}

	// adding a place, with the rule: the rebuilt savedLocations holds no duplicate title, the new place first
	@Test
	public void longPressAddsPlaceAndReturnsToMain() throws Exception {
		// The place title is built as "locality, adminDistrict", giving "Tampa, FL".
		respond(dir.getRoot(), BING,
				"{\"resourceSets\":[{\"resources\":[{\"address\":{\"locality\":\"Tampa\",\"adminDistrict\":\"FL\"}}]}]}");
		prefs().edit().putString("currentLocationText", "Miami, FL").commit();
		MapSelectionActivity picker = Robolectric.buildActivity(MapSelectionActivity.class).setup().get();
		GoogleMap[] map = new GoogleMap[1];
		// The map arrives through the async callback, which runs only once the main looper is
		// idled on the next line.
		picker.mapView.getMapAsync(m -> map[0] = m);
		shadowOf(Looper.getMainLooper()).idle();
		// The long-pressed point is rounded to two decimals: 27.9506 becomes "27.95" and -82.4572
		// becomes "-82.46".
		map[0].getOnMapLongClickListener().onMapLongClick(new LatLng(27.9506, -82.4572));
		assertEquals("27.95", prefs().getString("tapped_lat", null));
		assertEquals("-82.46", prefs().getString("tapped_lon", null));
		assertTrue(prefs().getBoolean("UseSelection", false));

		Intent next = started(picker);
		assertEquals(SelectLocationActivity.class.getName(), next.getComponent().getClassName());
		SelectLocationActivity select = Robolectric.buildActivity(SelectLocationActivity.class, next).setup().get();
		// SelectLocationActivity finishes only after both the lookup and the forecast have been
		// stored.
		waitFor(select::isFinishing);
		assertEquals("Tampa, FL", prefs().getString("currentLocationText", null));
		assertEquals("27.95", prefs().getString("selected_lat", null));
		assertEquals("-82.46", prefs().getString("selected_lon", null));
		// Tampa moves to the front and its old entry is not kept, so Miami|Tampa becomes
		// Tampa|Miami.
		assertEquals("Tampa, FL|Miami, FL", savedTitles());
		assertEquals("75.5", prefs().getString("currentLocationTempString", null));
		assertEquals("Sunny", prefs().getString("currentLocationSummary", null));
		// 1700000000 s times 1000 plus 600000 ms, that is the forecast time plus ten minutes.
		assertEquals(1700000000L * 1000 + 600000, prefs().getLong("weatherDate", 0));
		assertTrue(prefs().getString("weatherObject", "").contains("Sunny"));
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the posted notification, whose title joins the temperature, a degree sign and the
		// summary.
		Notification bar = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("75.5\u00b0 Sunny", bar.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Tampa, FL", bar.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertStarted(select, MainActivity.class);
	}

	// adding a place, error path
	@Test
	public void bingReplyWithoutResourceSetsShowsDialog() throws Exception {
		// A reply with no resourceSets is the failure case for the lookup.
		respond(dir.getRoot(), BING, "{\"statusCode\":400}");
		prefs().edit().putString("tapped_lat", "27.95").putString("tapped_lon", "-82.46").commit();
		Robolectric.buildActivity(SelectLocationActivity.class).setup();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Unable to set location",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// After a failed lookup the saved list keeps its original order and entries.
		assertEquals("Miami, FL|Tampa, FL", savedTitles());
		// The forecast reply from setUp is served, but a failed lookup stores none of it.
		settle(500);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(prefs().getString("weatherObject", null));
		assertNull(prefs().getString("currentLocationTempString", null));
	}

	// adding a place, rule: where a comma is the decimal mark, the place is still looked up at lat.lon
	@Test
	public void commaLocaleStillLooksUpThePlace() throws Exception {
		// In this locale decimals format with a comma; the lookup must still be requested at the
		// dotted path below.
		Locale.setDefault(Locale.GERMANY);
		// Only the dotted path has a reply, so a comma-formatted request would find none and never
		// finish.
		respond(dir.getRoot(), BING + "/25.76,-80.19",
				"{\"resourceSets\":[{\"resources\":[{\"address\":{\"locality\":\"Miami\",\"adminDistrict\":\"FL\"}}]}]}");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		main.onNavigationItemSelected(1, 1);
		assertEquals("25.76", prefs().getString("tapped_lat", null));
		// Built without an intent, it reads tapped_lat and tapped_lon from the preferences written
		// above.
		SelectLocationActivity select = Robolectric.buildActivity(SelectLocationActivity.class).setup().get();
		waitFor(select::isFinishing);
		assertEquals("Miami, FL", prefs().getString("currentLocationText", null));
	}

	// adding a place, error path: a failed forecast for the new place stores no older forecast and stays
	@Test
	public void failedForecastStoresNoOlderPlace() throws Exception {
		respond(dir.getRoot(), BING,
				"{\"resourceSets\":[{\"resources\":[{\"address\":{\"locality\":\"Tampa\",\"adminDistrict\":\"FL\"}}]}]}");
		// Deleting the served forecast makes the forecast step fail after a successful lookup.
		new File(dir.getRoot(), "api.forecast.io/forecast").delete();
		// An older stored forecast; the test checks that a failure does not copy it into
		// currentLocationTempString.
		prefs().edit().putString("weatherObject", "{\"currently\":{\"time\":1700000000,\"temperature\":40,"
				+ "\"summary\":\"Snow\",\"icon\":\"snow\"}}").commit();
		SelectLocationActivity select = Robolectric.buildActivity(SelectLocationActivity.class).setup().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertFalse(select.isFinishing());
		assertNull(prefs().getString("currentLocationTempString", null));
	}

	// Manage Locations
	@Test
	public void manageLocationsListsPlacesAndSelects() {
		ListView list = manageLocations();
		// Manage Locations lists the stored order, so row 1 is Tampa.
		TextView row = list.getAdapter().getView(1, null, list).findViewById(R.id.label);
		assertEquals(2, list.getCount());
		assertEquals("Tampa, FL", row.getText().toString());

		// The positive button selects the row's place, and the dialog message is its title.
		AlertDialog dialog = clickRow(list, 0, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Miami, FL", shadowOf(dialog).getMessage().toString());
		assertEquals("25.76", prefs().getString("tapped_lat", null));
		assertEquals("-80.19", prefs().getString("tapped_lon", null));
		assertStarted((MainActivity) list.getContext(), SelectLocationActivity.class);
	}

	// Manage Locations rule: deleting another place keeps the selection; deleting the place in use falls back to the device fix
	@Test
	public void deleteLocationAndPlaceInUse() throws Exception {
		// tapped_lat "1.00" matches neither saved place, so deleting Miami keeps the current
		// selection.
		prefs().edit().putBoolean("UseSelection", true).putString("tapped_lat", "1.00").commit();
		ListView list = manageLocations();
		MainActivity main = (MainActivity) list.getContext();

		clickRow(list, 0, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Tampa, FL", savedTitles());
		assertTrue(prefs().getBoolean("UseSelection", false));
		assertEquals("1.00", prefs().getString("tapped_lat", null));
		assertStarted(main, SelectLocationActivity.class);

		// After the first delete, row 0 is Tampa, the last place. Deleting it empties the list,
		// turns UseSelection off and writes the device fix.
		clickRow(list, 0, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("", savedTitles());
		assertFalse(prefs().getBoolean("UseSelection", true));
		assertEquals("27.95", prefs().getString("tapped_lat", null));
		assertEquals("-82.46", prefs().getString("tapped_lon", null));
		assertStarted(main, SelectLocationActivity.class);
	}

	// Manage Locations rule: deleting the place in use without a device fix keeps the screen, on the shorter list
	@Test
	public void deletePlaceInUseWithoutFix() throws Exception {
		prefs().edit().putBoolean("UseSelection", true).commit();
		ListView list = manageLocations();
		LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		// Row 1 is Tampa. Without a fix the list drops to one row and nothing is started.
		clickRow(list, 1, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Miami, FL", savedTitles());
		assertEquals(1, list.getCount());
		assertNull(started((MainActivity) list.getContext()));
	}

	private static ListView manageLocations() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Drawer position 7 opens Manage Locations in R.id.container.
		main.onNavigationDrawerItemSelected(7);
		shadowOf(Looper.getMainLooper()).idle();
		return ((ManageLocationsFragment) main.getSupportFragmentManager().findFragmentById(R.id.container)).listView;
	}

	private static AlertDialog clickRow(ListView list, int position, int button) {
		// Assumes the row click opens a dialog; the latest dialog is the one just shown.
		shadowOf(list).performItemClick(position);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		// Runs what the button click posted before the caller checks preferences or started
		// activities.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	private static void assertStarted(android.app.Activity from, Class<?> type) {
		// Assumes an activity was started; a null result fails with a NullPointerException, not an
		// assertion message.
		assertEquals(type.getName(), started(from).getComponent().getClassName());
	}

	private static String spinnerTitles() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < MainActivity.adapter.getCount(); i++) {
			s.append(i > 0 ? "|" : "").append(((SpinnerNavItem) MainActivity.adapter.getItem(i)).title);
		}
		return s.toString();
	}

	private static String savedTitles() throws Exception {
		// A missing key reads as "[]", so the result is an empty string.
		JSONArray a = new JSONArray(prefs().getString("savedLocations", "[]"));
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < a.length(); i++) {
			s.append(i > 0 ? "|" : "").append(a.getJSONObject(i).getString("title"));
		}
		return s.toString();
	}
}
