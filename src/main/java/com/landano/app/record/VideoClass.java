/*
 * Records a video from bitmaps that the caller keeps handing in, with microphone audio if asked.
 * FirsGetBm sets the current bitmap and the frame rate, which comes from the bitmap width.
 * RecordStart then starts a timer that saves the current bitmap as numbered JPEGs in one temp
 * folder per segment, and each full folder is turned into a numbered .avi by an external ffmpeg
 * binary. Every 30 s the finished segments are joined into one. RecordEnd converts the last
 * segment, waits until the counter in converting reaches zero, and then joins everything, plus the
 * AAC audio when recorded, into a timestamped MP4. The threads share temp_name, j, t_pointer, the
 * is_on flag and a lock on this object.
 */
package com.landano.app.record;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import com.landano.app.util.Util;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoClass {
	private Bitmap bm;
	private String path;
	private int frame;
	private boolean is_on;
	private final String mediaPath;
	private Timer timer_com, timer_video;
	private ProcessInfo processInfo;
	/**
	 * Goes up when a ThreadToVideo is constructed and down when its run ends, so RecordEnd can
	 * tell when every segment is finished.
	 */
	private final AtomicInteger converting = new AtomicInteger();	// 尚未转换完的视频段数
	Process ffmpegProcess = null;
	public Timer cTimer;
	public String temp_name = "temp0";		// 第一个视频章序号
	public int j = 1;						// 下一段视频的序号
	public int t_pointer = 1;				// 当前段中图片的序号
	private MediaRecorder mediaRecorder;
	private boolean is_on_record = false;
	private boolean hasAudio = false;		// true: 录音
	private static final int Shot_Success = 1;
	private static final int Shot_Wait = 2;
	private static final int Shot_No_Card = 3;
	private static final int Record_Start = 4;
	private static final int Record_Wait = 5;
	private static final int Record_No_Card = 6;
	
	/**
	 * The path argument is relative to external storage and is kept both raw in mediaPath and as
	 * the full folder in path.
	 */
	public VideoClass(String path , Boolean hasAudio) {
		mediaPath = path;
		// 是否录音
		this.hasAudio = hasAudio;
		// 存储的路径
		this.path = Environment.getExternalStorageDirectory().getPath() + path + "/";  //   APP文件存储根目录
		
		is_on = true;
		processInfo = ProcessInfo.getInstance();
		if(hasAudio) Log.e("hasAudio", "true");
		else Log.e("hasAudio", "false");
	}
		
	/**
	 * Must be called before RecordStart, because the frame rate it sets is the divisor of the
	 * capture timer's period.
	 */
	public void FirsGetBm(Bitmap bm) {
		this.bm = bm;
		set_zhen();
	}
	
	public void setBm(Bitmap bm) {
		this.bm = bm;
	}
	
	public int GetZhen() {
		return frame;
	}
	
	public boolean record_status() {
		return is_on_record;
	}
	
	/**
	 * Writes the current bitmap as a quality-90 JPEG named by Util.nameofCurrent(). It returns
	 * Shot_Success, Shot_Wait when no bitmap has arrived yet or writing fails, or Shot_No_Card
	 * when storage is not mounted.
	 */
	public int GetScreenShot() {
		int flag = Shot_Wait;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {  //  判断SDCard是否存在
			if (bm != null) {
				try {
					String path = Environment.getExternalStorageDirectory().getPath()+mediaPath+"/";
					Log.e("Camera", "path=" + path);
					File file = new File(path);
					if (!file.exists())
						file.mkdirs();  //  创建目录
					File f = new File(path+Util.nameofCurrent()+".jpg"); //生成文件
					if (!f.exists())
						f.createNewFile();
					FileOutputStream fo = new FileOutputStream(f);  // 获得字节流
					try {
						bm.compress(Bitmap.CompressFormat.JPEG, 90, fo);   //  按照图片格式写入
						fo.flush();
					} finally {
						fo.close();
					}
					flag = Shot_Success;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				flag = Shot_Wait;
				Log.e("Media---Player---TestPlay","bm==null");
			}
		} else {
			flag = Shot_No_Card;
		}
		return flag;
	}
	
	/**
	 * Returns Record_Start, Record_Wait (no bitmap yet) or Record_No_Card, mirroring
	 * GetScreenShot.
	 */
	public int RecordStart() {
		int flag = Record_Start;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			if (bm != null) {
				String path = Environment.getExternalStorageDirectory().getPath()+mediaPath+"/temp/";
				String path2 = Environment.getExternalStorageDirectory().getPath()+mediaPath+"/audio/";
				File temp_file = new File(path);
				File audio_file = new File(path2);
				// Leftover frames or audio from an earlier run are removed, so they cannot be
				// taken into this recording.
				if(temp_file.exists() || audio_file.exists()) {
					deleteDir(temp_file);
					deleteDir(audio_file);
				}
				is_on_record = true;
				Thread thread_video = new ThreadRecorder();
				
				//录制音频
				if(hasAudio){
					//stop之前这个系统函数没重置
					try {
						mediaRecorder = new MediaRecorder();
						mediaRecorder.stop();
						mediaRecorder.reset();
						mediaRecorder.release();
					}catch (Throwable th) {
					}
					// MediaRecorder needs source, then format, then encoder, then output file,
					// then prepare before start, which is the order followed here.
					try {
						// mediaRecorder对象初始化
						mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);// 设置直接从麦克风获取数据
						mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);// 数据输出格式
						mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);// 设置IN 音频编码方式
						
						File f = new File(path2);//本地路径音频
						File temp_audio = new File(path2+"temp.aac");
						if (temp_audio.exists()) {
							temp_audio.delete();
						}
						if(!f.exists()||!f.isDirectory())
							f.mkdirs();
						//写进文件的文本路径
						mediaRecorder.setOutputFile(path2+"temp.aac");//设置写进文件的文本路径
						mediaRecorder.prepare();
						mediaRecorder.start();
					}catch (Throwable th) {
						// Without a working microphone the video is still made, without sound.
						hasAudio = false;
						try {
							mediaRecorder.stop();
							mediaRecorder.reset();
							mediaRecorder.release();
						} catch (Throwable th2) {
						}
					}
				}
				thread_video.start();
				timer_video = new Timer();
				// 每30秒合并一次已生成的视频段
				if(is_on_record){
				// The first step merge runs 30 s after start and then every 30 s, but only while
				// no other merge is running (is_on).
				timer_video.schedule(
						new TimerTask() { 
						    @Override 
						    public void run() { 
						        if (is_on) {
									Thread thread = new ThreadStepToVideo();
									thread.start();
								}
						    } 
						}, 30*1000, 30*1000);
				}
				flag = Record_Start;
			} else {
				flag = Record_Wait;
			}
		} else {
			flag = Record_No_Card;
		}
		return flag;
	}

	// 定时保存帧图片，每15张生成一段视频
	public class ThreadRecorder extends Thread {
		TimerTask cTimerTask;
		public void run() {
			cTimerTask = new TimerTask() {
				@Override
				public void run() {
					// 一章视频
					if (t_pointer % 15 == 0) {
						Thread t = new ThreadToVideo(temp_name);
						t.start();
						// The new name must be set before ThreadImage is built below, because
						// ThreadImage copies temp_name and t_pointer when it is constructed.
						temp_name = "temp" + String.valueOf(j);
						j++;
						t_pointer = 1;
					}
					Thread thread_image = new ThreadImage();
					thread_image.start();
					
					t_pointer++;
				}
			};
			cTimer = new Timer();
			cTimer.schedule(cTimerTask, 0, 1000 / frame);
		}
	}

	//判断是否为数字类型
	public boolean isNumeric(String str){
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(str);
		return isNum.matches();
	}

	// 取出临时的视频的路径
	public String videoPath() {
		String video_path = path + "temp/video/";
		String video_str = "";
		File video_file = new File(video_path);
		String[] children = video_file.list();
		Arrays.sort(children, new  ComparatorByNumber());
		for (int i = 0; i < children.length; i++) {
			video_str = video_str + video_path + children[i] + "|";
		}
		video_str = video_str.substring(0, video_str.length() - 1);
		Log.i("stepname com", video_str);
		return video_str;
	}

	//删除目录
	protected static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			//递归删除目录中的子目录下
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		// 目录此时为空，可以删除
		return dir.delete();
	}
	
	public void RecordEnd() {

		// The timers are cancelled first, so no new images or step merges start while the last
		// segment is converted.
		cTimer.cancel();
		timer_video.cancel();
		j = 0;
		t_pointer = 0;
		is_on_record = false;
		// Converts the partly filled last segment. Building the thread raises converting at once,
		// so the check below cannot see zero too early.
		Thread t = new ThreadToVideo(temp_name);
		t.start();
		timer_com = new Timer();
		// 停止录音
		if(hasAudio){
		// The recorder is stopped before the final merge is scheduled, so that merge reads a
		// finished temp.aac.
		try{
			mediaRecorder.stop();
			mediaRecorder.reset();
			mediaRecorder.release();
		}catch (Throwable th) {
		}
		}
		// Checks after 1 s and then every 1.5 s until no step merge and no segment conversion is
		// running, then starts the final merge once and cancels itself.
		timer_com.schedule(
				new TimerTask() {
				    @Override 
				    public void run() { 
				        if (is_on && converting.get() == 0) {
				        	Thread t2 = new ThreadComVideo();
							t2.start();
							timer_com.cancel();
				        }
				    } 
				}, 1000, 1500);
	}
	
	//合成视频的线程
	public class ThreadComVideo extends Thread {
		public void run() {
			String video_str = videoPath();		// 取出所有视频的路径
			try {
				// 录音
				if(hasAudio){
					//拼接视频
					String[] ffmpegCommand = {"/data/data/com.landano.app/ffmpeg", "-i", "concat:" + video_str,"-vcodec","copy",path+"audio/temp"+".avi"};
					String[] ffmpegCommand2 = {"/data/data/com.landano.app/ffmpeg", "-i",path+"audio/temp"+".avi",
							"-i",path+"audio/temp.aac",
							"-vcodec","copy",
							"-acodec","copy","-bsf:a","aac_adtstoasc",
							path + Util.nameofCurrent()+ ".MP4"};
					List<String[]> list = new ArrayList<String[]>();
					list.add(ffmpegCommand);
					list.add(ffmpegCommand2);
					processInfo.processBuild(list);
				}else{

					String[] ffmpegCommand = {"/data/data/com.landano.app/ffmpeg", "-i", "concat:" + video_str,"-vcodec","copy",path + Util.nameofCurrent()
							+ ".MP4"};
					List<String[]> list = new ArrayList<String[]>();
					list.add(ffmpegCommand);
					processInfo.processBuild(list);
				}
				//删除临时文件
				Timer timer_del = new Timer();
				// The temp folder, holding frames and segments, is removed 1.8 s after the
				// commands are handed to processInfo.
				timer_del.schedule(
						new TimerTask() {
							@Override
							public void run() {
								File dir = new File(Environment.getExternalStorageDirectory().getPath()+mediaPath+"/temp/");
								deleteDir(dir);
							}
						},1800);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public class ThreadImage extends Thread {
		// Taken on the timer tick that creates the thread, before the tick moves the count on.
		private final String temp_name = VideoClass.this.temp_name;
		private final int t_pointer = VideoClass.this.t_pointer;

		@SuppressLint("NewApi")
		public void run() {
			try {
				String path = Environment.getExternalStorageDirectory().getPath()+mediaPath+"/temp/"+ temp_name + "/";
				File file = new File(path);
				if (!file.exists()) {
					file.mkdirs();
					file.setReadable(true);
				}
				// The number is padded to five digits, for example 7 becomes "00007" and 12
				// becomes "00012", to match the %5d.jpg pattern ffmpeg reads.
				String f_num = "0000"+String.valueOf(t_pointer);
				File f = new File(path+f_num.substring(f_num.length()-5)+".jpg"); //生成文件
				if (!f.exists())
					f.createNewFile();
				FileOutputStream fo = new FileOutputStream(f);  // 获得字节流
				try {
					bm.compress(Bitmap.CompressFormat.JPEG, 90, fo);   //  按照图片格式写入
					fo.flush();
				} finally {
					fo.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public class ThreadToVideo extends Thread {
		// temp0, temp1, ...
		private String t_name;
		public ThreadToVideo(String t_name) {
			this.t_name = t_name;
			converting.incrementAndGet();
		}
		public void run() {
			String path = Environment.getExternalStorageDirectory().getPath() + mediaPath + "/";
			File file = new File(path + "temp/video/");
			// The number after "temp" names the output, for example temp3 becomes
			// temp/video/3.avi, so segments sort in recording order.
			int fl = Integer.parseInt(t_name.substring(4));
			if (!file.exists()||!file.isDirectory()) {
				file.mkdirs();
			}
			try {
				String command = "chmod 755 "+path;
				Runtime.getRuntime().exec(command);
				String[] ffmpegCommand = {"/data/data/com.landano.app/ffmpeg", "-r", String.valueOf(frame), "-i", path + "temp/"+ t_name + "/%5d.jpg" ,"-r", String.valueOf(frame),  path +"temp/video/"+fl+".avi"};
				try {
					// Step merges list the segments only while no conversion holds this lock.
					synchronized (VideoClass.this) {
						processInfo.processToVideo(ffmpegCommand);	// 变成视频
					}
				}catch(Exception e) {
					e.printStackTrace();
				}
				//删对应的图片
				Timer timer_image = new Timer();
				// The frames of this segment are deleted 2 s later on a separate timer, which
				// cancels itself after one run.
				timer_image.schedule(
						new TimerTask() {
							@Override
							public void run() {
								File dir = new File(Environment.getExternalStorageDirectory().getPath()+mediaPath+"/temp/"+ t_name + "/");
								if(dir.exists()) {
									deleteDir(dir);
								}
								timer_image.cancel();
							}
				},2000);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				converting.decrementAndGet();
			}
		}
	}
	
	/**
	 * Joins every segment present into one timestamped .avi in temp/video and then deletes the
	 * inputs, so later segments are added to the merged file.
	 */
	public class ThreadStepToVideo extends Thread {
		public void run() {
			// is_on stays false while segments are merged, so neither the 30 s timer nor
			// RecordEnd's timer starts another merge meanwhile. It is set back when the merge ends.
			is_on = false;
			String path = Environment.getExternalStorageDirectory().getPath()+mediaPath+"/";
			String video_path = path+"temp/video/";
			String video_str = "";
			File video_file = new File(video_path);
			String[] children;
			// A segment still being converted is waited for, so none is merged half written.
			synchronized (VideoClass.this) {
				children = video_file.list();
			}
			// With no segments there is nothing to join, so the flag is restored at once.
			if (children == null || children.length == 0) {
				is_on = true;
				return;
			}
			Arrays.sort(children, new  ComparatorByNumber());
			for (int i = 0; i < children.length; i++) {
				video_str = video_str + video_path + children[i] +"|";
			}
			video_str = video_str.substring(0,video_str.length() - 1);
			Log.i("stepname", video_str);
			// 将已有的视频段合并为一段
			try {
				String[] ffmpegCommand = {"/data/data/com.landano.app/ffmpeg", "-i", "concat:" + video_str,"-vcodec","copy",
	            		video_path + Util.nameofCurrent() + ".avi"};
				List<String[]> list = new ArrayList<String[]>();
				list.add(ffmpegCommand);
				processInfo.processBuild(list);
				
				// Only the names listed before the merge are deleted, so segments written since
				// then are kept.
				for(int i=0; i<children.length; i++) {
					File dir = new File(video_path + children[i]);
					if(dir.exists()) {
						dir.delete();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				is_on = true;
			}
		}
	}
	
	//异常退出
	public void AbruptExit(){
		File dir = new File(Environment.getExternalStorageDirectory().getPath()+mediaPath+"/temp/");
		dir.exists();
	}
	
	/**
	 * Maps bitmap width to frames per second. Larger frames get fewer per second, for example 640
	 * gives 20 and 2592 gives 1. Any width not listed gives 5.
	 */
	protected void set_zhen() {
		switch(bm.getWidth()) {
		case 640:{
			frame = 20;
			break;
		}
		case 800:{
			frame = 10;
			break;
		}
		case 1024:{
			frame = 8;
			break;
		}
		case 1280:{
			frame = 5;
			break;
		}
		case 1600:{
			frame = 4;
			break;
		}
		case 2048:{
			frame = 2;
			break;
		}
		case 2592:{
			frame = 1;
			break;
		}
		default: {
			frame = 5;
			break;
		}
		}
	}
	
	// 按文件名中的数字升序排列
	private class ComparatorByNumber implements Comparator<String>{
		@Override
		public int compare(String s1, String s2) {
				// A name with no ".", or with an empty part that passes isNumeric but fails
				// parseInt, throws here, and the pair is reported as equal.
				try {
					String ldate = s1.substring(0,s1.indexOf("."));
					String rDate = s2.substring(0,s2.indexOf("."));

					if(!isNumeric(ldate)){
						return -1;
					}else if(!isNumeric(rDate)){
						return 1;
					}else{
						int l = Integer.parseInt(ldate);
						int r = Integer.parseInt(rDate);
						int diff = l - r;
						if(diff > 0){
							return 1;
						}else if(diff < 0){
							return -1;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			return 0; // 相等为0
		}
	}
}
