/*
 * Fills the screen with a new ImageMenuFragment, handing it to the shared start-up of
 * AmpFragmentActivity.
 */
package com.zenvevia.amp.lib.menu;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * A screen that only hosts ImageMenuFragment: the children of the item in "Id" above the home pictures.
 */
public class ImageMenuActivity extends AmpFragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new ImageMenuFragment());
	}
}
