/*
 * Records a screen video from a Bitmap that callers keep replacing, and also saves single JPEG
 * screenshots. While recording, a timer writes the current bitmap as numbered JPEG frames into
 * folders temp/temp0, temp/temp1 and so on under the media path. Each full folder is turned by an
 * ffmpeg run into temp/video/<n>.avi, and every 30 s the segments found there are concatenated
 * into one file. RecordEnd converts the last folder, waits until the converting counter is zero
 * and the is_on gate is open, then merges all segments into one MP4, adding the recorded AAC track
 * when audio works. temp_name, t_pointer, j, bm and is_on are plain fields used from several
 * threads, and only segment listing versus conversion is serialized by locking this object.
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

public class USBVideoClass{
	Process ffmpegProcess=null;
	/**
	 * Frame timer, created on ThreadRecorder's thread; RecordEnd cancels it.
	 */
	public Timer cTimer;
	/**
	 * Folder under temp/ that receives the current frames; the digits after "temp" become the
	 * segment's file number in ThreadToVideo.
	 */
	public String temp_name="temp0";
	/**
	 * Index of the next frame folder: when temp0 is handed off, the tick switches to temp1 and j
	 * becomes 2.
	 */
	public int j=1;
	/**
	 * Number the next frame file gets inside the current folder; it runs from 1 to 14 before the
	 * folder is handed off.
	 */
	public int t_pointer=1;
	private Bitmap bm;
	private boolean is_on_record=false;//是否正在录屏
	private final String mediaPath; //文件路径
	/**
	 * Frames per second, set from the bitmap width by set_zhen; it fixes both the capture period
	 * and the -r value given to ffmpeg.
	 */
	private int frame; //视频质量相关
	private static final int Shot_Success=1;
	private static final int Shot_Wait=2;
	private static final int Shot_No_Card=3;
	private static final int Record_Start=4;
	private static final int Record_Wait=5;
	private static final int Record_No_Card=6;
	private boolean hasAudio=false;
	private MediaRecorder mediaRecorder;
	private String path;
	/**
	 * Gate for ffmpeg merges: ThreadStepToVideo clears it while it works, and both the 30 s timer
	 * and RecordEnd's poller act only while it is true.
	 */
	private boolean is_on;
	private Timer timer_video;
	private Timer timer_com;
	private ProcessInfo processInfo;
	private final AtomicInteger converting=new AtomicInteger();//尚未转换完的视频段数
	
    /**
     * hasAudio must not be null, since it is unboxed into the field. path is fixed here as the
     * external storage root plus mediaPath plus "/".
     */
    public USBVideoClass(String mediaPath,Boolean hasAudio) {
    		this.mediaPath=mediaPath;
    		this.hasAudio=hasAudio;
    		this.path=Environment.getExternalStorageDirectory().getPath()+mediaPath+"/";
    		is_on=true;
    		this.processInfo=ProcessInfo.getInstance();
    		if(hasAudio){
    			Log.e("hasAudio", "true");
    		}
    		else
    		{
    			Log.e("hasAudio", "false");
    		}
    }
    /**
     * Same as setBm.
     */
    public void FirsGetBm(Bitmap bm){
    	this.bm=bm;
    	set_zhen();
    			
    }
    /**
     * Also recomputes frame from the new bitmap's width; a null bitmap throws in set_zhen.
     */
    public void setBm(Bitmap bm) {
		this.bm=bm;
		set_zhen();
	}
    public int GetZhen(){
    	return frame;
    }
	public boolean record_status(){
		return this.is_on_record;
	}
	/**
	 * Returns Shot_Success only when the JPEG was written. Any exception while writing leaves
	 * Shot_Wait, the same code as a missing bitmap, and an unmounted card gives Shot_No_Card.
	 */
	public int GetScreenShot() {
		int flag=Shot_Wait;
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			if (bm != null) {
				try {
					//导入目前显示屏存入缓冲
					String path = Environment.getExternalStorageDirectory().getPath()
							 + mediaPath + "/";
					Log.e("Camera","path="+path);
					File file = new File(path);
					if (!file.exists()) {
						file.mkdirs();
					}
					File f = new File(path + Util.nameofCurrent() +".jpg");
					if(!f.exists()){
						f.createNewFile();
					}
					FileOutputStream fo = new FileOutputStream(f);
					try {
						// 将文件输出流的图片格式压缩成jpg并存放到文件
						bm.compress(Bitmap.CompressFormat.JPEG, 90, fo);
						// 刷新文件
						fo.flush();
					} finally {
						// 关闭文件输出流
						fo.close();
					}
					flag=Shot_Success;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				flag = Shot_Wait;// 缓存不存在
				Log.e("Media---Player---TestPlay", "bm==null");
			}
		}
		else
		{
			flag=Shot_No_Card;//SD卡不存在
		}
		return flag;
	}
	/**
	 * Returns Record_Start, Record_Wait when no bitmap has been set yet, or Record_No_Card when
	 * storage is not mounted.
	 */
	public int RecordStart() {
		
		int flag;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			if (bm != null) {
				String path=Environment.getExternalStorageDirectory().getPath()+
						mediaPath + "/temp/";
				String path2=Environment.getExternalStorageDirectory().getPath()+
						mediaPath + "/audio/";
				File temp_file = new File(path);
				File audio_file=new File(path2);
				// Leftovers from an earlier recording are removed so they cannot be merged into
				// this one; the audio folder is cleared only here, because ThreadComVideo deletes
				// only temp/.
				if(temp_file.exists()||audio_file.exists()){
					deleteDir(temp_file);
					deleteDir(audio_file);
				}
				
				is_on_record=true;
				Thread thread_video=new ThreadRecorder();
				if(hasAudio){//本机带有录音，则对声音进行录制
					// Stopping a freshly built recorder throws IllegalStateException, which this
					// catch swallows, so mediaRecorder keeps the new recorder for the block below;
					// if configuring it fails, the next catch turns audio off.
					try{//先尝试停止上一次的录音
						mediaRecorder=new MediaRecorder();
						mediaRecorder.stop();
						mediaRecorder.reset();
						mediaRecorder.release();
					}catch(Throwable t){
						
					}
					try{
		        		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
		                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);//保存为aac，与之后的avi形成一个mp4文件包含有声音
		                File f=new File(path2);
		                File f1=new File(path2+"temp.aac");
		                if(f1.exists()){
		                	f1.delete();
		                }
		                if(!f.exists()||!f.isDirectory()){
		                		f.mkdirs();
		                }
		                mediaRecorder.setOutputFile(path2+"temp.aac");
		                
		                mediaRecorder.prepare();
		                mediaRecorder.start();
	                }catch(Throwable t){
	                	// Without a working microphone the video is still made, without sound.
	                	hasAudio=false;
	                	try{
	                		mediaRecorder.stop();
	                		mediaRecorder.reset();
	                		mediaRecorder.release();
	                	}catch(Throwable tt){
	                		
	                	}
	                }
				}
				// The capture thread only schedules cTimer and ends; the frames are then produced
				// on that timer's thread.
				thread_video.start();
				//判断是否在录像
				timer_video=new Timer();
				if(is_on_record){
					
					// First step merge after 30 s, then one every 30 s; a tick does nothing while
					// an earlier merge still has is_on cleared.
					timer_video.schedule(new TimerTask() {
						public void run() {
							if(is_on){
								Thread thread=new ThreadStepToVideo();
								thread.start();
							}
						}
					}, 30000,30000);
				}	
				flag=Record_Start;
				
				}
			else{
				flag=Record_Wait;
			}
		}
			else{
				flag=Record_No_Card;
			}
		return flag;	
	}
	/**
	 * [0-9]* also matches the empty string, so "" counts as numeric and then fails in parseInt in
	 * the comparator.
	 */
	public boolean isNumeric(String str){ 
		   Pattern pattern = Pattern.compile("[0-9]*"); 
		   Matcher isNum = pattern.matcher(str);
		   if( !isNum.matches() ){
		       return false; 
		   } 
		   return true; 
		}
	  /**
	   * Orders segment names by the integer before the first dot, so "2.avi" comes before "10.avi"
	   * (2 - 10 < 0 gives -1), where plain string order would put "10.avi" first. A non-numeric
	   * left name sorts ahead; a name with no dot, or a number too large for int, throws and the
	   * pair counts as equal.
	   */
	  private class ComparatorByNumber implements Comparator<String> {
	       public int compare(String lhs, String rhs) {

	           try {
	               String ldate = lhs.substring(0, lhs.indexOf("."));
	               String rDate = rhs.substring(0, rhs.indexOf("."));
	              
	               if(!isNumeric(ldate)){
		               		return -1;
		               }
		           else if(!isNumeric(rDate)){
		        	   	return 1;
		           }
	               int l=Integer.parseInt(ldate);
	               int r=Integer.parseInt(rDate);
	               int diff = l-r;
	               
	               if (diff > 0) {
	                   return 1;
	               } else if (diff < 0) {
	                   return -1;
	               } else {
	                   return 0;
	               }
	           } catch (Exception e) {
	        	   e.printStackTrace();
	           }
	           return 0;
	       }
	   }
	   /**
	    * Joins the sorted segment paths with '|' for ffmpeg's concat: input, e.g.
	    * ".../temp/video/1.avi|.../temp/video/2.avi"; the last character is cut to drop the
	    * trailing separator.
	    */
	   public String videoPath(){
		   
		   String video_path= path+"temp/video/";
		   //用来拼接指令，。。。
		   String video_str="";
		   File video_file=new File(video_path);
		   String [] children=video_file.list();
		   // 按文件名中的数字排序
		   Arrays.sort(children, new ComparatorByNumber());
		   for(int i =0;i<children.length;i++){
			   video_str = video_str+video_path+children[i]+"|"; 
		   }
		   
		   video_str = video_str.substring(0,video_str.length()-1);//去掉最后一个字符，就是|
		   Log.i("stepname com",video_str);
		  return video_str; 
	   }
	   /**
	    * Deletes depth first and stops at the first child that cannot be removed, returning false;
	    * a missing directory also returns false because delete fails.
	    */
	   protected static boolean deleteDir(File dir){
           if (dir.isDirectory()){
               String[] children = dir.list();
               //递归删除目录中的子目录下
               for (int i=0; i<children.length; i++){
                   boolean success = deleteDir(new File(dir, children[i]));
                   if (!success){
                       return false;
                   }
               }
           }
           return dir.delete();
	   }
	   /**
	    * Call only after ThreadRecorder has run and set cTimer.
	    */
	   public void RecordEnd(){
			cTimer.cancel();
			timer_video.cancel();
			j = 0;
			t_pointer = 0;
			is_on_record = false;
			
			//开一个线程将最后一部分名字为temp_name的临视频文件转化出来
			Thread t = new ThreadToVideo(temp_name);
			t.start();
			timer_com=new Timer();
			// Stopping the recorder finalizes temp.aac before ThreadComVideo reads it.
			if(hasAudio){
				try{
					mediaRecorder.stop();
	        		mediaRecorder.reset();
	        		mediaRecorder.release();
				}catch(Throwable t1){
					
				}
			}
			//在对avi视频转换的同时进行合并
			timer_com.schedule(new TimerTask() {
				public void run() {
					// Polls every 1.5 s after 1 s and starts the final merge only when no step
					// merge and no segment conversion is running. It then cancels itself, so it
					// runs once.
					if(is_on&&converting.get()==0){//如果ffmpeg处理结束
						Thread t2 = new ThreadComVideo();
						t2.start();
						timer_com.cancel();
					}	
				}
			}, 1000,1500);
	   }
	   
	   public void AbruptExit(){
		   File dir=new File(Environment.getExternalStorageDirectory().getPath()+
				   mediaPath+"/temp/");
		   dir.exists();
	   }
	   
	   //根据图片宽度设置帧数
	   protected void set_zhen(){
		   // Width picks the rate: 320 gives 20 fps, a 50 ms capture period; 640 gives 10; 1024
		   // gives 8, a 125 ms period; 1280 and every other width give 15.
		   switch(bm.getWidth()){
		   case 320:
			   frame=20;
			   break;
		   case 640:
			   frame=10;
			   break;
		   case 1024:
			   frame=8;
			   break;
		   case 1280:
			   frame=15;
		   default:
			   frame=15;
			   break;
		   }
	   }
	   
	   //开启线程用来获得图片并生成临时avi文件
	
	    public class ThreadRecorder extends Thread{
				TimerTask cTimerTask;
	    		public void run(){
	    			
	    			// Trace with t_pointer starting at 1: ticks write 00001 to 00014 into temp0;
	    			// the tick that finds 15 converts temp0, switches to temp1 with t_pointer 1,
	    			// then writes 00001 there. So each segment gets 14 frames.
	    			cTimerTask=new TimerTask() {
	    				public void run() {
	    					if (t_pointer % 15 == 0) {//每15帧转成视频
	    						Thread t = new ThreadToVideo(temp_name);
	    						t.start();// 开启线程生成视频
	    						temp_name = "temp" + String.valueOf(j);// 下一个临时图片文件夹
	    						j = j + 1;
	    						t_pointer = 1;
	    					}
	    					Thread thread = new ThreadImage();
	    					thread.start();// 开启线程生成图片
	    					t_pointer = t_pointer + 1;//第几帧
	    				}
	    			};
	    			cTimer = new Timer();
	    			//根据不同分辨率设置好不同的存储帧数
	    			cTimer.schedule(cTimerTask, 0, 1000/frame );
	    			
	    		}	    		
	    }
	  
	    public class ThreadImage extends Thread {
	    	// Taken on the timer tick that creates the thread, before the tick moves the count on.
	    	private final String temp_name = USBVideoClass.this.temp_name;
	    	private final int t_pointer = USBVideoClass.this.t_pointer;
	    	
	    	// 将bmp转成jpeg
	    	@SuppressLint("NewApi")
			public void run() {
	    		try{
		    		String path =Environment.getExternalStorageDirectory().getPath()+
		    				mediaPath + "/temp/"+temp_name+"/";
		    		File file = new File(path);
		    		if(!file.exists()){
		    			file.mkdirs();
		    			file.setReadable(true);
		    		}
		    		//字符串处理 
		    		String f_num="0000"+String.valueOf(t_pointer);
		    		f_num=f_num.substring(f_num.length()-5);
					File f = new File(path +f_num+".jpg");
					if(!f.exists()){
						f.createNewFile();
					}
					FileOutputStream fo = new FileOutputStream(f);
					try {
						// 将文件输出流的图片格式压缩成jpg并存放到文件
						bm.compress(Bitmap.CompressFormat.JPEG, 90, fo);
						// 刷新文件
						fo.flush();
					} finally {
						// 关闭文件输出流
						fo.close();
					}
				} catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    	}
	    }
	    
	    public class ThreadComVideo extends Thread{
	    	//将临时文件合成mp4
	    	public void run(){
	    		// RecordEnd starts this once no conversion is pending and no step merge is
	    		// running.
	    		String video_str=videoPath();
	    		
				try {
					// With audio, the segments are first joined into audio/temp.avi, then that
					// file and temp.aac are copied without re-encoding into the final MP4, so the
					// second command reads the first one's output. aac_adtstoasc turns the ADTS
					// stream from MediaRecorder into the form MP4 stores.
					if(hasAudio){
						String [] ffmpegCommand1 = { "/data/data/com.landano.app/ffmpeg",
								"-i","concat:"+video_str,"-vcodec","copy",
								path+"audio"+"/"+"temp"+".avi"};
						String [] ffmpegCommand2={"/data/data/com.landano.app/ffmpeg",
								"-i",path+"audio"+"/"+"temp"+".avi",
								"-i",path+"audio"+"/"+"temp.aac",
								"-vcodec","copy","-acodec","copy","-bsf:a","aac_adtstoasc",
								path+Util.nameofCurrent()+".MP4"};
						List<String[]> list=new ArrayList<String[]>();
						list.add(ffmpegCommand1);
						list.add(ffmpegCommand2);
						processInfo.processBuild(list);
					}
					else
					{
						String [] ffmpegCommand = { "/data/data/com.landano.app/ffmpeg",
								"-i","concat:"+video_str,"-vcodec","copy",
								path+Util.nameofCurrent()+".MP4"};
						List<String[]> list=new ArrayList<String[]>();
						list.add(ffmpegCommand);
						processInfo.processBuild(list);
					}
					//清除临时文件夹
					Timer timer_del=new Timer();
					timer_del.schedule(new TimerTask() {
						public void run() {
							File dir=new File(Environment.getExternalStorageDirectory().getPath()+
									mediaPath+"/temp/"
										);
								deleteDir(dir);
							}
					},1800);
				} catch (Exception e) {
					e.printStackTrace();
				}
	    	}
	    }
