package com.landano.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.landano.app.adapter.MyFragmentPagerAdapter;
import com.landano.app.util.Util;
import com.landano.app.widget.CustomDialog;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;

/*
 * This is the Main activity of the whole application, it contains four Fragments.
 * Fragments are added to the ViewPager.
 * When you slide the ViewPager, the current Fragment turns to the next, or when you click title, the ViewPager will slide to the title item.
 * 
 * 
 * */
public class MainActivity extends FragmentActivity{
	private ViewPager mPager;//页卡内容
	private ArrayList<Fragment> fragmentsList; // ViewPage 数据源
	private View selectBg;//the background of different tabs,track bar
	private LinearLayout layoutSelect;
	
	private int bottomLineWidth;//The width of the bottom line
	private int currIndex = 0;//the current page of the ViewPage,it is updated in the class OnPageChangeListener
	private int offset = 0;//the padding of the left in the background of tabs
	private Fragment cameraFragment;
	
	// The names of the tab
	private ImageView tabCamera, tabPhoto, tabVideo, tabMore;
	private SharedPreferences language_sp;
	int is_from_language = 0;
	
	String camera_name;//the camera_name is read from the launching intent
	private int camera_audio;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or the framework throws when the
		// feature is requested after content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		//check for app updates through Umeng
        UmengUpdateAgent.update(this);        
        UmengUpdateAgent.setUpdateOnlyWifi(false);
		
    	setContentView(R.layout.activity_main);
    	// initData runs first so that camera_name and camera_audio are set before initViewPager
    	// hands them to CameraFragment, and is_from_language is ready for the check below.
    	initData();
    	// initWidth must come before initViewPager. MyOnPageChangeListener reads offset once, when
    	// initViewPager constructs it.
    	initWidth();//initialize the background of the tabs, track bar
    	initTextView();//initialize ImageViews' onClick method
		initViewPager();//initialize View Pager
		initLanguage();//set language
		// MoreFragment relaunches this activity with is_from_language = 1 after a language change.
		// Index 3 is the More tab, so the user lands back where the change was made.
		if(is_from_language==1){
			mPager.setCurrentItem(3);
		}
	}

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

	/**
	 * Initialize the global data variable
	 * */
	private void initData() {
		Intent t = getIntent();
		camera_name = t.getStringExtra("camera_name");//String
		camera_audio = t.getIntExtra("SPLASH_HASAUDIO",0);//int, the default value is 0
		is_from_language = t.getIntExtra("is_from_language", 0);
		
		if(t.getIntExtra("isNotDevice", 0)==1){
			AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
	        dialog.setMessage(getResources().getString(R.string.IsOurcamera));
	        dialog.setPositiveButton(R.string.btn_yes,
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                        dialog.dismiss();
	                    }
	                });
	        dialog.show();
		}
	}
	
	private void initLanguage() {
		language_sp = getSharedPreferences("language_sp",Context.MODE_PRIVATE);
		String default_l_name=language_sp.getString("default_l_name", "");
		
		Util.setLanguage(MainActivity.this, default_l_name);
	}
	/**
	 * Initialize top TextView
     * set onClick event to the different tabs, or the different tabs can visit to the different BaseFragment View
	 * */
	private void initTextView(){
		tabCamera = (ImageView) findViewById(R.id.tabCamera);
        tabPhoto = (ImageView) findViewById(R.id.tabPhoto);
        tabVideo = (ImageView) findViewById(R.id.tabVideo);
        tabMore = (ImageView) findViewById(R.id.tabMore);

        tabCamera.setOnClickListener(new MyOnClickListener(0));
        tabPhoto.setOnClickListener(new MyOnClickListener(1));
        tabVideo.setOnClickListener(new MyOnClickListener(2));
        tabMore.setOnClickListener(new MyOnClickListener(3));

	}

	/**
     * initialize an instance of ViewPager,and initialize it with defalut CameraFragment
     */
	private void initViewPager() {
		mPager = (ViewPager) findViewById(R.id.vPager);
		fragmentsList = new ArrayList<Fragment>();
		 // The ""+ concatenation turns a missing extra into the text "null" rather than passing
		 // null on.
		 cameraFragment = CameraFragment.newInstance(""+camera_name,camera_audio);
		Fragment photoFragment = PhotoFragment.newInstance("Hello Group.");
		Fragment videoFragment = VideoFragment.newInstance("Hello Friends.");
		Fragment moreFragment = MoreFragment.newInstance("Hello Chat.");
		
		// The order of these adds fixes the page indices: 0 camera, 1 photo, 2 video, 3 more. The
		// MyOnClickListener indices and setCurrentItem(3) rely on it.
		fragmentsList.add(cameraFragment);
		fragmentsList.add(photoFragment);
		fragmentsList.add(videoFragment);
		fragmentsList.add(moreFragment);
		
		mPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentsList));
		mPager.setCurrentItem(0);//To make sure first item is default one
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());//register listener to ViewPager
	}

	/**
	 * initialize the background of tabs, which marks the selected tab
	 * */
	private void initWidth(){
		layoutSelect = (LinearLayout) findViewById(R.id.layoutSelect);
		selectBg = new View(this);
		selectBg.setBackgroundColor(0xFF6EA30D);
		
		int realWidth = Util.SCREENWIDTH;//Screen width
		// The track bar is one tab wide. For example, a screen width of 1080 gives 270 px.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(realWidth/4, LinearLayout.LayoutParams.MATCH_PARENT);
		layoutSelect.addView(selectBg, params);
		
		// This centres a line of bottomLineWidth inside one tab. With width 1080 and
		// bottomLineWidth 40, offset is (270 - 40) / 2 = 115.
		offset = (int)((realWidth/4.0 - bottomLineWidth)/2.0);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 109 is forwarded, and only when a result intent comes back. A result with
		// no data is dropped here.
		if(requestCode == 109){
			if(data != null){
				cameraFragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
	
	/**
	 * add an onClick event to the different tabs, to make them visiting to the different View of Fragments
	 * @param i,the different index to distinguish a tab from another one
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
        }

		@Override
		public void onClick(View v) {
	        mPager.setCurrentItem(index);
		}
	};
	
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    
	    // A repeat count of 0 opens one exit dialog per press, not one per key repeat while the
	    // back key is held.
	    if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	        CustomDialog dialogExit = CustomDialog.createExitDialog(this);
	        dialogExit.show();
	    }
	    
	    return false;
	}
	
	
	/**
	 * Registers a callback that will be called when the page changes by listener on the ViewPager.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * This is the distance between the starts of two tabs, fixed when the listener is built.
		 * For example, 115 * 2 + 40 = 270, one tab width.
		 */
		private int tabWidth = offset * 2 + bottomLineWidth;
		/**
         * when a page is selected, the current page index is updated
         * and the tab background slides to the selected tab.
		 */
		@Override
		public void onPageSelected(int index) {
           // Animation display, based on the translucent animation effect
			Animation animation = new TranslateAnimation(currIndex
					* tabWidth, tabWidth * index, 0, 0);
			currIndex = index;
			animation.setFillAfter(true);// True:Effect图片将停留在动画结束位置
			animation.setDuration(300);//the duration of the animation  
			selectBg.startAnimation(animation);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// This runs in place of a restart only for configuration changes the activity declares it
		// handles.
		Log.e("Camera","rotate");
    } 

	
}
