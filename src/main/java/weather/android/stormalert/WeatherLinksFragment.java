/*
 * Shows a fixed list of weather map images and, on a tap, opens the chosen one in a zoomable
 * dialog or hands it to an outside viewer. onCreateView stores the ListView and calls GetLinks,
 * which rebuilds the Links list with titles and image addresses, using day names for the seven
 * days of temperature maps, and then calls SetListView to bind that list through an ArrayAdapter
 * and install the click handler. The dialog's Share button downloads the image on a background
 * thread to external storage and sends a share intent carrying the title and the saved file.
 * onAttach reports the section number to MainActivity.
 */
package weather.android.stormalert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class WeatherLinksFragment extends Fragment {
	
	private static final String ARG_SECTION_NUMBER = "section_number";
	/**
	 * Fragments must be built here so that onAttach finds the section number in the arguments
	 * bundle.
	 */
	public static WeatherLinksFragment newInstance(int sectionNumber) {
        WeatherLinksFragment fragment = new WeatherLinksFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }
	
	/**
	 * GetLinks fills this list anew on each call, so a view made again shows each entry once.
	 */
	List<Links> Links = new ArrayList<Links>();
	/**
	 * Assigned in onCreateView before GetLinks runs, because GetLinks ends in SetListView, which
	 * binds the adapter to this view.
	 */
	ListView listView;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_weatherlinks,container,false);
		
		listView = (ListView)view.findViewById(R.id.weather_link_list);
		
		// The order matters: listView must already be set, since GetLinks calls SetListView at its
		// end.
		GetLinks();

		// A screen view is sent each time the view is created, so returning to this screen records
		// it again.
		Tracker t = GoogleAnalytics.getInstance(this.getActivity()).newTracker("UA-XXXXXXXX-X");
		t.enableAdvertisingIdCollection(true);
		// Set screen name.
		t.setScreenName("WeatherLinks");
		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());
		
		return view;
	}
	
	/**
	 * ArrayAdapter renders each Links item through its toString() into R.layout.linkview, which
	 * for this constructor must be a TextView, and a new adapter replaces any earlier one on each
	 * call.
	 */
	public void SetListView() {
		ArrayAdapter<Links> adapter=new ArrayAdapter<Links>(getActivity(), R.layout.linkview, Links);		
		listView.setAdapter(adapter);
		// Lets typed text narrow the adapter's items through the adapter's own filter.
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// The item is read from the list itself, so the position maps to the entry shown
				// even after filtering.
				Links l = (Links) listView.getItemAtPosition(position);
				final String link = l.Link;
				final String title = l.Title;
				if(title =="Spotter Network")
				{
					Intent spotter = new Intent(Intent.ACTION_VIEW,
							Uri.parse(link));
					startActivity(spotter);
				}
				else
				{
					// Every other entry opens in a dialog whose title is the entry's title.
					AlertDialog.Builder imageDialog = new AlertDialog.Builder(getActivity());
					imageDialog.setTitle(title);
		
				  	// Launch Web View and being able to zoom
				  	WebView wv = new WebView(getActivity());
				  	WebSettings settings = wv.getSettings();
				  	// JavaScript is on, and overview mode with a wide viewport scales the image
				  	// page to fit the dialog width before zoom controls are used.
				  	settings.setJavaScriptEnabled(true);
	
				  	settings.setLoadWithOverviewMode(true);				  	
			    	settings.setUseWideViewPort(true);

			    	settings.setBuiltInZoomControls(true);
			    	wv.loadUrl(link);
				    // Links followed inside the page load in this same WebView; returning true
				    // tells WebView the load was handled here.
				    wv.setWebViewClient(new WebViewClient()
				    {
				    	public boolean shouldOverrideUrlLoading(WebView view, String url)
				    	{
				    		view.loadUrl(url);
				    		return true;
				    	}
				    });
	
					imageDialog.setView(wv);
					// The Close listener does nothing because an AlertDialog button dismisses the
					// dialog by itself.
					imageDialog.setNegativeButton("Close", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int buttonId) {
	                      
	                    }
	                });
					
					imageDialog.setPositiveButton("Share", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int buttonId) 
	                    {
	                    	try
	                    	{
	                    		// The download and file write run off the main thread; the catch
	                    		// around this block only sees errors from creating or starting the
	                    		// thread, not from run().
	                    		Thread thread = new Thread(new Runnable()
	                    		{
	                    		    @Override
	                    		    public void run() 
	                    		    {
	                    		    		// The name comes from the current millis and the link's
	                    		    		// extension, e.g. 1700000000000.gif, so separate shares
	                    		    		// do not overwrite each other.
	                    		    		String fileName = System.currentTimeMillis()+link.substring(link.lastIndexOf('.'));
	                    		    		// The file is written at the top of the external
	                    		    		// storage directory.
	                    		    		File sdDir = Environment.getExternalStorageDirectory();
	                    		    		File imageFile = new File(sdDir, fileName);
	                    		    		InputStream is;
	                    		    		
	    	                    		    // If the image stream cannot be opened, the share is
	    	                    		    // dropped without any message to the user.
	    	                    		    try {
	    	                    		    		is = Utilities.serviceUrl(link).openStream();
	    	                    		    	} catch(Exception e){
	    	                    		    	     
	    	                    		    	    return;
	    	                    		    	}
	    	                    		    try {
	    	                    		    	// Download the image; on failure close the source and give up silently
	    	                    		    	try {
	    	                    		    	    OutputStream os = new FileOutputStream(imageFile);
	    	                    		    	    try {
	    	                    		    	        // Copies in 2048-byte chunks until read returns -1;
	    	                    		    	        // a 5000-byte image is written as 2048, 2048 and
	    	                    		    	        // then 904 bytes.
	    	                    		    	        byte[] b = new byte[2048];
	    	                    		    	        int length;
	    	                    		    	        while ((length = is.read(b)) != -1) 					    		    		    
	    	                    		    	            os.write(b, 0, length);
	    	                    		    	    } finally {
	    	                    		    	        // The output file is closed even when a read or
	    	                    		    	        // write fails partway.
	    	                    		    	        os.close();
	    	                    		    	    }
	    	                    		    	} catch(Throwable e) {
	    	                    		    	    // The input is closed before the error is rethrown,
	    	                    		    	    // so the outer catch below swallows it and no share
	    	                    		    	    // is sent.
	    	                    		    	    is.close();
	    	                    		    	    throw e;
	    	                    		    	}
	    	                    		    	// On success the input is closed here, since the
	    	                    		    	// close above only runs on failure.
	    	                    		    	is.close();
	    				                    	// The saved file itself is shared.
	    				                    	Uri uri = Uri.fromFile(imageFile);
	    				                    		 
	    				                    	// The share carries the title plus a store page
	    				                    	// address as EXTRA_TEXT and the saved file's URI as
	    				                    	// EXTRA_STREAM, with the type set to text/plain.
	    				                    	Intent share = new Intent(Intent.ACTION_SEND);
	    				                    	share.putExtra(Intent.EXTRA_TEXT, title+"  https://play.google.com/store/apps/details?id=weather.android.stormalert");
	    				                    	share.setType("text/plain");
	    				                    	share.putExtra(Intent.EXTRA_STREAM, uri);
	    				                    	// The chooser lets the user pick the target app;
	    				                    	// exceptions from building or starting it fall into
	    				                    	// the empty catch, so the user sees nothing.
	    				                    	getActivity().startActivity(Intent.createChooser(share,"Share"));
	    	                    		    } catch(Exception e){
	    	                    		        
	    	                    		    }
	    	                    		    } 		    		    
	                    		});
	                    		thread.start();
	                    	}
	                    	catch(Exception e)
	                    	{
	                    		// Only errors thrown while creating or starting the thread reach
	                    		// this toast.
	                    		Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
	                    	}
	                    }
	                 });
					
					imageDialog.show();
				}
            }
        });
		
	}
	

	/**
	 * The "EEEE" pattern gives full weekday names in the default locale; on a Monday, dateselected
	 * is Monday, dateplus1 Tuesday and so on, up to dateplus6 as Sunday. Each Calendar.add(DATE,
	 * 1) moves a whole day and carries across month and year ends, so December 31 is followed by
	 * January 1.
	 */
	public void GetLinks() 	{
		
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
		Calendar c = Calendar.getInstance();
	     c.setTime(new Date());
	     String dateselected = sdf.format(c.getTime());
	     c.add(Calendar.DATE, 1);
	     String dateplus1 = sdf.format(c.getTime());
	     c.add(Calendar.DATE, 1);
	     String dateplus2 = sdf.format(c.getTime());
	     c.add(Calendar.DATE, 1);
	     String dateplus3 = sdf.format(c.getTime());
	     c.add(Calendar.DATE, 1);
	     String dateplus4 = sdf.format(c.getTime());
	     c.add(Calendar.DATE, 1);
	     String dateplus5 = sdf.format(c.getTime());
	     c.add(Calendar.DATE, 1);
	     String dateplus6 = sdf.format(c.getTime());
		
		// Entries are added in a fixed order, which is the order shown in the list.
		Links.clear();
		Links.add(new Links("Severe Thunderstorm Day 1", "http://www.spc.noaa.gov/products/outlook/day1otlk_1300.gif"));
		Links.add(new Links("Severe Thunderstorm Day 2", "http://www.spc.noaa.gov/products/outlook/day2otlk_0600.gif"));
		Links.add(new Links("Severe Thunderstorm Day 3", "http://www.spc.noaa.gov/products/outlook/day3otlk_0730.gif"));
		Links.add(new Links("925mb Analysis", "http://www.spc.noaa.gov/exper/mesoanalysis/s19/925mb/925mb.gif"));
		Links.add(new Links("Unstable CAPE", "http://www.spc.noaa.gov/exper/mesoanalysis/s19/mucp/mucp.gif"));
		Links.add(new Links("Pressure and Wind", "http://www.spc.noaa.gov/exper/mesoanalysis/s19/pmsl/pmsl.gif"));
		Links.add(new Links("300mb Jet Circulation", "http://www.spc.noaa.gov/exper/mesoanalysis/s19/ageo/ageo.gif"));
		Links.add(new Links("Surface Based CAPE", "http://www.spc.noaa.gov/exper/mesoanalysis/s19/sbcp/sbcp.gif"));
		Links.add(new Links("Anvil Level", "http://www.spc.noaa.gov/exper/mesoanalysis/s19/alsr/alsr.gif"));
		Links.add(new Links("Surface Lapse Rate", "http://www.spc.noaa.gov/exper/mesoanalysis/s19/lllr/lllr.gif"));
		Links.add(new Links("Supercell Composite", "http://www.spc.noaa.gov/exper/mesoanalysis/s19/scp/scp.gif"));
		Links.add(new Links("Tornado Probability", "http://www.spc.noaa.gov/exper/mesoanalysis/s19/stor/stor.gif"));
		Links.add(new Links("Non-Supercell Tornado Probability", "http://www.spc.noaa.gov/exper/mesoanalysis/s19/nstp/nstp.gif"));
		Links.add(new Links("Hail Probability", "http://www.spc.noaa.gov/exper/mesoanalysis/s19/sigh/sigh.gif"));
		Links.add(new Links("Severe Probability", "http://www.spc.noaa.gov/exper/mesoanalysis/s19/cbsig/cbsig.gif"));
		Links.add(new Links("Ocean Temp Analysis", "http://www.nhc.noaa.gov/tafb/atl_anal.gif"));
		Links.add(new Links("Ocean Pressure Analysis", "http://www.nhc.noaa.gov/tafb_latest/atl_pfall.png"));
		Links.add(new Links("Atlantic Tropical Weather", "http://www.nhc.noaa.gov/xgtwo/two_atl_2d0.png"));
		Links.add(new Links("Pacific Tropical Weather", "http://www.nhc.noaa.gov/xgtwo/two_pac_2d0.png"));
		Links.add(new Links("Weather Forecast", "http://www.wpc.ncep.noaa.gov/noaa/noaa.gif"));
		Links.add(new Links("Advanced Weather Forecast", "http://www.wpc.ncep.noaa.gov/basicwx/92f.gif"));
		Links.add(new Links("Surface Analysis", "http://www.wpc.ncep.noaa.gov/sfc/usfntsfcwbg.gif"));
		// The newline in these titles splits each row into two lines of text.
		Links.add(new Links("Thunderstorm Outlook\nEarly Morning", "http://www.spc.noaa.gov/products/exper/enhtstm/imgs/enh_0400.gif"));
		Links.add(new Links("Thunderstorm Outlook\nMorning", "http://www.spc.noaa.gov/products/exper/enhtstm/imgs/enh_1200.gif"));
		Links.add(new Links("Thunderstorm Outlook\nAfternoon", "http://www.spc.noaa.gov/products/exper/enhtstm/imgs/enh_1600.gif"));
		Links.add(new Links("Thunderstorm Outlook\nEvening", "http://www.spc.noaa.gov/products/exper/enhtstm/imgs/enh_2000.gif"));
		Links.add(new Links("Thunderstorm Outlook\nNight", "http://www.spc.noaa.gov/products/exper/enhtstm/imgs/enh_0000.gif"));
		// Temperature maps numbered 1 to 7 are paired with today through six days ahead, each day
		// giving a max entry and then a min entry; for example, the maps numbered 3 carry
		// dateplus2's name.
		Links.add(new Links(dateselected+" Max Temp °F", "http://graphical.weather.gov/images/conus/MaxT1_conus.png"));
		Links.add(new Links(dateselected+" Min Temp °F", "http://graphical.weather.gov/images/conus/MinT1_conus.png"));
		Links.add(new Links(dateplus1+" Max Temp °F", "http://graphical.weather.gov/images/conus/MaxT2_conus.png"));
		Links.add(new Links(dateplus1+" Min Temp °F", "http://graphical.weather.gov/images/conus/MinT2_conus.png"));
		Links.add(new Links(dateplus2+" Max Temp °F", "http://graphical.weather.gov/images/conus/MaxT3_conus.png"));
		Links.add(new Links(dateplus2+" Min Temp °F", "http://graphical.weather.gov/images/conus/MinT3_conus.png"));
		Links.add(new Links(dateplus3+" Max Temp °F", "http://graphical.weather.gov/images/conus/MaxT4_conus.png"));
		Links.add(new Links(dateplus3+" Min Temp °F", "http://graphical.weather.gov/images/conus/MinT4_conus.png"));
		Links.add(new Links(dateplus4+" Max Temp °F", "http://graphical.weather.gov/images/conus/MaxT5_conus.png"));
		Links.add(new Links(dateplus4+" Min Temp °F", "http://graphical.weather.gov/images/conus/MinT5_conus.png"));
		Links.add(new Links(dateplus5+" Max Temp °F", "http://graphical.weather.gov/images/conus/MaxT6_conus.png"));
		Links.add(new Links(dateplus5+" Min Temp °F", "http://graphical.weather.gov/images/conus/MinT6_conus.png"));
		Links.add(new Links(dateplus6+" Max Temp °F", "http://graphical.weather.gov/images/conus/MaxT7_conus.png"));
		Links.add(new Links(dateplus6+" Min Temp °F", "http://graphical.weather.gov/images/conus/MinT7_conus.png"));
		
		// The adapter is bound only after the list is complete, so the view shows every entry from
		// this call.
		SetListView();
  }
  
  /**
   * The host activity is cast to MainActivity, and the fragment's arguments must hold the section
   * number set by newInstance.
   */
  public void onAttach(Activity activity) {
      super.onAttach(activity);
      ((MainActivity) activity).onSectionAttached(
              getArguments().getInt(ARG_SECTION_NUMBER));
  }
}
