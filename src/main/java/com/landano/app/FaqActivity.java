/*
 * Loads the FAQ page bundled in the app's assets into the layout's WebView once the screen is
 * created, using the WebView's default settings.
 */
package com.landano.app;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the app's FAQ, the asset faq.html.
 */
public class FaqActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faq);
		sendAppViewTracker("FaqActivity");
		((WebView) findViewById(R.id.webView)).loadUrl("file:///android_asset/faq.html");
	}
}
