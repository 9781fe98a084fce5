package com.landano.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.landano.app.bean.DeviceFilterLX;
import com.landano.app.db.Camera;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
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
		for (String line : Files.readAllLines(Paths.get("target/aapt/R.txt"))) {
			String[] f = line.split(" ");
			if (f[0].equals("int")) {
				aapt.put(f[1] + "/" + f[2], Integer.decode(f[3]));
			}
		}
		for (Class<?> type : R.class.getClasses()) {
			for (Field field : type.getFields()) {
				String key = type.getSimpleName() + "/" + field.getName();
				int id = field.getInt(null);
				if (aapt.containsKey(key)) {
					assertEquals(key, (int) aapt.remove(key), id);
					assertEquals("com.landano.app:" + key, res.getResourceName(id));
				} else {
					try {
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
		assertEquals(2, cameras.size());
		assertEquals(1, cameras.get(0).getIs_default());
		assertEquals(context.getString(R.string.default_camera_name), cameras.get(0).getName());
		assertEquals("http://192.168.1.1:8080/?action=stream", cameras.get(0).getUrl());
		assertEquals("WiFi_Evnotor", cameras.get(0).getSsid());
		assertEquals(3, cameras.get(1).getIs_default());
		assertEquals("USB Evnotor", cameras.get(1).getName());
		SharedPreferences list = context.getSharedPreferences("cameras_list", 0);
		assertEquals("WiFi_Evnotor", list.getString(cameras.get(0).getName() + "_ssid", ""));
		assertEquals("1", context.getSharedPreferences("setting", 0).getString("app_is_first", ""));

		List<DeviceFilterLX> devices = EvnotorApp.dbManager.selector(DeviceFilterLX.class).findAll();
		assertEquals(1, devices.size());
		assertEquals(7119, devices.get(0).getmVendorId());
		assertEquals("320x240,640x480,1280x720", devices.get(0).getmResolution());

		assertEquals("English", context.getSharedPreferences("language_sp", 0).getString("default_l_name", ""));
		File ffmpeg = new File(context.getFilesDir().getParent(), "ffmpeg");
		try (InputStream asset = context.getAssets().open("ffmpeg")) {
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(ffmpeg.toPath()));
		}
		assertEquals(4, TestSupport.pager(main).getAdapter().getCount());

		// a later start keeps the cameras and does not reload the USB table
		devices.get(0).setmDefaultR(2);
		EvnotorApp.dbManager.update(devices.get(0), "mDefaultR");
		TestSupport.nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get(), 10000);
		assertEquals(2, EvnotorApp.dbManager.selector(Camera.class).count());
		assertEquals(2, EvnotorApp.dbManager.selector(DeviceFilterLX.class).findFirst().getmDefaultR());
	}
}
