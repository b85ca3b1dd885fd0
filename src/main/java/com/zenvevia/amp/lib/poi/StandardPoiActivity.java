/*
 * Fills the screen with a new StandardPoiFragment through the shared start-up of
 * AmpFragmentActivity.
 */
package com.zenvevia.amp.lib.poi;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Shows a point of interest in a StandardPoiFragment.
 */
public class StandardPoiActivity extends AmpFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new StandardPoiFragment());
	}
}
