/*
 * Exercises the RTSP and USB player activities against real outside tools: a Python GStreamer RTSP
 * server run as a child process, and ffprobe to count recorded frames. Helpers start the app
 * through TestSupport, point or add a camera row, tap it and return the started intent, and each
 * test builds its player from that intent. rtspServer and usbPlayer hold what a test started, so
 * stop() can end the server and tear down the USB activity even after a failed assertion. A test
 * that tears the player down itself sets usbPlayer to null so it is not torn down twice.
 */
package com.landano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.ListView;

import com.landano.app.bean.DeviceFilterLX;
import com.landano.app.db.Camera;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The live views of an RTSP camera and of a USB (UVC) camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveRtspUsbTest {
	private Process rtspServer;
	private ActivityController<? extends USBPlayActivity> usbPlayer;

	@After
	public void stop() {
		if (rtspServer != null) {
			rtspServer.destroy();
		}
		if (usbPlayer != null) {
			// The lifecycle is walked down in the order Android would use: pause, then stop, then
			// destroy.
			usbPlayer.pause().stop().destroy();
		}
	}

	/** Starts GStreamer's RTSP server (Debian's python3-gi) on loopback and returns its URL. */
	private String startRtspCamera() throws Exception {
		// The script is a classpath resource, so it is copied to a temporary file that python3 can
		// open by path.
		Path script = Files.createTempFile("rtsp_server", ".py");
		Files.copy(getClass().getResourceAsStream("/rtsp_server.py"), script, StandardCopyOption.REPLACE_EXISTING);
		// Merging stderr into stdout lets one reader see both the ready line and any error text.
		rtspServer = new ProcessBuilder("/usr/bin/python3", script.toString()).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(rtspServer.getInputStream()));
		// The server's first line must be "ready " followed by the port. A null line means the
		// process ended before it got ready, and the assertion message then shows that line.
		String ready = out.readLine();
		assertTrue(String.valueOf(ready), ready != null && ready.startsWith("ready "));
		// A background thread keeps draining the server's output so the child never blocks on a
		// full pipe.
		new Thread(() -> out.lines().forEach(line -> { })).start();
		return "rtsp://127.0.0.1:" + ready.substring(6).trim() + "/live";
	}

	private static Intent tapRow(MainActivity main, int position) {
		ListView list = TestSupport.cameraList(main);
		// A null view, with the position also passed as id, goes straight to the list's item-click
		// listener, as a tap on that row would.
		list.performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
		return TestSupport.nextStarted(main, 5000);
	}

	private static File[] files(File dir, String suffix) {
		// listFiles returns null when the folder is missing or unreadable, so callers always get
		// an array whose length they can read.
		File[] files = dir.listFiles((d, name) -> name.endsWith(suffix));
		return files == null ? new File[0] : files;
	}

	/** The number of video frames ffprobe reads from the file, 0 when it reads none. */
	static int frames(File video) throws Exception {
		// ffprobe decodes the first video stream to count its frames and prints only that count,
		// without headers.
		Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-count_frames",
				"-show_entries", "stream=nb_read_frames", "-of", "csv=p=0", video.getPath()).redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(probe.getInputStream())).readLine();
		probe.waitFor();
		// Any output other than a plain number, such as error text merged from stderr, counts as
		// 0, so a caller that polls simply keeps waiting.
		return line == null || !line.trim().matches("\\d+") ? 0 : Integer.parseInt(line.trim());
	}

	/** Starts the app and taps the default camera's row, pointed at the URL. */
	private static Intent rtspIntent(String url) throws Exception {
		MainActivity main = TestSupport.startApp();
		// The first Camera row's URL is changed in the database, and getCamera on the first
		// fragment is called before the tap. The assertion then checks that row 0 led to
		// RTSPPlayActivity.
		Camera row = EvnotorApp.dbManager.selector(Camera.class).findFirst();
		row.setUrl(url);
		EvnotorApp.dbManager.update(row, "url");
		((CameraFragment) main.getSupportFragmentManager().getFragments().get(0)).getCamera();
		Intent intent = tapRow(main, 0);
		assertEquals(RTSPPlayActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The window system hands the TextureView its surface; the player then plays. */
	private static TextureView show(RTSPPlayActivity play) {
		TextureView texture = (TextureView) play.findViewById(R.id.surface);
		// The view gets a 320x240 frame by hand because no window lays it out, and the same size
		// is reported to the listener.
		texture.layout(0, 0, 320, 240);
		SurfaceTexture surface = new SurfaceTexture(0);
		texture.setSurfaceTexture(surface);
		// The activity's own listener is called directly, as the window system would call it once
		// the surface exists. Playing counts as started once the progress bar is GONE.
		texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 320, 240);
		TestSupport.waitFor("playing", 5000, () -> play.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		return texture;
	}

	/** Records two seconds and waits until the file holds them. */
	private static void recordTwoSeconds(RTSPPlayActivity play) throws Exception {
		// The first click on recorder starts recording and must show record_wrap; the second click
		// stops it.
		play.findViewById(R.id.recorder).performClick();
		assertEquals(View.VISIBLE, play.findViewById(R.id.record_wrap).getVisibility());
		File video = new File(TestSupport.mediaDir(), "Wifi-Evnotor/audio/rtspvideo.avi");
		// Waiting for a non-empty file first makes the two seconds count from the moment ffmpeg is
		// actually writing.
		TestSupport.waitFor("ffmpeg to record", 10000, () -> video.length() > 0);
		Thread.sleep(2000);
		play.findViewById(R.id.recorder).performClick();
		// After the stop, the file is polled until ffprobe reads at least 5 frames; a probe that
		// fails while the file is being finished counts as not yet.
		TestSupport.waitFor("the finished recording", 10000, () -> {
			try {
				return frames(video) >= 5;
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void rtspCameraPlaysTakesPhotosAndRecords() throws Exception {
		ActivityController<RTSPPlayActivity> controller = Robolectric.buildActivity(RTSPPlayActivity.class,
				rtspIntent(startRtspCamera())).setup();
		RTSPPlayActivity play = controller.get();
		TextureView texture = show(play);
		// leaving for a moment and coming back plays again
		controller.pause().resume();
		// Idling runs what the pause and resume posted before the photo is taken.
		shadowOf(Looper.getMainLooper()).idle();

		File folder = new File(TestSupport.mediaDir(), "Wifi-Evnotor");
		play.findViewById(R.id.photo).performClick();
		// Exactly one .jpg must be in Wifi-Evnotor, and decoding it checks that it is a real
		// image.
		assertEquals(1, files(folder, ".jpg").length);
		assertTrue(BitmapFactory.decodeFile(files(folder, ".jpg")[0].getPath()) != null);

		recordTwoSeconds(play);
		// rotate with a null view turns the texture view; one call gives 90 degrees.
		play.rotate(null);
		assertEquals(90f, texture.getRotation(), 0f);
	}

	@Test
	@Config(shadows = PlayTest.BusyMicrophone.class)
	public void rtspRecordingWithABusyMicrophoneStops() throws Exception {
		// Setting hasAudio in language_sp makes the row tap pass hasAudio=true, which the next
		// line checks. The class-level shadow from PlayTest applies to this test only.
		TestSupport.context().getSharedPreferences("language_sp", 0).edit().putBoolean("hasAudio", true).commit();
		Intent intent = rtspIntent(startRtspCamera());
		assertTrue(intent.getBooleanExtra("hasAudio", false));
		RTSPPlayActivity play = Robolectric.buildActivity(RTSPPlayActivity.class, intent).setup().get();
		show(play);
		recordTwoSeconds(play);
		// Passes once no descendant process of the test JVM has rtspvideo.avi on its command line,
		// that is, once the recorder process has ended.
		TestSupport.waitFor("ffmpeg to stop recording", 10000, () -> ProcessHandle.current().descendants()
				.noneMatch(p -> p.info().commandLine().orElse("").contains("rtspvideo.avi")));
	}

	@Test
	public void rtspWatchdogWarnsWhileOpenAndStopsWhenLeft() throws Exception {
		// The URL points at port 1 on loopback. No surface is ever given to these players, so
		// neither of them plays.
		Intent intent = rtspIntent("rtsp://127.0.0.1:1/live");
		// no surface comes, so no stream plays
		RTSPPlayActivity open = Robolectric.buildActivity(RTSPPlayActivity.class, intent).setup().get();
		// A second player is built and at once taken through pause, stop and destroy. The checks
		// below then show that only the open player hides bt_wrap and raises the dialog, while the
		// left one keeps its controls.
		ActivityController<RTSPPlayActivity> left = Robolectric.buildActivity(RTSPPlayActivity.class, intent).setup();
		left.pause().stop().destroy();
		TestSupport.waitFor("the error dialog", 15000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		TestSupport.waitFor("the controls to hide", 5000, () -> open.findViewById(R.id.bt_wrap).getVisibility() != View.VISIBLE);
		assertEquals(open.getString(R.string.not_connect_wifi_camera),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Exactly one dialog was shown in all, so the destroyed player raised none.
		assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
		assertEquals(View.VISIBLE, left.get().findViewById(R.id.bt_wrap).getVisibility());
	}

	@Test
	public void usbPlayerWithoutCameraPausesAndLeavesQuietly() throws Exception {
		TestSupport.startApp();
		// isCompanyC 1 is passed by hand and no USB device is attached.
		Intent intent = new Intent(TestSupport.context(), USBPlayActivityFor18.class).putExtra("isCompanyC", 1);
		usbPlayer = Robolectric.buildActivity(USBPlayActivityFor18.class, intent).setup();
		USBPlayActivity play = usbPlayer.get();
		usbPlayer.pause().stop().destroy();
		usbPlayer = null;
		// The test waits out 11 seconds of real time, so anything the player scheduled before it
		// was destroyed has had time to run.
		long end = System.currentTimeMillis() + 11000;
		TestSupport.waitFor("11 s", 12000, () -> System.currentTimeMillis() > end);
		// After that wait, no activity may have been started and the controls must still be
		// visible.
		assertEquals(null, shadowOf(play).getNextStartedActivity());
		assertEquals(View.VISIBLE, play.findViewById(R.id.bt_wrap).getVisibility());
	}

	@Test
	public void usbCameraShowsFramesTakesPhotosAndRecords() throws Exception {
		MainActivity main = TestSupport.startApp();
		// attachUsbCamera adds a device with these IDs and broadcasts its attach; row 1 then opens
		// the USB player.
		MainScreenTest.attachUsbCamera(main, 7119, 2825);
		Intent intent = tapRow(main, 1);
		usbPlayer = Robolectric.buildActivity(USBPlayActivityFor18.class, intent).setup();
		USBPlayActivity play = usbPlayer.get();
		TestSupport.waitFor("frames", 5000, () -> play.findViewById(R.id.progressBar).getVisibility() == View.GONE);

		File folder = new File(TestSupport.mediaDir(), "HD Evnotor Camera");
		play.findViewById(R.id.photo).performClick();
		// The photo is saved in HD Evnotor Camera and must be 640 pixels wide.
		assertEquals(640, BitmapFactory.decodeFile(files(folder, ".jpg")[0].getPath()).getWidth());

		play.findViewById(R.id.recorder).performClick();
		assertEquals(View.VISIBLE, play.findViewById(R.id.record_wrap).getVisibility());
		// Half a second into recording, temp/temp0 holds numbered frame files.
		Thread.sleep(500);
		String[] images = new File(folder, "temp/temp0").list();
		java.util.Arrays.sort(images);
		// After sorting, the last name must equal the file count in five digits. For example, 12
		// files must end with 00012.jpg, which holds when they are numbered from 00001 with no
		// gap.
		assertEquals(String.format("%05d.jpg", images.length), images[images.length - 1]);
		Thread.sleep(1500);
		play.findViewById(R.id.recorder).performClick();
		// no frames are fed to a recording that has ended
		assertThrows(IllegalStateException.class, () -> play.Pbtimer.schedule(new java.util.TimerTask() {
			public void run() {
			}
		}, 0));
		// The video is done when exactly one .MP4 exists and the temp folder has been removed.
		TestSupport.waitFor("the video", 20000, () -> files(folder, ".MP4").length == 1 && !new File(folder, "temp").exists());
		assertTrue(frames(files(folder, ".MP4")[0]) >= 5);
	}

	@Test
	public void usbCameraAt1280x720FillsItsPictureIn16To9() throws Exception {
		MainActivity main = TestSupport.startApp();
		DeviceFilterLX filter = EvnotorApp.dbManager.selector(DeviceFilterLX.class).findFirst();
		// mDefaultR is set to 2 in the DeviceFilterLX row before the camera attaches; the photo
		// taken afterwards must be 1280 wide.
		filter.setmDefaultR(2);
		EvnotorApp.dbManager.update(filter, "mDefaultR");
		MainScreenTest.attachUsbCamera(main, 7119, 2825);
		usbPlayer = Robolectric.buildActivity(USBPlayActivityFor18.class, tapRow(main, 1)).setup();
		USBPlayActivity play = usbPlayer.get();
		TestSupport.waitFor("frames", 5000, () -> play.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		Thread.sleep(300);
		play.findViewById(R.id.photo).performClick();
		Bitmap photo = BitmapFactory.decodeFile(files(new File(TestSupport.mediaDir(), "HD Evnotor Camera"), ".jpg")[0].getPath());
		assertEquals(1280, photo.getWidth());
		// the camera's colour, not the empty picture's black
		assertTrue(photo.getPixel(640, 360) != Color.BLACK);

		View view = play.findViewById(R.id.surface);
		// measure(0, 0) passes UNSPECIFIED specs, so the view picks its own size, and that size's
		// width-to-height ratio must be 16:9 within 0.01.
		view.measure(0, 0);
		assertEquals(16 / 9f, view.getMeasuredWidth() / (float) view.getMeasuredHeight(), 0.01f);
	}

	@Test
	public void unknownUsbCameraReturnsWithNotice() throws Exception {
		MainActivity main = TestSupport.startApp();
		MainScreenTest.attachUsbCamera(main, 1111, 2222);
		Intent intent = tapRow(main, 1);
		// With these unknown IDs, the row passes isCompanyC 0 instead of 1.
		assertEquals(0, intent.getIntExtra("isCompanyC", 1));
		usbPlayer = Robolectric.buildActivity(USBPlayActivityFor18.class, intent).setup();
		// The player must return to MainActivity on its own within the limit; building
		// MainActivity from that intent shows the IsOurcamera notice.
		Intent back = TestSupport.nextStarted(usbPlayer.get(), 15000);
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		Robolectric.buildActivity(MainActivity.class, back).setup();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.IsOurcamera), shadowOf(notice).getMessage().toString());
	}
}
