/*
 * Hosts the app's main screen: a navigation drawer swaps content fragments or opens other
 * activities, and an action-bar spinner lists the place in use, the saved places and an add entry.
 * Startup runs as a chain of gates in a fixed order: terms accepted, then location permission,
 * then the purchase lookup and, on Android O and later, the repeating alert schedule. A gate that
 * fails returns early, and a granted permission restarts the activity so the chain runs again. The
 * static preferences, map and action-bar fields are shared with fragments and with the static
 * selectLocation, which other screens call to store a chosen place and open
 * SelectLocationActivity.
 */
package weather.android.stormalert;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.GoogleMap;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks, ActionBar.OnNavigationListener {

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * The same object as this, used as the Context for Intents and preference lookups.
     */
    Activity mainContext=this;

    /**
     * Static, so the title outlives this instance; onSectionAttached overwrites it from each
     * attached fragment's section number.
     */
    static CharSequence mTitle;
    static ActionBar actionBar;
    static CharSequence sTitle;


    /**
     * The shared map handed to MapsFragment.newInstance. This class never assigns it and only
     * reads it, so every use first checks it for null.
     */
    static GoogleMap map;
    /**
     * Default shared preferences, assigned in onCreate. The static selectLocation reads them, so
     * it works only after some MainActivity has been created in the process.
     */
    static SharedPreferences sp;


    /**
     * The spinner adapter and its backing list, rebuilt on every restoreActionBar call;
     * onNavigationItemSelected reads items back from this adapter by position.
     */
    static TitleNavigationAdapter adapter;
    static ArrayList<SpinnerNavItem> navSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Preferences are loaded before the drawer setup and before every later step that reads
        // them.
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Utilities.createAlertChannel(this);
        Utilities.createNotificationBarChannel(this);
        // The "atc" flag records that the terms were accepted; an unset value counts as not
        // accepted.
        boolean acceptedTandC =sp.getBoolean("atc",false);
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = getTitle();

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        // Without acceptance the terms screen takes over, and this activity ends before asking for
        // permissions or scheduling anything.
        if(!acceptedTandC)
        {
            Intent T_and_C = new Intent(this,TermsAndConditionsActivity.class);
            startActivity(T_and_C);
            finish();
            return;
        }
        // Below Android M permissions are granted at install time, so the check only applies from
        // M, and the request is made only when both fine and coarse are missing. Returning here
        // defers the purchase lookup and alarm scheduling until onRequestPermissionsResult
        // restarts the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},1);
            return;
        }
        Utilities.queryPlayStoreForPurchases(mainContext);
        try {
            // Alert scheduling only runs on Android O and later; on older versions this block sets
            // no alarm.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                Intent intent = new Intent(mainContext, AlertService.class);
                PendingIntent pintent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarm = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
                // Cancelling first drops any earlier schedule for the same service intent, so a
                // changed frequency does not leave the old period running alongside the new one.
                alarm.cancel(pintent);
                // The frequency is stored as text in minutes and defaults to 360: 360 * 60 * 1000
                // gives 21,600,000 ms, a six-hour repeat. Text that is not a whole number makes
                // parseInt throw after the old alarm was already cancelled, so no alarm remains.
                int freq = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(
                        mainContext).getString("notificationFreq", "360"));
                if (freq > 0) {
                    // A trigger time of 1000 ms after the epoch is already in the past for
                    // RTC_WAKEUP, so the first run is due at once; later runs follow at the chosen
                    // period.
                    alarm.setRepeating(AlarmManager.RTC_WAKEUP, 1000, freq * 60 * 1000, pintent);
                } else {
                    // A frequency of zero or less turns alerts off: the alarm stays cancelled and
                    // the running service is stopped.
                    alarm.cancel(pintent);
                    this.stopService(intent);
                }
            }
        }
        catch (Exception e){

            e.printStackTrace();
        }



    }



    @Override
    public void onStop() {
        // setMyLocationEnabled is only called while a location permission is held. If both
        // permissions are missing, a new request is made and the location layer is left as it is.
        if(map!=null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                    ActivityCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            }
            else {
                map.setMyLocationEnabled(false);
                map.setOnMyLocationChangeListener(null);
            }
        }

        super.onStop();
    }

    @Override
    public void onPause() {
        // Runs the same teardown as onStop, so the location layer and its listener are switched
        // off as soon as the screen leaves the foreground.
        if(map!=null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                    ActivityCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            }
            else {
                map.setMyLocationEnabled(false);
                map.setOnMyLocationChangeListener(null);
            }
        }
        super.onPause();

    }

    @Override
    public void onResume() {

        super.onResume();
    }



    /**
     * Positions are drawer rows. Each fragment receives position + 1 as its section number, and
     * that number comes back through onSectionAttached when the fragment attaches.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // update the main content by replacing fragments
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Every drawer choice waits for a location permission; without one, the request is made
        // and the content stays unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},1);
            return;
        }



        switch(position) {
            case 0:
            // Positions 0 and 1 both show the map fragment, with the shared static map and section
            // numbers 1 and 2.
            case 1:

                Fragment fragment = MapsFragment.newInstance(position + 1, map);

                fragmentManager.beginTransaction()
                        .replace(R.id.container, fragment).commit();
                break;
            case 2:
                fragmentManager.beginTransaction()
                        .replace(R.id.container, CurrentConditionsFragment.newInstance(position + 1)).commit();
                break;
            case 3:

                fragmentManager.beginTransaction()
                        .replace(R.id.container, SevenDayFragment.newInstance(position + 1)).commit();
                break;
            case 4:

                fragmentManager.beginTransaction()
                        .replace(R.id.container, WeatherLinksFragment.newInstance(position + 1)).commit();
                break;
            case 5:

                fragmentManager.beginTransaction()
                        .replace(R.id.container, WeatherAlertsFragment.newInstance(position + 1)).commit();
                break;
            case 6:

                // Positions 6, 8 and 9 open a separate activity and finish this one, so coming
                // back means launching MainActivity anew. A position above 10 leaves the content
                // unchanged.
                Intent userSettings = new Intent(mainContext,UserSettingsActivity.class);
                startActivity(userSettings);
                finish();
                break;
            case 7:
                fragmentManager.beginTransaction()
                        .replace(R.id.container, ManageLocationsFragment.newInstance(position + 1)).commit();
                break;
            case 8:
                Intent viewtAndCs = new Intent(mainContext, TandCViewActivity.class);
                startActivity(viewtAndCs);
                finish();
                break;
            case 9:
                Intent lightning = new Intent(mainContext,BillingActivity.class);
                startActivity(lightning);
                finish();
                break;
            case 10:
                fragmentManager.beginTransaction()
                        .replace(R.id.container, PurchaseListFragment.newInstance(position + 1)).commit();
                break;

        }
    }

    /**
     * Maps section numbers to titles; a number with no matching case, such as 10 or 11, keeps the
     * previous title.
     */
    public void onSectionAttached(int number) {
        switch (number) {
            case 1:
                mTitle = "Weather Map";
                break;
            case 2:
                mTitle = "48 Hour Forecast";
                break;
            case 3:
                mTitle = "7 Day Forecast";
                break;
            case 4:
                mTitle = "Weather Links";
                break;
            case 5:
                mTitle = "Weather Alerts";
                break;
            case 6:
                mTitle = "Settings";
                break;
            case 7:
                mTitle="Manage Locations";
                break;
            case 8:
                mTitle = "Terms And Conditions";
                break;
            case 9:
                mTitle = "Activate Lightning";
                break;

        }
    }

    /**
     * Rebuilds the spinner list in this order: the place in use, the saved places, then the add
     * entry. With UseSelection off, the first entry is the device location labelled with
     * currentLocationText. With it on and a title stored, the selected place comes first with its
     * stored coordinates, followed by the device-location entry. The coordinates (2,2) and (1,1)
     * mark the device-location and add entries for selectLocation.
     */
    public void restoreActionBar() {

        actionBar = getSupportActionBar();
        // Any failure, such as malformed saved JSON or an unparsable selected_lat, is swallowed
        // before the new adapter is attached, so the action bar keeps its previous navigation
        // callbacks.
        try {
            if(actionBar!=null) {
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);
            }

            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

            actionBar.setDisplayShowTitleEnabled(false);
            navSpinner = new ArrayList<SpinnerNavItem>();
            if(!sp.getBoolean("UseSelection", false)) {

                navSpinner.add(new SpinnerNavItem(sp.getString("currentLocationText", "Current Location"), R.drawable.location, 2, 2));
            }
            else{
                if(sp.getString("currentLocationText","").length()>0) {
                    navSpinner.add(new SpinnerNavItem(sp.getString("currentLocationText","")
                            , R.drawable.selection, Double.parseDouble(sp.getString("selected_lat", "0.0")), Double.parseDouble(sp.getString("selected_lon", "0.0"))));
                    navSpinner.add(new SpinnerNavItem("Current Location", R.drawable.location, 2, 2));
                }
            }

            // savedLocations is a JSON array of objects with title, lat and lon. The entry whose
            // title equals currentLocationText is skipped, since that place is already listed
            // first.
            JSONArray savedArray = new JSONArray(sp.getString("savedLocations",new JSONArray().toString()));
            for (int loop=0; loop<savedArray.length();loop++){
                JSONObject loc = savedArray.getJSONObject(loop);
                if(!loc.getString("title").equals(sp.getString("currentLocationText","")))
                    navSpinner.add(new SpinnerNavItem(loc.getString("title"),R.drawable.selection,loc.getDouble("lat"),loc.getDouble("lon")));
            }


            navSpinner.add(new SpinnerNavItem("+ Add Location", R.drawable.ic_launcher, 1, 1));
            adapter = new TitleNavigationAdapter(getApplicationContext(), navSpinner);
            // setting list navigation in actionbar
            actionBar.setListNavigationCallbacks(adapter, this);
        }
        catch (Exception e){}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // While the drawer is open, neither the menu nor the spinner is rebuilt.
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            getMenuInflater().inflate(R.menu.main, menu);
            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each of the three menu actions opens its activity and finishes this one, as the matching
        // drawer rows do.
        if (id == R.id.action_settings) {
            Intent userSettings = new Intent(mainContext,UserSettingsActivity.class);
            startActivity(userSettings);

            finish();
            return true;
        }
        if(id== R.id.action_lightning){
            Intent lightning = new Intent(mainContext,BillingActivity.class);
            startActivity(lightning);
            finish();
            return true;
        }
        if(id==R.id.action_TandCView){
            Intent viewtAndCs = new Intent(mainContext, TandCViewActivity.class);
            startActivity(viewtAndCs);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {

        // Position 0 is ignored; in the list built by restoreActionBar it is the entry for the
        // place already in use.
        if (itemPosition != 0 && adapter!=null) {
            SpinnerNavItem item = (SpinnerNavItem) adapter.getItem(itemPosition);

            selectLocation(item, this);
        }
        return false;
    }

    /**
     * Static, so fragments can route a chosen spinner or list item here with their own activity as
     * parent. It dispatches on the marker coordinates: (2,2) takes a device fix, (1,1) opens the
     * map picker, and anything else stores the item's own coordinates. Each branch that opens the
     * next activity also finishes parent.
     */
    public static void selectLocation(SpinnerNavItem item, Activity parent){
        if(item.lat==2 && item.lon==2) {
            // UseSelection is cleared before the fix is tried, so it stays off even when no fix is
            // found and the method returns early.
            sp.edit().putBoolean("UseSelection", false).commit();
            LocationService locationService = new LocationService(parent);
            Location location = locationService.getLocation();
            if (location == null){
                try {
                    Toast.makeText(parent, "Unable to find your current location. Please try again", Toast.LENGTH_LONG).show();
                }
                catch (Exception e){}
                return;
            }
            // The US symbols keep a dot as the separator whatever the device locale, and "#.00"
            // keeps two decimals, so 12.3456 is stored as "12.35".
            DecimalFormat numberFormat = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
            sp.edit().putString("tapped_lat", numberFormat.format(location.getLatitude())).commit();
            sp.edit().putString("tapped_lon", numberFormat.format(location.getLongitude())).commit();
            Intent selectLocation = new Intent(parent,SelectLocationActivity.class);
            parent.startActivity(selectLocation);
            parent.finish();
        }
        else if(item.lat==1 && item.lon==1){
            // Selection mode is set before the map picker opens; MapSelectionActivity clears it
            // again if the user backs out.
            sp.edit().putBoolean("UseSelection", true).commit();
            Intent mapSelector = new Intent(parent,MapSelectionActivity.class);
            parent.startActivity(mapSelector);
            parent.finish();
        }
        else{
            // Saved or selected places store their own coordinates, rounded to two decimals in the
            // same way.
            sp.edit().putBoolean("UseSelection", true).commit();
            DecimalFormat numberFormat = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
            sp.edit().putString("tapped_lat", numberFormat.format(item.lat)).commit();
            sp.edit().putString("tapped_lon", numberFormat.format(item.lon)).commit();
            Intent selectLocation = new Intent(parent,SelectLocationActivity.class);
            parent.startActivity(selectLocation);
            parent.finish();
        }
    }

    @Override
    public void onBackPressed(){
        // Turns off the location layer as onStop does, then finishes explicitly after the default
        // back handling.
        if (map != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                    ActivityCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            }
            else {
                map.setMyLocationEnabled(false);
                map.setOnMyLocationChangeListener(null);
            }
        }
        super.onBackPressed();

        finish();


    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode){
            case 1:
            {
                // Either result, fine or coarse location, is enough. On grant the activity restarts
                // with its own intent, so onCreate reruns the setup it returned from.
                if(grantResults.length>0 && (grantResults[0]== PackageManager.PERMISSION_GRANTED
                        || grantResults.length>1 && grantResults[1]== PackageManager.PERMISSION_GRANTED)){
                    this.finish();
                    this.startActivity(this.getIntent());
                }
                return;
            }
        }

    }
}
