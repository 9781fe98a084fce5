// Stand-in for Umeng's update service (not served by any registry here): it asks no server and
// finds no update.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
	private static boolean updateOnlyWifi = true;

	public static void update(Context context) {
	}

	/**
	 * The flag is stored and never read.
	 */
	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		updateOnlyWifi = onlyWifi;
	}
}
