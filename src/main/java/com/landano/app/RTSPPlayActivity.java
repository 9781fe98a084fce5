/*
 * Plays a camera's RTSP stream full screen through a Vitamio MediaPlayer drawn on a TextureView,
 * with snapshot, recording, rotation and auto-hiding control overlays. onCreate wires the views
 * and click listeners and starts a watchdog timer. The player is built only in playVideo, once a
 * SurfaceTexture exists, either from onSurfaceTextureAvailable or from onResume when the texture
 * outlived a pause. onPrepared then starts playback, fits the picture to the view and enables
 * recording. The timer threads change no views themselves: they post numbered messages to the
 * main-thread handler, which blinks the record indicator, hides the controls or shows the
 * connection error dialog.
 */
package com.landano.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.View.OnClickListener;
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

import com.landano.app.record.RtspClass;
import com.landano.app.util.Util;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Full-screen player for a camera's RTSP stream, drawn on a TextureView, with snapshot, recording,
 * rotation and auto-hiding controls. Playback starts only once the texture's surface exists, is
 * released again on pause and starts again on resume.
 */
public class RTSPPlayActivity extends BaseActivity implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, TextureView.SurfaceTextureListener {
    public Timer Pbtimer;
    private Timer timer;
    public static ImageButton bt_recorder;
    private ImageButton bt_photo;
    private RelativeLayout relativeLayout;
    private RelativeLayout bt_wrap;
    /**
     * True while the stream plays and no recording runs, so the next recorder click starts one. It
     * is false before playback starts and during a recording, where the next click stops it.
     */
    private boolean isPlay;
    private int mVideoHeight;
    private RtspClass rtspClass;
    private Surface surf;
    private FrameLayout frameLayout;
    /**
     * videopath joins the external storage root, this folder and a subfolder. RtspClass is given
     * mediaPath plus the subfolder, not videopath.
     */
    private final String mediaPath = "/WifiEvnotor/";
    private final String videopath = Environment.getExternalStorageDirectory().getPath() + mediaPath
            + "Wifi-Evnotor/";
    private ProgressBar pb;
    public static final String TAG = "Media---Player---TestPlay";
    private MediaPlayer mMediaPlayer;
    /* Record the media file path */
    private String path;
    private String camera_name;
    private int mVideoWidth;
    LinearLayout record_wrap;
    TextView recordTime;
    ImageView recordDot, imgNoaudio, imgHasaudio;
    private boolean hasAudio;
    /**
     * Elapsed recording time in milliseconds. The recorder task adds 500 per tick, and transTime
     * turns it into mm:ss.
     */
    int record_second = 0;
    private TextureView mTextureView;
    SharedPreferences camera_list;
    public Timer recorderTimer;
    /**
     * Built with the activity and, in this class, only cancelled in onDestroy.
     */
    public Timer checkWifiTimer = new Timer();
    public static final String INTENT_EXTRA_URL = "INTENT_EXTRA_URL";
    public static final String INTENT_EXTRA_NAME = "INTENT_EXTRA_NAME";
    /**
     * Degrees applied to the TextureView; rotate keeps it at 0, 90, 180 or 270.
     */
    private int rotation = 0;
    int height, width;
    public Timer hide_timer;
    Button btn_increase, btn_decrease;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Vitamio.isInitialized(getApplicationContext());
            setContentView(R.layout.activity_rtspplay);
            sendAppViewTracker("RTSPlayActivity");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            initLanguage();
            /* Record the ProgressBar instance */
            pb = (ProgressBar) findViewById(R.id.progressBar);
            imgNoaudio = (ImageView) findViewById(R.id.noaudio);
            imgHasaudio = (ImageView) findViewById(R.id.hasaudio);
            camera_list = getSharedPreferences("cameras_list", MODE_PRIVATE);
            bt_photo = (ImageButton) findViewById(R.id.photo);
            bt_recorder = (ImageButton) findViewById(R.id.recorder);
            mTextureView = (TextureView) findViewById(R.id.surface);
            mTextureView.setSurfaceTextureListener(this);
            record_wrap = (LinearLayout) findViewById(R.id.record_wrap);
            relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
            // 210 of 255 leaves the control bar's background slightly see-through over the video.
            relativeLayout.getBackground().setAlpha(210);
            bt_wrap = (RelativeLayout) findViewById(R.id.bt_wrap);
            isPlay = false;
            rotation = 0;
            recordTime = (TextView) findViewById(R.id.record_time);
            recordDot = (ImageView) findViewById(R.id.record_dot);
            RelativeLayout recorderLayout = (RelativeLayout) findViewById(R.id.recorderLayout);
            frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
            // Keeps the control bar drawn above the TextureView in the same FrameLayout.
            frameLayout.bringChildToFront(relativeLayout);
            Intent intent = getIntent();
            // Without both extras there is no stream path, no RtspClass and no hide timer, so the
            // handlers below that use them fail inside their try blocks.
            if (intent != null && intent.hasExtra(INTENT_EXTRA_URL) && intent.hasExtra(INTENT_EXTRA_NAME)) {
                HideTimerStart();
                path = intent.getStringExtra(INTENT_EXTRA_URL);
                camera_name = intent.getStringExtra(INTENT_EXTRA_NAME);
                hasAudio = intent.getBooleanExtra("hasAudio", false);
                String language = intent.getStringExtra("language");
                Util.setLanguage(this, language);
                // Optional "hasAudio" and "language" extras default to no audio and Util's
                // handling of a null language.
                rtspClass = new RtspClass(mediaPath + "/Wifi-Evnotor/", hasAudio);
            }
            /*
             * 截圖
             */
            OnClickListener onclicklistenner_photo = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // getBitmap copies the frame currently shown on the texture, so the
                        // snapshot matches what is on screen, rotation by setRotation aside.
                        rtspClass.setBm(mTextureView.getBitmap());
                        int status = rtspClass.GetScreenShot();
                        // Status 1 shows the saved message, 3 the no-card message, and any other
                        // value the wait message.
                        switch (status) {
                        case 1:
                            Toast.makeText(getApplicationContext(), R.string.save_successful, Toast.LENGTH_SHORT)
                                    .show();
                            break;
                        case 3:
                            Toast.makeText(getApplicationContext(), R.string.save_pic_no_cdcard, Toast.LENGTH_SHORT)
                                    .show();
                            break;
                        default:
                            Toast.makeText(getApplicationContext(), R.string.wait, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                        e.printStackTrace();
                    }
                }
            };
            bt_photo.setOnClickListener(onclicklistenner_photo);

            OnClickListener onclicklistenner_recorder = new OnClickListener() {
                private TimerTask recorderTask;

                @Override
                public void onClick(View v) {
                    try {
                        // Both start and stop require the player to report it is playing;
                        // otherwise only the no-video message appears.
                        if (mMediaPlayer.isPlaying()) {
                            if (isPlay) {
                                // Start branch: reset the counter, show the record bar with the
                                // icon that matches hasAudio, then start the half-second tick.
                                record_second = 0;
                                record_wrap.setVisibility(View.VISIBLE);
                                if (hasAudio) {
                                    imgHasaudio.setVisibility(View.VISIBLE);
                                    imgNoaudio.setVisibility(View.GONE);
                                } else {
                                    imgHasaudio.setVisibility(View.GONE);
                                    imgNoaudio.setVisibility(View.VISIBLE);
                                }
                                Toast.makeText(getApplicationContext(), R.string.start_record, Toast.LENGTH_SHORT)
                                        .show();
                                // Runs on the Timer thread, so it only counts and posts message 3;
                                // the handler does the view changes on the main thread.
                                recorderTask = new TimerTask() {
                                    public void run() {
                                        record_second += 500;
                                        Message message = new Message();
                                        message.what = 3;
                                        handler.sendMessage(message);
                                    }
                                };
                                recorderTimer = new Timer();
                                recorderTimer.schedule(recorderTask, 500, 500);
                                // Stopping the hide timer keeps the controls on screen for the
                                // whole recording; HideTimerStart restarts it when recording
                                // stops.
                                hide_timer.cancel();
                                bt_wrap.setVisibility(View.VISIBLE);
                                rtspClass.RecordStart(path);
                                // The next click on this listener now takes the stop branch.
                                isPlay = false;
                            } else {
                                // Stop branch: end the recording, stop the tick and reset the
                                // record bar to 00:00 before auto-hiding starts again.
                                isPlay = true;
                                bt_recorder.setClickable(false);
                                video_cancel();
                                record_wrap.setVisibility(View.GONE);
                                recordTime.setText("00:00");
                                HideTimerStart();
                                Toast.makeText(getApplicationContext(), R.string.video_create, Toast.LENGTH_LONG).show();
                                // After 3.5 s the end toast appears and the button is made visible
                                // again, since the blinking may have left it invisible.
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), R.string.end_record, 1000).show();
                                        bt_recorder.setVisibility(View.VISIBLE);
                                    }
                                }, 3500);
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.Novideo), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            bt_recorder.setOnClickListener(onclicklistenner_recorder);
            // Both views share one listener object and so one start/stop toggle.
            recorderLayout.setOnClickListener(onclicklistenner_recorder);

            height = Util.SCREENWIDTH;
            width = Util.SCREENHEIGHT;
            btn_increase = (Button) findViewById(R.id.btn_increase);
            btn_decrease = (Button) findViewById(R.id.btn_decrease);
            // Watches the progress bar; gives up with an error dialog after about 10 seconds
            TimerTask task = new TimerTask() {
                // One tick per 100 ms starting at 0, so count reaches 99 at about 9.8 s.
                int count = 0;

                public void run() {
                    count++;
                    Message message = new Message();
                    // startVideoPlayback hides the progress bar, so a hidden bar means playback
                    // began: the watchdog stops and posts 1, which the handler has no case for.
                    if (pb.getVisibility() != View.VISIBLE) {
                        timer.cancel();
                        message.what = 1;
                        handler.sendMessage(message);
                    }
                    // Still loading at tick 99, so the watchdog stops and posts 2 for the
                    // connection error dialog.
                    if (count == 99) {
                        Log.e("RTSP_camer", "cancel");
                        timer.cancel();
                        message.what = 2;
                        handler.sendMessage(message);
                    }
                }
            };
            timer = new Timer();
            timer.schedule(task, 0, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch-down shows the controls. The hide timer keeps its own 10-second rhythm, so
        // they may hide again in under 10 s.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            bt_wrap.setVisibility(View.VISIBLE);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    private void initLanguage() {
        SharedPreferences sp = getSharedPreferences("language_sp", MODE_PRIVATE);
        String default_l_name = sp.getString("default_l_name", "");
        Util.setLanguage(this, default_l_name);
    }

    /**
     * Creates a new Timer on each call that posts message 4 after 10 s and every 10 s after,
     * hiding the controls. The previous timer is not cancelled here.
     */
    private void HideTimerStart() {
        hide_timer = new Timer();
        TimerTask hide_task = new TimerTask() {
            public void run() {
                Message message = new Message();
                message.what = 4;
                handler.sendMessage(message);
            }
        };
        hide_timer.schedule(hide_task, 10 * 1000, 10 * 1000);
    }

    /**
     * Ends the RtspClass recording and stops the tick timer; any exception from either, such as a
     * tick timer that was never started, is only logged.
     */
    public void video_cancel() {
        try {
            rtspClass.EndrtspRecord();
            recorderTimer.cancel();
        } catch (Exception e) {
            Log.i(TAG, "video_cancel_error");
            Log.i(TAG, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Built with the no-argument constructor on the main thread during construction, so messages
     * from the timer threads run on the UI thread here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // The dialog's OK button closes this player and opens MainActivity, the same exit as
            // the back key.
            case 2:
                AlertDialog.Builder b = new AlertDialog.Builder(RTSPPlayActivity.this).setTitle(R.string.error)
                        .setMessage(R.string.not_connect_wifi_camera);
                b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(RTSPPlayActivity.this, MainActivity.class);
                        RTSPPlayActivity.this.finish();
                        RTSPPlayActivity.this.startActivity(intent);
                    }
                }).create();
                b.show();
                break;
            // Runs every 500 ms while recording: update the time text and flip the dot and audio
            // icon between visible and invisible, one blink per second.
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
                // The recorder button blinks in step with the dot during recording.
                if (bt_recorder.isShown()) {
                    bt_recorder.setVisibility(View.INVISIBLE);
                } else {
                    bt_recorder.setVisibility(View.VISIBLE);
                }
                break;
            // Hides only the control bar; a touch-down in onTouchEvent shows it again.
            case 4:
                bt_wrap.setVisibility(View.INVISIBLE);
                break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always leaves for MainActivity rather than the previous activity in the task.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(RTSPPlayActivity.this, MainActivity.class);
            RTSPPlayActivity.this.finish();
            RTSPPlayActivity.this.startActivity(intent);
        }
        // Returns false for every key, the back key included, so the event is not reported as
        // consumed.
        return false;
    }

    @Override
    public void onDestroy() {
        Log.e("Camera", "onDestroy");
        super.onDestroy();
        // Releasing the player and resetting flags again here is harmless after onPause, because
        // releaseMediaPlayer skips a null player.
        releaseMediaPlayer();
        doCleanUp();
        // No timer posts to this activity once it is gone.
        if (timer != null)
            timer.cancel();
        if (hide_timer != null)
            hide_timer.cancel();
        if (recorderTimer != null)
            recorderTimer.cancel();
        checkWifiTimer.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The player released on pause is made again when the texture outlived the pause.
        if (mMediaPlayer == null && mTextureView != null && mTextureView.isAvailable()) {
            playVideo(mTextureView.getSurfaceTexture());
        }
    }

    @Override
    protected void onPause() {
        Log.e("Camera", "onPause");
        super.onPause();
        // Frees the decoder on pause; onResume or a new texture callback builds a fresh player
        // through playVideo.
        releaseMediaPlayer();
        doCleanUp();
    }

    @Override
    public void onStop() {
        Log.e("Camera", "onStop");
        super.onStop();
    }

    /**
     * Formats milliseconds as mm:ss, or m+:ss past 10 minutes. For example 9500 gives 00:09, 42000
     * gives 00:42, 75500 gives 01:15 and 754000 gives 12:34.
     */
    private String transTime(int time) {
        String time_string = "00:00";
        if (time < 1000 * 10) {
            time_string = "00:0" + time / 1000;
        } else if (time < 1000 * 60) {
            time_string = "00:" + time / 1000;
        } else if (time < 1000 * 60 * 10) {
            // Milliseconds left after whole minutes: for 75500, 75500 - 1 * 60000 = 15500, shown
            // as 15.
            int second = time - (time / (1000 * 60)) * (60 * 1000);
            if (second < 1000 * 10)
                time_string = "0" + time / (1000 * 60) + ":0" + second / 1000;
            else
                time_string = "0" + time / (1000 * 60) + ":" + second / 1000;
        } else {
            int second = time - (time / (1000 * 60)) * (1000 * 60);
            if (second < 1000 * 10)
                time_string = time / (1000 * 60) + ":0" + second / 1000;
            else
                time_string = time / (1000 * 60) + ":" + second / 1000;
        }
        return time_string;
    }

    @SuppressLint("NewApi")
    private void playVideo(SurfaceTexture surfaceTexture) {
        // Clears the ready flags first so nothing from an earlier player carries over to this one.
        doCleanUp();
        try {
            // Create a new media player and set the listeners
            if ("".equals(path)) {
                // Tell the user to provide a media file URL.
                Toast.makeText(
                        getApplicationContext(),
                        "Please edit MediaPlayerDemo_setSurface Activity, "
                                + "and set the path variable to your media file path."
                                + " Your media file must be stored on sdcard.", Toast.LENGTH_LONG).show();
                return;
            } else {
                mMediaPlayer = new MediaPlayer(this, true);
            }
            mMediaPlayer.setDataSource(path);
            // The Surface is made from the texture the view holds now, which may be a new one.
            surf = new Surface(surfaceTexture);
            mMediaPlayer.setSurface(surf);
            mMediaPlayer.prepareAsync();
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            // Makes the hardware volume keys adjust the music stream while this activity is in
            // front.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        } catch (Exception e) {
            Log.e(TAG, "error: " + e.getMessage(), e);
        }
    }

    public void onBufferingUpdate(MediaPlayer arg0, int percent) {

    }

    private boolean mIsVideoSizeKnown = false;

    /**
     * Set in onPrepared and cleared in doCleanUp.
     */
    private boolean mIsVideoReadyToBePlayed = false;

    /**
     * Called when the media file is ready for playback.
     *
     * @param mediaplayer
     *            the MediaPlayer that is ready for playback
     */
    public void onPrepared(MediaPlayer mediaplayer) {
        Log.d(TAG, "onPrepared called");
        mIsVideoReadyToBePlayed = true;

        if (mIsVideoReadyToBePlayed) {
            startVideoPlayback();
        }
    }

    public void onCompletion(MediaPlayer mediaPlayer) {
        Log.d(TAG, "onCompletion called");

    }

    /**
     * Nulling the field after release lets onResume's null check know a new player is needed.
     */
    private void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Resets the size fields and flags; called on every playVideo, pause and destroy.
     */
    private void doCleanUp() {
        mVideoWidth = 0;
        mVideoHeight = 0;
        mIsVideoReadyToBePlayed = false;
        mIsVideoSizeKnown = false;
    }

    private void startVideoPlayback() {
        Log.v(TAG, "startVideoPlayback");

        // The size comes from the prepared player, so the fit matches the stream actually
        // received.
        adjustAspectRatio(mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight());
        mMediaPlayer.start();
        // Hiding the bar also ends the watchdog timer's wait, which polls this visibility.
        pb.setVisibility(View.GONE);
        if (mMediaPlayer.isPlaying() && record_wrap.getVisibility() != View.VISIBLE) {
            // Recording is enabled only once the player reports it is actually playing. A
            // recording that went on through a pause keeps its next click for stopping.
            isPlay = true;
        }
    }

    /**
     * Scales the texture to fit the view and keep the video's shape, centred. For a 1920x1080 view
     * and 640x480 video, the ratio is 0.75 and 1920 * 0.75 = 1440 is not below 1080, so height
     * limits: 1080 high, 1080 / 0.75 = 1440 wide, offset x 240, y 0.
     */
    private void adjustAspectRatio(int videoWidth, int videoHeight) {
        int viewWidth = mTextureView.getWidth();
        int viewHeight = mTextureView.getHeight();
        double aspectRatio = (double) videoHeight / videoWidth;

        int newWidth, newHeight;
        if (viewHeight > (int) (viewWidth * aspectRatio)) {
            // limited by narrow width; restrict height
            newWidth = viewWidth;
            newHeight = (int) (viewWidth * aspectRatio);
        } else {
            // limited by short height; restrict width
            newHeight = viewHeight;
            newWidth = (int) (viewHeight / aspectRatio);
        }
        int xoff = (viewWidth - newWidth) / 2;
        int yoff = (viewHeight - newHeight) / 2;
        Log.v(TAG, "video=" + videoWidth + "x" + videoHeight + " view=" + viewWidth + "x" + viewHeight + " newView="
                + newWidth + "x" + newHeight + " off=" + xoff + "," + yoff);

        Matrix txform = new Matrix();
        mTextureView.getTransform(txform);
        // setScale replaces the matrix contents, so the result does not depend on the transform
        // just read; postTranslate then centres the scaled picture.
        txform.setScale((float) newWidth / viewWidth, (float) newHeight / viewHeight);
        txform.postTranslate(xoff, yoff);
        mTextureView.setTransform(txform);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The first point where a surface exists, so playback starts here rather than in onCreate.
        playVideo(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells the TextureView not to release this SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Each call turns the view a further 90 degrees: 0, 90, 180, 270, then back to 0.
     */
    public void rotate(View view) {
        rotation += 90;
        if (rotation == 360)
            rotation = 0;
        mTextureView.setRotation(rotation);
    }
}
