/*
 * Tests that start LoadingActivity and StartMenuActivity and check where each one goes next. They
 * share the launch preferences (LastLaunch and the sync-on-launch flag), the connection mode that
 * Factory keeps, and AppDomain's current domain id. Tests that change shared state restore it in a
 * finally block. Conscrypt is turned off so Robolectric does not install it as the security
 * provider for the server connection.
 */
package com.zenvevia.amp.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.zenvevia.amp.standin.ContentServer;

/** Through the launcher: offline start, the stale-launch prompt, and the start menu of several domains. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CoreLaunchTest {

	/**
	 * Clears rows with ids 86000-86999 after every test.
	 */
	@After
	public void removeRows() {
		CoreContent.removeRows();
	}

	/**
	 * The same preferences file that LoadingActivity reads and writes; mode 0 makes it private.
	 */
	private static SharedPreferences launchPrefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(LoadingActivity.LAUNCH_PREFS, 0);
	}

	@Test
	public void offlineStartShowsTheAlertThenOpensHomeOnLocalContent() throws Exception {
		ContentServer server = CoreContent.startServer();
		// The server holds item 86500 and the device does not, so finding no such row afterwards
		// shows that nothing was fetched.
		server.put("Item", "{\"Id\":86500,\"Name\":\"Only on the server\",\"ItemType\":\"Page\"}");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Saves the current network so the finally block can put it back.
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the device counts as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		try {
			LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
			AlertDialog alert = CoreContent.latestDialog();
			assertEquals(loading.getString(R.string.no_connection_message), CoreContent.message(alert));
			assertEquals(3, Factory.getConnectionMode().getCurrentMode());
			// While offline the check returns false and shows a second dialog whose message names
			// the operation, "Posting".
			assertFalse(Factory.getConnectionMode().isOperationAllowedAndShowAlert(loading, "Posting"));
			assertEquals("Posting needs a network connection.", CoreContent.message(CoreContent.latestDialog()));

			// Presses the first alert, still held in alert and not in the newer dialog, which goes
			// on to home flagged JustLaunched.
			CoreContent.press(alert, DialogInterface.BUTTON_POSITIVE);
			Intent home = shadowOf(loading).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
			assertTrue(home.getBooleanExtra("JustLaunched", false));
			assertTrue(loading.isFinishing());
			// nothing was fetched: home opens on the local database
			assertEquals(0, CoreContent.count("Item", "_id=86500"));
		} finally {
			// Factory keeps the connection mode: leave it connected for the tests that follow
			shadowOf(cm).setActiveNetworkInfo(network);
			// The network is restored before this call so the new connection mode is built from
			// the connected state.
			Factory.createNewConnectionMode();
			server.stop();
		}
	}

	@Test
	public void staleLaunchOffersLocalMode() {
		// The L suffix keeps the arithmetic in long: 20 days is 1,728,000,000 ms.
		long twentyDaysAgo = System.currentTimeMillis() - 20L * 24 * 60 * 60 * 1000;
		launchPrefs().edit().putLong("LastLaunch", twentyDaysAgo).commit();

		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		AlertDialog prompt = CoreContent.latestDialog();
		assertEquals(loading.getString(R.string.time_since_last_launch_message), CoreContent.message(prompt));
		// The negative button picks local mode and opens home without syncing.
		CoreContent.press(prompt, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(MainActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
		// local mode keeps the old launch time, so the prompt comes again next time
		assertEquals(twentyDaysAgo, launchPrefs().getLong("LastLaunch", 0));
	}

	@Test
	public void recentLaunchWithoutSyncOpensHome() {
		// One day ago is recent enough that no stale-launch prompt appears.
		long yesterday = System.currentTimeMillis() - 24L * 60 * 60 * 1000;
		launchPrefs().edit().putLong("LastLaunch", yesterday).putBoolean(LoadingActivity.SYNC_LAUNCH_PREF, false).commit();
		// a setting kept from an earlier sync is read on this cold start, before anything fills the cache
		ContentValues setting = new ContentValues();
		setting.put("Name", "showStartupLoadingDialog");
		setting.put("Value", "true");
		CoreContent.insert("AppDomainSettings", setting);

		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		// The progress bar is hidden even with showStartupLoadingDialog stored as true.
		assertEquals(View.GONE, loading.findViewById(R.id.progressBar).getVisibility());
		// Runs one second of posted work so the delayed start of MainActivity happens.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(MainActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
		// A completed launch stores a new LastLaunch later than the one set above.
		assertTrue(launchPrefs().getLong("LastLaunch", 0) > yesterday);
	}

	@Test
	public void startMenuChoiceLoadsThatDomain() {
		// Saves the domain id so the finally block can restore it, because a choice button changes
		// it.
		String domain = AppDomain.getAppDomainID();
		try {
			StartMenuActivity menu = Robolectric.buildActivity(StartMenuActivity.class).setup().get();
			assertEquals(View.GONE, menu.findViewById(R.id.choiceBtn4).getVisibility());
			// Clicking the layout opens the website string as a URI and leaves the domain
			// unchanged.
			menu.onClick(menu.findViewById(R.id.linearLayout));
			Intent browser = shadowOf(menu).getNextStartedActivity();
			assertEquals(menu.getString(R.string.button_website), browser.getDataString());
			assertEquals(domain, AppDomain.getAppDomainID());
			menu.onSearchRequested();
			assertTrue(CoreContent.latestDialog().isShowing());

			// Choice 2 sets the domain to "2" and restarts LoadingActivity with the is_sub_loading
			// flag.
			menu.findViewById(R.id.choiceBtn2).performClick();
			assertEquals("2", AppDomain.getAppDomainID());
			Intent next = shadowOf(menu).getNextStartedActivity();
			assertEquals(LoadingActivity.class.getName(), next.getComponent().getClassName());
			assertTrue(next.getBooleanExtra("is_sub_loading", false));
		} finally {
			AppDomain.setAppDomainID(domain);
		}
	}
}
