/*
 * Reports whether the device's active network is connected and, if so, whether it is Wi-Fi,
 * Ethernet or a mobile link of 3G class or better. Each public check goes through getNetworkInfo,
 * which turns both "no active network" and "active but not connected" into null, so every check
 * then returns false.
 */
package com.almera.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * What kind of network the device is connected to.
 */
public final class Connectivity {
	private Connectivity() {
	}

	/**
	 * Null when there is no active network or it is not yet connected, so callers need only one
	 * null test.
	 */
	private static NetworkInfo getNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return (info != null && info.isConnected()) ? info : null;
	}

	public static boolean isConnectedWifi(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isConnectedEthernet(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		return info != null && info.getType() == ConnectivityManager.TYPE_ETHERNET;
	}

	/** A mobile network of 3G speed or better. */
	public static boolean isConnectedFast(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return false;
		}
		// Only the 2G-class subtypes listed below and UNKNOWN count as slow; every other subtype
		// goes to default and counts as fast, including ones this list does not name.
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return false;
		default:
			return true;
		}
	}
}
