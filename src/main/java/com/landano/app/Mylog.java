/*
 * Logs at info level; String.valueOf turns a null message into the text "null", so a null never
 * reaches Log.i.
 */
package com.landano.app;

import android.util.Log;

/**
 * Writes the app's messages to the log.
 */
public class Mylog {

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}
}
