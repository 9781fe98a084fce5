/*
 * A photo entry with its file path and a delete mark.
 */
package com.landano.app.bean;

public class Photo {
	public String filepath;
	public boolean delstate = false;

	public Photo() {
	}

	public Photo(String filepath, boolean delstate) {
		this.filepath = filepath;
		this.delstate = delstate;
	}
}
