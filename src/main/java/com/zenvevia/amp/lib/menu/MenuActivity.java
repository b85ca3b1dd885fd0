/*
 * Hosts a new MenuFragment and exposes the "Id" extra, the item whose children are listed.
 */
package com.zenvevia.amp.lib.menu;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * A screen that only hosts MenuFragment: the children of the item in "Id" as a list.
 */
public class MenuActivity extends AmpFragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new MenuFragment());
	}

	/**
	 * The id of the item whose children are listed.
	 */
	public int getRootId() {
		// 0 when the intent carries no "Id" extra.
		return getIntent().getIntExtra("Id", 0);
	}
}
