/*
 * Hosts a new LocalRssMenuFragment inside the shared fragment activity base, which also receives
 * the saved state.
 */
package com.zenvevia.amp.lib.rss;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Lists the articles of the feed in the "Content" extra in a LocalRssMenuFragment.
 */
public class LocalRssMenuActivity extends AmpFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new LocalRssMenuFragment());
	}
}
