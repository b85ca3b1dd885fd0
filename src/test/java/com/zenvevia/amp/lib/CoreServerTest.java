package com.zenvevia.amp.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.inject.Injector;
import com.zenvevia.amp.lib.c2dm.C2DMBaseReceiver;
import com.zenvevia.amp.lib.c2dm.C2DMReceiver;
import com.zenvevia.amp.lib.device.DeviceInfo;
import com.zenvevia.amp.lib.sync.LoadingService;
import com.zenvevia.amp.standin.ContentServer;

import roboguice.RoboGuice;

/** CORE-7 check for updates, CORE-8 sponsor sync after launch, CORE-10 push registration, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CoreServerTest {
	private ContentServer server;
	private Injector injector;

	@Before
	public void startServer() throws Exception {
		server = new ContentServer(8443, new File("stubs/content.json"));
		ContentServer.trustInThisJvm();
		injector = RoboGuice.getInjector(RuntimeEnvironment.getApplication());
	}

	@After
	public void stopServer() {
		CoreContent.removeRows();
		server.stop();
		RoboGuice.util.reset();
	}

	private Boolean checkForUpdates() throws Exception {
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
		LoadingService loading = injector.getInstance(LoadingService.class);
		List<TableRevision> revisions = loading.getRevisionNumbersFromServer();
		assertTrue(revisions.size() > 5);
		for (TableRevision revision : revisions) {
			ContentValues values = new ContentValues();
			values.put("[TableName]", revision.getTableName());
			values.put("[MaxRevision]", revision.getRevisionNumber());
			Factory.getMainDatabase().lock();
			try {
				Factory.getMainDatabase().insertOrUpdate("MaxRevisionNumbers", values, "TableName");
			} finally {
				Factory.getMainDatabase().unlock();
			}
		}
		assertFalse(checkForUpdates());

		server.put("Item", "{\"Id\":40,\"Name\":\"New page\",\"ItemType\":\"Page\"}");
		assertTrue(checkForUpdates());
	}

	@Test
	public void sponsorTablesAreLoadedAfterLaunch() throws Exception {
		CoreContent.setting(9701, "SponsorshipEnabled", "true");
		ContentValues stale = new ContentValues();
		stale.put("[_id]", 9702);
		stale.put("[ImageUrl]", "http://localhost/old.png");
		stale.put("[AdType]", "banner");
		CoreContent.replace("Sponsor", stale);

		final boolean[] loaded = new boolean[1];
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PostLaunchTask task = new PostLaunchTask(activity);
		injector.injectMembers(task);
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
		assertTrue(CoreContent.count("Sponsor") >= 1);
		assertEquals(0, countWhere("Sponsor", "_id=9702"));
		assertTrue(CoreContent.count("SponsorOrder") >= 1);
	}

	@Test
	public void pushRegistrationIsSentToTheServer() throws Exception {
		android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID, "core-device-1");
		Intent registered = new Intent(C2DMBaseReceiver.REGISTRATION_CALLBACK_INTENT);
		registered.putExtra(C2DMBaseReceiver.EXTRA_REGISTRATION_ID, "reg-123");
		registered.setClassName(RuntimeEnvironment.getApplication(), C2DMReceiver.class.getName());
		Robolectric.buildIntentService(C2DMReceiver.class, registered).create().handleIntent();

		assertEquals("core-device-1", DeviceInfo.getDeviceId());
		JsonObject sent = server.getPushRegistration("core-device-1");
		assertNotNull(sent);
		assertEquals("reg-123", sent.get("DeviceToken").getAsString());
		assertEquals("AndroidDevice", sent.get("DeviceType").getAsString());
		assertEquals("1", sent.get("AppDomainId").getAsString());
	}

	private static int countWhere(String table, String where) {
		Factory.getMainDatabase().lock();
		try {
			android.database.Cursor c = Factory.getMainDatabase().rawQuery("SELECT COUNT(*) FROM " + table + " WHERE " + where);
			c.moveToNext();
			int n = c.getInt(0);
			c.close();
			return n;
		} finally {
			Factory.getMainDatabase().unlock();
		}
	}
}
