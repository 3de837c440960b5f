package com.tallelin.smartcoach;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): the replacement server on 127.0.0.1, then each launcher activity of the
 * manifest run in Robolectric, its host, as a user starts it; a picture of each screen is written
 * to target/start/. It fills in nothing and clicks nothing. Run only on its own (-Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		// Started before any activity, so the calls an activity makes as it starts find the server
		// running.
		TestSupport.startServer();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		File dir = new File("target/start");
		dir.mkdirs();
		for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
			// asSubclass throws ClassCastException for a launcher entry that is not an Activity.
			Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
			// setup() runs create, start and resume; visible() attaches the window so the decor
			// view gets a size to draw.
			Activity activity = Robolectric.buildActivity(type, new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup().visible().get();
			for (int i = 0; i < 50; i++) { // let the server's first replies arrive, as on a device
				ShadowLooper.idleMainLooper();
				Thread.sleep(20);
			}
			View screen = activity.getWindow().getDecorView();
			// The size comes from the laid-out decor view; createBitmap throws when either side is
			// 0.
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			File picture = new File(dir, type.getSimpleName() + ".png");
			try (FileOutputStream out = new FileOutputStream(picture)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("SmartCoach started " + type.getSimpleName() + "; its screen: " + picture.getAbsolutePath());
		}
	}
}
