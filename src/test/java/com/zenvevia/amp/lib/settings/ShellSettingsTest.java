/*
 * Robolectric tests of the settings screen built for a settings item. openSettings enables the
 * screen with its sync settings and version info, opens the item's SettingsActivity, and waits
 * until the fragment has its adapter. One test follows the version row to VersionActivity. The
 * other follows the sync settings row and feeds back the clear-data result, which must start
 * LoadingActivity with ResetDatabase and finish the settings screen.
 */
package com.zenvevia.amp.lib.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LoadingActivity;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.SettingsActivity;
import com.zenvevia.amp.lib.SettingsFragment;
import com.zenvevia.amp.lib.CoreContent;
import com.zenvevia.amp.lib.sync.SyncSettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import roboguice.RoboGuice;

/** The settings screen (settings item type), the version screen and the data reset. */
@RunWith(RobolectricTestRunner.class)
public class ShellSettingsTest {

	@Before
	public void emptyDatabase() {
		// Each test starts from an empty database, so only the items written here exist.
		CoreContent.emptyDatabase();
	}

	@After
	public void resetInjector() {
		RoboGuice.util.reset();
	}

	private static SettingsActivity openSettings() throws Exception {
		// Together these settings produce the list checked below: the screen itself, the sync
		// settings row, and the version row under the about header.
		CoreContent.setting("AppSettingsScreenEnabled", "true");
		CoreContent.setting("IncludeSyncSettings", "true");
		CoreContent.setting("IncludeVersionInfo", "true");
		CoreContent.item(7300, "Settings", "settings", "", -1, 0);
		Intent intent = Factory.getNavigationManager().getIntentForItem(7300);
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		assertTrue(CoreContent.waitFor(new CoreContent.Condition() {
			public boolean holds() {
				SettingsFragment f = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
				return f.getListAdapter() != null;
			}
		}));
		return activity;
	}

	@Test
	public void settingsScreenOpensTheVersionScreen() throws Exception {
		SettingsActivity activity = openSettings();
		SettingsFragment fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		ListView list = fragment.getListView();
		ListAdapter adapter = list.getAdapter();
		// settings header, sync settings, about header, version
		assertEquals(4, adapter.getCount());
		// Position 3 is the version row, in the order given by the comment above.
		list.performItemClick(null, 3, 3);
		Intent version = shadowOf(activity).getNextStartedActivity();
		assertEquals(VersionActivity.class.getName(), version.getComponent().getClassName());

		VersionActivity shown = Robolectric.buildActivity(VersionActivity.class, version).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView rows = (ListView) shown.findViewById(android.R.id.list);
		// The first row of the version screen holds a version string containing 1.0.
		assertTrue(rows.getAdapter().getItem(0).toString().contains("1.0"));
	}

	@Test
	public void clearedDataIsLoadedAgain() throws Exception {
		SettingsActivity activity = openSettings();
		SettingsFragment fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// Position 1 is the sync settings row.
		fragment.getListView().performItemClick(null, 1, 1);
		Intent syncSettings = shadowOf(activity).getNextStartedActivity();
		assertEquals(SyncSettingsActivity.class.getName(), syncSettings.getComponent().getClassName());

		// the sync settings screen deleted the data
		shadowOf(activity).receiveResult(syncSettings, MainActivity.RESULT_CLEAR_DATA, null);
		Intent reload = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoadingActivity.class.getName(), reload.getComponent().getClassName());
		assertTrue(reload.getBooleanExtra("ResetDatabase", false));
		// The settings screen finishes itself after starting the reload.
		assertTrue(activity.isFinishing());
	}
}
