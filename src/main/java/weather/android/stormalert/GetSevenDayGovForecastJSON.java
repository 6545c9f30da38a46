/*
 * Fetches a forecast JSON document off the UI thread, then in onPostExecute builds one Weather row
 * per forecast period and sets a SevenDayArrayAdapter on the root view's weather_list.
 */
package weather.android.stormalert;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads the forecast page's JSON and lists one row per forecast period.
 */
public class GetSevenDayGovForecastJSON extends AsyncTask<String, Integer, JSONObject> {
	Activity _context;
	View _rootView;

	public GetSevenDayGovForecastJSON(Activity context, View rootView) {
		_context = context;
		_rootView = rootView;
	}

	@Override
	protected JSONObject doInBackground(String... uri) {
		try {
			// Only the first argument is used; a failure is logged and returns null.
			return JSON.getStringContent(uri[0]);
		} catch (Exception e) {
			Log.w("StormAlert", "seven day " + e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(JSONObject json) {
		try {
			// A null result fails here, so a failed download ends in the same log and toast as
			// malformed JSON.
			JSONObject time = json.getJSONObject("time");
			JSONObject data = json.getJSONObject("data");
			JSONArray periods = time.getJSONArray("startPeriodName");
			JSONArray labels = time.getJSONArray("tempLabel");
			JSONArray temperatures = data.getJSONArray("temperature");
			JSONArray weather = data.getJSONArray("weather");
			JSONArray text = data.getJSONArray("text");
			JSONArray icons = data.getJSONArray("iconLink");

			ArrayList<Weather> weatherList = new ArrayList<Weather>();
			// The arrays are read in parallel by index; the period count bounds the loop, so any
			// shorter array throws and no list is shown.
			for (int i = 0; i < periods.length(); i++) {
				String icon = Utilities.forecastIconName(icons.getString(i));
				// With Sunny, High and 75 the value reads 'Sunny  High 75 °F'.
				weatherList.add(new Weather(periods.getString(i),
						weather.getString(i) + "  " + labels.getString(i) + " " + temperatures.getString(i) + " \u00b0F",
						Utilities.getCurrentImage(icon), Utilities.getCurrentBackgroundImage(icon), text.getString(i)));
			}
			ListView listView = (ListView) _rootView.findViewById(R.id.weather_list);
			listView.setAdapter(new SevenDayArrayAdapter(_context, weatherList));
		} catch (Exception e) {
			Utilities.logExceptions(_context, e, "seven day");
			Toast.makeText(_context, "The 7 Day Forecast is currently unavailable. Please try again shortly.", Toast.LENGTH_LONG).show();
		}
	}
}
