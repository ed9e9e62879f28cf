/*
 * Runs the app under Robolectric without a device. The launcher intent from the package manager
 * names the entry activity, which is built and taken through its start-up lifecycle, then fed a
 * single simulated location. The window is drawn into a bitmap the size of the decor view and
 * saved as PNG, and the path is printed so the caller can find it.
 */
package com.fendaren.gpsarea_free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command, no test: starts MainActivity from its launcher intent, hands it one GPS fix
 * (-Dlatitude, -Dlongitude) and writes a screenshot of the window to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class is resolved by name, so whatever activity the manifest declares as the entry
		// point is started; asSubclass fails at once if it is not an Activity.
		Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(
			Activity.class);
		// setup() runs create, start, postCreate and resume and makes the activity visible, so the
		// decor view has a size to draw.
		Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// When the system properties are absent, the default values given here are used.
		fix.setLatitude(Double.parseDouble(System.getProperty("latitude", "48.137154")));
		fix.setLongitude(Double.parseDouble(System.getProperty("longitude", "11.576124")));
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Runs the queued main-thread work so that the activity handles the fix before drawing.
		ShadowLooper.idleMainLooper();

		View window = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		// The map writes the location label while it draws, so the second frame shows it.
		window.draw(new Canvas(bitmap));
		window.draw(new Canvas(bitmap));
		// The path is relative to the working directory and made absolute for the printed message.
		File file = new File("target/screenshot.png").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + file);
	}
}
