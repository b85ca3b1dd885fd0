/*
 * Screen that only hosts a StaticMapFragment, which reads the map item's Id from the intent.
 */
package com.zenvevia.amp.lib.map;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * A screen that only hosts StaticMapFragment; the map item's Id comes in on its intent.
 */
public class StaticMapActivity extends AmpFragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new StaticMapFragment());
	}
}
