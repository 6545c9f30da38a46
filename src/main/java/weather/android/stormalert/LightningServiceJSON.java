/*
 * Performs the same one-shot lightning check as the XML service, but reads strikes from a single
 * JSON request centred on the chosen position. On a worker thread, each start request resolves a
 * position and checks the subscription. It then lists every returned strike with its distance and
 * compass direction and sets four nested radius flags. The innermost flag, filtered by the
 * "notificationRange" preference, chooses the alert colour. Nothing is cached between runs, and
 * the worker ends by calling stopSelf for its startId.
 */
package weather.android.stormalert;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class LightningServiceJSON extends Service {
    private boolean isRunning  = false;
    private static final String TAG = "LightningService";

    double _lat;
    double _lng;
    /**
     * Overwritten per strike, so after the loop these reflect the last array entry.
     */
    long _lightning = 0;
    String _lightningDirection = "Away";

    Location loc;

    @Override
    public void onCreate() {

        Log.i(TAG, "Service onCreate");
        isRunning = true;

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Service onStartCommand");

        // Created before the worker starts so the location is read first; the worker calls
        // stopUsingGPS once the coordinates are copied.
        final LocationService locationService = new LocationService(getBaseContext());
        loc = locationService.location;
        final Context context = getBaseContext();


        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<NotificationObject>  notifyActiveArr = new ArrayList<NotificationObject>();

                try {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    int optionStormTypeNotifications = Integer.parseInt(preferences.getString("notificationRange", "30"));

                    // A saved selection takes precedence over the device fix; missing keys default
                    // to "0.0".
                    boolean useSelection = preferences.getBoolean("UseSelection", false);
                    if (useSelection){
                        loc = null;
                        _lat = Double.parseDouble(preferences.getString("selected_lat", "0.0"));
                        _lng = Double.parseDouble(preferences.getString("selected_lon", "0.0"));

                    }else if (loc != null && !useSelection) {
                        _lat = loc.getLatitude();
                        _lng = loc.getLongitude();
                    }

                    locationService.stopUsingGPS();

                    // With neither a fix nor a selection there is no geocode to send, so the run
                    // stops before the request.
                    if (loc == null && !useSelection) {
                        Log.i("StormAlert", "location is null");
                        stopSelf(startId);
                        return;
                    }

                    if (!Utilities.CheckSubStatus(preferences.getLong("signature", 0))) {
                        stopSelf(startId);
                        return;
                    }

                    int hit8000 = 0;
                    int hit16000 = 0;
                    int hit32000 = 0;
                    int hit48000 = 0;


                    try {
                        // This pattern yields twelve digits, year through minute, with no
                        // separator.
                        SimpleDateFormat simpDate = new SimpleDateFormat("yyyyMMddHHmm");

                        long nowtime = Calendar.getInstance().getTime().getTime();

                        TimeZone tz = TimeZone.getDefault();

                        Date now = new Date();

                        long tzoffset = tz.getOffset(now.getTime());
                        String timeBaseFile = simpDate.format(new Date(nowtime - 60 * 1 * 1000 - tzoffset));

                        Date currentTime = new Date();
                        Calendar cal = Calendar.getInstance();

                        cal.setTime(currentTime);

                        int minutes = cal.get(Calendar.MINUTE);

                        // Step back to the last five-minute mark
                        int nearest = minutes % 5;
                        cal.add(Calendar.MINUTE, -nearest);

                        // The start time is five minutes before that mark, shifted to UTC fields.
                        // Local 14:37 with offset -5 h rounds to 14:35, steps back to 14:30, and
                        // prints as 19:30.
                        String lastDate = simpDate.format(new Date(cal.getTimeInMillis() - 60 * 5 * 1000 - tzoffset));

                        JSONObject json = JSON.getStringContent("https://api.weather.com/v3/wx/lightning/recent/local/5minute?" + "geocode="+_lat + "," + _lng +"&format=json&units=e&" +
                                "apiKey=YOUR_API_KEY&startDateTime="+lastDate);
                        JSONArray weatherCode = new JSONArray();
                        JSONArray temperature = new JSONArray();
                        JSONArray currentBaro = new JSONArray();

                        JSONArray temp = new JSONArray();
                        JSONArray time = new JSONArray();

                        // Strike fields arrive as parallel arrays under "lightning". The loop
                        // length comes from intensity and the same index reads every other array,
                        // so the arrays must be equally long or get throws.
                        JSONObject d = json.getJSONObject("lightning");
                        JSONArray intensity = d.getJSONArray("intensity");
                        JSONArray latitude = d.getJSONArray("latitude");
                        JSONArray longitude = d.getJSONArray("longitude");
                        JSONArray strikeTypeCode = d.getJSONArray("strikeTypeCode");
                        JSONArray detectedTime = d.getJSONArray("detectedTimeUtc");

                        for (int i = 0; i < intensity.length(); i++) {

                            Double lati =  Double.valueOf(latitude.get(i).toString() );
                            Double longi = Double.valueOf(longitude.get(i).toString() );
                            String typ = strikeTypeCode.get(i).toString();
                            String timee = detectedTime.get(i).toString();



                            String title = "Lightning ";
                            // Strike type code "1" is labelled cloud-to-ground and "0" cloud
                            // lightning; any other value keeps the plain "Lightning" label.
                            if ("1".equals(typ)){
                                title = "CG Lightning ";
                            }else if ("0".equals(typ)){
                                title = "Cloud Lightning ";
                            }



                            // Distance is rounded to whole units for the label and the
                            // NotificationObject; the area checks use exact coordinates.
                            long miles =  Math.round(Utilities.distFrom(_lat, _lng, lati, longi));

                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            Date date = null;
                            try {
                                date = sdf.parse(timee);
                            } catch (ParseException e) {

                                e.printStackTrace();
                            }

                            long elapsedTime = System.currentTimeMillis() - tzoffset - date.getTime();

                            String direction = "";
                            long heading = Math.round(Utilities.bearing(_lat, _lng, lati, longi));
                            direction = Utilities.headingToString2(heading);



                            _lightning = miles;
                            _lightningDirection = direction;

                            // Unlike the XML service, every returned strike is listed, with no
                            // outer radius filter.
                            notifyActiveArr.add(new NotificationObject(title + miles + " mi. " + direction, _lightning));
                            if (Utilities.isInArea(_lat, _lng, 8000d, lati, longi)){
                                hit8000 = 1;
                            }
                            if (Utilities.isInArea(_lat, _lng, 16000d, lati, longi)){
                                hit16000 = 1;
                            }
                            if (Utilities.isInArea(_lat, _lng, 32000d, lati, longi)){
                                hit32000 = 1;
                            }
                            if (Utilities.isInArea(_lat, _lng, 48000d, lati, longi)){
                                hit48000 = 1;
                            }
                        }

                        try{
                            String notifyType = "";
                            // Same colour rules as the XML service. Red is set for any strike
                            // inside 8000, and wider colours only when the range setting allows.
                            // For example, range 10 with the closest strike inside 32000 but not
                            // 16000 gives no alert.
                            if (hit8000 == 1){ notifyType = "red"; }
                            else if (hit16000 == 1 && hit8000 == 0 && optionStormTypeNotifications != 5 ){ notifyType = "orange"; }
                            else if (hit32000 == 1 && hit8000 == 0 && hit16000 == 0 && (optionStormTypeNotifications != 10 && optionStormTypeNotifications != 5) ){ notifyType = "yellow"; }
                            else if (hit48000 == 1 && hit8000 == 0 && hit32000 == 0&& (optionStormTypeNotifications != 10 && optionStormTypeNotifications != 20 && optionStormTypeNotifications != 5) ){ notifyType = "green"; }
                            // No cache is written here, so each run sees only the strikes from
                            // this request.
                            if (notifyType.length() > 0) {
                                Utilities.Notify(context, "Lightning Detected", notifyActiveArr, notifyType, 1);

                            }
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Reached after success or any caught exception; only the latest startId actually
                // stops the service.
                stopSelf(startId);
            }
        });
        t.start();

        // If the process dies before stopSelf, the intent is redelivered and the check runs again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "Service onBind");
        // Null means the service cannot be bound, only started.
        return null;
    }

    @Override
    public void onDestroy() {
        isRunning = false;

        Log.i(TAG, "Service onDestroy");
    }
}
