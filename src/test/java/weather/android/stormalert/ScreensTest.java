/*
 * Opens drawer screens of MainActivity and checks what each shows from replies the test serves.
 * open builds the activity and starts serving only on its first call, then selects a drawer
 * position and idles the main looper. Later calls reuse the same activity, so a test can change a
 * reply and open the screen again. point and forecast build forecast.io JSON, with the current
 * data point repeated as hourly entry 0. Rows are read through each adapter's getView, and images
 * through the Robolectric shadow's resource id. Async loads are polled with waitFor until rows,
 * toasts, dialogs or started activities appear.
 */
package weather.android.stormalert;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static weather.android.stormalert.TestSupport.prefs;
import static weather.android.stormalert.TestSupport.respond;
import static weather.android.stormalert.TestSupport.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.TwoStatePreference;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The screens opened from the drawer, on the test's own responses. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private static final String FORECAST = "api.forecast.io/forecast";
	private static final String MAPCLICK = "forecast.weather.gov/MapClick.php";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * JUnit makes a new instance per test, so this starts null and open builds the activity once
	 * per test.
	 */
	private Activity main;

	@After
	public void stop() {
		TestSupport.stopServing();
	}

	/**
	 * respond may be called before the first open, because the rule has already created the
	 * folder.
	 */
	private Activity open(int position) throws Exception {
		if (main == null) {
			TestSupport.serve(dir.getRoot());
			TestSupport.readyUser();
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
		}
		((MainActivity) main).onNavigationDrawerItemSelected(position);
		shadowOf(getMainLooper()).idle();
		return main;
	}

	/** One forecast.io data point; extra holds the wind and storm keys. */
	private static String point(long time, String summary, String icon, double temp, String extra) {
		// Fixed fields: precipProbability 0.47 shows as "47 %" in row 3; extra must not be empty,
		// because a comma already precedes it.
		return "{\"time\":" + time + ",\"summary\":\"" + summary + "\",\"icon\":\"" + icon + "\",\"temperature\":" + temp
				+ ",\"precipIntensity\":0.1,\"precipProbability\":0.47,\"apparentTemperature\":75,\"dewPoint\":60,"
				+ "\"humidity\":0.5,\"visibility\":10,\"cloudCover\":0.2,\"pressure\":1013.25,\"ozone\":300," + extra + "}";
	}

	private static String forecast(String currently, String hour1) {
		// The hourly list repeats currently as entry 0, so seek progress 0 is now and progress 1
		// is hour1.
		return "{\"currently\":" + currently + ",\"hourly\":{\"data\":[" + currently + "," + hour1 + "]}}";
	}

	private ListView list(int id) {
		return (ListView) main.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private static String rowValue(ListView list, int row) {
		View v = list.getAdapter().getView(row, null, list);
		return ((TextView) v.findViewById(R.id.value)).getText().toString();
	}

	private static int resId(ImageView image) {
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	private void waitForRows(int id, int rows) {
		// Waits for an exact row count, since the list and its adapter may not exist yet when the
		// screen opens.
		waitFor(() -> list(id) != null && list(id).getAdapter() != null && list(id).getAdapter().getCount() == rows);
	}

	private static void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static AlertDialog clickRow(ListView list, int row) {
		// Clicks through the ListView with a null view and the row as both position and id, then
		// idles so the dialog is shown.
		list.performItemClick(null, row, row);
		shadowOf(getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** 48 Hour Forecast: a failed download toasts and clears weatherDate; the next one shows now and hour n. */
	@Test
	public void fortyEightHourForecast() throws Exception {
		// A non-zero weatherDate, so the reset to 0 after a failure can be seen.
		prefs().edit().putLong("weatherDate", 1000).commit();
		open(2);
		// Nothing is served yet, so the first load fails.
		waitForToast("Current Conditions are currently unavailable. Please try again shortly.");
		assertEquals(0, prefs().getLong("weatherDate", -1));

		respond(dir.getRoot(), FORECAST, forecast(
				point(1700000000, "Thunderstorms", "thunderstorm", 72.6,
						"\"windSpeed\":5,\"windBearing\":90,\"nearestStormDistance\":12,\"nearestStormBearing\":180"),
				point(1700003600, "Light Rain", "rain", 70.2, "\"windSpeed\":3,\"windBearing\":270")));
		open(2);
		// Now has 14 rows, including the two storm rows.
		waitForRows(R.id.weather_list, 14);
		// 72.6 shows as "73" and 70.2 shows as "70", so the temperature is rounded, not truncated.
		assertEquals("73", text(R.id.temp));
		assertEquals("Thunderstorms", text(R.id.descrWeather));
		assertEquals(R.drawable.thunderstorm, resId(main.findViewById(R.id.imgWeather)));
		ListView rows = list(R.id.weather_list);
		// The storm distance gives "12 miles"; bearings map to 16 points, so storm bearing 180 is
		// "S" and wind bearing 90 is "E".
		assertEquals("12 miles", rowValue(rows, 0));
		assertEquals("S", rowValue(rows, 1));
		assertEquals("47 %", rowValue(rows, 3));
		assertEquals("E", rowValue(rows, 11));
		// 1700000000 times 1000 plus ten minutes (600000 ms).
		assertEquals(1700000600000L, prefs().getLong("weatherDate", 0));

		((SeekBar) main.findViewById(R.id.hourlySeek)).setProgress(1);
		// hour1 has no storm keys, so it shows 12 rows and its wind direction moves from row 11 to
		// row 9: 270 becomes "W".
		assertEquals(12, rows.getAdapter().getCount());
		// Formatted with the JVM's default locale and time zone, as the screen does.
		assertEquals("Forecast: " + new SimpleDateFormat("EEEE MM/dd/yyyy hh:mm a").format(1700003600000L),
				text(R.id.forecastText));
		assertEquals("70", text(R.id.temp));
		assertEquals("Light Rain", text(R.id.descrWeather));
		assertEquals(R.drawable.rain, resId(main.findViewById(R.id.imgWeather)));
		assertEquals("W", rowValue(rows, 9));
	}

	/** Two loads on two screens, the older ending last: each hour bar still moves its own screen. */
	@Test
	public void eachLoadKeepsItsOwnHourBar() throws Exception {
		String wind = "\"windSpeed\":5,\"windBearing\":90,\"nearestStormDistance\":0";
		// Two loads with separate views complete out of order, newer first. Moving the newer
		// view's bar must still update the newer view, not the one whose load ended last.
		JSONObject reply = new JSONObject(forecast(point(1700000000, "Now", "rain", 60, wind), point(1700003600, "Later", "fog", 50, wind)));
		open(4);
		View older = LayoutInflater.from(main).inflate(R.layout.fragment_current_conditions, null);
		View newer = LayoutInflater.from(main).inflate(R.layout.fragment_current_conditions, null);
		GetForecastIOCurrentJSON olderLoad = new GetForecastIOCurrentJSON(main, older);
		new GetForecastIOCurrentJSON(main, newer).onPostExecute(reply);
		olderLoad.onPostExecute(reply);
		((SeekBar) newer.findViewById(R.id.hourlySeek)).setProgress(1);
		assertEquals("Later", ((TextView) newer.findViewById(R.id.descrWeather)).getText().toString());
	}

	/** weatherDate in the future: the stored weatherObject is shown and the served reply is not. */
	@Test
	public void forecastCacheRule() throws Exception {
		String wind = "\"windSpeed\":5,\"windBearing\":90,\"nearestStormDistance\":0";
		respond(dir.getRoot(), FORECAST, forecast(point(1700000000, "Fresh", "rain", 60, wind), point(1700003600, "H", "rain", 60, wind)));
		// weatherDate is an hour ahead, so the stored weatherObject is shown and the served
		// "Fresh" reply is ignored.
		prefs().edit().putLong("weatherDate", System.currentTimeMillis() + 3600000)
				.putString("weatherObject", forecast(point(1700000000, "Cached", "fog", 50, wind), point(1700003600, "H", "fog", 50, wind)))
				.commit();
		open(2);
		waitForRows(R.id.weather_list, 14);
		assertEquals("Cached", text(R.id.descrWeather));
		assertEquals("50", text(R.id.temp));
	}

	/** Calm wind (no windBearing key), now and in an hourly entry, shows direction N. */
	@Test
	public void calmWind() throws Exception {
		// No windBearing key means direction N; storm bearing 45 gives NE in row 1.
		String calm = "\"windSpeed\":0";
		respond(dir.getRoot(), FORECAST, forecast(
				point(1700000000, "Calm", "clear-day", 80, calm + ",\"nearestStormDistance\":3,\"nearestStormBearing\":45"),
				point(1700003600, "Still calm", "clear-night", 78, calm)));
		open(2);
		waitForRows(R.id.weather_list, 14);
		ListView rows = list(R.id.weather_list);
		assertEquals("NE", rowValue(rows, 1));
		assertEquals("N", rowValue(rows, 11));
		((SeekBar) main.findViewById(R.id.hourlySeek)).setProgress(1);
		assertEquals("Still calm", text(R.id.descrWeather));
		assertEquals("N", rowValue(rows, 9));
	}

	/** No nearby storm (distance 0, no bearing key): 0 miles, direction N. */
	@Test
	public void noNearbyStorm() throws Exception {
		// Distance 0 with no storm bearing gives "0 miles" and N. Wind bearing 200 gives SSW: 200
		// / 22.5 = 8.9, which rounds to point 9, SSW. Truncating would give S.
		respond(dir.getRoot(), FORECAST, forecast(
				point(1700000000, "Clear", "clear-day", 80, "\"windSpeed\":4,\"windBearing\":200,\"nearestStormDistance\":0"),
				point(1700003600, "Clear", "clear-day", 80, "\"windSpeed\":4,\"windBearing\":200")));
		open(2);
		waitForRows(R.id.weather_list, 14);
		ListView rows = list(R.id.weather_list);
		assertEquals("0 miles", rowValue(rows, 0));
		assertEquals("N", rowValue(rows, 1));
		assertEquals("SSW", rowValue(rows, 11));
	}

	/** 7 Day Forecast: one row per period with name, temperature, text, icon and a loaded background. */
	@Test
	public void sevenDayForecast() throws Exception {
		// tsra maps to the thunderstorm icon and skc to clear_day.
		String img = "\"https://forecast.weather.gov/newimages/medium/";
		respond(dir.getRoot(), MAPCLICK, "{\"time\":{\"startPeriodName\":[\"Tonight\",\"Tuesday\",\"Wednesday\"],"
				+ "\"tempLabel\":[\"Low\",\"High\",\"High\"]},\"data\":{\"temperature\":[\"75\",\"91\",\"90\"],"
				+ "\"weather\":[\"Storms\",\"Sunny\",\"Partly Sunny\"],\"text\":[\"Storms likely.\",\"Sunny, hot.\",\"Clouds.\"],"
				+ "\"iconLink\":[" + img + "tsra.png\"," + img + "skc.png\","
				+ "\"https://forecast.weather.gov/DualImage.php?i=sct&j=bkn&ip=20&jp=10\"]}}");
		open(3);
		waitForRows(R.id.weather_list, 3);
		ListView rows = list(R.id.weather_list);
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("Tonight", ((TextView) row.findViewById(R.id.label)).getText().toString());
		// The value joins the weather, two spaces, the temperature label, the temperature and "
		// °F".
		assertEquals("Storms  Low 75 \u00b0F", ((TextView) row.findViewById(R.id.value)).getText().toString());
		assertEquals("Storms likely.", ((TextView) row.findViewById(R.id.summary)).getText().toString());
		assertEquals(R.drawable.thunderstorm, resId(row.findViewById(R.id.icon)));
		// The row background is a separate image that loads asynchronously; when done it is a
		// bitmap 250 pixels wide.
		assertEquals(R.drawable.bg_thunderstorm, (int) ((Weather) rows.getAdapter().getItem(0)).Background);
		waitFor(() -> row.getBackground() instanceof BitmapDrawable);
		assertEquals(250, ((BitmapDrawable) row.getBackground()).getBitmap().getWidth());
		View row1 = rows.getAdapter().getView(1, null, rows);
		assertEquals("Sunny  High 91 \u00b0F", ((TextView) row1.findViewById(R.id.value)).getText().toString());
		assertEquals(R.drawable.clear_day, resId(row1.findViewById(R.id.icon)));
		// A split-period link is named by its i value, not by the percentages after it.
		assertEquals(R.drawable.partly_cloudy_day, resId(rows.getAdapter().getView(2, null, rows).findViewById(R.id.icon)));
	}

	/** Weather Links: the links, a row's dialog, Share downloads the image and starts a chooser. */
	@Test
	public void weatherLinks() throws Exception {
		// An 11-byte body, so the single 64-byte read below takes all of it.
		byte[] gif = "GIF89a-day1".getBytes("UTF-8");
		respond(dir.getRoot(), "www.spc.noaa.gov/products/outlook/day1otlk_1300.gif", gif);
		open(4);
		ListView links = list(R.id.weather_link_list);
		// Detaching and attaching rebuilds the view; the count must stay 41, not double.
		assertEquals(41, links.getAdapter().getCount());
		// The same screen's view made again lists each link once.
		FragmentManager fragments = ((MainActivity) main).getSupportFragmentManager();
		Fragment screen = fragments.findFragmentById(R.id.container);
		fragments.beginTransaction().detach(screen).commitNow();
		fragments.beginTransaction().attach(screen).commitNow();
		links = list(R.id.weather_link_list);
		assertEquals(41, links.getAdapter().getCount());
		AlertDialog dialog = clickRow(links, 0);
		assertEquals("Severe Thunderstorm Day 1", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent[] chooser = new Intent[1];
		// The lambda cannot assign a local variable, so a one-element array carries the found
		// intent out.
		waitFor(() -> (chooser[0] = TestSupport.started(main)) != null);
		assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
		Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Severe Thunderstorm Day 1 "));
		Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
		byte[] shared = new byte[64];
		int n = main.getContentResolver().openInputStream(stream).read(shared);
		// One read is enough for this short body; the shared file must hold exactly the served
		// bytes.
		assertEquals(new String(gif, "UTF-8"), new String(shared, 0, n, "UTF-8"));
	}

	/** Weather Alerts: hazards listed, a row's dialog; no hazards and a broken reply toast. */
	@Test
	public void weatherAlerts() throws Exception {
		// The URLs contain &amp;; the dialog's WebView must load them with a plain &.
		respond(dir.getRoot(), MAPCLICK, "{\"data\":{\"hazard\":[\"Heat Advisory\",\"Rip Current Statement\"],"
				+ "\"hazardUrl\":[\"https://forecast.weather.gov/showsigwx.php?warnzone=A&amp;x=1\","
				+ "\"https://forecast.weather.gov/showsigwx.php?warnzone=B&amp;x=2\"]}}");
		open(5);
		waitForRows(R.id.weather_alert_list, 2);
		ListView rows = list(R.id.weather_alert_list);
		assertEquals("Heat Advisory", rows.getAdapter().getItem(0).toString());
		AlertDialog dialog = clickRow(rows, 1);
		assertEquals("Rip Current Statement", shadowOf(dialog).getTitle().toString());
		assertEquals("https://forecast.weather.gov/showsigwx.php?warnzone=B&x=2",
				shadowOf((WebView) shadowOf(dialog).getView()).getLastLoadedUrl());

		// Empty hazard arrays give the no-alerts toast; an HTML body gives the unavailable toast.
		respond(dir.getRoot(), MAPCLICK, "{\"data\":{\"hazard\":[],\"hazardUrl\":[]}}");
		open(5);
		waitForToast("There are no alerts reported for your location");

		respond(dir.getRoot(), MAPCLICK, "<html>busy</html>");
		open(5);
		waitForToast("Weather Alerts are currently unavailable. Please try again shortly.");
	}

	/** Settings: every key the code reads is on the settings screen with the code's default. */
	@Test
	public void settings() throws Exception {
		open(6);
		// The settings item finishes the main activity and starts UserSettingsActivity.
		assertTrue(main.isFinishing());
		Intent intent = TestSupport.started(main);
		assertEquals(UserSettingsActivity.class.getName(), intent.getComponent().getClassName());
		PreferenceActivity screen = (PreferenceActivity) Robolectric
				.buildActivity(UserSettingsActivity.class, intent).setup().get();
		// Each key=default pair must match the preference on screen; list values are strings and
		// switches are booleans.
		String defaults = "notificationFreq=360 notificationRange=30 lightningAlert=false stormAlert=true "
				+ "alertSound=false mapZoom=8 refreshFreq=5 autoRefreshMap=false screenOn=false hideShare=false "
				+ "hideCircles=false hideLightningPerimeter=false mapType=0 setTraffic=0 radarOverlay=true "
				+ "radarProduct=US radarOpacity=75 spcOverlay=true spcOpacity=75 showAlerts=true "
				+ "showStormTracks=true showTornado=true showMeso=true showHail=true showThunderstorm=true "
				+ "filterStormTracks=false closest_station_only=false showLightningOnMap=true showStations=false";
		for (String pair : defaults.split(" ")) {
			String key = pair.split("=")[0];
			Preference p = screen.findPreference(key);
			assertNotNull(key, p);
			// A preference that is neither a ListPreference nor a TwoStatePreference makes the
			// cast throw.
			Object shown = p instanceof ListPreference ? ((ListPreference) p).getValue() : ((TwoStatePreference) p).isChecked();
			assertEquals(pair, key + "=" + shown);
		}
	}

	/** Purchase History: the stored purchases listed by date; a row's dialog shows its order. */
	@Test
	public void purchaseHistory() throws Exception {
		// Stored purchases are JSON objects joined by a backtick.
		prefs().edit().putString("Purchase_History",
				"{\"PurchaseDate\":\"Jan 5, 2024\",\"Status\":\"Active\",\"OrderID\":\"GPA.1\"}`"
						+ "{\"PurchaseDate\":\"Feb 6, 2024\",\"Status\":\"Active\",\"OrderID\":\"GPA.2\"}").commit();
		open(10);
		ListView rows = list(R.id.weather_purchase_list);
		assertEquals(2, rows.getAdapter().getCount());
		// Each row view is itself the TextView showing the purchase date.
		assertEquals("Jan 5, 2024", ((TextView) rows.getAdapter().getView(0, null, rows)).getText().toString());
		assertEquals("Feb 6, 2024", ((TextView) rows.getAdapter().getView(1, null, rows)).getText().toString());
		AlertDialog dialog = clickRow(rows, 1);
		assertEquals("Feb 6, 2024", shadowOf(dialog).getTitle().toString());
		// The dialog title is the date; its message starts with the order id and a newline.
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Order ID: GPA.2\n"));
	}
}
