/*
 * Screen that only hosts a NearestLocationFragment, which shows the list.
 */
package com.zenvevia.amp.lib.locations;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Hosts the list of the locations nearest to the current position.
 */
public class NearestLocationActivity extends AmpFragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new NearestLocationFragment());
	}
}
