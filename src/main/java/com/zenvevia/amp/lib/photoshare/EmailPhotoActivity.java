/*
 * Hosts an EmailPhotoFragment through the AbstractPhotoActivity base and answers the search key
 * with an alert instead of a search.
 */
package com.zenvevia.amp.lib.photoshare;

import android.os.Bundle;

import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.R;

public class EmailPhotoActivity extends AbstractPhotoActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new EmailPhotoFragment());
	}

	@Override
	public boolean onSearchRequested() {
		AlertService.presentAlert(this, getString(R.string.search_unavailable_title), getString(R.string.search_unavailable_text));
		// Returning false reports that no search was started.
		return false;
	}

}
