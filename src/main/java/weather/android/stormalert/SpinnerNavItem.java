package weather.android.stormalert;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place in the action-bar list. The pairs 2,2 (device location) and 1,1 (add a location) are
 * markers, see MainActivity.selectLocation.
 */
public class SpinnerNavItem {
	public String title;
	public int icon;
	public double lat;
	public double lon;

	public SpinnerNavItem(String title, int icon, double lat, double lon) {
		this.title = title;
		this.icon = icon;
		this.lat = lat;
		this.lon = lon;
	}

	/**
	 * The form kept in savedLocations.
	 */
	public JSONObject getJSONObject() throws JSONException {
		JSONObject o = new JSONObject();
		o.put("title", title);
		o.put("lat", lat);
		o.put("lon", lon);
		return o;
	}
}
