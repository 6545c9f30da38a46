/*
 * Shows a map screen with radar, outlook, alert, storm-track, lightning and station layers, and
 * nearly every choice is steered by values in the default SharedPreferences. Callers create it
 * through newInstance, which stores the section number that onAttach reports to the host
 * MainActivity. onCreateView inflates the layout, wires the layer, share and auto-refresh
 * controls, starts the MapView and asks for the map asynchronously. When onMapReady runs it picks
 * a center point, saves the nearest radar station from a bundled JSON list, adds tile overlays,
 * sets up a ten-frame radar loop, and starts background download tasks. The GoogleMap is kept in a
 * static field that MainActivity also receives, and the two Handlers that repost themselves are
 * cleared in onDestroy.
 */
package weather.android.stormalert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives onMapReady because onCreateView passes this fragment to getMapAsync, so all map drawing
 * waits until that callback arrives.
 */
public class MapsFragment extends Fragment implements OnMapReadyCallback {
	    /**
	     * The fragment argument representing the section number for a
	     * fragment.
	     */
	    private static final String ARG_SECTION_NUMBER = "section_number";
	    /**
	     * Root view from onCreateView; onMapReady finds the radar legend, time label and play/stop
	     * buttons in it, so that callback depends on onCreateView having run first.
	     */
	    View v;
	    MapView mapView;
	    /**
	     * Static, so every instance shares one map: newInstance writes the map it is given,
	     * onMapReady replaces it with the map that is ready, and the share button takes its
	     * snapshot from whatever it holds at that moment.
	     */
	    static GoogleMap map;
	    Context context;
	    SharedPreferences sp;
	    /**
	     * Ten radar frames, oldest last: radarOverlay is the current image and radarOverlay2
	     * through radarOverlay10 lag by 5, 10, 15 and so on up to 45 minutes, as assigned in
	     * onMapReady.
	     */
	    TileOverlay radarOverlay;
	    TileOverlay radarOverlay2;
	    TileOverlay radarOverlay3;
	    TileOverlay radarOverlay4;
	    TileOverlay radarOverlay5;
	    TileOverlay radarOverlay6;
	    TileOverlay radarOverlay7;
	    TileOverlay radarOverlay8;
	    TileOverlay radarOverlay9;
	    TileOverlay radarOverlay10;
	    /**
	     * Drives the periodic auto-refresh of the map; only created when "autoRefreshMap" is on.
	     */
	    Handler customHandler;
	    /**
	     * Drives the one-second radar animation; created in onMapReady only when the radar overlay
	     * is enabled.
	     */
	    Handler radarHandler;
	    
	    /**
	     * Returns a new instance of this fragment for the given section
	     * number.
	     */
	    public static MapsFragment newInstance(int sectionNumber, GoogleMap m) {
	    	// Sets the shared static map before any instance exists; the auto-refresh passes the
	    	// current static map back in, so it survives each rebuild.
	    	map = m;
	        MapsFragment fragment = new MapsFragment();
	        Bundle args = new Bundle();
	        // onAttach reads this argument, so a fragment built without newInstance has no
	        // arguments for onAttach to read.
	        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
	        fragment.setArguments(args);
	        return fragment;
	    }

	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
	    	
	    	// The layout must provide map_layer_button, map_share_button, map, radarLegendView,
	    	// map_time, map_play_button and map_stop_button, all looked up by id in this class.
	    	v = inflater.inflate(R.layout.map_view, container, false);
	    	context = this.getActivity();
	    	sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    	
	    	// Opens MapPreferencesActivity and then finishes the host activity, so returning from
	    	// the layer settings goes through a fresh start of the host rather than back to this
	    	// map.
	    	ImageView mapBtn = (ImageView) v.findViewById(R.id.map_layer_button);
	    	mapBtn.setOnClickListener(new View.OnClickListener() {
	    		@Override
	            public void onClick(View view) {
	    			
	    			Intent i = new Intent(getActivity(), MapPreferencesActivity.class);
	            	startActivity(i);
	            	getActivity().finish();
	    			
	            }
	    	});
	    	
	    	ImageView shareBtn = (ImageView) v.findViewById(R.id.map_share_button);
	    	
        	// Refresh interval in minutes, stored as a string; the default "5" gives 5 * 1000 * 60
        	// = 300000 ms before the first rebuild.
        	int refreshFreq = Integer.parseInt(sp.getString("refreshFreq","5"));
        	if (sp.getBoolean("autoRefreshMap", false) == true) {
        	
	        	try {
	        		
					// Handler created on the thread running onCreateView, so its runnables run on
					// the main thread and may touch views and fragments.
					customHandler = new Handler();
					
		        	customHandler.postDelayed(new Runnable() {
		        	    public void run() {
		        	    	
		        	        try {
		        	        	
		        	        	// Read again on every tick so a changed interval takes effect on
		        	        	// the next delay; for example "10" gives 600000 ms.
		        	        	int refreshFreq = Integer.parseInt(sp.getString("refreshFreq","5"));
		        	        	
		        	        	final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		        	        	
		        	        	// Rebuilds the screen by swapping in a new instance for section 1,
		        	        	// which reloads every layer; the new instance also starts its own
		        	        	// refresh timer in its onCreateView.
		        	        	fragmentManager.beginTransaction()
				    	    	.replace(R.id.container, MapsFragment.newInstance(1, map))
				    	    	.commit();
	
		        	        	// Reposts this runnable; once the replacement destroys this
		        	        	// fragment, onDestroy removes this post, and the new instance's
		        	        	// own timer continues the cycle.
		        	        	customHandler.postDelayed(this, refreshFreq * 1000 * 60);
			        	        
		        	        } catch (Exception e) {
		        	        	// Any failure on a tick, such as no attached activity, is passed
		        	        	// to Utilities.logExceptions; the repost above is then skipped
		        	        	// because the exception comes before it.
		        	        	Utilities.logExceptions(context, e, "map refresh");
		        	        }
		        	        
		        	    }
		        	 }, refreshFreq * 1000 * 60);
					
				} catch (Exception e) {
					
				}
	        	
        	}
	    	
        	if (sp.getBoolean("hideShare", false) == true) {
        		
        		// INVISIBLE rather than GONE keeps the button's space in the layout, so the other
        		// controls do not shift.
        		shareBtn.setVisibility(View.INVISIBLE);
        		
        	}
        	
