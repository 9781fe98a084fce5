/*
 * Shows a live preview from an attached USB video camera and lets the user take snapshots, record
 * video, zoom and rotate the picture. onCreate reads the frame size, type and audio flag from the
 * launching intent, sizes a shared bitmap to match, and asks USBMonitor for permission on the
 * first device matching the filter. When the device connects, the camera is opened and started on
 * the executor, and its frame callback copies every frame into that shared bitmap. Snapshot,
 * recording and the startup check all read frames from the bitmap. Timers report back through the
 * handler, whose message codes 1 to 5 drive all the UI changes.
 */
package com.landano.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;
import com.landano.app.record.USBVideoClass;
import com.landano.app.util.Util;
import com.landano.app.widget.UVCCameraTextureView;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class USBPlayActivity extends BaseActivity {
	 private static final int CORE_POOL_SIZE = 1;		// initial/minimum threads
	    private static final int MAX_POOL_SIZE = 4;			// maximum threads
	    private static final int KEEP_ALIVE_TIME = 10;		// time periods while keep the idle thread
	public static final String INTENT_EXTRA_NAME = "INTENT_EXTRA_NAME";
    /**
     * Because the work queue is unbounded, queued tasks wait for the single core thread rather
     * than causing up to four threads to start.
     */
    protected static final ThreadPoolExecutor EXECUTER
            = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME,
        TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Loaded from R.xml.device_filter in updateDevices; only its first entry is used to pick a
     * device.
     */
    private List<DeviceFilter> filter;
    /**
     * for accessing UVC devices
     */
    private USBMonitor mUSBMonitor;
    private UsbDevice device;
    private UVCCameraTextureView mUVCCameraView;
    private Surface mPreviewSurface;
    /**
     * Replaced on each onConnect and assigned on the executor thread; it is null until the first
     * connection and after a failed preview size.
     */
    private UVCCamera mUVCCamera;
    
    private final String mediaPath ="/WifiEvnotor/" ;
    private String name="HD Evnotor Camera";
   
    /* SurfaceView width and height*/
    Button btn_increase,btn_decrease;
    /**
     * Intent extras with defaults 480 and 640. The bitmap and the preview size use height as the
     * horizontal size, so the defaults give a 640 x 480 frame.
     */
    int width;
    int height;

    /*size type*/
    private int mType;
    private boolean hasAudio;
    private USBVideoClass videoClass;
    /**
     * Set by the frame callback on the first frame and polled by the startup timer to decide
     * whether video arrived.
     */
    private boolean hasFrame;
    private Timer timer;
    public Timer recorderTimer;
    private ProgressBar pb;
    private LinearLayout record_wrap;
    private RelativeLayout bt_wrap;
    /**
     * Shared frame buffer: written by onFrame under its own lock, and read by the snapshot button,
     * the startup check and the recording timer.
     */
    private Bitmap bitmap;
    private ImageView imgNoaudio;
    private ImageView imgHasaudio;
    private TextView recordTime;
    private ImageView recordDot;
    private ImageButton bt_photo;
    private ImageButton bt_recorder;
    /**
     * From the "isCompanyC" extra; 0 starts the ten-second countdown that returns to MainActivity
     * with isNotDevice set.
     */
    private int isDevice;
    private Timer timerCancel;
    /**
     * Hides the control bar every 10 s; it is cancelled while recording so the controls stay
     * visible.
     */
    private Timer hide_timer;
    private Context otherAppsContext;
    /**
     * Set by PushBtThread when a recording starts and cancelled in video_cancel.
     */
    public Timer Pbtimer ;
    /**
     * Holds milliseconds, not seconds: each 500 ms recording tick adds 500.
     */
    int record_second = 0 ;

    /*手势*/
    private boolean touchbool = true;
    private float prelength;
    private float length;
    private double predegree;
    private double ndegree;
    /**
     * Holds only 0, 90, 180 or 270; rotate() cycles through these values.
     */
    private int rotation = 0;
    /*手势*/
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {

            switch (msg.what) {

                // First frame arrived and was passed to FirsGetBm: the loading spinner goes away.
                case 1:
                    pb.setVisibility(View.GONE);
                    break;

                // No video: the startup poll timed out or FirsGetBm threw. The activity returns to
                // MainActivity.
                case 2:
                    Toast.makeText(getApplicationContext(), R.string.Novideo,
                            Toast.LENGTH_SHORT).show();
                    if (timerCancel != null) {
                        timerCancel.cancel();
                        timerCancel = null;
                    }
                    Intent intent2 = new Intent(USBPlayActivity.this, MainActivity.class);
                    USBPlayActivity.this.finish();
                    startActivity(intent2);
                    break;

                // Sent every 500 ms while recording. Each message flips the dot, audio icon and
                // record button between visible and invisible, so they blink once a second. For
                // example, record_second 1500 shows "00:01".
                case 3:
                    recordTime.setText(transTime(record_second));
                    if (recordDot.isShown()) {
                        recordDot.setVisibility(View.INVISIBLE);
                        if (hasAudio)
                            imgHasaudio.setVisibility(View.INVISIBLE);
                        else
                            imgNoaudio.setVisibility(View.INVISIBLE);
                    } else {
                        recordDot.setVisibility(View.VISIBLE);
                        if (hasAudio)
                            imgHasaudio.setVisibility(View.VISIBLE);
                        else
                            imgNoaudio.setVisibility(View.VISIBLE);
                    }
                    if (bt_recorder.isShown()) {
                        bt_recorder.setVisibility(View.INVISIBLE);
                    } else {
                        bt_recorder.setVisibility(View.VISIBLE);
                    }
                    break;
                case 4:
                    bt_wrap.setVisibility(View.INVISIBLE);
                    break;

                // The countdown for isDevice 0 ran out: return to MainActivity, tagging the intent
                // with isNotDevice = 1.
                case 5:
                    if (timerCancel != null) {
                        timerCancel.cancel();
                        timerCancel = null;
                    }
                    Intent intent21 = new Intent(USBPlayActivity.this, MainActivity.class);
                    intent21.putExtra("isNotDevice", 1);
                    startActivity(intent21);
                    USBPlayActivity.this.finish();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
        
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usbplay);
     // keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // Setup runs inside one try block, so an exception part-way leaves the later views, timers
        // and listeners unset.
        try{
        	  initLanguage();
        	// Must exist before updateDevices below, which sets its filter and requests
        	// permission.
        	mUSBMonitor = new USBMonitor(this, mDeviceConnectListener);
        	imgNoaudio = (ImageView) findViewById(R.id.noaudio);
            imgHasaudio = (ImageView) findViewById(R.id.hasaudio);
            bt_photo = (ImageButton) findViewById(R.id.photo);
            bt_recorder = (ImageButton) findViewById(R.id.recorder);
            pb = (ProgressBar) findViewById(R.id.progressBar);
            record_wrap = (LinearLayout) findViewById(R.id.record_wrap);
            bt_wrap = (RelativeLayout) findViewById(R.id.bt_wrap);
            mUVCCameraView = (UVCCameraTextureView) findViewById(R.id.surface);
            hasFrame = false;
            width = getIntent().getIntExtra("width", 480);
            height = getIntent().getIntExtra("height", 640);
            // RGB_565 uses two bytes per pixel, so the default 640 x 480 bitmap needs 614400 bytes
            // of frame data.
            bitmap = Bitmap.createBitmap(height, width, Bitmap.Config.RGB_565);
            // Needs mUVCCameraView, which is looked up just above.
            setResolution();
            isDevice = getIntent().getIntExtra("isCompanyC", 0);
            mType = getIntent().getIntExtra("Type", -1);
            try {
                updateDevices();
            } catch (Exception e) {
                // No matching camera attached: the startup poll below reports that no video came.
                e.printStackTrace();
            }
         // recorder state
            recordTime = (TextView) findViewById(R.id.record_time);
            recordDot = (ImageView) findViewById(R.id.record_dot);
           final RelativeLayout recorderLayout = (RelativeLayout)findViewById(R.id.recorderLayout);
            /*手势*/
          detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
        	              
        	    @Override
        		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        			// A fling counts only above 200 px/s on either axis. It then needs more than
        			// 100 px of travel: right or down sets rotation 90, left or up sets -90. The
        			// value is absolute, not added to the current rotation.
        			if (Math.abs(velocityX) > 200 || Math.abs(velocityY) > 200) {
        				if (e2.getX(0) - e1.getX(0) > 100
        						|| e2.getY(0) - e1.getY(0) > 100) {
        					mUVCCameraView.setRotation(90);
        				}else if (e2.getX(0) - e1.getX(0) < -100
        						|| e2.getY(0) - e1.getY(0) < -100) {
        					mUVCCameraView.setRotation(-90);
        				}
        			}
        			return super.onFling(e1, e2, velocityX, velocityY);
        		}
              
            });
            // The task ticks at 0 s and then each second, so count reaches 10 after 9 s and
            // message 5 is sent, unless this timer is cancelled first.
            if (isDevice == 0) {
    			try {
    				timerCancel = new Timer();
    				TimerTask taskC = new TimerTask() {
    					int count = 0;

    					@Override
    					public void run() {
    						count++;
    						
    						if (count == 10) {
    							Message message = new Message();
    							// Cancelling from inside the task stops any further runs of this
    							// timer.
    							timerCancel.cancel();
    							timerCancel = null;
    							
    							message.what = 5;
    							handler.sendMessage(message);
    						
    						}
    					}
    					
    				};
    				timerCancel.schedule(taskC, 0, 1000);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}

            Intent intent = getIntent();
            if (intent != null) {
                // The intent's language overrides the one that initLanguage applied from the saved
                // preferences.
                hasAudio = intent.getBooleanExtra("hasAudio", false);
                String language = intent.getStringExtra("language");
                Util.setLanguage(this, language);
                // The path is "/WifiEvnotor/HD Evnotor Camera".
                videoClass = new USBVideoClass(mediaPath + name, hasAudio);
                // The first auto-hide comes 10 s after the screen opens.
                HideTimerStart();
                timer = new Timer();
                // Startup poll every 100 ms. On the first frame it passes the bitmap to FirsGetBm,
                // sends 1 and stops. If no frame arrives, count hits 90 about 8.9 s after start,
                // and it sends 2.
                TimerTask task = new TimerTask() {
                    int count = 0;
                    public void run() {
                        count++;
                        Message message = new Message();
                        try {
                            if (hasFrame) {
                                videoClass.FirsGetBm(bitmap);
                                message.what = 1;
                                handler.sendMessage(message);
                                timer.cancel();
                            }
                        } catch (Exception e) {
                            timer.cancel();
                            message.what = 2;
                            handler.sendMessage(message);
                            e.printStackTrace();
                        }
                        if (count == 90) {
                            timer.cancel();
                            message.what = 2;
                            handler.sendMessage(message);
                        }
                    }
                };
                timer.schedule(task, 0, 100);
            }

            /* 拍照 */
            View.OnClickListener onclicklistenner_photo = new View.OnClickListener() {
                public void onClick(View v) {
                    // Hands the latest frame to videoClass first. GetScreenShot returns 1 for a
                    // saved picture and 3 for missing storage; any other value shows the wait
                    // message.
                    videoClass.setBm(bitmap);
                    switch (videoClass.GetScreenShot()) {
                        case 1:
                            Toast.makeText(getApplicationContext(), R.string.save_successful,
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case 3:
                            Toast.makeText(getApplicationContext(), R.string.save_pic_no_cdcard,
                                    Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(getApplicationContext(), R.string.wait,
                                    Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            };
            bt_photo.setOnClickListener(onclicklistenner_photo);

            /* 录像 */
            View.OnClickListener onclicklistenner_recorder = new View.OnClickListener() {
                // Shared by the record button and recorderLayout because both use this one
                // listener instance.
                private TimerTask recorderTask;

                public void onClick(View v) {
                    // A single tap toggles recording: the status from videoClass decides between
                    // start and stop.
                    if (!videoClass.record_status()) {
                        // 4 means recording started and 6 means no storage; any other value asks
                        // the user to wait.
                        switch (videoClass.RecordStart()) {
                            case 4:
                                record_second = 0;
                                record_wrap.setVisibility(View.VISIBLE);
                               if(hasAudio){
                            	   imgHasaudio.setVisibility(View.VISIBLE);
                            	   imgNoaudio.setVisibility(View.GONE);
                               }else{
                            	   imgHasaudio.setVisibility(View.GONE);
                            	   imgNoaudio.setVisibility(View.VISIBLE);
                               }
                                Toast.makeText(getApplicationContext(), R.string.start_record,
                                        Toast.LENGTH_SHORT).show();
                                recorderTask = new TimerTask() {
                                    public void run() {
                                        record_second += 500;
                                        Message message = new Message();
                                        message.what = 3;
                                        handler.sendMessage(message);
                                    }
                                };

                                recorderTimer = new Timer();
                                // The first tick comes 500 ms after start, so the time shows 00:00
                                // until then.
                                recorderTimer.schedule(recorderTask, 500, 500);
                                // Auto-hide stops during recording. The stop branch calls
                                // HideTimerStart again to bring it back.
                                hide_timer.cancel();
                                bt_wrap.setVisibility(View.VISIBLE);
                                // PushBtThread creates Pbtimer, which feeds frames to videoClass
                                // at the recording rate.
                                PushBtThread Pbt = new PushBtThread();
                                Pbt.start();
                                break;
                            case 6:
                                Toast.makeText(getApplicationContext(), R.string.save_video_no_cdcard,
                                        Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                Toast.makeText(getApplicationContext(), R.string.wait,
                                        Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } else {
                        // video_cancel needs the timers that the start branch created. This branch
                        // is reached only while record_status() is true.
                        video_cancel();
                        record_wrap.setVisibility(View.GONE);
                        recordTime.setText("00:00");
                        HideTimerStart();
                        Toast.makeText(getApplicationContext(), R.string.video_create, Toast.LENGTH_LONG).show();
                        // After 3.5 s the end notice appears and the record button is shown again,
                        // because blinking may have left it invisible.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), R.string.end_record, 1000).show();
                                bt_recorder.setVisibility(View.VISIBLE);
                            }
                        }, 3500);
                    }
                }

            };
            bt_recorder.setOnClickListener(onclicklistenner_recorder);
            // Tapping the recording area acts exactly like the record button.
            recorderLayout.setOnClickListener(onclicklistenner_recorder);
            
          /* 缩放 */
            
				btn_increase = (Button) this.findViewById(R.id.btn_increase);
				btn_decrease = (Button) this.findViewById(R.id.btn_decrease);
        }catch (Exception e){
        	e.printStackTrace();
        }
       
    }

    /**
     * Heights 320 and 640 give aspect ratio 1 and 1280 gives 2; any other height leaves the view's
     * ratio unchanged.
     */
    private void setResolution() {
        
        if (height == 320){
        	 mUVCCameraView.setAspectRatio(1);
        }else if ( height ==640 ) {
        	 mUVCCameraView.setAspectRatio(1);
        }else if(height ==1280){
        	mUVCCameraView.setAspectRatio(2);
        }
    }
    
    // 手动缩放
		public void scale(View view) {
			// Increase passes 0.8 and decrease passes 1.2 to setScalerate.
			switch (view.getId()) {
			case R.id.btn_increase:
				mUVCCameraView.setScalerate(0.8f);
				break;
			case R.id.btn_decrease:
				mUVCCameraView.setScalerate(1.2f);
				break;
			}
		}
    private void initLanguage() {
        // Reads the saved language from the private "language_sp" preferences; an empty string is
        // passed when nothing is stored.
        String default_l_name = getSharedPreferences("language_sp", MODE_PRIVATE).getString("default_l_name",
                "");
        Util.setLanguage(this, default_l_name);
    }

    /**
     * Each call replaces hide_timer with a new Timer. The task first sends 4 after 10 s and then
     * every 10 s.
     */
    private void HideTimerStart() {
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
     * Formats milliseconds as minutes:seconds. 9500 gives "00:09"; 75500 takes the third branch
     * with 1 minute and 15500 ms left, giving "01:15". From 600000 on the minutes are not
     * zero-padded, so 3600000 gives "60:00".
     */
    private String transTime(int time) {
        String s = null;
        if (time < 10000) {
            s = "00:0" + time / 1000;
        } else if (time < 60000) {
            s = "00:" + time / 1000;
        } else if (time < 600000) {
            int second = time - ((time / 60000)) * 60 * 1000;
            if (second < 10000)
                s = "0" + (time / 60000) + ":0" + (second) / 1000;
            else
                s = "0" + (time / 60000) + ":" + (second) / 1000;
        } else {
            int second = time - ((time / 60000)) * 60 * 1000;
            if (second < 10000)
                s = (time / 60000) + ":0" + (second) / 1000;
            else
                s = (time / 60000) + ":" + (second) / 1000;
        }
        return s;
    }
    
    
    /*手势*/
    private  GestureDetector  detector;  
    public boolean onTouchEvent(MotionEvent event) { 
    	// Any touch-down shows the control bar again.
    	if( event.getAction() == MotionEvent.ACTION_DOWN  ){
       	 bt_wrap.setVisibility(View.VISIBLE);
       }
      
             // Lifting a second finger resets the baseline, so the next pinch is measured from
             // fresh positions.
             if( event.getAction() == MotionEvent.ACTION_POINTER_UP || event.getAction() == MotionEvent.ACTION_POINTER_2_UP) 
            	  touchbool = true;
            	   if( event.getPointerCount() >=2 && event.getAction() == MotionEvent.ACTION_MOVE){         	      
            		   if(touchbool){
            			   prelength =  spacing(event); 
            			   predegree = atan(event);
            			   touchbool = false;            			   
            		   }
            	         length = spacing(event);
            	 	    ndegree = atan(event);            	   
            	 	   // The baseline distance is not updated, so each move scales by the change
            	 	   // since the gesture began. For example, 200 px to 250 px gives 1 + (50/250)
            	 	   // x 0.1 = 1.02.
            	 	   if( length - prelength != 0 )
            	 	    	  mUVCCameraView.setScalerate(1+((length - prelength)/length)*0.1f);
            	 	    // Angles range from 0 to 90 degrees. A change of more than 30 degrees sets
            	 	    // rotation to +90 or -90, then makes the current angle the new baseline so
            	 	    // one turn is not applied again.
            	 	    if(Math.abs(ndegree - predegree)>30 ){
            	 	    	if(ndegree -predegree >0.0 )
            	 	    	   mUVCCameraView.setRotation(90);
            	 	    	else
            	 	    		mUVCCameraView.setRotation(-90);
            	 	    	predegree = ndegree;
            	 	    }
            	 	
            	   }
    // Flings are passed to the detector after the pinch and rotate handling.
    return detector.onTouchEvent(event); 
    } 

     //双指距离
       private float spacing(MotionEvent e){
    	    // Distance between the first two pointers, in pixels.
    	    float x = e.getX(0) - e.getX(1);
    	    float y = e.getY(0) - e.getY(1);
    	    return FloatMath.sqrt(x * x + y * y);
    }
       //双指显示位置角度
       private double atan(MotionEvent e){    	   
    	   // Angle in degrees between the line through the first two pointers and the horizontal.
    	   // Taking abs keeps it between 0 and 90. Equal x values return 90 directly, which avoids
    	   // dividing by zero.
    	   double arc_tan = 0 ;
    	    if( e.getX(0) == e.getX(1) )
    	    	arc_tan = 90;
    	    else
    	    	arc_tan = Math.atan(Math.abs((e.getY(0) - e.getY(1))/(e.getX(0) - e.getX(1)))) * 180 /Math.PI;
    	    	return arc_tan;
       }
    
     // 旋转
    	public void rotate(View view) {
    		
    		// Steps 0, 90, 180, 270 and back to 0, and sets the view to that absolute angle.
    		rotation = rotation +90;
    		if(rotation ==360)
    			rotation =0 ;
    		mUVCCameraView.setRotation(rotation);
    	}

    
    /**
     * Needs recorderTimer, hide_timer and Pbtimer to be non-null. recorderTimer and Pbtimer only
     * exist after RecordStart returned 4, so callers check record_status() first.
     */
    public void video_cancel() {
        recorderTimer.cancel();
        hide_timer.cancel();
        Pbtimer.cancel();
        videoClass.RecordEnd();
    }

    public void updateDevices() {
    	 // Reads the filters and sets them on the monitor before asking for permission on the
    	 // first device that matches.
    	 filter = DeviceFilter.getDeviceFilters(this, R.xml.device_filter);
    	 mUSBMonitor.setDeviceFilter(filter);
		// Asks permission for the first device matching the first filter. With no matching device
		// attached, get(0) throws.
		mUSBMonitor.requestPermission(mUSBMonitor.getDeviceList(filter.get(0)).get(0));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so attach and connect events arrive only
        // while the screen is in front.
        mUSBMonitor.register();
        if (mUVCCamera != null)
            mUVCCamera.startPreview();
    }

    @Override
    public void onPause() {

        if (mUVCCamera != null)
            mUVCCamera.stopPreview();
        mUSBMonitor.unregister();
        // Recording stops whenever the activity leaves the foreground.
        if (videoClass.record_status())
            video_cancel();
        super.onPause();

    }

    @Override
    public void onStop() {
        Log.e("Camera", "onStop");
        super.onStop();
        if (videoClass.record_status())
            video_cancel();
    }

    @Override
    public void onDestroy() {
        // The camera is destroyed before the monitor that supplied its control block.
        if (mUVCCamera != null) {
            mUVCCamera.destroy();
            mUVCCamera = null;
        }
        if (mUSBMonitor != null) {
            mUSBMonitor.destroy();
            mUSBMonitor = null;
        }
        mUVCCameraView = null;
        // Used only if recording is still on here; onPause and onStop normally end it first.
        if (videoClass.record_status())
            videoClass.AbruptExit();
        // No startup poll, notice or hide timer posts to this activity once it is gone.
        timer.cancel();
        hide_timer.cancel();
        if (timerCancel != null) {
            timerCancel.cancel();
            timerCancel = null;
        }
        super.onDestroy();
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back cancels the startup poll and the countdown, then returns to MainActivity. The
		// method returns false for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				timer.cancel();
				if (timerCancel != null) {
					timerCancel.cancel();
					timerCancel = null;
				}
				Intent intent = new Intent(this, MainActivity.class);
				this.finish();
				startActivity(intent);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	private final USBMonitor.OnDeviceConnectListener mDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(final UsbDevice device) {
            // A newly attached device triggers a fresh permission request for the first matching
            // device.
            updateDevices();
        }

        @Override
        public void onDettach(final UsbDevice device) {
            // Losing the device ends this screen and returns to MainActivity.
            Toast.makeText(getApplicationContext(), "USB_DEVICE_DETACHED", Toast.LENGTH_SHORT).show();
            if (timerCancel != null) {
    			timerCancel.cancel();
    			timerCancel = null;
    		}
    		Intent intent2 = new Intent(USBPlayActivity.this, MainActivity.class);
    		USBPlayActivity.this.finish();
    		startActivity(intent2);
        }

        @Override
        public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {
        	
            try {
                // Any earlier camera is destroyed before a new one is built with the same height,
                // width and type as the bitmap.
                if (mUVCCamera != null) {
                    mUVCCamera.destroy();
                }
                mUVCCamera = new UVCCamera(height,width, mType);
                // Opening and configuring run on the executor thread, not on the thread that
                // delivered onConnect.
                EXECUTER.execute(new Runnable() {
                    @Override
                    public void run() {
                    	
                    	mUVCCamera.open(ctrlBlock);
                        try {
                        	// The frames fill the bitmap, which is height x width.
                        	mUVCCamera.setPreviewSize(height, width, mType);
                        } catch (final IllegalArgumentException e) {
                        	   mUVCCamera.destroy();
                               mUVCCamera = null;
                        }
                        // The old preview surface is released before a new one is wrapped around
                        // the view's current SurfaceTexture.
                        if (mPreviewSurface != null) {
                            mPreviewSurface.release();
                            mPreviewSurface = null;
                        }
                        if (mUVCCamera != null) {
                            final SurfaceTexture st = mUVCCameraView.getSurfaceTexture();
                            // If the view has no SurfaceTexture yet, mPreviewSurface stays null
                            // and null is passed as the display.
                            if (st != null)
                                mPreviewSurface = new Surface(st);
                        	mUVCCamera.setPreviewDisplay(mPreviewSurface);
                            mUVCCamera.setFrameCallback(mIFrameCallback, 2);
                            mUVCCamera.startPreview();
                        }
                    }
                });
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {
            // Only closes the camera; the object stays in mUVCCamera until the next onConnect or
            // onDestroy destroys it.
            if (mUVCCamera != null) {
                mUVCCamera.close();
                if (mPreviewSurface != null) {
                    mPreviewSurface.release();
                    mPreviewSurface = null;
                }
                
            }
        }

        @Override
        public void onCancel() {
        }
    };

  
    private final IFrameCallback mIFrameCallback = new IFrameCallback() {
        @Override
        public void onFrame(final ByteBuffer frame) {
            // The first frame sets hasFrame, which the startup poll checks every 100 ms.
            if (!hasFrame)
                hasFrame = true;
            // Resets position to 0 so the copy reads the frame from its start.
            // copyPixelsFromBuffer throws if fewer bytes remain than the bitmap holds.
            frame.clear();
            // Locks the bitmap so a frame is written as a whole while other code may be reading
            // it.
            synchronized (bitmap) {
                bitmap.copyPixelsFromBuffer(frame);
            }
        }
    };
	
  
	/**
	 * run() only creates and schedules Pbtimer and then ends; the copying happens on the timer's
	 * own thread.
	 */
	public class PushBtThread extends Thread {
		public PushBtThread() {
		}

		@Override
		public void run() {
			Pbtimer = new Timer();
			// Starts after 50 ms and repeats every 1000 / GetZhen() ms in integer division, so 25
			// gives a frame every 40 ms.
			Pbtimer.schedule(new TimerTask() {
				public void run() {
					try {
						videoClass.setBm(bitmap);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 50, 1000 / videoClass.GetZhen());
		}
	}
 
}
