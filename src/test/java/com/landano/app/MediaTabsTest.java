/*
 * Checks the Photos and Videos tabs against files made before each test. files() resets the static
 * edit flags and fills a Garden-Cam folder with three dated JPEGs and MP4s, plus copies in temp
 * and audio subfolders. Only then does it start the app, so the tabs list those files. Tests open
 * items into PicActivity and CustomVideoPlayActivity built from the started intents, share and
 * delete through long-press menus, and delete several items in edit mode through deleteMarked.
 */
package com.landano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.VideoView;

import com.landano.app.bean.Photo;
import com.landano.app.bean.Video;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import uk.co.senab.photoview.PhotoView;

/** The Photos and Videos tabs: browse, view, play, share, delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTabsTest {
	/**
	 * Not in date order; the tabs list newest first, so NAMES[1] comes first and NAMES[0] last.
	 */
	private static final String[] NAMES = { "2026-03-01-10-00-00", "2026-05-01-10-00-00", "2026-04-01-10-00-00" };
	private File cam;
	private MainActivity main;

	@Before
	public void files() throws Exception {
		// editflag is static and outlives a test, so it is reset before the app starts.
		PhotoFragment.editflag = false;
		VideoFragment.editflag = false;
		cam = new File(TestSupport.mediaDir(), "Garden-Cam");
		// The temp and audio copies are dated later than every entry of NAMES, yet the tabs must
		// count only the three top-level files.
		for (String dir : new String[] { "temp", "audio" }) {
			new File(cam, dir).mkdirs();
			new File(cam, dir + "/2026-12-01-10-00-00.MP4").createNewFile();
		}
		jpeg(new File(cam, "temp/2026-12-01-10-00-00.jpg"));
		for (String name : NAMES) {
			jpeg(new File(cam, name + ".jpg"));
			new File(cam, name + ".MP4").createNewFile();
		}
		main = TestSupport.startApp();
	}

	private static void jpeg(File file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Writes a real 40x30 JPEG so the photo views can decode it.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	private AbsListView tab(int tab, int list) {
		main.findViewById(tab).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (AbsListView) main.findViewById(list);
	}

	private static String name(String path) {
		return new File(path).getName();
	}

	private Dialog longPress(AdapterView<?> list, int position, int button) {
		// the long press is taken, so no item click follows it
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, position, position));
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	private Intent shared() {
		// Sharing starts a chooser, and the actual share intent sits inside its EXTRA_INTENT.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** Edit mode: mark the first item, then "all" twice and the first again, and delete after the confirm dialog. */
	private void deleteMarked(AbsListView list) {
		View tab = (View) list.getParent();
		tab.findViewById(R.id.recycle).performClick();
		View del = tab.findViewById(R.id.del);
		assertEquals(View.VISIBLE, del.getVisibility());
		// Marking item 0, selecting all, clearing all, then marking item 0 again leaves only item
		// 0 marked. In the tests, 2 items remain by then, so only the newer one, NAMES[2], is
		// deleted and NAMES[0] stays.
		list.performItemClick(null, 0, 0);
		tab.findViewById(R.id.all).performClick();
		tab.findViewById(R.id.all).performClick();
		list.performItemClick(null, 0, 0);
		del.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Only the confirm dialog's positive button deletes; cancel then leaves edit mode, which
		// shows recycle again.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		tab.findViewById(R.id.cancel).performClick();
		assertEquals(View.VISIBLE, tab.findViewById(R.id.recycle).getVisibility());
	}

	@Test
	public void photosTab() throws Exception {
		AbsListView grid = tab(R.id.tabPhoto, R.id.gridView);
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals(NAMES[1] + ".jpg", name(((Photo) grid.getAdapter().getItem(0)).filepath));
		assertEquals(NAMES[0] + ".jpg", name(((Photo) grid.getAdapter().getItem(2)).filepath));

		grid.performItemClick(null, 1, 1);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(PicActivity.class.getName(), open.getComponent().getClassName());
		PicActivity pic = Robolectric.buildActivity(PicActivity.class, open).setup().get();
		ViewPager pager = (ViewPager) pic.findViewById(R.id.pager);
		// Clicking item 1 opens PicActivity at page 1.
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		// The pager's children are not kept in page order, so the loop takes the rightmost child
		// as the last page.
		pic.findViewById(R.id.del).performClick();
		View page = pager.getChildAt(0);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() > page.getLeft()) {
				page = pager.getChildAt(i);
			}
		}
		// the last photo's page turned by 90 degrees
		float[] values = new float[9];
		((PhotoView) page).getDisplayMatrix().getValues(values);
		// A 90-degree turn puts cos 90, that is 0, in MSCALE_X and a positive sine term in
		// MSKEW_Y.
		assertEquals(0f, values[Matrix.MSCALE_X], 0.001f);
		assertTrue(values[Matrix.MSKEW_Y] > 0);
		pic.findViewById(R.id.back).performClick();
		assertTrue(pic.isFinishing());

		// The newest photo's file is captured before the long-press delete, so the check can
		// confirm it is gone from disk.
		File newest = new File(((Photo) grid.getAdapter().getItem(0)).filepath);
		longPress(grid, 0, R.id.file_share);
		Intent send = shared();
		assertEquals("image/*", send.getType());
		assertEquals(Uri.fromFile(newest), send.getParcelableExtra(Intent.EXTRA_STREAM));
		longPress(grid, 0, R.id.file_delete);
		assertFalse(newest.exists());
		assertEquals(2, grid.getAdapter().getCount());

		deleteMarked(grid);
		assertEquals(1, grid.getAdapter().getCount());
		assertFalse(new File(cam, NAMES[2] + ".jpg").exists());
		assertTrue(new File(cam, NAMES[0] + ".jpg").exists());
	}

	@Test
	public void videosTab() throws Exception {
		AbsListView list = tab(R.id.tabVideo, R.id.listFiles1);
		assertEquals(3, list.getAdapter().getCount());
		Video newest = (Video) list.getAdapter().getItem(0);
		assertEquals(NAMES[1] + ".MP4", name(newest.filepath));
		View row = list.getAdapter().getView(0, null, list);
		// The title shows the folder name after From:, and the info shows the file's modified date
		// as Util.dateFormat prints it.
		assertEquals("From:Garden-Cam", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals(com.landano.app.util.Util.dateFormat(new java.util.Date(new File(newest.filepath).lastModified())),
				((TextView) row.findViewById(R.id.info)).getText().toString());

		list.performItemClick(null, 0, 0);
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(CustomVideoPlayActivity.class.getName(), play.getComponent().getClassName());
		CustomVideoPlayActivity player = Robolectric.buildActivity(CustomVideoPlayActivity.class, play).setup().get();
		VideoView video = (VideoView) player.findViewById(R.id.surface_view);
		// The player is given the file's path and is already playing after setup.
		assertEquals(newest.filepath, shadowOf(video).getVideoPath());
		assertTrue(video.isPlaying());

		longPress(list, 0, R.id.file_share);
		assertEquals("video/*", shared().getType());
		longPress(list, 0, R.id.file_delete);
		assertFalse(new File(newest.filepath).exists());
		assertEquals(2, list.getAdapter().getCount());

		deleteMarked(list);
		assertEquals(1, list.getAdapter().getCount());
		assertFalse(new File(cam, NAMES[2] + ".MP4").exists());
		assertTrue(new File(cam, NAMES[0] + ".MP4").exists());

		// a screen made anew while in edit mode shows and acts in normal mode
		((View) list.getParent()).findViewById(R.id.recycle).performClick();
		// The new activity is built without an intent, and its Videos list is fetched again
		// through tab().
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		list = tab(R.id.tabVideo, R.id.listFiles1);
		list.performItemClick(null, 0, 0);
		assertEquals(CustomVideoPlayActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
