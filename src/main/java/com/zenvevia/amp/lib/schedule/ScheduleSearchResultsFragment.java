package com.zenvevia.amp.lib.schedule;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The events that match the search form: text, keywords and a date range.
 */
public class ScheduleSearchResultsFragment extends AbstractScheduleFragment {

	@Override
	public List<Event> getEvents() {
		Bundle args = getArguments();
		return getEventSvc().searchEvents(args.getString("SearchQuery"), args.getStringArray("Keywords"),
				getDate(args, "From"), getDate(args, "To"));
	}

	@Override
	public List<Event> getEvents(int position, int limit) {
		// all results come at once
		return position > 0 ? new ArrayList<Event>() : getEvents();
	}

	private static Calendar getDate(Bundle args, String prefix) {
		if (!args.containsKey(prefix + "Year")) {
			return null;
		}
		return new GregorianCalendar(args.getInt(prefix + "Year"), args.getInt(prefix + "Month"), args.getInt(prefix + "Day"));
	}
}
