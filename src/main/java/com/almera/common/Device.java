/*
 * Gives a random per-installation id, made on first use and stored in private preferences reached
 * through GlobalData, and the first non-loopback address of the wanted IP family found on the
 * network interfaces.
 */
package com.almera.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.almera.model.global.GlobalData;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.UUID;

/**
 * The identity of this installation and its address.
 */
public final class Device {
	private static final String PREFS = "ALMERA_DEVICE";

	private Device() {
	}

	/** An id made once for this installation and kept in its preferences. */
	public static synchronized String getAppId() {
		// The method is synchronized so two first calls on different threads cannot each make and
		// store a different id.
		SharedPreferences prefs = GlobalData.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString("APP_ID", null);
		if (id == null) {
			// 32 hex digits: a random UUID with its hyphens taken out.
			id = UUID.randomUUID().toString().replace("-", "");
			// commit writes synchronously, so the id is stored before it is returned.
			prefs.edit().putString("APP_ID", id).commit();
		}
		return id;
	}

	/** The first address of a non-loopback interface, IPv4 or IPv6; empty when there is none. */
	public static String getIPAddress(boolean useIPv4) {
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
					// With useIPv4 false, any address that is not IPv4 passes, so in practice an
					// IPv6 one; the first match in interface order wins.
					if (!addr.isLoopbackAddress() && (addr instanceof Inet4Address) == useIPv4) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (Exception ex) {
			// Any failure while listing interfaces is printed and ends in the empty result below.
			ex.printStackTrace();
		}
		return "";
	}
}
