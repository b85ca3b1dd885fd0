/*
 * Declares the event queries the schedule screens call; the implementation reads the synced tables
 * and the user's My Schedule store.
 */
package com.zenvevia.amp.lib.schedule;

import android.app.Activity;

import com.zenvevia.amp.lib.item.Item;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public interface EventService {

	/**
	 * The events saved in My Schedule, in start order.
	 */
	public ArrayList<Event> getMyScheduleEvents();

	/**
	 * Takes the Event row id, as getEventId returns it, not the item id; true adds the event and
	 * false removes it.
	 */
	public void updateMySchedule(int eventId, boolean inSchedule);

	/**
	 * True when that Event row id is saved in My Schedule.
	 */
	public boolean getMySchedule(int eventId);

	/**
	 * The first header child of the schedule, or null.
	 */
	public Item getHeaderRow(int scheduleId);

	/**
	 * Offers the event to the device calendar.
	 */
	public void handleExternalCalendarAdd(Activity act, Event event);

	/**
	 * Events at the location item, from the start of the given day for numDays days.
	 */
	public List<Event> getEventsAtLocation(int locationItemId, Calendar day, int numDays);

	/**
	 * The latest cached event start in milliseconds, or 0 when there are no events.
	 */
	public long getMaxDate();

	/**
	 * The event id of the first occurrence of an event item, or 0.
	 */
	public int getEventIdForItem(int itemId);

	/**
	 * Events in start order. Filters with a value of 0 or less (or a null day) are not applied;
	 * numDays counts from the start of the given day. With grouped set, the occurrences of one
	 * item become one row. A limit of 0 or less returns all rows from the position on.
	 */
	public List<Event> getEvents(int scheduleId, int itemId, int categoryId, int locationItemId, Calendar day,
			int numDays, boolean grouped, int position, int limit);

	/**
	 * The keywords of the schedule's events as items (id = keyword id, name = keyword).
	 */
	public List<Item> getCategories(int scheduleId);

	/**
	 * Events whose name or text contains the query and that carry all the keywords, between the
	 * two days (either may be null).
	 */
	public List<Event> searchEvents(String query, String[] keywords, Calendar from, Calendar to);
}
