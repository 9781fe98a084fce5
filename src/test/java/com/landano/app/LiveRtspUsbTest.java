package com.landano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.ListView;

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
			usbPlayer.pause().stop().destroy();
		}
	}

	/** Starts GStreamer's RTSP server (Debian's python3-gi) on loopback and returns its URL. */
	private String startRtspCamera() throws Exception {
		Path script = Files.createTempFile("rtsp_server", ".py");
		Files.copy(getClass().getResourceAsStream("/rtsp_server.py"), script, StandardCopyOption.REPLACE_EXISTING);
		rtspServer = new ProcessBuilder("/usr/bin/python3", script.toString()).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(rtspServer.getInputStream()));
		String ready = out.readLine();
		assertTrue(String.valueOf(ready), ready != null && ready.startsWith("ready "));
		new Thread(() -> out.lines().forEach(line -> { })).start();
		return "rtsp://127.0.0.1:" + ready.substring(6).trim() + "/live";
	}

	private static Intent tapRow(MainActivity main, int position) {
		ListView list = TestSupport.cameraList(main);
		list.performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
		return TestSupport.nextStarted(main, 5000);
	}

	private static File[] files(File dir, String suffix) {
		File[] files = dir.listFiles((d, name) -> name.endsWith(suffix));
		return files == null ? new File[0] : files;
	}

	/** The number of video frames ffprobe reads from the file, 0 when it reads none. */
	private static int frames(File video) throws Exception {
		Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-count_frames",
				"-show_entries", "stream=nb_read_frames", "-of", "csv=p=0", video.getPath()).redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(probe.getInputStream())).readLine();
		probe.waitFor();
		return line == null || !line.trim().matches("\\d+") ? 0 : Integer.parseInt(line.trim());
	}

	@Test
	public void rtspCameraPlaysTakesPhotosAndRecords() throws Exception {
		String url = startRtspCamera();
		MainActivity main = TestSupport.startApp();
		Camera row = EvnotorApp.dbManager.selector(Camera.class).findFirst();
		row.setUrl(url);
		EvnotorApp.dbManager.update(row, "url");
		((CameraFragment) main.getSupportFragmentManager().getFragments().get(0)).getCamera();
		Intent intent = tapRow(main, 0);
		assertEquals(RTSPPlayActivity.class.getName(), intent.getComponent().getClassName());
		RTSPPlayActivity play = Robolectric.buildActivity(RTSPPlayActivity.class, intent).setup().get();

		// the window system hands the TextureView its surface
		TextureView texture = (TextureView) play.findViewById(R.id.surface);
		texture.layout(0, 0, 320, 240);
		SurfaceTexture surface = new SurfaceTexture(0);
		texture.setSurfaceTexture(surface);
		texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 320, 240);
		TestSupport.waitFor("playing", 5000, () -> play.findViewById(R.id.progressBar).getVisibility() == View.GONE);

		File folder = new File(TestSupport.mediaDir(), "Wifi-Evnotor");
		play.findViewById(R.id.photo).performClick();
		assertEquals(1, files(folder, ".jpg").length);
		assertTrue(BitmapFactory.decodeFile(files(folder, ".jpg")[0].getPath()) != null);

		play.findViewById(R.id.recorder).performClick();
		assertEquals(View.VISIBLE, play.findViewById(R.id.record_wrap).getVisibility());
		File video = new File(folder, "audio/rtspvideo.avi");
		TestSupport.waitFor("ffmpeg to record", 10000, () -> video.length() > 0);
		Thread.sleep(2000);
		play.findViewById(R.id.recorder).performClick();
		TestSupport.waitFor("the finished recording", 10000, () -> {
			try {
				return frames(video) >= 5;
			} catch (Exception e) {
				return false;
			}
		});
		play.rotate(null);
		assertEquals(90f, texture.getRotation(), 0f);
	}

	@Test
	public void usbCameraShowsFramesTakesPhotosAndRecords() throws Exception {
		MainActivity main = TestSupport.startApp();
		MainScreenTest.attachUsbCamera(main, 7119, 2825);
		Intent intent = tapRow(main, 1);
		usbPlayer = Robolectric.buildActivity(USBPlayActivityFor18.class, intent).setup();
		USBPlayActivity play = usbPlayer.get();
		TestSupport.waitFor("frames", 5000, () -> play.findViewById(R.id.progressBar).getVisibility() == View.GONE);

		File folder = new File(TestSupport.mediaDir(), "HD Evnotor Camera");
		play.findViewById(R.id.photo).performClick();
		assertEquals(640, BitmapFactory.decodeFile(files(folder, ".jpg")[0].getPath()).getWidth());

		play.findViewById(R.id.recorder).performClick();
		assertEquals(View.VISIBLE, play.findViewById(R.id.record_wrap).getVisibility());
		Thread.sleep(500);
		String[] images = new File(folder, "temp/temp0").list();
		java.util.Arrays.sort(images);
		assertEquals(String.format("%05d.jpg", images.length), images[images.length - 1]);
		Thread.sleep(1500);
		play.findViewById(R.id.recorder).performClick();
		TestSupport.waitFor("the video", 20000, () -> files(folder, ".MP4").length == 1 && !new File(folder, "temp").exists());
		assertTrue(frames(files(folder, ".MP4")[0]) >= 5);
	}

	@Test
	public void unknownUsbCameraReturnsWithNotice() throws Exception {
		MainActivity main = TestSupport.startApp();
		MainScreenTest.attachUsbCamera(main, 1111, 2222);
		Intent intent = tapRow(main, 1);
		assertEquals(0, intent.getIntExtra("isCompanyC", 1));
		usbPlayer = Robolectric.buildActivity(USBPlayActivityFor18.class, intent).setup();
		Intent back = TestSupport.nextStarted(usbPlayer.get(), 15000);
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		Robolectric.buildActivity(MainActivity.class, back).setup();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.IsOurcamera), shadowOf(notice).getMessage().toString());
	}
}
