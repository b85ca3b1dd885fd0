package com.zenvevia.amp.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

/** CORE-3 stale-launch prompt and CORE-4 offline start, through the launcher. */
@RunWith(RobolectricTestRunner.class)
public class CoreLaunchTest {

	@After
	public void removeRows() {
		CoreContent.removeRows();
	}

	private static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void offlineStartShowsTheAlertThenOpensHomeOnLocalContent() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		try {
			offlineStart();
		} finally {
			// the connection mode is kept by Factory: leave it connected for the tests that follow
			shadowOf(cm).setActiveNetworkInfo(network);
			Factory.createNewConnectionMode();
		}
	}

	private void offlineStart() {
		CoreContent.item(9500, "Local news", "page", 9000, 1);

		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull(alert);
		assertEquals(loading.getString(R.string.no_connection_message), message(alert));
		assertEquals(3, Factory.getConnectionMode().getCurrentMode());
		assertTrue(!Factory.getConnectionMode().isOperationAllowedAndShowAlert(loading, "Posting"));
		assertEquals("Posting needs a network connection.", message((AlertDialog) ShadowAlertDialog.getLatestDialog()));

		CoreContent.press(alert, DialogInterface.BUTTON_POSITIVE);
		Intent home = shadowOf(loading).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(home.getBooleanExtra("JustLaunched", false));
		assertTrue(loading.isFinishing());
	}

	@Test
	public void staleLaunchOffersLocalMode() {
		long twentyDaysAgo = System.currentTimeMillis() - 20L * 24 * 60 * 60 * 1000;
		RuntimeEnvironment.getApplication().getSharedPreferences(LoadingActivity.LAUNCH_PREFS, 0).edit()
				.putLong("LastLaunch", twentyDaysAgo).commit();

		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(loading.getString(R.string.time_since_last_launch_message), message(prompt));
		CoreContent.press(prompt, DialogInterface.BUTTON_NEGATIVE);

		Intent home = shadowOf(loading).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		// local mode keeps the old launch time, so the prompt comes again next time
		assertEquals(twentyDaysAgo, loading.getSharedPreferences(LoadingActivity.LAUNCH_PREFS, 0).getLong("LastLaunch", 0));
	}

	@Test
	public void recentLaunchSkipsThePrompt() {
		long yesterday = System.currentTimeMillis() - 24L * 60 * 60 * 1000;
		RuntimeEnvironment.getApplication().getSharedPreferences(LoadingActivity.LAUNCH_PREFS, 0).edit()
				.putLong("LastLaunch", yesterday).putBoolean(LoadingActivity.SYNC_LAUNCH_PREF, false).commit();

		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(MainActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
		assertTrue(loading.getSharedPreferences(LoadingActivity.LAUNCH_PREFS, 0).getLong("LastLaunch", 0) > yesterday);
	}
}
