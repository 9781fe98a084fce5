/*
 * A ViewPager that adds no behaviour of its own; the one-argument constructor serves creation in
 * code and the two-argument one inflation from a layout.
 */
package com.landano.app.adapter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of PicActivity, whose pages are PhotoViews.
 */
public class PhotoViewPager extends ViewPager {

	public PhotoViewPager(Context context) {
		super(context);
	}

	public PhotoViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
