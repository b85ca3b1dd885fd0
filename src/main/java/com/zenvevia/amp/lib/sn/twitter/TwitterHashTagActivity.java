/*
 * Hosts a TwitterHashTagFragment as the only content, passing it to the base activity's
 * two-argument onCreate.
 */
package com.zenvevia.amp.lib.sn.twitter;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

public class TwitterHashTagActivity extends AmpFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new TwitterHashTagFragment());
	}
}
