/*
 * Tests MainLegacyTabsActivity, the home that hosts one activity per tab through a
 * LocalActivityManager. A pushed item id with HandlePush selects the matching tab, and the header
 * item gets no tab. After setup, a RecordingManager is swapped into the activity by reflection, so
 * a full pause-to-resume cycle shows which lifecycle calls the home forwards to its tab
 * activities. It also shows that the push is not handled again.
 */
package com.zenvevia.amp.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import roboguice.RoboGuice;

/** The legacy home: one activity tab per item (headers left out), a pushed item, the tab activities' lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class ShellLegacyTabsTest {

	@Before
	public void emptyDatabase() {
		CoreContent.emptyDatabase();
	}

	@After
	public void resetInjector() {
		RoboGuice.util.reset();
	}

	/** Records the lifecycle calls the home passes on to its tab activities. */
	private static class RecordingManager extends LocalActivityManager {
		/**
		 * Calls in the order they arrive. Each override records first and then delegates, so the
		 * real manager still drives the tab activities.
		 */
		final List<String> calls = new ArrayList<String>();

		RecordingManager(Activity parent) {
			// singleMode false lets the manager keep several tab activities alive at once, as a
			// tab host needs.
			super(parent, false);
		}

		@Override
		public void dispatchResume() {
			calls.add("resume");
			super.dispatchResume();
		}

		@Override
		public void dispatchPause(boolean finishing) {
			calls.add("pause");
			super.dispatchPause(finishing);
		}

		@Override
		public void dispatchStop() {
			calls.add("stop");
			super.dispatchStop();
		}
	}

	@Test
	public void legacyTabsOpenThePushedItemAndRunTheirActivities() throws Exception {
		CoreContent.item(7400, "Home", "menu", "", 0, 0);
		CoreContent.item(7401, "Welcome", "page", "<p>Welcome</p>", 7400, 1);
		CoreContent.item(7402, "Section", "header", "", 7400, 2);
		CoreContent.item(7403, "News", "page", "<p>News</p>", 7400, 3);

		// The intent names the legacy class directly instead of asking the factory.
		Intent home = new Intent(LibraryApplication.context, MainLegacyTabsActivity.class);
		home.putExtra("ItemIdToLoad", 7403);
		home.putExtra("HandlePush", true);
		ActivityController<MainLegacyTabsActivity> controller = Robolectric.buildActivity(MainLegacyTabsActivity.class, home).setup();
		shadowOf(Looper.getMainLooper()).idle();
		MainLegacyTabsActivity activity = controller.get();

		// the header gets no tab, so the pushed item is the second tab
		TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
		assertEquals(1, tabs.getCurrentTab());
		// The tab tag is the item id joined to its type with an underscore.
		assertEquals("7403_page", tabs.getCurrentTabTag());

		RecordingManager manager = new RecordingManager(activity);
		// The field is replaced after setup, so only the calls made by the cycle below are
		// recorded. Those made while the activity was created are not.
		Field field = MainLegacyTabsActivity.class.getDeclaredField("mLocalActivityManager");
		field.setAccessible(true);
		field.set(activity, manager);
		controller.pause().stop().restart().start().resume();
		// Only the three overridden methods are recorded; restart and start add nothing, and a
		// second resume would show up as an extra entry.
		assertEquals("[pause, stop, resume]", manager.calls.toString());
		// the push is handled once
		assertEquals(1, tabs.getCurrentTab());
	}
}
