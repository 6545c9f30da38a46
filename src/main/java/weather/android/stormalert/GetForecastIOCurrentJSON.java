/*
 * Fetches or reuses a cached forecast response and fills a current-conditions screen from it, with
 * a seek bar that steps through hourly entries. The constructor looks up every view under the root
 * view and hides the controls. doInBackground then either fetches through JSON.getStringContent or
 * parses the cached "weatherObject" string, depending on the stored "weatherDate" expiry.
 * onPostExecute stores the response and a new expiry, renders "currently" through loadForecast and
 * only then attaches the seek bar listener. Each later seek bar move parses the stored object
 * again, so the preferences keys "weatherObject" and "weatherDate" are the state all steps share,
 * and GetForecastIOLocationJSON reads and writes the same keys.
 */
package weather.android.stormalert;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is an AsyncTask, so it can be executed once. The views found in the constructor
 * are touched only from onPostExecute and the seek bar listener, which run on the UI thread.
 */
class GetForecastIOCurrentJSON extends AsyncTask<String, Integer, JSONObject> {

    String result;

    long num = 0;

    Context _context;
    View _rootView;

    SharedPreferences sp;
    ImageView imgWeather;

    /**
     * A new list is built on each render, so each adapter created in loadForecast or
     * loadFutureForecast holds its own list.
     */
    ArrayList<Weather> weatherList = new ArrayList<>();

    /**
     * This task's own bar, reset to position 0 by the constructor.
     */
    SeekBar seekBar;

    ListView listView;

    TextView tempUnit;

    TextView forecastText;
    TextView tempView;
    TextView nowView;
    TextView TwentyFourView;
    TextView FortyEightView;
    TextView descrWeather;

   /**
    * v must contain every id looked up here, because each result is used straight away; a missing
    * view makes findViewById return null and the next call on it throws. The controls stay hidden
    * until a render succeeds.
    */
   public GetForecastIOCurrentJSON(Context context,  View v){
        this._context = context;
        this._rootView = v;
        sp = PreferenceManager.getDefaultSharedPreferences(context);

        seekBar = (SeekBar) v.findViewById(R.id.hourlySeek);
        // Positions run from 0 to 48. Position 0 shows "currently", and positions 1 to 48 index
        // "hourly.data" directly in the listener.
        seekBar.setMax(48);
        seekBar.setProgress(0);

        imgWeather = (ImageView) v.findViewById(R.id.imgWeather);
        tempView = (TextView) v.findViewById(R.id.temp);
        nowView = (TextView) v.findViewById(R.id.nowLabel);
        TwentyFourView = (TextView) v.findViewById(R.id.TwentyFourLabel);
        FortyEightView = (TextView) v.findViewById(R.id.FortyEightLabel);
        descrWeather = (TextView) v.findViewById(R.id.descrWeather);
        tempUnit = (TextView) v.findViewById(R.id.tempUnit);

        forecastText = (TextView) v.findViewById(R.id.forecastText);

        // Both render methods make these views visible again after they have filled the screen.
        seekBar.setVisibility(View.GONE);
        forecastText.setVisibility(View.GONE);
        tempUnit.setVisibility(View.GONE);
        nowView.setVisibility(View.GONE);
        TwentyFourView.setVisibility(View.GONE);
        FortyEightView.setVisibility(View.GONE);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        JSONObject jsonObject = new JSONObject();
        try {

            if (sp.getLong("weatherDate", 0) == 0) {
                jsonObject = JSON.getStringContent(params[0]);
            } else {

                Log.w("StormAlert", result + " date");

                Date now = new Date();
                Date expiry = new Date(sp.getLong("weatherDate", 0));

                if (now.after(expiry)) {
                    jsonObject = JSON.getStringContent(params[0]);
                } else {
                    Log.w("StormAlert", "json " + sp.getString("weatherObject", null));
                    // If the cached string is missing or cannot be parsed, control goes to the
                    // catch below.
                    jsonObject = new JSONObject(sp.getString("weatherObject", null));
                }

            }
        } catch (Exception e) {
            // The expiry is reset so the next run fetches, and the cached object is tried as a
            // fallback. If that parse also fails, the empty object from the start of the method is
            // returned, and onPostExecute then fails on "currently" and shows the toast.
            Log.w("StormAlert", "err " + e.toString());

            SharedPreferences.Editor editor = sp.edit();
            editor.putLong("weatherDate", 0);
            editor.commit();
            e.printStackTrace();
            try {
                jsonObject = new JSONObject(sp.getString("weatherObject", null));
            } catch (Exception e1) {
                Log.w("StormAlert", "JSON ERROR  " + e.toString());
            }
        }


        return jsonObject;

    }

