/*
 * Hosts a MyScheduleFragment as the only content, passing it to the base activity's two-argument
 * onCreate.
 */
package com.zenvevia.amp.lib.schedule;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

public class MyScheduleActivity extends AmpFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new MyScheduleFragment());
	}
}
