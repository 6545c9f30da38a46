/*
 * Robolectric tests of the map layers: NWS alert polygons, storm cells read from a dBase table,
 * lightning strikes and stations. They also test the Utilities distance, bearing, compass and
 * polygon rules those layers use. setUp pins the default zone to GMT-05:00, clears the static
 * MainActivity.map and serves a temporary folder; canned bodies are written with respond under
 * host-plus-path names, the same form serviceUrl appends to its base. feed, storm, dbf, lightning
 * and station build the payloads. Map tests wait with waitFor until background tasks have drawn,
 * then settle.
 */
package weather.android.stormalert;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static weather.android.stormalert.TestSupport.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.svcon.jdbf.DBFReader;
import com.svcon.jdbf.JDBFException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Alerts, storm tracks, lightning and stations on the map, and the rules they use. */
@RunWith(RobolectricTestRunner.class)
public class MapLayersTest {
	static final String FEED_URL = "https://alerts.weather.gov/cap/us.atom";
	static final String DBF_URL = "http://mesonet.agron.iastate.edu/data/gis/shape/4326/us/current_nexattr.dbf";
	static final String LIGHTNING = "api.weather.com/v3/wx/lightning/recent/local/5minute";
	/**
	 * A tornado-vortex cell with mesocyclone M1 and no hail, moving toward 270 degrees at speed
	 * 20.
	 */
	static final String A1 = storm(' ', "A1", "TBW", "TVS", "M1", "0", "27.95", "-82.0", "270", "20");

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	/**
	 * Saved so tearDown can restore the zone that setUp replaces.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
		// Static; cleared so waitFor cannot succeed on the previous test's map.
		MainActivity.map = null;
		serve(dir.getRoot());
		readyUser();
	}

	@After
	public void tearDown() {
		stopServing();
		// Static purchase list; cleared so a subscription does not leak into later tests.
		IabHelper.owned.clear();
		TimeZone.setDefault(zone);
	}

	@Test
	public void mapDrawsAlertsStormsAndStationsButNoLightningUnpaid() throws Exception {
		respond(dir.getRoot(), "alerts.weather.gov/cap/us.atom", feed());
		respond(dir.getRoot(), DBF_URL.substring(7), dbf(A1));
		respond(dir.getRoot(), LIGHTNING, lightning(1));
		respond(dir.getRoot(), "api.weather.gov/points", "{\"features\":[" + station("KTPA") + "," + station("KPIE") + "]}");
		prefs().edit().putBoolean("showStations", true).commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		// Three polygons: the two the alert feed yields (see
		// alertTapToastsLongPressDetailsAndShare) and one for storm A1.
		waitFor(() -> MainActivity.map != null && MainActivity.map.getPolygons().size() == 3
				&& titles(MainActivity.map).contains("KPIE"));
		settle(300);
		GoogleMap map = MainActivity.map;
		List<String> titles = titles(map);
		assertTrue(titles.containsAll(Arrays.asList("KTPA", "KPIE", "A1\nTornado")));
		// Lightning is served but must not be drawn without a subscription.
		assertFalse(titles.toString().contains("Lightning"));
		List<Integer> strokes = new ArrayList<>();
		map.getPolygons().forEach(p -> strokes.add(p.getStrokeColor()));
		// Red and yellow are getAlertColor's colours for Tornado Warning and Flood Watch;
		// 0xffff00ff equals Color.MAGENTA.
		assertTrue(strokes.containsAll(Arrays.asList(Color.RED, Color.YELLOW, 0xffff00ff)));
		assertEquals(1, map.getPolylines().size());
	}

	@Test
	public void lightningWithSubscriptionColouredByAgeAndNoStationsWhenOff() throws Exception {
		// Added before launch, so the subscription check passes when MainActivity queries
		// purchases.
		IabHelper.owned.add(new Purchase(Passport.SKU, "order-1", 1000L));
		// Four strikes 2, 8, 13 and 30 minutes old, one for each icon colour checked below.
		respond(dir.getRoot(), LIGHTNING, lightning(2, 8, 13, 30));
		respond(dir.getRoot(), "api.weather.gov/points", "{\"features\":[" + station("KTPA") + "]}");
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> MainActivity.map != null && MainActivity.map.getMarkers().size() == 5);
		settle(300);
		List<Integer> icons = new ArrayList<>();
		for (Marker m : MainActivity.map.getMarkers()) {
			// showStations is not set in this test, so the served station must not appear.
			assertNotEquals("KTPA", m.getTitle());
			if (m.getTitle().contains("Lightning")) {
				icons.add(m.getIcon().getResourceId());
			}
		}
		// Newest strike first: red, then yellow, blue and black as the strikes get older.
		assertEquals(Arrays.asList(R.drawable.flash_red, R.drawable.flash_yellow, R.drawable.flash_blue,
				R.drawable.flash_black), icons);
	}

	@Test
	public void alertTapToastsLongPressDetailsAndShare() throws Exception {
		respond(dir.getRoot(), "alerts.weather.gov/cap/us.atom", feed());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GoogleMap map = new GoogleMap(null);
		// Runs the alert task directly on a bare map, without MainActivity.
		new GetNWSAlertsXML(map, activity, TAMPA_LAT, TAMPA_LNG).execute(FEED_URL);
		// The task sets the click listener only after drawing, so waiting for it waits for the
		// task.
		waitFor(() -> map.getOnMapClickListener() != null);
		assertEquals(2, map.getPolygons().size());
		// Lies inside the first entry's square, latitude 27.9 to 28.0 and longitude -82.5 to
		// -82.4.
		map.getOnMapClickListener().onMapClick(new LatLng(27.95, -82.45));
		// The expiry 18:00 at -04:00 is 22:00 UTC, which shows as 5:00 PM in the GMT-05:00 zone
		// set in setUp.
		assertEquals("Tornado Warning\nExpires on: Sat, Jun 1, 5:00 PM\n Long press for details",
				ShadowToast.getTextOfLatestToast());
		// Latitude 20 is outside every polygon, so a long press there opens no dialog.
		map.getOnMapLongClickListener().onMapLongClick(new LatLng(20, -82.45));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		map.getOnMapLongClickListener().onMapLongClick(new LatLng(27.95, -82.45));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The details dialog ends with the entry's summary.
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith("\n\nFirst"));
		// The positive button shares the summary through a chooser wrapping ACTION_SEND.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(100);
		Intent chooser = started(activity);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("First", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void stormClassesEtaAndFilters() throws Exception {
		respond(dir.getRoot(), DBF_URL.substring(7), dbf(A1,
				storm(' ', "B2", "TBW", "NONE", "M2", "0", "28.2", "-82.46", "90", "20"),
				storm(' ', "C3", "TBW", "NONE", "NONE", "0", "29.03", "-82.46", "270", "20"),
				storm(' ', "D4", "JAX", "NONE", "NONE", "20", "28.25", "-82.46", "0", "0"),
				storm(' ', "E5", "TBW", "TVS", "M5", "20", "28.0", "-82.3", "90", "20"),
				storm(' ', "F6", "TBW", "TVS", "M6", "0", "28.0", "-82.3", "270", ""),
				storm('*', "G7", "TBW", "TVS", "M7", "0", "28.0", "-82.3", "270", "20")));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GoogleMap map = storms(activity);
		// G7 is marked deleted and F6 has an empty speed, so neither appears. The class follows
		// the columns: TVS gives Tornado, even with hail as in E5; meso alone gives Mesocyclone;
		// hail alone gives Hailstorm; none gives Storm.
		assertEquals(Arrays.asList("A1\nTornado", "B2\nMesocyclone", "C3\nStorm", "D4\nHailstorm", "E5\nTornado"), titles(map));
		List<Integer> icons = new ArrayList<>();
		List<String> eta = new ArrayList<>();
		for (Marker m : map.getMarkers()) {
			icons.add(m.getIcon().getResourceId());
			eta.add(m.getSnippet().split("Distance")[0]);
		}
		assertEquals(Arrays.asList(R.drawable.w_tornado, R.drawable.w_meso, R.drawable.w_storm, R.drawable.w_hail,
				R.drawable.w_tornado), icons);
		// E5, east of the user, moves west toward the user; A1, further east, moves east away; D4 stands still.
		assertEquals(Arrays.asList("", "", "", "", "ETA: 26 minutes\n"), eta);
		assertEquals(5, map.getPolygons().size());
		// Each drawn cell gets one polygon and one track line.
		assertEquals(5, map.getPolylines().size());

		// Filters keep only station KTBW, so D4 from JAX goes. With tornadoes hidden, the TVS
		// cells A1 and E5 show as Mesocyclone, and C3, which has no mesocyclone, no longer
		// appears.
		prefs().edit().putBoolean("filterStormTracks", true).putBoolean("closest_station_only", true)
				.putString("selected_station", "KTBW").putBoolean("showTornado", false).commit();
		assertEquals(Arrays.asList("A1\nMesocyclone", "B2\nMesocyclone", "E5\nMesocyclone"), titles(storms(activity)));
	}

	@Test
	public void dbfReaderTypesSkipsDeletedAndBadNumbers() throws Exception {
		DBFReader reader = new DBFReader(new ByteArrayInputStream(dbf(A1,
				storm('*', "G7", "TBW", "TVS", "M7", "0", "28.0", "-82.3", "270", "20"),
				storm(' ', "X", "TBW", "TVS", "M7", "0", "28.0", "-82.3", "2x0", "20"),
				storm(' ', "F6", "TBW", "TVS", "M6", "0", "28.0", "-82.3", "270", ""))));
		Object[] row = reader.nextRecord();
		// Character columns come back as String, numbers without decimals as Long, and numbers
		// with decimals as Double. The deleted G7 row is skipped without a read.
		assertEquals(Arrays.asList("A1", "TBW", 0L, 1.25, 40L, 270L, 20L, -82.0),
				Arrays.asList(row[1], row[2], row[7], row[9], row[10], row[14], row[15], row[17]));
		try {
			// The "2x0" in the N3 mover column makes this read throw JDBFException.
			reader.nextRecord();
			fail("bad number read");
		} catch (JDBFException expected) {
		}
		row = reader.nextRecord();
		assertEquals("F6", row[1]);
		// An empty numeric field reads as null, and the reader moves past the bad row.
		assertNull(row[15]);
		assertFalse(reader.hasNextRecord());
	}

	@Test
	public void distancesBearingsAndCompass() {
		double miles = Utilities.distFrom(TAMPA_LAT, TAMPA_LNG, 28.54, -81.38);
		// A point about 80 miles from Tampa; isInArea below treats 160 km as covering it and 80 km
		// as not.
		assertTrue(miles > 75 && miles < 85);
		assertTrue(Utilities.isInArea(TAMPA_LAT, TAMPA_LNG, 160000, 28.54, -81.38));
		assertFalse(Utilities.isInArea(TAMPA_LAT, TAMPA_LNG, 80000, 28.54, -81.38));
		assertEquals(90, Utilities.bearing(0, 0, 0, 1), 0.01);
		assertEquals(0, Utilities.bearing(27, -82, 28, -82), 0.01);
		assertEquals(270, Utilities.bearing(27, -82, 27, -83), 0.5);
		// 11/22.5 = 0.49 gives N, 12 gives 0.53 (NNE), 190 gives 8.44 (S) and 348 gives 15.47
		// (NNW), while 350 gives 15.56, which rounds to 16 and wraps to N.
		assertEquals(Arrays.asList("N", "N", "NNE", "NE", "S", "NNW", "N"), Arrays.asList(Utilities.headingToString2(0),
				Utilities.headingToString2(11), Utilities.headingToString2(12), Utilities.headingToString2(45),
				Utilities.headingToString2(190), Utilities.headingToString2(348), Utilities.headingToString2(350)));
		assertTrue(Utilities.checkSameDirection("E", "E") && Utilities.checkSameDirection("E", "ESE"));
		assertTrue(Utilities.checkSameDirection("N", "NNW") && Utilities.checkSameDirection("NNW", "N"));
		assertFalse(Utilities.checkSameDirection("N", "NE") || Utilities.checkSameDirection("E", "W"));
	}

	@Test
	public void pointInsidePolygon() {
		// A U open to the north: the notch between the arms is outside.
		List<LatLng> u = Arrays.asList(new LatLng(0, 0), new LatLng(0, 3), new LatLng(3, 3), new LatLng(3, 2),
				new LatLng(1, 2), new LatLng(1, 1), new LatLng(3, 1), new LatLng(3, 0));
		// In the base bar, latitude 0 to 1, under the notch.
		assertTrue(Utilities.isPointInsidePolygon(u, new LatLng(0.5, 1.5)));
		assertTrue(Utilities.isPointInsidePolygon(u, new LatLng(2, 2.5)));
		// Inside the notch between the arms, latitude 1 to 3 and longitude 1 to 2.
		assertFalse(Utilities.isPointInsidePolygon(u, new LatLng(2, 1.5)));
		assertFalse(Utilities.isPointInsidePolygon(u, new LatLng(-1, 1.5)));
	}

	private GoogleMap storms(Activity activity) {
		GoogleMap map = new GoogleMap(null);
		// A new map and task on each call, so the served table is read again with the current
		// preferences.
		GetStormTracksDBF task = new GetStormTracksDBF(map, activity, TAMPA_LAT, TAMPA_LNG);
		task.execute(DBF_URL);
		waitFor(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
		return map;
	}

	private static List<String> titles(GoogleMap map) {
		List<String> titles = new ArrayList<>();
		// Strips the "ID: " prefix so titles compare as bare ids.
		map.getMarkers().forEach(m -> titles.add(m.getTitle().replace("ID: ", "")));
		return titles;
	}

	private static String station(String id) {
		return "{\"geometry\":{\"coordinates\":[-82.5,27.9]},\"properties\":{\"stationIdentifier\":\"" + id
				+ "\",\"name\":\"" + id + "\"}}";
	}

	/** Strikes the given minutes ago, times in UTC as the service writes them. */
	private static String lightning(int... minutesAgo) {
		// No zone suffix in the text, and the default zone is GMT-05:00, so the code reading these
		// must treat them as UTC to get the ages right.
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuilder times = new StringBuilder(), ones = new StringBuilder();
		for (int m : minutesAgo) {
			times.append(times.length() == 0 ? "\"" : ",\"")
					.append(utc.format(new Date(System.currentTimeMillis() - m * 60000L))).append('"');
			ones.append(ones.length() == 0 ? "1" : ",1");
		}
		// Parallel arrays, one element per strike, all at 27.9, -82.4 with intensity and type 1.
		return "{\"lightning\":{\"intensity\":[" + ones + "],\"latitude\":[" + ones.toString().replace("1", "27.9")
				+ "],\"longitude\":[" + ones.toString().replace("1", "-82.4") + "],\"strikeTypeCode\":[" + ones
				+ "],\"detectedTimeUtc\":[" + times + "]}}";
	}

