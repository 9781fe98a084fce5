/*
 * Keeps camera entries (name, url, ssid, password) in the camera table through one writable
 * database opened in the constructor and held until closeDB; add inserts a batch in one
 * transaction and query maps every row to a Camera.
 */
package com.landano.app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class CameraDao {

	private DBHelper helper;
	private SQLiteDatabase db;
	public CameraDao(Context context) {
		helper = new DBHelper(context);
		db = helper.getWritableDatabase();
	}

	/**
	 * 新增方法
	 * 
	 * @param cameras
	 */
	public void add(List<Camera> cameras) {
		// If any insert throws, endTransaction runs without success being set and rolls back the
		// whole batch.
		db.beginTransaction(); // 开始事务
		try {
			for (Camera camera : cameras) {
				db.execSQL(
						"INSERT INTO camera VALUES(null, ?, ?, ?, ?)",
						new Object[] { camera.getName(), camera.getUrl(),
								camera.getSsid(), camera.getPassword() });
			}
			db.setTransactionSuccessful(); // 设置事务成功完成
		} finally {
			db.endTransaction(); // 结束事务
		}
	}

	public void deleteAll() {
		db.execSQL("DELETE FROM camera");
	}
	/**
	 * 查询方法
	 * 
	 * @param type
	 * @param keyword
	 * @return
	 */
	public List<Camera> query(int type, String keyword) {
		ArrayList<Camera> cameras = new ArrayList<Camera>();
		Camera camera = null;
		Cursor c = queryTheCursor();
		while (c.moveToNext()) {
			camera = new Camera();
			// Column 0 is _id, so the fields come from columns 1 to 4 in DBHelper's column order.
			camera.setName(c.getString(1));
			camera.setUrl(c.getString(2));
			camera.setSsid(c.getString(3));
			camera.setPassword(c.getString(4));
			cameras.add(camera);
		}
		c.close();
		return cameras;
	}

	/**
	 * 查询所有
	 * 
	 * @return
	 */
	public Cursor queryTheCursor() {
		// 查询获得游标
		Cursor c = db.rawQuery("SELECT * FROM camera", null);
		return c;
	}

	/**
	 * 关闭
	 */
	public void closeDB() {
		// 释放资源
		db.close();
	}
}
