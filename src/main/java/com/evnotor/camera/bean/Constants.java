/*
 * Shared path fragments, file extensions, the camera stream address and the ffmpeg binary
 * location, used to build recording and media file paths.
 */
package com.evnotor.camera.bean;

public class Constants {
    public static final String VIDEOPATH = "video/";
    public static final String VIDEOTYPE = ".MP4";
    public static final String VIDEOSTEPTYPE = ".avi";

    public static final String PICTYPE = ".jpg";
    public static final String CAMERA_URL = "http://192.168.1.1:8080/?action=stream";

    /**
     * The only field that is not final, so it can be reassigned at runtime.
     */
    public static String FFMPEGPATH = "/data/data/com.landano.app/ffmpeg";
    public static final String AUDIOTEMP = "audio/temp";
    /**
     * Appended straight to the external storage root, so it both starts and ends with a slash.
     */
    public static final String MEDIAPATH = "/LandanoCamera/";
    public static final String TEMPPATH = "temp/";
}
