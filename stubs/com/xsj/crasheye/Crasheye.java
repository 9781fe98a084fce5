// Stand-in for the Crasheye crash-report service (not served by any registry here): init
// registers nothing and no report is sent.
package com.xsj.crasheye;

import android.content.Context;

public class Crasheye {

	public static void init(Context context, String appKey) {
	}
}