    @Override
    public void onProgressUpdate(Integer... progress) {
    }

    @Override
    protected void onPostExecute(JSONObject result) {


        try {
            if(result != null) {

                SharedPreferences.Editor editor = sp.edit();
                editor.putString("weatherObject", result.toString());

                JSONObject currently = result.getJSONObject("currently");
                Long time = currently.getLong("time");

                // "time" is in seconds. Multiplying by 1000 gives milliseconds, and adding 600,000
                // ms sets the expiry ten minutes after the data's own timestamp, not ten minutes
                // after the fetch.
                editor.putLong("weatherDate", time * 1000 + (60000 * 10));

                // The commit comes before rendering so that the seek bar listener, which reads the
                // stored string, sees this response.
                editor.commit();

                // If a field required by loadForecast is missing, the JSONException reaches the
                // catch. The new object has already been committed by then, but its expiry is
                // reset there, so the next run fetches again.
                loadForecast(currently);

                // The listener is attached only after the first render succeeds, so a failed load
                // leaves the bar hidden with no listener.
                initializeSeekBar();


            }else{
                throw new Exception("JSON obj is null");
            }
        } catch (Exception e) {
            // The toast has its own try so that a failure while showing it cannot skip the expiry
            // reset below.
            try {
                Toast.makeText(_context, "Current Conditions are currently unavailable. Please try again shortly.", Toast.LENGTH_LONG).show();
                Log.w("StormAlert", e.toString());
                e.printStackTrace();
            }catch(Exception e1){

            }
            // Clearing the expiry makes the next run fetch rather than reuse a stored object.
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong("weatherDate", 0);
            editor.commit();

        }
    }

    /**
     * Renders one entry of "hourly.data". It differs from loadForecast in three ways: there are no
     * nearest-storm rows, the heading shows "Forecast: " with the entry's own time, and the
     * "windBearing" key is the only optional one. Every other key must be present or a
     * JSONException is thrown to the caller.
     */
    public void loadFutureForecast(JSONObject jsonObject) throws JSONException {

        weatherList = new ArrayList<Weather>();

        // The pattern gives the weekday name, month/day/year and a 12-hour time with AM/PM, in the
        // device's default locale and time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("EEEE MM/dd/yyyy hh:mm a");
        String dateString = formatter.format(new Date());
        Calendar cal = Calendar.getInstance();
        Date thisDate = cal.getTime();

        // Seconds are converted to milliseconds, and DateFormat.format accepts the Long as a
        // Number of milliseconds.
        Long time = jsonObject.getLong("time") * 1000 ;
        dateString = formatter.format(time);

        String summary = jsonObject.getString("summary");
        String icon = jsonObject.getString("icon");

        double precipIntensity = jsonObject.getDouble("precipIntensity");
        // The fraction is turned into a whole percent, so 0.35 becomes 35.
        long precipProbability = Math.round(jsonObject.getDouble("precipProbability") * 100);

        long temperature = Math.round(jsonObject.getDouble("temperature"));
        double apparentTemperature = jsonObject.getDouble("apparentTemperature");
        double dewPoint = jsonObject.getDouble("dewPoint");
        long humidity = Math.round(jsonObject.getDouble("humidity") * 100);
        double windSpeed = jsonObject.getDouble("windSpeed");


        // With a wind speed of exactly 0, bearing 0 is used without reading "windBearing", so a
        // calm entry that lacks the key still renders.
        long windBearing = 0;
        if (windSpeed == 0) {
            windBearing = 0;
        } else {
            windBearing = jsonObject.getLong("windBearing");
        }

        double visibility = jsonObject.getDouble("visibility");
        long cloudCover = Math.round(jsonObject.getDouble("cloudCover") * 100);
        double pressure = jsonObject.getDouble("pressure");
        double ozone = jsonObject.getDouble("ozone");



        // The background image is resized to the full screen size in pixels.
        int width = _context.getResources().getDisplayMetrics().widthPixels;
        int height = _context.getResources().getDisplayMetrics().heightPixels;

        // Picasso keeps only a weak reference to a Target. Storing it as the root view's tag holds
        // it until the load finishes, and each render replaces the previous tag.
        CommonImageTarget target = new CommonImageTarget(_rootView, _context);

        _rootView.setTag(target);

        Picasso.get()
                .load(Utilities.getCurrentBackgroundImage(icon))
                .resize(width,height)
                .into(target);

        // The drawable for the small icon is chosen from the same "icon" string used for the
        // background.
        imgWeather.setImageResource(Utilities.getCurrentImage(icon));

        forecastText.setText(Html.fromHtml("Forecast: " + dateString));
        descrWeather.setText(Html.fromHtml(summary));
        tempView.setText(String.valueOf(temperature));

        weatherList.add(new Weather("Precip Intensity ", String.valueOf(precipIntensity) + " in./hr", R.drawable.precip, 0 , ""));
        weatherList.add(new Weather("Chance of Rain ", String.valueOf(Math.round(precipProbability)) + " %", R.drawable.precip, 0,""));
        weatherList.add(new Weather("Feels Like ", String.valueOf(apparentTemperature) + " °F", R.drawable.temperature_web, 0,""));
        weatherList.add(new Weather("Cloud Cover ", String.valueOf(Math.round(cloudCover)) + " %", R.drawable.cloud_cover, 0,""));
        // Converts millibars to inches of mercury with two decimals, so 1013.25 mb becomes "29.92
        // in". The next row shows the raw millibar value.
        weatherList.add(new Weather("Pressure ", String.format("%.2f", pressure * 0.0295301) + " in", R.drawable.pressure, 0 , ""));
        weatherList.add(new Weather("Pressure ", String.valueOf(pressure) + " mb", R.drawable.pressure, 0,""));
        weatherList.add(new Weather("Dew Point ", String.valueOf(dewPoint) + " °F", R.drawable.temperature_web, 0,""));
        weatherList.add(new Weather("Humidity ", String.valueOf(Math.round(humidity)) + " %", R.drawable.humidity, 0,""));
        weatherList.add(new Weather("Wind Speed ", String.valueOf(windSpeed) + " mph", R.drawable.wind_web, 0,""));
        weatherList.add(new Weather("Wind Direction ", Utilities.headingToString2(windBearing) + "", R.drawable.storm_direction_web, 0,""));
        weatherList.add(new Weather("Visibility ", String.valueOf(visibility) + " miles", R.drawable.eye, 0,""));
        weatherList.add(new Weather("O-Zone ", String.valueOf(ozone) + " DU", R.drawable.ozone, 0,""));


        // A new adapter is set on each render, so the list always shows exactly the rows built
        // above.
        listView = (ListView) _rootView.findViewById(R.id.weather_list);
        CurrentWeatherArrayAdapter adapter = new CurrentWeatherArrayAdapter(_context, weatherList);
        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(true);


        // This undoes the hiding done in the constructor.
        tempUnit.setVisibility(View.VISIBLE);
        seekBar.setVisibility(View.VISIBLE);
        forecastText.setVisibility(View.VISIBLE);
        nowView.setVisibility(View.VISIBLE);
        TwentyFourView.setVisibility(View.VISIBLE);
        FortyEightView.setVisibility(View.VISIBLE);


    }


