/*
 * Plays the MJPEG stream named in the launching intent inside an MjpegView and lets the user take
 * snapshots, record video, zoom and rotate. Background Timer tasks never touch views; they post
 * numbered messages to the handler, which runs on the main thread: 1 means the first frame
 * arrived, 2 means no frame arrived in time, 3 is a recording tick, 4 hides the control bar and 5
 * means the camera's Wi-Fi was lost. Startup polls for a first frame every 100 ms, and only after
 * one arrives does a one-second check compare the current SSID with the one saved for this camera.
 * Starting a recording launches a half-second ticker and a frame-feeding timer, and video_cancel
 * stops both before ending the recording.
 */
package com.landano.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landano.app.record.MjpegView;
import com.landano.app.record.MjpegViewListener;
import com.landano.app.record.VideoClass;
import com.landano.app.util.Util;

import java.util.Timer;
import java.util.TimerTask;

public class PlayActivity extends BaseActivity{
	public static final String INTENT_EXTRA_URL = "INTENT_EXTRA_URL";
    public static final String INTENT_EXTRA_NAME = "INTENT_EXTRA_NAME";
	
	private FrameLayout frameLayout;
	private MjpegView mjpegView;
	private PowerManager.WakeLock mWakeLock;
	private String url,name;
	String camera_name;
	private VideoClass videoClass;
	private ImageButton bt_photo,bt_recorder;
	private ProgressBar pb;
	private RelativeLayout bt_wrap,relativeLayout;
	
