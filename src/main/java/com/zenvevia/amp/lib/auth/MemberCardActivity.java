/*
 * Fills the member card layout from the launching intent (an optional title and the year text) and
 * from Credentials. It shows the stored member id when the member is logged in and a not-logged-in
 * message otherwise.
 */
package com.zenvevia.amp.lib.auth;

import android.os.Bundle;
import android.widget.TextView;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AMPActivity;
import com.zenvevia.amp.lib.nav.NavigationManagerImpl;

/**
 * Shows the member card of the logged-in member: the card's year text and the member id.
 */
public class MemberCardActivity extends AMPActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.member_card);
		String title = getIntent().getStringExtra("Name");
		if (title != null) {
			setTitle(title);
		}
		TextView year = (TextView) findViewById(R.id.member_card_year);
		year.setText(getIntent().getStringExtra(NavigationManagerImpl.IEP_MEMBER_CARD_YEAR_TEXT));

		TextView memberId = (TextView) findViewById(R.id.member_card_member_id);
		// Being logged in depends on the stored user name, so a member id kept by "remember me" is
		// not shown after logout.
		if (Credentials.isLoggedIn(this)) {
			memberId.setText(Credentials.getMemberId(this));
		} else {
			memberId.setText(R.string.member_card_not_logged_in);
		}
	}
}