    /**
     * Renders the "currently" object with two extra rows first: the distance and direction of the
     * nearest storm. The heading shows the time this method runs rather than the data's "time",
     * and unlike loadFutureForecast there is no "Forecast: " prefix.
     */
    public void loadForecast(JSONObject jsonObject) throws JSONException {

        weatherList = new ArrayList<Weather>();

        SimpleDateFormat formatter = new SimpleDateFormat("EEEE MM/dd/yyyy hh:mm a");
        String dateString = formatter.format(new Date());
        Calendar cal = Calendar.getInstance();
        Date thisDate = cal.getTime();

        Long time = jsonObject.getLong("time") * 1000 ;
        dateString = formatter.format(new Date());

        String summary = jsonObject.getString("summary");
        String icon = jsonObject.getString("icon");
        // "nearestStormDistance" is required here. If it is absent, getLong throws and the whole
        // render fails: the toast appears when called from onPostExecute, and only a stack trace
        // is printed when called from the listener.
        long nearestStormDistance = jsonObject.getLong("nearestStormDistance");

        // When the distance is 0, bearing 0 is used without reading "nearestStormBearing", the
        // same way the wind bearing is handled below.
        long nearestStormBearing = 0;
        if (nearestStormDistance == 0) {
            nearestStormBearing = 0;
        } else {
            nearestStormBearing = jsonObject.getLong("nearestStormBearing");
        }

        double precipIntensity = jsonObject.getDouble("precipIntensity");
        long precipProbability = Math.round(jsonObject.getDouble("precipProbability") * 100);

        long temperature = Math.round(jsonObject.getDouble("temperature"));
        double apparentTemperature = jsonObject.getDouble("apparentTemperature");
        double dewPoint = jsonObject.getDouble("dewPoint");
        long humidity = Math.round(jsonObject.getDouble("humidity") * 100);
        double windSpeed = jsonObject.getDouble("windSpeed");


        long windBearing = 0;
        if (windSpeed == 0) {
            windBearing = 0;
        } else {
            windBearing = jsonObject.getLong("windBearing");
        }

        double visibility = jsonObject.getDouble("visibility");
        long cloudCover = Math.round(jsonObject.getDouble("cloudCover") * 100);
        double pressure = jsonObject.getDouble("pressure");
        double ozone = jsonObject.getDouble("ozone");



        int width = _context.getResources().getDisplayMetrics().widthPixels;
        int height = _context.getResources().getDisplayMetrics().heightPixels;

        CommonImageTarget target = new CommonImageTarget(_rootView, _context);

        _rootView.setTag(target);

        Picasso.get()
                .load(Utilities.getCurrentBackgroundImage(icon))
                .resize(width,height)
                .into(target);

        imgWeather.setImageResource(Utilities.getCurrentImage(icon));

        // The string is passed through Html.fromHtml, so any markup in it is rendered rather than
        // shown as text.
        forecastText.setText(Html.fromHtml(dateString));
        descrWeather.setText(Html.fromHtml(summary));
        tempView.setText(String.valueOf(temperature));

        weatherList.add(new Weather("Nearest Precip", String.valueOf(nearestStormDistance) + " miles", R.drawable.nearest_storm, 0, ""));
        weatherList.add(new Weather("Nearest Precip Direction ", Utilities.headingToString2(nearestStormBearing) + "", R.drawable.storm_direction_web, 0,""));
        weatherList.add(new Weather("Precip Intensity ", String.valueOf(precipIntensity) + " in./hr", R.drawable.precip, 0 ,""));
        weatherList.add(new Weather("Chance of Rain ", String.valueOf(Math.round(precipProbability)) + " %", R.drawable.precip, 0,""));
        weatherList.add(new Weather("Feels Like ", String.valueOf(apparentTemperature) + " °F", R.drawable.temperature_web, 0,""));
        weatherList.add(new Weather("Cloud Cover ", String.valueOf(Math.round(cloudCover)) + " %", R.drawable.cloud_cover, 0,""));
        weatherList.add(new Weather("Pressure ", String.format("%.2f", pressure * 0.0295301) + " in", R.drawable.pressure, 0 , ""));
        weatherList.add(new Weather("Pressure ", String.valueOf(pressure) + " mb", R.drawable.pressure, 0,""));
        weatherList.add(new Weather("Dew Point ", String.valueOf(dewPoint) + " °F", R.drawable.temperature_web, 0,""));
        weatherList.add(new Weather("Humidity ", String.valueOf(Math.round(humidity)) + " %", R.drawable.humidity, 0,""));
        weatherList.add(new Weather("Wind Speed ", String.valueOf(windSpeed) + " mph", R.drawable.wind_web, 0,""));
        weatherList.add(new Weather("Wind Direction ", Utilities.headingToString2(windBearing) + "", R.drawable.storm_direction_web, 0,""));
        weatherList.add(new Weather("Visibility ", String.valueOf(visibility) + " miles", R.drawable.eye, 0,""));
        weatherList.add(new Weather("O-Zone ", String.valueOf(ozone) + " DU", R.drawable.ozone, 0,""));


        listView = (ListView) _rootView.findViewById(R.id.weather_list);
        CurrentWeatherArrayAdapter adapter = new CurrentWeatherArrayAdapter(_context, weatherList);
        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(true);


        tempUnit.setVisibility(View.VISIBLE);
        seekBar.setVisibility(View.VISIBLE);
        forecastText.setVisibility(View.VISIBLE);
        nowView.setVisibility(View.VISIBLE);
        TwentyFourView.setVisibility(View.VISIBLE);
        FortyEightView.setVisibility(View.VISIBLE);


    }


    /**
     * setOnSeekBarChangeListener replaces any earlier listener, so calling this again does not
     * stack listeners.
     */
    public void initializeSeekBar() {


        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {

                JSONArray jsonArray = new JSONArray();
                JSONObject jsonObject = new JSONObject();

                JSONObject resp = new JSONObject();

                try {
                    // The stored response is parsed again on each move, so the slider shows the
                    // last committed object, which may have been written by the location task. If
                    // parsing fails, both objects stay empty and the render below throws, which
                    // only prints a stack trace.
                    resp = new JSONObject(sp.getString("weatherObject", ""));
                    jsonObject = resp.getJSONObject("currently");
                    JSONObject hourly = resp.getJSONObject("hourly");
                    jsonArray = hourly.getJSONArray("data");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Position 0 goes back to the current conditions rather than hourly entry 0.
                if (progressValue == 0) {
                    try {
                        loadForecast(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // The position is used as the array index, so position 24 renders
                        // "hourly.data" entry 24 and entry 0 is never shown by the slider. A
                        // shorter array throws here, and the screen keeps its last render.
                        jsonObject = jsonArray.getJSONObject(progressValue);
                        loadFutureForecast(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


            }
        });


    }

}
