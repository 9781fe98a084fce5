// Small working replacement for the USBMonitor of the UVC camera library (not served by any
// registry here), over android.hardware.usb: it lists the attached devices that match a filter,
// turns USB attach and detach broadcasts into onAttach and onDettach while registered, and asks
// the UsbManager for permission, answering onConnect or onCancel.
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public final class USBMonitor {
	private static final String ACTION_USB_PERMISSION = "com.serenegiant.USB_PERMISSION";

	private final Context mContext;
	private final UsbManager mUsbManager;
	private final OnDeviceConnectListener mListener;
	private final List<DeviceFilter> mDeviceFilters = new ArrayList<DeviceFilter>();
	private boolean registered;

	public interface OnDeviceConnectListener {
		void onAttach(UsbDevice device);

		void onDettach(UsbDevice device);

		void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

		void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

		void onCancel();
	}

	/** The device that a connection was granted for. */
	public static final class UsbControlBlock {
		private final UsbDevice mDevice;

		/**
		 * Here the block only keeps the device. The library's control block opens a
		 * UsbDeviceConnection to it, which this stub never does.
		 */
		UsbControlBlock(UsbDevice device) {
			mDevice = device;
		}

		public UsbDevice getDevice() {
			return mDevice;
		}
	}

	public USBMonitor(Context context, OnDeviceConnectListener listener) {
		mContext = context;
		mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		mListener = listener;
	}

	public void setDeviceFilter(List<DeviceFilter> filters) {
		mDeviceFilters.clear();
		mDeviceFilters.addAll(filters);
	}

	public List<UsbDevice> getDeviceList(DeviceFilter filter) {
		List<UsbDevice> devices = new ArrayList<UsbDevice>();
		for (UsbDevice device : mUsbManager.getDeviceList().values()) {
			if (filter == null || filter.matches(device)) {
				devices.add(device);
			}
		}
		return devices;
	}

	public synchronized void register() {
		if (!registered) {
			IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			mContext.registerReceiver(mUsbReceiver, filter);
			registered = true;
		}
	}

	public synchronized void unregister() {
		if (registered) {
			mContext.unregisterReceiver(mUsbReceiver);
			registered = false;
		}
	}

	/** onConnect at once when permission is held; else the UsbManager asks and its answer decides. */
	public void requestPermission(UsbDevice device) {
		if (mUsbManager.hasPermission(device)) {
			mListener.onConnect(device, new UsbControlBlock(device), true);
		} else {
			register();
			Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
			mUsbManager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_MUTABLE));
		}
	}

	public void destroy() {
		unregister();
	}

	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				if (device != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
					mListener.onConnect(device, new UsbControlBlock(device), true);
				} else {
					mListener.onCancel();
				}
			} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				mListener.onAttach(device);
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				// This stub never calls onDisconnect, whereas the library's monitor reports it
				// when a connected device's control block is closed.
				mListener.onDettach(device);
			}
		}
	};
}
