/*
 * Copies every extra of its own intent into a LoadingActivity intent and finishes at once, so it
 * never sets a layout and does not stay in the back stack.
 */
package com.zenvevia.amp.lib.c2dm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zenvevia.amp.lib.LoadingActivity;

/**
 * Opened from a push notification: starts the app through LoadingActivity with the notification's
 * extras (ItemIdToLoad), so the home screen opens the pushed item.
 */
public class NotificationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, LoadingActivity.class);
		intent.putExtras(getIntent());
		startActivity(intent);
		finish();
	}
}
