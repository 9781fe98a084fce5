/*
 * Contract for a view that holds an aspect ratio and follows resume and pause.
 */
package com.landano.app.widget;

public interface AspectRatioViewInterface {

	public void setAspectRatio(int ratio_wh);
	public void onResume();
	public void onPause();
}
