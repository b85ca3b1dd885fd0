package com.zenvevia.amp.lib;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;

import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/** Content written into the synced tables for the social tests, and a wait for background work. */
public final class SocialContent {
	private SocialContent() {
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

	public static void item(int id, String name, String type, int parentId, int rank) {
		ContentValues item = new ContentValues();
		item.put("_id", id);
		item.put("Name", name);
		item.put("ItemType", type);
		item.put("Content", "<p>" + name + "</p>");
		insert("Item", item);
		child(parentId, id, rank);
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

	public static void row(String table, String... columnsAndValues) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			values.put(columnsAndValues[i], columnsAndValues[i + 1]);
		}
		insert(table, values);
	}

	public static void setting(String name, String value) {
		row("AppDomainSettings", "Name", name, "Value", value);
		LibraryApplication.populateAppDomainSettings();
	}

	public static void location(int itemId, String name, double latitude, double longitude) {
		ContentValues loc = new ContentValues();
		loc.put("ItemId", itemId);
		loc.put("Name", name);
		loc.put("Latitude", latitude);
		loc.put("Longitude", longitude);
		insert("Location", loc);
	}

	public static void keyword(int keywordId, String keyword, int... itemIds) {
		ContentValues k = new ContentValues();
		k.put("_id", keywordId);
		k.put("Keyword", keyword);
		insert("Keywords", k);
		for (int itemId : itemIds) {
			ContentValues ik = new ContentValues();
			ik.put("ItemID", itemId);
			ik.put("KeywordID", keywordId);
			insert("ItemKeywords", ik);
		}
	}

	/** An occurrence of the event item, daysFromToday days ahead at the local wall-clock hours given. */
	public static void event(int eventId, int itemId, int locationItemId, int daysFromToday, int startHour, int endHour) {
		ContentValues e = new ContentValues();
		e.put("_id", eventId);
		e.put("ItemId", itemId);
		e.put("LocationIds", "[" + locationItemId + "]");
		e.put("StartTimeWithOffsetDateTime", "/Date(" + wallClock(daysFromToday, startHour) + "+0000)/");
		e.put("StartTimeWithOffsetOffsetMinutes", 0);
		e.put("EndTimeWithOffsetDateTime", "/Date(" + wallClock(daysFromToday, endHour) + "+0000)/");
		e.put("EndTimeWithOffsetOffsetMinutes", 0);
		insert("Event", e);
	}

	/** The local day daysFromToday ahead at the hour, as the GMT date the events hold. */
	public static long wallClock(int daysFromToday, int hour) {
		Calendar local = Calendar.getInstance();
		local.add(Calendar.DAY_OF_MONTH, daysFromToday);
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		cal.clear();
		cal.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH), hour, 0, 0);
		return cal.getTimeInMillis();
	}

	/** Runs the main looper until the condition holds (background tasks run on their own threads). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}
}
