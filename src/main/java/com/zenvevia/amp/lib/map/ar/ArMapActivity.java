/*
 * Screen that only hosts an ArMapFragment, which reads its settings from the intent.
 */
package com.zenvevia.amp.lib.map.ar;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * A screen that only hosts ArMapFragment; linkmapid and armaximumdistance come in on its intent.
 */
public class ArMapActivity extends AmpFragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new ArMapFragment());
	}
}
