/*
 * Resolves a chosen latitude and longitude into a place name, stores it as the selected location
 * and then starts the forecast fetch for those coordinates. doInBackground wraps the fetched JSON
 * under key "1" and returns an empty object when the fetch throws. onPostExecute reads the first
 * resource's address, writes the location text and coordinates to the default shared preferences,
 * zeroes weatherDate and rebuilds the savedLocations list. Any failure while reading or storing
 * shows an "Unable to set location" dialog and skips the forecast task. weatherDate is the cache
 * expiry that GetForecastIOAlertsJSON checks.
 */
package weather.android.stormalert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetBingSelectedLocationJSON extends AsyncTask<String, Integer, JSONObject> {
    String result;
    Activity _context;

    double _lat;
    double _lng;
    boolean _isNew;

    long num = 0;

    /**
     * lat and lng arrive boxed and are unboxed into doubles here, so a null for either throws
     * NullPointerException.
     */
    public GetBingSelectedLocationJSON(Activity c, Double lat, Double lng, boolean isNew) {
        this._context = c;
        this._lat = lat;
        this._lng = lng;
        this._isNew = isNew;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected JSONObject doInBackground(String... uri) {
        JSONObject jsonObj = new JSONObject();
        try {
            // Any exception from the fetch is dropped, which leaves the object empty.
            jsonObj.put("1", JSON.getStringContent(uri[0]));
        } catch (Exception e) {
        }
        return jsonObj;

    }

    @Override
    protected void onPostExecute(JSONObject json) {
        boolean locationError = false;
        if (json != null) {
            try {
                JSONObject _json = new JSONObject();
                try {
                    // When the fetch failed, "1" is absent and this lookup throws. _json stays an
                    // empty, non-null object, so reading "resourceSets" below throws and sets
                    // locationError.
                    _json = json.getJSONObject("1");
                } catch (Exception e) {
                }

                if (_json != null) {
                    try {
                        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(_context);
                        JSONArray addresses = new JSONArray();
                        JSONArray coordinates = new JSONArray();
                        JSONObject topLevel = new JSONObject();
                        // Only the first resource set and its first resource are read. An empty
                        // array or a missing locality or adminDistrict throws before any
                        // preference is written, so a failed parse stores nothing.
                        JSONObject main = _json.getJSONArray("resourceSets").getJSONObject(0);
                        JSONObject locations = main.getJSONArray("resources").getJSONObject(0);
                        JSONObject address = locations.getJSONObject("address");


                        String locality = address.getString("locality");
                        String area = address.getString("adminDistrict");

                        // For example, locality "Springfield" and adminDistrict "IL" give
                        // "Springfield, IL", the title used below to match saved entries.
                        String locationText = locality + ", " + area;
                        // Each commit writes synchronously on the UI thread. The text must be
                        // saved before the list is rebuilt, because the rebuild reads it back.
                        sp.edit().putString("currentLocationText", locationText).commit();
                        sp.edit().putString("selected_lat", String.valueOf(_lat)).commit();
                        sp.edit().putString("selected_lon", String.valueOf(_lng)).commit();


                        SharedPreferences.Editor edit = sp.edit();
                        // Zeroing weatherDate makes the next GetForecastIOAlertsJSON run fetch
                        // from the network instead of reusing the weatherObject cached for the old
                        // location.
                        edit.putLong("weatherDate", 0).commit();

                        JSONArray ja = new JSONArray(sp.getString("savedLocations",
                                "[]"));
                        ArrayList<SpinnerNavItem> navSpinner = new ArrayList<SpinnerNavItem>();
                        // With UseSelection on, the new location goes first in the list, with the
                        // location icon and the coordinates just stored.
                        if (sp.getBoolean("UseSelection", false)) {
                            navSpinner.add(new SpinnerNavItem(sp.getString("currentLocationText", ""), R.drawable.location, Double.parseDouble(sp.getString("selected_lat", "0.0")), Double.parseDouble(sp.getString("selected_lon", "0.0"))));
                        }
                        for (int z = 0; z < ja.length(); z++) {
                            JSONObject j = ja.getJSONObject(z);

                            // Saved entries whose title equals the new location text are dropped,
                            // so the current place appears at most once. Saved titles A and B with
                            // new text A give [A (new), B] when UseSelection is on and just [B]
                            // when it is off.
                            if (!j.getString("title").equals(sp.getString("currentLocationText", "")))
                                navSpinner.add(new SpinnerNavItem(j.getString("title"), R.drawable.selection, j.getDouble("lat"), j.getDouble("lon")));
                        }

                        JSONArray j = new JSONArray();
                        for (SpinnerNavItem n : navSpinner) {
                            j.put(n.getJSONObject());
                        }
                        // The rebuilt list replaces savedLocations entirely, in the shape that
                        // SpinnerNavItem.getJSONObject produces.
                        sp.edit().putString("savedLocations", j.toString()).commit();


                    } catch (Exception ex) {
                        locationError = true;
                    }
                }
            } catch (Exception ex) {
                locationError = true;
            }


            // Either catch can set locationError, the inner one for parse or store failures and
            // the outer one for anything else in the block.
            if (locationError) {
                try {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                            _context);
                    dialogBuilder
                            .setTitle("Unable to set location")
                            .setNegativeButton("Ok",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            dialog.cancel();
                                        }
                                    })
                            .setMessage(
                                    "Unable to set location. Please select a different location or try again later")
                            .show();
                } catch (Exception unk) {
                    // retry the dialog once; a second failure, as when the screen is gone, is only logged
                    try {
                        new AlertDialog.Builder(_context)
                                .setTitle("Unable to set location")
                                .setNegativeButton("Ok",
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                dialog.cancel();
                                            }
                                        })
                                .setMessage(
                                        "Unable to set location. Please select a different location or try again later")
                                .show();
                    } catch (Exception again) {
                        Utilities.logExceptions(_context, again, "location dialog");
                    }
                }
            }
        }
        // Runs only when the lookup succeeded, using the raw coordinates from the constructor; on a
        // failed lookup the dialog stays and nothing is stored.
        if (!locationError) {
            // The forecast task receives the coordinates both as constructor arguments and inside
            // the request path.
            new GetForecastIOLocationJSON(_context,_lat,_lng).execute("https://api.forecast.io/forecast/YOUR_FORECAST_IO_API_KEY/" + _lat + "," + _lng);
        }
    }

}
