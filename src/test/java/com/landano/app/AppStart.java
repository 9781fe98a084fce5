/*
 * Drives one app start end to end. start() prepares storage and Wi-Fi through TestSupport, builds
 * the launcher activity from the package manager's launch intent, waits for the intent that
 * activity starts, and builds MainActivity from it before clicking each tab in turn. After every
 * step, shot() idles the main looper and saves the window as a numbered PNG. The shots counter is
 * the only state shared between calls, and it fixes the order of the files.
 */
package com.landano.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here (README): launches the manifest's launcher
 * activity with storage mounted and the phone on Wi-Fi, lets the splash run until MainActivity
 * opens, and writes a PNG of each screen it reaches to target/screens/. Not one of the tests: run
 * it with mvn -B test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	/**
	 * Counts the screenshots taken so far; shot() pre-increments it, so the first file is numbered
	 * 1 and the numbers follow the order of the steps.
	 */
	private int shots;

	@Test
	public void start() throws Exception {
		TestSupport.mediaDir();
		TestSupport.setWifi(true);
		// The launcher class is read from the package manager's launch intent, so the run starts
		// at whatever activity the manifest declares as launcher.
		Intent launch = TestSupport.context().getPackageManager().getLaunchIntentForPackage("com.landano.app");
		Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();
		shot(splash, "");
		// Waits, with a limit of 10000, for the splash to start its next activity; MainActivity is
		// then built from that same intent, so its extras carry over.
		Intent next = TestSupport.nextStarted(splash, 10000);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		int[] tabs = { R.id.tabCamera, R.id.tabPhoto, R.id.tabVideo, R.id.tabMore };
		String[] names = { "Camera", "Photos", "Videos", "More" };
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			// Idling runs what the tab click posted, so the new page is in place before the shot.
			shadowOf(Looper.getMainLooper()).idle();
			shot(main, " tab " + names[i]);
		}
	}

	private void shot(Activity activity, String what) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView().getRootView();
		// The bitmap has the laid-out window's size, so it relies on setup() having laid the
		// window out; createBitmap rejects a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// For example, the splash is shot 1 with an empty what and ends in its class name alone,
		// while the Photos tab becomes target/screens/3-MainActivity-tab-Photos.png.
		File file = new File("target/screens/" + (++shots) + "-" + activity.getClass().getSimpleName()
				+ what.replace(" ", "-") + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + activity.getClass().getSimpleName() + what + " -> " + file);
	}
}
