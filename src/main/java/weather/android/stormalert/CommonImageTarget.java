/*
 * Receives a Picasso load and sets the bitmap, wrapped with the context's resources for display
 * density, as the view's background.
 */
package weather.android.stormalert;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * A Picasso target that sets the loaded image as a view's background.
 */
public class CommonImageTarget implements Target {
	private final View view;
	private final Context context;

	public CommonImageTarget(View view, Context context) {
		this.view = view;
		this.context = context;
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
		view.setBackground(new BitmapDrawable(context.getResources(), bitmap));
	}

	@Override
	public void onBitmapFailed(Exception e, Drawable errorDrawable) {
		// A failure is only logged under the image tag; the view keeps its current background.
		Utilities.logExceptions(context, e, "image");
	}

	/**
	 * No placeholder is shown while loading.
	 */
	@Override
	public void onPrepareLoad(Drawable placeHolderDrawable) {
	}
}
