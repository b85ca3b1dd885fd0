/*
 * Passes a new SettingsFragment straight to the two-argument onCreate, so no fragment is looked up
 * from an Item extra; the title, arguments and menu still come from the intent.
 */
package com.zenvevia.amp.lib;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Screen of the "settings" item type: the settings and about rows (sync now, sync settings,
 * version, feedback) that the app domain settings switch on.
 */
public class SettingsActivity extends AmpFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new SettingsFragment());
	}
}