/**
 * Folds all segments present into one avi in temp/video and deletes the inputs, so the folder then
 * holds the merged file plus any segments converted later, which the next run merges again.
 */
public class ThreadStepToVideo extends Thread{
	    	
	    	//将临时文件用过ffmpeg框架转化成视频进行合并
	    	public void run(){
	    		// Cleared first so that neither the 30 s timer nor RecordEnd starts another ffmpeg
	    		// run on this folder. It is set back when the merge ends.
	    		is_on=false;
	    		String path = Environment.getExternalStorageDirectory().getPath()+
		                    mediaPath + "/";
		    	String video_path=path+"temp/video/";
		    	
		    	//用来拼接指令，。。。
		    	String video_str="";
		    	File video_file=new File(video_path);
		    	String [] children;
		    	// A segment still being converted is waited for, so none is merged half written.
		    	synchronized(USBVideoClass.this){
		    		children=video_file.list();
		    	}
		    	// Nothing to merge yet: reopen the gate and return.
		    	if(children==null||children.length==0){
		    		is_on=true;
		    		return;
		    	}
		    	// 按文件名中的数字排序
		    	Arrays.sort(children, new ComparatorByNumber());
		    	for(int i =0;i<children.length;i++){
		    		video_str = video_str+video_path+children[i]+"|"; 
		    	}
		    	video_str = video_str.substring(0,video_str.length()-1);//去掉最后一个字符，就是｜
		    	Log.i("stepname",video_str);
		    	
				try {
					String [] ffmpegCommand = { "/data/data/com.landano.app/ffmpeg",
						    		"-i","concat:"+video_str,"-vcodec","copy",
						    		video_path+Util.nameofCurrent()+".avi"};
					List<String []> para_list=new ArrayList<String[]>();
					para_list.add(ffmpegCommand);
					processInfo.processBuild(para_list);
		    	
	    			// Inputs are deleted after processBuild returns; the merged file was not in
	    			// children, so it stays.
	    			for (int i = 0; i < children.length; i++) {
		    			File dir = new File(video_path + String.valueOf(children[i]));
		    			if(dir.exists()){
		    				dir.delete();
		    			}
		    		}
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					is_on=true;
				}
	    	}
	    		
	    }
	    
	    public class ThreadToVideo extends Thread {

	    	private String t_name;
	    	/**
	    	 * The count is raised here on the creating thread and dropped in run's finally, so
	    	 * converting covers the span from creation to the end of the ffmpeg run.
	    	 */
	    	public ThreadToVideo(String t_name){
	    		this.t_name = t_name;
	    		converting.incrementAndGet();
	    	}
	    	@Override
			public void run() {
				String path = Environment.getExternalStorageDirectory().getPath()+
	                    mediaPath + "/";
				File file=new File(path+"temp/video/");
				// "temp3" gives 3, so the segment becomes temp/video/3.avi and segments sort in
				// capture order.
				int fl = Integer.parseInt(this.t_name.substring(4));
			

				if(!file.exists()||!file.isDirectory()){
					file.mkdirs();
				}
	    		//ffmpeg命令，“temp0”所对应
	    	
	    		try {	
	    			String command="chmod 755 "+path;
	    			Runtime.getRuntime().exec(command);
	    			// The same frame value is given as input and output rate, so each JPEG becomes
	    			// one output frame at the capture rate.
	    			String [] ffmpegCommand = { "/data/data/com.landano.app/ffmpeg",
	    					"-r",""+frame,"-i",path+"temp/"+t_name+"/%5d.jpg","-r",""+frame,
							path+"temp/video/"+fl+".avi"};
					
					
					try {
						//指令转换; step merges list the segments only while no conversion holds this lock
						synchronized(USBVideoClass.this){
							processInfo.processToVideo(ffmpegCommand);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					//休息2s才删除文件，保证视频转化可以完成
					Timer timer_image=new Timer();
					// Frames are removed 2 s later on a one-shot timer that cancels itself; by
					// then the segment's converting count has already been released.
					timer_image.schedule(new TimerTask() {
						public void run() {
							File dir=new File(Environment.getExternalStorageDirectory().getPath()+mediaPath+"/temp/"+
												t_name+"/");
							if(dir.exists()){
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
}
