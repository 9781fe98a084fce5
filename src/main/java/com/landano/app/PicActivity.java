/*
 * Shows the photos from PhotoFragment's shared list as a swipeable, zoomable full-screen gallery,
 * opening at the index passed in the launching intent. The inner adapter builds one PhotoView per
 * page from the cached large image and records whichever page the pager reports as primary. The
 * rotate button turns only that recorded view, using a single rotation counter that is reset
 * whenever another page is selected. The back button just finishes the activity.
 */
package com.landano.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.landano.app.adapter.PhotoViewPager;
import com.landano.app.bean.Photo;
import com.landano.app.util.Util;

import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class PicActivity extends BaseActivity
{

	private PhotoViewPager mPager;
	private int position = 0;
	private ImagePagerAdapter mAdapter;
	private int count;
	public List<Photo> fileList;
	private ImageView rotate;
	private int currentRotation;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_pic);

		mPager = (PhotoViewPager) findViewById(R.id.pager);
		rotate = (ImageView) findViewById(R.id.del);
		ImageView back = (ImageView) findViewById(R.id.back);
		
		// The adapter reads this list by reference for its count and items, so it has to be
		// non-null before setAdapter below.
		fileList =  PhotoFragment.list;
		mAdapter = new ImagePagerAdapter();
		mPager.setAdapter(mAdapter);
		currentRotation = 0;
		
        Intent intent = getIntent();
    	if (intent != null) {
    		// The "path" extra holds a page index, not a file path; a missing extra opens the
    		// first photo.
    		position = intent.getIntExtra("path", 0);
    		// Called after setAdapter so the pager already knows how many pages exist.
    		mPager.setCurrentItem(position);	
    	}
		
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {

            @Override
            public void onPageSelected(int position)
            {
            	// A newly selected page starts unrotated, so the next click turns it to 90 rather
            	// than continuing from the old page's angle.
            	currentRotation = 0;
            	count = position;
            }

            @Override
            public void onPageScrolled(int i, float v, int j)
            {

            }

            @Override
            public void onPageScrollStateChanged(int i)
            {

            }
            
        });
        rotate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Cycles through 0, 90, 180 and 270: from 270 a click gives 360, which is folded
				// back to 0.
				currentRotation = currentRotation+90;
				if(currentRotation==360) currentRotation = 0;
				// The primary item is the view last passed to setPrimaryItem, which is the page
				// currently shown.
				PhotoView pv = (PhotoView)mAdapter.getPrimaryItem();
				pv.setPhotoViewRotation(currentRotation);
			}
		});
		back.setOnClickListener(new View.OnClickListener() {
				
					@Override
					public void onClick(View v) {
					finish();
			}
		});
	}

	private class ImagePagerAdapter extends PagerAdapter {

		private View mCurrentView;

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			// A fresh PhotoView is built each time a page is created and is removed again in
			// destroyItem.
			PhotoView photoView = new PhotoView(getApplicationContext());

			photoView.setImageBitmap(Util.getBigImgFromCache(fileList.get(position).filepath));

			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself as the page key, so identity comparison is
			// enough.
			return view == object;
		}

		@Override
		public int getCount() {
			return fileList.size();
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			mCurrentView = (View) object;
		}

		public View getPrimaryItem() {
			return mCurrentView;
		}
	}

}
