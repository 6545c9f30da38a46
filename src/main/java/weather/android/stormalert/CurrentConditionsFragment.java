/*
 * Builds the current-conditions page: it picks coordinates from the saved selection or the
 * device's last fix and hands a forecast URL to GetForecastIOCurrentJSON, which fills the inflated
 * view later. The section number stored by newInstance reaches MainActivity in onAttach, so the
 * host must be MainActivity.
 */
package weather.android.stormalert;

import android.app.Activity;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Shows current conditions and the hourly forecast for the saved selection, or for the device fix
 * when there is none.
 */
public class CurrentConditionsFragment extends Fragment {
	private static final String ARG_SECTION_NUMBER = "section_number";

	public static CurrentConditionsFragment newInstance(int sectionNumber) {
		CurrentConditionsFragment fragment = new CurrentConditionsFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_current_conditions, container, false);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

		LocationService locationService = new LocationService(getActivity());
		// Without location permission the request is made and the page stays empty.
		if (locationService.checkForGPS()) {
			return rootView;
		}
		Location loc = locationService.location;
		double lat;
		double lng;
		if (sp.getBoolean("UseSelection", false)) {
			// Coordinates are stored as strings; a missing key parses as 0.
			lat = Double.parseDouble(sp.getString("selected_lat", "0"));
			lng = Double.parseDouble(sp.getString("selected_lon", "0"));
		} else if (loc != null) {
			lat = loc.getLatitude();
			lng = loc.getLongitude();
		} else {
			// With no selection and no fix, settings are offered and nothing is loaded.
			locationService.showSettingsAlert();
			return rootView;
		}
		locationService.stopUsingGPS();

		// Coordinates use Java's default double text, so 40.7 and -74.0 are appended as
		// 40.7,-74.0.
		new GetForecastIOCurrentJSON(getActivity(), rootView)
				.execute("https://api.forecast.io/forecast/YOUR_FORECAST_IO_API_KEY/" + lat + "," + lng);
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((MainActivity) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
	}
}
