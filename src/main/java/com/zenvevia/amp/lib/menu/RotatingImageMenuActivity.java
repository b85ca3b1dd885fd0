/*
 * Fills the screen with a new RotatingImageMenuFragment, handing it to the shared start-up of
 * AmpFragmentActivity.
 */
package com.zenvevia.amp.lib.menu;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * A screen that only hosts RotatingImageMenuFragment: rotating pictures above the children of the item in "Id".
 */
public class RotatingImageMenuActivity extends AmpFragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new RotatingImageMenuFragment());
	}
}
