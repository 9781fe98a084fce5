/*
 * Lists files under a folder of external storage whose names end with a given suffix, as one page
 * of maps for display. fileMap creates the folder if it is absent and clears the shared list. It
 * then lets getFilesList fill that list by walking the folder and its subfolders, and copies the
 * requested index window into maps.
 */
package com.landano.app.service;

import android.os.Environment;

import com.landano.app.R;
import com.landano.app.util.Util;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileData {
	private String category_path = "";
	private String file_type = "";
	/**
	 * Accumulator that every recursive getFilesList call appends to and returns.
	 */
	ArrayList<File> filesArrayList = new ArrayList<File>();

	public FileData(String category_path, String file_type){
		this.category_path = category_path;
		this.file_type = file_type;
	}

	
	
	public List<Map<String, Object>> fileMap(
			int firstIndex, int maxResult){
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		String filepath = Environment.getExternalStorageDirectory().getPath() + category_path;
		File file = new File(filepath);
		if (!file.exists()) {
			file.mkdirs();
		}
		// Each call scans the folder afresh, so a reused FileData lists every file once.
		filesArrayList.clear();
		ArrayList<File> filelist = getFilesList(filepath);
		// Keeps indices from firstIndex up to but not including firstIndex + maxResult. With
		// firstIndex 10 and maxResult 5, items 10 to 14 are kept, or fewer if the scan found fewer
		// files.
		for (int i = 0, j = firstIndex + maxResult; i < filelist.size(); i++) {
			if (i >= firstIndex && i < j) {
				map = new HashMap<String, Object>();
				String title = "From: " + filelist.get(i).getParentFile().getName();
				map.put("title", title);
				String photo_date =  Util.dateFormat(new Date(filelist.get(i).lastModified()));
				map.put("info", photo_date);
				map.put("path", filelist.get(i).getAbsolutePath());
				// Every entry carries the same drawable resource, whatever file_type is.
				map.put("img", R.drawable.video);
				list.add(map);
			}
		}
		return list;
	}


	// Recursively collects files ending with file_type, skipping "temp" and "audio" entries
	private ArrayList<File> getFilesList(String filepath) {

		File file = new File(filepath);
		File[] files = file.listFiles();
		// A folder that cannot be listed adds nothing, and the list is returned as it stands.
		if (files == null) {
			return filesArrayList;
		}
		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			if (!f.getName().equals("temp") && !f.getName().equals("audio")){
				if (f.isFile()) {
					String filename = files[i].getName();
					if (filename.endsWith(file_type)){
						filesArrayList.add(f);
					}
				} else if (f.isDirectory()) {
					getFilesList(f.getAbsolutePath());
				}
			}
		}
		return filesArrayList;
	}
}
