package com.landano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ListView;

import com.landano.app.record.MjpegView;

import java.io.File;
import java.io.InputStreamReader;
import java.io.BufferedReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The live view of a Wi-Fi (MJPEG) camera: frames, photo, video, rotate and zoom. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayTest {
	private MjpegCamera camera;

	@After
	public void stop() {
		if (camera != null) {
			camera.stop();
		}
	}

	/** Opens the default camera's row, pointed at the loopback camera, as the camera list does. */
	private PlayActivity open(boolean sendFrames) throws Exception {
		camera = new MjpegCamera(sendFrames);
		MainActivity main = TestSupport.startApp();
		com.landano.app.db.Camera row = EvnotorApp.dbManager.selector(com.landano.app.db.Camera.class).findFirst();
		row.setUrl(camera.url());
		EvnotorApp.dbManager.update(row, "url");
		CameraFragment list = (CameraFragment) main.getSupportFragmentManager().getFragments().get(0);
		list.getCamera();
		ListView listView = TestSupport.cameraList(main);
		listView.performItemClick(null, 0, 0);
		Intent play = TestSupport.nextStarted(main, 5000);
		return Robolectric.buildActivity(PlayActivity.class, play).setup().get();
	}

	private static File[] files(File dir, String suffix) {
		File[] files = dir.listFiles((d, name) -> name.endsWith(suffix));
		return files == null ? new File[0] : files;
	}

	@Test
	public void framesPhotoVideoScaleAndRotate() throws Exception {
		PlayActivity play = open(true);
		View progress = play.findViewById(R.id.progressBar);
		TestSupport.waitFor("the first frame", 5000, () -> progress.getVisibility() == View.INVISIBLE);
		File folder = new File(TestSupport.mediaDir(), play.getString(R.string.default_camera_name).replace(" ", "-"));

		play.findViewById(R.id.photo).performClick();
		File[] photos = files(folder, ".jpg");
		assertEquals(1, photos.length);
		Bitmap photo = BitmapFactory.decodeFile(photos[0].getPath());
		assertEquals(MjpegCamera.WIDTH, photo.getWidth());
		assertEquals(MjpegCamera.HEIGHT, photo.getHeight());

		play.findViewById(R.id.recorder).performClick();
		TestSupport.waitFor("recording", 3000, () -> play.findViewById(R.id.record_wrap).getVisibility() == View.VISIBLE);
		Thread.sleep(2500);
		// Each tick's image keeps its tick's number, from 00001 on with no gap, or ffmpeg stops at the gap.
		String[] images = new File(folder, "temp/temp0").list();
		java.util.Arrays.sort(images);
		assertEquals(String.format("%05d.jpg", images.length), images[images.length - 1]);
		play.findViewById(R.id.recorder).performClick();
		TestSupport.waitFor("the video", 20000, () -> files(folder, ".MP4").length == 1 && !new File(folder, "temp").exists());
		Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-count_frames",
				"-show_entries", "stream=width,height,nb_read_frames", "-of", "csv=p=0", files(folder, ".MP4")[0].getPath())
				.redirectErrorStream(true).start();
		String[] info = new BufferedReader(new InputStreamReader(probe.getInputStream())).readLine().split(",");
		assertEquals(String.valueOf(MjpegCamera.WIDTH), info[0]);
		assertEquals(String.valueOf(MjpegCamera.HEIGHT), info[1]);
		assertTrue("frames: " + info[2], Integer.parseInt(info[2]) >= 5);

		android.view.ViewGroup frame = (android.view.ViewGroup) play.findViewById(R.id.frameLayout);
		View mjpeg = null;
		for (int i = 0; i < frame.getChildCount(); i++) {
			if (frame.getChildAt(i) instanceof MjpegView) {
				mjpeg = frame.getChildAt(i);
			}
		}
		play.findViewById(R.id.btn_increase).performClick();
		assertEquals(0.8f, mjpeg.getScaleX(), 0.001f);
		play.findViewById(R.id.btn_decrease).performClick();
		assertEquals(0.96f, mjpeg.getScaleY(), 0.001f);
		play.findViewById(R.id.btn_left).performClick();
		assertEquals(90f, mjpeg.getRotation(), 0f);
		play.findViewById(R.id.btn_up).performClick();
		assertEquals(270f, mjpeg.getRotation(), 0f);
		play.findViewById(R.id.btn_right).performClick();
		assertEquals(180f, mjpeg.getRotation(), 0f);
	}

	@Test
	public void noFrameShowsTheErrorAndReturns() throws Exception {
		PlayActivity play = open(false);
		TestSupport.waitFor("the error dialog", 15000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(play.getString(R.string.not_connect_wifi_camera), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(play.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(play).getNextStartedActivity().getComponent().getClassName());
	}
}
