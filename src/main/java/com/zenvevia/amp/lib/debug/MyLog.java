/*
 * Passes debug messages straight to android.util.Log.
 */
package com.zenvevia.amp.lib.debug;

import android.util.Log;

/**
 * Debug logging of the library.
 */
public class MyLog {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
