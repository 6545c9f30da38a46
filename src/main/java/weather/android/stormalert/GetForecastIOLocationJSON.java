/*
 * Fetches a forecast for a chosen place and, if the response has a "currently" object, stores it
 * and moves on to MainActivity. doInBackground follows the same expiry rule as
 * GetForecastIOCurrentJSON on the shared "weatherDate" and "weatherObject" keys. onPostExecute
 * stores the response, a ten-minute expiry, and the current temperature and summary strings, then
 * passes them to Utilities.GenerateTempBar. After that it starts MainActivity and finishes the
 * calling Activity. Any failure in those steps shows an "Unable to set location" dialog instead.
 */
package weather.android.stormalert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetForecastIOLocationJSON extends AsyncTask<String, Integer, JSONObject> {

    String result;

    long num = 0;

    Activity _context;
    double _lat;
    double _lng;

    SharedPreferences sp;

    /**
     * lat and lng are unboxed into primitive fields, so passing a null Double throws a
     * NullPointerException here.
     */
    public GetForecastIOLocationJSON(Activity context, Double lat, Double lng) {

        this._context = context;
        this._lat = lat;
        this._lng = lng;
        sp = PreferenceManager.getDefaultSharedPreferences(this._context);

    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        JSONObject jsonObject = new JSONObject();

        try {

            // A stored expiry of 0 forces a fetch; otherwise the cached object is reused until the
            // current time passes the expiry.
            if (sp.getLong("weatherDate", 0) == 0) {
                jsonObject = JSON.getStringContent(params[0]);
            } else {

                Log.w("StormAlert", result + " date");

                Date now = new Date();
                Date expiry = new Date(sp.getLong("weatherDate", 0));

                if (now.after(expiry)) {
                    jsonObject = JSON.getStringContent(params[0]);
                } else {
                    Log.w("StormAlert", "json " + sp.getString("weatherObject", null));
                    jsonObject = new JSONObject(sp.getString("weatherObject", null));
                }

            }
        } catch (Exception e) {
            // Clears the expiry so the next run fetches, then falls back to the cached object. With
            // no expiry stored, as after the lookup of a new place, the cached object is another
            // place's, so there is no fallback and the failure dialog shows.
            Log.w("StormAlert", "err " + e.toString());
            // This is read before the reset below, which would otherwise erase whether an expiry
            // existed.
            boolean hadExpiry = sp.getLong("weatherDate", 0) != 0;

            SharedPreferences.Editor editor = sp.edit();
            editor.putLong("weatherDate", 0);
            editor.commit();
            e.printStackTrace();
            try {
                if (hadExpiry)
                    jsonObject = new JSONObject(sp.getString("weatherObject", null));
            } catch (Exception e1) {
                Log.w("StormAlert", "JSON ERROR  " + e.toString());
            }
        }


        return jsonObject;

    }

    @Override
    protected void onPostExecute(JSONObject result) {

        if (result != null) {

            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject = result.getJSONObject("1");
            } catch (Exception e) {

            }

            if (jsonObject == null) {
                return;
            } else {

                // Any missing field in "currently", or any failure in the steps up to finishing
                // the Activity, lands in the dialog catch.
                try {

                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(_context);
                    SharedPreferences.Editor edit = sharedPref.edit();

                    JSONObject jsonObjectCurrently = new JSONObject();
                    jsonObjectCurrently = result.getJSONObject("currently");

                    Long lTime = jsonObjectCurrently.getLong("time");
                    // "time" is in seconds. Converting to milliseconds and adding 600,000 ms makes
                    // the stored response count as fresh for ten minutes past the data's
                    // timestamp.
                    edit.putLong("weatherDate", lTime * 1000 + (60000 * 10));

                    JSONArray alertArray = new JSONArray();

                    // "alerts" is optional; when it is absent, an empty array is passed on
                    // instead.
                    try {
                        alertArray = result.getJSONArray("alerts");
                    } catch (Exception e) {
                        alertArray = new JSONArray();
                    }

                    // getString returns a numeric temperature in its text form.
                    String tempText = jsonObjectCurrently.getString("temperature");
                    String summary = jsonObjectCurrently.getString("summary");
                    String icon = jsonObjectCurrently.getString("icon");


                    edit.putLong("weatherDate", lTime * 1000 + (60000 * 10));
                    edit.putString("weatherObject", result.toString());
                    edit.putString("currentLocationTempString", tempText);
                    edit.putString("currentLocationSummary", summary);
                    // The commit comes before GenerateTempBar and before MainActivity starts, so
                    // both see the new values. "currentLocationText" is read with an empty-string
                    // default.
                    edit.commit();

                    Utilities.GenerateTempBar(_context, sharedPref, tempText, summary, sharedPref.getString("currentLocationText", ""), icon, alertArray);

                    Intent i = new Intent(this._context, MainActivity.class);
                    _context.startActivity(i);

                    // Finishing removes the calling Activity from the back stack after
                    // MainActivity has been started.
                    _context.finish();

                } catch (Exception e3) {

                    try {
                        AlertDialog.Builder alert = new AlertDialog.Builder(_context);
                        alert.setTitle("Unable to set location");
                        alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Cancelling only dismisses the dialog, so the user stays on the
                                // current screen to pick again.
                                dialog.cancel();
                            }
                        });

                        alert.setMessage("Unable to set location. Please select a different location or try again later");
                        alert.show();

                    } catch (Exception e) {
                        // retry the dialog once; a second failure, as when the screen is gone, is only logged
                        try {
                            AlertDialog.Builder alert = new AlertDialog.Builder(_context);
                            alert.setTitle("Unable to set location");
                            alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            });

                            alert.setMessage("Unable to set location. Please select a different location or try again later");
                            alert.show();
                        } catch (Exception again) {
                            Utilities.logExceptions(_context, again, "location dialog");
                        }
                    }

                }

            }

        }

    }


}
