/*
 * Reads device identifiers through LibraryApplication.context, so that context must be set before
 * getDeviceId is called.
 */
package com.zenvevia.amp.lib.device;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zenvevia.amp.lib.LibraryApplication;

/**
 * Information about the device.
 */
public class DeviceInfo {
	private static final String TAG = "DeviceInfo";

	/**
	 * The telephony device id where the app may read it, otherwise the Android id.
	 */
	public static String getDeviceId() {
		Context ctx = LibraryApplication.context;
		String id = null;
		try {
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				id = tm.getDeviceId();
			}
		} catch (SecurityException e) {
			Log.d(TAG, "no access to the telephony device id");
		}
		// A missing TelephonyManager, a SecurityException and a null device id all lead to this
		// same fallback.
		if (id == null) {
			id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return id;
	}
}
