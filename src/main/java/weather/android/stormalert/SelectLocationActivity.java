/*
 * Looks up a place for the map point saved in "tapped_lat" and "tapped_lon" by passing a Bing Maps
 * Locations REST URL to GetBingSelectedLocationJSON. Going back turns "UseSelection" off, which
 * makes other screens use the device location again. It also resets the tapped point to the
 * current fix and returns to MainActivity.
 */
package weather.android.stormalert;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class SelectLocationActivity extends AppCompatActivity {
    SharedPreferences sp = null;
    Activity main = this;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load_location);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Two decimals with no forced leading digit and a point in every locale: 27.9506 becomes
        // "27.95" and 0.5 becomes ".50".
        DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
        // A missing key falls back to "0", so the lookup is then made for 0,0.
        double lat = Double.parseDouble(sp.getString("tapped_lat", "0"));
        double lon = Double.parseDouble(sp.getString("tapped_lon", "0"));
        GetBingSelectedLocationJSON getSelection = new GetBingSelectedLocationJSON(main, lat, lon, true);

        getSelection.execute("http://dev.virtualearth.net/REST/v1/Locations/" + df.format(lat) + "," + df.format(lon) + "?key=YOUR_BING_MAPS_KEY");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        onBackPressed();

        return true;
    }
    @Override
    public void onBackPressed() {

        // With this flag off, NotificationBarService and SevenDayFragment take the device location
        // instead of the selected coordinates.
        sp.edit().putBoolean("UseSelection", false).commit();
        LocationService locationService = new LocationService(this);
        Location loc = locationService.getLocation();
        // Without a fix, the tapped keys keep their previous values.
        if (loc != null) {
            sp.edit().putString("tapped_lat", String.valueOf(loc.getLatitude())).commit();
            sp.edit().putString("tapped_lon", String.valueOf(loc.getLongitude())).commit();
        }

        // A new MainActivity is started and this screen is finished, instead of returning to
        // whatever is on the back stack.
        startActivity(new Intent(this, MainActivity.class));
        finish();
        return;
    }
}
