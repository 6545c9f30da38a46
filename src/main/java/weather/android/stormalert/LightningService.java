/*
 * Runs one lightning check per start request on a background thread. It takes a position from a
 * saved selection in preferences or from the device location, downloads the five most recent
 * one-minute strike reports as XML, and adds any reports cached at the last alert if they are less
 * than an hour old. Each strike inside radius 80000 of the position is listed and marks which of
 * four nested radii it fell in. The innermost radius hit, filtered by the "notificationRange"
 * preference, picks a colour for Utilities.Notify. When an alert goes out, the raw reports and the
 * time are saved for the next run, and the thread ends by calling stopSelf for its own startId.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LightningService extends Service {
    private boolean isRunning  = false;
    private static final String TAG = "LightningService";

    double _lat;
    double _lng;
    /**
     * Overwritten for every strike record, so after a run these hold the distance and compass
     * label of the last record parsed, not of the nearest one.
     */
    long _lightning = 0;
    String _lightningDirection = "Away";

    /**
     * Read from LocationService on the calling thread before the worker starts. It is set to null
     * when a saved selection is used, so the later null check also tests useSelection.
     */
    Location loc;
    
    @Override
    public void onCreate() {

        Log.i(TAG, "Service onCreate");
        isRunning = true;

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Service onStartCommand");

        // Created before the worker starts so its location is read on the calling thread; the
        // worker calls stopUsingGPS once the coordinates are copied.
        final LocationService locationService = new LocationService(getBaseContext());
        loc = locationService.location;
        final Context context = getBaseContext();


        Thread t = new Thread(new Runnable() {
            @Override 
            public void run() {
                ArrayList<NotificationObject>  notifyActiveArr = new ArrayList<NotificationObject>();

                try {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    // The range preference is stored as a string. A non-numeric value throws here,
                    // the outer catch logs it, and the run ends at stopSelf with no alert.
                    int optionStormTypeNotifications = Integer.parseInt(preferences.getString("notificationRange", "30"));

                    long nowtime = Calendar.getInstance().getTime().getTime();
                    long tzoffset = 0;
                    TimeZone eastern = TimeZone.getTimeZone("America/New_York");
                    Date now = new Date();

                    tzoffset = eastern.getOffset(now.getTime());

                    TimeZone tz = TimeZone.getDefault();

                    now = new Date();

                    // Offset of the device's default zone at this instant in milliseconds,
                    // daylight time included; only this value is used below, replacing the Eastern
                    // one.
                    tzoffset = tz.getOffset(now.getTime());

                    boolean useSelection = preferences.getBoolean("UseSelection", false);
                    // A saved selection takes precedence over the device fix; missing keys fall
                    // back to "0.0".
                    if (useSelection){
                        loc = null;
                        _lat = Double.parseDouble(preferences.getString("selected_lat", "0.0"));
                        _lng = Double.parseDouble(preferences.getString("selected_lon", "0.0"));

                    }else if (loc != null && !useSelection) {
                        _lat = loc.getLatitude();
                        _lng = loc.getLongitude();
                    }

                    locationService.stopUsingGPS();

                    // Without a device fix and without a selection there is no origin for
                    // distances, so the run stops before any download.
                    if (loc == null && !useSelection) {
                        Log.i("StormAlert", "location is null");
                        stopSelf(startId);
                        return;
                    }

                    // Formatting in the default zone after subtracting that zone's offset prints
                    // UTC clock fields. With offset -5 h and local time 14:07, report A is 14:06
                    // local, printed as 19:06, giving a name ending "_1906".
                    SimpleDateFormat simpDate = new SimpleDateFormat("yyyyMMdd_HHmm");

                    // File names of the last five one-minute strike reports
                    String timeBaseA = simpDate.format(new Date(nowtime - 60 * 1000 - tzoffset));
                    String timeBaseB = simpDate.format(new Date(nowtime - 60 * 2 * 1000 - tzoffset));
                    String timeBaseC = simpDate.format(new Date(nowtime - 60 * 3 * 1000 - tzoffset));
                    String timeBaseD = simpDate.format(new Date(nowtime - 60 * 4 * 1000 - tzoffset));
                    String timeBaseE = simpDate.format(new Date(nowtime - 60 * 5 * 1000 - tzoffset));

                    // If the subscription check on the stored "signature" fails, the service stops
                    // before any network request.
                    if (!Utilities.CheckSubStatus(preferences.getLong("signature", 0))) {
                        stopSelf(startId);
                        return;
                    }

                    String lightningContentA = "";
                    String lightningContentB = "";
                    String lightningContentC = "";
                    String lightningContentD = "";
                    String lightningContentE = "";

                    int hit8000 = 0;
                    int hit16000 = 0;
                    int hit32000 = 0;
                    int hit48000 = 0;

                    XML lightningApi = null;

                    // An exception from any download, parse or malformed record jumps to the
                    // matching catch below, so the remaining records and the alert decision are
                    // skipped for this run.
                    try {
                        lightningApi = new XML();
                        lightningContentA = lightningApi.getXmlFromUrl("http://uspln.com/customers/EXAMPLE/EXAMPLE-ltg-"+timeBaseA+".xml");
                        lightningContentB = lightningApi.getXmlFromUrl("http://uspln.com/customers/EXAMPLE/EXAMPLE-ltg-"+timeBaseB+".xml");
                        lightningContentC = lightningApi.getXmlFromUrl("http://uspln.com/customers/EXAMPLE/EXAMPLE-ltg-"+timeBaseC+".xml");
                        lightningContentD = lightningApi.getXmlFromUrl("http://uspln.com/customers/EXAMPLE/EXAMPLE-ltg-"+timeBaseD+".xml");
                        lightningContentE = lightningApi.getXmlFromUrl("http://uspln.com/customers/EXAMPLE/EXAMPLE-ltg-"+timeBaseE+".xml");

                        Document doc1 = lightningApi.getDomElement(lightningContentA);
                        Document doc2 = lightningApi.getDomElement(lightningContentB);
                        Document doc3 = lightningApi.getDomElement(lightningContentC);
                        Document doc4 = lightningApi.getDomElement(lightningContentD);
                        Document doc5 = lightningApi.getDomElement(lightningContentE);
                        ArrayList<Document> docs = new ArrayList<Document>();

                        docs.add(doc1);
                        docs.add(doc2); docs.add(doc3);
                        docs.add(doc4); docs.add(doc5);

                        // The cache is dropped once it is older than an hour
                        try{
                            Long cachedDate = preferences.getLong("cache_lightning_date", 0);


                            if (cachedDate > 0)
                            {
                                Calendar cal2 = Calendar.getInstance();
                                Date timea = new Date(cachedDate);
                                cal2.setTime(timea);

                                // cal2 becomes the cache time plus one hour. If that is still
                                // before now, the stored reports and their timestamp are reset, so
                                // they are not rechecked.
                                cal2.add(Calendar.HOUR, 1);


                                Date timeb  = Calendar.getInstance().getTime();

                                if (cal2.getTime().before(timeb))
                                {
                                    preferences.edit().putLong("cache_lightning_date", 0).commit();
                                    preferences.edit().putString("cache_lightning", "").commit();
                                }

                            }
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }

                        // Reports cached at the last notification are checked again
                        try{
                            if (preferences.getString("cache_lightning", ("")).length() > 0){

                                // Cached reports are stored as one string joined by '#'. Each
                                // piece is parsed as its own document and appended after the five
                                // fresh ones.
                                String[] list = preferences.getString("cache_lightning", ("")).split("#");
                                for(String xml: list){
                                    Document doc = lightningApi.getDomElement(xml);
                                    docs.add(doc);
                                }
                            }
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }

                        for (Document doc: docs){
                            Element docEle = doc.getDocumentElement();
                            // Strike records sit in ltgRecord elements under each ltgData element.
                            NodeList ltgDataList = doc.getElementsByTagName("ltgData");

                            for (int i = 0; i < ltgDataList.getLength(); i++) {

                                Node ltgData = ltgDataList.item(i);
                                if (ltgData.getNodeType() == Node.ELEMENT_NODE) {

                                    Element check = (Element) ltgData;
                                    NodeList ltgRecord = check.getElementsByTagName("ltgRecord");
                                    if (ltgDataList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                                        for (int z = 0; z < ltgRecord.getLength(); z++) {
                                            Element record = (Element) ltgRecord.item(z);
                                            NodeList latlon = record.getElementsByTagName("latlon");
                                            NodeList time = record.getElementsByTagName("time");
                                            NodeList kamps = record.getElementsByTagName("kamps");

                                            // Each record must have latlon, time and kamps
                                            // children that hold text. A missing one throws, which
                                            // ends parsing for the whole run.
                                            String latilon = ((Element) latlon.item(0)).getFirstChild().getNodeValue();
                                            String timez = ((Element) time.item(0)).getFirstChild().getNodeValue();
                                            Double kampsz = Double.parseDouble(((Element) kamps.item(0)).getFirstChild().getNodeValue());

                                            // Peak current sign tells positive, negative or cloud lightning
                                            String title = "(-) CG Lightning ";
                                            if (kampsz > 0){
                                                title = "(+) CG Lightning ";
                                            }else if (kampsz == 0){
                                                title = "Cloud Lightning ";
                                            }
                                            // latlon holds "lat,lon", so index 0 is the latitude
                                            // and index 1 the longitude.
                                            Double lat = Double.parseDouble(latilon.split(",")[0]);
                                            Double lng = Double.parseDouble(latilon.split(",")[1]);

                                            String direction = "";
                                            // The bearing from the position to the strike is
                                            // rounded to whole degrees before it is turned into a
                                            // compass label.
                                            long heading = Math.round(Utilities.bearing(_lat, _lng, lat, lng));
                                            direction = Utilities.headingToString2(heading);



                                            double miles = Utilities.distFrom(_lat, _lng, lat, lng);
                                            // Rounded for display, so 12.6 becomes 13. The
                                            // isInArea checks below use the exact coordinates, not
                                            // this value.
                                            long roundedMiles = Math.round(miles);


                                            _lightning = roundedMiles;
                                            _lightningDirection = direction;

                                            // Only strikes inside the widest radius are listed.
                                            // The radii are nested, so a strike inside 8000 also
                                            // sets the three wider flags.
                                            if (Utilities.isInArea(_lat, _lng, 80000d, lat, lng)){
                                                notifyActiveArr.add(new NotificationObject(title + roundedMiles + " mi. " + direction, _lightning));
                                                if (Utilities.isInArea(_lat, _lng, 8000d, lat, lng)){
                                                    hit8000 = 1;
                                                }
                                                if (Utilities.isInArea(_lat, _lng, 16000d, lat, lng)){
                                                    hit16000 = 1;
                                                }
                                                if (Utilities.isInArea(_lat, _lng, 32000d, lat, lng)){
                                                    hit32000 = 1;
                                                }
                                                if (Utilities.isInArea(_lat, _lng, 48000d, lat, lng)){
                                                    hit48000 = 1;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        try{
                            String notifyType = "";
                            // The innermost hit wins. Red for a strike inside 8000 ignores the
                            // range setting, while the wider colours are suppressed by small
                            // ranges. For example, range 20 with a strike inside 48000 but not
                            // 32000 fails the green test, so no alert is sent; the same strike
                            // with range 30 gives green.
                            if (hit8000 == 1){ notifyType = "red"; }
                            else if (hit16000 == 1 && hit8000 == 0 && optionStormTypeNotifications != 5 ){ notifyType = "orange"; }
                            else if (hit32000 == 1 && hit8000 == 0 && hit16000 == 0 && (optionStormTypeNotifications != 10 && optionStormTypeNotifications != 5) ){ notifyType = "yellow"; }
                            else if (hit48000 == 1 && hit8000 == 0 && hit32000 == 0&& (optionStormTypeNotifications != 10 && optionStormTypeNotifications != 20 && optionStormTypeNotifications != 5) ){ notifyType = "green"; }
                            // Saving happens only when an alert is sent, so a run without an alert
                            // leaves the earlier cache untouched. Those reports are rechecked on
                            // later runs for up to an hour.
                            if (notifyType.length() > 0) {
                                Utilities.Notify(context, "Lightning Detected", notifyActiveArr, notifyType, 1);
                                preferences.edit().putLong("cache_lightning_date", new Date().getTime()).commit();
                                // Stores reports A through D joined by '#', the separator that is
                                // split on when the cache is read back.
                                preferences.edit().putString("cache_lightning", lightningContentA.concat("#").concat(lightningContentB).concat("#").concat(lightningContentC).concat("#").concat(lightningContentD)).commit();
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

                // Reached after success or after any caught exception. stopSelf(startId) stops the
                // service only if no newer start request has arrived.
                stopSelf(startId);
            }
        });
        t.start();

        // If the process is killed before stopSelf, the system restarts the service and redelivers
        // the intent, which triggers another check.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "Service onBind");
        // Returning null means clients cannot bind; the service is driven only by start requests.
        return null;
    }

    @Override
    public void onDestroy() {
        isRunning = false;

        Log.i(TAG, "Service onDestroy");
    }
}
