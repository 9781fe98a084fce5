/*
 * Launch screen that prepares stored app state and then hands off to the main screen. onCreate
 * reloads the USB device filter table whenever the stored app version differs from the running
 * one. On first run, or when the default camera has no SSID, it seeds SharedPreferences and the
 * xUtils database with a default Wi-Fi camera and a USB entry. It also picks a UI language once
 * from the system locale, records screen size in Util, and copies the ffmpeg asset into the app
 * data directory and marks it executable. A one-shot timer then posts message 2 to mHandler, which
 * opens MainActivity. mHandler also receives message 1 from the stream probe in TestConnect (opens
 * PlayActivity) and message 1000 from connectionWifi's polling (joins the camera network).
 */
package com.landano.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.landano.app.bean.DeviceFilterLX;
import com.landano.app.db.Camera;
import com.landano.app.record.FileMover;
import com.landano.app.util.UsbDeviceFilter;
import com.landano.app.util.Util;
import com.landano.app.util.WifiAdmin;
import com.landano.app.widget.CustomDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.xutils.ex.DbException;

public class SplashActivity extends BaseActivity {
	private SharedPreferences cameras_sp; // Camera列表SharedPreferences
	private SharedPreferences setting_sp; // Setting SharedPreferences
	private SharedPreferences language_sp; // Language SharedPreferences
	private SharedPreferences Resolution_sp; // Resolution SharedPreferences
	/**
	 * Stream address used both as the seeded default camera URL and as the probe target in
	 * TestConnect, and passed on to PlayActivity.
	 */
	private final String CAMERA_URL = "http://192.168.1.1:8080/?action=stream";
	private String CAMERA_NAME;
	private CustomDialog connectDialog;
	private final int SPLASH_DISPLAY_LENGHT = 5000;
	private TextView power_link,company_link;
	private TextView tx_version,getyear;
	private String ffmpeg_path;
	private WifiManager mWifiManager;
	public WifiAdmin m_wiFiAdmin;
	/**
	 * One-shot guard for connectionWifi: set true in onCreate and cleared after the first Wi-Fi
	 * polling timer is started, so repeated calls do not create more timers.
	 */
	private boolean isOne;
	String language;
	boolean hasAudio;
	/**
	 * Extra key put on the MainActivity intent in message 3.
	 */
	public static final String SPLASH_HASAUDIO = "SPLASH_HASAUDIO";
	/**
	 * Asset names copied into the app data directory in onCreate; each is written under its own
	 * name.
	 */
	private final String[] libraryAssets = {"ffmpeg"};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sendAppViewTracker("SplashActivity");
		CAMERA_NAME = getString(R.string.default_camera_name);
		setContentView(R.layout.activity_splash);
		new Util(this);
		initView();
		language_sp = getSharedPreferences("language_sp", Context.MODE_PRIVATE);
		String default_l_name = language_sp.getString("default_l_name", "");
		hasAudio = language_sp.getBoolean("hasAudio", false);
		// 创建程序第一次运行的时候初始化存取Camera信息的常量字符串集合
		cameras_sp = getSharedPreferences("cameras_list", Context.MODE_PRIVATE);
		setting_sp = getSharedPreferences("setting", Context.MODE_PRIVATE);
		Resolution_sp = getSharedPreferences("Resolution", Context.MODE_PRIVATE);
		Drawable temp = getResources().getDrawable(R.drawable.usbpic);
		Log.i("ddd", temp.toString());
		// The default camera keeps the name it was stored under, whatever the string is now.
		String default_ssid = cameras_sp.getString(setting_sp.getString("default_camera_name", CAMERA_NAME) + "_ssid", "");// 默认摄像头的Wifi名称
		String app_is_first = setting_sp.getString("app_is_first", "");
		String app_camera_first = setting_sp.getString("app_camera_first", "");
		
