/*
 * Fetches one alert payload in the background and, on the UI thread, draws each alert in its
 * alertList as a colored polygon. It then installs a long-press handler that shows the details of
 * any drawn alert containing the pressed point. The payload from JSON.getStringContent is kept
 * under key "1" of a wrapper object. The polygons and their texts are remembered in
 * _polygonPointList for the long-press lookup.
 */
package weather.android.stormalert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetNWSAlertsJSON extends AsyncTask<String, Integer, JSONObject> {
	String result;
	/**
	 * Filled by onPostExecute and read later by the long-press listener; holds one entry per drawn
	 * polygon.
	 */
	List<PolygonPoint> _polygonPointList = new ArrayList<PolygonPoint>();
	long num = 0;
	GoogleMap _map;
	Context _context;
	double _lat, _lng;

	public GetNWSAlertsJSON(GoogleMap map, Context context,Double lat, Double lng) {
		_map = map;
		_context = context;
		_lat = lat;
		_lng = lng;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

	}

	@Override
	protected JSONObject doInBackground(String... values) {
		// If the fetch throws, this empty wrapper is returned. Reading key "1" then fails quietly,
		// and the missing alertList is reported by the dialog below.
		JSONObject results = new JSONObject();
		try {
			results.put("1", JSON.getStringContent(values[0]));
		}
		catch (Exception e)
		{

		}
		return results; 
	}

	@Override
	protected void onPostExecute(JSONObject jsonR) {
		try {
			if (jsonR != null) {
				JSONObject jsonResult = new JSONObject();
				try{
					jsonResult = jsonR.getJSONObject("1");
				} catch(Exception e) {
					//eat it, this might not exist
				}
				
				if (jsonResult != null) {
					try {

						JSONArray alerts = jsonResult.getJSONArray("alertList");

						// An exception in any alert stops the loop; polygons drawn before it stay
						// on the map and are still reachable by long-press.
						for (int i = 0; i < alerts.length(); i++) {
							JSONObject alert = alerts.getJSONObject(i);

							// dateTimeExpires is read as epoch milliseconds and formatted in the
							// device's zone.
							long eTime = alert.getLong("dateTimeExpires");
							String description = alert.getString("description");
							String message = alert.getString("message");
							SimpleDateFormat sdfDestination = new SimpleDateFormat("EEE, MMM d, h:mm a");

							Date date = new Date(eTime);

							String expiresText = sdfDestination.format(date);


							Calendar cal = Calendar.getInstance();

							int alertColor = Color.rgb(alert.getInt("red"), alert.getInt("green"), alert.getInt("blue"));
							// Same color at alpha 50 of 255, so the fill is about one-fifth opaque
							// while the 5-pixel outline is solid.
							int alertFillColor = Color.argb(50, alert.getInt("red"), alert.getInt("green"), alert.getInt("blue"));
							// Points are lat/lon objects taken in order as the polygon's outline.
							JSONArray polygoninfo = alert.getJSONObject("polygon").getJSONArray("points");

								List<LatLng> arr = new ArrayList<LatLng>();
								for (int j = 0; j < polygoninfo.length(); j++) {
									JSONObject polygonpoints = polygoninfo.getJSONObject(j);

									double lat = polygonpoints.getDouble("lat");
									double lon = polygonpoints.getDouble("lon");
									arr.add(new LatLng(lat, lon));

								}

								_map.addPolygon(new PolygonOptions().addAll(arr).strokeColor(alertColor).strokeWidth(5)
										.fillColor(alertFillColor));

								_polygonPointList.add(new PolygonPoint(arr, description + "\nExpires on: " + expiresText,message));
						}
					} catch (Exception e) {
						AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(_context);
						dlgAlert.setTitle(e.getMessage());
						dlgAlert.setMessage(e.toString());  

						dlgAlert.show();
					}
				}
			}
			// GoogleMap holds one long-click listener, so this replaces any earlier one. It is
			// installed even when parsing failed, and every stored polygon that contains the point
			// opens its own dialog.
			_map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
				@Override
				public void onMapLongClick(LatLng point) {
					for (int i = 0; i < _polygonPointList.size(); i++) {
						if (Utilities.isPointInsidePolygon(_polygonPointList.get(i).LatLngList, point)) {
							AlertDialog.Builder dlgAlert = new AlertDialog.Builder(_context);
							dlgAlert.setMessage(_polygonPointList.get(i).Title + "\n\n" + _polygonPointList.get(i).Message);
							dlgAlert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});

							dlgAlert.show();
						}
					}
				}
			});
		
		} catch(Exception ex) {
			//eat it.
		}

	}

}
