/*
 * Static helpers used across the screens. The constructor only records the screen size into static
 * fields, which getBigImgFromCache later uses as its decode limit. Pictures go through decode,
 * which first reads only the bounds to pick a power-of-two sample size. The results are held in
 * three path-keyed maps: thumbnails, screen-sized images and video frames. The language helpers
 * pair up, since ConvertLanguage yields one of the names that setLanguage recognises.
 */
package com.landano.app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Helpers shared by the screens: screen size, language, version, debug toasts, Wi-Fi state, file
 * names, and pictures decoded from files and cached by path.
 */
public class Util {
	/**
	 * Set only by the constructor. Both stay 0 until a Util has been built, and until then
	 * getBigImgFromCache passes 0 and decodes at full size.
	 */
	public static int SCREENWIDTH;
	public static int SCREENHEIGHT;

	private static final int THUMBNAIL_SIZE = 200;
	/**
	 * All three maps are keyed by file path, and nothing in this class removes entries, so every
	 * cached bitmap stays in memory for the life of the process.
	 */
	private static final Map<String, Bitmap> imgCache = new HashMap<String, Bitmap>();
	private static final Map<String, Bitmap> bigImgCache = new HashMap<String, Bitmap>();
	private static final Map<String, Bitmap> aviCache = new HashMap<String, Bitmap>();

	/**
	 * Built only for its side effect on the static screen size; the instance itself carries
	 * nothing.
	 */
	public Util(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		SCREENWIDTH = dm.widthPixels;
		SCREENHEIGHT = dm.heightPixels;
	}

	/**
	 * Applies the locale of a language name that the app stores. Any other name, "" or null
	 * included, leaves the locale as it is.
	 */
	public static void setLanguage(Context context, String name) {
		Locale locale;
		// The names compared here are the ones that ConvertLanguage and CustomDialog's language
		// dialog produce, so all three must be changed together.
		if ("简体中文".equals(name)) {
			locale = Locale.SIMPLIFIED_CHINESE;
		} else if ("繁體中文".equals(name)) {
			locale = Locale.TRADITIONAL_CHINESE;
		} else if ("English".equals(name)) {
			locale = Locale.ENGLISH;
		} else if ("Deutsch".equals(name)) {
			locale = Locale.GERMAN;
		} else {
			return;
		}
		Resources resources = context.getResources();
		Configuration config = resources.getConfiguration();
		// Changes the Resources' configuration in place and pushes it back. Later lookups through
		// these Resources use the new locale, while views already inflated keep their old text.
		config.setLocale(locale);
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}

	/**
	 * Maps a language code to the name setLanguage knows: "zh" and "de", and English for the rest.
	 */
	public static String ConvertLanguage(String language) {
		// language must not be null, since equals is called on it. Matching is exact: "zh" and
		// "de" map, but "zh_TW" or "DE" fall through to English, so this never returns the
		// Traditional Chinese name.
		if (language.equals("zh")) {
			return "简体中文";
		} else if (language.equals("de")) {
			return "Deutsch";
		}
		return "English";
	}

	/**
	 * The manifest's versionCode, as text; "" if the package cannot be read.
	 */
	public static String getVersion(Context context) {
		try {
			// versionCode is an int, so a code of 12 comes back as "12".
			return String.valueOf(packageInfo(context).versionCode);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Unlike in getVersion, a failure here propagates, so callers must catch it, as AboutActivity
	 * does.
	 */
	public static String getVersionName(Context context) throws Exception {
		return packageInfo(context).versionName;
	}

	private static PackageInfo packageInfo(Context context) throws Exception {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	}

	public static int getYear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	/**
	 * Shows the message only while debug mode ("ModeStyle" in the "setting" preferences) is on.
	 */
	public static void ModeStyleToast(Context context, String msg) {
		// The preference is read on every call, so switching debug mode takes effect on the next
		// toast without a restart.
		if (context.getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("ModeStyle", false)) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
	}

	public static boolean isWifi(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active. A Wi-Fi network that is
		// still connecting, or mobile data while Wi-Fi is off, both give false.
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
	}

	/**
	 * The time now as yyyy-MM-dd-HH-mm-ss, the name of photos and videos.
	 */
	public static String nameofCurrent() {
		// Locale.US keeps the digits ASCII whatever the device language, and the fixed-width
		// fields make these names sort in time order as plain strings.
		return new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date());
	}

	public static String dateFormat(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date);
	}

	public static Bitmap getImgFromCache(String path) {
		return fromCache(imgCache, path, THUMBNAIL_SIZE);
	}

	public static Bitmap getBigImgFromCache(String path) {
		// The longer screen side is used so that one cached copy serves either orientation.
		return fromCache(bigImgCache, path, Math.max(SCREENWIDTH, SCREENHEIGHT));
	}

	private static Bitmap fromCache(Map<String, Bitmap> cache, String path, int maxSide) {
		// A miss decodes the file. A failed decode returns null and is not stored, so the next
		// call tries the file again.
		Bitmap bm = cache.get(path);
		if (bm == null) {
			bm = decode(path, maxSide);
			if (bm != null) {
				cache.put(path, bm);
			}
		}
		return bm;
	}

	/**
	 * A frame of the video file, or null when none can be read.
	 */
	public static Bitmap getImgFromAviCache(String path) {
		Bitmap bm = aviCache.get(path);
		if (bm == null) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(path);
				// getFrameAtTime() with no time lets the retriever pick the frame, so which frame
				// is shown is up to the platform.
				bm = retriever.getFrameAtTime();
			} catch (Exception e) {
				// A missing or unreadable file throws from setDataSource and leaves bm null, so
				// nothing is cached and later calls retry.
				e.printStackTrace();
			} finally {
				try {
					// Released in finally so the retriever's native resources are freed whether or
					// not a frame was read.
					retriever.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (bm != null) {
				aviCache.put(path, bm);
			}
		}
		return bm;
	}

	/**
	 * Decodes the file, halving its size until its longer side is at most maxSide (when maxSide is
	 * positive).
	 */
	private static Bitmap decode(String path, int maxSide) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// First pass: with inJustDecodeBounds set, the file is only measured. outWidth and
		// outHeight are filled and no pixels are allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// sample doubles while the long side would still be at least maxSide after one more
		// halving, so the result's long side stays at or above maxSide. Example: 4000x3000 with
		// maxSide 200 stops at sample 16, about 250 px on the long side, since 32 would give 125.
		// With maxSide 0 the loop is skipped.
		while (maxSide > 0 && Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSide) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		// Always a power of two, which BitmapFactory applies exactly.
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Darkens the background of a pressed row and lets the click through.
	 */
	public static final View.OnTouchListener TouchDark = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Drawable background = v.getBackground();
			if (background != null) {
				// Multiplying by light grey darkens every colour channel of the background while
				// the finger is down.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					background.setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					background.clearColorFilter();
				}
			}
			// false leaves the event unconsumed, so the view's own click and long-click handling
			// still runs.
			return false;
		}
	};
}
