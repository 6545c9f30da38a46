/*
 * Shows the stored purchase history as a list of purchase dates, and opens a dialog with the order
 * ID, date and status when a row is tapped. The history comes from the "Purchase_History"
 * preference, which is split into JSON records and decoded by Gson into PurchaseObject items.
 * newInstance stores a section number in the arguments, and onAttach reports it back to
 * MainActivity. Creating the view also sends a "Purchases" screen hit to Google Analytics.
 */
package weather.android.stormalert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class PurchaseListFragment extends Fragment {
	/**
	 * The fragment argument representing the section number for a fragment.
	 */
	private static final String ARG_SECTION_NUMBER = "section_number";

	ListView listView;
	List<Links> Links = new ArrayList<Links>(); 
	
	/**
	 * Returns a new instance of this fragment for the given section number.
	 */
	public static PurchaseListFragment newInstance(int sectionNumber) {
		PurchaseListFragment fragment = new PurchaseListFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	public PurchaseListFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout must contain the weather_purchase_list ListView, which SetListView below
		// fills.
		View rootView = inflater.inflate(R.layout.fragment_purchase_history,
				container, false); 
		listView = (ListView) rootView.findViewById(R.id.weather_purchase_list);
		
		Tracker t = GoogleAnalytics.getInstance(getActivity()).newTracker("UA-00000000-0");
		t.enableAdvertisingIdCollection(true);
        t.setScreenName("Purchases");

        t.send(new HitBuilders.AppViewBuilder().build()); 
		// Called only after listView is assigned, because SetListView writes the adapter into that
		// field.
		SetListView(); 
		return rootView;
	}
	
	public void SetListView(){
		try{
			ArrayList<PurchaseObject> arrayOfPurchases = new ArrayList<PurchaseObject>();
			 
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
    		// With no history saved, the "{}" default decodes to a single PurchaseObject whose
    		// fields are all null.
    		String orders = sp.getString("Purchase_History", "{}");
			
			// Purchases are stored as JSON objects separated by backticks
			String[] records = orders.split("`");
			Gson g = new Gson();
			for(String record : records){
 
				// Gson matches JSON keys to the field names PurchaseDate, Status and OrderID, so
				// records must use those exact names.
				PurchaseObject purchase = g.fromJson(record, PurchaseObject.class); 
				arrayOfPurchases.add(purchase);
			} 
				
			// ArrayAdapter uses each item's toString, so every row shows the purchase date.
			ArrayAdapter<PurchaseObject> adapter = new ArrayAdapter<PurchaseObject>(getActivity(),
				      R.layout.linkview, arrayOfPurchases);
			
			listView.setAdapter(adapter); 
			listView.setTextFilterEnabled(true); 
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long row) { 
	
					// The tapped item is fetched from the list by position, which is the
					// PurchaseObject decoded for that record.
					PurchaseObject item = (PurchaseObject) listView.getItemAtPosition(position); 
					String orderID = item.OrderID;
					String pDate = item.PurchaseDate; 
					String status = item.Status;
					
					new AlertDialog.Builder(getActivity())
				    .setTitle(item.toString())
				    .setMessage("Order ID: " + orderID + "\nPurchase Date: " + pDate + "\nStatus: " + status + "\n")
				    .setNeutralButton("Close", null)
				    .show();
				} 
			});	
		}catch(Exception e){
			// Any decoding or view error is logged through Utilities; if it happens before
			// setAdapter, the list stays empty.
			Utilities.logExceptions(getContext(), e, "purchase list");
		}
	}

	@Override
	public void onAttach(Activity activity) {
		// Requires arguments set by newInstance and a MainActivity host; otherwise getArguments()
		// is null or the cast fails.
		super.onAttach(activity);
		((MainActivity) activity).onSectionAttached(getArguments().getInt(
				ARG_SECTION_NUMBER));
	}
}
