/*
 * Copies a stream into memory in 8 KB chunks and decodes the bytes as UTF-8 only once all of them
 * are collected, so a multi-byte character split between chunks is still decoded correctly.
 */
package com.zenvevia.amp.lib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import android.util.Log;

/**
 * Helpers for reading files and streams.
 */
public class FileService {
	private static final String TAG = "FileService";

	/**
	 * Reads the whole stream as UTF-8 text and closes it. Returns null for a null stream or when
	 * the stream cannot be read.
	 */
	public static String getStringForInputStream(InputStream is) {
		if (is == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = is.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			Log.e(TAG, "could not read the stream", e);
			return null;
		} finally {
			// The stream is closed on success and on failure alike; an error while closing is only
			// logged and never replaces the result.
			try {
				is.close();
			} catch (IOException e) {
				Log.d(TAG, "could not close the stream");
			}
		}
	}
}
