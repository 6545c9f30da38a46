/*
 * Fetches each tile by filling the template's placeholders, redraws the image onto a transparent
 * bitmap with the paint's alpha set from the opacity, and returns it re-encoded as PNG at the
 * source size. Any exception, including an image that does not decode, yields NO_TILE.
 */
package weather.android.stormalert;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;

/**
 * Tiles from a URL template with {zoom}, {x} and {y}, drawn at the given opacity in percent. An
 * empty template or a failed download gives no tile.
 */
public class TranslucentUrlTileProvider implements TileProvider {
	private final String urlTemplate;
	private final int opacity;

	public TranslucentUrlTileProvider(String urlTemplate, int opacityPercent) {
		this.urlTemplate = urlTemplate;
		this.opacity = opacityPercent;
	}

	@Override
	public Tile getTile(int x, int y, int zoom) {
		if (urlTemplate.isEmpty()) {
			return NO_TILE;
		}
		try {
			String url = urlTemplate.replace("{zoom}", String.valueOf(zoom))
					.replace("{x}", String.valueOf(x)).replace("{y}", String.valueOf(y));
			byte[] data = Utilities.readUrl(url);
			// decodeByteArray returns null for undecodable data, so the next line throws and
			// NO_TILE follows.
			Bitmap source = BitmapFactory.decodeByteArray(data, 0, data.length);
			Bitmap translucent = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
			Paint paint = new Paint();
			// Integer division: 50 percent gives 127, and 100 gives 255.
			paint.setAlpha(opacity * 255 / 100);
			new Canvas(translucent).drawBitmap(source, 0, 0, paint);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// PNG keeps the alpha channel; the quality argument is ignored for PNG.
			translucent.compress(Bitmap.CompressFormat.PNG, 100, out);
			return new Tile(source.getWidth(), source.getHeight(), out.toByteArray());
		} catch (Exception e) {
			return NO_TILE;
		}
	}
}
