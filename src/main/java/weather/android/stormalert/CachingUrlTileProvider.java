/*
 * Serves map tiles for a URL supplied by the subclass, keeping each download as a file in the
 * cache folder's tiles directory, named by the hex of the URL's hashCode. getTile reads that file
 * when it exists, otherwise downloads and writes it, and wraps the bytes in a Tile of the size
 * given to the constructor. Any exception yields NO_TILE.
 */
package weather.android.stormalert;

import android.content.Context;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Tiles from getTileUrl, each downloaded once and then read from the cache folder.
 */
public abstract class CachingUrlTileProvider implements TileProvider {
	private final Context context;
	private final int width;
	private final int height;

	public CachingUrlTileProvider(Context context, int width, int height) {
		this.context = context;
		this.width = width;
		this.height = height;
	}

	public abstract String getTileUrl(int x, int y, int z);

	@Override
	public Tile getTile(int x, int y, int zoom) {
		String url = getTileUrl(x, y, zoom);
		File cached = new File(new File(context.getCacheDir(), "tiles"), Integer.toHexString(url.hashCode()) + ".png");
		try {
			byte[] data;
			if (cached.exists()) {
				// The file length sets the buffer size, and the loop repeats because read may
				// return fewer bytes than asked.
				data = new byte[(int) cached.length()];
				FileInputStream in = new FileInputStream(cached);
				try {
					int read = 0;
					while (read < data.length) {
						read += in.read(data, read, data.length - read);
					}
				} finally {
					in.close();
				}
			} else {
				data = Utilities.readUrl(url);
				// The tiles folder may not exist before the first download.
				cached.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(cached);
				try {
					out.write(data);
				} finally {
					out.close();
				}
			}
			return new Tile(width, height, data);
		} catch (Exception e) {
			return NO_TILE;
		}
	}

	public TileOverlayOptions createTileOverlayOptions() {
		return new TileOverlayOptions().tileProvider(this);
	}
}
