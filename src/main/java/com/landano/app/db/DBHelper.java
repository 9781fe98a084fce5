/*
 * Opens wificamera.db at version 1 and, when the file is first created, builds the camera table
 * with an auto-incrementing _id and four text columns that CameraDao reads by position.
 */
package com.landano.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper{
	//创建数据库
	private static final String DATABASE_NAME = "wificamera.db";
	private static final int DATABASE_VERSION = 1;
	
	public DBHelper(Context context){
		super(context,DATABASE_NAME,null,DATABASE_VERSION);
		
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		//创建一个表
		String sql2 = "DROP TABLE IF EXISTS camera";
		db.execSQL(sql2);
		// The column order here fixes the indexes CameraDao uses.
		String sql = "CREATE TABLE IF NOT EXISTS camera(" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"name VARCHAR, " +
				"url VARCHAR, " +
				"ssid VARCHAR, " +
				"password VARCHAR)";
		 db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
	}

}
