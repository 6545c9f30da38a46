/*
 * Launches MainActivity under Robolectric and checks the weather map once it is ready. The checks
 * cover its marker and circles, radar frames and legend, map type and traffic, tile providers, the
 * share chooser and the layers screen. The app downloads replies from files written under the
 * temporary folder: setUp passes that folder to TestSupport.serve and tearDown stops serving. A
 * test can write or delete files there, or stop serving early, to change what the app gets.
 * MainActivity.map and MapsFragment.map are static and outlive a test, so launch clears both
 * before it builds the activity.
 */
package weather.android.stormalert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The weather map inside MainActivity, its share button and its layers screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapsFragmentTest {
	/**
	 * Gives each test a new, empty folder, so replies written by one test never reach another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		TestSupport.serve(folder.getRoot());
		TestSupport.readyUser();
	}

	@After
	public void tearDown() {
		// Also called partway through the ridge test, where it makes the next tile download fail.
		TestSupport.stopServing();
	}

	/** MainActivity as the user opens it, once its map is ready. */
	private static MainActivity launch() {
		// Without these resets, waitFor would pass at once on a map left by an earlier test
		// instead of this activity's map.
		MainActivity.map = null;
		MapsFragment.map = null;
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Polls until the map-ready callback has stored the new map in the static field.
		TestSupport.waitFor(() -> MainActivity.map != null);
		return activity;
	}

	private static MapsFragment fragment(MainActivity activity) {
		// Right after launch the map screen holds R.id.container, so the cast holds; after a
		// drawer change it would be a different screen.
		return (MapsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** The ten radar frames: the overlays after the SPC (and any dark) overlays. */
	private static List<TileOverlay> frames() {
		// The ten frames are always the last overlays: with 11 overlays this is subList(1, 11),
		// and in the dark map with 13 it is subList(3, 13).
		List<TileOverlay> all = MainActivity.map.getTileOverlays();
		return all.subList(all.size() - 10, all.size());
	}

	/** Which radar frames are visible, e.g. "1000000000". */
	private static String shown() {
		StringBuilder s = new StringBuilder();
		for (TileOverlay o : frames()) {
			// Index 0 is the newest frame, so "1000000000" means only the latest radar is showing.
			s.append(o.isVisible() ? '1' : '0');
		}
		return s.toString();
	}

	private static int legendRes(MainActivity activity) {
		ImageView legend = activity.findViewById(R.id.radarLegendView);
		// Fails on a hidden legend before reading the drawable, so a stale image on a hidden view
		// cannot pass.
		assertEquals(View.VISIBLE, legend.getVisibility());
		return shadowOf(legend.getDrawable()).getCreatedFromResId();
	}

	private static byte[] png(int argb) {
		// A 4 x 4 bitmap with every pixel set to argb; PNG is lossless, so a decoder gets the same
		// colour back, and the tile width check of 4 relies on this size.
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(argb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static int visibility(MainActivity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	@Test
	public void defaultMapShowsMarkerCirclesClosestStationRadarAndLegend() throws Exception {
		// The marker title joins these two values with a degree sign: "72" and "Sunny" give "72°
		// Sunny".
		TestSupport.prefs().edit().putString("currentLocationTempString", "72")
				.putString("currentLocationSummary", "Sunny").commit();
		MainActivity activity = launch();
		GoogleMap map = MainActivity.map;
		assertTrue(map == MapsFragment.map);

		Marker marker = map.getMarkers().get(0);
		assertEquals("72\u00b0 Sunny", marker.getTitle());
		assertEquals("Tampa, FL", marker.getSnippet());
		assertEquals(TestSupport.TAMPA_LAT, marker.getPosition().latitude, 1e-9);

		double[] radii = new double[5];
		for (int i = 0; i < 5; i++) {
			radii[i] = map.getCircles().get(i).getRadius();
		}
		// Radii are in metres (8, 16, 32, 48 and 80 km), in the order the circles were added.
		assertArrayEquals(new double[] {8000, 16000, 32000, 48000, 80000}, radii, 0);
		assertEquals(5, map.getCircles().size());

		assertEquals("KTBW", TestSupport.prefs().getString("selected_station", ""));
		assertEquals("FL", TestSupport.prefs().getString("selected_state", ""));
		assertEquals("WSR-88D", TestSupport.prefs().getString("station_type", ""));

		// The SPC outlook and ten radar frames, the newest showing.
		assertEquals(11, map.getTileOverlays().size());
		// Overlay 0 is the SPC outlook; the radar frames follow it.
		assertTrue(map.getTileOverlays().get(0).getTileProvider() instanceof TranslucentUrlTileProvider);
		assertEquals("1000000000", shown());
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
		assertTrue(!map.isTrafficEnabled());
		// The default radar product uses the n0q legend, and its looping frames show the play
		// button.
		assertEquals(R.drawable.n0q, legendRes(activity));
		assertEquals(View.VISIBLE, visibility(activity, R.id.map_play_button));
		assertEquals(View.GONE, visibility(activity, R.id.map_stop_button));

		// The info window shows the marker's title and snippet.
		View window = map.getInfoWindowAdapter().getInfoContents(marker);
		assertEquals("72\u00b0 Sunny", ((TextView) window.findViewById(R.id.title)).getText().toString());
		assertEquals("Tampa, FL", ((TextView) window.findViewById(R.id.snippet)).getText().toString());

		// The circle settings: none when hidden, no 80 km one without the lightning perimeter.
		MapsFragment fragment = fragment(activity);
		// A separate map built with null receives only the circles from the calls below, so its
		// count isolates them from the activity's map.
		GoogleMap other = new GoogleMap(null);
		// Without the lightning perimeter the 80000 m circle is dropped, which leaves four circles
		// ending at 48000.
		TestSupport.prefs().edit().putBoolean("hideLightningPerimeter", true).commit();
		List<Circle> four = fragment.SetLocationCircles(1, 2, other);
		assertEquals(4, four.size());
		assertEquals(48000, four.get(3).getRadius(), 0);
		// With hideCircles set, nothing is added: the other map still holds just the four circles
		// from the first call.
		TestSupport.prefs().edit().putBoolean("hideCircles", true).commit();
		assertTrue(fragment.SetLocationCircles(1, 2, other).isEmpty());
		assertEquals(4, other.getCircles().size());
	}

	@Test
	public void playStepsBackOneFrameASecondAndStopShowsTheLatest() {
		MainActivity activity = launch();
		View play = activity.findViewById(R.id.map_play_button);
		View stop = activity.findViewById(R.id.map_stop_button);

		// Pressing play shows every frame first ("1111111111"), before the first one-second step.
		play.performClick();
		assertEquals(View.GONE, play.getVisibility());
		assertEquals(View.VISIBLE, stop.getVisibility());
		assertEquals(View.VISIBLE, visibility(activity, R.id.map_time));
		assertEquals("1111111111", shown());
		// Each second one frame is shown, starting at the oldest (index 9) and moving toward index
		// 0. After the newest it wraps back to index 9, so eleven steps cover a full cycle and one
		// wrap.
		String[] expected = {"0000000001", "0000000010", "0000000100", "0000001000", "0000010000",
				"0000100000", "0001000000", "0010000000", "0100000000", "1000000000", "0000000001"};
		for (String frame : expected) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals(frame, shown());
		}

		stop.performClick();
		assertEquals(View.GONE, stop.getVisibility());
		assertEquals(View.VISIBLE, play.getVisibility());
		assertEquals(View.GONE, visibility(activity, R.id.map_time));
		assertEquals("1000000000", shown());
		// After stop, three more seconds change nothing, so no step is still queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("1000000000", shown());

		// Leaving the map while the radar plays ends the loop with the fragment.
		play.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Drawer position 4 replaces the map screen while the loop runs; the frames captured
		// afterwards must stay frozen.
		activity.onNavigationDrawerItemSelected(4);
		shadowOf(Looper.getMainLooper()).idle();
		String left = shown();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(left, shown());
	}

	@Test
	public void ridgeProductHybridAndTrafficWithTranslucentStationTiles() throws Exception {
		// The one served ridge tile for station TBW with product N0U is solid opaque red, so any
		// alpha seen later comes from the opacity setting.
		TestSupport.respond(folder.getRoot(), "mesonet.agron.iastate.edu/cache/tile.py/1.0.0/ridge::TBW-N0U-0",
				png(0xFFFF0000));
		// Opacity 50 should give alpha about 255 * 50 / 100 = 127. In these tests mapType "1"
		// gives a hybrid map and setTraffic "1" turns traffic on.
		TestSupport.prefs().edit().putString("radarProduct", "N0U").putString("radarOpacity", "50")
				.putString("mapType", "1").putString("setTraffic", "1").commit();
		MainActivity activity = launch();
		GoogleMap map = MainActivity.map;

		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
		assertTrue(map.isTrafficEnabled());
		// A ridge product has a single frame, so neither play nor stop is shown.
		assertEquals(View.GONE, visibility(activity, R.id.map_play_button));
		assertEquals(View.GONE, visibility(activity, R.id.map_stop_button));
		assertEquals(R.drawable.n0u, legendRes(activity));
		assertEquals("1000000000", shown());

		// The one frame is the closest station's (K dropped), drawn at half opacity.
		Tile tile = frames().get(0).getTileProvider().getTile(1, 2, 3);
		assertNotNull(tile.data);
		assertEquals(4, tile.width);
		Bitmap drawn = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
		int pixel = drawn.getPixel(1, 1);
		// Alpha 127 with a tolerance of 1; red stays near 255, with a tolerance of 2 to absorb
		// rounding when the alpha is applied.
		assertEquals(127, pixel >>> 24, 1);
		assertEquals(0xFF, (pixel >> 16) & 0xFF, 2);
		// The other frames have no template and no tile.
		for (TileOverlay frame : frames().subList(1, 10)) {
			assertTrue(frame.getTileProvider().getTile(1, 2, 3) == TileProvider.NO_TILE);
		}
		// A failed download gives no tile.
		assertTrue(frames().get(0).getTileProvider().getTile(1, 2, 3) != TileProvider.NO_TILE);
		TestSupport.stopServing();
		assertTrue(frames().get(0).getTileProvider().getTile(1, 2, 3) == TileProvider.NO_TILE);
	}

	@Test
	public void darkMapHasCachedCartoTilesAndNoTraffic() throws Exception {
		byte[] dark = png(0xFF202020);
		// The served dark tile is a solid dark grey PNG; the assertions show that mapType "2"
		// gives MAP_TYPE_NONE with traffic off, even though setTraffic is "1".
		TestSupport.respond(folder.getRoot(), "a.basemaps.cartocdn.com/dark_nolabels", dark);
		TestSupport.prefs().edit().putString("mapType", "2").putString("setTraffic", "1").commit();
		launch();
		GoogleMap map = MainActivity.map;

		assertEquals(GoogleMap.MAP_TYPE_NONE, map.getMapType());
		assertTrue(!map.isTrafficEnabled());
		// Three overlays sit before the ten frames: overlay 0, then the two Carto caching layers
		// at indices 1 and 2.
		assertEquals(13, map.getTileOverlays().size());
		TileProvider noLabels = map.getTileOverlays().get(1).getTileProvider();
		assertTrue(noLabels instanceof CachingUrlTileProvider);
		assertTrue(map.getTileOverlays().get(2).getTileProvider() instanceof CachingUrlTileProvider);

		Tile first = noLabels.getTile(3, 4, 5);
		assertArrayEquals(dark, first.data);
		// The caching provider reports a width of 256 even though the served image is 4 x 4.
		assertEquals(256, first.width);
		// With the reply deleted, the same tile must come from the cache; a different tile, never
		// fetched before, has no data.
		new File(folder.getRoot(), "a.basemaps.cartocdn.com/dark_nolabels").delete();
		assertArrayEquals(dark, noLabels.getTile(3, 4, 5).data);
		assertNull(noLabels.getTile(3, 4, 6).data);
	}

	@Test
	public void shareButtonSendsTheMapSnapshotThroughAChooser() throws Exception {
		MainActivity activity = launch();
		activity.findViewById(R.id.map_share_button).performClick();
		// The snapshot and chooser are started asynchronously, so the test polls until an activity
		// start has been recorded.
		TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

		Intent chooser = TestSupport.started(activity);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The stream is the map's snapshot, saved as a JPEG.
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		Bitmap image = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(stream));
		View mapView = activity.findViewById(R.id.map);
		// The JPEG width equals the map view's width, or 1 when the view has no width here,
		// because a Bitmap cannot be 0 pixels wide.
		assertEquals(Math.max(1, mapView.getWidth()), image.getWidth());
	}

	@Test
	public void layerButtonOpensMapPreferencesWithEveryMapKey() {
		MainActivity activity = launch();
		activity.findViewById(R.id.map_layer_button).performClick();

		Intent next = TestSupport.started(activity);
		assertEquals(MapPreferencesActivity.class.getName(), next.getComponent().getClassName());
		// Opening the layers screen also finishes the main activity.
		assertTrue(activity.isFinishing());

		// Builds the activity from the recorded intent, so it starts the way the app started it.
		MapPreferencesActivity layers = Robolectric.buildActivity(MapPreferencesActivity.class, next).setup().get();
		for (String key : new String[] {"mapType", "setTraffic", "radarOverlay", "radarProduct", "radarOpacity",
				"spcOverlay", "spcOpacity", "showAlerts", "showStormTracks", "showTornado", "showMeso", "showHail",
				"showThunderstorm", "filterStormTracks", "closest_station_only", "showLightningOnMap",
				"showStations"}) {
			// The key is the failure message, so a missing preference is named.
			assertNotNull(key, layers.findPreference(key));
		}
	}
}
