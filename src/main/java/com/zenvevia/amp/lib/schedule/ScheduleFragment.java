/*
 * Loads a schedule list's events from the event service, taking every filter from the fragment's
 * argument bundle. Each input comes from its own small overridable getter, so a subclass changes
 * one filter by overriding one getter.
 */
package com.zenvevia.amp.lib.schedule;

import android.os.Bundle;

import java.util.Calendar;
import java.util.List;

/**
 * The events of a schedule item. A grouped row opens this list again with the "ItemId" of its
 * item, which then shows every occurrence of that item; "LocationId" limits it to one location.
 */
public class ScheduleFragment extends AbstractScheduleFragment {

	@Override
	public List<Event> getEvents() {
		return getEvents(0, 0);
	}

	@Override
	public List<Event> getEvents(int position, int limit) {
		Bundle args = getArguments();
		int itemId = args.getInt("ItemId", 0);
		// An item id replaces the schedule: with ItemId 7 the schedule id passed is 0, and only
		// when ItemId is 0 or missing does getScheduleId count.
		int scheduleId = itemId > 0 ? 0 : getScheduleId();
		return getEventSvc().getEvents(scheduleId, itemId, args.getInt("CategoryId", 0), args.getInt("LocationId", 0),
				getDay(), getNumDays(), isGrouped(), position, limit);
	}

	// a schedule view shows the events of its source schedule
	protected int getScheduleId() {
		int scheduleId = getArguments().getInt("ScheduleId", 0);
		// ScheduleId wins when positive; otherwise Id is used, and 0 when neither is set.
		return scheduleId > 0 ? scheduleId : getArguments().getInt("Id", 0);
	}

	protected Calendar getDay() {
		// Null when no Date argument was set; MultipleDaysFragment substitutes today.
		return (Calendar) getArguments().getSerializable("Date");
	}

	protected int getNumDays() {
		return getArguments().getInt("NumDays", 0);
	}

	protected boolean isGrouped() {
		// Grouped exactly when no positive ItemId is set, the same test getEvents uses to drop the
		// schedule id.
		return getArguments().getInt("ItemId", 0) <= 0;
	}
}
