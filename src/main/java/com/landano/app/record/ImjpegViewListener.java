/*
 * Callbacks that report an error, success, or a newly available Bitmap.
 */
package com.landano.app.record;

import android.graphics.Bitmap;

public interface ImjpegViewListener {

	public void error();
	
	public void sucess();
	
	public void hasBitmap(Bitmap bt);
	
}
