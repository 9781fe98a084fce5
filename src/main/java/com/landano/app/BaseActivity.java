/*
 * Base of the app's screens. sendAppViewTracker casts the Application to EvnotorApp, so any other
 * Application class throws ClassCastException there.
 */
package com.landano.app;

import android.app.Activity;

/**
 * Base activity of the app's screens, with the same view tracker hook as BaseFragment.
 */
public class BaseActivity extends Activity {

	public void sendAppViewTracker(String tag) {
		EvnotorApp application = (EvnotorApp) getApplication();
	}
}
