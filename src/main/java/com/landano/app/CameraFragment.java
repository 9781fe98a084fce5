/*
 * Lists the stored cameras from the database and opens the matching player when one is tapped. Row
 * 1 starts a USB player, with a resolution taken from the DeviceFilterLX record that matches the
 * attached device. An http URL is probed on a worker thread before playback, and an rtsp URL opens
 * at once. When the probe fails or Wi-Fi is off, the fragment joins the camera's stored network
 * and polls with Timers, and results come back to the UI thread through the `handler` message
 * codes 1, 2, 4 and 5. USBMonitor events arrive between onResume and onPause and refresh the USB
 * state (CameraOnline, isDevice, typeInput) that the click handlers read.
 */
package com.landano.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.USBMonitor;
import com.landano.app.bean.DeviceFilterLX;
import com.landano.app.db.Camera;
import com.landano.app.util.Util;
import com.landano.app.util.WifiAdmin;
import com.landano.app.widget.CustomDialog;
import com.landano.app.widget.DialogListener;
import com.landano.app.widget.RectLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

public class CameraFragment extends BaseFragment {
	/**
	 * Replaced as a whole by getCamera. Every click handler indexes this list by list position,
	 * and rows 0 and 1 are treated as built-in entries that cannot be deleted.
	 */
	List<Camera> mList = new ArrayList<>();
	private AlertDialog.Builder dialog;
	public static final String INTENT_EXTRA_URL = "INTENT_EXTRA_URL";
	public static final String INTENT_EXTRA_NAME = "INTENT_EXTRA_NAME";
	private CameraAdapter camerasAdapter;
	private Button addButton;
	private CustomDialog addCameraDialog, DefalutResolution, connectDialog,sharephotoDialog;
	private DialogListener addCameraListener;
	private SharedPreferences language_sp;
	private Timer wifiTimer;
	private Camera c;
	private SharedPreferences camera_sp;
	/**
	 * count counts ticks of the ConnectJudge polling timer. countTime counts down the rapid taps
	 * handled by testTime.
	 */
	private int count, countTime;
	private ViewGroup mContainer;

	private String default_camera_name;
	/**
	 * Static, so the last value read from the arguments in onCreateView is shared by every
	 * instance.
	 */
	static String from_camera_name;
	private View view;
	private ImageView IVCamera;
	
	private static final String FileName = "camera.txt";

	private String language = "";
	private boolean hasAudio = false;

	private ListView lvCameras;
	private Spinner mSpinner;

	private List<UsbDevice> mUsbList;
	/**
	 * Filled by setResolution, or by the 480/640 fallback, just before they are sent as the
	 * "width" and "height" extras to the USB player.
	 */
	int dewidth,deheight;
	private List<DeviceFilter> filter;
	private USBMonitor mUSBMonitor;
	/**
	 * CameraOnline is true only after updateDevices found a DeviceFilterLX row for the first
	 * attached device. In that case isDevice is 1 and typeInput comes from that row; otherwise
	 * isDevice is 0 and typeInput is 1.
	 */
	private boolean CameraOnline;
	private DeviceFilterLX deviceFilterLX;
	private int notice,isDevice,typeInput;
	/**
	 * Counts failed URL probes in a row. The first failure triggers a reconnect attempt and the
	 * second shows a warning; see handler case 2.
	 */
	private int isNotice;
	private WifiManager mWifiManager;
	
