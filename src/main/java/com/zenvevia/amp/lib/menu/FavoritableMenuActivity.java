/*
 * Fills the screen with a new FavoritableMenuFragment, handing it to the shared start-up of
 * AmpFragmentActivity.
 */
package com.zenvevia.amp.lib.menu;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * A screen that only hosts FavoritableMenuFragment: the children of the item in "Id", switchable to the favorites.
 */
public class FavoritableMenuActivity extends AmpFragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new FavoritableMenuFragment());
	}
}
