/*
 * Answers every EventService query by building a WHERE clause with positional arguments and
 * passing it to runEventQuery. runEventQuery wraps EVENT_SELECT, orders by local start, applies
 * paging and maps each row through fromRow. Events come from the main database, while My Schedule
 * ids live in the user database; each access takes that database's lock and releases it in a
 * finally block. The My Schedule id set is read first and handed along, so each Event built
 * carries its flag. Start and end columns are wall-clock milliseconds stored as if they were GMT,
 * and dayStart and toLocalTime convert between that scale and real instants.
 */
package com.zenvevia.amp.lib.schedule;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.analytics.AnalyticsManager;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Reads the synced Event table joined to the event items; My Schedule is kept in the user
 * database (MySchedule.EventId).
 */
public class EventManager implements EventService {
	private static final String TAG = "EventManager";
	private static final long MILLISECONDS_IN_DAY = 86400000L;

	// start and end as local wall-clock milliseconds
	private static final String EVENT_SELECT = "SELECT Event._id AS EventId, Event.ItemId AS ItemId, Item.Name, Item.Content, "
			+ "Item.ItemType, Item.ImageFileName, Item.ImageFolderName, Item.ImageUrl, Item.ImageId, "
			+ "CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) AS INTEGER) + IFNULL(Event.StartTimeWithOffsetOffsetMinutes, 0) * 60000 AS StartLocal, "
			+ "CAST(substr(Event.EndTimeWithOffsetDateTime, 7, 13) AS INTEGER) + IFNULL(Event.EndTimeWithOffsetOffsetMinutes, 0) * 60000 AS EndLocal, "
			+ "Location.Name AS LocationName, Location.ItemId AS LocationItemId, Location.Latitude, Location.Longitude "
			+ "FROM Event JOIN Item ON Item._id = Event.ItemId "
			+ "LEFT OUTER JOIN Location ON Location.ItemId = CAST(trim(Event.LocationIds, '[]') AS INTEGER) ";

	@Override
	public ArrayList<Event> getMyScheduleEvents() {
		ArrayList<Event> events = new ArrayList<Event>();
		Set<Integer> ids = getMyScheduleIds();
		// An empty My Schedule returns an empty list without touching the main database.
		if (ids.isEmpty()) {
			return events;
		}
		StringBuilder where = new StringBuilder("WHERE Event._id IN (");
		List<String> args = new ArrayList<String>();
		// One placeholder per id, so three ids build "IN (?,?,?)" with three matching arguments.
		for (Integer id : ids) {
			where.append(args.isEmpty() ? "?" : ",?");
			args.add(id.toString());
		}
		where.append(") ");
		// Passing the id set marks every returned event as in My Schedule.
		events.addAll(runEventQuery(where.toString(), args, false, 0, 0, ids));
		return events;
	}

	@Override
	public void updateMySchedule(int eventId, boolean inSchedule) {
		Log.d(TAG, "update my schedule " + eventId + ":" + inSchedule);
		DatabaseService database = Factory.getUserDatabase();
		try {
			database.lock();
			if (inSchedule) {
				ContentValues values = new ContentValues();
				values.put("[EventId]", eventId);
				database.insertOrUpdate("MySchedule", values, "EventId");
			} else {
				database.delete("MySchedule", "EventId=?", Integer.toString(eventId));
			}
		} finally {
			database.unlock();
		}
		// This runs after the user database is unlocked; the added event is read back from the
		// main database for analytics, and nothing is reported when the id has no event row.
		if (inSchedule) {
			List<String> args = new ArrayList<String>();
			args.add(Integer.toString(eventId));
			List<Event> added = runEventQuery("WHERE Event._id = ? ", args, false, 0, 0, null);
			if (added.size() > 0) {
				AnalyticsManager.addMyScheduleEvent(added.get(0));
			}
		}
	}

	@Override
	public boolean getMySchedule(int eventId) {
		return getMyScheduleIds().contains(eventId);
	}

	private Set<Integer> getMyScheduleIds() {
		Set<Integer> ids = new HashSet<Integer>();
		DatabaseService database = Factory.getUserDatabase();
		try {
			database.lock();
			Cursor cursor = database.rawQuery("SELECT EventId FROM MySchedule");
			while (cursor.moveToNext()) {
				ids.add(cursor.getInt(0));
			}
			cursor.close();
		} finally {
			database.unlock();
		}
		return ids;
	}

