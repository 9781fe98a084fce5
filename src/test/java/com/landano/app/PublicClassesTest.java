/*
 * These Robolectric tests, with native graphics, cover four classes. FileData pages media files,
 * and is checked on files the test creates. CameraDao is checked with a store, query and delete
 * round trip. PicView is drawn into an 800 x 600 bitmap, and its fit, zoom and rotation are read
 * from pixels at chosen points. DeviceFilterLX is read from the app's XML filter and matched
 * against UsbDevice objects built by device().
 */
package com.landano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import com.landano.app.bean.DeviceFilterLX;
import com.landano.app.db.Camera;
import com.landano.app.db.CameraDao;
import com.landano.app.service.FileData;
import com.landano.app.widget.PicView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.xmlpull.v1.XmlPullParser;

/** Public classes that nothing in the app calls: FileData, CameraDao, PicView, DeviceFilterLX.matches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublicClassesTest {

	@Test
	public void fileDataPagesTheFilesOfAType() throws Exception {
		File media = TestSupport.mediaDir();
		// Of these six files, only the three MP4s directly in camera folders should be paged. The
		// jpg and the MP4s under temp and audio must be skipped, so pages of 2 and 2 yield 2 and
		// then 1.
		for (String name : new String[] { "Cam-A/1.MP4", "Cam-A/2.MP4", "Cam-B/3.MP4", "Cam-B/4.jpg", "Cam-B/temp/5.MP4",
				"Cam-B/audio/6.MP4" }) {
			File file = new File(media, name);
			file.getParentFile().mkdirs();
			file.createNewFile();
		}
		List<String> paths = new ArrayList<>();
		FileData reused = new FileData("/WifiEvnotor/", ".MP4");
		// fileMap(start, count) returns up to count entries from position start: (0, 2) gives two,
		// and (2, 2) gives the one that remains.
		List<Map<String, Object>> first = reused.fileMap(0, 2);
		List<Map<String, Object>> second = new FileData("/WifiEvnotor/", ".MP4").fileMap(2, 2);
		assertEquals(2, first.size());
		assertEquals(1, second.size());
		// A second page from the reused instance equals one from a fresh instance, so paging does
		// not depend on earlier calls.
		assertEquals(second, reused.fileMap(2, 2));
		for (Map<String, Object> file : first) {
			paths.add((String) file.get("path"));
		}
		paths.add((String) second.get(0).get("path"));
		for (String name : new String[] { "1", "2", "3" }) {
			// Each of 1, 2 and 3 appears once across both pages, with no loss or overlap; the
			// order is not fixed.
			assertEquals(name, 1, paths.stream().filter(p -> p.endsWith("/" + name + ".MP4")).count());
		}
		Map<String, Object> entry = second.get(0);
		// The title is "From: " followed by the name of the file's parent folder.
		assertEquals("From: " + new File((String) entry.get("path")).getParentFile().getName(), entry.get("title"));
		assertEquals(R.drawable.video, entry.get("img"));
		// A folder that does not exist gives an empty list.
		assertTrue(new FileData("/WifiEvnotor/none/", ".MP4").fileMap(0, 10).isEmpty());
	}

	@Test
	public void cameraDaoStoresQueriesAndDeletes() {
		CameraDao dao = new CameraDao(TestSupport.context());
		Camera camera = new Camera();
		camera.setName("Gate");
		camera.setUrl("http://127.0.0.1/gate");
		camera.setSsid("GateAP");
		camera.setPassword("secret");
		List<Camera> cameras = new ArrayList<>();
		cameras.add(camera);
		dao.add(cameras);
		// query(0, "") returns the one stored camera with every field kept.
		List<Camera> stored = dao.query(0, "");
		assertEquals(1, stored.size());
		assertEquals("Gate", stored.get(0).getName());
		assertEquals("http://127.0.0.1/gate", stored.get(0).getUrl());
		assertEquals("GateAP", stored.get(0).getSsid());
		assertEquals("secret", stored.get(0).getPassword());
		dao.deleteAll();
		assertTrue(dao.query(0, "").isEmpty());
		dao.closeDB();
	}

	private static int[] pixels(PicView view, int... points) {
		// The canvas matches the 800 x 600 layout, so pixel positions are view coordinates.
		Bitmap out = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(out));
		int[] colors = new int[points.length / 2];
		for (int i = 0; i < colors.length; i++) {
			// points holds x,y pairs, and colors[i] is the pixel at pair i.
			colors[i] = out.getPixel(points[2 * i], points[2 * i + 1]);
		}
		return colors;
	}

	@Test
	public void picViewFitsZoomsAndRotates() {
		PicView view = new PicView(TestSupport.context());
		view.layout(0, 0, 800, 600);
		// configAfterLoading comes after layout so the view knows its 800 x 600 size.
		view.configAfterLoading();
		Bitmap picture = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		// This draw takes a Bitmap, so it loads the picture into the view; drawing onto a Canvas
		// is left to pixels().
		view.draw(picture);
		// 1920 x 1080 fits as 800 x 450: rows 75 to 525
		int[] fit = pixels(view, 400, 60, 400, 90, 10, 300);
		assertEquals(Color.WHITE, fit[0]);
		assertEquals(Color.RED, fit[1]);
		assertEquals(Color.RED, fit[2]);
		view.zoom(2f);
		// At twice the zoom the picture is 900 high, which covers y 60.
		assertEquals(Color.RED, pixels(view, 400, 60)[0]);
		// a quarter turn fits the picture on its side: 600 high, 337 wide, about x = 400
		view.rotate(90);
		int[] turned = pixels(view, 400, 10, 100, 300, 700, 300);
		// The picture is 1080 / 3.2 ≈ 337 wide, from about x 231 to x 568. So x 400 is red while x
		// 100 and x 700 are white.
		assertEquals(Color.RED, turned[0]);
		assertEquals(Color.WHITE, turned[1]);
		assertEquals(Color.WHITE, turned[2]);
	}

	private static UsbDevice device(int vendorId, int productId, int deviceClass, int interfaceClass) {
		// Each built device has one configuration with one interface. deviceClass is set on the
		// device itself and interfaceClass on its interface.
		UsbConfiguration configuration = new UsbConfiguration(1, "c", 0, 0);
		UsbInterface intf = new UsbInterface(0, 0, "i", interfaceClass, 2, 0);
		intf.setEndpoints(new Parcelable[0]);
		configuration.setInterfaces(new Parcelable[] { intf });
		return new UsbDevice.Builder("/dev/bus/usb/001/003", vendorId, productId, deviceClass, 2, 0, "m", "p", "1",
				new UsbConfiguration[] { configuration }, null, false, false, false, false, true)
				.build(new IUsbSerialReader.Default());
	}

	@Test
	public void deviceFilterReadAndMatches() throws Exception {
		XmlResourceParser parser = TestSupport.context().getResources().getXml(R.xml.customdevice_filter);
		// The empty loop skips ahead to the first usb-device start tag, which read() then parses.
		while (!(parser.next() == XmlPullParser.START_TAG && "usb-device".equals(parser.getName()))) {
		}
		DeviceFilterLX ours = DeviceFilterLX.read(parser);
		assertEquals(7119, ours.getmVendorId());
		// A value of -1 acts as "any"; the anyVideo filter below uses it to match vendor 1.
		assertEquals(-1, ours.getmProtocol());
		assertEquals(1, ours.getmDefaultR());
		// class 239 on the device itself
		assertTrue(ours.matches(device(7119, 2825, 239, 1)));
		// A wrong product id fails, and so does a device of class 0 whose only interface is class
		// 1.
		assertFalse(ours.matches(device(7119, 9999, 239, 1)));
		assertFalse(ours.matches(device(7119, 2825, 0, 1)));

		DeviceFilterLX anyVideo = new DeviceFilterLX();
		anyVideo.setmVendorId(-1);
		anyVideo.setmProductId(-1);
		anyVideo.setmClass(14);
		anyVideo.setmSubclass(-1);
		anyVideo.setmProtocol(-1);
		// class 14 (video) on one of the interfaces, any vendor
		assertTrue(anyVideo.matches(device(1, 2, 0, 14)));
		// An interface of class 3 does not match a filter asking for class 14.
		assertFalse(anyVideo.matches(device(1, 2, 0, 3)));
	}
}
