/*
 * Fetches lightning strike data and adds one map marker per strike. doInBackground wraps the
 * fetched object under the key "1", so a failed fetch still hands onPostExecute an object, which
 * then fails to find the key and adds no markers. onPostExecute reads parallel arrays under
 * "lightning". For each index it builds a title from polarity and strike type, a snippet with the
 * distance from _lat/_lng and the age in minutes, and an icon chosen by that age.
 */
package weather.android.stormalert;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetLightningJSON extends AsyncTask<String, Integer, JSONObject> {

    String result;

    long num = 0;

    Context _context;
    GoogleMap _map;
    double _lat;
    double _lng;

    public GetLightningJSON(GoogleMap map, Context context, Double lat, Double lng) {

        this._map = map;
        this._context = context;
        this._lat = lat;
        this._lng = lng;

    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        JSONObject one = new JSONObject();

        try {

            // If the fetch throws, "one" stays empty and the lookup of "1" in onPostExecute fails,
            // so no markers are added.
            one.put("1", JSON.getStringContent(params[0]));

        } catch (Exception e) {
            Log.w("StormAlert", "one " + e);
        }

        return one;

    }

    @Override
    protected void onPostExecute(JSONObject result) {
        try {
            JSONObject tempOne = result.getJSONObject("1");

            Log.w("StormAlert", "one " + tempOne);
            JSONObject lightning = new JSONObject();
            JSONArray intensityArray = new JSONArray();
            JSONArray latitudeArray = new JSONArray();
            JSONArray longitudeArray = new JSONArray();
            JSONArray strikeTypeArray = new JSONArray();
            JSONArray detectedTimeResults = new JSONArray();

            // The five arrays are read by the same index, and the loop is bounded only by the
            // intensity array. If any other array is shorter, get throws and the outer catch ends
            // the loop, while markers already added stay on the map.
            lightning = tempOne.getJSONObject("lightning");
            intensityArray = lightning.getJSONArray("intensity");
            latitudeArray = lightning.getJSONArray("latitude");
            longitudeArray = lightning.getJSONArray("longitude");
            strikeTypeArray = lightning.getJSONArray("strikeTypeCode");
            detectedTimeResults = lightning.getJSONArray("detectedTimeUtc");

            for (int x = 0; x < intensityArray.length(); x++) {

                // Each value is converted through toString and then parsed, so both numeric and
                // string entries in the JSON are accepted.
                Double latStrike = Double.valueOf(latitudeArray.get(x).toString());
                Double lngStrike = Double.valueOf(longitudeArray.get(x).toString());
                Long strikeType = Long.valueOf(strikeTypeArray.get(x).toString());

                String detectedTime = detectedTimeResults.get(x).toString();

                double intensityStrike = Double.valueOf(intensityArray.get(x).toString());
                String polarString = "- ";


                // A positive intensity gets "+ ", and zero or a negative intensity gets "- ".
                if (intensityStrike > 0) {
                    polarString = "+ ";
                }

                String strikeTypeString = "Lightning ";

                // Codes 1 and 0 get specific labels, and any other code keeps the generic
                // "Lightning ".
                if (strikeType == 1) {
                    strikeTypeString = "CG Lightning ";
                } else if (strikeType == 0) {
                    strikeTypeString = "Cloud Lightning ";
                }


                // The distance is rounded to a whole number and shown in the snippet as miles.
                long distStrike = Math.round(Utilities.distFrom(_lat, _lng, latStrike, lngStrike));

                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                Date dateStrike = null;

                // If parsing fails, dateStrike stays null, the subtraction below throws, and the
                // outer catch stops the remaining markers.
                try {
                    dateStrike = formatter.parse(detectedTime);

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // The UTC timestamp is parsed as local time, so shift "now" by the local offset before comparing
                long mSec = System.currentTimeMillis();
                Date now = new Date();
                int timeZoneOffset = TimeZone.getDefault().getOffset(now.getTime());
                // Strike at 12:00 UTC, now 12:07 UTC, zone UTC−5 with offset −18,000,000 ms:
                // parsing as local time gives 17:00 UTC, and now minus the offset is 17:07 UTC, so
                // the difference is 7 minutes.
                long millis = (mSec - timeZoneOffset) - dateStrike.getTime();
                // Conversion truncates, so an age of 7 minutes 59 seconds is shown as 7.
                long diffMin = TimeUnit.MILLISECONDS.toMinutes(millis);
                String minString = String.valueOf(diffMin);


                MarkerOptions opt = new MarkerOptions().position(new LatLng(latStrike, lngStrike)).title(polarString + strikeTypeString)
                        .snippet(polarString + strikeTypeString + distStrike + " miles away" + "\n" + minString + " minutes ago");

                // Ages up to 5 minutes are red, 6–10 yellow and 11–15 blue, and anything older is
                // black. A negative age also falls in the red band.
                if (diffMin <= 5) {
                    opt.icon(BitmapDescriptorFactory.fromResource(R.drawable.flash_red));
                } else if (diffMin <= 10) {
                    opt.icon(BitmapDescriptorFactory.fromResource(R.drawable.flash_yellow));
                } else if (diffMin <= 15) {
                    opt.icon(BitmapDescriptorFactory.fromResource(R.drawable.flash_blue));
                } else {
                    opt.icon(BitmapDescriptorFactory.fromResource(R.drawable.flash_black));
                }

                _map.addMarker(opt);

            }
        } catch (Exception ex) {
            Log.w("StormAlert", "ex one error" + ex);
            ex.printStackTrace();
        }

    }

}