	/**
	 * onCreateView reads these arguments. A notice of 1 shows the audio notice dialog as soon as
	 * the view is built.
	 */
	static CameraFragment newInstance(String camera_name,int notice) {
		CameraFragment newFragment = new CameraFragment();
		Bundle bundle = new Bundle();
		bundle.putString("camera_name", camera_name);
		bundle.putInt("notice", notice);
		newFragment.setArguments(bundle);
		return newFragment;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			String picturePath = cursor.getString(columnIndex);
			cursor.close();
			File f = new File(picturePath);   
			if (f.exists()) 
			{
				CustomDialog.iv.setImageBitmap(Util.getImgFromCache(picturePath));
				CustomDialog.path = picturePath;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sendAppViewTracker("CameraFragment");
	}
	
	@Override
	public void onStart() {
		super.onStart();
		try {
			language_sp = getActivity().getSharedPreferences("language_sp", Context.MODE_PRIVATE);
			String default_l_name = language_sp.getString("default_l_name", "");
			hasAudio = language_sp.getBoolean("hasAudio", false);
			if (default_l_name.equals("")) {
				Locale locale = getResources().getConfiguration().locale; // 获取设置的配置信息
				String language = locale.getLanguage();
				default_l_name = Util.ConvertLanguage(language);
				SharedPreferences.Editor editor = language_sp.edit();
				editor.putString("default_l_name", default_l_name);
				editor.commit();
			}
			language = default_l_name;
			Util.setLanguage(getActivity(), default_l_name);
		} catch (Throwable e) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// mUSBMonitor is created in onCreateView, which the fragment lifecycle runs before
		// onResume. updateDevices runs again here so that devices attached while paused are
		// noticed.
		mUSBMonitor.register();
		updateDevices();
	}

	@Override
	public void onPause() {
		// Unregisters before super.onPause, so no attach or detach callbacks arrive while the
		// fragment is paused.
		mUSBMonitor.unregister();
		super.onPause();
	}

	/**
	 * Loads the filters from R.xml.device_filter and lists the devices matching the first filter.
	 * It then looks up the first such device by vendor and product id in the DeviceFilterLX table.
	 * A hit gives CameraOnline true, isDevice 1 and typeInput from the row. No device, no row, or
	 * a database error gives false, 0 and 1. If the outer catch fires, for example when the filter
	 * list is empty, the previous values stay as they were.
	 */
	public void updateDevices() {
		try {
			
			mUsbList = new ArrayList<UsbDevice>();
			filter = DeviceFilter.getDeviceFilters(getActivity(), R.xml.device_filter);
			mUSBMonitor.setDeviceFilter(filter);
			mUsbList = mUSBMonitor.getDeviceList(filter.get(0));// 0制定受支持的摄像头
			if (mUsbList.size() > 0) {
				UsbDevice device = mUsbList.get(0);// 0代表第一个摄像头
				if (device instanceof UsbDevice) {
					try {
						deviceFilterLX = EvnotorApp.dbManager.selector(DeviceFilterLX.class)
								.where("mVendorId", "=", device.getVendorId()).and("mProductId", "=", device.getProductId()).findFirst();
						if (deviceFilterLX != null) {
							CameraOnline = true;
							isDevice = 1;
							typeInput = deviceFilterLX.getmType();
						} else {
							isDevice = 0;
							typeInput = 1;
							CameraOnline = false;
						}
					} catch (Exception e) {
						isDevice = 0;
						typeInput = 1;
						CameraOnline = false;
						e.printStackTrace();
					}
				}
			} else {
				isDevice = 0;
				typeInput = 1;
				CameraOnline = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is cached across recreations. It is detached from its old parent so it
		// can be attached again, and it keeps its listeners and adapter.
		if (view != null) {
			if (view.getParent() != null)
				((ViewGroup) view.getParent()).removeView(view);
			return view;
		}
		try {
			view = inflater.inflate(R.layout.fragment_camera, container, false);
			mContainer = container;
			CameraOnline = false;
			// Start value for the debug-mode tap countdown in testTime.
			countTime = 5;
			default_camera_name = getActivity().getResources().getString(R.string.default_camera_name);
			addButton = (Button) view.findViewById(R.id.btnAdd);
			TextView time = (TextView)view.findViewById(R.id.time);
			time.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					testTime(getActivity());
				}
			});
			lvCameras = (ListView) view.findViewById(R.id.listCameras);
			// Must exist before updateDevices on the next line and before onResume calls register.
			mUSBMonitor = new USBMonitor(getActivity(), mOnDeviceConnectListener);
			updateDevices();
			// m_wiFiAdmin is set here, and connectWifi later uses it to add the network.
			m_wiFiAdmin = WifiAdmin.getInstance(getActivity());
			mWifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
			if (!mWifiManager.isWifiEnabled()) {
				mWifiManager.setWifiEnabled(true);
			}
			// Only prepares the builder. It is shown further down only when the notice argument is
			// 1.
			setupDialog(getString(R.string.splash_audio_notice));
			getCamera();
			// Dialogs call this after an add or edit. A message with what 3 sent to mHandler makes
			// the main thread close the dialog and reload the list through getCamera.
			addCameraListener = new DialogListener() {

				@Override
				public void showDialog(Object obj) {
					new Thread() {
						public void run() {
							Message msg = mHandler.obtainMessage();
							msg.what = 3;
							mHandler.sendMessage(msg);
						};
					}.start();
				}
			};

			addButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					addCameraDialog = CustomDialog.createAddCameraDialog(container.getContext(), addCameraListener);
					addCameraDialog.show();
				}
			});
			lvCameras.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int pos, long arg3) {
					// The database id is captured when the long press happens, so the delete below
					// removes that record by id, not by list position.
					final int id = mList.get(pos).getId();
					sharephotoDialog = CustomDialog.createSharePhotoDialog(getActivity(), new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							sharephotoDialog.dismiss();
							switch (v.getId()) {
							case R.id.camera_delete:
								// Rows 0 and 1 are protected, so a long-press delete on them only
								// shows a toast.
								if(pos==0||pos ==1){
									Toast.makeText(getActivity(), getActivity().getString(R.string.default_camera_can_not_delete), Toast.LENGTH_SHORT).show();
								}else{
								try {
									EvnotorApp.dbManager.delete(Camera.class, WhereBuilder.b("id", "=", id));
									getCamera();
								} catch (DbException e1) {
									e1.printStackTrace();
								}
								}
								break;
							case R.id.camera_edit:
								// Row 1 is the external USB camera. Editing it opens the
								// resolution dialog, passing the device ids from deviceFilterLX
								// when the camera is online and 0, 0 otherwise.
								if(pos == 1)
								{
									//处理外置摄像头
									c =mList.get(pos);
									// CustomDialog.path is static state that onActivityResult also
									// writes when a new image is picked.
									CustomDialog.path = c.path;
									if(CameraOnline)
									{
										addCameraDialog = CustomDialog.createResolutionDialog(getActivity(), deviceFilterLX.getmVendorId(), deviceFilterLX.getmProductId(),
												addCameraListener,CameraOnline);
									}
									else
									{
										addCameraDialog = CustomDialog.createResolutionDialog(getActivity(), 0, 0,
												addCameraListener,CameraOnline);
									}
									addCameraDialog.show();
								}
								else
								{
									addCameraDialog = CustomDialog.editCameraDialog(container.getContext(), id, addCameraListener);
									addCameraDialog.show();
								}
								break;
							}
						}
					});
					
					sharephotoDialog.show();
					return true;
				}
			});
			Bundle bundle = getArguments();
			// Requires the arguments set by newInstance. The "null" string check below covers a
			// name that was stored as the literal text.
			from_camera_name = bundle.getString("camera_name");
			notice = bundle.getInt("notice",0);
			if(notice ==1)
			{	
				dialog.show();
			}
			Log.e("Camera", "from_camera_name="+from_camera_name);
			if (!from_camera_name.equals("") && !from_camera_name.equals("null")) {
				for (int i = 0; i < mList.size(); i++) {
					if (mList.get(i).getName().equals(from_camera_name)) {
					}
				}
			}
			lvCameras.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
					// Position 1 is the USB row. Every other row is a network camera handled in
					// the else branch.
					if(position==1)
					{
						if(mUsbList == null)
						{
							Toast.makeText(getActivity(), getString(R.string.noddeviceNotice), Toast.LENGTH_SHORT).show();
						}
						if(mUsbList.size()>0)
						{
							UsbDevice device = mUsbList.get(0);//0代表第一个摄像头
							if(device instanceof UsbDevice)
							{
								if(CameraOnline)
								{
									try {
										deviceFilterLX = EvnotorApp.dbManager.selector(DeviceFilterLX.class).where("mVendorId", "=", device.getVendorId()).and("mProductId", "=", device.getProductId()).findFirst();
										// Re-reads the record and applies its stored default
										// resolution index through setResolution.
										setResolution(deviceFilterLX.getmDefaultR());
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								else
								{
									// Fallback size used when the attached device has no
									// DeviceFilterLX row.
									dewidth = 480;
									deheight = 640;
								}
								Util.ModeStyleToast(getActivity(), "pid:"+device.getProductId()+"vid:"+device.getVendorId()+"isDevice:"+isDevice);
								Intent intent;
								// API level 18 and above use the separate USBPlayActivityFor18
								// player.
								if(Build.VERSION.SDK_INT>=18)
								{
									intent = new Intent(getActivity(),USBPlayActivityFor18.class);
								}
								else
								{
									intent = new Intent(getActivity(),USBPlayActivity.class);
								}
//------------------------------这个时候就可以播放USB速录机了----------------------------------
								intent.putExtra("language", language);
								intent.putExtra("hasAudio", hasAudio);
								intent.putExtra("width",dewidth);
								intent.putExtra("height",deheight);
								intent.putExtra("isCompanyC", isDevice);
								intent.putExtra("Type", typeInput);
								// The host activity is finished before the player starts, so the
								// player replaces it rather than sitting on top of it.
								getActivity().finish();
								startActivity(intent);
								
							}
							else
							{
								Toast.makeText(getActivity(),getString(R.string.deviceNotCamera), Toast.LENGTH_SHORT).show();
							}
								
						}
						else
						{
							Toast.makeText(getActivity(), getString(R.string.noddeviceNotice), Toast.LENGTH_SHORT).show();
						}
					}
					else
					{
					// A fresh tap resets the failure counter, so each tap allows one reconnect
					// attempt before the warning.
					isNotice = 0;
					String url = mList.get(position).getUrl();
					String name = mList.get(position).getName();
					if(Util.isWifi(getActivity()))
					{
						if (url.substring(0, 4).equals("http"))
						{
							Util.ModeStyleToast(getActivity(), "inWifi");
							JudgeURL(position);
						}
						else if (url.substring(0, 4).equals("rtsp")) 
						{
							Intent intent = new Intent(getActivity(),RTSPPlayActivity.class);
							intent.putExtra(INTENT_EXTRA_URL, url);
							intent.putExtra(INTENT_EXTRA_NAME, name);
							intent.putExtra("language", language);
							intent.putExtra("hasAudio", hasAudio);
							getActivity().finish();
							startActivity(intent);
						}
									
						else 
						{
							Toast.makeText(getActivity(), getString(R.string.InvalidURL), Toast.LENGTH_SHORT).show();
						}
					}
					else
					{
						Util.ModeStyleToast(getActivity(), "WifiIsColse");
						WifiManager Manager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
						if (!Manager.isWifiEnabled()) 
						{
							Manager.setWifiEnabled(true);
							Log.i("code", "Manager");
						}
						// Polls every 300 ms, starting at once, until Wi-Fi reports enabled. It
						// then posts message 4, which cancels this timer and starts ConnectJudge
						// for the same position.
						wifiTimer = new Timer(); 
						TimerTask wifiTask = new TimerTask() {
							
							@Override
							public void run() 
							{
								
								if(mWifiManager.isWifiEnabled())
								{
									Log.d("===wifi===", "position:"+position);
									Message message = Message.obtain(handler,4,position);
									message.sendToTarget();
								}
								
							}
						};
						wifiTimer.schedule(wifiTask, 0, 300);  
					}			
					}
				}
				// Splits the record's comma-separated resolution list and tests entry m by
				// substring, checking "320" first, then "480", then "1280". For example, with
				// "320x240,640x480,1280x720" and m = 1, the entry "640x480" matches "480" and
				// gives dewidth 480 and deheight 640. An entry that matches none leaves the
				// previous values.
				private void setResolution(int m) {
					List<String> mItems = Arrays.asList(deviceFilterLX.getmResolution().split(","));
					if(mItems.get(m).contains("320"))
					{
						dewidth = 240;
						deheight = 320;
					}
					else if(mItems.get(m).contains("480"))
					{
						dewidth = 480;
						deheight = 640;
					}
					else if(mItems.get(m).contains("1280"))
					{
						dewidth = 720;
						deheight = 1280;
					}					
				}
			});
		}
		catch(Exception t){
			t.printStackTrace();
		}
		return view;
	}
	/**
	 * Scans /proc/bus/input/devices for the name "HD Evnotor Camera". It returns false when the
	 * name is absent or the read fails.
	 */
	public boolean deviceName() {
		boolean flag = false;// 没有找到
		try {
			Process process = Runtime.getRuntime().exec("cat /proc/bus/input/devices");
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			String deviceInfo = null;// /proc/bus/input/devices文件全部内容
			while ((line = reader.readLine()) != null) {
				// Lines are trimmed and joined with no separator, and the name search below runs
				// over that single string.
				deviceInfo += line.trim();// 获得文件全部内容
			}
			Mylog.i("deviceInfo", deviceInfo);
			if (deviceInfo.indexOf("HD Evnotor Camera") != -1) {// 根据名称进行查找
				flag = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}
	/**
	 * The reported SSID is wrapped in quotes, and the substring drops the first and last
	 * characters. For example, "\"CamNet\"" gives CamNet, which handler case 2 compares with the
	 * camera's stored ssid.
	 */
	public String getWifiName() {
		WifiManager wifiMgr = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
		int wifiState = wifiMgr.getWifiState(); // 获取WiFi的打开或关闭状态
		WifiInfo info = wifiMgr.getConnectionInfo();
		String ssid = (info != null ? info.getSSID() : null);
		String wifi_name = ssid.substring(1, ssid.length() - 1);
		Log.i("code_name", wifi_name);
		return wifi_name;
	}
	/**
	 * Runs on a worker thread with a 1000 ms connect timeout. Status 200 with a content type other
	 * than exactly "text/html" posts message 1, which plays the stream. A text/html page, another
	 * status, or any exception posts message 2, which handles the failure. The content type comes
	 * from a second request opened through java.net.URL.
	 */
	protected void JudgeURL(final int position) 
	{
		new Thread() {
			// 为了避免在UI主线程中使用Http访问,开启一个线程
			public void run() {
				Log.i("code", "start");
				String url = mList.get(position).getUrl();
				try {
					HttpClient client = new DefaultHttpClient();
					client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 1000);
					HttpGet gets = new HttpGet(url);
					HttpResponse response = client.execute(gets);
					Log.i("code", response.getStatusLine().getStatusCode() + "");
					if (response.getStatusLine().getStatusCode() == 200)
					{
						Log.i("code_url", url);
						URL u = new URL(url);
						String type = u.openConnection().getContentType();
						Log.i("server-type", type);
						if (!type.equals("text/html"))
						{
							Message message = Message.obtain(handler,1,position);
							message.sendToTarget();
						}
						else
						{
							Message message = Message.obtain(handler,2,position);
							message.sendToTarget();
						}
					}
					else
					{
						Message message = Message.obtain(handler,2,position);
						message.sendToTarget();
					}
				} 
				catch (Exception e) 
				{
					Log.i("code", "false");
					Message message = Message.obtain(handler,2,position);
					message.sendToTarget();
				}
			};

		}.start();
	}
	/**
	 * Shows a progress dialog, makes sure Wi-Fi is on and starts the network add on a worker
	 * thread. A timer then polls every 500 ms after 2000 ms. As soon as Util.isWifi is true, the
	 * URL is probed again. count is checked before it is incremented, so the tick with count 10
	 * comes at 2000 + 10 × 500 = 7000 ms, which cancels the timer and posts message 5.
	 */
	public void ConnectJudge(final String ssids,final String password,final int position)
	{
		Util.ModeStyleToast(getActivity(), "WifiJudge");
		try {
			
			connectDialog = CustomDialog.createProgressDialog(getActivity(), "Connecting WiFi...");
			connectDialog.show();
			WifiManager Manager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
			if (!Manager.isWifiEnabled()) 
			{
				Manager.setWifiEnabled(true);
			}
			connectWifi(ssids, password);
			count = 0;
			wifiTimer = new Timer(); 
			TimerTask wifiTask = new TimerTask() {
				
				@Override
				public void run() {
				if(Util.isWifi(getActivity()))
				{
					Log.i("sdfasdgafg","isjudge:"+count);
					JudgeURL(position);
					wifiTimer.cancel();
					connectDialog.cancel();
					count =0;
				}
				if(count >=10)
				{
					Log.i("sdfasdgafg","isjudge:no"+count);
					count = 0;
					wifiTimer.cancel();
					connectDialog.cancel();	
					Message message = Message.obtain(handler,5);
					message.sendToTarget();
				}
					count++;
				}
			};
			wifiTimer.schedule(wifiTask, 2000, 500);  
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	/**
	 * Runs the worker-thread results on the main thread. Code 1 means the probe passed and the
	 * player starts. Code 2 means the probe failed. Code 4 means Wi-Fi came on. Code 5 means the
	 * connect attempt timed out.
	 */
	Handler handler = new Handler()
	{		
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
			case 1:
			{
				Util.ModeStyleToast(getActivity(), "URLIsOk");
				isNotice = 0;
				int position = (Integer)msg.obj;
				String url = mList.get(position).getUrl();
				String name = mList.get(position).getName();
				Intent intent = new Intent(getActivity(), PlayActivity.class);
				intent.putExtra(INTENT_EXTRA_URL, url);
				intent.putExtra(INTENT_EXTRA_NAME, name);
				intent.putExtra("language", language);
				intent.putExtra("hasAudio", hasAudio);
				getActivity().finish();
				startActivity(intent);
				break;
			}
			case 2:
			{
			try{
				// Trace: a tap probes and fails, so isNotice becomes 1 and ConnectJudge reconnects
				// and probes again. A second failure makes it 2 and shows a warning, whose text
				// depends on whether the current SSID already equals the camera's SSID. The
				// counter then resets.
				isNotice++;
				int position = (Integer)msg.obj;
				String ssids = mList.get(position).getSsid();
				String password = mList.get(position).getPassword();
				String wifiId = getWifiName();	
				Util.ModeStyleToast(getActivity(), "URLError");
				if(isNotice>=2)
				{
					if(wifiId.equals(ssids))
					{
					ShowDialog(getString(R.string.not_connect_wifi_camera));
					}
					else
					{
					ShowDialog(getString(R.string.not_connect_wifi_camera_errornotice));
					}
					isNotice= 0;
					 break;
				}
				ConnectJudge(ssids, password,position);
				}catch(Exception exception)
				{
					exception.printStackTrace();
				}
				break;
			}
			case 4:
			{
				// Stops the 300 ms Wi-Fi enable poll from onItemClick before the connect attempt
				// begins.
				wifiTimer.cancel();
				int position = (Integer) msg.obj;
				String ssids = mList.get(position).getSsid();
				String password = mList.get(position).getPassword();
				ConnectJudge(ssids,password,position);
				break;
			}
			case 5:
				ShowDialog(getString(R.string.not_connect));				
				break;
			}
		};		
	};
	
	public WifiAdmin m_wiFiAdmin;

	WifiConfiguration localWifiConfiguration;
	WifiManager wifiManager;
	WifiInfo wifiInfo;

	/**
	 * Returns true at the first scan result whose SSID equals ssids, and false otherwise. The
	 * results come from getScanResults, not from waiting for the scan started just before.
	 */
	private boolean wifiIs(WifiManager manager, String ssids)
	{
		boolean isok;
		manager.startScan();
		List<ScanResult> list = manager.getScanResults();
		for(int i =0;i<list.size();i++)
		{
			if(list.get(i).SSID.equals(ssids))
			{
				isok =true;
				return isok;
			}
		}
		isok = false;
		return isok;
	}
	/**
	 * Stores the builder in `dialog`. Its only button dismisses the dialog.
	 */
	private void setupDialog(String mess) {
		dialog = new AlertDialog.Builder(getActivity());
		dialog.setMessage(mess);
		dialog.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		});
	}
	/**
	 * The warning text is turned into half-width characters by ToDBC and then cleaned by
	 * stringFilter before it is shown.
	 */
	private void ShowDialog(String s) {

		CustomDialog dialogExit = CustomDialog.showWarningDialog(getActivity(), stringFilter(ToDBC(s)));
		dialogExit.show();
	}
	/**
	 * 全角转半角
	 *
	 * @param input
	 *            String.
	 * @return 半角字符串.
	 */
	public static String ToDBC(String input) {
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			// 12288 is the ideographic space, which becomes the ASCII space 32.
			if (c[i] == 12288) {
				c[i] = (char) 32;
				continue;
			}
			// Full-width forms 65281 to 65374 shift down by 65248. For example, '！' (65281)
			// becomes 33, '!'.
			if (c[i] > 65280 && c[i] < 65375)
				c[i] = (char) (c[i] - 65248);
		}
		return new String(c);
	}
	public static String stringFilter(String str) {
		// 【 and 】 lie outside the full-width range ToDBC converts, so they are replaced here. The
		// ！ and ： replacements cover callers that skip ToDBC. 『 and 』 are then removed and the
		// result is trimmed.
		String str1 = str.replaceAll("【", "[").replaceAll("】", "]").replaceAll("！", "!").replaceAll("：", ":");// 替换中文标号
		String regEx = "[『』]"; // 清除掉特殊字符
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str1);
		return m.replaceAll("").trim();
	}
	/**
	 * Builds the configuration and adds the network on a worker thread, keeping the configuration
	 * in localWifiConfiguration. It reports no result; ConnectJudge's timer finds out through
	 * Util.isWifi whether the connection came up.
	 */
	public  void connectWifi(final String ssid,final String password)
	{
			try{
				 new Thread()
				 {
					 public void run() 
					 {
						 WifiAdmin dm_wiFiAdmin = WifiAdmin.getInstance(getActivity());
							localWifiConfiguration = dm_wiFiAdmin.createWifiInfo(ssid, password, 3, "wt");
							Log.e("Camera", "ssids=" + ssid);
							m_wiFiAdmin.addNetwork(localWifiConfiguration);
					 }
				 }.start();
				 
			}catch(Exception e)
			{
				e.printStackTrace();
			}
	}

	/**
	 * Reloads every Camera row and builds a new adapter over that same list object, so mList and
	 * the adapter's mData stay the same list. It is called after a delete and on mHandler message
	 * 3.
	 */
	public void getCamera() {
		try {
			mList = EvnotorApp.dbManager.selector(Camera.class).findAll();
			Log.i("===wifi===", mList.toString());
			camerasAdapter = new CameraAdapter(getActivity(), mList);
			lvCameras.setAdapter(camerasAdapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * onAttach re-runs updateDevices to refresh the USB state. onDettach clears the device list,
	 * marks the camera offline and cancels any open add or resolution dialog, but leaves isDevice
	 * and typeInput as they were.
	 */
	public final USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {

		@Override
		public void onAttach(UsbDevice device) {
			Util.ModeStyleToast(getActivity(), "onAttach");
			updateDevices();
		}

		@Override
		public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
			Util.ModeStyleToast(getActivity(), "onConnect");
		}

		@Override
		public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
			Util.ModeStyleToast(getActivity(), "onDisconnect");
		}

		@Override
		public void onDettach(UsbDevice device) {
			Util.ModeStyleToast(getActivity(), "onDettach");
			try {
				mUsbList.clear();
				CameraOnline = false;
				if (addCameraDialog != null && addCameraDialog.isShowing()) {
						addCameraDialog.cancel();
						mUsbList.clear();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onCancel() {
			Util.ModeStyleToast(getActivity(), "onCancel");
		}

	};

	/**
	 * Binds each Camera row to a name, a thumbnail and an edit icon. is_default 1 shows the arrow
	 * and is edited in the camera dialog. is_default 3 is drawn as the USB camera and edited in
	 * the resolution dialog.
	 */
	public class CameraAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private DialogListener editbackListener;
		private Context context;
		List<Camera> mData;

		public CameraAdapter(Context context, List<Camera> cameras) {
			this.context = context;
			this.mInflater = LayoutInflater.from(context);
			this.mData = cameras;
		}

		@Override
		public int getCount() {
			return this.mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		/**
		 * A single holder field shared by all getView calls. It is read back from the row tag
		 * before use, so a recycled row uses its own views.
		 */
		ViewHolder holder;

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			if (rowView == null) {
				rowView = mInflater.inflate(R.layout.cameras_list_item, null);
				holder = new ViewHolder();
				holder.camera_name = (TextView) rowView.findViewById(R.id.camera_name);
				holder.img_edit = (ImageView) rowView.findViewById(R.id.img_edit);
				holder.arrow = (ImageView) rowView.findViewById(R.id.arrow);
				rowView.setTag(holder);
			}
			Log.i("camera", mData.get(position).path);
			RectLayout rect = (RectLayout)rowView.findViewById(R.id.cameraimg);
			String path = mData.get(position).path;
			// A thumbnail is loaded only when the stored path is not empty.
			if (!"".equals(path)) {
				rect.setImageBitmap(Util.getBigImgFromCache(path));
			}
				holder = (ViewHolder) rowView.getTag();
				holder.camera_name.setText(mData.get(position).getName());
				if(mData.get(position).getIs_default() == 1)
				{
					holder.arrow.setVisibility(View.VISIBLE);
					holder.arrow.setImageResource(R.drawable.arrow_right);
				}
				else if(mData.get(position).getIs_default() == 3)
				{
					// USB rows first get the usbpic placeholder, which is replaced by the stored
					// image only when that file exists.
					rect.setImageDrawable(getResources().getDrawable(
	    					R.drawable.usbpic));
					File f = new File(path);
					if (f.exists()) {
						rect.setImageBitmap(Util.getImgFromCache(path));
					}
					else
					{
						rect.setImageDrawable(context.getResources().getDrawable(
								R.drawable.usbpic));
					}
				}
			
			holder.img_edit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// position is captured when the row is bound, so the icon edits the entry that
					// row was showing at that time.
					int pos = position;
					if(mData.get(pos).getIs_default() == 1)
					{
						int id = mData.get(pos).getId();
						addCameraDialog = CustomDialog.editCameraDialog(context, id,
								addCameraListener);
						addCameraDialog.show();
						Log.i("camera_id", id+"");
					}else if(mData.get(pos).getIs_default() == 3)
					{
						// mList and mData are the same list object, both set by getCamera, so
						// either one can be indexed by pos here.
						c =mList.get(pos);
						CustomDialog.path = c.path;
						if(CameraOnline)
						{
							addCameraDialog = CustomDialog.createResolutionDialog(context, deviceFilterLX.getmVendorId(), deviceFilterLX.getmProductId(),
									addCameraListener,CameraOnline);
						}
						else
						{
							addCameraDialog = CustomDialog.createResolutionDialog(context, 0, 0,
									addCameraListener,CameraOnline);
						}
						addCameraDialog.show();
					}
					
				}
			});

			return rowView;
		}
	}

	static class ViewHolder {
		TextView camera_name;
		ImageView img_edit,arrow;
	}

	/**
	 * A tap counter that toggles ModeStyle in setting_sp. A tap more than 2000 ms after the last
	 * one resets countTime to 5, and each quicker tap decrements it. Trace: six quick taps give 5,
	 * 4, 3, 2, 1, 0. The taps at 3, 2 and 1 show a countdown toast, and the tap at 0 flips the
	 * stored flag and resets the count to 5.
	 */
	public void testTime(Context context)
	{
		long currentTime = System.currentTimeMillis();
		ModeStyle = setting_sp.getBoolean("ModeStyle", false);
		if ((currentTime - exitTime) > 2000) {
			countTime = 5;
			exitTime = currentTime;
		} else {
			exitTime = currentTime;
			countTime--;
			if (countTime <= 3 && countTime > 0) {
				if(ModeStyle)
				{
				Toast.makeText(context, context.getString(R.string.DebugModeToast1) + countTime+context.getString(R.string.DebugModeColseToast), Toast.LENGTH_SHORT).show();
				}
				else
				{
				Toast.makeText(context, context.getString(R.string.DebugModeToast1) + countTime+context.getString(R.string.DebugModeOpenToast), Toast.LENGTH_SHORT).show();
				}
			} else if (countTime == 0) {
				if(ModeStyle)
				{
					Toast.makeText(context, context.getString(R.string.CloseDebugMode), Toast.LENGTH_SHORT).show();
					setting_sp.edit().putBoolean("ModeStyle", false).commit();
					countTime = 5;
				}
				else
				{
					Toast.makeText(context, context.getString(R.string.OpenDebugMode), Toast.LENGTH_SHORT).show();
					setting_sp.edit().putBoolean("ModeStyle", true).commit();
					countTime = 5;
				}
				
			}
		}
		
	}
	
	/**
	 * Time of the last testTime tap. Starting at 0 makes the first tap always reset the count.
	 */
	private long exitTime = 0;
	/**
	 * Main-thread handler for list and dialog events. Code 3, sent by addCameraListener, dismisses
	 * the add or edit dialog if it is still showing and reloads the list.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				camerasAdapter.notifyDataSetChanged();
				break;
			case 1:
				Toast.makeText(getActivity(), R.string.name_not_empty, Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(getActivity(), R.string.url_not_empty, Toast.LENGTH_SHORT).show();
				break;
			case 3:
				if (addCameraDialog.isShowing()) {
					addCameraDialog.dismiss();
				}
				getCamera();
				break;
			}
		}
	};
}
