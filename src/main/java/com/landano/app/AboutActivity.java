package com.landano.app;

import android.os.Bundle;
import android.widget.TextView;

import com.landano.app.util.Util;

/**
 * Shows the version, the copyright years and the links, as the splash does.
 */
public class AboutActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		sendAppViewTracker("AboutActivity");
		try {
			((TextView) findViewById(R.id.version)).setText("Version:" + Util.getVersionName(this));
		} catch (Exception e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.getyear)).setText("Copyright © 2013 - " + Util.getYear() + " ");
	}
}
