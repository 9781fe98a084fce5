/*
 * These tests drive PlayActivity and the video recorders against an MjpegCamera on loopback.
 * open() starts the app, points the default camera's stored url at the loopback server, and
 * reloads the camera list. It then clicks the first row and builds PlayActivity from the intent
 * that click started. The recorder tests call VideoClass and USBVideoClass directly and check the
 * MP4 files left in the media folder. Frames are counted with ffprobe on the host's path or with
 * LiveRtspUsbTest.frames. The @After method stops whichever camera server the test started.
 */
package com.landano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.ListView;

import com.landano.app.record.MjpegView;
import com.landano.app.record.ProcessInfo;
import com.landano.app.record.USBVideoClass;
import com.landano.app.record.VideoClass;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.util.Collections;
import java.util.function.IntSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

/** The live view of a Wi-Fi (MJPEG) camera: frames, photo, video, rotate and zoom. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayTest {
	private MjpegCamera camera;

	@After
	public void stop() {
		// The camera is null in tests that never call open(), such as the recorder tests.
		if (camera != null) {
			camera.stop();
		}
	}

	/** Opens the default camera's row, pointed at the loopback camera, as the camera list does. */
	private PlayActivity open(boolean sendFrames) throws Exception {
		// The server is created first, so @After can stop it even if a later step fails.
		camera = new MjpegCamera(sendFrames);
		MainActivity main = TestSupport.startApp();
		com.landano.app.db.Camera row = EvnotorApp.dbManager.selector(com.landano.app.db.Camera.class).findFirst();
		row.setUrl(camera.url());
		// Only the "url" column is written, so the row keeps its name and other stored fields.
		EvnotorApp.dbManager.update(row, "url");
		CameraFragment list = (CameraFragment) main.getSupportFragmentManager().getFragments().get(0);
		// The camera list is read again after the url change and before its first row is clicked.
		list.getCamera();
		ListView listView = TestSupport.cameraList(main);
		listView.performItemClick(null, 0, 0);
		// This waits up to 5 s for the row click to start PlayActivity.
		Intent play = TestSupport.nextStarted(main, 5000);
		return Robolectric.buildActivity(PlayActivity.class, play).setup().get();
	}

	private static File[] files(File dir, String suffix) {
		File[] files = dir.listFiles((d, name) -> name.endsWith(suffix));
		// listFiles gives null for a folder that does not exist yet. Returning an empty array lets
		// polls such as files(...).length == 1 simply stay false until the folder appears.
		return files == null ? new File[0] : files;
	}

	@Test
	public void framesPhotoVideoScaleAndRotate() throws Exception {
		PlayActivity play = open(true);
		View progress = play.findViewById(R.id.progressBar);
		// The progress bar turns INVISIBLE once the first frame has arrived, so this is the wait
		// for the stream to work.
		TestSupport.waitFor("the first frame", 5000, () -> progress.getVisibility() == View.INVISIBLE);
		// Media for this camera sits in a folder named after the default camera name, with spaces
		// turned into hyphens.
		File folder = new File(TestSupport.mediaDir(), play.getString(R.string.default_camera_name).replace(" ", "-"));

		play.findViewById(R.id.photo).performClick();
		// The folder is listed straight after the click, so the photo must be written before
		// performClick returns.
		File[] photos = files(folder, ".jpg");
		assertEquals(1, photos.length);
		Bitmap photo = BitmapFactory.decodeFile(photos[0].getPath());
		// The photo keeps the full size the server sends, 64 x 48.
		assertEquals(MjpegCamera.WIDTH, photo.getWidth());
		assertEquals(MjpegCamera.HEIGHT, photo.getHeight());

		play.findViewById(R.id.recorder).performClick();
		TestSupport.waitFor("recording", 3000, () -> play.findViewById(R.id.record_wrap).getVisibility() == View.VISIBLE);
		// About 2.5 s at the server's 10 frames a second leaves a couple of dozen images in temp0.
		Thread.sleep(2500);
		// Each tick's image keeps its tick's number, from 00001 on with no gap, or ffmpeg stops at the gap.
		String[] images = new File(folder, "temp/temp0").list();
		java.util.Arrays.sort(images);
		// The names are zero-padded to five digits and sorted, so the last name must equal the
		// count. For example, 25 images must end at "00025.jpg"; a skipped number would make the
		// last name larger than the count.
		assertEquals(String.format("%05d.jpg", images.length), images[images.length - 1]);
		play.findViewById(R.id.recorder).performClick();
		// Stopping merges in the background; the merge is over when exactly one MP4 exists and the
		// temp folder has been removed.
		TestSupport.waitFor("the video", 20000, () -> files(folder, ".MP4").length == 1 && !new File(folder, "temp").exists());
		// With -count_frames, ffprobe decodes the first video stream and prints
		// "width,height,frames" as a single CSV line.
		Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-count_frames",
				"-show_entries", "stream=width,height,nb_read_frames", "-of", "csv=p=0", files(folder, ".MP4")[0].getPath())
				.redirectErrorStream(true).start();
		String[] info = new BufferedReader(new InputStreamReader(probe.getInputStream())).readLine().split(",");
		assertEquals(String.valueOf(MjpegCamera.WIDTH), info[0]);
		assertEquals(String.valueOf(MjpegCamera.HEIGHT), info[1]);
		// At least 5 frames is a loose lower bound on a recording of about 2.5 s.
		assertTrue("frames: " + info[2], Integer.parseInt(info[2]) >= 5);

		android.view.ViewGroup frame = (android.view.ViewGroup) play.findViewById(R.id.frameLayout);
		View mjpeg = null;
		// The loop keeps the last MjpegView among the frame layout's children; the scale and
		// rotation buttons act on that view.
		for (int i = 0; i < frame.getChildCount(); i++) {
			if (frame.getChildAt(i) instanceof MjpegView) {
				mjpeg = frame.getChildAt(i);
			}
		}
		play.findViewById(R.id.btn_increase).performClick();
		// After the increase button the scale reads 0.8; the decrease button then gives 0.96,
		// which is 0.8 × 1.2.
		assertEquals(0.8f, mjpeg.getScaleX(), 0.001f);
		play.findViewById(R.id.btn_decrease).performClick();
		assertEquals(0.96f, mjpeg.getScaleY(), 0.001f);
		play.findViewById(R.id.btn_left).performClick();
		// Each rotation is checked against what the previous press left: 90 after left, 270 after
		// up, then 180 after right.
		assertEquals(90f, mjpeg.getRotation(), 0f);
		play.findViewById(R.id.btn_up).performClick();
		assertEquals(270f, mjpeg.getRotation(), 0f);
		play.findViewById(R.id.btn_right).performClick();
		assertEquals(180f, mjpeg.getRotation(), 0f);
	}

	/** A recorder on a 640-wide camera (20 frames a second), writing under WifiEvnotor/Rec. */
	private static VideoClass recorder(boolean hasAudio) {
		VideoClass video = new VideoClass("/WifiEvnotor/Rec", hasAudio);
		// The recorders are handed a 640 x 480 bitmap through FirsGetBm before any recording
		// starts.
		video.FirsGetBm(Bitmap.createBitmap(640, 480, Bitmap.Config.RGB_565));
		return video;
	}

	/** The same for a USB camera (10 frames a second). */
	private static USBVideoClass usbRecorder(boolean hasAudio) {
		USBVideoClass video = new USBVideoClass("/WifiEvnotor/Rec", hasAudio);
		video.FirsGetBm(Bitmap.createBitmap(640, 480, Bitmap.Config.RGB_565));
		return video;
	}

	/** Records for a second and waits for the video that stopping makes, then takes it away. */
	private static void recordASecond(IntSupplier start, Runnable end) throws Exception {
		File folder = new File(TestSupport.mediaDir(), "Rec");
		assertEquals(4, start.getAsInt());
		// About one second passes between start and end.
		Thread.sleep(1000);
		end.run();
		// The same end-of-merge check as in the live test: one MP4 and no temp folder.
		TestSupport.waitFor("the video", 20000, () -> files(folder, ".MP4").length == 1 && !new File(folder, "temp").exists());
		assertTrue(LiveRtspUsbTest.frames(files(folder, ".MP4")[0]) >= 5);
		// The video is deleted so the next call's length == 1 check sees only its own output.
		files(folder, ".MP4")[0].delete();
	}

	@Test
	public void recorderWaitsForEachCommandAndMergesAfterAFailedStep() throws Exception {
		// a command that writes a lot runs to its end
		String[] verbose = { "/data/data/com.landano.app/ffmpeg", "-debug_ts", "-f", "lavfi", "-i", "testsrc=size=64x48:rate=25",
				"-t", "20", "-f", "null", "-" };
		// processBuild runs on its own thread so join(20000) can bound it. The command prints
		// timing debug output while it reads 500 test frames (20 s at 25 a second) to a null
		// output.
		Thread merge = new Thread(() -> {
			try {
				ProcessInfo.getInstance().processBuild(Collections.singletonList(verbose));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		merge.start();
		merge.join(20000);
		// The command and its wait must have ended within the 20 s allowed.
		assertTrue(!merge.isAlive());

		// a segment is whole once its conversion has ended
		VideoClass video = recorder(false);
		File frames = new File(TestSupport.mediaDir(), "Rec/temp/temp0");
		frames.mkdirs();
		// Three tiny JPEGs, 00001 to 00003, make up the tick folder temp0 that the conversion
		// reads.
		for (int i = 1; i <= 3; i++) {
			try (FileOutputStream out = new FileOutputStream(new File(frames, String.format("%05d.jpg", i)))) {
				Bitmap.createBitmap(64, 48, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		}
		// run() is called on this thread, so the segment is complete when the assertions below
		// look at it.
		video.new ThreadToVideo("temp0").run();
		File segment = new File(TestSupport.mediaDir(), "Rec/temp/video/0.avi");
		assertTrue(segment.exists());
		// The segment 0.avi holds exactly the three written images.
		assertEquals(3, LiveRtspUsbTest.frames(segment));

		// a step merge that finds no segment leaves later merges free to run
		segment.delete();
		video.new ThreadStepToVideo().run();
		// After the step merge that found nothing, a full record and merge must still produce one
		// video, first for VideoClass and then for USBVideoClass.
		recordASecond(video::RecordStart, video::RecordEnd);
		USBVideoClass usb = usbRecorder(false);
		usb.new ThreadStepToVideo().run();
		recordASecond(usb::RecordStart, usb::RecordEnd);
	}

	/** The host's microphone is busy: no recorder can be prepared, so none is started to stop. */
	@Implements(MediaRecorder.class)
	public static class BusyMicrophone extends ShadowMediaRecorder {
		@Override
		@Implementation
		protected void prepare() {
			throw new IllegalStateException("microphone busy");
		}

		@Override
		@Implementation
		protected void stop() {
			throw new IllegalStateException("not started");
		}
	}

	@Test
	@Config(shadows = BusyMicrophone.class)
	public void busyMicrophoneStillGivesAVideo() throws Exception {
		VideoClass video = recorder(true);
		// hasAudio is true, so both recorders try the microphone, which this shadow refuses.
		recordASecond(video::RecordStart, video::RecordEnd);
		USBVideoClass usb = usbRecorder(true);
		recordASecond(usb::RecordStart, usb::RecordEnd);
	}

	@Test
	public void noFrameShowsTheErrorAndReturns() throws Exception {
		// open(false) gives a server that answers but never sends a frame.
		PlayActivity play = open(false);
		// a second view of the camera, left before any frame came, warns of nothing and hides nothing
		ActivityController<PlayActivity> left = Robolectric.buildActivity(PlayActivity.class, play.getIntent()).setup();
		left.pause().stop().destroy();
		// This waits up to 15 s for the view that stayed open to give up on the stream.
		TestSupport.waitFor("the error dialog", 15000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		TestSupport.waitFor("the controls to hide", 5000, () -> play.findViewById(R.id.bt_wrap).getVisibility() != View.VISIBLE);
		// Only one dialog is shown, which comes from the view that stayed open.
		assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
		// The view that was left keeps its controls visible.
		assertEquals(View.VISIBLE, left.get().findViewById(R.id.bt_wrap).getVisibility());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(play.getString(R.string.not_connect_wifi_camera), shadowOf(dialog).getMessage().toString());
		// Confirming the dialog finishes PlayActivity and starts MainActivity.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(play.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(play).getNextStartedActivity().getComponent().getClassName());
	}
}