	private static String feed() {
		return "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:cap=\"urn:oasis:names:tc:emergency:cap:1.1\">"
				+ entry("Tornado Warning", "First", "27.9,-82.5 28.0,-82.5 28.0,-82.4 27.9,-82.4 27.9,-82.5")
				+ entry("Tornado Warning", "First", "27.0,-81.0 27.1,-81.0 27.1,-80.9 27.0,-81.0")
				+ entry("Flood Watch", "Empty", "")
				+ entry("Flood Watch", "Second", "26.0,-81.0 26.1,-81.0 26.1,-80.9 26.0,-81.0") + "</feed>";
	}

	private static String entry(String event, String summary, String polygon) {
		return "<entry><summary>" + summary + "</summary><cap:event>" + event
				+ "</cap:event><cap:expires>2030-06-01T18:00:00-0400</cap:expires><cap:polygon>" + polygon
				+ "</cap:polygon></entry>";
	}

	/** One row of the storm table: deleted flag, then the 18 columns GetStormTracksDBF reads. */
	private static String storm(char flag, String id, String station, String tvs, String meso, String hail,
			String lat, String lon, String mover, String speed) {
		// Eighteen comma-separated values after the flag character: hail is written into both hail
		// columns, and the fixed middle values match what dbfReaderTypesSkipsDeletedAndBadNumbers
		// expects.
		return flag + "1200," + id + "," + station + ",5,1200," + tvs + "," + meso + "," + hail + "," + hail
				+ ",1.25,40,55,3.5,12.5," + mover + "," + speed + "," + lat + "," + lon;
	}