	private Timer timer;
	public Timer hide_timer,recorderTimer,Pbtimer;
	
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Each code is posted by exactly one kind of timer task, listed in the class comment.
			switch (msg.what) {
			case 1:
				// Reached once, when the startup poll first gets a frame, so the Wi-Fi watch only
				// begins after streaming works.
				pb.setVisibility(View.INVISIBLE);
				checkWifi();
				break;
			case 2:
				AlertDialog.Builder b = new
				AlertDialog.Builder(PlayActivity.this).setTitle(R.string.error).setMessage(R.string.not_connect_wifi_camera);
				b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					Intent intent = new Intent(PlayActivity.this, MainActivity.class);
				    // Leaves this screen and returns to MainActivity after the user acknowledges
				    // that no frame arrived.
				    finish();
					startActivity(intent);
				  }}).create();
				b.show();
				break;
			case 3:
				// Runs every 500 ms while recording; toggling visibility makes the dot, the audio
				// icon and the record button blink, visible for one tick and hidden for the next.
				recordTime.setText(transTime(record_second));
				if(recordDot.isShown()){
					recordDot.setVisibility(View.INVISIBLE);
					if(hasAudio){
						imgHasaudio.setVisibility(View.INVISIBLE);
					}else{
						imgNoaudio.setVisibility(View.INVISIBLE);
					}
				}else{
					recordDot.setVisibility(View.VISIBLE);
					if(hasAudio){
						imgHasaudio.setVisibility(View.VISIBLE);
					}else{
						imgNoaudio.setVisibility(View.VISIBLE);
					}
				}
				if(bt_recorder.isShown()){
					bt_recorder.setVisibility(View.INVISIBLE);
				}else{
					bt_recorder.setVisibility(View.VISIBLE);
				}
				break;
			case 4:
				// Sent every 10 s by the hide timer, so the control bar disappears until the next
				// touch shows it again.
				bt_wrap.setVisibility(View.INVISIBLE);
				break;
			case 5:
				// Stops further Wi-Fi checks so the error dialog is not rebuilt every second.
				checkWifiTimer.cancel();
				Log.e("Camera", "checkWifiTimer");
				AlertDialog.Builder c = new
						AlertDialog.Builder(PlayActivity.this).setTitle(R.string.error).setMessage(R.string.not_connect_wifi_camera);
						c.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							timer.cancel();
							Intent intent = new Intent(PlayActivity.this, MainActivity.class);
							// Hands the camera name back so MainActivity can tell which camera was
							// lost.
							intent.putExtra("camera_name", camera_name);
						    finish();
							startActivity(intent);
						  }}).create();
						c.show();
					break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	private MjpegViewListener listener;
	
	/**
	 * Pinch and twist state: the pre values are a baseline taken at the first two-finger move, and
	 * touchbool set to true means that baseline must be taken again.
	 */
	private float length;
	private float prelength;
	private double ndegree;
	private double predegree;
	private boolean touchbool=true;
	private GestureDetector detector;
	LinearLayout record_wrap;
	private boolean hasAudio;
	
	int record_second=0; 
	TextView recordTime;
	ImageView recordDot,imgHasaudio,imgNoaudio;
	Button btn_increase,btn_decrease;
	int height,width;
	SharedPreferences camera_list;
	String ssid;
	public Timer checkWifiTimer = new Timer();
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play);
		sendAppViewTracker("PlayActivity");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		initLanguage();

		detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener(){
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A fling rotates only if it is faster than 200 px/s on some axis and travels more
				// than 100 px; moving right or down gives +90 and moving left or up gives -90,
				// with the x test checked first.
				if (Math.abs(velocityX) > 200 || Math.abs(velocityY) > 200) {
					if (((e2.getX(0) - e1.getX(0)) > 100) || (e2.getY(0) - e1.getY(0) > 100)) {
						mjpegView.rotate(90);
					}
					else if (((e2.getX(0) - e1.getX(0)) < -100) || (e2.getY(0) - e1.getY(0) < -100)) {
						mjpegView.rotate(-90);
					}
				}
				return super.onFling(e1, e2, velocityX, velocityY);					
			}
		});
		
		imgNoaudio = (ImageView) findViewById(R.id.noaudio);
		imgHasaudio = (ImageView) findViewById(R.id.hasaudio);

		// Each camera's SSID is saved under its name plus "_ssid".
		camera_list = getSharedPreferences("cameras_list", MODE_PRIVATE);
		bt_photo = (ImageButton) findViewById(R.id.photo);
		bt_recorder = (ImageButton) findViewById(R.id.recorder);
		pb = (ProgressBar) findViewById(R.id.progressBar);
		listener = new MjpegViewListener();
		mjpegView = new MjpegView(this,listener);
		mjpegView.setDisplayMode(MjpegView.SIZE_BEST_FIT);
		mjpegView.setOverlayBackgroundColor(0xff000000);
		record_wrap = (LinearLayout) findViewById(R.id.record_wrap);
		relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
		// About 82% opaque (210 of 255), so the video shows faintly through the control panel.
		relativeLayout.getBackground().setAlpha(210);
		bt_wrap = (RelativeLayout) findViewById(R.id.bt_wrap);
		recordTime = (TextView) findViewById(R.id.record_time);
		recordDot = (ImageView) findViewById(R.id.record_dot);

		RelativeLayout recorderLayout = (RelativeLayout)findViewById(R.id.recorderLayout);
		frameLayout = (FrameLayout)findViewById(R.id.frameLayout);
		frameLayout.addView(mjpegView);
		frameLayout.bringChildToFront(relativeLayout);
		Intent intent = getIntent();
    	// The stream, the VideoClass and the startup timers are created only when both extras are
    	// present.
    	if (intent != null && intent.hasExtra("INTENT_EXTRA_URL") && intent.hasExtra("INTENT_EXTRA_NAME")) {
			url = intent.getStringExtra(INTENT_EXTRA_URL);
			camera_name = intent.getStringExtra(INTENT_EXTRA_NAME);
			ssid = camera_list.getString(camera_name+"_ssid", "");
			Log.e("Camera", "ssid="+ssid);
			// Spaces become hyphens in the file path: "My Cam" records under
			// "/WifiEvnotor/My-Cam".
			name = camera_name.replace(" ", "-");
			hasAudio = intent.getBooleanExtra("hasAudio", false);
			String language = intent.getStringExtra("language");
			// A "language" extra overrides the saved language that initLanguage applied earlier in
			// onCreate.
			Util.setLanguage(PlayActivity.this, language);
			videoClass = new VideoClass(mediaPath+name, hasAudio);
			mjpegView.setSource(url);
			HideTimerStart();
			
			timer = new Timer();
			TimerTask task = new TimerTask() {
				// Counter kept inside the task, so it counts this poll's runs only.
				int count = 0;
				public void run() {
					count++;
					Message message = new Message();
					Bitmap bm = mjpegView.getBitmap();
					if (bm!=null) {
						// The first frame goes to VideoClass before the poll is cancelled.
						videoClass.FirsGetBm(bm);
						timer.cancel();
						message.what = 1;
						handler.sendMessage(message);
					}
					// 99 runs at a 100 ms period starting at 0 ms is roughly 9.8 s without a
					// frame.
					if(count == 99){
						Log.e("Camera", "cancel");
						timer.cancel();
						message.what = 2;
						handler.sendMessage(message);
					}
				}
			};
			timer.schedule(task, 0, 100);
		}
    	
    	View.OnClickListener onclicklistenner_photo = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				videoClass.setBm(mjpegView.getBitmap());
				// A return of 1 means the snapshot was saved and 3 means no SD card; any other
				// value shows the "wait" message.
				switch (videoClass.GetScreenShot()) {
				case 1:
					Toast.makeText(getApplicationContext(), R.string.save_successful, Toast.LENGTH_SHORT).show();break;
				case 3:
					Toast.makeText(getApplicationContext(), R.string.save_pic_no_cdcard, Toast.LENGTH_SHORT).show();break;
				default:
					Toast.makeText(getApplicationContext(), R.string.wait, Toast.LENGTH_SHORT).show();
				}
			}
		};
		bt_photo.setOnClickListener(onclicklistenner_photo);

		View.OnClickListener onclicklistenner_recorder = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same listener both starts and stops a recording, depending on the current
				// recording state.
				if (!videoClass.record_status()) {
					// A return of 4 means recording started and 6 means no SD card for video.
					switch (videoClass.RecordStart()) {
					case 4:
						record_second =0;
						record_wrap.setVisibility(View.VISIBLE);
						if(hasAudio){
							imgHasaudio.setVisibility(View.VISIBLE);
							imgNoaudio.setVisibility(View.GONE);
						}else{
							imgHasaudio.setVisibility(View.GONE);
							imgNoaudio.setVisibility(View.VISIBLE);
						}
						Toast.makeText(getApplicationContext(), R.string.start_record, Toast.LENGTH_SHORT).show();
						final TimerTask recorderTask = new TimerTask() {
							public void run() {
								// record_second counts milliseconds, adding 500 per tick;
								// transTime turns it into mm:ss for the handler.
								record_second = record_second + 500;
								Message message = new Message();
								message.what = 3;
								handler.sendMessage(message);
								
								}
							};
						recorderTimer = new Timer();
						recorderTimer.schedule(recorderTask, 500, 500);

						// The control bar stays visible during recording because the hide timer is
						// cancelled and the bar is shown.
						hide_timer.cancel();
						bt_wrap.setVisibility(View.VISIBLE);
						// This thread creates Pbtimer, which video_cancel later cancels.
						PushBtThread Pbt = new PushBtThread();
						Pbt.start();
						break;
					case 6:
						Toast.makeText(getApplicationContext(), R.string.save_video_no_cdcard, Toast.LENGTH_SHORT).show();break;
					default:
						Toast.makeText(getApplicationContext(), R.string.wait, Toast.LENGTH_SHORT).show();
					}
				} else {
					video_cancel();
					record_wrap.setVisibility(View.GONE);
					recordTime.setText("00:00");
					// Auto-hiding resumes once recording stops; video_cancel has already cancelled
					// the old hide timer.
					HideTimerStart();
					Toast.makeText(getApplicationContext(), R.string.video_create, Toast.LENGTH_LONG).show();
					new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), R.string.end_record, 1000).show();
						// The blink in message 3 may have left the record button hidden, so it is
						// shown again after 3.5 s.
						bt_recorder.setVisibility(View.VISIBLE);
					}
					}, 3500);
				}
				}
			};
		bt_recorder.setOnClickListener(onclicklistenner_recorder);
		recorderLayout.setOnClickListener(onclicklistenner_recorder);
		height = Util.SCREENWIDTH;
		width = Util.SCREENHEIGHT;
		btn_increase = (Button) findViewById(R.id.btn_increase);
		btn_decrease = (Button) findViewById(R.id.btn_decrease);		
	}

	/**
	 * Sends fixed factors to setScalerate: btn_increase passes 0.8 and btn_decrease passes 1.2.
	 */
	public void scale(View view) {
		switch (view.getId()) {
		case R.id.btn_increase:
			mjpegView.setScalerate(0.8f);
			break;
		case R.id.btn_decrease:
			mjpegView.setScalerate(1.2f);
			break;

		default:
			break;
		}
	}
	
	public void onStart() {
		super.onStart();
		 
	}
	private void initLanguage() {
		SharedPreferences languageSP = getSharedPreferences("language_sp", MODE_PRIVATE);
		String default_l_name = languageSP.getString("default_l_name", "");

		Util.setLanguage(PlayActivity.this, default_l_name);
	}
	
	/**
	 * The first run is at 10 s and then every 10 s; each call makes a new Timer, so callers cancel
	 * the previous one first.
	 */
	private void HideTimerStart(){
		hide_timer = new Timer();
		TimerTask hide_task = new TimerTask() {
			public void run() {
				Log.e("Himi", "123123");
				Message message = new Message();
				message.what = 4;
				handler.sendMessage(message);
			}
		  };
		hide_timer.schedule(hide_task, 10000, 10000);
	}
	/**
	 * Needs recorderTimer, hide_timer and Pbtimer to exist, which holds only after a recording
	 * started through result 4.
	 */
	public void video_cancel() {
		recorderTimer.cancel();
		hide_timer.cancel();
		Pbtimer.cancel();
		videoClass.RecordEnd();
	}

	/**
	 * Back cancels the startup poll and opens MainActivity; false is returned for every key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {	
			timer.cancel();
			Intent intent = new Intent(PlayActivity.this, MainActivity.class);
		    finish();
			startActivity(intent);
		}
		return false;
	}
	
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		
		// ACTION_POINTER_2_UP is the pointer-up of pointer index 1.
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			// Any touch brings back the control bar hidden by message 4.
			bt_wrap.setVisibility(View.VISIBLE);
		}else if(event.getAction()==MotionEvent.ACTION_POINTER_UP||event.getAction()==MotionEvent.ACTION_POINTER_2_UP){
			// Lifting a finger forces a new pinch baseline on the next two-finger move.
			touchbool =true;
		}
		if(event.getPointerCount()>=2){
			if(event.getAction()==MotionEvent.ACTION_MOVE){
				if (touchbool) {
					prelength = spacing(event);
					predegree = atan(event);
					touchbool = false;
				}
				length = spacing(event);
				ndegree = atan(event);
				if (length - prelength != 0) {
					// The zoom factor is measured from the gesture's start: for a baseline of 200
					// px and a current spacing of 250 px, 1 + 50/250*0.1 gives 1.02.
					mjpegView.setScalerate(1 + (length - prelength)/ length*0.1f);
				} 
				// The angle runs from 0 to 90 degrees; a change over 30 rotates the view by 90 and
				// moves the baseline, so each further 30 degrees triggers again, e.g. from 0 to 40
				// gives +90.
				if (Math.abs(ndegree-predegree)>30) {
					if(ndegree-predegree>0)
						mjpegView.rotate(90);
					else
						mjpegView.rotate(-90);

					predegree = ndegree;
				}
				
			}
		}
		// Every event also goes to the gesture detector so flings can rotate the view.
		return detector.onTouchEvent(event);			
	}
	
	
	/**
	 * Straight-line distance in pixels between the first two pointers.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}
	/**
	 * Angle in degrees between the x axis and the line joining the two pointers, kept between 0
	 * and 90 by the abs; equal x values return 90 without dividing.
	 */
	private double atan(MotionEvent event) {
		double tan;
		if ((event.getX(0) == event.getX(1))){
			tan = 90;
		}
		else{
			tan = Math.atan(Math.abs((event.getY(0) - event.getY(1))
					/ (event.getX(0) - event.getX(1))))
					* 180.0 / Math.PI;
		}
		return tan;
	}

	public void onDestroy() {
		Log.e("Camera", "onDestroy");
		super.onDestroy();
		if(videoClass.record_status()){
			// A recording still running at destroy is ended with AbruptExit instead of RecordEnd.
			videoClass.AbruptExit();
		}
		checkWifiTimer.cancel();
		// Neither the startup poll nor the hide timer posts to this activity once it is gone.
		timer.cancel();
		hide_timer.cancel();
	}
	@Override
	protected void onPause() {
		Log.e("Camera", "onPause");
		super.onPause();
		// Leaving the screen ends an active recording the normal way, through video_cancel.
		if(videoClass.record_status()){
			video_cancel();}
		
	}
	@Override
    public void onStop() {
        Log.e("Camera", "onStop");
        super.onStop();
		if(videoClass.record_status()){
			video_cancel();}
    }
	
	/**
	 * Runs every second from now; the alert is sent only when the SSID differs from the saved one
	 * and no frame is available.
	 */
	public void checkWifi(){
		TimerTask wifiTask = new TimerTask(){
			public void run(){       
				WifiManager wifiManager = (WifiManager) PlayActivity.this.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				String now_ssid = wifiInfo.getSSID();
				// getSSID returns the name in double quotes, so the first and last characters are
				// dropped before comparing.
				String wifi_name = now_ssid.substring(1, now_ssid.length()-1);
				Bitmap bm = mjpegView.getBitmap();
				if(!wifi_name.equals(ssid)&&bm==null){
					Message message = new Message();
					message.what = 5;
					handler.sendMessage(message);
				}
				}
		};
		checkWifiTimer.schedule(wifiTask, 0, 1000);
	}

	/**
	 * Formats milliseconds as mm:ss, e.g. 5000 gives "00:05", 75000 gives "01:15" (second = 75000
	 * - 60000 = 15000) and 660000 gives "11:00".
	 */
	private String transTime(int time) {
		String s;
		if (time < 10000)
		{
			s = "00:0"+ time/ 1000;
		} else if (time < 60000) {
			s = "00:" + time/ 1000;
		} else if (time < 600000) {
			int second = time- time/ 60000 * 60 * 1000;
			if (second < 10000)
			{
				s = "0"+ time/ 60000+ ":0"+ second/ 1000;
			} else {
				s = "0"+ time/ 60000 + ":"+ second/ 1000;
			}
		} else {
			int second = time- time/ 60000 * 60 * 1000;
			if (second < 10000)
			{
				s = time/ 60000 + ":0"+ second/ 1000;
			} else {
				s = time/ 60000 + ":"+ second/ 1000;
			}
		}

		return s;
	}
	
	/**
	 * btn_left turns by 90, btn_right by -90, btn_up by 180 and btn_down passes 0; any other id
	 * turns by 90.
	 */
	public void rotate(View view) {
        switch (view.getId()) {
            case R.id.btn_left:   
                mjpegView.rotate(90);
                break;
            case R.id.btn_right:
                mjpegView.rotate(-90);
                break;
            case R.id.btn_up:
                mjpegView.rotate(180);
                break;
            case R.id.btn_down:
            	mjpegView.rotate(0);
                break;
            default:
                mjpegView.rotate(90);
                break;   
        }
    }
	/**
	 * Recordings go under this prefix plus the camera name with spaces turned into hyphens.
	 */
	private final String mediaPath="/WifiEvnotor/";
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	
	Process ffmpegProcess=null;
	public class PushBtThread extends Thread {
	
		@Override
		public void run() {
			// The thread only schedules this timer and then ends; the frames are fed on the
			// Timer's own thread.
			Pbtimer = new Timer();
			TimerTask task = new TimerTask() {
				public void run() {
					videoClass.setBm(mjpegView.getBitmap());
				}
			};
			// The period is 1000 / GetZhen ms, e.g. 100 ms for 10; Timer.schedule rejects a period
			// of zero, so GetZhen must be between 1 and 1000.
			Pbtimer.schedule(task, 100, 1000 / videoClass.GetZhen());
		}
	}
}
