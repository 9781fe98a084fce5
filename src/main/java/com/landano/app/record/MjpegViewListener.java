/*
 * Implements each ImjpegViewListener callback with an empty body, so calls on it do nothing.
 */
package com.landano.app.record;

import android.graphics.Bitmap;

public class MjpegViewListener implements ImjpegViewListener{



	@Override
	public void sucess() {
		
	}

	@Override
	public void error() {
		
	}

	@Override
	public void hasBitmap(Bitmap bt) {
		
	}



	

}
