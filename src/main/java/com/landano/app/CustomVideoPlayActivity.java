/*
 * Plays one video whose file path the caller puts in the intent's "path" extra, and starts
 * playback as soon as the screen is created.
 */
package com.landano.app;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video file given in the extra "path", with the platform's controls.
 */
public class CustomVideoPlayActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoview);
		sendAppViewTracker("CustomVideoPlayActivity");
		VideoView videoView = (VideoView) findViewById(R.id.surface_view);
		// Attaching a MediaController gives the user pause and seek controls over the view.
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoPath(getIntent().getStringExtra("path"));
		// VideoView prepares the file asynchronously, so start() here only marks playback as
		// wanted; it begins once preparation finishes.
		videoView.start();
	}
}
