package com.zenvevia.amp.lib;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;

import com.zenvevia.amp.lib.persistance.DatabaseService;

/** Content made for the shell tests: items, their extra properties and app domain settings. */
public final class ShellContent {
	private ShellContent() {
	}

	private static void insert(String table, ContentValues values) {
		DatabaseService db = Factory.getMainDatabase();
		db.lock();
		try {
			db.insert(table, values);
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

	/** An item, a child of parentId (0: none) at the given rank. */
	public static void item(int id, String name, String type, String content, int parentId, int rank) {
		ContentValues item = new ContentValues();
		item.put("_id", id);
		item.put("Name", name);
		item.put("ItemType", type);
		item.put("Content", content);
		insert("Item", item);
		if (parentId >= 0) {
			ContentValues sub = new ContentValues();
			sub.put("ParentId", parentId);
			sub.put("ChildId", id);
			sub.put("Rank", rank);
			sub.put("Path", "/" + parentId + "/" + id + "/");
			insert("ItemSubItem", sub);
		}
	}

	public static void iep(int itemId, String name, String value) {
		ContentValues iep = new ContentValues();
		iep.put("ItemId", itemId);
		iep.put("PropertyName", name);
		iep.put("Value", value);
		insert("ItemExtraProperties", iep);
	}

	public static void setting(String name, String value) {
		ContentValues values = new ContentValues();
		values.put("Name", name);
		values.put("Value", value);
		insert("AppDomainSettings", values);
		LibraryApplication.populateAppDomainSettings();
	}

	/** Runs the main looper until the condition holds or 5 s have passed. */
	public static boolean waitFor(Condition condition) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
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
