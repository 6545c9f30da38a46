/*
 * Refreshes the home-screen weather widget once per service start: on a background thread it takes
 * either the saved selected coordinates or the device location and fetches forecast JSON from
 * forecast.weather.gov for that point. It then caches the current conditions in shared
 * preferences, rebuilds the temperature bar through Utilities, and pushes the icon, summary,
 * temperature and update time to every SimpleWidgetProvider widget. The "UseSelection",
 * "selected_lat" and "selected_lon" preferences decide the coordinates, and the "currentLocation*"
 * keys written here hold the last good values. The finally block calls stopSelf(startId) on every
 * path, so each start ends its own run.
 */
package weather.android.stormalert;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationBarService extends Service   {
    private static final String TAG = "NotificationBarService";
	/**
	 * Set true in onCreate and false in onDestroy, so it tracks whether the service instance is
	 * alive.
	 */
	private boolean isRunning = false;
	/**
	 * Holds the fix read at start; it is nulled when the user's selection is in use, so the check
	 * below then relies on useSelection alone.
	 */
	Location loc;
	
    long _lightning = 0;
    String _lightningDirection = "Away"; 
    String _stormDirection = "Away"; 
    long _storm = 0; 	 
    String _stormETA = "";

    /**
     * Coordinates sent in the forecast request; they are instance fields so the worker thread's
     * anonymous Runnable can assign them.
     */
    double _lat;
	double _lng;

	@Override
    public void onCreate() {
        Log.i(TAG, "Service onCreate");
        isRunning = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Service onStartCommand");
         
		// The LocationService is built on the main thread, and its location field is read right
		// away, so loc is whatever fix it holds at construction and may be null.
		final LocationService locationService = new LocationService(getBaseContext());
		loc = locationService.location;
		
		 
        //Creating new thread for my service
        new Thread(new Runnable() {
            @Override
            public void run() {
          	  	List<NotificationObject> nList = new ArrayList<NotificationObject>();
            	List<NotificationObject> purge = new ArrayList<NotificationObject>();
        	  
                // The outer try exists only for its finally, which stops this start whether the
                // run succeeds, returns early or throws.
                try
                 {
                	// One reading is enough, so location updates stop before the network request,
                	// and also when this start ends without one.
                	locationService.stopUsingGPS();
                	try {
                		 RemoteViews widgetView = new RemoteViews(getBaseContext().getPackageName(),
                                 R.layout.simple_widget);
		                 SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			 				  
			 			 Boolean lightningAlert = sp.getBoolean("lightningAlert", false);
			 			 Boolean stormAlert = sp.getBoolean("stormAlert", true);
			 			 Boolean alertSound = sp.getBoolean("alertSound", false);
			 			 String not_range = sp.getString("notificationRange", "30");
			 			 // A stored range that is not a number throws here, and the catch below
			 			 // then skips the whole update.
			 			 Integer notificationRange = Integer.parseInt(not_range);
			 			 
			 			boolean useSelection = sp.getBoolean("UseSelection", false);
			 			
				 		// A saved selection overrides the device fix; if a key is missing, the "0"
				 		// default yields latitude or longitude 0.
				 		if(useSelection){
				 			loc = null;
				 			_lat = Double.parseDouble(sp.getString("selected_lat", "0"));
			 				_lng = Double.parseDouble(sp.getString("selected_lon", "0"));
				 		}else{ 
		 					if(loc != null && !useSelection){
		 						_lat = loc.getLatitude();
								_lng = loc.getLongitude();
		 					} 
			 			}
				 		// A fetch happens only when there is a source of coordinates; with neither
				 		// a fix nor a selection, the start just logs and stops.
				 		if(loc != null || useSelection){
							 JSONObject weatherObject = new JSONObject();
							 
							 JSONObject currentcondition = new JSONObject();
							 JSONObject currentObservation = new JSONObject();
							 JSONArray detailsObject = new JSONArray();
							 JSONObject forecastObject = new JSONObject();
							try{
							   // The doubles are concatenated as-is, so a latitude of 27.9506 is
							   // sent as "lat=27.9506".
							   weatherObject = JSON.getStringContent("https://forecast.weather.gov/MapClick.php?lat=" + _lat + "&lon="+ _lng +"&FcstType=json");
							   // Returning here still runs the outer finally, so the service stops
							   // even when no JSON came back.
							   if(weatherObject == null)
								   return;
							   // getJSONObject and getJSONArray throw when a key is absent, which
							   // lands in the catch below and leaves the cached values and the
							   // widget unchanged.
							   JSONObject currentObservationObject = weatherObject.getJSONObject("currentobservation"); 
							   JSONObject locationObject = weatherObject.getJSONObject("location"); 
							   JSONObject data = weatherObject.getJSONObject("data");
							   JSONArray hazardsObject = data.getJSONArray("hazard"); 
							   
							   String weatherImage = currentObservationObject.getString("Weatherimage");
							   String TempString = currentObservationObject.getString("Temp"); 	 
							   String SummaryString = currentObservationObject.getString("Weather");
							   String locationText = locationObject.getString("areaDescription");
							   // Each cached value is written only when the reply has something
							   // usable, so a blank field does not overwrite the last good one;
							   // the temperature is skipped when it reads "NA".
							   if(locationText != null && locationText.length() > 0)
								   sp.edit().putString("currentLocationText", locationText).commit();  
							   if(locationText != null && !"NA".equals(TempString))
								   sp.edit().putString("currentLocationTempString", TempString).commit(); 
							   if(SummaryString != null && SummaryString.length() > 0)
								   sp.edit().putString("currentLocationSummary", SummaryString).commit();
							   if(weatherImage != null && weatherImage.length() > 0)
								   sp.edit().putString("currentWeatherimage", weatherImage).commit(); 
							   // Shortening happens after caching, so the stored summary keeps the
							   // full word while the temperature bar and widget get the short
							   // form: "Chance Thunderstorms" becomes "Chance Thunders".
							   SummaryString = SummaryString.replace("Thunderstorm", "Thunder");  
							 
						       try {
								   Utilities.GenerateTempBar(getBaseContext(), sp, TempString, SummaryString, locationText, weatherImage, hazardsObject);
						           // "hh" with "a" gives 12-hour time, so 14:05:09 is shown as
						           // "02:05:09 PM" followed by month/day/year.
						           DateFormat df = new SimpleDateFormat("hh:mm:ss a MM/dd/yyyy");
						           Date date = Calendar.getInstance().getTime();
						           String lastUpdate = df.format(date);
						           
						           if(weatherImage != null && weatherImage.length() > 0){
						        	   // Utilities maps the reply's image name to a drawable
						        	   // resource for the widget icon.
						        	   int imageID = Utilities.getCurrentImageIcon(weatherImage);
						        	   widgetView.setImageViewResource(R.id.imgWeather, imageID);
						           }
						           
						           widgetView.setTextViewText(R.id.descrWeather, Html.fromHtml(lastUpdate + "")); 
						           if(SummaryString != null && SummaryString.length() > 0) 
						        	   widgetView.setTextViewText(R.id.forecastText, Html.fromHtml(SummaryString)); 
						           if(!"NA".equals(TempString))
						        	   widgetView.setTextViewText(R.id.temp, TempString + ""); 
						        	 
			                       AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getBaseContext());
			                       ComponentName thisWidget = new ComponentName(getBaseContext(),
			                               SimpleWidgetProvider.class);
			                       // Updating by ComponentName applies these views to every placed
			                       // instance of this widget provider.
			                       appWidgetManager.updateAppWidget(thisWidget, widgetView);
			                       
						       } catch (Exception e) { 
						    	   e.printStackTrace(); 
						       } 		   
							   
							}catch(Exception e){  
								e.printStackTrace();  
							} 
						
				 		}//end if
				 		else {
				 			Log.i("StormAlert", "location is null");
				 		}
                	}catch(Exception ex){
                		ex.printStackTrace();
                	}
             	 
                } finally {
                    
                   stopSelf(startId);
                }
            }
        }).start();

		// If the process is killed before stopSelf, the system restarts the service and delivers
		// the same intent again.
		return START_REDELIVER_INTENT;
	}

    @Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "Service onBind");
		// Returning null means clients can only start this service, never bind to it.
		return null;
	}

    @Override
    public void onDestroy() {
        isRunning = false; 
        Log.i(TAG, "Service onDestroy"); 
    }

}
