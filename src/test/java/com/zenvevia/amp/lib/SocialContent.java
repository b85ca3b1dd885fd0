/*
 * Static helpers that write test rows through CoreContent.insert. row takes alternating column and
 * value strings for any table. keyword writes one Keywords row plus one ItemKeywords link per item
 * id. event writes an Event row whose start and end are wallClock instants in the
 * "/Date(millis+0000)/" form with a zero offset.
 */
package com.zenvevia.amp.lib;

import android.content.ContentValues;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/** Content written into the synced tables for the social tests. */
public final class SocialContent {
	private SocialContent() {
	}

	public static void row(String table, String... columnsAndValues) {
		ContentValues values = new ContentValues();
		// Pairs are read two at a time, so row("T", "a", "1", "b", "2") stores a=1 and b=2. An odd
		// count throws on the last column, and every value is stored as a string.
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			values.put(columnsAndValues[i], columnsAndValues[i + 1]);
		}
		CoreContent.insert(table, values);
	}

	public static void keyword(int keywordId, String keyword, int... itemIds) {
		ContentValues k = new ContentValues();
		k.put("_id", keywordId);
		k.put("Keyword", keyword);
		CoreContent.insert("Keywords", k);
		// With no item ids only the keyword row is written.
		for (int itemId : itemIds) {
			ContentValues ik = new ContentValues();
			ik.put("ItemID", itemId);
			ik.put("KeywordID", keywordId);
			CoreContent.insert("ItemKeywords", ik);
		}
	}

	/** An occurrence of the event item, daysFromToday days ahead at the local wall-clock hours given. */
	public static void event(int eventId, int itemId, int locationItemId, int daysFromToday, int startHour, int endHour) {
		ContentValues e = new ContentValues();
		e.put("_id", eventId);
		e.put("ItemId", itemId);
		// The location is stored as a one-element bracketed list, for example "[7001]".
		e.put("LocationIds", "[" + locationItemId + "]");
		e.put("StartTimeWithOffsetDateTime", "/Date(" + wallClock(daysFromToday, startHour) + "+0000)/");
		e.put("StartTimeWithOffsetOffsetMinutes", 0);
		e.put("EndTimeWithOffsetDateTime", "/Date(" + wallClock(daysFromToday, endHour) + "+0000)/");
		e.put("EndTimeWithOffsetOffsetMinutes", 0);
		CoreContent.insert("Event", e);
	}

	/** The local day daysFromToday ahead at the hour, as the GMT date the events hold. */
	public static long wallClock(int daysFromToday, int hour) {
		// The calendar day is taken in the default time zone, then the same year, month, day and
		// hour are set on a GMT calendar. The returned instant therefore reads as hour:00 GMT on
		// that local day, whatever the local offset.
		Calendar local = Calendar.getInstance();
		local.add(Calendar.DAY_OF_MONTH, daysFromToday);
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		// clear() zeroes every field, including milliseconds, so the result lands exactly on the
		// hour.
		cal.clear();
		cal.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH), hour, 0, 0);
		return cal.getTimeInMillis();
	}
}
