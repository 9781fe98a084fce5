/*
 * Drives MainActivity's camera list the way a user would: it clicks views, calls item and
 * long-press listeners directly, and types into dialogs. It then checks the results through
 * EvnotorApp.dbManager, SharedPreferences, toasts and started intents. start() opens the app fresh
 * for each test. The helpers idle the main looper after a click and return ShadowDialog's latest
 * dialog, so each step acts on whatever dialog the step before opened. The list starts with two
 * built-in rows, so the first added camera is at position 2 and brings the count to 3. Any
 * loopback HttpServer a test starts is stopped afterwards.
 */
package com.landano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.landano.app.bean.DeviceFilterLX;
import com.landano.app.db.Camera;
import com.landano.app.widget.CustomDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** MainActivity and its camera list: tabs, add, edit, delete, USB settings, debug mode, opening a camera. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private MainActivity main;
	private ListView list;
	private HttpServer server;

	@Before
	public void start() {
		main = TestSupport.startApp();
		list = TestSupport.cameraList(main);
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Dialog click(View view) {
		view.performClick();
		idle();
		// The latest dialog is read after idling, so a dialog the click posted is already showing.
		return ShadowDialog.getLatestDialog();
	}

	private void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	private Dialog longPress(int position, int button) {
		// The long-click listener is called directly; the menu dialog it shows is taken as the
		// latest dialog, and the given button on it is clicked.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		return click(ShadowDialog.getLatestDialog().findViewById(button));
	}

	private void tap(int position) {
		list.performItemClick(null, position, position);
		idle();
	}

	private Camera camera(String name) throws Exception {
		return EvnotorApp.dbManager.selector(Camera.class).where("name", "=", name).findFirst();
	}

	/**
	 * Fills in the add dialog and saves. The list does not reload at once, so the helper polls
	 * until there are 3 rows; that is why it only works for the first camera added after the two
	 * built-in rows.
	 */
	private Camera addCamera(String name, String url, String ssid) throws Exception {
		Dialog dialog = click(main.findViewById(R.id.btnAdd));
		type(dialog, R.id.ip_camera_name, name);
		type(dialog, R.id.ip_camera_url, url);
		type(dialog, R.id.ip_camera_ssid, ssid);
		dialog.findViewById(R.id.add_save).performClick();
		TestSupport.waitFor("the list to reload", 5000, () -> list.getAdapter().getCount() == 3);
		return camera(name);
	}

	/** A loopback camera that answers every request with the given content type. */
	private String serve(String contentType) throws Exception {
		// Port 0 lets the system pick a free port, and the returned URL is built from the port it
		// picked.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", contentType);
			// Every request gets status 200, the given Content-Type and exactly the two bytes
			// declared here, "--".
			exchange.sendResponseHeaders(200, 2);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write("--".getBytes());
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/?action=stream";
	}

	private static String deadUrl() throws Exception {
		// A socket bound to port 0 gets a free port and is closed on return, so the URL points at
		// a port where, for a while, nothing listens.
		try (ServerSocket socket = new ServerSocket(0)) {
			return "http://127.0.0.1:" + socket.getLocalPort() + "/";
		}
	}

	@Test
	public void tabsAndBackKey() {
		main.findViewById(R.id.tabVideo).performClick();
		// The Videos tab is page 2 of the pager, and page 3 holds the more_language view.
		assertEquals(2, TestSupport.pager(main).getCurrentItem());
		TestSupport.pager(main).setCurrentItem(3);
		idle();
		assertNotNull(main.findViewById(R.id.more_language));
		main.findViewById(R.id.tabCamera).performClick();
		assertEquals(0, TestSupport.pager(main).getCurrentItem());
		// pages out of reach lose their views; back in reach, the fragments hand their kept views again
		TestSupport.pager(main).setCurrentItem(3, false);
		TestSupport.pager(main).setCurrentItem(0, false);
		assertTrue(TestSupport.cameraList(main).isShown());
		TestSupport.pager(main).setCurrentItem(2, false);
		assertTrue(main.findViewById(R.id.listFiles1).isShown());
		TestSupport.pager(main).setCurrentItem(0, false);

		// The back key opens an exit dialog: btnNo closes it and keeps the activity, while btnYes
		// finishes the activity.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog exit = ShadowDialog.getLatestDialog();
		click(exit.findViewById(R.id.btnNo));
		assertTrue(!exit.isShowing() && !main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.btnYes));
		assertTrue(main.isFinishing());
	}

	@Test
	public void addCameraRefusesEmptyNameOrUrl() throws Exception {
		Dialog dialog = click(main.findViewById(R.id.btnAdd));
		// With both fields empty the save warns about the name first; with only a name filled in,
		// it warns about the URL. Neither save adds a row.
		click(dialog.findViewById(R.id.add_save));
		assertEquals(main.getString(R.string.name_not_empty), ShadowToast.getTextOfLatestToast());
		type(dialog, R.id.ip_camera_name, "Garden");
		click(dialog.findViewById(R.id.add_save));
		assertEquals(main.getString(R.string.url_not_empty), ShadowToast.getTextOfLatestToast());
		assertEquals(2, list.getAdapter().getCount());

		Camera garden = addCamera("Garden", "rtsp://127.0.0.1/garden", "GardenAP");
		assertEquals("rtsp://127.0.0.1/garden", garden.getUrl());
		// Saving also writes the cameras_list preferences: the camera's name is a key holding the
		// URL, and name plus _ssid holds the SSID, here Garden and Garden_ssid.
		assertEquals("GardenAP", main.getSharedPreferences("cameras_list", 0).getString("Garden_ssid", ""));
		assertEquals("rtsp://127.0.0.1/garden", main.getSharedPreferences("cameras_list", 0).getString("Garden", ""));
	}

	@Test
	public void editCamerasKeepsTheDefaultName() throws Exception {
		String defaultName = main.getString(R.string.default_camera_name);
		// The row view is made through the adapter, so its img_edit button can be clicked without
		// a laid-out list.
		View row = list.getAdapter().getView(0, null, list);
		Dialog dialog = click(row.findViewById(R.id.img_edit));
		assertEquals("WiFi_Evnotor", ((EditText) dialog.findViewById(R.id.ip_camera_ssid)).getText().toString());
		type(dialog, R.id.ip_camera_name, "Renamed");
		click(dialog.findViewById(R.id.add_save));
		// Renaming the default camera is refused with a toast. Restoring the name and changing
		// only the SSID is then saved to both the Camera row and cameras_list.
		assertEquals(main.getString(R.string.default_camera_name_can_not_modify), ShadowToast.getTextOfLatestToast());
		type(dialog, R.id.ip_camera_name, defaultName);
		type(dialog, R.id.ip_camera_ssid, "OtherAP");
		dialog.findViewById(R.id.add_save).performClick();
		TestSupport.waitFor("the dialog to close", 5000, () -> !dialog.isShowing());
		assertEquals("OtherAP", camera(defaultName).getSsid());
		assertEquals("OtherAP", main.getSharedPreferences("cameras_list", 0).getString(defaultName + "_ssid", ""));

		addCamera("Porch", "http://127.0.0.1/porch", "PorchAP");
		// Position 2 is the added Porch row, and its long-press menu opens the same edit dialog.
		Dialog edit = longPress(2, R.id.camera_edit);
		type(edit, R.id.ip_camera_url, "http://127.0.0.1/porch2");
		edit.findViewById(R.id.add_save).performClick();
		TestSupport.waitFor("the dialog to close", 5000, () -> !edit.isShowing());
		assertEquals("http://127.0.0.1/porch2", camera("Porch").getUrl());
	}

	@Test
	public void deleteCameraButNotTheDefaults() throws Exception {
		addCamera("Shed", "http://127.0.0.1/shed", "");
		// Positions 0 and 1 are the two built-in rows; both refuse deletion with the same toast.
		for (int position = 0; position < 2; position++) {
			longPress(position, R.id.camera_delete);
			assertEquals(main.getString(R.string.default_camera_can_not_delete), ShadowToast.getTextOfLatestToast());
		}
		// Deleting the added row brings the count back to 2 and removes it from the database.
		longPress(2, R.id.camera_delete);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(null, camera("Shed"));
	}

	/** A content provider for the gallery that the picture is picked from. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static so a test can set the path before Robolectric creates the provider; every query
		 * returns one row with this path in the DATA column, whatever the URI.
		 */
		static String picture;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { picture });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Builds a UsbDevice with the given vendor and product IDs and registers it with the shadow
	 * UsbManager as permitted. It then broadcasts ACTION_USB_DEVICE_ATTACHED and idles, so the
	 * app's receiver has run before the device is returned.
	 */
	static UsbDevice attachUsbCamera(Context context, int vendorId, int productId) {
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 239, 2, 1, "maker",
				"camera", "1.0", new UsbConfiguration[0], null, false, false, false, false, true).build(new IUsbSerialReader.Default());
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
		context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
		shadowOf(Looper.getMainLooper()).idle();
		return device;
	}

	@Test
	public void usbCameraSettingsStoreResolutionAndPicture() throws Exception {
		// With no device attached, the USB row's edit dialog still offers 3 resolutions; it is
		// cancelled before the device is attached.
		Dialog offline = longPress(1, R.id.camera_edit);
		assertEquals(3, ((Spinner) offline.findViewById(R.id.spinner1)).getCount());
		offline.findViewById(R.id.add_cancel).performClick();

		attachUsbCamera(main, 7119, 2825);
		Dialog dialog = longPress(1, R.id.camera_edit);
		Spinner spinner = (Spinner) dialog.findViewById(R.id.spinner1);
		// With the device attached, the spinner starts on 640x480; choosing position 2 is later
		// stored as mDefaultR 2.
		assertEquals("640x480", spinner.getSelectedItem());
		spinner.setSelection(2);

		// An 8x8 JPEG is written to the media folder and its path handed to Gallery.
		File picture = new File(TestSupport.mediaDir(), "usb.jpg");
		picture.getParentFile().mkdirs();
		android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
				.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, new java.io.FileOutputStream(picture));
		Gallery.picture = picture.getPath();
		Robolectric.setupContentProvider(Gallery.class, "media");
		dialog.findViewById(R.id.choose).performClick();
		// choose must start an ACTION_PICK for result. The result is fed back with a content URI,
		// which the app resolves through Gallery's DATA column into the file path kept in
		// CustomDialog.path.
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(main).receiveResult(pick, android.app.Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		assertEquals(picture.getPath(), CustomDialog.path);

		dialog.findViewById(R.id.add_save).performClick();
		TestSupport.waitFor("the dialog to close", 5000, () -> !dialog.isShowing());
		assertEquals(2, EvnotorApp.dbManager.selector(DeviceFilterLX.class).findFirst().getmDefaultR());
		// Saving stores both the chosen resolution in DeviceFilterLX and the picture path on the
		// USB Evnotor row.
		assertEquals(picture.getPath(), camera("USB Evnotor").path);
	}

	@Test
	public void sixQuickTapsToggleDebugMode() {
		View time = main.findViewById(R.id.time);
		// Six clicks on the time view turn debug mode on and store ModeStyle true in setting; six
		// more turn it off again.
		for (int i = 0; i < 6; i++) {
			time.performClick();
		}
		assertEquals(main.getString(R.string.OpenDebugMode), ShadowToast.getTextOfLatestToast());
		assertTrue(main.getSharedPreferences("setting", 0).getBoolean("ModeStyle", false));
		for (int i = 0; i < 6; i++) {
			time.performClick();
		}
		assertEquals(main.getString(R.string.CloseDebugMode), ShadowToast.getTextOfLatestToast());
		assertTrue(!main.getSharedPreferences("setting", 0).getBoolean("ModeStyle", true));
	}

	@Test
	public void openCamerasByUrl() throws Exception {
		// A multipart/x-mixed-replace answer makes the added row open PlayActivity, with the
		// camera name as an extra.
		addCamera("Stream", serve("multipart/x-mixed-replace;boundary=frame"), "StreamAP");
		tap(2);
		Intent play = TestSupport.nextStarted(main, 5000);
		assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("Stream", play.getStringExtra(PlayActivity.INTENT_EXTRA_NAME));

		// The URL is changed to rtsp in the database, the Camera tab is clicked and getCamera is
		// called on the first fragment before the tap; the row then opens RTSPPlayActivity.
		EvnotorApp.dbManager.update(withUrl(camera("Stream"), "rtsp://127.0.0.1:8554/live"), "url");
		main.findViewById(R.id.tabCamera).performClick();
		((CameraFragment) fragment(0)).getCamera();
		tap(2);
		assertEquals(RTSPPlayActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// An ftp URL starts nothing and only shows the InvalidURL toast.
		EvnotorApp.dbManager.update(withUrl(camera("Stream"), "ftp://127.0.0.1/"), "url");
		((CameraFragment) fragment(0)).getCamera();
		tap(2);
		assertEquals(main.getString(R.string.InvalidURL), ShadowToast.getTextOfLatestToast());
	}

	private android.support.v4.app.Fragment fragment(int index) {
		return main.getSupportFragmentManager().getFragments().get(index);
	}

	private static Camera withUrl(Camera camera, String url) {
		camera.setUrl(url);
		return camera;
	}

	@Test
	public void offWifiJoinsTheCameraNetworkThenPlays() throws Exception {
		addCamera("Away", serve("image/jpeg"), "AwayAP");
		// With Wi-Fi off, the tap must add the camera's network and turn Wi-Fi on. The SSID is
		// stored in quotes, as WifiConfiguration keeps it. PlayActivity starts once Wi-Fi reports
		// on again.
		TestSupport.setWifi(false);
		tap(2);
		WifiManager wifi = (WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		TestSupport.waitFor("the camera's network", 5000, () -> {
			List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
			return !networks.isEmpty() && "\"AwayAP\"".equals(networks.get(0).SSID);
		});
		assertTrue(wifi.isWifiEnabled());
		TestSupport.setWifi(true);
		Intent play = TestSupport.nextStarted(main, 10000);
		assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
	}

	@Test
	public void unreachableCameraShowsWarning() throws Exception {
		// A URL where nothing listens leads to a CustomDialog that has btnYes but no btnNo, with
		// one of two connection warnings as its text.
		addCamera("Gone", deadUrl(), "GoneAP");
		tap(2);
		TestSupport.waitFor("the warning", 15000, () -> ShadowDialog.getLatestDialog() instanceof CustomDialog
				&& ShadowDialog.getLatestDialog().findViewById(R.id.btnYes) != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.btnNo) == null
				&& ShadowDialog.getLatestDialog().isShowing());
		String text = ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString();
		assertTrue(text, text.equals(main.getString(R.string.not_connect_wifi_camera))
				|| text.equals(main.getString(R.string.not_connect_wifi_camera_errornotice)));

		// With Wi-Fi off instead, the same tap must end, within the limit, in a dialog showing the
		// not_connect text.
		TestSupport.setWifi(false);
		ShadowDialog.getLatestDialog().dismiss();
		tap(2);
		TestSupport.waitFor("the timeout", 15000, () -> ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.content) != null
				&& main.getString(R.string.not_connect).equals(((android.widget.TextView) ShadowDialog.getLatestDialog()
						.findViewById(R.id.content)).getText().toString()));
	}

	@Test
	public void usbRowOpensThePlayerOnlyWithACamera() throws Exception {
		// Without a device, row 1 only shows the noddeviceNotice toast. With the device attached,
		// it starts USBPlayActivityFor18 with isCompanyC 1 and height 640.
		tap(1);
		assertEquals(main.getString(R.string.noddeviceNotice), ShadowToast.getTextOfLatestToast());
		attachUsbCamera(main, 7119, 2825);
		tap(1);
		Intent usb = shadowOf(main).getNextStartedActivity();
		assertEquals(USBPlayActivityFor18.class.getName(), usb.getComponent().getClassName());
		assertEquals(1, usb.getIntExtra("isCompanyC", 0));
		assertEquals(640, usb.getIntExtra("height", 0));
	}
}
