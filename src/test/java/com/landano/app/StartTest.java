/*
 * These tests compare R.java against aapt's R.txt, then check what the first start leaves behind.
 * That includes two default cameras, one USB device row, English, the ffmpeg binary and four
 * pages. They also check that later starts through SplashActivity keep the stored cameras and USB
 * table. The remaining tests call Util's language helpers and WifiAdmin.createWifiInfo directly.
 * The setLanguage calls change the configuration of the shared test context in order, so each
 * check depends on the call before it.
 */
package com.landano.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.wifi.WifiConfiguration;

import com.landano.app.bean.DeviceFilterLX;
import com.landano.app.db.Camera;
import com.landano.app.util.Util;
import com.landano.app.util.WifiAdmin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The build's fixed resource ids, and the first start: splash, default cameras, USB device table, language. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** Every id aapt gave must be R.java's, and no R.java id without a resource may name another one. */
	@Test
	public void resourceIdsAreThoseOfRJava() throws Exception {
		Resources res = TestSupport.context().getResources();
		Map<String, Integer> aapt = new HashMap<>();
		// Lines read like "int string app_name 0x7f0b0001" and become the key "string/app_name";
		// Integer.decode reads the hex id. Lines beginning "int[]" fail the equals check and are
		// skipped.
		for (String line : Files.readAllLines(Paths.get("target/aapt/R.txt"))) {
			String[] f = line.split(" ");
			if (f[0].equals("int")) {
				aapt.put(f[1] + "/" + f[2], Integer.decode(f[3]));
			}
		}
		// Each nested class of R is one resource type, so R.string gives keys starting with
		// "string/".
		for (Class<?> type : R.class.getClasses()) {
			for (Field field : type.getFields()) {
				String key = type.getSimpleName() + "/" + field.getName();
				int id = field.getInt(null);
				if (aapt.containsKey(key)) {
					// Each matched key is removed, so whatever is left at the end exists in aapt
					// and not in R.java.
					assertEquals(key, (int) aapt.remove(key), id);
					// The id must also resolve back to the same name, prefixed with the package.
					assertEquals("com.landano.app:" + key, res.getResourceName(id));
				} else {
					try {
						// getResourceName runs before fail(), so an unused id throws
						// NotFoundException, which is caught. An id that does name a resource
						// reaches fail(), whose AssertionError is not caught.
						fail(key + " is taken by " + res.getResourceName(id));
					} catch (Resources.NotFoundException expected) {
						// an id of R.java with no resource
					}
				}
			}
		}
		assertEquals("resources missing from R.java", new HashMap<>(), aapt);
	}

	@Test
	public void firstStartSetsUpTheAppAndOpensMainActivity() throws Exception {
		MainActivity main = TestSupport.startApp();
		Context context = TestSupport.context();

		List<Camera> cameras = EvnotorApp.dbManager.selector(Camera.class).findAll();
		// The Wi-Fi camera is stored first with is_default 1, then the USB camera with 3.
		assertEquals(2, cameras.size());
		assertEquals(1, cameras.get(0).getIs_default());
		assertEquals(context.getString(R.string.default_camera_name), cameras.get(0).getName());
		assertEquals("http://192.168.1.1:8080/?action=stream", cameras.get(0).getUrl());
		assertEquals("WiFi_Evnotor", cameras.get(0).getSsid());
		assertEquals(3, cameras.get(1).getIs_default());
		assertEquals("USB Evnotor", cameras.get(1).getName());
		SharedPreferences list = context.getSharedPreferences("cameras_list", 0);
		// The ssid is also kept in "cameras_list" under the camera's name followed by "_ssid".
		assertEquals("WiFi_Evnotor", list.getString(cameras.get(0).getName() + "_ssid", ""));
		assertEquals("1", context.getSharedPreferences("setting", 0).getString("app_is_first", ""));

		List<DeviceFilterLX> devices = EvnotorApp.dbManager.selector(DeviceFilterLX.class).findAll();
		assertEquals(1, devices.size());
		assertEquals(7119, devices.get(0).getmVendorId());
		assertEquals("320x240,640x480,1280x720", devices.get(0).getmResolution());

		assertEquals("English", context.getSharedPreferences("language_sp", 0).getString("default_l_name", ""));
		File ffmpeg = new File(context.getFilesDir().getParent(), "ffmpeg");
		try (InputStream asset = context.getAssets().open("ffmpeg")) {
			// The ffmpeg asset is copied byte for byte next to the app's files folder.
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(ffmpeg.toPath()));
		}
		assertEquals(4, TestSupport.pager(main).getAdapter().getCount());

		// a later start keeps the cameras and does not reload the USB table
		devices.get(0).setmDefaultR(2);
		// The USB row changes from the 1 read from XML to 2; if a later start reloaded the table,
		// 1 would come back.
		EvnotorApp.dbManager.update(devices.get(0), "mDefaultR");
		// Each restart goes through SplashActivity, and the test waits up to 10 s for it to start
		// the next screen.
		TestSupport.nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get(), 10000);
		assertEquals(2, EvnotorApp.dbManager.selector(Camera.class).count());
		assertEquals(2, EvnotorApp.dbManager.selector(DeviceFilterLX.class).findFirst().getmDefaultR());

		// nor when the default camera was first stored under another name, as in another language
		Camera garden = new Camera();
		garden.setName("Garden");
		EvnotorApp.dbManager.save(garden);
		context.getSharedPreferences("setting", 0).edit().putString("default_camera_name", "Kamera").commit();
		list.edit().putString("Kamera_ssid", "WiFi_Evnotor").remove(cameras.get(0).getName() + "_ssid").commit();
		TestSupport.nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get(), 10000);
		assertEquals(3, EvnotorApp.dbManager.selector(Camera.class).count());
	}

	@Test
	public void languageNamesAndCodes() {
		assertEquals("简体中文", Util.ConvertLanguage("zh"));
		assertEquals("Deutsch", Util.ConvertLanguage("de"));
		// A code without its own entry, such as "fr", falls back to English.
		assertEquals("English", Util.ConvertLanguage("fr"));
		Context context = TestSupport.context();
		Util.setLanguage(context, "繁體中文");
		assertEquals(Locale.TRADITIONAL_CHINESE, context.getResources().getConfiguration().getLocales().get(0));
		// An empty name and an unknown name both leave the locale from the previous call
		// unchanged.
		Util.setLanguage(context, "");
		Util.setLanguage(context, "Klingon");
		assertEquals(Locale.TRADITIONAL_CHINESE, context.getResources().getConfiguration().getLocales().get(0));
		Util.setLanguage(context, "Deutsch");
		// After "Deutsch" the context's strings come from the German resources.
		assertEquals("Sprache", context.getString(R.string.more_language));
	}

	@Test
	public void wifiNetworksBySecurityType() {
		WifiAdmin admin = WifiAdmin.getInstance(TestSupport.context());
		// Type 1 is open: the SSID is quoted and no key management is used. Type 2 puts the quoted
		// key in wepKeys[0] with SHARED auth. Type 3 puts the quoted key in preSharedKey with
		// WPA_PSK.
		WifiConfiguration open = admin.createWifiInfo("Cam", "", 1, "wt");
		assertEquals("\"Cam\"", open.SSID);
		assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
		WifiConfiguration wep = admin.createWifiInfo("Cam", "12345", 2, "wt");
		assertEquals("\"12345\"", wep.wepKeys[0]);
		assertTrue(wep.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.SHARED));
		WifiConfiguration wpa = admin.createWifiInfo("Cam", "00000000", 3, "wt");
		assertEquals("\"00000000\"", wpa.preSharedKey);
		assertTrue(wpa.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
	}
}
