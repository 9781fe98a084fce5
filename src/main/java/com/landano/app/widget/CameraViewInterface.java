/*
 * Adds what a camera preview needs to the aspect-ratio view contract: a surface texture, still
 * capture, a video encoder hookup, scaling and rotation.
 */
package com.landano.app.widget;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;

import com.serenegiant.usb.encoder.MediaEncoder;

public interface CameraViewInterface extends AspectRatioViewInterface {

	public void setVideoEncoder(final MediaEncoder encoder);
	public SurfaceTexture getSurfaceTexture();
	public Bitmap captureStillImage();
	public boolean hasSurface();
	public void setScalerate(float scalerate);
	public void Rotation(int angle);
}
