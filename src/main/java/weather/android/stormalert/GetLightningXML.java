/*
 * Gathers lightning-strike XML on a background thread and plots nearby recent strikes as map
 * markers on the UI thread. doInBackground first parses any cached documents stored in shared
 * preferences as one "#"-separated string. It then clears that cache when its timestamp is over an
 * hour old, and downloads and parses documents from the first five URLs it is given. onPostExecute
 * hands every collected document to displayStrikes. displayStrikes reads each ltgRecord, keeps
 * strikes inside the area around the stored center that are at most 60 minutes old, and picks a
 * marker icon by strike type and age.
 */
package weather.android.stormalert;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each instance runs once, as AsyncTask allows. The map, context and center captured at
 * construction are used later from onPostExecute on the UI thread.
 */
class GetLightningXML extends AsyncTask<String, Integer, ArrayList<Document>> {
	String result;
	long num = 0;
	GoogleMap _map;
	Context _context;
	/**
	 * Center point: the distance in marker snippets and the area filter in displayStrikes are both
	 * measured from here.
	 */
	double _lat, _lng;
	boolean _showPop;
	/**
	 * Default shared preferences, holding the cached strike XML under "cache_lightning" and its
	 * save time in epoch milliseconds under "cache_lightning_date".
	 */
	SharedPreferences sp;

	/**
	 * lat and lng are boxed Doubles unboxed into primitive fields, so passing null throws a
	 * NullPointerException here.
	 */
	public GetLightningXML(GoogleMap map, Context context,Double lat, Double lng, boolean showPop) {
		_map = map;
		_context = context;
		_lat = lat;
		_lng = lng;
		_showPop = showPop;
		sp = PreferenceManager.getDefaultSharedPreferences(_context);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

	}

