/*
 * Walks a first launch of the app from the main screen, using the sample response files in
 * stubs/services with location permission and a GPS fix set. Each screen that finishes is followed
 * into the one it started. For each screen where the walk rests, it prints the visible text and
 * saves a PNG render under target, once before and once after the accept button is clicked. The
 * finally block stops the server even when a step fails.
 */
package weather.android.stormalert;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a new user would, on the services stand-in's sample files: prints what each
 * screen shows and writes target/screen.png (the first screen) and target/main-screen.png (the
 * main screen after the terms are accepted). Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		TestSupport.serve(new File("stubs/services"));
		TestSupport.grantLocation();
		TestSupport.setDeviceLocation(TestSupport.TAMPA_LAT, TestSupport.TAMPA_LNG);
		try {
			Activity first = follow(Robolectric.buildActivity(MainActivity.class).setup().get());
			show(first, "screen.png");
			first.findViewById(R.id.accept_button).performClick();
			show(follow(first), "main-screen.png");
		} finally {
			TestSupport.stopServing();
		}
	}

	/** Follows the activities each screen starts while finishing, as the system would. */
	private static Activity follow(Activity activity) throws Exception {
		// Takes at most six hops, each waiting 1.5 seconds for background work; it moves on only
		// when the current screen has both started another and is finishing, so a screen that
		// stays open ends the walk.
		for (int hops = 0; hops < 6; hops++) {
			TestSupport.settle(1500);
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next == null || !activity.isFinishing()) {
				break;
			}
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			activity = Robolectric.buildActivity(type, next).setup().get();
		}
		return activity;
	}

	private static void show(Activity activity, String fileName) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
		print(root);
		// Draws the decor view at its laid-out size into an ARGB bitmap; PNG is lossless, so the
		// quality argument of 100 has no effect.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target", fileName);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("-> " + file.getPath());
	}

	private static void print(View view) {
		// A view that is not visible is skipped along with all of its children, so hidden text
		// never prints.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
