/*
 * Stores int values in a named SharedPreferences file; the in-memory copy updates at once and the
 * write to disk finishes in the background.
 */
package com.zenvevia.amp.lib.util;

import android.content.SharedPreferences;
import android.util.Log;

import com.zenvevia.amp.lib.LibraryApplication;

/**
 * Writes values to a preferences file without waiting for the disk.
 */
public class AsyncPreferenceUtil {

	private static final String TAG = "AsyncPreferenceUtil";

	private final String prefsName;

	public AsyncPreferenceUtil(String prefsName) {
		this.prefsName = prefsName;
	}

	public void saveValue(String key, int value) {
		Log.d(TAG, "saving " + key + " in " + prefsName);
		// Mode 0 is MODE_PRIVATE; needs LibraryApplication.context to be set before the first
		// save.
		SharedPreferences prefs = LibraryApplication.context.getSharedPreferences(prefsName, 0);
		// apply() returns before the disk write, unlike commit(), so it can be called on the UI
		// thread; a failed write is not reported back.
		prefs.edit().putInt(key, value).apply();
	}
}