		// Reloads the USB filter when no version is stored or it differs from the running one; for
		// example stored "1.2" and running "1.3" drops the table, stores "1.3" and reloads the
		// XML.
		if (app_camera_first.equals("") || !app_camera_first.equals(Util.getVersion(getApplicationContext()))) {
			try {
				// 删除DeviceFilterLX表
				EvnotorApp.dbManager.dropTable(DeviceFilterLX.class);
				// 更新Setting SharedPreferences表单
				SharedPreferences.Editor setting_ed = setting_sp.edit();
				// The new version is committed before the XML load, so if that load throws, the
				// catch only logs it and the next launch with the same version takes the else
				// branch.
				setting_ed.putString("app_camera_first", Util.getVersion(getApplicationContext())).commit();
				// 重新安装DeviceFilter 内容资料
				UsbDeviceFilter.GetUsbDeviceXML(getApplicationContext(), R.xml.customdevice_filter);
				Util.ModeStyleToast(getApplicationContext(), app_camera_first + "USB-DviceFilter-init" + Util.getVersion(getApplicationContext()));
				Log.d("USB-DviceFilter-init", app_camera_first + "USB-DviceFilter-init" + Util.getVersion(getApplicationContext()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Util.ModeStyleToast(getApplicationContext(), "USB-DviceFilter-NOinit");
			Log.d("USB-DviceFilter-init", app_camera_first + "USB-DviceFilter-NOinit" + Util.getVersion(getApplicationContext()));
		}
		// Rebuilds camera data when setup never finished or the default camera lost its SSID; the
		// Camera table is dropped first so rows saved below are not added to old ones.
		if (app_is_first.equals("") || default_ssid.equals("")) {// 如果第一次运行或者默认摄像头的wifi名称设为空
			//清除原有数据，再重新添加
			try {
				EvnotorApp.dbManager.dropTable(Camera.class);
			} catch (DbException e) {
				e.printStackTrace();
			}
			Log.e("Camera", "first");
			SharedPreferences.Editor setting_ed = setting_sp.edit();
			setting_ed.putString("app_is_first", "1");//标志摄像头初始化成功
			// Records which camera name the SSID lookup above should use on later launches.
			setting_ed.putString("default_camera_name", CAMERA_NAME);//默认摄像头
			setting_ed.commit();
			//创建默认Camera
			SharedPreferences.Editor cameras_ed = cameras_sp.edit();
			cameras_ed.putString(CAMERA_NAME, CAMERA_URL);
			cameras_ed.putString(CAMERA_NAME + "_ssid", "WiFi_Evnotor");
			cameras_ed.putString(CAMERA_NAME + "_password", "00000000");
			cameras_ed.commit();
			//设置摄像头的默认分辨率
			SharedPreferences.Editor resolution_ed = Resolution_sp.edit();
			resolution_ed.putInt("Resolution", 1);
			resolution_ed.commit();
			//设置数据库
			Camera item = new Camera();
			item.setIs_default(1);
			item.setName(CAMERA_NAME);
			item.setUrl(CAMERA_URL);
			item.setSsid("WiFi_Evnotor");
			item.setPassword("00000000");

			Camera itemUsb = new Camera();
			itemUsb.setIs_default(3);
			itemUsb.setName("USB Evnotor");
			itemUsb.setUrl("");
			itemUsb.setSsid("");
			itemUsb.setPassword("");
			itemUsb.setPath("");
			try {
				// Both saves share one try, so if the first throws the USB row is not saved
				// either.
				EvnotorApp.dbManager.save(item);
				EvnotorApp.dbManager.save(itemUsb);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Language is chosen only once; after that the stored name wins over the system locale
		// even if the locale changes.
		if (default_l_name.equals("")) {
			Locale locale = getResources().getConfiguration().locale;
			default_l_name = ConvertLanguage(locale.getLanguage());

			SharedPreferences.Editor editor = language_sp.edit();
			editor.putString("default_l_name", default_l_name);
			editor.commit();
		}
		language = default_l_name;
		Util.setLanguage(this, default_l_name);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Stored in static Util fields so other screens can read the display size without
		// measuring again.
		Util.SCREENHEIGHT = dm.heightPixels;
		Util.SCREENWIDTH = dm.widthPixels;

		File file = getFilesDir();
		// The parent of getFilesDir() is the app's private data directory, which is where
		// ffmpeg_path points.
		String package_path = file.getParent();
		Log.e("Package Path", package_path);
		ffmpeg_path = package_path + "/ffmpeg";
		Log.e("ffmpeg_path", ffmpeg_path);
		for (int i = 0; i < libraryAssets.length; i++) {
			InputStream ffmpegInputStream;
			try {
				ffmpegInputStream = getAssets().open(libraryAssets[i]);
				// A failed asset copy is only logged, and the loop goes on to the next name.
				new FileMover(ffmpegInputStream, package_path + "/" + libraryAssets[i]).moveIt();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		isOne = true;

		try {
			// The copied file is made executable with chmod 755 so it can be launched as a
			// process; the exec result is not waited on.
			String command = "chmod 755 " + ffmpeg_path;
			Log.i("zyl", "command = " + command);
			Runtime runtime = Runtime.getRuntime();
			runtime.exec(command);
		} catch (IOException e) {
			Log.i("Splash", "chmod fail...");
			e.printStackTrace();
		}
		TimerTask task = new TimerTask() {
			int count = 0;

			@Override
			public void run() {
				timer.cancel();
				mHandler.sendEmptyMessageDelayed(2, 3000);
			}
		};
		// The task first runs after 500 ms and cancels its own timer, so it runs once despite the
		// period. Message 2 then arrives 3000 ms later, about 3.5 s after onCreate.
		timer.schedule(task, 500, 500);
	}

	// 测试是否连通
	private void TestConnect() {
		new Thread() {
			public void run() {
				try {
					HttpClient client = new DefaultHttpClient();// 网络请求
					client.getParams().setParameter(
							CoreConnectionPNames.CONNECTION_TIMEOUT, 1000);
					HttpGet gets = new HttpGet(CAMERA_URL);
					HttpResponse response = client.execute(gets);
					if (response.getStatusLine().getStatusCode() == 200) {
						URL u = new URL(CAMERA_URL);
						// 获取连接
						URLConnection urlConn = u.openConnection();
						// 获取类型
						String type = urlConn.getContentType();
						Log.i("server-type", type);

						if (!type.equals("text/html")) {
							Log.i("code", "text/html");
							timer.cancel();
							Message message = new Message();
							message.what = 1;
							mHandler.sendMessage(message);
						} else {
							Log.i("code", "nottext");
							connectionWifi();
						}
					} else {
						Log.i("code", "nottext2");
						connectionWifi();
					}
				} catch (Exception e) {
					e.printStackTrace();
					connectionWifi();
				}
			}
		}.start();
	}

	// 打开wifi并定时检查wifi是否已开启
	public void connectionWifi() {
		if (isOne) {
			mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			if (!mWifiManager.isWifiEnabled()) {
				mWifiManager.setWifiEnabled(true);
			}
			m_wiFiAdmin = WifiAdmin.getInstance(getApplicationContext());

			wifiTimer = new Timer();
			TimerTask wifiTask = new TimerTask() {
				@Override
				public void run() {

					if (mWifiManager.isWifiEnabled()) {
						Message msg = mHandler.obtainMessage();
						msg.what = 1000;
						mHandler.sendMessage(msg);

					}
				}
			};
			wifiTimer.schedule(wifiTask, 0, 300);
			isOne = false;
		}
	}

	/**
	 * Runs on the main thread, so the timer and probe threads send message codes here instead of
	 * starting activities themselves.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 3:{
					Intent intentautowifi = new Intent(SplashActivity.this, MainActivity.class);
					intentautowifi.putExtra(SPLASH_HASAUDIO,1);
					connectDialog.dismiss();
					startActivity(intentautowifi);
					SplashActivity.this.finish();
					break;
				}
				case 1:
					// Message 1 waits a further 500 ms before opening PlayActivity with the stream
					// URL, camera name, language and audio flag.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							Intent t = new Intent(SplashActivity.this, PlayActivity.class);
							t.putExtra("INTENT_EXTRA_URL", CAMERA_URL);
							t.putExtra("INTENT_EXTRA_NAME", CAMERA_NAME);
							t.putExtra("language", language);
							t.putExtra("hasAudio", hasAudio);
							connectDialog.dismiss();
							startActivity(t);
							SplashActivity.this.finish();
						}
					}, 500);// 0.5秒延迟进入
					break;
				case 2:
					// Message 2 is the normal exit from the splash timer.
					Intent intent = new Intent(SplashActivity.this, MainActivity.class);
					startActivity(intent);
					SplashActivity.this.finish();
					break;
				case 1000:// 延时连接指定wifi
					// Stops the polling started in connectionWifi before acting.
					wifiTimer.cancel();
					WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					final String ssid = cameras_sp.getString(CAMERA_NAME + "_ssid", "");
					final String ssid_password = cameras_sp.getString(CAMERA_NAME + "_password", "");
					String now_ssid = wifiInfo.getSSID();
					final String wifi_name;
					// Null or empty SSIDs become "", and substring over the full length keeps the
					// whole string otherwise.
					if (!"".equals(now_ssid) && now_ssid != null) {
						wifi_name = now_ssid.substring(0, now_ssid.length());
					} else {
						wifi_name = "";
					}
					// Joins only when a target SSID is stored and differs from the current one.
					// Network setup runs off the main thread through WifiAdmin.
					if (!wifi_name.equals(ssid) && !ssid.equals("")) {
						// 连接默认的wifi
						Log.e("Camera", "wifi_name" + wifi_name);
						new Thread() {
							public void run() {
								Log.e("Camera", "ssid" + ssid);
								WifiConfiguration mWifiConfiguration = m_wiFiAdmin.createWifiInfo(ssid, ssid_password,
									3, "wt");
								m_wiFiAdmin.addNetwork(mWifiConfiguration);
							};
						}.start();
					}
					break;
			}
		}
	};

	/**
	 * Maps a locale language code to the stored display name: "zh" gives 简体中文, "de" gives Deutsch,
	 * and anything else, such as "fr", gives English.
	 */
	private String ConvertLanguage(String language) {
		Log.e("Camera", "language=" + language);
		String l_name = "";
		if (language.equals("zh")) {
			l_name = "简体中文";
		} else if (language.equals("de")) {
			l_name = "Deutsch";
		} else {
			l_name = "English";
		}
		return l_name;
	}

	/**
	 * Created when the activity object is constructed, so it already exists when onCreate
	 * schedules on it.
	 */
	Timer timer = new Timer();
	/**
	 * Null until connectionWifi creates it.
	 */
	Timer wifiTimer;

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * The version text falls back to the layout's default if the version lookup throws. Both links
	 * open the given URI in an explicitly named browser component.
	 */
	private void initView() {
		tx_version = (TextView) findViewById(R.id.version);
		try {
			tx_version.setText("Version:" + Util.getVersionName(this));
		} catch (Exception e) {
			e.printStackTrace();
		}
		power_link = (TextView) findViewById(R.id.power_link);
		power_link.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Uri uri = Uri.parse("http://www.power-vendor.example/");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				it.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
				startActivity(it);
			}
		});
		getyear = (TextView) findViewById(R.id.getyear);
		getyear.setText("Copyright © 2013 - " + Util.getYear() + " ");

		company_link = (TextView) findViewById(R.id.company_link);
		company_link.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Uri uri = Uri.parse("http://www.company-vendor.example/");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				it.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
				startActivity(it);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng session tracking needs onResume and onPause called in pairs on each visible
		// period.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
