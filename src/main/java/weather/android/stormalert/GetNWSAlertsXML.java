/*
 * Downloads one alert feed in XML, draws each entry's polygon on the map once per distinct
 * summary, and wires tap and long-press handlers to the drawn areas. onPostExecute reads feed >
 * entry elements and takes the cap:polygon ring, cap:event, cap:expires and summary text. It
 * colors the polygon through Utilities by event name and records it in _polygonPointList. A tap
 * shows the event title in a toast. A long press opens a dialog whose Share button snapshots the
 * map, saves it as a JPEG in app file storage and offers it with the summary through a share
 * chooser.
 */
package weather.android.stormalert;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class GetNWSAlertsXML extends AsyncTask<String, Integer, ArrayList<Document>> {
	String result;
	List<PolygonPoint> _polygonPointList = new ArrayList<PolygonPoint>();
	/**
	 * Summaries already drawn by this instance; an entry whose summary text matches an earlier one
	 * is skipped, so duplicate alerts are drawn once.
	 */
	List<String> _summaryList = new ArrayList<String>();
	long num = 0;
	GoogleMap _map;
	Context _context;
	double _lat, _lng;

	public GetNWSAlertsXML(GoogleMap map, Context context,Double lat, Double lng) {
		_map = map;
		_context = context;
		_lat = lat;
		_lng = lng;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

	}

	@Override
	protected ArrayList<Document> doInBackground(String... values) {
		ArrayList<Document> Docs = new ArrayList<Document>();
		try {
			XML xmlfunctions = new XML();
			
			// Only values[0] is used; on failure Docs stays empty, and onPostExecute draws nothing
			// and installs no listeners.
			Docs.add(xmlfunctions.getDomElement(xmlfunctions.getXmlFromUrl(values[0])));
		} catch(Exception e) {
			e.printStackTrace();
		}

		return Docs; 
	}

	@Override
	protected void onPostExecute(ArrayList<Document> doc) {
		for (Document d: doc) {
			// The try covers both parsing and listener setup, so any parsing error leaves this run
			// without the tap and long-press handlers and shows a toast instead.
			try {

				d.getDocumentElement(); 


				NodeList nodeList = d.getElementsByTagName("feed");

				for (int s = 0; s < nodeList.getLength(); s++) {

					Node feed = nodeList.item(s);
					if (feed.getNodeType() == Node.ELEMENT_NODE) {

						Element fstElmnt = (Element) feed;

						NodeList entries = fstElmnt.getElementsByTagName("entry");

						if (nodeList.item(s).getNodeType() == Node.ELEMENT_NODE) {
							for(int r = 0; r < entries.getLength(); r++) {

								Element entry = (Element)entries.item(r);

								NodeList polygonNodes = entry.getElementsByTagName("cap:polygon");
								// An entry without cap:polygon makes item(0) null and throws into
								// the catch; an empty polygon element is skipped by the
								// hasChildNodes test.
								Element linePlaceElement = (Element) polygonNodes.item(0);
								if (linePlaceElement.hasChildNodes()) {

									String polygon = linePlaceElement.getFirstChild().getNodeValue();

									// The ring is space-separated "lat,lon" pairs; for example
									// "35.1,-97.2 35.3,-97.0" becomes two LatLng points.
									String[] coordinateArrStrings = polygon.split(" ");
									List<LatLng> arr = new ArrayList<LatLng>();
									for (int j = 0; j < coordinateArrStrings.length; j++) {

										String[] coordinateStrings = coordinateArrStrings[j].split(",");

										Double lat = Double.valueOf(coordinateStrings[0]);
										Double lon = Double.valueOf(coordinateStrings[1]);

										arr.add(new LatLng(lat, lon));

									}


									NodeList eventNodes = entry.getElementsByTagName("cap:event");
									NodeList expiresNodes = entry.getElementsByTagName("cap:expires");
									NodeList summaryNodes = entry.getElementsByTagName("summary");

									// Each of these needs a text child; a missing element or empty
									// text throws into the outer catch.
									String Event = eventNodes.item(0).getFirstChild().getNodeValue();
									String Expires = expiresNodes.item(0).getFirstChild().getNodeValue();
									String Summary = summaryNodes.item(0).getFirstChild().getNodeValue();
									
									Calendar cal = Calendar.getInstance();
									// ZZZZZ expects an offset such as -05:00 after the seconds.
									// The parsed offset fixes the instant, and the destination
									// format then shows it in the device zone.
									SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ" );
									sdfSource.setTimeZone(cal.getTimeZone());
									Date EventDate = sdfSource.parse(Expires);
									SimpleDateFormat sdfDestination = new SimpleDateFormat("EEE, MMM d, h:mm a");
									String expiresText = sdfDestination.format(EventDate);

									//Adding polygon on map
									if (!_summaryList.contains(Summary))
									{
										int alertColor = Utilities.getAlertColor(Event);
										// zIndex 2 draws these polygons above overlays with a
										// lower z-index.
										PolygonOptions polygonOptions = new PolygonOptions().addAll(arr).strokeColor(alertColor).zIndex(2).strokeWidth(5);
										int alertFillColor = Utilities.getAlertFillColor(Event);
										polygonOptions.fillColor(alertFillColor);
										_map.addPolygon(polygonOptions);
										_polygonPointList.add(new PolygonPoint(arr, Event + "\nExpires on: " + expiresText,Summary));
										_summaryList.add(Summary);
									}


								}

							}

						}
					}
				}

				// GoogleMap keeps one long-click listener, so this replaces any set earlier,
				// including one from another alert task on the same map. Each stored polygon
				// containing the point opens its own dialog.
				_map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
					@Override
					public void onMapLongClick(LatLng point) {
						for (int i = 0; i < _polygonPointList.size(); i++) {
							if (Utilities.isPointInsidePolygon(_polygonPointList.get(i).LatLngList, point)) {
								String title = _polygonPointList.get(i).Title;
								// Declared final so the Share handler below can capture it as the
								// shared text.
								final String message = _polygonPointList.get(i).Message;
								AlertDialog.Builder dlgAlert = new AlertDialog.Builder(_context);

								dlgAlert.setMessage(title + "\n\n" + message);
								dlgAlert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
									}
								});
								dlgAlert.setPositiveButton("Share", new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int which) {

										GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {			 
											public void onSnapshotReady(Bitmap finalBitmap) {

												// From API 23 on, without the storage permission
												// this only asks for it and shares nothing; the user
												// has to press Share again after granting. The cast
												// requires _context to be an Activity.
												if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (ContextCompat.checkSelfPermission(_context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
														!= PackageManager.PERMISSION_GRANTED)) {
													ActivityCompat.requestPermissions((Activity)_context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

												}
												else {
													String fileName="";

													// The file name is the current epoch milliseconds
													// plus ".jpeg", so each share writes a new file.
													String fileLoc = String.valueOf(System.currentTimeMillis()) + ".jpeg";
													try (OutputStream outputStream = _context.openFileOutput(fileLoc, Context.MODE_WORLD_READABLE)) {
														finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
														outputStream.flush();
														// Set only after compress and flush succeed; either
														// catch resets it to "", which skips sharing.
														fileName = fileLoc;
													} catch (FileNotFoundException e) {
														Log.d("ImageCapture", "FileNotFoundException");
														Log.d("ImageCapture", e.getMessage());
														fileLoc = "";
														fileName="";
													} catch (IOException e) {
														Log.d("ImageCapture", "IOException");
														Log.d("ImageCapture", e.getMessage());
														fileLoc = "";
														fileName="";
													}

													// Resolves the bare name inside the app's files
													// directory, where openFileOutput wrote it.
													File file = _context.getFileStreamPath(fileName);

													if (!fileName.equals(""))
													{

														// The app's world-readable file itself is shared.
														Uri imageUri = Uri.fromFile(file);

														Intent share = new Intent(Intent.ACTION_SEND);
														// The alert summary travels as text alongside the
														// image stream, and the chooser lets the user pick
														// the target app.
														share.putExtra(Intent.EXTRA_TEXT, message);
														share.setType("text/plain");
														share.putExtra(Intent.EXTRA_STREAM, imageUri);
														_context.startActivity(Intent.createChooser(share, "Share")); 
													}
												}
											}
										};
										_map.snapshot(callback);
									}
								});
								dlgAlert.show();
							}
						}
					}
				});

				// A tap only shows the title with a hint; the details come from the long-press
				// dialog above.
				_map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
					@Override
					public void onMapClick(LatLng point) {
						for (int i = 0; i < _polygonPointList.size(); i++) {
							if (Utilities.isPointInsidePolygon(_polygonPointList.get(i).LatLngList, point)) {
								String title = _polygonPointList.get(i).Title;
								final String message = _polygonPointList.get(i).Message;
								Toast.makeText(_context, title + "\n Long press for details",
										Toast.LENGTH_LONG).show();	
							}
						}
					}
				});
			} catch(Exception ex) {
				// Shows the exception message with the line number of the top stack frame.
				Toast.makeText(_context, ex.getMessage() + " line: " + ex.getStackTrace()[0].getLineNumber(),
						Toast.LENGTH_LONG).show();
			}

		}
	}

	/**
	 * Captures the activity window's root view through its drawing cache and copies it into a new
	 * bitmap. It then writes a JPEG to external storage under a name built from Date.toString().
	 * The bitmap is returned whether or not the write succeeds, and write and close errors are
	 * swallowed.
	 */
	private Bitmap takeScreenShot() {

		String filePath = Environment.getExternalStorageDirectory().toString()
				+ "/" + new Date().toString();

		View v1 = ((Activity) _context).getWindow().getDecorView().getRootView();
		v1.setDrawingCacheEnabled(true);
		Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
		v1.setDrawingCacheEnabled(false);		

		File file = new File(filePath);

		OutputStream fout = null;

		try {
			fout = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fout);
			fout.flush();
		} catch (FileNotFoundException e) {

		} catch (IOException e) {
		} finally {
			try {
				fout.close();
			} catch (Exception e) {
			}
		}

		return bitmap;

	}

}
