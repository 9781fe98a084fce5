/*
 * Records a network video stream by running ffmpeg on a timer thread and can record the microphone
 * at the same time with MediaRecorder into an AAC file. RecordStart has to come before
 * EndrtspRecord. EndrtspRecord sends ffmpeg its quit key and, when audio was recorded, waits for
 * it to exit. It then merges the video and audio into an MP4 under the media folder. The timer
 * thread sets RecordProcess and videoName, and the stop path reads them. The stop path also
 * depends on hasAudio, which RecordStart can clear.
 */
package com.evnotor.camera.record;

import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import com.evnotor.camera.RTSPPlayActivity;
import com.evnotor.camera.bean.Constants;
import com.evnotor.camera.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The parent constructor gets the same media path and audio flag.
 */
public class RtspClass extends VideoClass {
    private final String mediaPath;
    /**
     * External storage root plus mediaPath. The video, the audio and the merged output all go
     * beneath it.
     */
    private String path;
    /**
     * Set on the timer thread, then read by EndrtspRecord as the merge's video input.
     */
    private String videoName;
    private Timer RTSPRecord_timer;
    public static final String TAG = "Media---Player---TestPlay";
    /**
     * Status codes. RecordStart returns Record_Start or Record_No_Card.
     */
    private static final int Shot_Success = 1;
    private static final int Shot_Wait = 2;
    private static final int Shot_No_Card = 3;
    private static final int Record_Start = 4;
    private static final int Record_Wait = 5;
    private static final int Record_No_Card = 6;

    private MediaRecorder mediaRecorder;

    /**
     * The running ffmpeg. EndrtspRecord writes the quit key to its stdin.
     */
    private Process RecordProcess;
    private ProcessInfo processInfo;
    /**
     * RecordStart clears this when the microphone fails to start. EndrtspRecord then neither stops
     * the recorder nor merges.
     */
    private Boolean hasAudio;

    public RtspClass(String mediaPath, Boolean audio) {
        super(mediaPath, audio);
        this.mediaPath = mediaPath;
        this.hasAudio = audio;
        // For example, a storage root of "/sdcard" with MEDIAPATH gives "/sdcard/LandanoCamera/".
        path = Environment.getExternalStorageDirectory().getPath()
                + mediaPath;
        processInfo = ProcessInfo.getInstance();
        if (audio) {
            Log.e("hasAudio", "true");
        } else {
            Log.e("hasAudio", "false");
        }
    }

    /**
     * When external storage is not mounted, nothing is recorded and Record_No_Card is returned.
     * Otherwise audio capture starts if requested, ffmpeg is scheduled and Record_Start is
     * returned, even if the audio failed.
     */
    public int RecordStart(String RECORDER_URL) {

        int state = Record_No_Card;
        String tempPath = Environment.getExternalStorageDirectory().getPath()
                + mediaPath
                + Constants.TEMPPATH;
        String audioTempPath = Environment.getExternalStorageDirectory().getPath()
                + mediaPath
                + "audio/";
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            state = Record_Start;
            if (hasAudio) {
                // Removes the audio folder left from an earlier session, together with the earlier
                // video, because ffmpeg also writes into it.
                File tempFile = new File(audioTempPath);
                if (tempFile.exists())
                    deleteDir(tempFile);

                try {
                    mediaRecorder = new MediaRecorder();
                    mediaRecorder.stop();
                    mediaRecorder.reset();
                    mediaRecorder.release();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                try {
                    // MediaRecorder needs source, format and encoder set in this order, all before
                    // setOutputFile and prepare.
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
                    mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

                    File tempAudioDir = new File(audioTempPath);
                    File tempAudio = new File(audioTempPath+"rtsptemp.aac");
                    if (tempAudio.exists()) {
                        tempAudio.delete();
                    }
                    // Recreates the folder that was deleted above.
                    if (!tempAudioDir.exists() || !tempAudioDir.isDirectory()) {
                        tempAudioDir.mkdirs();
                    }

                    // This name has to match the audio input that EndrtspRecord passes to the
                    // merge.
                    mediaRecorder.setOutputFile(audioTempPath + "rtsptemp.aac");
                    mediaRecorder.prepare();
                    mediaRecorder.start();
                } catch (Throwable e) {
                    // A failure here ends audio capture only; video recording below still starts
                    // and is kept without sound.
                    hasAudio = false;
                    try {
                        mediaRecorder.stop();
                        mediaRecorder.reset();
                        mediaRecorder.release();
                    } catch (Throwable e1) {
                        e1.printStackTrace();
                    }
                }
            }
            // Runs whether or not audio started, but only when storage is mounted.
            StartRecord(RECORDER_URL);
        }

        return state;
    }

