/*
 * Builds the weather alerts screen: it inflates the list layout, records a screen view with Google
 * Analytics, picks one latitude and longitude pair, and hands a forecast query URL to
 * GetAlertsGovJSON along with the ListView that task is given to fill. The coordinates come from
 * saved preferences when UseSelection is set, otherwise from LocationService's location, and with
 * no location the settings alert is shown and no query is sent. onAttach reports the section
 * number stored by newInstance to MainActivity.
 */
package weather.android.stormalert;

import android.app.Activity;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class WeatherAlertsFragment extends Fragment {
	SharedPreferences sp;
    
	private static final String ARG_SECTION_NUMBER = "section_number";
	/**
	 * Fragments must be built here so that onAttach can read the section number back from the
	 * arguments bundle.
	 */
	public static WeatherAlertsFragment newInstance(int sectionNumber) {
        WeatherAlertsFragment fragment = new WeatherAlertsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_weatheralerts,container,false);
			
		ListView listView = (ListView)view.findViewById(R.id.weather_alert_list);
		
		sp = PreferenceManager.getDefaultSharedPreferences(getActivity()); 
		
		Tracker t = GoogleAnalytics.getInstance(this.getActivity()).newTracker("UA-XXXXXXXX-X");
		t.enableAdvertisingIdCollection(true);
		// Set screen name.
		t.setScreenName("WeatherAlerts");
		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());
	    
		LocationService locationService = new LocationService(getActivity());
		// When checkForGPS returns true, the bare view is returned and no query is sent.
		if(locationService.checkForGPS())
			return view;
    	Location gpslocation = locationService.location;
	    	
	    double latitude =0;
	   	double longitude = 0;
	   		
	   	// Saved coordinates are strings parsed to doubles, so missing keys give 0.0, 0.0; a
	   	// non-numeric string makes parseDouble throw before the try below.
	   	Boolean useselection = sp.getBoolean("UseSelection", false);
	   	if(useselection)
	   	{
	   		latitude = Double.parseDouble(sp.getString("selected_lat","0.0"));      				   		
	   		longitude = Double.parseDouble(sp.getString("selected_lon","0.0"));     	    		
	   	}
	   	else if(gpslocation!=null)
	   	{
	   		if(!useselection)
	    	{
	    		latitude = gpslocation.getLatitude();
	    		longitude = gpslocation.getLongitude();
	    	}
	    	else
	    	{
	    		latitude = Double.parseDouble(sp.getString("selected_lat","0.0"));      				   		
	    		longitude = Double.parseDouble(sp.getString("selected_lon","0.0")); 
	    	}    	
	   	}
	   	else if(gpslocation==null)
	   	{
	   		locationService.showSettingsAlert();
	   		return view;
	   	}
    	
	    // Location updates are stopped once the coordinates are read and before the network query
	    // starts.
	    locationService.stopUsingGPS();	
    	
    	try{
	    	GetAlertsGovJSON getJSON = new GetAlertsGovJSON(getActivity(),listView);
    		// For latitude 35.5 and longitude -97.2 the query ends in
    		// lat=35.5&lon=-97.2&FcstType=json, with each double written by Java's default string
    		// form.
    		String queryURL = "https://forecast.weather.gov/MapClick.php?lat="+latitude+"&lon="+longitude+"&FcstType=json";    		
    		getJSON.execute(queryURL);
    	}
    	catch(Exception e)
    	{
    		// An exception from creating or starting the task is only logged, so the list stays
    		// empty.
    		Log.w("StormAlert",e.toString());
    	}
	    
	    
		return view;
	}

	/**
	 * The host activity is cast to MainActivity, so any other host throws ClassCastException here.
	 */
	public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(
        getArguments().getInt(ARG_SECTION_NUMBER));
	}	
}
