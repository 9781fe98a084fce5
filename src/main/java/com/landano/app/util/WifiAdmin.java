/*
 * Builds a WifiConfiguration from an SSID and password and hands it to the system's WifiManager to
 * join. getInstance creates the single instance on first use, createWifiInfo builds the
 * configuration, and addNetwork registers and enables it.
 */
package com.landano.app.util;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * Joins Wi-Fi networks through the WifiManager; one instance per process.
 */
public class WifiAdmin {
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static WifiAdmin instance;
	private WifiManager mWifiManager;

	private WifiAdmin(Context context) {
		// The application context is used so the singleton does not hold on to whichever Activity
		// asked first.
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * synchronized so two threads cannot both create an instance. Only the first caller's context
	 * is used; later ones are ignored.
	 */
	public static synchronized WifiAdmin getInstance(Context context) {
		if (instance == null) {
			instance = new WifiAdmin(context);
		}
		return instance;
	}

	/**
	 * Builds the configuration of a network: type 1 open, 2 WEP, 3 WPA.
	 */
	public WifiConfiguration createWifiInfo(String ssid, String password, int type, String tag) {
		WifiConfiguration config = new WifiConfiguration();
		// WifiConfiguration expects a text SSID wrapped in double quotes, so ssid cam1 becomes
		// "cam1" with the quotes included.
		config.SSID = "\"" + ssid + "\"";
		// Any type other than 1, 2 or 3 returns a configuration with only the SSID set.
		if (type == 1) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else if (type == 2) {
			// Slot 0 holds the key as quoted text, and both open and shared authentication are
			// allowed so the access point can use either.
			config.wepKeys[0] = "\"" + password + "\"";
			config.wepTxKeyIndex = 0;
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else if (type == 3) {
			// A quoted preSharedKey is read as a passphrase rather than a hex key.
			config.preSharedKey = "\"" + password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		}
		return config;
	}

	/**
	 * Adds the network and enables it, so the phone joins it.
	 */
	public boolean addNetwork(WifiConfiguration config) {
		// addNetwork returns -1 when the system rejects the configuration.
		int netId = mWifiManager.addNetwork(config);
		// Enabling with true also disables the other saved networks, which makes the phone connect
		// to this one. The enable step is skipped when adding failed.
		return netId != -1 && mWifiManager.enableNetwork(netId, true);
	}
}
