/*
 * Shows FriendFinderFragment inside the base fragment activity, passing it a new fragment instance
 * on every create.
 */
package com.zenvevia.amp.lib.ff;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

public class FriendFinderActivity extends AmpFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new FriendFinderFragment());
	}
}
