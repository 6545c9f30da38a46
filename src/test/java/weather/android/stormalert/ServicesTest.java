/*
 * Tests the app's billing, alarm scheduling, temperature bar, widget and lightning alert services
 * under Robolectric. Each test sets preferences, permissions, a GPS fix and response files for the
 * local server. It then drives activities or services and checks toasts, stored preferences,
 * alarms, started services, notifications and widget views. Services go through run, which waits
 * until each one stops itself, and nextService reads started services one at a time. IabHelper's
 * static state and the server outlive a single test, so tearDown resets them after every test.
 */
package weather.android.stormalert;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static weather.android.stormalert.TestSupport.*;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

/** Subscription, alert schedule, temperature bar and widget, lightning alerts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServicesTest.WidgetsByProvider.class)
public class ServicesTest {
	/** Robolectric's widget shadow lacks the by-provider update the app uses; this forwards it. */
	@Implements(AppWidgetManager.class)
	public static class WidgetsByProvider extends ShadowAppWidgetManager {
		/**
		 * Routes an update made by provider to the id-based update for every widget id that
		 * provider owns, so getViewFor(id) sees views the app pushes by provider.
		 */
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void tearDown() {
		// IabHelper's fields are static, so a test that disables billing or adds purchases would
		// otherwise leave that state for later tests; stopServing also clears the services URL
		// property.
		IabHelper.available = true;
		IabHelper.owned.clear();
		stopServing();
	}

	private static NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Pops the next service intent the application started and turns its component into a class
	 * for comparison with class literals; returns null once the queue is empty.
	 */
	private static Class<?> nextService() throws Exception {
		Intent intent = shadowOf(app()).getNextStartedService();
		return intent == null ? null : Class.forName(intent.getComponent().getClassName());
	}

	private static <T extends Service> T run(Class<T> type) {
		// Creates the service and delivers one start (flags 0, start id 1), then idles the main
		// looper until the service calls stopSelf; waitFor fails the test after 15 seconds, so
		// every service run this way must stop itself.
		T service = Robolectric.buildService(type).create().startCommand(0, 1).get();
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		return service;
	}

	@Test
	public void activateLightningEndsUnpaidWithNothingStored() {
		BillingActivity billing = Robolectric.buildActivity(BillingActivity.class).setup().get();
		billing.findViewById(R.id.purchase_button).performClick();
		// The purchase button starts the purchase screen for a result; the same intent is used
		// below both to build that screen and to hand its result back.
		Intent request = shadowOf(billing).getNextStartedActivityForResult().intent;
		assertEquals(PurchasePassportActivity.class.getName(), request.getComponent().getClassName());

		// IabHelper.owned is empty, so the purchase screen reports the purchase incomplete,
		// cancels and stores no signature.
		Activity purchase = Robolectric.buildActivity(PurchasePassportActivity.class, request).setup().get();
		assertEquals("Purchase of " + Passport.SKU + " was not completed.", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(purchase).getResultCode());
		assertTrue(purchase.isFinishing());
		assertFalse(prefs().contains("signature"));

		// Handing the cancelled result back to the billing screen produces a second, different
		// toast.
		shadowOf(billing).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals("Lightning was not activated", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void billingUnavailableSaysSoAndCancels() {
		IabHelper.available = false;
		Activity purchase = Robolectric.buildActivity(PurchasePassportActivity.class).setup().get();
		assertEquals("Sorry purchasing Lightning Data is not available at this current time",
				ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(purchase).getResultCode());
		assertTrue(purchase.isFinishing());
		assertFalse(prefs().contains("signature"));
	}

	@Test
	public void onlyAnOwnedPassportStoresTheSubscription() {
		// The purchase time is the value that ends up stored as the signature.
		long time = 1_700_000_000_000L;
		IabHelper.owned.add(new Purchase(Passport.SKU, "order-1", time));
		Utilities.queryPlayStoreForPurchases(app());
		long signature = prefs().getLong("signature", 0);
		assertEquals(time, signature);
		assertTrue(Utilities.CheckSubStatus(signature));
		PurchaseObject stored = new Gson().fromJson(prefs().getString("Purchase_History", ""), PurchaseObject.class);
		assertEquals("order-1", stored.OrderID);

		IabHelper.owned.clear();
		// Index 1 of SKU_Array is another product; reading with a default of -1 shows the
		// signature is written as 0 rather than removed.
		IabHelper.owned.add(new Purchase(Passport.SKU_Array.get(1), "order-2", time));
		Utilities.queryPlayStoreForPurchases(app());
		assertEquals(0, prefs().getLong("signature", -1));
		assertFalse(Utilities.CheckSubStatus(prefs().getLong("signature", 0)));
	}

	/**
	 * Readies the user, restarts the server and creates a main screen, then returns every alarm
	 * scheduled so far; a second call in one test builds another main screen against the same
	 * alarm manager.
	 */
	private List<ScheduledAlarm> alarmsAfterMainScreen() throws Exception {
		readyUser();
		serve(folder.getRoot());
		Robolectric.buildActivity(MainActivity.class).setup();
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	@Test
	public void mainScreenSchedulesAlertServiceEverySixHours() throws Exception {
		List<ScheduledAlarm> alarms = alarmsAfterMainScreen();
		assertEquals(1, alarms.size());
		ScheduledAlarm alarm = alarms.get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// 21,600,000 ms is 6 × 60 × 60 × 1000, six hours, repeating as a wake-up alarm on
		// wall-clock time.
		assertEquals(21_600_000L, alarm.getIntervalMs());
		assertTrue(shadowOf(alarm.operation).isServiceIntent());
		assertEquals(AlertService.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void zeroFrequencyDropsTheEarlierAlarm() throws Exception {
		assertEquals(1, alarmsAfterMainScreen().size());
		prefs().edit().putString("notificationFreq", "0").commit();
		// The second main screen, with frequency "0", must cancel the alarm the first one set
		// rather than leave it in place.
		assertTrue(alarmsAfterMainScreen().isEmpty());
	}

	@Test
	public void alertServiceStartsBarAndLightningOnlyWhenOn() throws Exception {
		// With default preferences only the bar service starts; the null shows nothing else was
		// queued.
		Robolectric.buildService(AlertService.class).create().startCommand(0, 1);
		assertEquals(NotificationBarService.class, nextService());
		assertNull(nextService());

		prefs().edit().putBoolean("lightningAlert", true).commit();
		Robolectric.buildService(AlertService.class).create().startCommand(0, 1);
		assertEquals(NotificationBarService.class, nextService());
		// With lightning alerts on, the JSON lightning service is started after the bar service,
		// in that order.
		assertEquals(LightningServiceJSON.class, nextService());
	}

	@Test
	public void barServiceStoresForecastPostsBarAndFillsWidget() throws Exception {
		readyUser();
		// The response carries one hazard, which the bar text later counts as "1 alert".
		respond(folder.getRoot(), "forecast.weather.gov/MapClick.php", "{\"currentobservation\":{"
				+ "\"Weatherimage\":\"sct.png\",\"Temp\":\"88\",\"Weather\":\"Thunderstorm\"},"
				+ "\"location\":{\"areaDescription\":\"Tampa FL\"},\"data\":{\"hazard\":[\"Heat Advisory\"]}}");
		serve(folder.getRoot());
		AppWidgetManager widgets = AppWidgetManager.getInstance(app());
		int id = shadowOf(widgets).createWidget(SimpleWidgetProvider.class, R.layout.simple_widget);
		// The bar service has already been requested once before it is run directly below.
		assertEquals(NotificationBarService.class, nextService());

		run(NotificationBarService.class);
		assertEquals("Tampa FL", prefs().getString("currentLocationText", null));
		assertEquals("88", prefs().getString("currentLocationTempString", null));
		assertEquals("Thunderstorm", prefs().getString("currentLocationSummary", null));
		assertEquals("sct.png", prefs().getString("currentWeatherimage", null));
		Notification bar = shadowOf(notifications()).getNotification(Utilities.TEMP_BAR_ID);
		// The title puts the temperature and a degree sign before the summary, shortened from
		// "Thunderstorm" to "Thunder".
		assertEquals("88\u00b0 Thunder", bar.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Tampa FL - 1 alert", bar.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue((bar.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// The widget's temperature view shows the value from the same response, reached through
		// WidgetsByProvider.
		TextView temp = shadowOf(widgets).getViewFor(id).findViewById(R.id.temp);
		assertEquals("88", temp.getText().toString());
	}

	@Test
	public void barServiceWithoutFixStopsLocationUpdates() throws Exception {
		grantLocation();
		setDeviceLocation(TAMPA_LAT, TAMPA_LNG);
		LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// With no last-known GPS fix, the service must still stop itself and leave no location
		// listener registered.
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		run(NotificationBarService.class);
		assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
	}

	/** LightningService with no new strikes and one cached strike 2 miles away, cached at the given time. */
	private Notification cachedStrike(long cachedAt) {
		// 0.03° of latitude is about 3.3 km, roughly 2 miles north; the feed below returns no
		// strikes, so only this cached strike can raise a notification.
		prefs().edit().putString("cache_lightning", "<ltgData><ltgRecord><latlon>" + (TAMPA_LAT + 0.03) + ","
				+ TAMPA_LNG + "</latlon><time>t</time><kamps>-10</kamps></ltgRecord></ltgData>")
				.putLong("cache_lightning_date", cachedAt).commit();
		// Clears the previous call's notification so a null result reflects this run alone.
		notifications().cancelAll();
		run(LightningService.class);
		return shadowOf(notifications()).getNotification(1);
	}

	@Test
	public void cachedStrikesCountOnlyWithinTheHour() throws Exception {
		grantLocation();
		setDeviceLocation(TAMPA_LAT, TAMPA_LNG);
		respond(folder.getRoot(), "uspln.com/customers/EXAMPLE", "<ltgData/>");
		serve(folder.getRoot());
		// Stores a signature so the lightning service sees a subscription.
		prefs().edit().putLong("signature", 1_700_000_000_000L).commit();
		// Cached 600,000 ms (10 minutes) ago, the strike counts and gives a red notification;
		// cached 7,200,000 ms (2 hours) ago, it is ignored and nothing is posted.
		assertEquals(Color.RED, cachedStrike(System.currentTimeMillis() - 600000).color);
		assertNull(cachedStrike(System.currentTimeMillis() - 7200000));
	}

	/** One strike the given degrees north of Tampa, with the range setting; the notification or null. */
	private Notification lightning(String range, double north) throws Exception {
		// The response file is rewritten on every call, so successive calls in one test serve
		// different strikes from one running server.
		respond(folder.getRoot(), "api.weather.com/v3/wx/lightning/recent/local/5minute",
				"{\"lightning\":{\"intensity\":[-18.4],\"latitude\":[" + (TAMPA_LAT + north)
						+ "],\"longitude\":[" + TAMPA_LNG + "],\"strikeTypeCode\":[1],"
						+ "\"detectedTimeUtc\":[\"2030-06-01T17:58:12\"]}}");
		prefs().edit().putString("notificationRange", range).commit();
		notifications().cancelAll();
		run(LightningServiceJSON.class);
		return shadowOf(notifications()).getNotification(1);
	}

	@Test
	public void lightningNearbyNotifiesRedWithSubscription() throws Exception {
		grantLocation();
		setDeviceLocation(TAMPA_LAT, TAMPA_LNG);
		serve(folder.getRoot());
		prefs().edit().putLong("signature", 1_700_000_000_000L).commit();
		Notification n = lightning("5", 0.03);
		assertEquals("Lightning Detected", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// 0.03° north is about 3.3 km, which the text rounds to 2 miles with direction N.
		assertEquals("CG Lightning 2 mi. N", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(Color.RED, n.color);
		assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
	}

	@Test
	public void lightningColourFollowsNearestBandAndRange() throws Exception {
		grantLocation();
		setDeviceLocation(TAMPA_LAT, TAMPA_LNG);
		serve(folder.getRoot());
		prefs().edit().putLong("signature", 1_700_000_000_000L).commit();
		// 0.11° ≈ 12.2 km ≈ 7.6 miles, inside range 10 but not 5; 0.22° ≈ 15 miles fits 20 but not
		// 10; 0.36° ≈ 25 miles fits 30 but not 20; 0.5° ≈ 35 miles is beyond 30. The colour goes
		// orange, yellow, green as the strike gets farther.
		assertEquals(0xFFFFA500, lightning("10", 0.11).color); // ~12 km
		assertNull(lightning("5", 0.11));
		assertEquals(Color.YELLOW, lightning("20", 0.22).color); // ~24 km
		assertNull(lightning("10", 0.22));
		assertEquals(Color.GREEN, lightning("30", 0.36).color); // ~40 km
		assertNull(lightning("20", 0.36));
		assertNull(lightning("30", 0.5)); // ~56 km
	}

	@Test
	public void lightningWithoutSubscriptionStopsSilently() throws Exception {
		grantLocation();
		setDeviceLocation(TAMPA_LAT, TAMPA_LNG);
		serve(folder.getRoot());
		// No signature is stored, so even a 2-mile strike with the widest range posts nothing, and
		// the service must still stop itself for run to return.
		assertNull(lightning("30", 0.03));
	}
}
