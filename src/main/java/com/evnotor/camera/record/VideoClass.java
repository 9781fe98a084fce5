/*
 * Records a live Bitmap as video on external storage and also saves single JPEG screenshots of it.
 * RecordStart starts a timer that writes the current bitmap as numbered JPEGs into a temp/tempN
 * folder. Every 15 ticks that folder goes to a ThreadToVideo, which runs ffmpeg to make
 * temp/video/N.avi. Every 30 seconds a ThreadStepToVideo joins the segments in temp/video into one
 * avi and deletes them. RecordEnd converts the last folder, waits until no conversion or merge is
 * running, then joins everything into an MP4, adding the AAC microphone track if recording it
 * worked. The frame rate comes from FirsGetBm, and the instance lock keeps a merge from listing
 * segments while a conversion is writing.
 */
package com.evnotor.camera.record;

import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import com.evnotor.camera.bean.Constants;
import com.evnotor.camera.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class VideoClass {
	
	/**
	 * 存储路径
	 */
	private final String mediaPath;
	/**
	 * Storage root plus mediaPath; the base for temp/, audio/ and the final MP4.
	 */
	private String path;
	Process ffmpegProcess = null;
	/**
	 * The latest frame; every screenshot and every image tick compresses whatever this holds at
	 * that moment.
	 */
	private Bitmap bm;
	/**
	 * The image tick timer, created by ThreadRecorder and cancelled by RecordEnd.
	 */
	public Timer cTimer;
	private Timer timer_video, timer_com;
	/**
	 * Folder that receives frames; it moves to "temp" + j each time a full folder is handed to
	 * ThreadToVideo.
	 */
	public String temp_name = "temp" + "0";
	/**
	 * j numbers the next folder; t_pointer is the index of the next frame inside the current
	 * folder.
	 */
	public int j = 1, t_pointer = 1;
	/**
	 * is_on is false while a step merge runs, and both the 30 s task and RecordEnd's poll skip
	 * while it is false.
	 */
	private boolean is_on = true, is_on_record = false;
	/**
	 * Frames per second, set only by set_zhen.
	 */
	private int frame;
	private MediaRecorder mediaRecorder;
	/**
	 * 视频中是否有声音
	 */
	private boolean hasAudio = false;
	/*返回标识*/
	private static final int Shot_Success = 1;
	/**
	 * Shot_Wait is returned both when no bitmap exists yet and when writing the screenshot throws.
	 */
	private static final int Shot_Wait = 2;
	private static final int Shot_No_Card = 3;
	private static final int Record_Start = 4;
	private static final int Record_Wait = 5;
	private static final int Record_No_Card = 6;



	/**
	 * hasAudio is only a request; RecordStart clears it if the microphone cannot be started.
	 */
	public VideoClass(String mediaPath, Boolean hasAudio) {
		super();
		this.mediaPath = mediaPath;
		this.hasAudio = hasAudio;
		path = Environment.getExternalStorageDirectory().getPath() + mediaPath;
		is_on = true;
		processInfo = ProcessInfo.getInstance();
		if (hasAudio) {
			Log.e("hasAudio", "true");
		}
		else {
			Log.e("hasAudio", "false");
		}
	}
	
	private ProcessInfo processInfo;
	/**
	 * 尚未转换完的视频段数
	 */
	private final AtomicInteger converting = new AtomicInteger();

    /**
     * The only place the frame rate is chosen, from this first bitmap's width.
     */
    public void FirsGetBm(Bitmap bm) {
        this.bm = bm;
        //给全局变量赋一个初值，控制录制视转的帧率
        set_zhen();
    }

	/**
	 * 实时记录Bitmap
	 * @param bm
	 */
	public void setBm(Bitmap bm) {
		this.bm = bm;
	}
	
	/**
	 * 
	 * @return 返回帧率
	 */
	public int GetZhen() {
		return frame;
	}
	
	public boolean record_status() {
		return is_on_record;
	}

	/**
	 * 截图
	 * @return int
	 */
	public int GetScreenShot() {
		FileOutputStream fo = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			if (bm != null) {
				try {
					String path = Environment.getExternalStorageDirectory().getPath() + mediaPath;
					Log.e("Camera", "path=" + path);
					final File dir = new File(path);
					if (!dir.exists()) {
						dir.mkdirs();
					}

					// The name is appended straight to path, so mediaPath is expected to end with
					// a separator.
					final File file = new File(path + Util.nameofCurrent() + ".jpg");
					if (!file.exists()) {
						file.createNewFile();
					}
					fo = new FileOutputStream(file);
					bm.compress(Bitmap.CompressFormat.JPEG, 90, fo);
					fo.flush();
					fo.close();
					return Shot_Success;
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				Log.e("Media---Player---TestPlay", "bm==null");
				return Shot_Wait;
			}
		}
		else {
			return Shot_No_Card;
		}
		return Shot_Wait;
	}

	/**
	 *录屏开始线程
	 * @return 标志
	 */
	public int RecordStart(){
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			if (bm != null) {
				String tempPath = Environment.getExternalStorageDirectory().getPath() + mediaPath + "temp/";  // temp
				String audioPath = Environment.getExternalStorageDirectory().getPath() + mediaPath + "audio/";	//audio
				final File tempDir = new File(tempPath);
				final File audioDir = new File(audioPath);

				// Removes folders left by an earlier recording so their old frames and segments
				// are not merged into this one.
				if (tempDir.exists() || audioDir.exists()) {
					deleteDir(tempDir);
					deleteDir(audioDir);
				}

				// Set before the check below, so the 30 s merge task is always scheduled here.
				is_on_record = true;
				ThreadRecorder t_recorder = new ThreadRecorder();
				//录制声音
				if (hasAudio) {
					try {
						mediaRecorder = new MediaRecorder();
						mediaRecorder.stop();
						mediaRecorder.reset();
						mediaRecorder.release();
					}
					catch (Throwable e) {

					}
					try {
						// MediaRecorder needs this order: source, format, encoder, output file,
						// prepare, start.
						mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
						mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
						mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
						final File audioFolder = new File(audioPath);
						final File tempAudio = new File(audioPath + "temp.aac");
						if (tempAudio.exists()) {
							tempAudio.delete();
						}
						if (!audioFolder.exists() || !audioFolder.isDirectory()) {
							audioFolder.mkdirs();
						}
						// The fixed name temp.aac is what ThreadComVideo later muxes with the
						// video.
						mediaRecorder.setOutputFile(audioPath + "temp.aac");
						mediaRecorder.prepare();
						mediaRecorder.start();
					}
					catch (Throwable e) {
						// Without a working microphone the video is still made, without sound.
						hasAudio = false;
						try {
							mediaRecorder.stop();
							mediaRecorder.reset();
							mediaRecorder.release();
						}
						catch (Throwable e1) {

						}
					}
				}
				// Frame capture starts only after audio setup has finished or failed.
				t_recorder.start();
				timer_video = new Timer();
				if (is_on_record) {
					TimerTask cTimerTask = new TimerTask() {
						public void run() {
							if (is_on) {
								new ThreadStepToVideo().start();
							}

						}
					};
					// At 20 fps a folder fills every 15 ticks of 50 ms, so each 30 s merge joins
					// about 40 segments.
					timer_video.schedule(cTimerTask, 30 * 1000, 30 * 1000);   //每30秒生成一个图片序列视频
				}
				return Record_Start;
			}
			else {
				return Record_Wait;
			}
		}
		else {
			return Record_No_Card;
		}
	}
	
	public boolean isNumeric(String str) {
		Pattern pattern = Pattern.compile("[0-9]*");
		if (!pattern.matcher(str).matches()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Orders file names by the number before the first dot, so "10.avi" comes after "9.avi" rather
	 * than before it as in string order.
	 */
	private class ComparatorByNumber implements Comparator<String> { 

		@Override 
		public int compare(String filex, String filey) {
			String fx, fy;
			try {
				fx = filex.substring(0, filex.indexOf("."));
				fy = filey.substring(0, filey.indexOf("."));
				// An empty name before the dot passes isNumeric, then Integer.parseInt throws and
				// the catch returns 0.
				if (!isNumeric(fx)) {
					return -1;
				}
				else if (!isNumeric(fy)) {
					return 1;
				}
				int c = Integer.parseInt(fx) - Integer.parseInt(fy); 
				if (c > 0)
					return 1;
				else if (c < 0)
					return -1;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		} 
	}

	/**
	 * Joins the sorted segment paths with "|" as ffmpeg's concat protocol expects, e.g.
	 * ".../1.avi|.../2.avi".
	 */
	public String videoPath() {
		String tmpPath = path + "temp/video/";
		File f = new File(tmpPath);
		String[] children = f.list();
		Arrays.sort(children, new ComparatorByNumber());
		String stepname = "";
		for (int m = 0; m < children.length; m++) {
			stepname += tmpPath + children[m] + "|";
		}
		if (stepname.length() > 0) {
			stepname = stepname.substring(0, stepname.length() - 1);
		}
		Log.i("stepname", stepname);
		return stepname;
	}

	public class ThreadStepToVideo extends Thread {
		public void run() {
			// Cleared first so the next 30 s tick and RecordEnd's poll do not start a second merge
			// meanwhile.
			is_on = false;
			String tmpPath = path + "temp/video/";
			File f = new File(tmpPath);
			String[] children;
			// A segment still being converted is waited for, so none is merged half written.
			synchronized (VideoClass.this) {
				children = f.list();
			}
			// A missing or empty segment folder means nothing to merge.
			if (children == null || children.length == 0) {
				is_on = true;
				return;
			}
			Arrays.sort(children, new ComparatorByNumber());
			String stepname = "";
			for (int m = 0; m < children.length; m++) {
				stepname += tmpPath + children[m] + "|";
			}
			if (stepname.length() > 0) {
				stepname = stepname.substring(0, stepname.length() - 1);
			}
			Log.i("stepname", stepname);
			try {
				// The merged avi is written into the same folder, so it becomes an input of the
				// next step merge and of the final merge.
				String cmds1[] = { Constants.FFMPEGPATH, "-i", "concat:" + stepname, "-vcodec", "copy", tmpPath + Util.nameofCurrent() + ".avi" };

				List<String[]> cmdList = new ArrayList<String[]>();
				cmdList.add(cmds1);
				processInfo.processBuild(cmdList);
				// Only the inputs listed above are deleted; if processBuild throws, they stay for
				// the next merge.
				for (int k = 0; k < children.length; k++) {
					f = new File(tmpPath + children[k]);
					if (f.exists()) {
						f.delete();
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				// Reset even on failure so later merges and the final poll are not blocked
				// forever.
				is_on = true;
			}
		}
	}

	/**
	 * Deletes depth first and stops at the first failure, returning false; a plain file is deleted
	 * directly.
	 */
	protected static boolean deleteDir(final File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	/**
	 * tempXX图片序列转换为视频
	 */
	public class ThreadToVideo extends Thread {
		private String t_name;

		public ThreadToVideo(String temp_name) {
			t_name = temp_name;
			// Counted on the creating thread, so RecordEnd's poll already sees this conversion
			// before it runs.
			converting.incrementAndGet();
		}

		public void run() {
			String path = Environment.getExternalStorageDirectory().getPath() + mediaPath;
			String video_path = path + "temp/video/";
			final File videoDir = new File(video_path);
			// Strips the four-character "temp" prefix, so "temp3" becomes 3 and the output file is
			// 3.avi. This keeps the segment names numeric for ComparatorByNumber.
			int number_int = Integer.parseInt(t_name.substring(4));
			if (!videoDir.exists() || !videoDir.isDirectory()) {
				videoDir.mkdirs();
			}
			try {
				// The chmod process is started but not waited for.
				String command = "chmod 755 " + path;
				Runtime.getRuntime().exec(command);
				// The %5d pattern matches ThreadImage's zero-padded names such as 00001.jpg; input
				// and output use the same rate.
				String cmds1[] = { Constants.FFMPEGPATH, "-r", "" + frame, "-i", path + "temp/" + t_name + "/%5d.jpg", "-r", "" + frame,
						path + "temp/video/" + number_int + ".avi" };

				File file = new File(Constants.FFMPEGPATH);
				Log.d("FFMPEG", Constants.FFMPEGPATH + (file.exists() ? "YES" : "NO"));
				try {
					// Step merges list the segments only while no conversion holds this lock.
					synchronized (VideoClass.this) {
						processInfo.processToVideo(cmds1);	//命令执行
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				// The source frames are deleted 2 s later on their own timer, which cancels
				// itself; this runs even if ffmpeg threw.
				Timer timera = new Timer();
				TimerTask taska = new TimerTask() {
					public void run() {
							File tmp = new File(path + "temp/" + t_name + "/");
							if (tmp.exists()) {
								deleteDir(tmp);
							}
							timera.cancel();
					}
				};
				timera.schedule(taska, 2000);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				// Decremented even on IOException so RecordEnd's poll can still finish.
				converting.decrementAndGet();
			}
		}
	}

	//图片录制
	public class ThreadRecorder extends Thread {
		TimerTask cTimerTask;

		@Override
		public void run() {
			// This thread only schedules the timer and ends; ticks run on cTimer's thread.
			cTimerTask = new TimerTask() {
				public void run() {
					// Ticks with t_pointer 1 to 14 write frames 1 to 14; at 15 the folder is
					// handed off and the count restarts, so each folder after the first holds 14
					// frames.
					if (t_pointer % 15 == 0) {
						new ThreadToVideo(temp_name).start();

						temp_name = "temp" + String.valueOf(j);
						j++;
						t_pointer = 1;

					}
					// Each tick writes its frame on a new thread, so several writes can overlap.
					new ThreadImage().start();
					t_pointer++;
				}
			};
			cTimer = new Timer();
			// Integer milliseconds: 8 fps gives 125 ms, 20 fps gives 50 ms.
			cTimer.schedule(cTimerTask, 0, 1000 / frame);
		}
	}

	public class ThreadImage extends Thread {
		// Taken on the timer tick that creates the thread, before the tick moves the count on.
		private final String temp_name = VideoClass.this.temp_name;
		private final int t_pointer = VideoClass.this.t_pointer;

		@Override
		public void run() {
			FileOutputStream fo = null;
			try {
				String path = Environment.getExternalStorageDirectory().getPath() + mediaPath + "temp/" + temp_name + "/";
				final File dir = new File(path);
				if (!dir.exists()) {
					dir.mkdirs();
					dir.setReadable(true);
				}
				// Pads to five digits: "0000" + "7" gives "00007", and "0000123" is cut to
				// "00123".
				String pointer_string = "0000" + String.valueOf(t_pointer);
				final File file = new File(path + pointer_string.substring(pointer_string.length() - 5) + ".jpg");
				if (!file.exists()) {
					file.createNewFile();
				}
				fo = new FileOutputStream(file);
				// Compresses bm as it is when the thread runs, which may be newer than the frame
				// at its tick.
				bm.compress(Bitmap.CompressFormat.JPEG, 90, fo);
				fo.flush();
				fo.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 录制停止，调用FFMPEG转换
	 */
	public void RecordEnd() {
		// Both timers stop first so no new frames or step merges begin.
		cTimer.cancel();
		timer_video.cancel();
		j = 0;
		t_pointer = 0;
		is_on_record = false;
		// Converts the partly filled last folder; it is counted before the poll below is
		// scheduled.
		new ThreadToVideo(temp_name).start();
		timer_com = new Timer();
		// Stopping the recorder completes temp.aac before the final merge reads it.
		if (hasAudio) {
			try {
				mediaRecorder.stop();
				mediaRecorder.reset();
				mediaRecorder.release();
			}
			catch (Throwable e) {
			}
		}
		// Polls every 1.5 s, starting after 1 s, until no segment merge and no segment conversion
		// is running. It then starts the final merge exactly once and cancels itself.
		timer_com.schedule(new TimerTask() {
			public void run() {
				if (is_on && converting.get() == 0) {
					new ThreadComVideo().start();
					timer_com.cancel();
				}
			}
		}, 1000, 1500);
	}

	public class ThreadComVideo extends Thread {
		public void run() {
			// With audio, the segments are joined into audio/temp.avi and then muxed with
			// temp.aac, copying both streams; aac_adtstoasc converts the ADTS AAC for MP4. Without
			// audio, the segments are joined straight into the MP4.
			String tmpPath = path + "temp/video/";

				final String s = tmpPath;

				String stepname = videoPath();

				try {
					if (hasAudio) {
						String cmds2[] = { Constants.FFMPEGPATH, "-i", "concat:" + stepname, "-vcodec", "copy", path + "audio/temp.avi" };
						String cmds3[] = { Constants.FFMPEGPATH, "-i", path + "audio/temp.avi", "-i", path + "audio/temp.aac", "-vcodec", "copy", "-acodec", "copy",
								"-bsf:a", "aac_adtstoasc", path + Util.nameofCurrent() + ".MP4" };
						List<String[]> cmdList = new ArrayList<String[]>();
						cmdList.add(cmds2);
						cmdList.add(cmds3);
						processInfo.processBuild(cmdList);
					}
					else {
						String cmds3[] = { Constants.FFMPEGPATH, "-i", "concat:" + stepname, "-vcodec", "copy", path + Util.nameofCurrent() + ".MP4" };
						List<String[]> cmdList = new ArrayList<String[]>();
						cmdList.add(cmds3);
						processInfo.processBuild(cmdList);
					}

					Timer timer2 = new Timer();
					TimerTask task2 = new TimerTask() {
						public void run() {
							final File tmp = new File(s);
							deleteDir(tmp);
						}
					};
					// The segment folder is removed 1.8 s after the commands return.
					timer2.schedule(task2, 1800);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
		}
	}

	public void AbruptExit() {
		String tempPath = Environment.getExternalStorageDirectory().getPath() + mediaPath + "temp/";  // temp
		final File tempDir = new File(tempPath);

		if (tempDir.exists()) {
			
		}
	}

	protected void set_zhen() {
		// Wider frames get lower rates: 1024 gives 8 fps (125 ms ticks), and any unlisted width
		// gives 5.
		switch (bm.getWidth()) {
		case 640:
			frame = 20;
			break;
		case 800:
			frame = 10;
			break;
		case 1024:
			frame = 8;
			break;
		case 1280:
			frame = 5;
			break;
		case 1600:
			frame = 4;
			break;
		case 2048:
			frame = 2;
			break;
		case 2592:
			frame = 1;
			break;
		default:
			frame = 5;
			break;
		}
	}
}
