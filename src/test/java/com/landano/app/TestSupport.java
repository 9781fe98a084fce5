/*
 * Helpers that prepare the Robolectric host for app tests: mounted external storage, an active
 * Wi-Fi or mobile network, and a wait that advances the main looper alongside real time. startApp
 * chains them in order. It clears the WifiAdmin singleton, prepares storage and Wi-Fi, and builds
 * SplashActivity. It then waits for the intent the splash fires, checks that the intent targets
 * MainActivity, builds MainActivity from it and drains the work queued on the main thread. pager
 * and cameraList fetch views from the activity it returns.
 */
package com.landano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.landano.app.util.WifiAdmin;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** The host's part in the tests: storage, network, time, and starting the app from its launcher. */
final class TestSupport {
	private TestSupport() {
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * The storage state is set to mounted before the path is built, so code that checks the state
	 * sees usable storage; the folder itself is not created here.
	 */
	static File mediaDir() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return new File(Environment.getExternalStorageDirectory(), "WifiEvnotor");
	}

	/** Puts the phone on Wi-Fi (true) or on mobile data (false). */
	static void setWifi(boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		int type = wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
		// The network is reported as connected and available with subtype 0 in both cases; only
		// the network type differs.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
				true, NetworkInfo.State.CONNECTED));
	}

	/** Runs the main looper and real time together until the condition holds. */
	static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			// The deadline is checked before each pass. A condition that already holds returns at
			// once, and one that never holds fails with the description after about timeoutMs.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			// Each pass moves the main looper's clock forward 100 ms and runs whatever is due,
			// then sleeps 20 ms of real time so background threads can progress. A 1000 ms timeout
			// therefore allows at most about 50 passes.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for the activity to start another one, and returns that intent. */
	static Intent nextStarted(Activity activity, long timeoutMs) {
		final Intent[] next = new Intent[1];
		// Each call takes the next started intent off the shadow's queue, so the array keeps the
		// intent that ended the wait.
		waitFor("an activity to start", timeoutMs, () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Starts the app from its launcher, as a first start on Wi-Fi, and returns the MainActivity it opens. */
	static MainActivity startApp() {
		// each test is a new process: no Wi-Fi admin of an earlier one
		ReflectionHelpers.setStaticField(WifiAdmin.class, "instance", null);
		mediaDir();
		setWifi(true);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent main = nextStarted(splash, 10000);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		// Runs messages that were posted during setup, so the returned activity has settled.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static ViewPager pager(MainActivity activity) {
		return (ViewPager) activity.findViewById(R.id.vPager);
	}

	static ListView cameraList(MainActivity activity) {
		return (ListView) activity.findViewById(R.id.listCameras);
	}
}
