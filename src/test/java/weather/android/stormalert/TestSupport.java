package weather.android.stormalert;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: the services stand-in on a folder, the device's location and
 * permissions, and waiting for background work.
 */
final class TestSupport {
	static final double TAMPA_LAT = 27.95;
	static final double TAMPA_LNG = -82.46;

	private static ServicesServer server;

	private TestSupport() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	/** Serves the folder through the services stand-in and points the app at it. */
	static void serve(File folder) throws IOException {
		stopServing();
		server = ServicesServer.start(folder, 0);
		System.setProperty("stormalert.services", server.url());
		Robolectric.setupContentProvider(PicassoProvider.class, "weather.android.stormalert.com.squareup.picasso");
	}

	static void stopServing() {
		if (server != null) {
			server.stop();
			server = null;
		}
		System.clearProperty("stormalert.services");
	}

	/** Writes a response file at HOST/PATH under the folder. */
	static void respond(File folder, String hostAndPath, byte[] body) throws IOException {
		File file = new File(folder, hostAndPath);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), body);
	}

	static void respond(File folder, String hostAndPath, String body) throws IOException {
		respond(folder, hostAndPath, body.getBytes(StandardCharsets.UTF_8));
	}

	static void grantLocation() {
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** The device's GPS fix. */
	static void setDeviceLocation(double lat, double lng) {
		LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	/** Terms accepted, permission granted, the device in Tampa with that place stored. */
	static void readyUser() {
		grantLocation();
		setDeviceLocation(TAMPA_LAT, TAMPA_LNG);
		prefs().edit().putBoolean("atc", true).putString("currentLocationText", "Tampa, FL").commit();
	}

	/** Runs the main looper until the condition holds, letting background threads finish. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out waiting");
	}

	/** Lets pending background work finish for a while. */
	static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** The activity the given one started last, or null. */
	static Intent started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
