// Stand-in for the Vitamio video player library (not served by any registry here): there are no
// native decoders to unpack, so it is always initialised.
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {

	public static boolean isInitialized(Context context) {
		return true;
	}
}
