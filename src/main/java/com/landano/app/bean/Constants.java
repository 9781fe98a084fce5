/*
 * Shared path pieces and file extensions for media files; MEDIAPATH and VIDEOTYPE hold the same
 * folder and extension strings that VideoFragment scans for.
 */
package com.landano.app.bean;

public class Constants {
	public static final String MEDIAPATH = "/WifiEvnotor/";
	public static final String VIDEO_PATH = "temp/video/";
	public static final String VIDEOTYPE = ".MP4";
	public static final String VIDEOSTEPTYPE = ".avi";
	public static final String FFMPEGPATH = "/data/data/com.landano.app/ffmpeg";
	public static final String PICTYPE = ".jpg";// 图片
}
