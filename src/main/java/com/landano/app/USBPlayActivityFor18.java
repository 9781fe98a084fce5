package com.landano.app;

/**
 * The USB player that CameraFragment starts on API 18 and later; it plays as USBPlayActivity does.
 */
public class USBPlayActivityFor18 extends USBPlayActivity {
}
