/*
 * Fetches current weather and alerts for a location, caching the response in shared preferences so
 * that runs within a time window reuse it. doInBackground chooses between the network and the
 * cached "weatherObject" string by comparing the present time with the stored "weatherDate".
 * onPostExecute reads the "currently" block and lists any "alerts" through loadAlerts and
 * SetListView. It then saves the new expiry, the full response, and the temperature and summary
 * strings. A zero weatherDate, set by GetBingSelectedLocationJSON or by a failed fetch here,
 * forces a network fetch on the next run, and tapping a listed alert shows its description in a
 * plain dialog.
 */
package weather.android.stormalert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetForecastIOAlertsJSON extends AsyncTask<String, Integer, JSONObject> {
    String result;
    Context _context;
    ListView _listView;

    List<Links> alertArray = new ArrayList<Links>();

    long num = 0;
    /**
     * These are the default shared preferences, read on the background thread in doInBackground
     * and written there when a fetch fails.
     */
    SharedPreferences sp;

    public GetForecastIOAlertsJSON(Context c, ListView lView) {
        this._context = c;
        this._listView = lView;
        sp = PreferenceManager.getDefaultSharedPreferences(c);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected JSONObject doInBackground(String... uri) {
        JSONObject jsonObj = new JSONObject();
        try {
            // weatherDate holds an expiry in epoch milliseconds; zero means there is no usable
            // cache, so the network is used.
            if (sp.getLong("weatherDate", 0) == 0) {
                jsonObj = JSON.getStringContent(uri[0]);
            } else {
                Log.w("StormAlert", result + " date");

                Date currentDate = new Date();
                Date oldDate = new Date(sp.getLong("weatherDate", 0));

                // Once the present time passes the stored expiry, the cache is stale and the data
                // is fetched again. Before that, the stored weatherObject string is parsed
                // instead; if that string is absent, the parse throws and the catch below handles
                // it.
                if (currentDate.after(oldDate)) {
                    jsonObj = JSON.getStringContent(uri[0]);
                } else {
                    Log.w("StormAlert", "json "+ sp.getString("weatherObject", null));
                    jsonObj = new JSONObject(sp.getString("weatherObject", null));
                }
            }
        } catch (Exception e) {
            Log.w("StormAlert", "err " + e.toString());
            // Any failure clears the expiry so that the next run goes to the network, then tries
            // the cached response as a fallback. If the fallback also fails, the empty object
            // jsonObj started as is returned.
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong("weatherDate", 0).commit();
            e.printStackTrace();

            try {
                jsonObj = new JSONObject(sp.getString("weatherObject", null));

            } catch (Exception ex) {
                Log.w("StormAlert", "JSON ERROR  " + e.toString());
            }

        }
        return jsonObj;
    }

    @Override
    protected void onPostExecute(JSONObject jsonPre) {

        if (jsonPre != null) {
            try {
                JSONObject json = new JSONObject();

                try {
                    // If "1" is absent, the caught exception leaves json as the fresh empty
                    // object, which is non-null, so the branch below runs. The fields themselves
                    // are read from jsonPre.
                    json = jsonPre.getJSONObject("1");
                } catch (Exception e) {

                }

                if (json != null) {
                    try {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                                _context).edit();
                        JSONObject main = new JSONObject();
                        // A response without "currently" or its "time" throws here, skips every
                        // preference write and falls through to the "Unable to set location"
                        // dialog.
                        main = jsonPre.getJSONObject("currently");
                        long currentTime = main.getLong("time");
                        // time is in epoch seconds, so multiplying by 1000 and adding 600000 sets
                        // an expiry ten minutes later. For time 1,700,000,000 the stored value is
                        // 1,700,000,600,000.
                        editor.putLong("weatherDate", currentTime*1000 + 600000);
                        JSONArray alertJSONArray = new JSONArray();
                        try{
                            // A response with no "alerts" key is treated as an empty list and gets
                            // the no-alerts toast.
                            alertJSONArray = jsonPre.getJSONArray("alerts");
                        }
                        catch(Exception e)
                        {
                            alertJSONArray = new JSONArray();
                        }
                        if (alertJSONArray != null && alertJSONArray.length() != 0) {
                            loadAlerts(alertJSONArray);
                        } else {
                            try {
                                Toast.makeText(_context, "There are no alerts reported for your location", Toast.LENGTH_LONG).show();
                            } catch (Exception ex) {

                            }
                        }
                        // These reads happen after the alerts are shown. A missing field therefore
                        // leaves the list filled but skips every preference write, because the
                        // editor is applied only at the end, and it also leads to the dialog
                        // below.
                        String temp = main.getString("temperature");
                        String cond = main.getString("summary");
                        String icon = main.getString("icon");
                        editor.putLong("weatherDate", currentTime*1000 + 600000);
                        // The whole response is cached as a string, and doInBackground parses it
                        // back until the expiry passes.
                        editor.putString("weatherObject", jsonPre.toString());
                        editor.putString("currentLocationTempString", temp);
                        editor.putString("currentLocationSummary", cond);
                        // apply writes asynchronously, and the return skips the failure dialog
                        // below.
                        editor.apply();
                        return;
                    } catch (Exception ex) {

                    }
                } else {
                    return;
                }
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

            } catch (Exception ex) {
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

    public void loadAlerts(JSONArray alertJSONArray) {
        for (int y = 0; y < alertJSONArray.length(); y++) {
            try {
                String alertName = alertJSONArray.getJSONObject(y).getString("title");
                // The description is stored in the Link field of Links and later shown as the
                // dialog message; it is not loaded as a URL.
                String alertSummary = alertJSONArray.getJSONObject(y).getString("description");


                alertArray.add(new Links(alertName, alertSummary));
            } catch (JSONException e) {
                // An alert missing its title or description is skipped, and the others still load.
                e.printStackTrace();
            }
        }
        SetListView();
    }


    public void SetListView() {

        ArrayAdapter<Links> adapter = new ArrayAdapter<Links>(_context,
                R.layout.linkview, alertArray);
        _listView.setAdapter(adapter);
        _listView.setTextFilterEnabled(true);

        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Links l = (Links) _listView.getItemAtPosition(position);
                String message = l.Link;
                String title = l.Title;

                // The Close button has a null listener, and pressing it still dismisses the
                // dialog.
                new AlertDialog.Builder(_context)
                        .setTitle(title).setMessage(message)
                        .setNeutralButton("Close", null)
                        .setInverseBackgroundForced(true)
                        .setIcon(R.drawable.ic_launcher).show();
            }
        });
    }


}