	/** A dBase III table with the storm columns: type, length and decimals per field. */
	private static byte[] dbf(String... rows) {
		// Each spec is type letter, width and optional decimals: "N5.2" is numeric, width 5, two
		// decimals.
		String[] fields = "C12 C4 C3 N5 C4 C4 C4 N3 N3 N5.2 N3 N3 N5.1 N5.1 N3 N3 N8.4 N9.4".split(" ");
		int[] len = new int[fields.length];
		int recordLength = 1;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] header = new byte[32];
		// Version byte 3, a dBase III table without memo. The count is one byte, so at most 255
		// rows fit.
		header[0] = 3;
		header[4] = (byte) rows.length;
		// Here 33 + 32 × 18 = 609, written little-endian across bytes 8 and 9.
		int headerLength = 33 + 32 * fields.length;
		header[8] = (byte) headerLength;
		header[9] = (byte) (headerLength >> 8);
		for (int i = 0; i < fields.length; i++) {
			String[] f = fields[i].substring(1).split("\\.");
			len[i] = Integer.parseInt(f[0]);
			recordLength += len[i];
		}
		// One deletion-flag byte plus the field widths: 1 + 86 = 87. Only the low byte is written,
		// which holds while the total stays under 256.
		header[10] = (byte) recordLength;
		out.write(header, 0, 32);
		for (int i = 0; i < fields.length; i++) {
			byte[] d = new byte[32];
			// Field names F0 to F17 are written into the name bytes at the start of each
			// descriptor.
			System.arraycopy(("F" + i).getBytes(), 0, d, 0, ("F" + i).length());
			d[11] = (byte) fields[i].charAt(0);
			d[16] = (byte) len[i];
			// Decimal count from the digit after the dot; plain specs get 0.
			d[17] = (byte) (fields[i].contains(".") ? fields[i].charAt(fields[i].length() - 1) - '0' : 0);
			out.write(d, 0, 32);
		}
		// 0x0D ends the field descriptors.
		out.write(0x0D);
		for (String row : rows) {
			StringBuilder record = new StringBuilder().append(row.charAt(0));
			String[] values = row.substring(1).split(",", -1);
			for (int i = 0; i < fields.length; i++) {
				// Right-aligned and space-padded to the field width. A longer value would push
				// later fields out of place.
				record.append(String.format("%" + len[i] + "s", values[i]));
			}
			// Exactly recordLength bytes per row, matching the header.
			out.write(record.toString().getBytes(), 0, recordLength);
		}
		// 0x1A marks the end of the table data.
		out.write(0x1A);
		return out.toByteArray();
	}
}
