/*
 * Fills the screen with a new KeywordGroupFragment, handing it to the shared start-up of
 * AmpFragmentActivity.
 */
package com.zenvevia.amp.lib.menu;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * A screen that only hosts KeywordGroupFragment: the items carrying the keywords of the item in "Id".
 */
public class KeywordGroupActivity extends AmpFragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new KeywordGroupFragment());
	}
}
