/*
 * Exercises the app's server paths under Robolectric: the update check, connect timeouts, the
 * launch-time download, sponsor loading and push registration. Before each test, a local content
 * server is started from its JSON stub, and the application's RoboGuice injector supplies the
 * services. After each test, the rows in the shared test id range are removed, the server is
 * stopped and RoboGuice is reset, because the main database outlives a test. checkForUpdates turns
 * the asynchronous revision check into a plain boolean for the assertions.
 */
package com.zenvevia.amp.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.google.gson.JsonObject;
import com.google.inject.Injector;
import com.zenvevia.amp.lib.c2dm.C2DMBaseReceiver;
import com.zenvevia.amp.lib.c2dm.C2DMReceiver;
import com.zenvevia.amp.lib.sync.LoadingService;
import com.zenvevia.amp.standin.ContentServer;

import roboguice.RoboGuice;

/** Download, check for updates, sponsor sync and push registration, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CoreServerTest {
	/**
	 * A new server for each test, started in startServer and stopped in stopServer.
	 */
	private ContentServer server;
	/**
	 * The application's injector; services taken from it get their dependencies injected.
	 */
	private Injector injector;

	@Before
	public void startServer() throws Exception {
		server = CoreContent.startServer();
		injector = RoboGuice.getInjector(RuntimeEnvironment.getApplication());
	}

	@After
	public void stopServer() {
		// Clears ids 86000-86999 from the sponsor, settings and item tables, which covers the rows
		// made with ids 86701 and 86702 below.
		CoreContent.removeRows();
		server.stop();
		RoboGuice.util.reset();
	}

	/**
	 * Runs CheckRevisionTask and waits up to 15 s on the main looper for its listener. The
	 * one-element array lets the anonymous listener hand back its result, and it stays null until
	 * the callback runs; the assertTrue fails first if the callback never comes.
	 */
	private boolean checkForUpdates() throws Exception {
		final Boolean[] result = new Boolean[1];
		CheckRevisionTask task = injector.getInstance(CheckRevisionTask.class);
		task.setRevisionCheckListener(new CheckRevisionTask.RevisionCheckListener() {
			public void revisionCheckComplete(boolean doUpdate) {
				result[0] = doUpdate;
			}
		});
		task.execute();
		assertTrue(CoreContent.waitFor(new CoreContent.Condition() {
			public boolean holds() {
				return result[0] != null;
			}
		}));
		return result[0];
	}

	@Test
	public void updatesAreReportedWhenTheServerHasNewerContent() throws Exception {
		// the device holds every revision the server has
		for (TableRevision revision : injector.getInstance(LoadingService.class).getRevisionNumbersFromServer()) {
			// Copies each server revision into MaxRevisionNumbers, keyed by TableName so a rerun
			// replaces the row, which makes the device current before the first check.
			ContentValues values = new ContentValues();
			values.put("[TableName]", revision.getTableName());
			values.put("[MaxRevision]", revision.getRevisionNumber());
			CoreContent.replace("MaxRevisionNumbers", values, "TableName");
		}
		assertFalse(checkForUpdates());
		// Adding an item on the server is expected to move its Item revision past the stored one,
		// so the second check must ask for an update.
		server.put("Item", "{\"Id\":40,\"Name\":\"New page\",\"ItemType\":\"Page\"}");
		assertTrue(checkForUpdates());
	}

	@Test
	public void aServerThatTakesNoConnectionTimesOut() throws Exception {
		// a server whose queue of waiting connections is full: further connects go unanswered
		java.net.ServerSocket full = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		// Every socket is kept, so the connections it opened stay queued and the backlog stays
		// full until finally closes them.
		java.util.List<java.net.Socket> waiting = new java.util.ArrayList<java.net.Socket>();
		try {
			// With a backlog of 1, connects succeed until the queue is full; the first one that
			// times out after 500 ms proves further connects go unanswered, and that ends the
			// loop.
			for (boolean queued = true; queued; ) {
				java.net.Socket socket = new java.net.Socket();
				waiting.add(socket);
				try {
					socket.connect(full.getLocalSocketAddress(), 500);
				} catch (java.net.SocketTimeoutException e) {
					queued = false;
				}
			}
			// The fail below runs only if this call returns; reaching a server that accepts
			// nothing must end in ConnectTimeoutException.
			injector.getInstance(LoadingService.class).getTablesToUpdate("http://localhost:" + full.getLocalPort() + "/", "1");
			org.junit.Assert.fail("no timeout");
		} catch (org.apache.http.conn.ConnectTimeoutException e) {
			// what the launch takes as an unreachable server
		} finally {
			for (java.net.Socket socket : waiting) {
				socket.close();
			}
			full.close();
		}
	}

	@Test
	public void staleLaunchDownloadsTheContent() throws Exception {
		// 30 days in milliseconds is 30 × 24 × 60 × 60 × 1000 = 2,592,000,000, more than an int
		// holds, which is why the first factor is a long.
		long longAgo = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000;
		// A last launch 30 days ago makes LoadingActivity treat this launch as stale; commit
		// writes it before the activity reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences(LoadingActivity.LAUNCH_PREFS, 0).edit().putLong("LastLaunch", longAgo).commit();
		server.put("Item", "{\"Id\":41,\"Name\":\"Fresh news\",\"ItemType\":\"Page\"}");

		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		// Accepts the dialog the launch shows, which lets the download go ahead and then start
		// MainActivity.
		CoreContent.press((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(MainActivity.class.getName(), CoreContent.nextStarted(loading).getComponent().getClassName());
		assertEquals(1, CoreContent.count("Item", "_id=41 AND Name='Fresh news'"));
		// After the download, the launch time is recorded anew, later than the stale value.
		assertTrue(loading.getSharedPreferences(LoadingActivity.LAUNCH_PREFS, 0).getLong("LastLaunch", 0) > longAgo);
	}

	@Test
	public void sponsorTablesAreLoadedAfterLaunch() throws Exception {
		// The id falls in the range removeRows clears. setting also reloads the settings cache, so
		// the task sees sponsorship enabled.
		CoreContent.setting(86701, "SponsorshipEnabled", "true");
		// A sponsor the server does not have; after the load it must be gone, so the sponsor
		// tables are replaced rather than merged.
		ContentValues stale = new ContentValues();
		stale.put("[_id]", 86702);
		stale.put("[AdType]", "banner");
		CoreContent.replace("Sponsor", stale);

		final boolean[] loaded = new boolean[1];
		// Created with new rather than by the injector, so injectMembers must fill its injected
		// fields before execute.
		PostLaunchTask task = new PostLaunchTask(Robolectric.buildActivity(Activity.class).setup().get());
		injector.injectMembers(task);
		// Only onSponsorsLoaded is awaited; the launch-completed callback is left empty.
		task.execute(new PostLaunchTask.PostLaunchCompletedListener() {
			public void onPostLaunchCompleted() {
			}

			public void onSponsorsLoaded() {
				loaded[0] = true;
			}
		});
		assertTrue(CoreContent.waitFor(new CoreContent.Condition() {
			public boolean holds() {
				return loaded[0];
			}
		}));
		// Sponsor 1 and its order row come from the server's sponsor data.
		assertEquals(1, CoreContent.count("Sponsor", "_id=1 AND AdType='banner'"));
		assertEquals(0, CoreContent.count("Sponsor", "_id=86702"));
		assertEquals(1, CoreContent.count("SponsorOrder", "BannerId=1"));
	}

	@Test
	public void pushRegistrationIsSentToTheServer() throws Exception {
		// The device id the receiver reports, which the server then stores the registration under.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "core-device-1");
		Intent registered = new Intent(C2DMBaseReceiver.REGISTRATION_CALLBACK_INTENT);
		registered.putExtra(C2DMBaseReceiver.EXTRA_REGISTRATION_ID, "reg-123");
		// handleIntent processes the registration callback on this thread, so the server has the
		// registration when the next line reads it.
		Robolectric.buildIntentService(C2DMReceiver.class, registered).create().handleIntent();

		JsonObject sent = server.getPushRegistration("core-device-1");
		assertNotNull(sent);
		assertEquals("reg-123", sent.get("DeviceToken").getAsString());
		assertEquals("AndroidDevice", sent.get("DeviceType").getAsString());
		assertEquals("1", sent.get("AppDomainId").getAsString());
	}
}
