package com.zenvevia.amp.lib;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;

import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.standin.ContentServer;

import java.io.File;
import java.io.IOException;

/**
 * Rows made for the tests, written to the main database as the sync writes them, and the waits and
 * the content server they share. The core tests' rows keep ids 86000-86999; removeRows() takes
 * them out again, since the database outlives a test.
 */
public final class CoreContent {
	private CoreContent() {
	}

	public static void replace(String table, ContentValues values) {
		replace(table, values, "_id");
	}

	public static void replace(String table, ContentValues values, String key) {
		DatabaseService db = Factory.getMainDatabase();
		db.lock();
		try {
			db.insertOrUpdate(table, values, key);
		} finally {
			db.unlock();
		}
	}

	public static void insert(String table, ContentValues values) {
		DatabaseService db = Factory.getMainDatabase();
		db.lock();
		try {
			db.insert(table, values);
		} finally {
			db.unlock();
		}
	}

	public static void delete(String table, String where, String... args) {
		DatabaseService db = Factory.getMainDatabase();
		db.lock();
		try {
			db.delete(table, where, args);
		} finally {
			db.unlock();
		}
	}

	/** Starts from an empty database: the main database outlives a single test. */
	public static void emptyDatabase() {
		DatabaseService db = Factory.getMainDatabase();
		db.lock();
		try {
			db.deleteDatabase();
		} finally {
			db.unlock();
		}
		LibraryApplication.populateAppDomainSettings();
	}

	/** The content server on this machine, its certificate trusted by this JVM. */
	public static ContentServer startServer() throws IOException {
		ContentServer server = new ContentServer(8443, new File("stubs/content.json"));
		ContentServer.trustInThisJvm();
		return server;
	}

	public static void removeRows() {
		DatabaseService db = Factory.getMainDatabase();
		db.lock();
		try {
			for (String table : new String[] { "Item", "ItemSubItem", "ItemExtraProperties", "AppDomainSettings", "Sponsor",
					"SponsorOrder", "StaticSponsor" }) {
				db.delete(table, "_id BETWEEN ? AND ?", "86000", "86999");
			}
		} finally {
			db.unlock();
		}
	}

	public static int count(String table) {
		return count(table, "1");
	}

	public static int count(String table, String where) {
		DatabaseService db = Factory.getMainDatabase();
		db.lock();
		try {
			android.database.Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table + " WHERE " + where);
			c.moveToNext();
			int n = c.getInt(0);
			c.close();
			return n;
		} finally {
			db.unlock();
		}
	}

	/** The next activity the given one starts, waiting for it up to 10 s; null if none. */
	public static android.content.Intent nextStarted(final android.app.Activity activity) throws InterruptedException {
		waitFor(new Condition() {
			public boolean holds() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(activity).getNextStartedActivity();
	}

	/** An item under parentId (0 = a root item; tests use 86000, an item that is not there). */
	public static void item(int id, String name, String type, int parentId, int rank) {
		ContentValues item = new ContentValues();
		item.put("[_id]", id);
		item.put("[Name]", name);
		item.put("[ItemType]", type);
		item.put("[Content]", "<p>" + name + "</p>");
		replace("Item", item);
		ContentValues sub = new ContentValues();
		sub.put("[_id]", id);
		sub.put("[ParentId]", parentId);
		sub.put("[ChildId]", id);
		sub.put("[Rank]", rank);
		sub.put("[Path]", "/" + parentId + "/" + id + "/");
		replace("ItemSubItem", sub);
	}

	/** An item, a child of parentId (0: a root item, -1: none) at the given rank. */
	public static void item(int id, String name, String type, String content, int parentId, int rank) {
		ContentValues item = new ContentValues();
		item.put("_id", id);
		item.put("Name", name);
		item.put("ItemType", type);
		item.put("Content", content);
		insert("Item", item);
		if (parentId >= 0) {
			child(parentId, id, rank);
		}
	}

	public static void child(int parentId, int id, int rank) {
		ContentValues sub = new ContentValues();
		sub.put("ParentId", parentId);
		sub.put("ChildId", id);
		sub.put("Rank", rank);
		sub.put("Path", "/" + parentId + "/" + id + "/");
		insert("ItemSubItem", sub);
	}

	public static void iep(int itemId, String name, String value) {
		ContentValues iep = new ContentValues();
		iep.put("ItemId", itemId);
		iep.put("PropertyName", name);
		iep.put("Value", value);
		insert("ItemExtraProperties", iep);
	}

	public static void iep(int id, int itemId, String name, String value) {
		ContentValues iep = new ContentValues();
		iep.put("[_id]", id);
		iep.put("[ItemId]", itemId);
		iep.put("[PropertyName]", name);
		iep.put("[Value]", value);
		replace("ItemExtraProperties", iep);
	}

	/** Links an item to the location item that places it. */
	public static void itemLocation(int itemId, int locationId) {
		ContentValues link = new ContentValues();
		link.put("ItemId", itemId);
		link.put("LocationId", locationId);
		insert("ItemLocation", link);
	}

	public static void location(int itemId, String name, double latitude, double longitude) {
		ContentValues loc = new ContentValues();
		loc.put("ItemId", itemId);
		loc.put("Name", name);
		loc.put("Latitude", latitude);
		loc.put("Longitude", longitude);
		insert("Location", loc);
	}

	/** An app domain setting, read into the application's cache at once. */
	public static void setting(int id, String name, String value) {
		ContentValues values = new ContentValues();
		values.put("[_id]", id);
		values.put("[Name]", name);
		values.put("[Value]", value);
		replace("AppDomainSettings", values);
		LibraryApplication.populateAppDomainSettings();
	}

	public static void setting(String name, String value) {
		ContentValues values = new ContentValues();
		values.put("Name", name);
		values.put("Value", value);
		insert("AppDomainSettings", values);
		LibraryApplication.populateAppDomainSettings();
	}

	public static android.app.AlertDialog latestDialog() {
		return (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
	}

	public static String message(android.app.AlertDialog dialog) {
		return ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** Presses a dialog button and lets the main looper run its click. */
	public static void press(android.app.AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the AsyncTasks queued so far have run in the background, for 30 s at most. */
	public static void awaitQueuedTasks() throws InterruptedException {
		java.util.concurrent.CountDownLatch ran = new java.util.concurrent.CountDownLatch(1);
		android.os.AsyncTask.SERIAL_EXECUTOR.execute(ran::countDown);
		org.junit.Assert.assertTrue(ran.await(30, java.util.concurrent.TimeUnit.SECONDS));
	}

	/** Runs the main looper until the condition holds or 15 s have passed. */
	public static boolean waitFor(Condition condition) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.holds()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	public interface Condition {
		boolean holds();
	}
}
