// Plain stand-in for the UVC camera device of the UVC camera library (not served by any registry
// here): no camera is read. Between startPreview and stopPreview a thread of its own hands the
// frame callback RGB565 frames of the preview size, about 30 a second, in a colour that changes
// with each frame.
package com.serenegiant.usb;

import android.view.Surface;

import java.nio.ByteBuffer;

public class UVCCamera {
	public static final int DEFAULT_PREVIEW_WIDTH = 640;
	public static final int DEFAULT_PREVIEW_HEIGHT = 480;
	private static final int FRAME_INTERVAL_MS = 33;

	private int previewWidth = DEFAULT_PREVIEW_WIDTH;
	private int previewHeight = DEFAULT_PREVIEW_HEIGHT;
	private USBMonitor.UsbControlBlock ctrlBlock;
	private Surface previewDisplay;
	private IFrameCallback frameCallback;
	private Thread previewThread;

	public UVCCamera(int height, int width, int type) {
	}

	public synchronized void open(USBMonitor.UsbControlBlock ctrlBlock) {
		this.ctrlBlock = ctrlBlock;
	}

	public synchronized void setPreviewSize(int width, int height, int mode) {
		if (width <= 0 || height <= 0) {
			throw new IllegalArgumentException("invalid preview size " + width + "x" + height);
		}
		previewWidth = width;
		previewHeight = height;
	}

	/**
	 * The surface is only stored and nothing is drawn on it, unlike the library, which renders the
	 * preview there.
	 */
	public synchronized void setPreviewDisplay(Surface surface) {
		previewDisplay = surface;
	}

	/**
	 * pixelFormat is ignored and frames are always RGB565, two bytes a pixel, whereas the library
	 * converts frames to the requested format.
	 */
	public synchronized void setFrameCallback(IFrameCallback callback, int pixelFormat) {
		frameCallback = callback;
	}

	public synchronized void startPreview() {
		if (previewThread != null || ctrlBlock == null) {
			return;
		}
		previewThread = new Thread() {
			public void run() {
				ByteBuffer frame = ByteBuffer.allocateDirect(previewWidth * previewHeight * 2);
				for (short pixel = 0; !isInterrupted(); pixel += 0x0841) {
					frame.clear();
					while (frame.hasRemaining()) {
						frame.putShort(pixel);
					}
					IFrameCallback callback = frameCallback;
					if (callback != null) {
						callback.onFrame(frame);
					}
					try {
						Thread.sleep(FRAME_INTERVAL_MS);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		previewThread.setDaemon(true);
		previewThread.start();
	}

	public synchronized void stopPreview() {
		if (previewThread != null) {
			previewThread.interrupt();
			previewThread = null;
		}
	}

	public synchronized void close() {
		stopPreview();
		ctrlBlock = null;
	}

	public synchronized void destroy() {
		close();
	}
}
