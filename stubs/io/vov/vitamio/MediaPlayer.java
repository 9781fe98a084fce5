// Stand-in for Vitamio's MediaPlayer (not served by any registry here): a plain player that
// decodes and draws nothing. prepareAsync leads to onPrepared on the main thread, start makes it
// report playing, release stops it. The video size stays 0 x 0, as no stream is read.
package io.vov.vitamio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

public class MediaPlayer {
	private String dataSource;
	private Surface surface;
	private boolean playing;
	private boolean released;
	private OnPreparedListener onPreparedListener;
	private OnCompletionListener onCompletionListener;
	private OnBufferingUpdateListener onBufferingUpdateListener;

	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mp);
	}

	public interface OnCompletionListener {
		void onCompletion(MediaPlayer mp);
	}

	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(MediaPlayer mp, int percent);
	}

	public MediaPlayer(Context context, boolean preferHWDecoder) {
	}

	public void setDataSource(String path) {
		dataSource = path;
	}

	public void setSurface(Surface surface) {
		this.surface = surface;
	}

	public void prepareAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (!released && onPreparedListener != null) {
					onPreparedListener.onPrepared(MediaPlayer.this);
				}
			}
		});
	}

	public void start() {
		playing = !released;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void release() {
		released = true;
		playing = false;
	}

	public int getVideoWidth() {
		return 0;
	}

	public int getVideoHeight() {
		return 0;
	}

	public void setOnPreparedListener(OnPreparedListener listener) {
		onPreparedListener = listener;
	}

	/**
	 * Neither the completion listener nor the buffering listener is ever called here, unlike
	 * Vitamio, which reports both during playback.
	 */
	public void setOnCompletionListener(OnCompletionListener listener) {
		onCompletionListener = listener;
	}

	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		onBufferingUpdateListener = listener;
	}
}
