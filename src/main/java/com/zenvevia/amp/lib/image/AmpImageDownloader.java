/*
 * Acts in the image loader's network step: it first asks ImageFinder.getLocalFile for a saved copy
 * and only otherwise defers to the base downloader. When the extra is an ImageParams, it is used
 * only for logging.
 */
package com.zenvevia.amp.lib.image;

import android.content.Context;
import android.util.Log;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image downloader of the image loader. An image that was already saved on the device (under its
 * file name, see ImageFinder) is read from there; anything else comes over the network.
 */
public class AmpImageDownloader extends BaseImageDownloader {

	private static final String TAG = "AmpImageDownloader";

	public AmpImageDownloader(Context context) {
		super(context);
	}

	@Override
	protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
		// A null name means only the name derived from the url is checked.
		File local = ImageFinder.getLocalFile(null, imageUri);
		if (local != null) {
			Log.d(TAG, "using saved copy of " + imageUri);
			return new FileInputStream(local);
		}
		if (extra instanceof ImageParams) {
			Log.d(TAG, "loading " + imageUri + " for width " + ((ImageParams) extra).getWidth());
		}
		// The base class does the actual network fetch.
		return super.getStreamFromNetwork(imageUri, extra);
	}
}
