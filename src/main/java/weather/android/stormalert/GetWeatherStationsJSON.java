/*
 * Queries the weather.gov points endpoint for stations near the stored coordinates and, on the UI
 * thread, adds one map marker per returned feature, titled with the station identifier and with
 * the name as snippet.
 */
package weather.android.stormalert;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adds a marker for each observation station near the point. The URL is built here, so execute
 * is called with an empty string.
 */
public class GetWeatherStationsJSON extends AsyncTask<String, Integer, JSONObject> {
	GoogleMap _map;
	Context _context;
	double _lat;
	double _lng;

	public GetWeatherStationsJSON(GoogleMap map, Context context, double lat, double lng) {
		_map = map;
		_context = context;
		_lat = lat;
		_lng = lng;
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		try {
			// Locale.US keeps a dot as the decimal separator on any device; %.4f rounds 40.71278
			// to 40.7128.
			return JSON.getStringContent(String.format(Locale.US, "https://api.weather.gov/points/%.4f,%.4f/stations", _lat, _lng));
		} catch (Exception e) {
			Log.w("StormAlert", "stations " + e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(JSONObject json) {
		try {
			JSONArray features = json.getJSONArray("features");
			for (int i = 0; i < features.length(); i++) {
				JSONObject station = features.getJSONObject(i);
				JSONObject properties = station.getJSONObject("properties");
				// GeoJSON coordinates are longitude then latitude, hence index 1 for latitude.
				JSONArray coordinates = station.getJSONObject("geometry").getJSONArray("coordinates");
				_map.addMarker(new MarkerOptions()
						.position(new LatLng(coordinates.getDouble(1), coordinates.getDouble(0)))
						.title(properties.getString("stationIdentifier"))
						.snippet(properties.getString("name")));
			}
		} catch (Exception e) {
			// An error stops the loop, but markers already added stay; a null result lands here
			// too.
			Utilities.logExceptions(_context, e, "stations");
		}
	}
}
