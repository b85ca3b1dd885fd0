/*
 * Hosts a PhotoShareFragment by passing it, with the saved state, to the AbstractPhotoActivity
 * base onCreate.
 */
package com.zenvevia.amp.lib.photoshare;

import android.os.Bundle;

public class PhotoShareActivity extends AbstractPhotoActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new PhotoShareFragment());
	}

}
