/*
 * Upload screen started by PhotoShareFragment with the image URI and auth token; it hosts an
 * UploadToFlickrFragment through the base activity's onCreate.
 */
package com.zenvevia.amp.lib.photoshare;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

public class UploadToFlickrActivity extends AmpFragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new UploadToFlickrFragment());
	}
}
