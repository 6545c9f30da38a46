/*
 * Lists the saved places stored as JSON under savedLocations and lets the user select or delete
 * one through a dialog. onCreateView loads the preferences, parses the array into locations and
 * binds that list to the list view. The adapter shares the same list, so a removal shows once
 * notifyDataSetChanged is called. Selecting hands the item to MainActivity.selectLocation.
 * Deleting rewrites savedLocations from the remaining items, switches to the device location when
 * the deleted place is the one in use, and then reopens SelectLocationActivity.
 */
package weather.android.stormalert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManageLocationsFragment extends Fragment {
    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * The backing list for the adapter; GetLocations clears and refills it, and deletions remove
     * from it directly.
     */
    ArrayList<SpinnerNavItem> locations = new ArrayList<SpinnerNavItem>();
    ListView listView;
    SharedPreferences sp;
    public ManageLocationsFragment() {

    }

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static ManageLocationsFragment newInstance(int sectionNumber) {
        ManageLocationsFragment fragment = new ManageLocationsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.locations_list_fragment, container, false);
        // sp must be set before GetLocations, which reads the saved array from it.
        sp= PreferenceManager.getDefaultSharedPreferences(getActivity());
        listView = (ListView)rootView.findViewById(R.id.locations_link_list);
        GetLocations();
        // Get tracker.
        Tracker t = GoogleAnalytics.getInstance(getActivity()).newTracker("UA-00000000-0");

        // Enable Advertising ID features.
        t.enableAdvertisingIdCollection(true);
        t.setScreenName("Manage Locations");
        t.send(new HitBuilders.AppViewBuilder().build());

        return rootView;
    }
    /**
     * Attaches a new adapter over locations each time it is called; a tap on a row opens a dialog
     * offering select or delete.
     */
    public void SetListView(){
        ManageLocationsArrayAdapter adapter = new ManageLocationsArrayAdapter(getActivity(),
                locations);
        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                // This is the very object held in locations, so locations.remove(selected) finds it.
                final SpinnerNavItem selected = (SpinnerNavItem)listView.getItemAtPosition(pos);
                final String title = selected.title;

                AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
                alertbox.setMessage(title)
                        .setCancelable(true).setPositiveButton("Select Location", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Hands over the very item; selectLocation finishes this fragment's
                        // activity when a branch opens the next screen.
                        MainActivity.selectLocation(selected,getActivity());
                        dialog.cancel();
                    }
                });
                alertbox.setNegativeButton("Delete Location", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            locations.remove(selected);
                            ((ArrayAdapter<?>) listView.getAdapter()).notifyDataSetChanged();
                            // The saved array is rebuilt from the remaining items in display
                            // order, so the stored JSON matches the list.
                            JSONArray array = new JSONArray();
                            for (SpinnerNavItem item:locations)
                            {
                                array.put(item.getJSONObject());
                            }
                            sp.edit().putString("savedLocations",array.toString()).commit();
                            // Deleting the place in use falls back to the device location. A null
                            // fix throws here; the shortened list is already saved and shown by
                            // then, and the catch skips the restart so only the dialog closes.
                            if(selected.title.equals(sp.getString("currentLocationText","")))
                            {
                                sp.edit().putBoolean("UseSelection", false).commit();
                                LocationService locationService = new LocationService(getActivity());
                                Location location = locationService.getLocation();
                                // These coordinates are stored at full precision through
                                // String.valueOf, unlike the two-decimal text that selectLocation
                                // writes.
                                sp.edit().putString("tapped_lat", String.valueOf(location.getLatitude())).commit();
                                sp.edit().putString("tapped_lon", String.valueOf(location.getLongitude())).commit();
                            }
                            // SelectLocationActivity is reopened even when some other place was
                            // deleted, and in that case tapped_lat and tapped_lon keep their
                            // earlier values.
                            Intent selectLocation = new Intent(getActivity(),SelectLocationActivity.class);
                            getActivity().startActivity(selectLocation);
                            getActivity().finish();
                        }
                        catch (Exception e){}
                        dialog.cancel();
                    }
                });
                // display box
                alertbox.create().show();

            }
        });

    }

    /**
     * Reloads locations from savedLocations, defaulting to an empty array. A malformed entry stops
     * the loop at that point and keeps the earlier entries; the list view is rebound either way.
     */
    public void GetLocations(){

        try {
            locations.clear();
            JSONArray a = new JSONArray(sp.getString("savedLocations","[]"));
            for (int j = 0; j<a.length();j++){
                JSONObject o = a.getJSONObject(j);
                locations.add(new SpinnerNavItem(o.getString("title"),R.drawable.selection,o.getDouble("lat"),o.getDouble("lon")));
            }

        }
        catch (Exception e){
        }
        SetListView();
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(
                getArguments().getInt(ARG_SECTION_NUMBER));
    }

    /**
     * Reuses the seven-day row layout: the label shows the title, the value is blanked and the
     * icon is the item's drawable.
     */
    public class ManageLocationsArrayAdapter extends ArrayAdapter<SpinnerNavItem>{
        private final Context context;
        private ArrayList<SpinnerNavItem> values;
        public ManageLocationsArrayAdapter(Context context, ArrayList<SpinnerNavItem> values) {
            super(context, R.layout.weather_view_seven_day, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.weather_view_seven_day, parent, false);
            TextView title = (TextView) rowView.findViewById(R.id.label);
            TextView value = (TextView) rowView.findViewById(R.id.value);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
            SpinnerNavItem s = values.get(position);
            title.setText(s.title);
            value.setText("");

            imageView.setImageResource(s.icon);

            return rowView;
        }
    }
}
