/*
 * Reads a raw resource into a String through FileService; a missing resource id is logged and
 * turns into null.
 */
package com.zenvevia.amp.lib.res;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.zenvevia.amp.lib.FileService;

/**
 * Helpers for reading resources.
 */
public class ResourceUtils {
	private static final String TAG = "ResourceUtils";

	/**
	 * Returns the text of a raw resource, or null when it cannot be read.
	 */
	public static String loadResToString(int resId, Context ctx) {
		try {
			// Only a missing id is caught here; other read failures are handled by FileService.
			return FileService.getStringForInputStream(ctx.getResources().openRawResource(resId));
		} catch (Resources.NotFoundException e) {
			Log.e(TAG, "no raw resource " + resId, e);
			return null;
		}
	}
}
