/*
 * Static helpers shared across the app. They create the two notification channels and post
 * storm-alert and ongoing temperature-bar notifications on them. They record store purchases in
 * default shared preferences and do spherical geometry: distance, bearing, the sixteen-point
 * compass, radius tests and polygon tests. They also map alert event text to colours and forecast
 * image names to drawables, and download URLs, optionally redirected through a base URL held in a
 * system property. The only state is the shared preferences; on Android O and later, the
 * notification methods rely on the channels having been created first, since they post under those
 * channel ids.
 */
package weather.android.stormalert;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

/**
 * Shared helpers: notifications, purchases, geometry, alert colours, weather icons and the
 * services setting.
 */
public class Utilities {

	static final String ALERT_CHANNEL = "storm_alerts";
	static final String BAR_CHANNEL = "temperature_bar";
	/**
	 * Fixed id, so each GenerateTempBar call replaces the previous bar instead of adding another.
	 */
	static final int TEMP_BAR_ID = 100;

	/**
	 * Mean Earth radius; distFrom returns miles because of this constant.
	 */
	static final double EARTH_RADIUS_MILES = 3958.75;
	/**
	 * Lets isInArea compare a distance in miles with a radius given in metres.
	 */
	static final double METRES_PER_MILE = 1609.344;

	/**
	 * Clockwise from north, 22.5 degrees apart; compassIndex and checkSameDirection both depend on
	 * this order and on there being sixteen entries.
	 */
	static final String[] COMPASS_POINTS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
			"S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};

	public static void createAlertChannel(Context context) {
		createChannel(context, ALERT_CHANNEL, "Storm alerts", NotificationManager.IMPORTANCE_HIGH);
	}

	public static void createNotificationBarChannel(Context context) {
		createChannel(context, BAR_CHANNEL, "Temperature bar", NotificationManager.IMPORTANCE_LOW);
	}

