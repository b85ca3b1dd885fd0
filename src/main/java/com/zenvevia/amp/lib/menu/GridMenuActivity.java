/*
 * Fills the screen with a new GridMenuFragment, handing it to the shared start-up of
 * AmpFragmentActivity.
 */
package com.zenvevia.amp.lib.menu;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * A screen that only hosts GridMenuFragment: the children of the item in "Id" as a grid of pictures.
 */
public class GridMenuActivity extends AmpFragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new GridMenuFragment());
	}
}