	@Override
	public Item getHeaderRow(int scheduleId) {
		int headerId = 0;
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			// Takes the header child with the lowest rank; LIKE makes the type match ignore case.
			Cursor cursor = database.rawQuery("SELECT Item._id FROM Item JOIN ItemSubItem ON Item._id = ItemSubItem.ChildId "
					+ "WHERE ItemSubItem.ParentId = ? AND Item.ItemType LIKE 'header' ORDER BY ItemSubItem.Rank LIMIT 1",
					Integer.toString(scheduleId));
			if (cursor.moveToNext()) {
				headerId = cursor.getInt(0);
			}
			cursor.close();
		} finally {
			database.unlock();
		}
		if (headerId <= 0) {
			return null;
		}
		// The item is loaded outside the lock, and the lock is taken again for its extra
		// properties.
		Item header = ItemManager.getItemForId(headerId);
		try {
			database.lock();
			header.setItemExtraProps(database.getItemExtraProperties(headerId));
		} finally {
			database.unlock();
		}
		return header;
	}

	@Override
	public void handleExternalCalendarAdd(Activity act, Event event) {
		if (event.getStartDate() == null && event.getStartDateString() == null) {
			// an event page opened from a menu has no dates: its item's first occurrence is added
			List<Event> first = getEvents(0, event.getId(), 0, 0, null, 0, false, 0, 1);
			// getEvents orders by start, so the limit of 1 returns the earliest occurrence; an
			// item with none adds nothing to the calendar.
			if (first.isEmpty()) {
				return;
			}
			event = first.get(0);
		}
		long begin;
		if (event.getStartDate() != null) {
			begin = toLocalTime(event.getStartDate());
		} else {
			// This formatter uses the device zone, so the joined strings are read as local time,
			// the same scale toLocalTime gives for dates.
			SimpleDateFormat df = new SimpleDateFormat(Event.DATE_FORMAT + " " + Event.TIME_FORMAT, Locale.US);
			try {
				begin = df.parse(event.getStartDateString() + " " + event.getStartTimeString()).getTime();
			} catch (ParseException e) {
				Log.d(TAG, "no start time for the calendar", e);
				return;
			} catch (NullPointerException e) {
				Log.d(TAG, "no start time for the calendar", e);
				return;
			}
		}
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setData(CalendarContract.Events.CONTENT_URI);
		intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin);
		if (event.getEndDate() != null) {
			intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, toLocalTime(event.getEndDate()));
		}
		intent.putExtra(CalendarContract.Events.TITLE, event.getName());
		if (event.getLocationName() != null) {
			intent.putExtra(CalendarContract.Events.EVENT_LOCATION, event.getLocationName());
		}
		// When no calendar app is present, the request is only logged.
		try {
			act.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.d(TAG, "no calendar app", e);
		}
	}

	// the dates hold local wall-clock times as GMT
	private static long toLocalTime(Date wallClock) {
		// Subtracting the device zone's offset turns wall clock into an instant: 10:00 stored as
		// GMT on a device at GMT-5 (offset -18,000,000) becomes 15:00 GMT, which is 10:00 local.
		long time = wallClock.getTime();
		return time - TimeZone.getDefault().getOffset(time);
	}

	@Override
	public List<Event> getEventsAtLocation(int locationItemId, Calendar day, int numDays) {
		return getEvents(0, 0, 0, locationItemId, day, numDays, false, 0, 0);
	}

	@Override
	public long getMaxDate() {
		long max = 0;
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			// Unlike StartLocal, no offset minutes are added to this maximum.
			Cursor cursor = database.rawQuery("SELECT MAX(CAST(substr(StartTimeWithOffsetDateTime, 7, 13) AS INTEGER)) FROM Event");
			if (cursor.moveToNext() && !cursor.isNull(0)) {
				max = cursor.getLong(0);
			}
			cursor.close();
		} finally {
			database.unlock();
		}
		return max;
	}

	@Override
	public int getEventIdForItem(int itemId) {
		List<String> args = new ArrayList<String>();
		args.add(Integer.toString(itemId));
		// Limit 1 with start ordering gives the event id of the earliest occurrence.
		List<Event> events = runEventQuery("WHERE Event.ItemId = ? ", args, false, 0, 1, null);
		return events.size() > 0 ? events.get(0).getEventId() : 0;
	}

	@Override
	public List<Event> getEvents(int scheduleId, int itemId, int categoryId, int locationItemId, Calendar day,
			int numDays, boolean grouped, int position, int limit) {
		// 1=1 lets every optional filter begin with AND.
		StringBuilder where = new StringBuilder("WHERE 1=1 ");
		List<String> args = new ArrayList<String>();
		if (scheduleId > 0) {
			where.append("AND Event.ItemId IN (SELECT ChildId FROM ItemSubItem WHERE ParentId = ?) ");
			args.add(Integer.toString(scheduleId));
		}
		if (itemId > 0) {
			where.append("AND Event.ItemId = ? ");
			args.add(Integer.toString(itemId));
		}
		if (categoryId > 0) {
			where.append("AND Event.ItemId IN (SELECT ItemID FROM ItemKeywords WHERE KeywordID = ?) ");
			args.add(Integer.toString(categoryId));
		}
		// Matches the leading id of LocationIds, the same cast the location join uses.
		if (locationItemId > 0) {
			where.append("AND CAST(trim(Event.LocationIds, '[]') AS INTEGER) = ? ");
			args.add(Integer.toString(locationItemId));
		}
		if (day != null) {
			// Bounds are compared on the wall-clock scale, so day boundaries follow the event's
			// own zone rather than the device's.
			long from = dayStart(day);
			where.append("AND StartLocal >= CAST(? AS INTEGER) ");
			args.add(Long.toString(from));
			if (numDays > 0) {
				where.append("AND StartLocal < CAST(? AS INTEGER) ");
				// numDays is widened to long before the multiply; 3 days put the exclusive end at
				// from + 259,200,000.
				args.add(Long.toString(from + numDays * MILLISECONDS_IN_DAY));
			}
		}
		return runEventQuery(where.toString(), args, grouped, position, limit, getMyScheduleIds());
	}

	@Override
	public List<Item> getCategories(int scheduleId) {
		List<Item> categories = new ArrayList<Item>();
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			// DISTINCT drops keywords shared by several events, and the names sort without regard
			// to case.
			Cursor cursor = database.rawQuery("SELECT DISTINCT Keywords._id, Keywords.Keyword FROM Keywords "
					+ "JOIN ItemKeywords ON ItemKeywords.KeywordID = Keywords._id "
					+ "JOIN Event ON Event.ItemId = ItemKeywords.ItemID "
					+ "JOIN ItemSubItem ON ItemSubItem.ChildId = Event.ItemId "
					+ "WHERE ItemSubItem.ParentId = ? ORDER BY Keywords.Keyword COLLATE NOCASE", Integer.toString(scheduleId));
			while (cursor.moveToNext()) {
				Item category = new Item();
				category.setId(cursor.getInt(0));
				category.setName(cursor.getString(1));
				category.setItemType("Category");
				categories.add(category);
			}
			cursor.close();
		} finally {
			database.unlock();
		}
		return categories;
	}

	@Override
	public List<Event> searchEvents(String query, String[] keywords, Calendar from, Calendar to) {
		StringBuilder where = new StringBuilder("WHERE 1=1 ");
		List<String> args = new ArrayList<String>();
		// A blank query adds no filter; otherwise the same %query% pattern is matched against both
		// name and content.
		if (query != null && query.trim().length() > 0) {
			where.append("AND (Item.Name LIKE ? OR Item.Content LIKE ?) ");
			args.add("%" + query.trim() + "%");
			args.add("%" + query.trim() + "%");
		}
		if (keywords != null) {
			// Each keyword adds its own subquery, so an event must carry every keyword; LIKE
			// without wildcards makes each one an ASCII case-insensitive equality.
			for (String keyword : keywords) {
				where.append("AND Event.ItemId IN (SELECT ItemKeywords.ItemID FROM ItemKeywords JOIN Keywords "
						+ "ON ItemKeywords.KeywordID = Keywords._id WHERE Keywords.Keyword LIKE ?) ");
				args.add(keyword);
			}
		}
		if (from != null) {
			where.append("AND StartLocal >= CAST(? AS INTEGER) ");
			args.add(Long.toString(dayStart(from)));
		}
		if (to != null) {
			where.append("AND StartLocal < CAST(? AS INTEGER) ");
			// The upper bound is the midnight after the to day, so that whole day is included.
			args.add(Long.toString(dayStart(to) + MILLISECONDS_IN_DAY));
		}
		return runEventQuery(where.toString(), args, false, 0, 0, getMyScheduleIds());
	}

	// midnight of the calendar's day as a GMT wall-clock time
	private static long dayStart(Calendar day) {
		// Only the year, month and day of the input are copied, so its time of day and zone are
		// ignored; clear() first zeroes the milliseconds that set leaves alone.
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		cal.clear();
		cal.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		return cal.getTimeInMillis();
	}

	private List<Event> runEventQuery(String where, List<String> args, boolean grouped, int position, int limit,
			Set<Integer> mySchedule) {
		// Grouping by event id keeps one row per event when the location join matches more than
		// one row.
		String inner = EVENT_SELECT + where + "GROUP BY Event._id";
		String query;
		if (grouped) {
			// SQLite takes the bare columns of each item group from the row holding
			// MIN(StartLocal), so a grouped row shows the earliest occurrence and Occurrences
			// counts all of them.
			query = "SELECT *, MIN(StartLocal), COUNT(*) AS Occurrences FROM (" + inner + ") GROUP BY ItemId";
		} else {
			// A constant 1 keeps fromRow's read of Occurrences valid and marks no row as grouped.
			query = "SELECT *, 1 AS Occurrences FROM (" + inner + ")";
		}
		query += " ORDER BY StartLocal, EventId";
		// LIMIT 20 with position 40 returns rows 41 to 60; with no limit, LIMIT -1 lets SQLite
		// apply an offset alone.
		if (limit > 0) {
			query += " LIMIT " + limit + " OFFSET " + Math.max(position, 0);
		} else if (position > 0) {
			query += " LIMIT -1 OFFSET " + position;
		}
		Log.d(TAG, "query is " + query);

		List<Event> events = new ArrayList<Event>();
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			Cursor cursor = database.rawQuery(query, args.toArray(new String[args.size()]));
			while (cursor.moveToNext()) {
				events.add(fromRow(cursor, mySchedule));
			}
			cursor.close();
		} finally {
			database.unlock();
		}
		return events;
	}

	private static Event fromRow(Cursor cursor, Set<Integer> mySchedule) {
		Event event = new Event();
		// Columns are found by name, so the extra MIN column in the grouped query does not shift
		// them.
		event.setEventId(cursor.getInt(cursor.getColumnIndex("EventId")));
		event.setItemId(cursor.getInt(cursor.getColumnIndex("ItemId")));
		// The Item id is the event's item id, not the Event row id.
		event.setId(event.getItemId());
		event.setName(cursor.getString(cursor.getColumnIndex("Name")));
		event.setContent(cursor.getString(cursor.getColumnIndex("Content")));
		event.setItemType(cursor.getString(cursor.getColumnIndex("ItemType")));
		event.setImageFileName(cursor.getString(cursor.getColumnIndex("ImageFileName")));
		event.setImageFolderName(cursor.getString(cursor.getColumnIndex("ImageFolderName")));
		event.setImageUrl(cursor.getString(cursor.getColumnIndex("ImageUrl")));
		event.setImageId(cursor.getInt(cursor.getColumnIndex("ImageId")));
		int start = cursor.getColumnIndex("StartLocal");
		if (!cursor.isNull(start)) {
			event.setStartDate(new Date(cursor.getLong(start)));
		}
		int end = cursor.getColumnIndex("EndLocal");
		if (!cursor.isNull(end)) {
			event.setEndDate(new Date(cursor.getLong(end)));
		}
		event.setLocationName(cursor.getString(cursor.getColumnIndex("LocationName")));
		// A location is attached only when the outer join found one; otherwise no coordinates are
		// read.
		if (event.getLocationName() != null) {
			event.setLocation(new AmpLocation(event.getLocationName(), cursor.getFloat(cursor.getColumnIndex("Latitude")),
					cursor.getFloat(cursor.getColumnIndex("Longitude")), cursor.getInt(cursor.getColumnIndex("LocationItemId"))));
		}
		event.setGrouped(cursor.getInt(cursor.getColumnIndex("Occurrences")) > 1);
		// A null set, which updateMySchedule passes, leaves the flag false.
		event.setMySchedule(mySchedule != null && mySchedule.contains(event.getEventId()));
		return event;
	}
}