	@Override
	protected ArrayList<Document> doInBackground(String... values) {
		// Documents are appended in order, cached ones first and then the downloaded ones;
		// whatever was added before an exception is still returned.
		ArrayList<Document> Docs = new ArrayList<Document>();
		try {
			XML xmlfunctions = new XML();
       
			try {
				//pull from cached version if it exists.
				if (sp.getString("cache_lightning", "").length() > 0)
				{
					// Each "#"-separated piece is parsed as its own document. If one piece fails,
					// the catch below skips the remaining pieces but keeps those already added.
					String[] cachedLightning = sp.getString("cache_lightning", "").split("#");
					for (String story:cachedLightning) {
						Document doc = xmlfunctions.getDomElement(story);
						Docs.add(doc);
					}
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
			//check cached storm date. If the date is 1 hour or 
			//older then wipe out the cache.
			try {
				// A stored value of 0 means there is no cache date, so the expiry check is
				// skipped.
				Long cachedLightningDate = sp.getLong("cache_lightning_date", 0);
				if (cachedLightningDate > 0) {
					Calendar cal1 = Calendar.getInstance();
					cal1.setTime(new Date(cachedLightningDate));

					// Example: a cache saved at 14:00 makes cal1 15:00, so at 15:01 now is after
					// it and both keys are reset. The cached documents were already read above, so
					// they are still drawn in this run.
					cal1.add(Calendar.HOUR, 1);

					Date now = Calendar.getInstance().getTime();

					if (cal1.getTime().before(now)) {
						// Each key is written and committed separately, synchronously on this
						// background thread.
						sp.edit().putLong("cache_lightning_date", 0).commit();
						sp.edit().putString("cache_lightning", "").commit();
					}
				}



			} catch (Exception e) {
				e.printStackTrace();
			}
			//regardless, grab the newest
			Docs.add(xmlfunctions.getDomElement(xmlfunctions.getXmlFromUrl(values[0])));
			Docs.add(xmlfunctions.getDomElement(xmlfunctions.getXmlFromUrl(values[1])));
			Docs.add(xmlfunctions.getDomElement(xmlfunctions.getXmlFromUrl(values[2])));
			Docs.add(xmlfunctions.getDomElement(xmlfunctions.getXmlFromUrl(values[3])));
			Docs.add(xmlfunctions.getDomElement(xmlfunctions.getXmlFromUrl(values[4])));
		} catch(Exception e) {
			e.printStackTrace();
		}

		return Docs; 
	}

	@Override
	protected void onPostExecute(ArrayList<Document> result) {

		// Runs on the UI thread, where adding markers is allowed; displayStrikes catches its own
		// errors, so a failing document does not stop the others.
		for (Document doc : result) {
			displayStrikes(_map,doc);
		}

	}

	/**
	 * Walks ltgData > ltgRecord elements. Each record needs latlon, time and kamps children with
	 * text; a missing one throws, ending this document in the catch at the bottom with a toast.
	 */
	public void displayStrikes(GoogleMap map,Document doc){
		try {
			doc.getDocumentElement(); 


			NodeList nodeList = doc.getElementsByTagName("ltgData");

			for (int s = 0; s < nodeList.getLength(); s++) {

				Node ltgData = nodeList.item(s);
				if (ltgData.getNodeType() == Node.ELEMENT_NODE) {

					Element fstElmnt = (Element) ltgData;

					NodeList records = fstElmnt.getElementsByTagName("ltgRecord");

					if (nodeList.item(s).getNodeType() == Node.ELEMENT_NODE) {
						for(int r = 0; r < records.getLength(); r++) {

							Element record = (Element)records.item(r);

							NodeList latlon = record.getElementsByTagName("latlon");
							NodeList time = record.getElementsByTagName("time");
							NodeList kamps = record.getElementsByTagName("kamps");

							Element linePlaceElement = (Element) latlon.item(0);
							String latlonName = linePlaceElement.getFirstChild().getNodeValue();

							linePlaceElement = (Element) time.item(0);
							String timeName = linePlaceElement.getFirstChild().getNodeValue();

							linePlaceElement = (Element) kamps.item(0);
							String kampsName = linePlaceElement.getFirstChild().getNodeValue();
							// The sign of kamps picks the label: negative gives (-) CG, positive
							// gives (+) CG, and exactly 0 gives Cloud Lightning.
							Double k = Double.parseDouble(kampsName);
							String lightningStrikeType = "(-) CG Lightning ";
							if (k > 0)
								lightningStrikeType= "(+) CG Lightning ";
							if (k == 0)
								lightningStrikeType = "Cloud Lightning ";

							// latlon text is "lat,lng"; for example "35.2,-97.4" yields 35.2 and
							// -97.4.
							String[] splitCoord = latlonName.split(",");

							Double latCoord = Double.parseDouble(splitCoord[0]);
							Double lngCoord = Double.parseDouble(splitCoord[1]);

							// Rounded to a whole number for the snippet text, and computed for
							// every record, including those the isInArea test below rejects.
							long distance = Math.round(Utilities.distFrom(_lat, _lng, latCoord, lngCoord));

							// check to see if we match on lat/lng range
							if (Utilities.isInArea(_lat, _lng, 80000.0, latCoord, lngCoord))
							{
								// The source pattern treats the trailing Z as a literal and no
								// time zone is set, so the UTC timestamp is parsed as if it were
								// device-local time. The offset subtraction below undoes that.
								SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
								SimpleDateFormat sdfDestination = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aaa");

								// If parsing fails, date stays null and the later date.getTime()
								// throws. The outer catch reports that by toast, and the rest of
								// this document's records are skipped.
								Date date = null;
								try {
									date = sdfSource.parse(timeName);
								} catch (ParseException e) {
									e.printStackTrace();
								}
								Calendar cal = Calendar.getInstance();
								long utc = System.currentTimeMillis();

								TimeZone utcZone = TimeZone.getTimeZone("America/New_York");
								Date now = new Date();
								long offsetFromUtc = utcZone.getOffset(now.getTime());
								TimeZone tz = TimeZone.getDefault();
								int offsetFromUtc1 = tz.getOffset(now.getTime());
								// Device zone offset from UTC at this moment, in milliseconds,
								// including daylight saving.
								long local = offsetFromUtc1;
								// age of the strike, corrected by the local time zone offset
								long check = utc - local - date.getTime();

								// Example: device at UTC-5 (local = -18,000,000), strike stamped
								// 12:00Z, now 12:10 UTC. The parse read 12:00 as local, giving
								// 17:00 UTC, so check = 12:10 + 5h − 17:00 = 10 minutes and x is
								// 10.
								long x = TimeUnit.MILLISECONDS.toMinutes(check);
								// A future timestamp gives a negative x, which passes this test.
								// Such a strike gets a marker only through the second cloud
								// branch, since the other branches require x >= 0.
								if (x <= 60)  {

									// Ranges overlap at their ends, and the first matching branch
									// wins. Cloud strikes are always gray. Other strikes are red
									// for 0–1 minutes (with singular "minute"), red up to 5,
									// yellow up to 15, gray up to 30 and blue up to 60, so x = 5
									// is red and x = 15 is yellow.
									String warning = String.valueOf(x);

									// Adds the offset back to the local-parsed instant and formats
									// it in the device zone, giving the strike's local clock time;
									// in the example, 17:00 UTC − 5h formats as 07:00 AM.
									String createdAtText = sdfDestination.format(new Date(
											date.getTime() + local));

									// gray for a lightning type that is Cloud to Cloud
									if (lightningStrikeType.equalsIgnoreCase("Cloud Lightning ") && 
											(x >= 0 && x <= 1))
										_map.addMarker(new MarkerOptions().position(new LatLng(latCoord, lngCoord))
												.title(lightningStrikeType)
												.snippet(distance + " miles away\n" + createdAtText + "\n" + warning + " minute ago")
												.icon(BitmapDescriptorFactory.fromResource(R.drawable.flash_gray)));
									else if (lightningStrikeType.equalsIgnoreCase("Cloud Lightning "))
										_map.addMarker(new MarkerOptions().position(new LatLng(latCoord, lngCoord))
												.title(lightningStrikeType)
												.snippet(distance + " miles away\n" + createdAtText + "\n" + warning + " minutes ago")
												.icon(BitmapDescriptorFactory.fromResource(R.drawable.flash_gray)));

									else if (x >= 0 && x <= 1)
										_map.addMarker(new MarkerOptions().position(new LatLng(latCoord, lngCoord))
												.title(lightningStrikeType)
												.snippet(distance + " miles away\n" + createdAtText + "\n" + warning + " minute ago")
												.icon(BitmapDescriptorFactory.fromResource(R.drawable.flash_red)));

									else if (x >= 1 && x <= 5)
										_map.addMarker(new MarkerOptions().position(new LatLng(latCoord, lngCoord))
												.title(lightningStrikeType)
												.snippet(distance + " miles away\n" + createdAtText + "\n" + warning + " minutes ago")
												.icon(BitmapDescriptorFactory.fromResource(R.drawable.flash_red)));

									else if (x >= 5 && x <= 15)
										_map.addMarker(new MarkerOptions().position(new LatLng(latCoord, lngCoord))
												.title(lightningStrikeType)
												.snippet(distance + " miles away\n" + createdAtText + "\n" + warning + " minutes ago")
												.icon(BitmapDescriptorFactory.fromResource(R.drawable.flash_yellow)));

									else if (x >= 15 && x <=30)
										_map.addMarker(new MarkerOptions().position(new LatLng(latCoord, lngCoord))
												.title(lightningStrikeType)
												.snippet(distance + " miles away\n" + createdAtText + "\n" + warning + " minutes ago")
												.icon(BitmapDescriptorFactory.fromResource(R.drawable.flash_gray)));

									else if (x >= 30 && x <= 60)
										_map.addMarker(new MarkerOptions().position(new LatLng(latCoord, lngCoord))
												.title(lightningStrikeType)
												.snippet(distance + " miles away\n" + createdAtText + "\n" + warning + " minutes ago")
												.icon(BitmapDescriptorFactory.fromResource(R.drawable.flash_blue)));
								}


							}
						}

					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The toast shows the exception's own text; markers added before the failure stay on
			// the map.
			Toast.makeText(_context,e.toString(),Toast.LENGTH_LONG).show();
		}
	}
}
