/*
 * Downloads a DBF table of storm cells on a background thread and draws each nearby cell on a
 * GoogleMap as an icon marker, a projected travel wedge and a halfway arc. doInBackground reads
 * every record into a list of Object arrays. onPostExecute, which AsyncTask runs on the UI thread,
 * reads display preferences and filters each row by distance from the stored user location and by
 * station. It then picks an icon and colour from the tornado, mesocyclone and hail fields.
 * FindPointAtDistanceFrom supplies the projected positions on a sphere, and a row that fails to
 * parse is skipped without stopping the others.
 */
package weather.android.stormalert;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.svcon.jdbf.DBFReader;

import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class GetStormTracksDBF extends AsyncTask<String, Integer, ArrayList<Object[]>> {

    String result;
    long num = 0;

    /**
     * Map that receives every marker, polygon and polyline; it is touched only from onPostExecute,
     * which runs on the UI thread as map calls require.
     */
    GoogleMap _map;
    Context _context;
    /**
     * User position that every row is measured against: the area filter, the distance in the
     * snippet and the storm-to-user bearing all start from these two values.
     */
    double _lat, _lng;

    /**
     * The boxed Double arguments are unboxed into primitive fields here, so passing null for
     * either one throws a NullPointerException when the task is built, not later.
     */
    public GetStormTracksDBF(GoogleMap map, Context context, Double lat, Double lng) {
        this._map = map;
        this._context = context;
        this._lat = lat;
        this._lng = lng;
    }

    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected ArrayList<Object[]> doInBackground(String... params) {
        ArrayList<Object[]> rows = new ArrayList<Object[]>();
        // Only params[0] is used, and it is turned into a URL by Utilities.serviceUrl; calling
        // execute with no arguments throws ArrayIndexOutOfBoundsException, which the outer catch
        // logs, so an empty list is returned.
        try (InputStream in = Utilities.serviceUrl(params[0]).openStream()) {
            DBFReader reader = new DBFReader(in);
            while (reader.hasNextRecord()) {
                try {
                    // A record that fails to decode is logged and skipped by the inner catch, and
                    // the loop moves on to the next record instead of dropping the whole file.
                    Object[] elements = reader.nextRecord();
                    rows.add(elements);
                } catch (Exception e) { Log.d("DBF error", e.toString()); }
            }
            // Closes the reader after the last record; the stream itself is closed by
            // try-with-resources even when reading throws part way through.
            reader.close();

        } catch (Exception e) {
            Log.d("DBF error",e.toString());
        }
        // Never returns null: on a failed download the list is empty or holds the records read
        // before the error, so onPostExecute can loop over it without a null check.
        return rows;
    }

    protected void onPostExecute(ArrayList<Object[]> rows) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(_context);
        // When true, the area radius passed to isInArea below drops from 160000 to 80000, halving
        // the region in which cells are drawn.
        boolean filterStorms = mPrefs.getBoolean("filterStormTracks",false);
        try {
            for (int k = 0; k < rows.size(); k++) {
                try {
                    Object[] elements = rows.get(k);
                    // Columns are read by fixed position, so the DBF column order is part of this
                    // method's contract; any exception while reading a row sends control to the
                    // catch at the end of this block, and only that row is lost.
                    String time = String.valueOf(elements[0]);
                    String id = String.valueOf(elements[1]);
                    String station = String.valueOf(elements[2]);
                    // Going through String.valueOf accepts both text and numeric column values; a
                    // null column becomes the text "null", which makes parseDouble throw and the
                    // row is skipped.
                    Double elevation = Double.parseDouble(String.valueOf(elements[3]));
                    String valid = String.valueOf(elements[4]);
                    String tvs = String.valueOf(elements[5]);
                    String meso = String.valueOf(elements[6]);
                    String severehail = String.valueOf(elements[7]);
                    String hail = String.valueOf(elements[8]);
                    // These direct casts require DBFReader to return Double or Long objects for
                    // these columns; any other type throws ClassCastException and the row is
                    // skipped.
                    Double maxsize = (Double)elements[9];
                    Long vil = (Long)elements[10];
                    Long maxdbz = (Long)elements[11];
                    Double maxdbzh = (Double)elements[12];
                    Double topm = (Double)elements[13];
                    // Kept as text and parsed with Double.parseDouble each time a projected point
                    // is built; a value that is not numeric skips the row.
                    String mover = String.valueOf(elements[14]);
                    Long speed = (Long)elements[15];
                    Double lat0 = (Double)elements[16];
                    Double lon0 = (Double)elements[17];

                    // Truncated to a whole number; the snippets label this value as miles and the
                    // ETA below divides it by speedMiles.
                    long distance = (long) Utilities.distFrom(_lat, _lng, lat0, lon0);
                    String callSign = "";
                    // Station ids get a one-letter prefix to form the call sign, for example
                    // station TBW becomes KTBW, with P used only when the selected_state
                    // preference is AK.
                    if (!(mPrefs.getString("selected_state","").equals("AK"))) {
                        callSign = "K" + station;
                    } else {
                        callSign = "P" + station;
                    }

                    // A row passes only if isInArea accepts its position for the radius picked
                    // from filterStormTracks: 160000 when the filter is off, 80000 when it is on.
                    if ((!filterStorms && Utilities.isInArea(_lat,_lng,160000,lat0,lon0)) || (filterStorms && Utilities.isInArea(_lat,_lng,80000,lat0,lon0))) {
                        // With closest_station_only off every row passes; with it on only rows
                        // whose call sign equals selected_station (default KTBW) are drawn.
                        if (callSign.contentEquals(mPrefs.getString("selected_station","KTBW")) || !(mPrefs.getBoolean("closest_station_only",false))) {
                            // topm is multiplied by 1000 and shown with a Feet label, grouped with
                            // US separators, for example 12.5 becomes 12,500.
                            Double top = topm * 1000;
                            // 1.852 converts speed to kilometres, and 0.621 converts that to
                            // miles; for speed 20 this gives 37.04 km, then 23.0018, truncated to
                            // 23.
                            long speedMiles = (long)(0.621 * (1.852 * speed));
                            String stormDirection = "";
                            // Bearing from the storm to the user, rounded and turned into a
                            // heading string; the ETA test compares this with stormDirection.
                            String stormToCurrent = Utilities.headingToString2((Math.round(Utilities.bearing(lat0, lon0, _lat, _lng))));
                            // pt lies 1.852 * speed kilometres from the storm along the angle in
                            // mover, the same distance speedMiles is derived from, and it forms
                            // the tip of the wedge drawn later.
                            GeoLocation pt = FindPointAtDistanceFrom(new GeoLocation(lat0, lon0), Utilities.DegreesToRadians(Double.parseDouble(mover)), 1.852 * speed);
                            // Because FindPointAtDistanceFrom projects opposite the bearing it is
                            // given, this heading works out to the compass direction of mover plus
                            // 180 degrees.
                            stormDirection = Utilities.headingToString2((Math.round(Utilities.bearing(lat0, lon0, pt.Latitude, pt.Longitude))));
                            String timeEstimate = "";
                            if (speedMiles > 0) {
                                // The ETA is shown only when the storm's heading is judged to
                                // point the same way as the bearing from the storm to the user.
                                // The speedMiles > 0 check keeps stationary storms from dividing
                                // by zero.
                                if (Utilities.checkSameDirection(stormToCurrent, stormDirection)) {
                                    // Integer distance over integer speed as a double; for
                                    // distance 30 and speed 23 this is about 1.30 and prints as 1
                                    // hours, for distance 10 it is about 0.435, which prints as 26
                                    // minutes.
                                    double timeEst = (double)distance/speedMiles;
                                    if (timeEst >= 1) {
                                        timeEstimate = "ETA: " + Math.round(timeEst) + " hours\n";
                                    } else {
                                        timeEstimate = "ETA: " + Math.round(timeEst*60) + " minutes\n";
                                    }
                                }
                            }

                            // Six more points at the full projected distance, at 5, 10 and 15
                            // degrees either side of mover, give the spread of the wedge.
                            GeoLocation pt0 = FindPointAtDistanceFrom(new GeoLocation(lat0, lon0), Utilities.DegreesToRadians(Double.parseDouble(mover) + 5), 1.852 * speed);
                            GeoLocation pt1 = FindPointAtDistanceFrom(new GeoLocation(lat0, lon0), Utilities.DegreesToRadians(Double.parseDouble(mover) + 10), 1.852 * speed);
                            GeoLocation pt2 = FindPointAtDistanceFrom(new GeoLocation(lat0, lon0), Utilities.DegreesToRadians(Double.parseDouble(mover) + 15), 1.852 * speed);
                            GeoLocation pt3 = FindPointAtDistanceFrom(new GeoLocation(lat0, lon0), Utilities.DegreesToRadians(Double.parseDouble(mover) - 5), 1.852 * speed);
                            GeoLocation pt4 = FindPointAtDistanceFrom(new GeoLocation(lat0, lon0), Utilities.DegreesToRadians(Double.parseDouble(mover) - 10), 1.852 * speed);
                            GeoLocation pt5 = FindPointAtDistanceFrom(new GeoLocation(lat0, lon0), Utilities.DegreesToRadians(Double.parseDouble(mover) - 15), 1.852 * speed);

                            // Seven points at half the projected distance, spanning from 15
                            // degrees on one side to 15 on the other, form the arc drawn inside
                            // the wedge.
                            GeoLocation h1 = FindPointAtDistanceFrom(new GeoLocation(lat0, lon0), Utilities.DegreesToRadians(Double.parseDouble(mover)), 1.852 * speed / 2);
                            GeoLocation h2 = FindPointAtDistanceFrom(new GeoLocation(lat0, lon0), Utilities.DegreesToRadians(Double.parseDouble(mover) + 5), 1.852 * speed / 2);
                            GeoLocation h3 = FindPointAtDistanceFrom(new GeoLocation(lat0, lon0), Utilities.DegreesToRadians(Double.parseDouble(mover) + 10), 1.852 * speed / 2);
                            GeoLocation h4 = FindPointAtDistanceFrom(new GeoLocation(lat0, lon0), Utilities.DegreesToRadians(Double.parseDouble(mover) + 15), 1.852 * speed / 2);
                            GeoLocation h5 = FindPointAtDistanceFrom(new GeoLocation(lat0, lon0), Utilities.DegreesToRadians(Double.parseDouble(mover) - 5), 1.852 * speed / 2);
                            GeoLocation h6 = FindPointAtDistanceFrom(new GeoLocation(lat0, lon0), Utilities.DegreesToRadians(Double.parseDouble(mover) - 10), 1.852 * speed / 2);
                            GeoLocation h7 = FindPointAtDistanceFrom(new GeoLocation(lat0, lon0), Utilities.DegreesToRadians(Double.parseDouble(mover) - 15), 1.852 * speed / 2);

                            // Rows with both hail values equal to "0" get magenta tornado, red
                            // mesocyclone or green thunderstorm styling; rows with any hail value
                            // get blue styling for every type.
                            if (hail.equals("0") && severehail.equals("0")) {
                                // The order tornado, mesocyclone, plain storm is a priority: if a
                                // cell has a TVS but showTornado is off, it can still be drawn as
                                // a mesocyclone or a storm.
                                if (!tvs.equals("NONE") && mPrefs.getBoolean("showTornado",true)) {
                                    // The marker is anchored at its centre so the icon sits on the
                                    // storm position; the snippet packs every field into one
                                    // newline-separated string.
                                    _map.addMarker(new MarkerOptions()
                                            .position(new LatLng( lat0, lon0 ))
                                            .title("ID: " + id + "\nTornado")
                                            .anchor(0.5f, 0.5f)
                                            .snippet(timeEstimate  + "Distance: " + distance + " miles " + stormToCurrent + "\n" + "Storm Direction: Heading " + stormDirection + "\nHeight: " + NumberFormat.getNumberInstance(Locale.US).format(top)  + " Feet" + "\nDBZ: " + maxdbz + "\nHail: " + hail + "% \nSevere Hail: " + severehail + "%\nHail Size: " + maxsize  + " in\nTVS: " + tvs + "\nMESO: " + meso + "\nVert Integrated Liquid: " + vil  + " kg/m²" + "\nStorm Speed: " + speedMiles  + " mph" + "\nStation: " + callSign)
                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.w_tornado))
                                    );

                                    // Vertices run from the storm out along +15, +10, +5, 0, -5,
                                    // -10 and -15 degrees and back to the storm, closing a fan
                                    // shape; this wedge alone uses the denser 0x44888888 fill.
                                    _map.addPolygon(new PolygonOptions()
                                            .add(new LatLng(lat0, lon0), new LatLng(pt2.Latitude, pt2.Longitude), new LatLng(pt1.Latitude, pt1.Longitude), new LatLng(pt0.Latitude, pt0.Longitude), new LatLng(pt.Latitude, pt.Longitude), new LatLng(pt3.Latitude, pt3.Longitude), new LatLng(pt4.Latitude, pt4.Longitude), new LatLng(pt5.Latitude, pt5.Longitude), new LatLng(lat0, lon0))
                                            .strokeColor(Color.MAGENTA).strokeWidth(3).zIndex(3).fillColor(0x44888888));

                                    // The arc runs from the +15 degree point through the centre h1
                                    // to the -15 degree point, so the seven points are listed in
                                    // angle order rather than in variable order.
                                    _map.addPolyline(new PolylineOptions()
                                            .add(new LatLng(h4.Latitude, h4.Longitude), new LatLng(h3.Latitude, h3.Longitude), new LatLng(h2.Latitude, h2.Longitude), new LatLng(h1.Latitude, h1.Longitude), new LatLng(h5.Latitude, h5.Longitude), new LatLng(h6.Latitude, h6.Longitude), new LatLng(h7.Latitude, h7.Longitude))
                                            .color(Color.MAGENTA).width(3).zIndex(3));
                                } else if (!meso.equals("NONE") && mPrefs.getBoolean("showMeso",true)) {
                                    // Mesocyclone styling applies only when tvs is NONE or
                                    // showTornado is off, and meso is not NONE.
                                    _map.addMarker(new MarkerOptions()
                                            .anchor(0.5f, 0.5f)
                                            .position(new LatLng( lat0, lon0 ))
                                            .title("ID: " + id + "\nMesocyclone")
                                            .snippet(timeEstimate + "Distance: " + distance + " miles " + stormToCurrent + "\n" + "Storm Direction: Heading " + stormDirection + "\nHeight: " + NumberFormat.getNumberInstance(Locale.US).format(top)  + " Feet" + "\nDBZ: " + maxdbz + "\nHail: " + hail + "% \nSevere Hail: " + severehail + "%\nHail Size: " + maxsize  + " in\nTVS: " + tvs + "\nMESO: " + meso + "\nVert Integrated Liquid: " + vil  + " kg/m²" + "\nStorm Speed: " + speedMiles  + " mph" + "\nStation: " + callSign)
                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.w_meso))
                                    );

                                    _map.addPolygon(new PolygonOptions()
                                            .add(new LatLng(lat0, lon0), new LatLng(pt2.Latitude, pt2.Longitude), new LatLng(pt1.Latitude, pt1.Longitude), new LatLng(pt0.Latitude, pt0.Longitude), new LatLng(pt.Latitude, pt.Longitude), new LatLng(pt3.Latitude, pt3.Longitude), new LatLng(pt4.Latitude, pt4.Longitude), new LatLng(pt5.Latitude, pt5.Longitude), new LatLng(lat0, lon0))
                                            .strokeColor(Color.RED).strokeWidth(3).zIndex(3).fillColor(0x22888888));

                                    _map.addPolyline(new PolylineOptions()
                                            .add(new LatLng(h4.Latitude, h4.Longitude), new LatLng(h3.Latitude, h3.Longitude), new LatLng(h2.Latitude, h2.Longitude), new LatLng(h1.Latitude, h1.Longitude), new LatLng(h5.Latitude, h5.Longitude), new LatLng(h6.Latitude, h6.Longitude), new LatLng(h7.Latitude, h7.Longitude))
                                            .color(Color.RED).width(3).zIndex(3));
                                } else if (mPrefs.getBoolean("showThunderstorm",true)){
                                    // Used when neither a TVS nor a mesocyclone is drawn and
                                    // showThunderstorm is on; if it is off, the cell gets no
                                    // marker or shapes at all.
                                    _map.addMarker(new MarkerOptions().position(new LatLng( lat0, lon0 ))
                                            .anchor(0.5f, 0.5f)
                                            .title("ID: " + id + "\nStorm")
                                            .snippet(timeEstimate  + "Distance: " + distance + " miles " + stormToCurrent + "\n" + "Storm Direction: Heading " + stormDirection + "\nHeight: " + NumberFormat.getNumberInstance(Locale.US).format(top)  + " Feet" + "\nDBZ: " + maxdbz + "\nHail: " + hail + "% \nSevere Hail: " + severehail + "%\nHail Size: " + maxsize  + " in\nTVS: " + tvs + "\nMESO: " + meso + "\nVert Integrated Liquid: " + vil  + " kg/m²" + "\nStorm Speed: " + speedMiles  + " mph" + "\nStation: " + callSign)
                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.w_storm))
                                    );

                                    _map.addPolygon(new PolygonOptions()
                                            .add(new LatLng(lat0, lon0), new LatLng(pt2.Latitude, pt2.Longitude), new LatLng(pt1.Latitude, pt1.Longitude), new LatLng(pt0.Latitude, pt0.Longitude), new LatLng(pt.Latitude, pt.Longitude), new LatLng(pt3.Latitude, pt3.Longitude), new LatLng(pt4.Latitude, pt4.Longitude), new LatLng(pt5.Latitude, pt5.Longitude), new LatLng(lat0, lon0))
                                            .strokeColor(Color.GREEN).strokeWidth(3).zIndex(3).fillColor(0x22888888));

                                    _map.addPolyline(new PolylineOptions()
                                            .add(new LatLng(h4.Latitude, h4.Longitude), new LatLng(h3.Latitude, h3.Longitude), new LatLng(h2.Latitude, h2.Longitude), new LatLng(h1.Latitude, h1.Longitude), new LatLng(h5.Latitude, h5.Longitude), new LatLng(h6.Latitude, h6.Longitude), new LatLng(h7.Latitude, h7.Longitude))
                                            .color(Color.GREEN).width(3).zIndex(3));
                                }
                            } else if (!tvs.equals("NONE") && mPrefs.getBoolean("showTornado",true)) {
                                // Once any hail value is non-zero, tornado and mesocyclone cells
                                // keep their own icons but take the blue hail colouring.
                                _map.addMarker(new MarkerOptions()
                                        .position(new LatLng( lat0, lon0 ))
                                        .anchor(0.5f, 0.5f)
                                        .title("ID: " + id + "\nTornado")
                                        .snippet(timeEstimate + "Distance: " + distance + " miles " + stormToCurrent + "\n" + "Storm Direction: Heading " + stormDirection + "\nHeight: " + NumberFormat.getNumberInstance(Locale.US).format(top)  + " Feet" + "\nDBZ: " + maxdbz + "\nHail: " + hail + "% \nSevere Hail: " + severehail + "%\nHail Size: " + maxsize  + " in\nTVS: " + tvs + "\nMESO: " + meso + "\nVert Integrated Liquid: " + vil  + " kg/m²" + "\nStorm Speed: " + speedMiles  + " mph" + "\nStation: " + callSign)
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.w_tornado))
                                );

                                _map.addPolygon(new PolygonOptions()
                                        .add(new LatLng(lat0, lon0), new LatLng(pt2.Latitude, pt2.Longitude), new LatLng(pt1.Latitude, pt1.Longitude), new LatLng(pt0.Latitude, pt0.Longitude), new LatLng(pt.Latitude, pt.Longitude), new LatLng(pt3.Latitude, pt3.Longitude), new LatLng(pt4.Latitude, pt4.Longitude), new LatLng(pt5.Latitude, pt5.Longitude), new LatLng(lat0, lon0))
                                        .strokeColor(Color.BLUE).strokeWidth(3).zIndex(3).fillColor(0x22888888));

                                _map.addPolyline(new PolylineOptions()
                                        .add(new LatLng(h4.Latitude, h4.Longitude), new LatLng(h3.Latitude, h3.Longitude), new LatLng(h2.Latitude, h2.Longitude), new LatLng(h1.Latitude, h1.Longitude), new LatLng(h5.Latitude, h5.Longitude), new LatLng(h6.Latitude, h6.Longitude), new LatLng(h7.Latitude, h7.Longitude))
                                        .color(Color.BLUE).width(3).zIndex(3));
                            } else if (!meso.equals("NONE") && mPrefs.getBoolean("showMeso",true)) {
                                // Same fallthrough as above: reached when tvs is NONE or
                                // showTornado is off.
                                _map.addMarker(new MarkerOptions()
                                        .anchor(0.5f, 0.5f)
                                        .position(new LatLng( lat0, lon0 ))
                                        .title("ID: " + id + "\nMesocyclone")
                                        .snippet(timeEstimate + "Distance: " + distance + " miles " + stormToCurrent + "\n" + "Storm Direction: Heading " + stormDirection + "\nHeight: " + NumberFormat.getNumberInstance(Locale.US).format(top)  + " Feet" + "\nDBZ: " + maxdbz + "\nHail: " + hail + "% \nSevere Hail: " + severehail + "%\nHail Size: " + maxsize  + " in\nTVS: " + tvs + "\nMESO: " + meso + "\nVert Integrated Liquid: " + vil  + " kg/m²" + "\nStorm Speed: " + speedMiles  + " mph" + "\nStation: " + callSign)
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.w_meso))
                                );

                                _map.addPolygon(new PolygonOptions()
                                        .add(new LatLng(lat0, lon0), new LatLng(pt2.Latitude, pt2.Longitude), new LatLng(pt1.Latitude, pt1.Longitude), new LatLng(pt0.Latitude, pt0.Longitude), new LatLng(pt.Latitude, pt.Longitude), new LatLng(pt3.Latitude, pt3.Longitude), new LatLng(pt4.Latitude, pt4.Longitude), new LatLng(pt5.Latitude, pt5.Longitude), new LatLng(lat0, lon0))
                                        .strokeColor(Color.BLUE).strokeWidth(3).zIndex(3).fillColor(0x22888888));

                                _map.addPolyline(new PolylineOptions()
                                        .add(new LatLng(h4.Latitude, h4.Longitude), new LatLng(h3.Latitude, h3.Longitude), new LatLng(h2.Latitude, h2.Longitude), new LatLng(h1.Latitude, h1.Longitude), new LatLng(h5.Latitude, h5.Longitude), new LatLng(h6.Latitude, h6.Longitude), new LatLng(h7.Latitude, h7.Longitude))
                                        .color(Color.BLUE).width(3).zIndex(3));
                            } else if (mPrefs.getBoolean("showHail", true)) {
                                // Plain hail cells are gated by showHail instead of
                                // showThunderstorm, so turning off thunderstorms does not hide
                                // them.
                                _map.addMarker(new MarkerOptions()
                                        .anchor(0.5f, 0.5f)
                                        .position(new LatLng( lat0, lon0 ))
                                        .title("ID: " + id + "\nHailstorm")
                                        .snippet(timeEstimate + "Distance: " + distance + " miles " + stormToCurrent + "\n" + "Storm Direction: Heading " + stormDirection + "\nHeight: " + NumberFormat.getNumberInstance(Locale.US).format(top)  + " Feet" + "\nDBZ: " + maxdbz + "\nHail: " + hail + "% \nSevere Hail: " + severehail + "%\nHail Size: " + maxsize  + " in\nTVS: " + tvs + "\nMESO: " + meso + "\nVert Integrated Liquid: " + vil  + " kg/m²" + "\nStorm Speed: " + speedMiles  + " mph" + "\nStation: " + callSign)
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.w_hail))
                                );

                                _map.addPolygon(new PolygonOptions()
                                        .add(new LatLng(lat0, lon0), new LatLng(pt2.Latitude, pt2.Longitude), new LatLng(pt1.Latitude, pt1.Longitude), new LatLng(pt0.Latitude, pt0.Longitude), new LatLng(pt.Latitude, pt.Longitude), new LatLng(pt3.Latitude, pt3.Longitude), new LatLng(pt4.Latitude, pt4.Longitude), new LatLng(pt5.Latitude, pt5.Longitude), new LatLng(lat0, lon0))
                                        .strokeColor(Color.BLUE).strokeWidth(3).zIndex(3).fillColor(0x22888888));

                                _map.addPolyline(new PolylineOptions()
                                        .add(new LatLng(h4.Latitude, h4.Longitude), new LatLng(h3.Latitude, h3.Longitude), new LatLng(h2.Latitude, h2.Longitude), new LatLng(h1.Latitude, h1.Longitude), new LatLng(h5.Latitude, h5.Longitude), new LatLng(h6.Latitude, h6.Longitude), new LatLng(h7.Latitude, h7.Longitude))
                                        .color(Color.BLUE).width(3).zIndex(3));
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // Any failure while parsing or drawing one row is printed here and the loop
                    // moves on to the next row.
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // Catches failures outside the per-row try, such as a null rows list or a preference
            // read error, which end the drawing for this call.
            e.printStackTrace();
        }
    }

    /**
     * Returns the point reached by moving distanceKilometres over a sphere from startPoint along a
     * great circle. The sign choices amount to the standard destination formula with the bearing
     * turned by 180 degrees, so bearing 0 (north) gives a point to the south.
     */
    public GeoLocation FindPointAtDistanceFrom(GeoLocation startPoint, double initialBearingRadians, double distanceKilometres) {
        // Mean earth radius in kilometres, so distanceKilometres / radius is the angular distance
        // in radians; for 37.04 km that is about 0.005814.
        double radiusEarthKilometres = 6371.01;
        double distRatio = distanceKilometres / radiusEarthKilometres;
        double distRatioSine = Math.sin(distRatio);
        double distRatioCosine = Math.cos(distRatio);

        double startLatRad = Utilities.DegreesToRadians(startPoint.Latitude);
        double startLonRad = Utilities.DegreesToRadians(startPoint.Longitude);

        double startLatCos = Math.cos(startLatRad);
        double startLatSin = Math.sin(startLatRad);

        // Latitude of the end point; from (0,0) with bearing 0 and an angular distance of 1 degree
        // this gives asin(-sin 1°), that is -1 degree.
        double endLatRads = Math.asin((startLatSin * distRatioCosine) - (startLatCos * distRatioSine * Math.cos(initialBearingRadians)));

        // The longitude offset is subtracted, which together with the sign in the latitude line
        // gives the reversed bearing; the result is not wrapped into -180..180.
        double endLonRads = startLonRad - Math.atan2(Math.sin(initialBearingRadians) * distRatioSine * startLatCos, distRatioCosine - (startLatSin * Math.sin(endLatRads)));

        // Converts back to degrees so the caller can pass the values straight into LatLng.
        return new GeoLocation(Utilities.RadiansToDegrees(endLatRads), Utilities.RadiansToDegrees(endLonRads));
    }
}