	private static void createChannel(Context context, String id, String name, int importance) {
		// Channels exist only from API 26, so on older systems nothing is created and
		// notifications go out without one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(id, name, importance));
		}
	}

	/**
	 * One notification on the alert channel with a line per object, nearest first, coloured by
	 * the word "red", "orange", "yellow" or "green".
	 */
	public static void Notify(Context context, String title, List<NotificationObject> objects, String color, int id) {
		// Sorts a copy, so the caller's list keeps its order.
		List<NotificationObject> sorted = new ArrayList<NotificationObject>(objects);
		Collections.sort(sorted, new Comparator<NotificationObject>() {
			@Override
			public int compare(NotificationObject a, NotificationObject b) {
				// A null Distance in the left-hand object throws NullPointerException and stops
				// the notification.
				return a.Distance.compareTo(b.Distance);
			}
		});
		// Expanded, the notification shows every object's line; collapsed, it shows only the
		// nearest one, set as the content text below.
		NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
		for (NotificationObject o : sorted) {
			style.addLine(o.toString());
		}
		// An empty list gives an empty content text and an inbox style with no lines rather than
		// an error.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ALERT_CHANNEL)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setContentText(sorted.isEmpty() ? "" : sorted.get(0).toString())
				.setStyle(style)
				.setColor(alertLevelColor(color))
				.setAutoCancel(true)
				.setContentIntent(mainScreen(context));
		// Sound is off unless the user has set alertSound.
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("alertSound", false)) {
			builder.setDefaults(Notification.DEFAULT_SOUND);
		}
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
	}

	/**
	 * Any other word falls to green; a null colour throws, because a switch on a String calls
	 * hashCode.
	 */
	static int alertLevelColor(String color) {
		switch (color) {
			case "red":
				return Color.RED;
			case "orange":
				// Orange has no Color constant, so it is written as opaque ARGB.
				return 0xFFFFA500;
			case "yellow":
				return Color.YELLOW;
			default:
				return Color.GREEN;
		}
	}

	private static PendingIntent mainScreen(Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT means every notification built here reuses one
		// PendingIntent that opens MainActivity.
		return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * The ongoing notification with the temperature, summary, place and number of alerts.
	 */
	public static void GenerateTempBar(Context context, SharedPreferences sp, String temp, String summary,
			String locationText, String icon, JSONArray alerts) {
		// A null alerts array counts as no alerts.
		int alertCount = alerts == null ? 0 : alerts.length();
		String text = locationText;
		if (alertCount > 0) {
			// One alert gives "PLACE - 1 alert", three give "PLACE - 3 alerts", and zero leaves
			// the place text alone.
			text += " - " + alertCount + (alertCount == 1 ? " alert" : " alerts");
		}
		// The icon goes through getCurrentImageIcon, so forecast image names or links are
		// accepted. Ongoing means the user cannot swipe it away, and a temp of "75" with summary
		// "Sunny" gives the title "75° Sunny".
		Notification notification = new NotificationCompat.Builder(context, BAR_CHANNEL)
				.setSmallIcon(getCurrentImageIcon(icon))
				.setContentTitle(temp + "\u00b0 " + summary)
				.setContentText(text)
				.setOngoing(true)
				.setContentIntent(mainScreen(context))
				.build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(TEMP_BAR_ID, notification);
	}

	/**
	 * Asks the store for owned purchases and stores them, or signature 0 when none is owned.
	 */
	public static void queryPlayStoreForPurchases(Context context) {
		// Whatever the query returns replaces the stored signature, so an empty result resets it
		// to 0.
		storePurchases(context, new IabHelper(context).queryOwnedPurchases());
	}

	/**
	 * An owned Passport.SKU stores its purchase time under signature and its order under
	 * Purchase_History, PurchaseObject JSON joined by backticks.
	 */
	static void storePurchases(Context context, List<Purchase> purchases) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Stays 0 when no purchase matches, which CheckSubStatus reads as unpaid.
		long signature = 0;
		List<String> history = new ArrayList<String>();
		Gson gson = new Gson();
		for (Purchase purchase : purchases) {
			// Only this SKU counts. With several matches, the last one's time becomes the
			// signature and each adds its own history entry.
			if (Passport.SKU.equals(purchase.getSku())) {
				signature = purchase.getPurchaseTime();
				// Formatted in the device's default locale and time zone.
				String date = DateFormat.getDateTimeInstance().format(new Date(purchase.getPurchaseTime()));
				history.add(gson.toJson(new PurchaseObject(date, "Active", purchase.getOrderId())));
			}
		}
		// The signature is always overwritten. The history is written only when something matched,
		// so an earlier history survives a query that finds nothing.
		SharedPreferences.Editor edit = sp.edit().putLong("signature", signature);
		if (!history.isEmpty()) {
			edit.putString("Purchase_History", TextUtils.join("`", history));
		}
		// commit writes synchronously, so a read right after this call sees the new values.
		edit.commit();
	}

	/**
	 * Only a stored purchase passes; 0 means unpaid.
	 */
	public static boolean CheckSubStatus(long signature) {
		// Purchase times are positive milliseconds, so any stored purchase passes, while 0 or a
		// negative value fails.
		return signature > 0;
	}

	public static void logExceptions(Context context, Exception e, String where) {
		// Logged under the tag StormAlert, with where as the message and the exception's stack
		// trace.
		Log.e("StormAlert", where, e);
	}

	/**
	 * Great-circle distance in miles.
	 */
	public static double distFrom(double lat1, double lng1, double lat2, double lng2) {
		double dLat = DegreesToRadians(lat2 - lat1);
		double dLng = DegreesToRadians(lng2 - lng1);
		// Haversine term: the squared sine of half the central angle between the points.
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(DegreesToRadians(lat1)) * Math.cos(DegreesToRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		// The atan2 form stays accurate for very close and nearly opposite points. A point about
		// 80 miles from Tampa gives a result between 75 and 85.
		return EARTH_RADIUS_MILES * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/**
	 * Initial bearing from the first point to the second, 0-360 degrees.
	 */
	public static double bearing(double lat1, double lng1, double lat2, double lng2) {
		double phi1 = DegreesToRadians(lat1);
		double phi2 = DegreesToRadians(lat2);
		double dLng = DegreesToRadians(lng2 - lng1);
		double y = Math.sin(dLng) * Math.cos(phi2);
		double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLng);
		// atan2 gives -180 to 180. Adding 360 and taking the remainder maps due west, -90, to 270
		// and leaves 90 as 90.
		return (RadiansToDegrees(Math.atan2(y, x)) + 360) % 360;
	}

	/**
	 * The nearest of the sixteen compass points.
	 */
	public static String headingToString2(long degrees) {
		return COMPASS_POINTS[compassIndex(degrees)];
	}

	private static int compassIndex(double degrees) {
		// Normalises negative and large angles, then rounds to the nearest 22.5-degree step. 11
		// gives 0.49, which is N; 12 gives 0.53, which is NNE; 350 gives 15.56, which rounds to 16
		// and wraps through % 16 to N.
		return (int) Math.round(((degrees % 360) + 360) % 360 / 22.5) % 16;
	}

	/**
	 * True when the two compass points are the same or neighbours.
	 */
	public static boolean checkSameDirection(String first, String second) {
		List<String> points = java.util.Arrays.asList(COMPASS_POINTS);
		int a = points.indexOf(first);
		int b = points.indexOf(second);
		// A name outside the sixteen points never matches anything.
		if (a < 0 || b < 0) {
			return false;
		}
		int apart = Math.abs(a - b);
		// Distance is measured around the circle: N (0) and NNW (15) are 15 apart directly but 1
		// apart the other way, so they match, while N and NE are 2 apart and do not.
		return Math.min(apart, 16 - apart) <= 1;
	}

	public static boolean isInArea(double lat, double lng, double metres, double lat2, double lng2) {
		// The boundary is inclusive: a point exactly at the radius counts as inside.
		return distFrom(lat, lng, lat2, lng2) * METRES_PER_MILE <= metres;
	}

	/**
	 * Ray casting: counts the edges a ray from the point crosses.
	 */
	public static boolean isPointInsidePolygon(List<LatLng> polygon, LatLng point) {
		boolean inside = false;
		// j trails i and starts at the last vertex, so the closing edge is tested without
		// repeating the first point. An empty list returns false.
		for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
			LatLng a = polygon.get(i);
			LatLng b = polygon.get(j);
			// Only edges that straddle the point's latitude are tested. Their end latitudes
			// differ, so the division cannot be by zero. Crossings counted are those east of the
			// point, at larger longitude.
			if ((a.latitude > point.latitude) != (b.latitude > point.latitude)
					&& point.longitude < (b.longitude - a.longitude) * (point.latitude - a.latitude) / (b.latitude - a.latitude) + a.longitude) {
				inside = !inside;
			}
		}
		return inside;
	}

	public static double DegreesToRadians(double degrees) {
		return degrees * Math.PI / 180;
	}

	public static double RadiansToDegrees(double radians) {
		return radians * 180 / Math.PI;
	}

	/**
	 * Warnings strong, watches and advisories lighter, anything else grey.
	 */
	public static int getAlertColor(String event) {
		// Order matters: Tornado, Severe Thunderstorm and Flood Warnings are picked out before the
		// generic Warning. Matching is case-sensitive, and a null event throws.
		if (event.contains("Tornado Warning")) {
			return Color.RED;
		} else if (event.contains("Severe Thunderstorm Warning")) {
			return 0xFFFFA500;
		} else if (event.contains("Flood Warning")) {
			return Color.GREEN;
		} else if (event.contains("Warning")) {
			return Color.MAGENTA;
		} else if (event.contains("Watch")) {
			return Color.YELLOW;
		} else if (event.contains("Advisory")) {
			return Color.CYAN;
		}
		return Color.GRAY;
	}

	/**
	 * The alert colour, mostly transparent.
	 */
	public static int getAlertFillColor(String event) {
		// Keeps the RGB of getAlertColor and replaces the alpha with 0x33, about 20% opacity.
		return (getAlertColor(event) & 0x00FFFFFF) | 0x33000000;
	}

	/**
	 * Icons for the forecast icon names.
	 */
	public static int getCurrentImage(String icon) {
		// Any name not listed, including a raw image name that forecastIconName could not map,
		// gets the unknown drawable.
		switch (icon) {
			case "clear-day":
				return R.drawable.clear_day;
			case "clear-night":
				return R.drawable.clear_night;
			case "rain":
				return R.drawable.rain;
			case "snow":
				return R.drawable.snow;
			case "sleet":
				return R.drawable.sleet;
			case "wind":
				return R.drawable.wind;
			case "fog":
				return R.drawable.fog;
			case "cloudy":
				return R.drawable.cloudy;
			case "partly-cloudy-day":
				return R.drawable.partly_cloudy_day;
			case "partly-cloudy-night":
				return R.drawable.partly_cloudy_night;
			case "thunderstorm":
				return R.drawable.thunderstorm;
			default:
				return R.drawable.unknown;
		}
	}

	/**
	 * Backgrounds for the forecast icon names.
	 */
	public static int getCurrentBackgroundImage(String icon) {
		// Backgrounds are fewer than icons: wind, fog, cloudy, partly-cloudy-day and unknown names
		// all share bg_cloudy.
		switch (icon) {
			case "clear-day":
				return R.drawable.bg_clear_day;
			case "clear-night":
			case "partly-cloudy-night":
				return R.drawable.bg_clear_night;
			case "rain":
			case "sleet":
				return R.drawable.bg_rain;
			case "snow":
				return R.drawable.bg_snow;
			case "thunderstorm":
				return R.drawable.bg_thunderstorm;
			default:
				return R.drawable.bg_cloudy;
		}
	}

	/**
	 * Icons for the forecast page's image names, such as "sct.png" or "tsra.png".
	 */
	public static int getCurrentImageIcon(String image) {
		return getCurrentImage(forecastIconName(image));
	}

	/**
	 * The forecast icon name for a forecast page image name or link; a split-period link
	 * (DualImage.php?i=sct&j=bkn&ip=20&jp=10) is named by its i value. A name it does not know is
	 * returned as it is.
	 */
	static String forecastIconName(String image) {
		// Keeps the text after the last slash. If it has an i= parameter, only that value is kept.
		// Then ".png" and what follows it, and all digits, are removed:
		// "DualImage.php?i=sct&j=bkn&ip=20" becomes "sct" and "ra40.png" becomes "ra".
		String name = image.substring(image.lastIndexOf('/') + 1).replaceAll("^.*[?&]i=([^&]*).*$", "$1")
				.replaceAll("\\.png.*|[0-9]", "");
		// Order matters: tsra and fzra both contain "ra", so thunderstorm and sleet must be tested
		// before rain.
		if (name.contains("tsra")) {
			return "thunderstorm";
		} else if (name.contains("sn")) {
			return "snow";
		} else if (name.contains("fzra") || name.contains("ip")) {
			return "sleet";
		} else if (name.contains("ra") || name.contains("shwrs")) {
			return "rain";
		} else if (name.contains("fg")) {
			return "fog";
		} else if (name.contains("wind")) {
			return "wind";
		} else if (name.startsWith("nskc") || name.startsWith("nfew")) {
			return "clear-night";
		} else if (name.startsWith("nsct") || name.startsWith("nbkn")) {
			return "partly-cloudy-night";
		} else if (name.startsWith("skc") || name.startsWith("few")) {
			return "clear-day";
		} else if (name.startsWith("sct") || name.startsWith("bkn")) {
			return "partly-cloudy-day";
		} else if (name.startsWith("ovc") || name.startsWith("novc")) {
			return "cloudy";
		}
		// Returns the caller's original string, not the stripped name.
		return image;
	}

	/**
	 * The services setting: with the system property stormalert.services set, a URL is read as
	 * that base followed by /HOST/PATH?QUERY. Unset, the URL stays as it is.
	 */
	public static URL serviceUrl(String url) throws MalformedURLException {
		// The base is read on every call, so setting or clearing the property takes effect
		// immediately.
		String base = System.getProperty("stormalert.services");
		// Parsed even when no base is set, so malformed input throws either way.
		URL original = new URL(url);
		if (base == null || base.isEmpty()) {
			return original;
		}
		String query = original.getQuery() == null ? "" : "?" + original.getQuery();
		return new URL(base + "/" + original.getHost() + original.getPath() + query);
	}

	/**
	 * Downloads the whole body of a URL through the services setting.
	 */
	static byte[] readUrl(String url) throws IOException {
		URLConnection connection = serviceUrl(url).openConnection();
		// Waits up to 15 s to connect and 30 s between reads before throwing
		// SocketTimeoutException.
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		connection.setRequestProperty("User-Agent", "StormAlert");
		// For HTTP, an error status makes this throw IOException, so callers get no error body.
		InputStream in = connection.getInputStream();
		try {
			// The whole body is held in memory before returning.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			// Closed in finally, so a failed read does not leave the stream open.
			in.close();
		}
	}
}
