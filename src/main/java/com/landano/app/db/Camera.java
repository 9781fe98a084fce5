/*
 * Row class for the Camera table, mapped by xUtils annotations: each annotated field is one
 * column, read and written through dbManager's selector, save and update. id is the key column and
 * has no setter, so only the database layer fills it.
 */
package com.landano.app.db;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * A camera of the list. is_default is 1 for the built-in Wi-Fi camera and 3 for the USB camera;
 * path is the file of its picture, "" for none.
 */
@Table(name = "Camera")
public class Camera {
	@Column(name = "id", isId = true)
	private int id;

	@Column(name = "name")
	private String name;

	@Column(name = "url")
	private String url;

	@Column(name = "ssid")
	private String ssid;

	@Column(name = "password")
	private String password;

	/**
	 * A camera added through CustomDialog keeps 0 here, because neither new Camera() nor the add
	 * dialog sets it.
	 */
	@Column(name = "is_default")
	private int is_default;

	/**
	 * Public and preset to "", so a camera saved without a picture stores an empty string rather
	 * than null; CustomDialog reads and writes it directly.
	 */
	@Column(name = "path")
	public String path = "";

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getIs_default() {
		return is_default;
	}

	public void setIs_default(int is_default) {
		this.is_default = is_default;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
