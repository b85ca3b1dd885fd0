/*
 * Member login and the member card, run against the local ContentServer, which is started before
 * and stopped after every test. logIn opens a loginscreen item through the navigation manager,
 * types the member id and last four digits, and clicks login. It then polls until the activity is
 * finishing, which happens whether the login is accepted or refused. The server accepts "1234"
 * with "6789" as role 1, and refuses "0000" with an "Invalid Login" dialog. Robolectric's
 * Conscrypt provider is turned off for this class.
 */
package com.zenvevia.amp.lib.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.CoreContent;
import com.zenvevia.amp.standin.ContentServer;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import roboguice.RoboGuice;

/** Member login against the customer auth service of the stand-in server, and the member card. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ShellLoginTest {
	private ContentServer server;

	@Before
	public void emptyDatabase() {
		CoreContent.emptyDatabase();
	}

	@Before
	public void startServer() throws Exception {
		server = CoreContent.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
		RoboGuice.util.reset();
	}

	private static LoginActivity logIn(String memberId, String last4) throws Exception {
		CoreContent.item(7600, "Members", "loginscreen", "", -1, 0);
		Intent intent = Factory.getNavigationManager().getIntentForItem(7600);
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		// The activity is fully set up before the fields are typed, so its views exist.
		final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		((EditText) activity.findViewById(R.id.member_id)).setText(memberId);
		((EditText) activity.findViewById(R.id.last4_ssn)).setText(last4);
		activity.findViewById(R.id.login_button).performClick();
		// The wrong-digits test also goes through here, so a refused login must finish the
		// activity as well.
		assertTrue("the login finishes", CoreContent.waitFor(new CoreContent.Condition() {
			public boolean holds() {
				return activity.isFinishing();
			}
		}));
		return activity;
	}

	@Test
	public void memberLogsInAndSeesTheCard() throws Exception {
		LoginActivity activity = logIn("1234", "6789");
		assertTrue(Credentials.isLoggedIn(activity));
		// A successful login stores role 1 for this member.
		assertEquals(1, Credentials.getLoggedInRole(activity));

		CoreContent.item(7601, "Card", "membercard", "", -1, 0);
		// The card is expected to show the memberyeartext property and the logged-in member id.
		CoreContent.iep(7601, "memberyeartext", "Member 2026");
		Intent card = Factory.getNavigationManager().getIntentForItem(7601);
		assertEquals(MemberCardActivity.class.getName(), card.getComponent().getClassName());
		MemberCardActivity shown = Robolectric.buildActivity(MemberCardActivity.class, card).setup().get();
		assertEquals("Member 2026", ((TextView) shown.findViewById(R.id.member_card_year)).getText().toString());
		assertEquals("1234", ((TextView) shown.findViewById(R.id.member_card_member_id)).getText().toString());
	}

	@Test
	public void wrongDigitsAreRefused() throws Exception {
		LoginActivity activity = logIn("1234", "0000");
		assertFalse(Credentials.isLoggedIn(activity));
		// The refusal is read from the most recent alert dialog.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Invalid Login", shadowOf(alert).getTitle().toString());
	}
}
