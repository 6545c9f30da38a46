/*
 * Shows a map on which a long press picks a new place. The chosen point is stored as two-decimal
 * text in tapped_lat and tapped_lon, UseSelection is set, and SelectLocationActivity opens.
 * Backing out clears UseSelection and returns to MainActivity. The MapView is passed the
 * activity's lifecycle calls, and onMapReady sets the map up once it is available.
 */
package weather.android.stormalert;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class MapSelectionActivity extends AppCompatActivity implements OnMapReadyCallback{
    /**
     * Assigned in onMapReady; onBackPressed loads it itself if it is still null.
     */
    SharedPreferences sp=null;
    MapView mapView = null;
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_selection);
        mapView = (MapView) findViewById(R.id.map_selection);
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the home-as-up arrow, acts as back.
        onBackPressed();
        return true;
    }

    public void onBackPressed(){
        // preferences are otherwise only loaded once the map is ready
        if (sp == null)
            sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.edit().putBoolean("UseSelection", false).commit();
        Intent backToMain = new Intent(this,MainActivity.class);
        startActivity(backToMain);
        finish();
    }

    /**
     * The camera first jumps to the device fix at zoom 5, then animates over 2000 ms to the stored
     * mapZoom level, which defaults to 8. With no fix, the inner catch shows the error and setup
     * continues. A mapZoom that is not a whole number throws in the outer block, so no click
     * listeners or up button are set.
     */
    public void onMapReady(GoogleMap map) {
        sp= PreferenceManager.getDefaultSharedPreferences(this);
        try{
            MapsInitializer.initialize(this);
            mapView.onResume();
            LocationService mService = new LocationService(this);
            try{
                Location mLocation = mService.location;
                map.getUiSettings().setMyLocationButtonEnabled(true);
                map.setBuildingsEnabled(true);
                map.setIndoorEnabled(true);
                map.getUiSettings().setZoomControlsEnabled(true);
                LatLng location = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(location , 5));

            }
            catch(Exception e){

                Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG).show();
            }
            map.animateCamera(CameraUpdateFactory.zoomTo(Integer.parseInt(sp.getString("mapZoom","8"))), 2000, null);
            // Captured for the anonymous listeners, where this would refer to the listener itself.
            MapSelectionActivity main = this;
            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                public void onMapClick(LatLng latLng) {
                    Toast.makeText(main,"Long press to add location",Toast.LENGTH_LONG).show();
                }
            });

            map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                public void onMapLongClick(LatLng location) {
                    mapView.setVisibility(View.INVISIBLE);
                    // US symbols keep the dot separator whatever the device locale, so a latitude
                    // of 12.3456 is stored as "12.35".
                    DecimalFormat numberFormat = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
                    sp.edit().putString("tapped_lat", numberFormat.format(location.latitude)).commit();
                    sp.edit().putString("tapped_lon", numberFormat.format(location.longitude)).commit();
                    sp.edit().putBoolean("UseSelection", true).commit();
                    Intent selectLocation = new Intent(main,SelectLocationActivity.class);
                    startActivity(selectLocation);
                    finish();
                }
            });
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        catch (Exception e){
            Toast.makeText(this,e.toString(),Toast.LENGTH_LONG).show();
        }
    }

}
