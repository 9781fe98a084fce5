/*
 * An ImageView subclass that adds no behaviour of its own; its three constructors pass their
 * arguments straight to ImageView's matching constructors, so it works from code or layout XML.
 */
package com.landano.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The picture of a row in the camera list.
 */
public class RectLayout extends ImageView {

	public RectLayout(Context context) {
		super(context);
	}

	public RectLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RectLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
