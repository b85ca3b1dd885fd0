/*
 * Starts the local ContentServer, seeds a root with one page plus two settings, and builds the
 * tabbed home. The test then polls until the Refresh item's icon is the alert drawable, which the
 * home shows once it finds newer content on the server. refreshIcon builds a new options menu on
 * each call, so every poll sees the icon as the activity chooses it at that moment.
 */
package com.zenvevia.amp.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.standin.ContentServer;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import roboguice.RoboGuice;

/** On start the tabbed home asks the server for newer content and marks the refresh button. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ShellRevisionCheckTest {
	private ContentServer server;

	@Before
	public void emptyDatabase() {
		CoreContent.emptyDatabase();
	}

	@After
	public void tearDown() {
		// The server is started inside the test, so a failure before that leaves it null here.
		if (server != null) {
			server.stop();
		}
		RoboGuice.util.reset();
	}

	private static int refreshIcon(MainActivity activity) {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		MenuItem refresh = menu.findItem(MainActivity.REFRESH_ID);
		// getCreatedFromResId returns the drawable resource the icon was made from, comparable
		// with R.drawable ids.
		return shadowOf(refresh.getIcon()).getCreatedFromResId();
	}

	@Test
	public void newerContentOnTheServerMarksTheRefreshButton() throws Exception {
		server = CoreContent.startServer();
		CoreContent.item(7950, "Home", "menu", "", 0, 0);
		CoreContent.item(7951, "Welcome", "page", "<p>Welcome</p>", 7950, 1);
		CoreContent.setting("AppSettingsScreenEnabled", "true");
		CoreContent.setting("IncludeSyncNow", "true");

		final MainActivity activity = Robolectric.buildActivity(MainActivity.class, Factory.getHomeActivity()).setup().get();
		// waitFor polls the condition and returns whether it came true before giving up.
		assertTrue("the server has content this device lacks", CoreContent.waitFor(new CoreContent.Condition() {
			public boolean holds() {
				return refreshIcon(activity) == R.drawable.navigation_refresh_alert;
			}
		}));
		assertEquals(R.drawable.navigation_refresh_alert, refreshIcon(activity));
	}
}