	    	shareBtn.setOnClickListener(new View.OnClickListener() {
	    		@Override
	            public void onClick(View view) {

				        GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
				        	
							@Override
							public void onSnapshotReady(Bitmap snapshot) {
								
								 try {
									 
							         // The file name is the current millisecond count plus
							         // ".jpeg", so two shares in the same millisecond would write
							         // the same name.
							         long timestamp = System.currentTimeMillis();
							         String outFileName = timestamp+".jpeg";
				     				    
					   	     		 // On API 23 and up the storage permission is checked at run
					   	     		 // time; when it is missing the request is made and nothing is
					   	     		 // shared on this tap, so the user has to tap again after
					   	     		 // granting it.
					   	     		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
					   	     				 && ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
								                != PackageManager.PERMISSION_GRANTED) {
								        		
								            // Request code 1 comes back to the activity's
								            // permission result callback, not to this fragment.
								            ActivityCompat.requestPermissions(getActivity(),
								                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
								                        1);
								        
							    	 }
							    	 else {
								    		
								    	// Try-with-resources closes the stream even when compress
								    	// or flush throws; the file is written under the app's
								    	// files directory.
								    	try (OutputStream out = getActivity().openFileOutput(outFileName, Context.MODE_WORLD_READABLE)) {
								            	
												// JPEG at quality 90 out of 100.
												snapshot.compress(Bitmap.CompressFormat.JPEG, 90, out);
												
												out.flush();
												
											}
											catch (FileNotFoundException e) {
											    Log.d("ImageCapture", "FileNotFoundException");
											    Log.d("ImageCapture", e.getMessage());
											    // An empty name marks a failed write; the check
											    // below then skips the share step.
											    outFileName = "";
											}
											catch (IOException e) {
											    Log.d("ImageCapture", "IOException");
											    Log.d("ImageCapture", e.getMessage());
											    outFileName = "";
											}
											
											// path of the saved snapshot in the app's files directory
									        File snapshotFile = getActivity().getFileStreamPath(outFileName);   

									        // Only a successfully written snapshot is shared.
									        if (!outFileName.equals("")) {
									        
									        	
									        	// share the saved file itself, which is world-readable
											    Uri bmpUri = Uri.fromFile(snapshotFile);
								
										        // The intent carries both a text extra and the image
										        // stream; the chooser lets the user pick the
										        // receiving app.
										        Intent shareIntent = new Intent(Intent.ACTION_SEND);
										        String website = " https://play.google.com/store/apps/details?id=weather.android.stormalert";
										        
										        shareIntent.putExtra(Intent.EXTRA_TEXT,website);
										        shareIntent.setType("text/plain");
										        shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
									        
										            Intent chooserIntent = Intent.createChooser(shareIntent, "Share");
										            getActivity().startActivity(chooserIntent);
										                
									        }
							    	 }
				                 
							    } 
							    catch (Exception e) {
									e.printStackTrace();
								}
								
							}
			        		
			        	};
				        // The snapshot is taken asynchronously and onSnapshotReady runs later with
				        // the bitmap, so all saving and sharing happens in that callback.
				        map.snapshot(callback);
	 
	    			}
	    	});
	    	
	    	// Keeps the display awake only while this view is shown, because the flag sits on the
	    	// view rather than the window.
	    	if (sp.getBoolean("screenOn", false) == true) {
	    		v.setKeepScreenOn(true);
	    	}
	    	
	    	// Sends one screen view hit named "MapFragment" each time the view is created, with
	    	// advertising-id collection enabled on the tracker.
	    	GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
		    Tracker tracker = analytics.newTracker("UA-XXXXXXXX-X");
		    tracker.enableAdvertisingIdCollection(true);
		    tracker.setScreenName("MapFragment");
		    tracker.send(new HitBuilders.AppViewBuilder().build());
	    	
	    	// Gets the MapView from the XML layout and creates it
	        mapView = (MapView) v.findViewById(R.id.map);
	        // MapView requires its own onCreate with the saved state before getMapAsync is called
	        // and before the lifecycle calls that the methods below forward.
	        mapView.onCreate(savedInstanceState);
	        
	        // Gets the GoogleMap from the MapView asynchronously
	        mapView.getMapAsync(this);
	        
	        return v;
	    }
	    
	    /**
	     * Draws up to five concentric range rings around the given point and returns the added
	     * circles, giving callers handles they could later remove. Each ring sets only a stroke
	     * color, so the map beneath stays visible.
	     */
	    public List<Circle> SetLocationCircles(double lat, double lng, GoogleMap theMap) {
	    	
	    	List<Circle> theCircles = new ArrayList<Circle>();
	    	Circle myCircle = null;
	    	Circle myCircle2 = null;
	    	Circle myCircle3 = null;
	    	Circle myCircle5 = null;
	    	Circle myCircle6 = null;
	    	CircleOptions circleOptions = null;
	    	CircleOptions circleOptions2 = null;
	    	CircleOptions circleOptions3 = null;
	    	CircleOptions circleOptions4 = null;
	    	CircleOptions circleOptions5 = null;
	    	
	    	// Radii are 8, 16, 32, 48 and 80 km; the colors are red, orange, yellow, green and
	    	// black, each with alpha 0x77 (119 of 255, about 47% opaque).
	    	circleOptions = new CircleOptions()
	        .center( new LatLng(lat, lng )) //set center
	        .radius( 8000 ) //set radius in meters
	        .zIndex(1f)
	        .strokeColor(0x77FF0000);
	    	
	    	circleOptions2 = new CircleOptions()
	        .center( new LatLng(lat, lng )) //set center
	        .radius( 16000 ) //set radius in meters
	        .zIndex(1f)
	        .strokeColor(0x77FFA500);
	    	
	    	circleOptions3 = new CircleOptions()
	        .center( new LatLng(lat, lng )) //set center
	        .radius( 32000 ) //set radius in meters
	        .zIndex(1f)
	        .strokeColor(0x77FFFF00);
	    	
	    	circleOptions4 = new CircleOptions()
	        .center( new LatLng(lat, lng )) //set center
	        .radius( 48000 ) //set radius in meters
	        .zIndex(1f)
	        .strokeColor(0x7700FF00);
	    	
	    	circleOptions5 = new CircleOptions()
	        .center( new LatLng(lat, lng )) //set center
	        .radius( 80000 ) //set radius in meters
	        .zIndex(1f)
	        .strokeColor(0x77000000);

	    	// With "hideCircles" on, nothing is drawn and the returned list is empty.
	    	if (sp.getBoolean("hideCircles", false) == false) {
	    	
		    	myCircle = theMap.addCircle(circleOptions);
		    	myCircle2 = theMap.addCircle(circleOptions2);
		    	myCircle3 = theMap.addCircle(circleOptions3);
		    	myCircle5 = theMap.addCircle(circleOptions4);
		    	theCircles.add(myCircle);
		    	theCircles.add(myCircle2);
		    	theCircles.add(myCircle3);
		    	theCircles.add(myCircle5);
		    	
		    	// The outer 80 km ring depends on a second setting, so it can only appear together
		    	// with the other four rings.
		    	if (sp.getBoolean("hideLightningPerimeter", false) == false) {
		    	
			    	myCircle6 = theMap.addCircle(circleOptions5);
			    	theCircles.add(myCircle6);
		    	
		    	}
	    	
	    	}
	    	
	    	// Holds 0, 4 or 5 circles, innermost first.
	    	return theCircles;
	    }

		/**
		 * Casts the host to MainActivity, so this fragment can only be attached to that activity,
		 * and it needs the arguments set by newInstance.
		 */
		@Override
	    public void onAttach(Activity activity) {
	        super.onAttach(activity);
	        ((MainActivity) activity).onSectionAttached(
	                getArguments().getInt(ARG_SECTION_NUMBER));
	        
	    }
	 
	    /**
	     * MapView does not follow the fragment lifecycle by itself, so onResume, onPause,
	     * onDestroy and onLowMemory each forward to it; the null checks cover calls before
	     * onCreateView has created it.
	     */
	    @Override
	    public void onResume() {
	        super.onResume();
	        
	        if (mapView != null) {
	        	mapView.onResume();
	        }
	    }
	 
	    @Override
	    public void onPause() {
	        super.onPause();
	        
	        if (mapView != null) {
	        	mapView.onPause();
	        }
	    }
	 
	    /**
	     * Clearing both handlers stops the refresh and animation runnables from running against a
	     * destroyed fragment and stops their posts from keeping it in memory.
	     */
	    @Override
	    public void onDestroy() {
	        super.onDestroy();
	        
	        // the auto refresh and the radar loop post themselves again; they end with this fragment
	        if (customHandler != null) {
	        	customHandler.removeCallbacksAndMessages(null);
	        }
	        if (radarHandler != null) {
	        	radarHandler.removeCallbacksAndMessages(null);
	        }
	        if (mapView != null) {
	        	mapView.onDestroy();
	        }
	    }
	 
	    @Override
	    public void onLowMemory() {
	        super.onLowMemory();
	        
	        if (mapView != null) {
	        	mapView.onLowMemory();
	        }
	    }
	    
	    /**
	     * Builds the whole map once it is ready. Steps run in this order: choose center, save
	     * nearest station, outlook tiles, base map and radar frames, legend, background downloads,
	     * rings and camera, then the info-window adapter. The later steps read the station and
	     * state saved in the middle.
	     */
	    @Override public void onMapReady(GoogleMap theMap) {
		     map = theMap;
		     // MainActivity gets the same map through its static field, so both classes point at
		     // the map ready in this callback.
		     MainActivity.map = theMap;
		     theMap.setBuildingsEnabled(true);
		     theMap.setIndoorEnabled(true);
		     
		     UiSettings uiSettings = theMap.getUiSettings();
		     uiSettings.setZoomControlsEnabled( true );

		     // Needs to call MapsInitializer before doing any CameraUpdateFactory calls
		        try {
					// Initialization errors are only printed, and the camera calls near the end
					// still run.
					MapsInitializer.initialize(this.getActivity());
				} catch (Exception e) {
					e.printStackTrace();
				}

				
			// Create class object
			LocationService currentLocation = new LocationService(getActivity());

			// Get the current location
			Location loc = currentLocation.getLocation();

			// If GPS service is not enabled show settings alert
			if(loc == null) {
	            
				// With no fix the user is shown the location settings prompt, but this method
				// carries on and later falls back to the stored selection or 0, 0.
				currentLocation.showSettingsAlert();
	        
			} // end of if
			
			// First run with a fix but no stored location text: the fix is saved as the tapped
			// point, the selection flag is cleared and SelectLocationActivity is started, while
			// the rest of this method still runs on this pass.
			if (loc != null && sp.getString("currentLocationText", "").length() == 0) {
	        	
	        	sp.edit().putBoolean("UseSelection",false).commit();
	        	sp.edit().putString("tapped_lat", String.valueOf(loc.getLatitude())).commit();
	        	sp.edit().putString("tapped_lon", String.valueOf(loc.getLongitude())).commit();
	        	Intent i = new Intent(getActivity(), SelectLocationActivity.class);
	        	getActivity().startActivity(i);
	        	getActivity().finish();
	        	
	        }
			
			double lat;
			double lng;
			
			// A stored selection takes priority over the device fix and turns off the my-location
			// layer so only the chosen point is centered.
			if (sp.getBoolean("UseSelection", false) == true) {
	        	
				theMap.setMyLocationEnabled(false);
				// Missing values default to "0.0", which centers on 0, 0.
				lat = Double.parseDouble(sp.getString("selected_lat","0.0"));
		    	lng = Double.parseDouble(sp.getString("selected_lon","0.0"));
	        	
	        } else if (loc != null && !sp.getBoolean("UseSelection",false)){
	        	lat = loc.getLatitude();
	        	lng = loc.getLongitude(); 
	        	// Marks the device fix with the stored temperature, a degree sign and the summary
	        	// as title, the stored location text as snippet, and an icon centered on the
	        	// point.
	        	theMap.addMarker(new MarkerOptions().position(new LatLng(lat, lng)).title(sp.getString("currentLocationTempString", "")+"\u00b0 "+sp.getString("currentLocationSummary", "")).snippet(sp.getString("currentLocationText", "")).anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromResource(R.drawable.small_blue_ball)));
	        } else {
	        	// Neither a selection nor a fix: everything below, including the station search
	        	// and the downloads, uses 0, 0.
	        	lat = 0.0;
	        	lng = 0.0;
	        }
			
			// Stop using GPS
		    currentLocation.stopUsingGPS();
		    
		    // Find the radar station closest to the map center
		    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		    Station closestStation = null;
		    JSONArray jArray = new JSONArray();
			
			List<Station> stationList = new ArrayList<Station>();
		    
		    try {
		    	
			// Reads the raw resource in 1024-char UTF-8 chunks into one string, and the finally
			// closes the input stream even if reading fails.
			InputStream is = getResources().openRawResource(R.raw.stations);
		    Writer writer = new StringWriter();
		    char[] buffer = new char[1024];
		    try {
		        Reader reader = new BufferedReader(
		                new InputStreamReader(is, "UTF-8"));
		        int n;
		        while ((n = reader.read(buffer)) != -1) {
		            writer.write(buffer, 0, n);
		        }
		    } finally {
		        is.close();
		    }
		    	
		    String jsonString = writer.toString();
		    JSONObject json = new JSONObject(jsonString);
			// The JSON root must be an object with a "stations" array; each entry needs State,
			// Identifier, City, Location and StationType, or getString throws and the whole search
			// is abandoned.
			jArray = json.getJSONArray("stations");
			
			// looping through all
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject c = jArray.getJSONObject(i);
				
				String state = c.getString("State");
				String who = c.getString("Identifier");
				String city = c.getString("City");
				String location = c.getString("Location");
				String stationType = c.getString("StationType");
				
				// Location is "lat,lng" in one string; for example "35.33,-97.27" splits into
				// 35.33 and -97.27. A value without a comma throws here and ends the search
				// through the outer catch.
				String latlnghash[] = location.split(",");
				
				Double theLat = Double.valueOf(latlnghash[0]);
				Double theLng = Double.valueOf(latlnghash[1]);

				Station theStation = new Station(who, city, state, theLat, theLng, stationType); // creating new Station with values
	            stationList.add(theStation); // adding record to list
		    }
		    		    
		    // Linear nearest-neighbor search using Utilities.distFrom against the chosen center.
		    double theMax = Double.MAX_VALUE;
		    Iterator<Station> iterator = stationList.iterator();
		    
		    while (iterator.hasNext()) {
		    	Station theStation = iterator.next();
		    	double distance = Utilities.distFrom(lat, lng, theStation.Latitude, theStation.Longitude);
		    			    	
		    	// Strict less-than keeps the first station listed when two are equally close.
		    	if (distance < theMax) {
		    		
		    		closestStation = theStation;
		    		theMax = distance;
		    		
		    	}
		    	
		    } // End while
		    
		    // An empty station list leaves closestStation null, so this line throws into the catch
		    // and the stored station, state and type keep their earlier values.
		    preferences.edit().putString("selected_station", String.valueOf(closestStation.StationId)).commit();
		    preferences.edit().putString("selected_state", String.valueOf(closestStation.State)).commit();
		    preferences.edit().putString("station_type", String.valueOf(closestStation.StationType)).commit();
		    
		    } catch (Exception ex) {
		    	Log.d("SA", ex.toString());
		    }
		    
		    // This local shadows the field with the same default preferences, so the reads below
		    // see the same values.
		    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		    
		    // Outlook tiles are on by default; the template's {zoom}, {x} and {y} are filled per
		    // tile by TranslucentUrlTileProvider.
		    if (sp.getBoolean("spcOverlay", true) == true) {
		    	
		    	String spcOverlayUrl;
		    	
		        spcOverlayUrl = "http://ridgewms.srh.noaa.gov/tc/tc.py/1.0.0/spcday1cat/{zoom}/{x}/{y}.png";
		        
		        // Opacity comes from "spcOpacity", a string with default "75", and is parsed to an
		        // int.
		        TranslucentUrlTileProvider tileProvider = new TranslucentUrlTileProvider(spcOverlayUrl, Integer.parseInt(sp.getString("spcOpacity", "75")));

			    TileOverlayOptions tileOverlay = new TileOverlayOptions().tileProvider( tileProvider );

			    theMap.addTileOverlay( tileOverlay );
		        
		    }
	
				// The radar time label and both buttons are hidden below and shown again only by
				// the radar branch or by the buttons.
				ImageView radarLegendView = (ImageView) v.findViewById(R.id.radarLegendView);
				TextView radar_time = (TextView) v.findViewById(R.id.map_time);
				ImageView map_play_button = (ImageView) v.findViewById(R.id.map_play_button);
				ImageView map_stop_button = (ImageView) v.findViewById(R.id.map_stop_button);
				
				// Always hide time, play button and stop button until we know about radar
				radar_time.setVisibility(View.GONE);
				map_play_button.setVisibility(View.GONE);
				map_stop_button.setVisibility(View.GONE);
				
				// Everything up to the matching else, including the base map type and traffic
				// setting, runs only when the radar overlay is on.
				if (sp.getBoolean("radarOverlay", true) == true) {
					
					String selectedStation = sp.getString("selected_station","");
					String currentStation = selectedStation;
					
					// Drop the station prefix letter used by the tile service
					if (selectedStation.startsWith("K")) {
						// Removes only the leading letter; for example "KTLX" becomes "TLX".
						// Identifiers starting with "Pos" keep their "P".
						currentStation = selectedStation.replaceFirst("K", "");
					} else if (selectedStation.startsWith("P") && !selectedStation.startsWith("Pos")) {
						currentStation = selectedStation.replaceFirst("P", "");
					} else if (selectedStation.startsWith("T")) {
						currentStation = selectedStation.replaceFirst("T", "");
					}
					
					// "US" selects the national composite with past frames; any other value is
					// treated as a product code for the single station found above.
					String radarProduct = sp.getString("radarProduct", "US");
				
			    	  //Date minus 5 mins every 5 mins
			    	  Date currentDate = Calendar.getInstance().getTime();
			    	  // All frame labels come from this one clock reading, so they stay fixed
			    	  // while the loop repeats and are not moved forward between frames.
			    	  long millis = currentDate.getTime();
			    	  Date fifthDate = new Date(millis - (5 * 60 * 1000));
			    	  Date tenthDate = new Date(millis - (10 * 60 * 1000));
			    	  Date fifteenthDate = new Date(millis - (15 * 60 * 1000));
			    	  Date twentethDate = new Date(millis - (20 * 60 * 1000));
			    	  Date twentyFifthDate = new Date(millis - (25 * 60 * 1000));
			    	  Date thirtiethDate = new Date(millis - (30 * 60 * 1000));
			    	  Date thirtyFifthDate = new Date(millis - (35 * 60 * 1000));
			    	  Date fortiethDate = new Date(millis - (40 * 60 * 1000));
			    	  Date fortyFifthDate = new Date(millis - (45 * 60 * 1000));
			    	  Date fiftiethDate = new Date(millis - (50 * 60 * 1000));
			          // Weekday name, month/day/year and a 12-hour time with AM/PM, in the
			          // device's default locale and time zone.
			          SimpleDateFormat sdf = new SimpleDateFormat("EEEE MM/dd/yyyy hh:mm a");
			          final String currentTimeStamp = sdf.format(new Date(millis));
			          final String fifthTimeStamp = sdf.format(fifthDate);
			          final String tenthTimeStamp = sdf.format(tenthDate);
			          final String fifteenthTimeStamp = sdf.format(fifteenthDate);
			          final String twentiethTimeStamp = sdf.format(twentethDate);
			          final String twentyFifthTimeStamp = sdf.format(twentyFifthDate);
			          final String thirtiethTimeStamp = sdf.format(thirtiethDate);
			          final String thirtyFifthTimeStamp = sdf.format(thirtyFifthDate);
			          final String fortiethTimeStamp = sdf.format(fortiethDate);
			          final String fortyFifthTimeStamp = sdf.format(fortyFifthDate);
					
					// "mapType": 1 is hybrid, 2 is the dark tile basemap, and any other number is
					// the normal map.
					int mapPrefs = Integer.parseInt(sp.getString("mapType", "0")); 
					int actualPrefs = Integer.parseInt(sp.getString("setTraffic","0"));
					
					if (mapPrefs == 1) { 
			    		
			    		theMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			    	
					} else if (mapPrefs == 2){
						// add the tiles for dark style
			    		theMap.addTileOverlay(new CachingUrlTileProvider(getActivity(),256, 256) {

			    			@Override
			    			public String getTileUrl(int x, int y, int z) {

			    			// The format arguments are reordered to zoom/x/y; for example x=3,
			    			// y=5, z=4 gives ".../4/3/5.png".
			    			return String
			    			.format("http://a.basemaps.cartocdn.com/dark_nolabels/%3$s/%1$s/%2$s.png",x, y, z);

			    			}
			    			}.createTileOverlayOptions());
			    		
			    		theMap.addTileOverlay(new CachingUrlTileProvider(getActivity(),256, 256) {

			    		    @Override
			    		    public String getTileUrl(int x, int y, int z) {

			    		        return String
			    		        .format("http://a.basemaps.cartocdn.com/dark_only_labels/%3$s/%1$s/%2$s.png",x, y, z);

			    		    }
			    		    }.createTileOverlayOptions());
			    		
			    		 // MAP_TYPE_NONE drops the built-in base map so only the dark tiles show,
			    		 // and traffic is turned off.
			    		 theMap.setMapType(GoogleMap.MAP_TYPE_NONE);
			    		 theMap.setTrafficEnabled(false);
			    	} else {
			    		
			    		theMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			    	}
					
					// Traffic is shown only when "setTraffic" is 1 and the dark basemap is not in
					// use.
					if (actualPrefs == 1 && mapPrefs != 2) {
						theMap.setTrafficEnabled(true);
					} else {
						theMap.setTrafficEnabled(false);
					}
			        
			        String radarOverlayUrl;
			        String radarOverlayMinus05Min;
			        String radarOverlayMinus10Min;
			        String radarOverlayMinus20Min;
			        String radarOverlayMinus15Min;
			        String radarOverlayMinus35Min;
			        String radarOverlayMinus25Min;
			        String radarOverlayMinus45Min;
			        String radarOverlayMinus30Min;
			        String radarOverlayMinus40Min;
			        	
		        	// Only the national composite shows the play button, because only it has the
		        	// nine past-frame templates.
		        	if (radarProduct.equals("US")) {
		        		
		        		map_play_button.setVisibility(View.VISIBLE);
		        
			        	// Templates for now and minus 5 through minus 45 minutes differ only in
			        	// the "-mNNm" suffix of the layer name.
			        	radarOverlayUrl = "http://mesonet.agron.iastate.edu/cache/tile.py/1.0.0/nexrad-n0q-900913/{zoom}/{x}/{y}.png";
			        	
				    	radarOverlayMinus05Min = "http://mesonet.agron.iastate.edu/cache/tile.py/1.0.0/nexrad-n0q-900913-m05m/{zoom}/{x}/{y}.png";
				        
				    	radarOverlayMinus10Min = "http://mesonet.agron.iastate.edu/cache/tile.py/1.0.0/nexrad-n0q-900913-m10m/{zoom}/{x}/{y}.png";
				        
				    	radarOverlayMinus20Min = "http://mesonet.agron.iastate.edu/cache/tile.py/1.0.0/nexrad-n0q-900913-m20m/{zoom}/{x}/{y}.png";
				    	
				    	radarOverlayMinus15Min = "http://mesonet.agron.iastate.edu/cache/tile.py/1.0.0/nexrad-n0q-900913-m15m/{zoom}/{x}/{y}.png";
				        
				    	radarOverlayMinus35Min = "http://mesonet.agron.iastate.edu/cache/tile.py/1.0.0/nexrad-n0q-900913-m35m/{zoom}/{x}/{y}.png";
				    	
				    	radarOverlayMinus25Min = "http://mesonet.agron.iastate.edu/cache/tile.py/1.0.0/nexrad-n0q-900913-m25m/{zoom}/{x}/{y}.png";
				    	
				    	radarOverlayMinus45Min = "http://mesonet.agron.iastate.edu/cache/tile.py/1.0.0/nexrad-n0q-900913-m45m/{zoom}/{x}/{y}.png";
				        
				    	radarOverlayMinus30Min = "http://mesonet.agron.iastate.edu/cache/tile.py/1.0.0/nexrad-n0q-900913-m30m/{zoom}/{x}/{y}.png";
				        
				    	radarOverlayMinus40Min = "http://mesonet.agron.iastate.edu/cache/tile.py/1.0.0/nexrad-n0q-900913-m40m/{zoom}/{x}/{y}.png";
		    	
		        	} else {
		        		
		        		// A single-station product has one frame, so both animation buttons stay
		        		// hidden.
		        		map_stop_button.setVisibility(View.GONE);
		        		map_play_button.setVisibility(View.GONE);
			        	radarOverlayUrl = "http://mesonet.agron.iastate.edu/cache/tile.py/1.0.0/ridge::"+currentStation+"-"+radarProduct+"-0/{zoom}/{x}/{y}.png";
			    	
			        	// Past-frame templates are left empty in this branch, and since the play
			        	// button stays hidden, the loop is not started from the UI.
			        	radarOverlayMinus05Min = radarOverlayMinus10Min = radarOverlayMinus20Min = radarOverlayMinus15Min = radarOverlayMinus35Min = radarOverlayMinus25Min = radarOverlayMinus45Min = radarOverlayMinus30Min = radarOverlayMinus40Min = "";
				    	
		        	}
			        
			        // Every frame uses the same "radarOpacity" setting, a string with default
			        // "75".
			        TranslucentUrlTileProvider tilerProvider = new TranslucentUrlTileProvider(radarOverlayUrl, Integer.parseInt(sp.getString("radarOpacity", "75")));
			        TranslucentUrlTileProvider tilerProviderMinus05 = new TranslucentUrlTileProvider(radarOverlayMinus05Min, Integer.parseInt(sp.getString("radarOpacity", "75")));
			        TranslucentUrlTileProvider tilerProviderMinus10 = new TranslucentUrlTileProvider(radarOverlayMinus10Min, Integer.parseInt(sp.getString("radarOpacity", "75")));
			        TranslucentUrlTileProvider tilerProviderMinus15 = new TranslucentUrlTileProvider(radarOverlayMinus15Min, Integer.parseInt(sp.getString("radarOpacity", "75")));
			        TranslucentUrlTileProvider tilerProviderMinus20 = new TranslucentUrlTileProvider(radarOverlayMinus20Min, Integer.parseInt(sp.getString("radarOpacity", "75")));
			        TranslucentUrlTileProvider tilerProviderMinus25 = new TranslucentUrlTileProvider(radarOverlayMinus25Min, Integer.parseInt(sp.getString("radarOpacity", "75")));
			        TranslucentUrlTileProvider tilerProviderMinus30 = new TranslucentUrlTileProvider(radarOverlayMinus30Min, Integer.parseInt(sp.getString("radarOpacity", "75")));
			        TranslucentUrlTileProvider tilerProviderMinus35 = new TranslucentUrlTileProvider(radarOverlayMinus35Min, Integer.parseInt(sp.getString("radarOpacity", "75")));
			        TranslucentUrlTileProvider tilerProviderMinus40 = new TranslucentUrlTileProvider(radarOverlayMinus40Min, Integer.parseInt(sp.getString("radarOpacity", "75")));
			        TranslucentUrlTileProvider tilerProviderMinus45 = new TranslucentUrlTileProvider(radarOverlayMinus45Min, Integer.parseInt(sp.getString("radarOpacity", "75")));

			        TileOverlayOptions tilerOverlay = new TileOverlayOptions().tileProvider( tilerProvider );
			        TileOverlayOptions tilerOverlayMinus05 = new TileOverlayOptions().tileProvider( tilerProviderMinus05 );
			        TileOverlayOptions tilerOverlayMinus10 = new TileOverlayOptions().tileProvider( tilerProviderMinus10 );
			        TileOverlayOptions tilerOverlayMinus15 = new TileOverlayOptions().tileProvider( tilerProviderMinus15 );
			        TileOverlayOptions tilerOverlayMinus20 = new TileOverlayOptions().tileProvider( tilerProviderMinus20 );
			        TileOverlayOptions tilerOverlayMinus25 = new TileOverlayOptions().tileProvider( tilerProviderMinus25 );
			        TileOverlayOptions tilerOverlayMinus30 = new TileOverlayOptions().tileProvider( tilerProviderMinus30 );
			        TileOverlayOptions tilerOverlayMinus35 = new TileOverlayOptions().tileProvider( tilerProviderMinus35 );
			        TileOverlayOptions tilerOverlayMinus40 = new TileOverlayOptions().tileProvider( tilerProviderMinus40 );
			        TileOverlayOptions tilerOverlayMinus45 = new TileOverlayOptions().tileProvider( tilerProviderMinus45 );

			        // All ten frames are added to the map at once; the animation only switches
			        // their visibility, so no layer is re-added on each step.
			        radarOverlay = theMap.addTileOverlay( tilerOverlay );
			        radarOverlay2 = theMap.addTileOverlay( tilerOverlayMinus05 );
			        radarOverlay3 = theMap.addTileOverlay( tilerOverlayMinus10 );
			        radarOverlay4 = theMap.addTileOverlay( tilerOverlayMinus15 );
			        radarOverlay5 = theMap.addTileOverlay( tilerOverlayMinus20 );
			        radarOverlay6 = theMap.addTileOverlay( tilerOverlayMinus25 );
			        radarOverlay7 = theMap.addTileOverlay( tilerOverlayMinus30 );
			        radarOverlay8 = theMap.addTileOverlay( tilerOverlayMinus35 );
			        radarOverlay9 = theMap.addTileOverlay( tilerOverlayMinus40 );
			        radarOverlay10 = theMap.addTileOverlay( tilerOverlayMinus45 );
			        
			        // The starting state shows only the current frame.
			        radarOverlay.setVisible(true);
			        radarOverlay2.setVisible(false);
			        radarOverlay3.setVisible(false);
			        radarOverlay4.setVisible(false);
			        radarOverlay5.setVisible(false);
			        radarOverlay6.setVisible(false);
			        radarOverlay7.setVisible(false);
			        radarOverlay8.setVisible(false);
			        radarOverlay9.setVisible(false);
			        radarOverlay10.setVisible(false);

		    			radarHandler = new Handler();
		    			
		    	    	// The label gets the current time but stays hidden until playback shows
		    	    	// it.
		    	    	radar_time.setText(currentTimeStamp);
		    	    	radar_time.setVisibility(View.GONE);
			  		  
		    	    	
		    	    	// Steps backwards through the radar frames, one per second
		    	        final Runnable animate = new Runnable() {
		    	            @Override
		    	            public void run() {
		    	        		
		    	        		try {
		    	        		
		    	        		// Branches are tested from the current frame down, so when the
		    	        		// play button has made all ten visible, the first tick takes this
		    	        		// branch and leaves only the minus-45 frame. Each later tick moves
		    	        		// one frame forward: minus 45, minus 40, and so on up to minus 5,
		    	        		// then now, then back to minus 45.
		    	        		if (radarOverlay.isVisible()) {
		    	        			
		    	        			radarOverlay.setVisible(false);
		    	        			radarOverlay2.setVisible(false);
				    	        	radarOverlay3.setVisible(false);
				    	    		radarOverlay4.setVisible(false);
				    	    		radarOverlay5.setVisible(false);
				        	    	radarOverlay6.setVisible(false);
				    	        	radarOverlay7.setVisible(false);
				    	    		radarOverlay8.setVisible(false);
				    	    		radarOverlay9.setVisible(false);
				    	    		// Shows the oldest frame (minus 45 minutes) with its label.
				    	    		radarOverlay10.setVisible(true);
				    	    		radar_time.setText(fortyFifthTimeStamp);
				    	    		
		    	        		} else if (radarOverlay10.isVisible()) {
		    	        			
		    	        			radarOverlay.setVisible(false);
		    	        			radarOverlay2.setVisible(false);
		    	        			radarOverlay3.setVisible(false);
		    	        			radarOverlay4.setVisible(false);
		    	        			radarOverlay5.setVisible(false);
		    	        			radarOverlay6.setVisible(false);
		    	        			radarOverlay7.setVisible(false);
		    	        			radarOverlay8.setVisible(false);
		    	        			radarOverlay9.setVisible(true);
		    	        			radarOverlay10.setVisible(false);
		    	        			radar_time.setText(fortiethTimeStamp);
		    	        			
		    	        		} else if (radarOverlay9.isVisible()) {
		    	        			
		    	        			radarOverlay.setVisible(false);
		    	        			radarOverlay2.setVisible(false);
		    	        			radarOverlay3.setVisible(false);
		    	        			radarOverlay4.setVisible(false);
		    	        			radarOverlay5.setVisible(false);
		    	        			radarOverlay6.setVisible(false);
		    	        			radarOverlay7.setVisible(false);
		    	        			radarOverlay8.setVisible(true);
		    	        			radarOverlay9.setVisible(false);
		    	        			radarOverlay10.setVisible(false);
		    	        			radar_time.setText(thirtyFifthTimeStamp);
		    	            
		    	        		} else if (radarOverlay8.isVisible()) {
		    	        			
		    	        			radarOverlay.setVisible(false);
		    	        			radarOverlay2.setVisible(false);
		    	        			radarOverlay3.setVisible(false);
				    	        	radarOverlay4.setVisible(false);
				    	        	radarOverlay5.setVisible(false);
				        	    	radarOverlay6.setVisible(false);
				        	    	radarOverlay7.setVisible(true);
				    	        	radarOverlay8.setVisible(false);
				    	        	radarOverlay9.setVisible(false);
				    	        	radarOverlay10.setVisible(false);
				    	        	radar_time.setText(thirtiethTimeStamp);
		    	        		} else if (radarOverlay7.isVisible()) {
		    	        			
		    	        			radarOverlay.setVisible(false);
			    	        		radarOverlay2.setVisible(false);
			    	        		radarOverlay3.setVisible(false);
			        	    		radarOverlay4.setVisible(false);
			        	    		radarOverlay5.setVisible(false);
			            	    	radarOverlay6.setVisible(true);
			            	    	radarOverlay7.setVisible(false);
			            	    	radarOverlay8.setVisible(false);
			            	    	radarOverlay9.setVisible(false);
			            	    	radarOverlay10.setVisible(false);
			            	    	radar_time.setText(twentyFifthTimeStamp);
			            	    	// The time label is also made visible on the step to the
			            	    	// minus-25 frame.
			            	    	radar_time.setVisibility(View.VISIBLE);
		    	        		} else if (radarOverlay6.isVisible()) {
		    	        			
		    	        			radarOverlay.setVisible(false);
			    	        		radarOverlay2.setVisible(false);
			    	        		radarOverlay3.setVisible(false);
			        	    		radarOverlay4.setVisible(false);
			            	    	radarOverlay5.setVisible(true);
			            	    	radarOverlay6.setVisible(false);
			            	    	radarOverlay7.setVisible(false);
			            	    	radarOverlay8.setVisible(false);
			            	    	radarOverlay9.setVisible(false);
			            	    	radarOverlay10.setVisible(false);
			            	    	radar_time.setText(twentiethTimeStamp);
		    	        		} else if (radarOverlay5.isVisible()) {
		    	        			
		    	        			radarOverlay.setVisible(false);
			    	        		radarOverlay2.setVisible(false);
			    	        		radarOverlay3.setVisible(false);
			            	    	radarOverlay4.setVisible(true);
			            	    	radarOverlay5.setVisible(false);
			            	    	radarOverlay6.setVisible(false);
			            	    	radarOverlay7.setVisible(false);
			            	    	radarOverlay8.setVisible(false);
			            	    	radarOverlay9.setVisible(false);
			            	    	radarOverlay10.setVisible(false);
			            	    	radar_time.setText(fifteenthTimeStamp);
		    	        		} else if (radarOverlay4.isVisible()) {
		    	        			
		    	        			radarOverlay.setVisible(false);
			    	        		radarOverlay2.setVisible(false);
			            	    	radarOverlay3.setVisible(true);
			            	    	radarOverlay4.setVisible(false);
			            	    	radarOverlay5.setVisible(false);
			            	    	radarOverlay6.setVisible(false);
			            	    	radarOverlay7.setVisible(false);
			            	    	radarOverlay8.setVisible(false);
			            	    	radarOverlay9.setVisible(false);
			            	    	radarOverlay10.setVisible(false);
			            	    	radar_time.setText(tenthTimeStamp);
		    	        		} else if (radarOverlay3.isVisible()) {
		    	        			
		    	        			radarOverlay.setVisible(false);
			            	    	radarOverlay2.setVisible(true);
			            	    	radarOverlay3.setVisible(false);
			            	    	radarOverlay4.setVisible(false);
			            	    	radarOverlay5.setVisible(false);
			            	    	radarOverlay6.setVisible(false);
			            	    	radarOverlay7.setVisible(false);
			            	    	radarOverlay8.setVisible(false);
			            	    	radarOverlay9.setVisible(false);
			            	    	radarOverlay10.setVisible(false);
			            	    	radar_time.setText(fifthTimeStamp);
		    	        		} else if (radarOverlay2.isVisible()) {
			    	        			
			            	    	// From minus 5 the loop returns to the current frame, which
			            	    	// restarts the cycle on the next tick.
			            	    	radarOverlay.setVisible(true);
			            	    	radarOverlay2.setVisible(false);
			            	    	radarOverlay3.setVisible(false);
			            	    	radarOverlay4.setVisible(false);
			            	    	radarOverlay5.setVisible(false);
			            	    	radarOverlay6.setVisible(false);
			            	    	radarOverlay7.setVisible(false);
			            	    	radarOverlay8.setVisible(false);
			            	    	radarOverlay9.setVisible(false);
			            	    	radarOverlay10.setVisible(false);
			            	    	radar_time.setText(currentTimeStamp);
		    	        		}
		    	                // Reposts itself every 1000 ms until the stop button or onDestroy
		    	                // removes it; an exception skips the repost and so ends the loop.
		    	                radarHandler.postDelayed(this, 1000);
		    	                
		    	        		} catch (Exception e) {
		    	        			e.printStackTrace();
		    	        		}
		    	            }
		    	        };
	    	        
		    	    	// Stopping removes the pending animation step, hides the label and this
		    	    	// button, shows play, and returns to the current frame only.
		    	    	map_stop_button.setOnClickListener(new View.OnClickListener() {
        		        
        			        @Override
        			        public void onClick(View v) {
        				        
        					    radarHandler.removeCallbacks(animate);
								 
	    	    				radar_time.setVisibility(View.GONE);
	    	    				v.setVisibility(View.GONE);
	    	    				map_play_button.setVisibility(View.VISIBLE);
	    	    				
	    	    				radarOverlay.setVisible(true);
		    	        		radarOverlay2.setVisible(false);
		    	        		radarOverlay3.setVisible(false);
		        	    		radarOverlay4.setVisible(false);
		        	    		radarOverlay5.setVisible(false);
		            	    	radarOverlay6.setVisible(false);
		            	    	radarOverlay7.setVisible(false);
		            	    	radarOverlay8.setVisible(false);
		            	    	radarOverlay9.setVisible(false);
		            	    	radarOverlay10.setVisible(false);
	    	    				
				        }
		    	    	});
		    	    	
		    	    	// Playing makes all ten frames visible so that the first tick, one second
		    	    	// later, finds the current frame visible and jumps to the oldest one.
		    	    	map_play_button.setOnClickListener(new View.OnClickListener() {
        		        
        			        @Override
        			        public void onClick(View v) {
        				        
								 radar_time.setVisibility(View.VISIBLE);
	    	    				 v.setVisibility(View.GONE);
	    	    				 map_stop_button.setVisibility(View.VISIBLE);
	    	    				 
	    	    				radarOverlay.setVisible(true);
	    		        		radarOverlay2.setVisible(true);
	    		        		radarOverlay3.setVisible(true);
	    		        	    radarOverlay4.setVisible(true);
	    		        	    radarOverlay5.setVisible(true);
	    		            	radarOverlay6.setVisible(true);
	    		            	radarOverlay7.setVisible(true);
	    		            	radarOverlay8.setVisible(true);
	    		            	radarOverlay9.setVisible(true);
	    		            	radarOverlay10.setVisible(true);
	    	    				 
	    	    				 // Each tap posts another run of the same runnable; hiding the
	    	    				 // play button while running keeps it from being tapped twice.
	    	    				 radarHandler.postDelayed(animate, 1000);
	    	    				
				        }
		    	    	});
			        
			        // The legend drawable for the composite is looked up under "n0q"; other
			        // products use their own code.
			        if (radarProduct.equals("US")) {
		        		radarProduct = "n0q";
		        	}
			        // The legend is looked up by lowercase product name among the app's drawables.
			        int ResourceID= getResources().getIdentifier(radarProduct.toLowerCase(), "drawable", this.getActivity().getPackageName());
			        radarLegendView.setImageResource(ResourceID);
			        radarLegendView.setVisibility(View.VISIBLE);
				} else {
					
					// INVISIBLE keeps the legend's layout space when radar is off.
					radarLegendView.setVisibility(View.INVISIBLE);
					
				} // End if radar overlay
		        
		        // Alerts are on by default; the task gets the map and the center point and fetches
		        // the alert feed whose URL is passed in.
		        if (sp.getBoolean("showAlerts", true) == true) {

		    		GetNWSAlertsXML downloadAlertTask = new GetNWSAlertsXML(theMap, getActivity(), lat, lng);
		    	
		    		String state = sp.getString("selected_state","");
		    		
		    		// Older versions of Android don't have this executor
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					
		    			// From Honeycomb on, a plain execute runs tasks one after another, so the
		    			// thread pool executor lets the alert, storm-track, lightning and station
		    			// downloads run in parallel.
		    			downloadAlertTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://alerts.weather.gov/cap/us.atom");
		    		
					} else {
						
						downloadAlertTask.execute("https://alerts.weather.gov/cap/us.atom");
					}
		    	
		        }
		        
		        // Rings are centered on the same point as the camera; the returned list is not
		        // used further in this method.
		        List<Circle> theCircles = SetLocationCircles(lat,lng,theMap);
		        
			    // Jumps to zoom 5 at the center, then animates over 2000 ms to the "mapZoom"
			    // setting (default "8").
			    theMap.moveCamera( CameraUpdateFactory.newLatLngZoom(new LatLng(lat,lng) , 5.0f) );
			    theMap.animateCamera( CameraUpdateFactory.zoomTo( Integer.parseInt(sp.getString("mapZoom", "8")) ) , 2000, null);
			    
			    // Minute-precision timestamp such as year, month, day, hour and minute run
			    // together with no separators.
			    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmm");
			    int offset;
			    
			    long theTime = Calendar.getInstance().getTime().getTime();
			    TimeZone tzInAmerica = TimeZone.getTimeZone("America/New_York");
			    Date actualDate = new Date();
			    int offsetFromUtc = tzInAmerica.getOffset(actualDate.getTime());
			    TimeZone tz = TimeZone.getDefault();
			    Date now = new Date();
			    // Local offset from UTC in ms for the current time, including daylight time;
			    // subtracting it turns a local clock reading into UTC.
			    offset = tz.getOffset(now.getTime());
			    
			    String lightningDate = sdf2.format(new Date(theTime-60000-offset));
			    
			    // Round down to the last five-minute mark, go back five more minutes and shift to UTC
			    Date date = new Date();  
				  Calendar calendar = Calendar.getInstance();
				  calendar.setTime(date);
				  int minutes=calendar.get(Calendar.MINUTE);
				 
				  // Rounds down to a five-minute mark; for example, minute 37 has remainder 2 and
				  // becomes 35. Seconds are not cleared, but the format below drops them.
				  int remainder=minutes%5; 
				  calendar.add(Calendar.MINUTE, -remainder);
				  
			    // Continuing the example, 14:37 local at UTC-5 rounds to 14:35, minus 300000 ms is
			    // 14:30, and subtracting the -5 h offset gives 19:30, so the string ends in
			    // "1930".
			    lightningDate = sdf2.format(new Date(calendar.getTimeInMillis()-300000-offset));
			    
		    	// Storm tracks are on by default and fetched as a DBF file by a task that gets the
		    	// map and the center point.
		    	if (sp.getBoolean("showStormTracks", true) == true) {

		    		GetStormTracksDBF downloadStormTracks = new GetStormTracksDBF(theMap, getActivity(), lat, lng);
		    		
		    		// Older versions of Android don't have this executor
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					
						downloadStormTracks.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "http://mesonet.agron.iastate.edu/data/gis/shape/4326/us/current_nexattr.dbf");
		    		
					} else {
						
						downloadStormTracks.execute("http://mesonet.agron.iastate.edu/data/gis/shape/4326/us/current_nexattr.dbf");
					}
		    	
		        }
				// Lightning needs both the setting and a passing Utilities.CheckSubStatus check on
				// the stored "signature" value (default 0).
				if (sp.getBoolean("showLightningOnMap", true) == true && Utilities.CheckSubStatus(sp.getLong("signature",0))) {

		    		GetLightningJSON downloadLightning = new GetLightningJSON(theMap, getActivity(), lat, lng);
		    		
		    		// Older versions of Android don't have this executor
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					
						// The request carries the center as the geocode and the UTC five-minute
						// mark computed above as startDateTime.
						downloadLightning.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.weather.com/v3/wx/lightning/recent/local/5minute?geocode="+lat+","+lng+"&format=json&units=e&apiKey=YOUR_API_KEY&startDateTime="+lightningDate);
		    		
					} else {
						
						downloadLightning.execute("https://api.weather.com/v3/wx/lightning/recent/local/5minute?geocode="+lat+","+lng+"&format=json&units=e&apiKey=YOUR_API_KEY&startDateTime="+lightningDate);
					}
		    	
		        }
				
				// Stations are off by default; the task is given an empty string as its argument.
				if (sp.getBoolean("showStations", false) == true) {
		    		
		    		GetWeatherStationsJSON downloadStations = new GetWeatherStationsJSON(theMap, getActivity(), lat, lng);
		    		
		    		// Older versions of Android don't have this executor
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					
						downloadStations.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		    		
					} else {
						
						downloadStations.execute("");
					}
		    		
		    	}
				
				// Returning null from getInfoWindow keeps the map's default window frame, and
				// getInfoContents supplies only the inner view with the marker's title and
				// snippet.
				theMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
	        
			        @Override
			        public View getInfoContents(Marker marker) {
					          // A fresh view is inflated for each marker shown, using the
					          // activity's inflater.
					          View v = getActivity().getLayoutInflater().inflate(R.layout.marker, null);
					 
					          // Getting reference to the TextView to set the title
					          TextView tvTitle = (TextView) v.findViewById(R.id.title);
					          tvTitle.setText(marker.getTitle());
					 
					          // Getting reference to the TextView to set the snippet
					          TextView tvSnippet = (TextView) v.findViewById(R.id.snippet);
					          tvSnippet.setText(marker.getSnippet());
					 
					          return v;
					 
					        }
					 
					        @Override
					        public View getInfoWindow(Marker marker) {
					          return null;
					        }
	    	});
		}
}
