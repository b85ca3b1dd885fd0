/*
 * Robolectric tests of the score card. A scorecard item opens ScoringMenuActivity. A child clicked
 * through the navigation manager opens ScoringPageActivity, which receives the card intent's
 * ScoreTotal extra and the page's Id; an external url child instead opens a view intent. Started
 * activities are polled for, because the click may start them later. RegisterUser's dialog stores
 * the name and e-mail in the app's preferences and calls the listener, and it is not shown again
 * once those values are stored.
 */
package com.zenvevia.amp.lib.score;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.CoreContent;
import com.zenvevia.amp.lib.item.ItemManager;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import roboguice.RoboGuice;

/** A score card opens as a menu whose pages keep the score extras; registration is asked once. */
@RunWith(RobolectricTestRunner.class)
public class SocialScoreTest {

	@After
	public void reset() {
		RoboGuice.util.reset();
	}

	@Test
	public void scoreCardPagesCarryTheScore() throws Exception {
		CoreContent.item(9600, "Golf Card", "scorecard", "<p>" + "Golf Card" + "</p>", 0, 1);
		CoreContent.item(9601, "Hole 1", "page", "<p>" + "Hole 1" + "</p>", 9600, 1);
		Intent intent = Factory.getNavigationManager().getIntentForItem(9600);
		assertEquals(ScoringMenuActivity.class.getName(), intent.getComponent().getClassName());
		// Set on the card's own intent before the card is built, so the page can only get 5 if the
		// card passes it on.
		intent.putExtra("ScoreTotal", 5);
		final Activity card = Robolectric.buildActivity(ScoringMenuActivity.class, intent).setup().get();

		// Position 0 and the page item are passed as if the page row had been tapped on the card.
		Factory.getNavigationManager().handleItemClickAndLoadActivity(card, 0, ItemManager.getItemForId(9601));
		final Intent[] started = new Intent[1];
		assertTrue(CoreContent.waitFor(new CoreContent.Condition() {
			public boolean holds() {
				started[0] = shadowOf(card).getNextStartedActivity();
				return started[0] != null;
			}
		}));
		Intent page = started[0];
		assertEquals(ScoringPageActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(5, page.getIntExtra("ScoreTotal", 0));
		assertEquals(9601, page.getIntExtra("Id", 0));
	}

	@Test
	public void scoreCardOpensAnExternalLink() throws Exception {
		CoreContent.item(9617, "Golf Card", "scorecard", "<p>Golf Card</p>", 0, 1);
		CoreContent.item(9618, "Rules", "url", "http://localhost/rules", 9617, 1);
		// externalurl true makes the link leave the app: the started intent is ACTION_VIEW with
		// the URL as data, not an in-app page.
		CoreContent.iep(9618, "externalurl", "true");
		Intent intent = Factory.getNavigationManager().getIntentForItem(9617);
		final Activity card = Robolectric.buildActivity(ScoringMenuActivity.class, intent).setup().get();

		Factory.getNavigationManager().handleItemClickAndLoadActivity(card, 0, ItemManager.getItemForId(9618));
		final Intent[] started = new Intent[1];
		assertTrue(CoreContent.waitFor(new CoreContent.Condition() {
			public boolean holds() {
				started[0] = shadowOf(card).getNextStartedActivity();
				return started[0] != null;
			}
		}));
		assertEquals(Intent.ACTION_VIEW, started[0].getAction());
		assertEquals("http://localhost/rules", started[0].getDataString());
	}

	@Test
	public void registrationIsAskedOnceAndKept() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		final boolean[] registered = new boolean[1];
		RegisterUser.onRegisteredListener listener = new RegisterUser.onRegisteredListener() {
			public void onRegistered(Activity a) {
				registered[0] = true;
			}
		};
		// The field list Name, Email yields two text fields in that order, which are filled below.
		new RegisterUser().showRegistrationDialog("Name, Email", act, listener);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
		((EditText) fields.getChildAt(0)).setText("Ann");
		((EditText) fields.getChildAt(1)).setText("ann@example.com");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted to the main thread after the click, so the listener and the saved
		// preferences can be checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(registered[0]);
		SharedPreferences prefs = act.getSharedPreferences(act.getString(R.string.prefs_file_name), Context.MODE_PRIVATE);
		assertEquals("Ann", prefs.getString("ScoreCardName", null));
		assertEquals("ann@example.com", prefs.getString("ScoreCardEmail", null));

		// Clears the last dialog, so a null result below means the second call showed no dialog.
		ShadowAlertDialog.reset();
		new RegisterUser().showRegistrationDialog("Name, Email", act, listener);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
