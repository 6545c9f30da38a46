/*
 * Starts the seven-day forecast download for either the saved selected coordinates or the device
 * location, and hands the result to GetSevenDayGovForecastJSON, which fills the inflated layout.
 * When the selection is off and there is no fix, it shows the location settings alert instead. A
 * GPS check can also end the setup early, returning the bare layout. onAttach reports the section
 * number from newInstance to MainActivity.
 */
package weather.android.stormalert;

import android.app.Activity;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Locale;

public class SevenDayFragment extends Fragment {
	/**
	 * The fragment argument representing the section number for a fragment.
	 */
	private static final String ARG_SECTION_NUMBER = "section_number";

	SharedPreferences sp;
	/**
	 * Returns a new instance of this fragment for the given section number.
	 */
	public static SevenDayFragment newInstance(int sectionNumber) {
		SevenDayFragment fragment = new SevenDayFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	public SevenDayFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_seven_day, container,
				false);
		sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

		Tracker t = GoogleAnalytics.getInstance(getActivity()).newTracker("UA-00000000-0");
		t.enableAdvertisingIdCollection(true);
        t.setScreenName("SevenDay");

        t.send(new HitBuilders.AppViewBuilder().build()); 

		double _lat = 0;
		double _lng = 0;
		LocationService locationService = new LocationService(getActivity());
		// When checkForGPS returns true, the bare layout is returned and no forecast is requested.
		if (locationService.checkForGPS()) {
			return rootView;
		}

		Location loc = locationService.location;

		Boolean useSelection = sp.getBoolean("UseSelection", false);
		// A saved selection wins over the device fix; missing keys default to "0", giving 0,0.
		if (useSelection) {
			loc = null;
			_lat = Double.parseDouble(sp.getString("selected_lat", "0"));
			_lng = Double.parseDouble(sp.getString("selected_lon", "0"));
		} else {
			if (loc != null && !useSelection) {
				_lat = loc.getLatitude();
				_lng = loc.getLongitude();
			}
		}

		// With neither a fix nor a selection there are no coordinates to use, so the user is sent
		// toward the location settings.
		if (loc == null && !useSelection) {
			locationService.showSettingsAlert();
			return rootView;
		}

		// Location updates stop once one reading has been taken, before the request is made.
		locationService.stopUsingGPS();

		/// End Preferences
		try {

			GetSevenDayGovForecastJSON forecast = new GetSevenDayGovForecastJSON(
					getActivity(), rootView);
			// Coordinates are rounded to two decimals with Locale.US, so 27.9506 becomes "27.95"
			// with a point even in locales that use a comma.
			forecast.execute("https://forecast.weather.gov/MapClick.php?lat=" + String.format(Locale.US, "%.2f", _lat )  + "&lon="
					+ String.format(Locale.US, "%.2f", _lng) + "&FcstType=json");

		} catch (Exception ex) {
			// Only failures raised while the task is being created or started are caught here; the
			// download itself runs asynchronously.
			Log.w("StormAlert", ex.toString());
		}

		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((MainActivity) activity).onSectionAttached(getArguments().getInt(
				ARG_SECTION_NUMBER));
	}
}
