/*
 * A static screen whose text all comes from the layout; the code only sets that layout and reports
 * the view to the tracker hook.
 */
package com.landano.app;

import android.os.Bundle;

/**
 * Shows the FFmpeg licence notice and where FFmpeg's source is found.
 */
public class LicenseActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_license);
		sendAppViewTracker("LicenseActivity");
	}
}