    /**
     * ffmpeg starts on the Timer thread with zero delay. RecordProcess stays null until that task
     * has run. The task then reads ffmpeg's output until it exits.
     */
    public void StartRecord(final String RECORDER_URL) {
        TimerTask RTSPRecord_TimerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    // The name is fixed, so a new recording writes over the previous one. With
                    // path ending in a slash this gives a path ending in audio/rtspvideo.avi.
                    videoName = path + "/audio/rtspvideo" + Constants.VIDEOSTEPTYPE;
                    // ffmpeg picks the output container from the .avi extension.
                    String[] command = {Constants.FFMPEGPATH, "-i", RECORDER_URL, videoName};
                    // ffmpeg writes into audio/, which only the audio recording made before
                    new File(videoName).getParentFile().mkdirs();
                    ProcessBuilder builder = new ProcessBuilder(command);
                    RecordProcess = builder.redirectErrorStream(true).start();
                    Log.e(TAG, "isplay");
                    // ffmpeg reports its progress all through the recording; reading it keeps the
                    // pipe from filling up and stopping ffmpeg.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(RecordProcess.getInputStream()));
                    while (reader.readLine() != null) {
                    }
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        RTSPRecord_timer = new Timer();
        // Each call makes a new Timer. Its single thread runs the blocking read loop.
        RTSPRecord_timer.schedule(RTSPRecord_TimerTask, 0);
    }

    /**
     * Must run after StartRecord, and RecordProcess must already have been set by the timer task.
     * Cancelling the timer stops future tasks but does not interrupt the running one, so ffmpeg
     * keeps recording until it reads the quit key.
     */
    public void EndrtspRecord() {
        RTSPRecord_timer.cancel();
        // Stopping audio first closes the AAC file before the merge reads it.
        if (hasAudio) {
            mediaRecorder.stop();
            mediaRecorder.reset();
            mediaRecorder.release();
        }
        try {
            OutputStream out = RecordProcess.getOutputStream();
            // "q" is ffmpeg's interactive quit key, so ffmpeg finishes writing the file before it
            // exits.
            out.write("q".getBytes());
            out.flush();
            if (hasAudio) {
                Log.i(TAG,"videoName");
                // The video file is complete only once ffmpeg has exited.
                RecordProcess.waitFor();
                // Both streams are copied without re-encoding. aac_adtstoasc converts the ADTS AAC
                // stream into the form MP4 expects. The output name is path plus
                // Util.nameofCurrent() plus .MP4.
                String[] command = {Constants.FFMPEGPATH, "-i", videoName, "-i",path+"audio/rtsptemp.aac", "-vcodec", "copy", "-acodec", "copy", "-bsf:a", "aac_adtstoasc",path+Util.nameofCurrent() + Constants.VIDEOTYPE};
                List<String[]> commandList = new ArrayList<String[]>();
                commandList.add(command);
                // With one command this returns true unless an exception is thrown, so the record
                // button becomes clickable again once the merge has ended.
                if(processInfo.processBuild(commandList)){
                    RTSPPlayActivity.bt_recorder.setClickable(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
