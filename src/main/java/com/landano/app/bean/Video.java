/*
 * A video list entry with its file path, display title, info text and a delete mark.
 */
package com.landano.app.bean;

public class Video {
	public String filepath;
	public String title;
	public String info;
	public boolean delstate = false;

	public Video() {
	}

	/**
	 * Leaves delstate false, so newly scanned videos start unmarked.
	 */
	public Video(String filepath, String title, String info) {
		this.filepath = filepath;
		this.title = title;
		this.info = info;
	}
}
