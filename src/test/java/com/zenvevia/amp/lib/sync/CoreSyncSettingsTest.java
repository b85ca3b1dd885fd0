/*
 * Checks SyncSettingsActivity and SyncNowHelper against shared preferences, the content tables and
 * the dialogs they raise. The first test stores a last sync time in LAUNCH_PREFS before the screen
 * is built. It then changes the launch switch and the days spinner and expects both saved once the
 * activity pauses. The other tests press dialog buttons through CoreContent helpers and inspect
 * the activities' result code, finishing state and started intents. removeRows clears the seeded
 * items after each test.
 */
package com.zenvevia.amp.lib.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvevia.amp.lib.CoreContent;
import com.zenvevia.amp.lib.LoadingActivity;
import com.zenvevia.amp.lib.R;

/** Sync settings, restore content, and sync now. */
@RunWith(RobolectricTestRunner.class)
public class CoreSyncSettingsTest {

	@After
	public void removeRows() {
		CoreContent.removeRows();
	}

	@Test
	public void settingsAreSavedWhenTheScreenPauses() {
		// A plain activity is used only to reach the app's preferences before SyncSettingsActivity
		// exists.
		Robolectric.buildActivity(Activity.class).get().getSharedPreferences(LoadingActivity.LAUNCH_PREFS, 0).edit()
				.putLong(LoadingActivity.LAST_SYNC_TIME, 1700000000000L).commit();
		ActivityController<SyncSettingsActivity> controller = Robolectric.buildActivity(SyncSettingsActivity.class).setup();
		SyncSettingsActivity screen = controller.get();
		String lastSync = ((TextView) screen.findViewById(R.id.last_sync)).getText().toString();
		// The label must begin with the last_sync string and show the stored time as a date.
		assertTrue(lastSync, lastSync.startsWith(screen.getString(R.string.last_sync)) && lastSync.contains("2023"));

		CompoundButton syncSwitch = (CompoundButton) screen.findViewById(R.id.sync_launch_switch);
		assertTrue(syncSwitch.isChecked());
		syncSwitch.setChecked(false);
		Spinner days = (Spinner) screen.findViewById(R.id.event_sync_spinner);
		// 30 days is the default (event_days_to_cache)
		assertEquals("30", days.getSelectedItem());
		// Picks the second-to-last spinner entry, which the test expects to be saved as -30.
		days.setSelection(days.getCount() - 2);
		// Runs the spinner's posted selection callback before the pause.
		shadowOf(Looper.getMainLooper()).idle();
		// The preferences are read only after pause, which is when the screen is expected to have
		// saved them.
		controller.pause();

		SharedPreferences prefs = screen.getSharedPreferences(LoadingActivity.LAUNCH_PREFS, 0);
		assertFalse(prefs.getBoolean(LoadingActivity.SYNC_LAUNCH_PREF, true));
		assertEquals(-30, prefs.getInt("NumDaysToCache", 0));
	}

	@Test
	public void restoreRemovesTheContentAndAsksForAReload() {
		CoreContent.item(86400, "Home", "menu", 86000, 1);
		CoreContent.item(86401, "News", "page", 86400, 1);
		SyncSettingsActivity screen = Robolectric.buildActivity(SyncSettingsActivity.class).setup().get();
		screen.findViewById(R.id.restore_content_button).performClick();
		// Confirming empties Item and ItemSubItem, sets result code 100 and finishes the screen.
		CoreContent.press(CoreContent.latestDialog(), DialogInterface.BUTTON_POSITIVE);

		assertEquals(0, CoreContent.count("Item"));
		assertEquals(0, CoreContent.count("ItemSubItem"));
		assertEquals(100, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void syncNowRestartsTheLoadingScreenWithForceSync() {
		Activity home = Robolectric.buildActivity(Activity.class).setup().get();
		SyncNowHelper.showSyncAlert(home);
		// The negative button cancels, so no activity is started.
		CoreContent.press(CoreContent.latestDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(home).getNextStartedActivity());

		SyncNowHelper.showSyncProblemAlert(home);
		assertEquals(home.getString(R.string.sync_problem_message), CoreContent.message(CoreContent.latestDialog()));
		// The positive button starts LoadingActivity with FORCE_SYNC_EXTRA set and finishes the
		// calling activity.
		CoreContent.press(CoreContent.latestDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent loading = shadowOf(home).getNextStartedActivity();
		assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
		assertTrue(loading.getBooleanExtra(LoadingActivity.FORCE_SYNC_EXTRA, false));
		assertTrue(home.isFinishing());
	}
}
