/*
 * Starts LoadingActivity on an empty database, lets it sync from the local content server, and
 * checks the home screen built on the synced data. The database is emptied before the test, and
 * the server is stopped and RoboGuice reset after it. Waiting is done by polling with sleeps and
 * main-looper runs, because the sync reports back on the main looper.
 */
package com.zenvevia.amp.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.ActionBar;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.standin.ContentServer;

import roboguice.RoboGuice;

/** The launcher syncs the content of the stand-in server and opens the home screen on it. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DataStartTest {

	private ContentServer server;

	@Before
	public void startServer() throws Exception {
		server = CoreContent.startServer();
		// start from an empty database, as after "restore content"
		CoreContent.emptyDatabase();
	}

	@After
	public void stopServer() {
		// Stops the server and resets RoboGuice so the next test starts with fresh server and
		// injector state.
		server.stop();
		RoboGuice.util.reset();
	}

	@Test
	public void launcherSyncsThenOpensHomeWithTheRootItems() throws Exception {
		// With the database empty, the launcher has to sync before it can open home.
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		// the splash shows while the content is synced
		assertNotNull(((ImageView) loading.findViewById(R.id.splash_image_view)).getDrawable());
		Intent home = null;
		// Polls up to 300 times, sleeping 50 ms and then running the main looper, so the start of
		// home posted after the sync is seen.
		for (int i = 0; i < 300 && home == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			home = shadowOf(loading).getNextStartedActivity();
		}
		assertNotNull("home was not opened", home);
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		ProgressBar progress = (ProgressBar) loading.findViewById(R.id.progressBar);
		// A positive maximum with progress equal to it shows that every sync step ran.
		assertTrue(progress.getMax() > 0 && progress.getProgress() == progress.getMax());
		List<Item> tabs = ItemManager.getRootItems();
		assertEquals(3, tabs.size());
		assertEquals("Events", tabs.get(1).getName());
		// the home screen shows the synced root items as its tabs
		ActionBar bar = Robolectric.buildActivity(MainActivity.class, home).setup().get().getSupportActionBar();
		assertEquals(3, bar.getTabCount());
		for (int i = 0; i < bar.getTabCount(); i++) {
			// Prints the tab titles for reading in the output; they are not asserted here.
			System.out.println("Home tab " + (i + 1) + ": " + bar.getTabAt(i).getText());
		}
		assertEquals("Events", bar.getTabAt(1).getText().toString());
		// the settings synced from the server are in the application's cache
		assertEquals("Loading the latest content", LibraryApplication.getAppDomainSetting("synctext"));
	}
}
