/*
 * Hosts a CalendarFragment through the base fragment activity and answers the search key with an
 * alert saying search is unavailable. Returning false signals that no search was started.
 */
package com.zenvevia.amp.lib.schedule;

import android.os.Bundle;

import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragmentActivity;

public class CalendarActivity extends AmpFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new CalendarFragment());
	}
	
	@Override
	public boolean onSearchRequested() {
		AlertService.presentAlert(this, this.getString(R.string.search_unavailable_title), this.getString(R.string.search_unavailable_text));
		return false;
	}	
}
