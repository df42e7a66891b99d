/*
 * Launches the app the way a home screen does and saves a picture of the result. It finds the
 * activity that answers the main launcher intent for this package, then builds it with Robolectric
 * and runs it to resumed. A local site server listens meanwhile on the port from
 * InternetConsole.SITE_ADDRESS. The decor view is drawn into a PNG and the server is then stopped.
 */
package com.evsanex.weixinfake.billions;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import site.SiteServer;

/**
 * Starts the app as a phone's home screen would: the manifest's launcher activity, run to resumed,
 * against the site server stand-in, with a picture of its window written to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		SiteServer server = Site.start();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Takes the first matching activity; if the manifest declares no launcher activity, the
		// list is empty and get(0) throws.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
		// Makes the intent explicit, so the activity receives the same intent a launcher would
		// send it.
		launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		// setup() runs create, start, postCreate, resume and visible in order, so the window has
		// been laid out afterwards.
		Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
		View window = activity.getWindow().getDecorView();
		// The bitmap takes the laid-out size of the decor view; a zero width or height would make
		// createBitmap throw.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		// Native graphics mode, set on the class, makes this draw real pixels.
		window.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		server.stop();
		System.out.println("Started " + info.activityInfo.name + ", picture in target/start.png");
	}
}
