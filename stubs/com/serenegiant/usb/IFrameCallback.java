// Stand-in for the frame callback of the UVC camera library (not served by any registry here).
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
	void onFrame(ByteBuffer frame);
}
