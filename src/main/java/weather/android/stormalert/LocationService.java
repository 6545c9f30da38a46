/*
 * Tracks the device position: the constructor calls getLocation, which registers this listener
 * with enabled providers and takes a last known fix, and onLocationChanged then replaces location
 * as updates arrive on the main looper. Callers read the public location field, which stays null
 * without permission or a fix, and call stopUsingGPS to end updates.
 */
package weather.android.stormalert;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The device's location: the last fix of the GPS or the network provider, kept fresh while
 * updates run.
 */
public class LocationService implements LocationListener {
	/**
	 * Updates come at most once a minute and only after 100 metres of movement.
	 */
	private static final long MIN_TIME_MS = 60000;
	private static final float MIN_DISTANCE_M = 100;

	Context mContext;
	LocationManager locationManager;
	public Location location;

	public LocationService(Context context) {
		mContext = context;
		getLocation();
	}

	/**
	 * Refreshes location from the enabled providers, GPS first, and asks for updates. Without
	 * permission it stays as it was, possibly null.
	 */
	public Location getLocation() {
		if (!hasPermission()) {
			return location;
		}
		try {
			locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			// GPS is tried first; updates are registered on each enabled provider until one has a
			// fix, so a GPS fix leaves the network provider unregistered.
			for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
				if (locationManager.isProviderEnabled(provider)) {
					locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
					Location last = locationManager.getLastKnownLocation(provider);
					if (last != null) {
						location = last;
						break;
					}
				}
			}
		} catch (SecurityException e) {
			Utilities.logExceptions(mContext, e, "location");
		}
		return location;
	}

	private boolean hasPermission() {
		// Either fine or coarse permission is enough.
		return ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * True when location permission is missing; from an Activity it is then asked for.
	 */
	public boolean checkForGPS() {
		if (hasPermission()) {
			return false;
		}
		if (mContext instanceof Activity) {
			// The answer goes to the Activity's permission callback under request code 1; this
			// call does not wait for it.
			ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
		}
		return true;
	}

	/**
	 * Offers the location settings when there is no fix.
	 */
	public void showSettingsAlert() {
		// The dialog needs an Activity window; any other context shows nothing.
		if (!(mContext instanceof Activity)) {
			return;
		}
		new AlertDialog.Builder(mContext)
				.setTitle("Location unavailable")
				.setMessage("Your location could not be found. Turn on location in the settings?")
				.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
	}

	public void stopUsingGPS() {
		// locationManager is set only after getLocation has passed the permission check.
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
	}

	@Override
	public void onLocationChanged(Location newLocation) {
		location = newLocation;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
