/*
 * Hosts a PostcardFragment in the base fragment activity and titles the screen with the intent's
 * "Name" extra.
 */
package com.zenvevia.amp.lib.postcard;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

public class PostcardActivity extends AmpFragmentActivity
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, new PostcardFragment());
		String title = getIntent().getStringExtra("Name");
		setTitle(title);
	}
	
}
