/*
 * Reports a network only when the system has an active network that says it is connected; a
 * missing ConnectivityManager or no active network gives false.
 */
package com.zenvevia.amp.lib.connect;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenvevia.amp.lib.LibraryApplication;

/**
 * Tells whether the device has a network connection.
 */
public class ConnectivityService {

	public static boolean networkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) LibraryApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
