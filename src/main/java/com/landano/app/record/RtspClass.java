package com.landano.app.record;

import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import com.landano.app.RTSPPlayActivity;
import com.landano.app.util.Util;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Records an RTSP stream with an ffmpeg process. When hasAudio is set, it also records microphone
 * audio with MediaRecorder. EndrtspRecord then muxes both into an MP4.
 */
public class RtspClass extends VideoClass {

	private MediaRecorder mediaRecorder;// 录音

	private Timer RTSPRecord_timer;// 定时器

	public static final String TAG = "Media---Player---TestPlay";

	private Process RecordProcess;

	private ProcessInfo processInfo;

	private static final int Shot_Success = 1;

	private static final int Shot_Wait = 2;

	private static final int Shot_No_Card = 3;

	private static final int Record_Start = 4;

	private static final int Record_Wait = 5;

	private static final int Record_No_Card = 6;

	private String path;

	private Boolean hasAudio;

	private String videoName;

	private final String mediaPath;

	public RtspClass(String mediaPath, Boolean hasAudio) {
		super(mediaPath, hasAudio);
		this.mediaPath = mediaPath;
		this.hasAudio = hasAudio;
		// The external storage root plus mediaPath. The ffmpeg file paths below are built on it.
		path = Environment.getExternalStorageDirectory().getPath() + mediaPath;
		processInfo = ProcessInfo.getInstance();
		if (hasAudio) {
			Log.e("hasAudio", "true");
		} else {
			Log.e("hasAudio", "false");
		}

	}

	/**
	 * 打开rtsp视频的音频录音
	 * 
	 * @param url
	 * @return
	 */
	public int RecordStart(String url) {
		String path = Environment.getExternalStorageDirectory().getPath()
				+ mediaPath + "/audio/";
		int flag = 0;
		// Without mounted external storage nothing is recorded and Record_No_Card is returned.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			if (hasAudio) {
				File file = new File(path);
				if (file.exists()) {
					deleteDir(file);
				}
				try {
					mediaRecorder = new MediaRecorder();
					mediaRecorder.stop();
					mediaRecorder.reset();
					mediaRecorder.release();
				} catch (Throwable e) {
					e.printStackTrace();
				}
				try {
					// MediaRecorder needs source, then format, then encoder, then output file,
					// before prepare and start. Otherwise it throws IllegalStateException.
					mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					mediaRecorder
							.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
					mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
					File pathfile = new File(path);

					File videofile = new File(path + "rtsptemp.aac");
					if (videofile.exists()) {
						videofile.delete();
					}
					if (!pathfile.exists() || !pathfile.isDirectory()) {
						pathfile.mkdirs();
					}
					mediaRecorder.setOutputFile(path + "rtsptemp.aac");
					mediaRecorder.prepare();
					mediaRecorder.start();
				} catch (Throwable e) {
					// 录音启动失败时释放录音器; the recording goes on without sound
					hasAudio = false;
					try {
						mediaRecorder.stop();
						mediaRecorder.reset();
						mediaRecorder.release();
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
			// Video recording starts and Record_Start is returned even if the audio recorder threw
			// while starting; the video is then kept without sound.
			flag = Record_Start;
			StartRecord(url);
		} else {
			flag = Record_No_Card;
		}

		return flag;
	}

	public void StartRecord(final String url) {
		// ffmpeg is launched on the timer's thread, so the caller is not blocked by process
		// startup. The task then reads ffmpeg's output until it exits.
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				try {
					videoName = path + "/audio/rtspvideo" + ".avi";
					// ffmpeg writes into audio/, which only the audio recording made before
					new File(videoName).getParentFile().mkdirs();
					String[] ffmpegCommand = new String[] {
							"/data/data/com.landano.app/ffmpeg", "-i", url,
							videoName };

					ProcessBuilder ffmpegbuilder = new ProcessBuilder(
							ffmpegCommand);
					RecordProcess = ffmpegbuilder.redirectErrorStream(true)
							.start();
					Log.e(TAG, "isplay");
					// ffmpeg reports its progress all through the recording; reading it keeps the
					// pipe from filling up and stopping ffmpeg.
					ProcessInfo.drain(RecordProcess);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		RTSPRecord_timer = new Timer();
		// A delay of 0 runs the task once, right away.
		RTSPRecord_timer.schedule(task, 0);
	}

	public void EndrtspRecord() {
		// Cancelling the timer does not stop an ffmpeg process that has already started. The "q"
		// written below does that.
		RTSPRecord_timer.cancel();

		if (hasAudio) {
			mediaRecorder.stop();
			mediaRecorder.reset();
			mediaRecorder.release();
		}

		try {
			OutputStream ostream = RecordProcess.getOutputStream();
			// Writing "q" to ffmpeg's stdin makes it stop and finish the output file.
			ostream.write("q".getBytes());
			ostream.flush();
			if (hasAudio) {
				Log.i(TAG, "videoName");
				// The video file is complete only once ffmpeg has exited.
				RecordProcess.waitFor();
				// Both streams are copied without re-encoding. aac_adtstoasc converts the ADTS AAC
				// stream so it fits in the MP4 container.
				String[] ffmpegCommand1 = new String[] {
						"/data/data/com.landano.app/ffmpeg", "-i", videoName,
						"-i", path + "audio/rtsptemp.aac", "-vcodec", "copy",
						"-acodec", "copy", "-bsf:a", "aac_adtstoasc",
						path + Util.nameofCurrent() + ".MP4" };
				List<String[]> list = new ArrayList<String[]>();
				list.add(ffmpegCommand1);
				// Blocks until the mux process exits.
				boolean isok = processInfo.processBuild(list);
				if (isok) {
					// The record button is re-enabled only here, after the mux has run.
					RTSPPlayActivity.bt_recorder.setClickable(true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
