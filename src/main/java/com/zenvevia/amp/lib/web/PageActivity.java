/*
 * Hosts a PageFragment in the common fragment activity to show an HTML page item.
 */
package com.zenvevia.amp.lib.web;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Shows an html page item in a PageFragment.
 */
public class PageActivity extends AmpFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new PageFragment());
	}
}
