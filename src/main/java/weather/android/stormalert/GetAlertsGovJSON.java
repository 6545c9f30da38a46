/*
 * Fetches a JSON document of weather hazards on a background thread and shows them as a tappable
 * list. doInBackground returns the parsed response, or an empty object when the fetch throws.
 * onPostExecute, on the UI thread, reads the parallel "hazard" and "hazardUrl" arrays of the
 * "data" object and passes them to loadAlerts. loadAlerts pairs them into Links entries in
 * alertArray and then calls SetListView to bind the list. Tapping a row opens a dialog with a
 * WebView on that entry's link, and a missing "data" key, including the empty object from a failed
 * fetch, ends in the unavailable toast.
 */
package weather.android.stormalert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The context and ListView given at construction are used on the UI thread in onPostExecute and
 * the click handler, so the context must be able to show toasts and dialogs.
 */
class GetAlertsGovJSON extends AsyncTask<String, Integer, JSONObject> {
    String result;
    Context _context;
    ListView _listView;

    /**
     * Entries accumulate across loadAlerts calls and nothing in this class clears the list, so a
     * second call would append to the first set.
     */
    List<Links> alertArray = new ArrayList<Links>();

    long num = 0;

    public GetAlertsGovJSON(Context c, ListView lView) {
        this._context = c;
        this._listView = lView;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected JSONObject doInBackground(String... uri) {
        // Starting from an empty object means a failed fetch still returns non-null; onPostExecute
        // then fails on the missing "data" key and shows the unavailable toast.
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj = JSON.getStringContent(uri[0]);
        } catch (Exception e) {
            Log.w("StormAlert", "err " + e.toString());
            Utilities.logExceptions(_context, e, "alerts gov");
        }
        return jsonObj;
    }

    @Override
    public void onProgressUpdate(Integer... progress) {

    }

    @Override
    protected void onPostExecute(JSONObject json) {
        try {
            if (json == null)
                throw new Exception("JSON obj is null");
            JSONArray addresses = new JSONArray();
            JSONArray coordinates = new JSONArray();
            JSONObject topLevel = new JSONObject();
            // getJSONObject and getJSONArray throw on missing keys, so a response without "data",
            // "hazard" or "hazardUrl" goes to the outer catch rather than to the no-alerts branch.
            JSONObject main = json.getJSONObject("data");
            JSONArray hazards = main.getJSONArray("hazard");
            JSONArray links = main.getJSONArray("hazardUrl");
            // An empty hazard array means the service answered with no alerts, which gets the
            // no-alerts toast instead of the error toast.
            if (hazards != null && hazards.length() != 0) {
                loadAlerts(hazards,links);
            } else {
                try {
                    Toast.makeText(_context, "There are no alerts reported for your location", Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                    Utilities.logExceptions(_context, ex, "alerts gov toast");
                }
            }
        } catch (Exception e) {
            Utilities.logExceptions(_context, e, "alerts gov error");
            try {
                Toast.makeText(_context, "Weather Alerts are currently unavailable. Please try again shortly.", Toast.LENGTH_LONG).show();
                Log.w("StormAlert", e.toString());
                e.printStackTrace();
            } catch (Exception ex) {
                Utilities.logExceptions(_context, ex, "alerts gov toast");
            }
        }
    }


    public void loadAlerts(JSONArray names,JSONArray links) {
        // Names and links are parallel arrays matched by index. If links is shorter, getString
        // throws for the extra names, which are logged and skipped while the rest still load:
        // three names and two links yield two entries.
        for (int y = 0; y < names.length(); y++) {
            try {
                String alertName = names.getString(y);
                // Removes newlines and every "amp;", which turns an escaped "&amp;" in the link
                // into "&".
                String alertLink = links.getString(y).replace("\n", "").replace("amp;", "");
                alertArray.add(new Links(alertName, alertLink));
            } catch (JSONException e) {
                Utilities.logExceptions(_context, e, "alerts gov links");
                e.printStackTrace();
            }
        }
        // The list is bound once, after every entry has been tried, even when all of them failed
        // and alertArray is empty.
        SetListView();
    }


    public void SetListView() {

        // The adapter wraps alertArray, and ArrayAdapter takes each row's text from that Links
        // object's toString.
        ArrayAdapter<Links> adapter = new ArrayAdapter<Links>(_context,
                R.layout.linkview, alertArray);

        _listView.setAdapter(adapter);
        _listView.setTextFilterEnabled(true);

        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The row is looked up by position in the list's adapter, so it is the same Links
                // object added in loadAlerts.
                Links l = (Links) _listView.getItemAtPosition(position);
                String url = l.Link;
                String title = l.Title;
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(_context);
                dialogBuilder.setTitle(title);
                WebView wv = new WebView(_context);
                wv.getSettings().setJavaScriptEnabled(true);
                WebSettings wvs = wv.getSettings();
                wvs.setLoadWithOverviewMode(true);
                wvs.setUseWideViewPort(true);
                wvs.setBuiltInZoomControls(true);
                wv.loadUrl(url);
                // Each followed link is loaded into the same view, and returning true marks the
                // navigation as handled here.
                wv.setWebViewClient(new WebViewClient() {


                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.getSettings().setJavaScriptEnabled(true);
                        view.loadUrl(url);
                        return true;
                    }
                });

                dialogBuilder.setView(wv);

                // The empty listener is enough because a dialog button dismisses the dialog on its
                // own.
                dialogBuilder.setNegativeButton("Close",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                dialogBuilder.show();
            }
        });
    }

}
