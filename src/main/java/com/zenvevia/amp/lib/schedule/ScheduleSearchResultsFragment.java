/*
 * Runs an event search with text, keywords and an optional date range from the arguments, then
 * removes events too far from the device's last known location. The distance filter applies only
 * when DistanceFilter is positive and a last location exists; otherwise every result is kept. All
 * results come as one page, so paging asks past the first position get an empty list.
 */
package com.zenvevia.amp.lib.schedule;

import android.location.Location;
import android.os.Bundle;

import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

/**
 * The events that match the search form: text, keywords, a date range and a distance in miles
 * from the device.
 */
public class ScheduleSearchResultsFragment extends AbstractScheduleFragment {

	@Inject
	AmpLocationManager locationManager;

	@Override
	public List<Event> getEvents() {
		Bundle args = getArguments();
		List<Event> events = getEventSvc().searchEvents(args.getString("SearchQuery"), args.getStringArray("Keywords"),
				getDate(args, "From"), getDate(args, "To"));
		int miles = args.getInt("DistanceFilter", 0);
		// The location manager is consulted only when a distance is set; a null location skips the
		// filter entirely.
		Location here = miles > 0 ? locationManager.getLastLocation() : null;
		if (here != null) {
			// An iterator is used so events can be removed during the loop, which needs the list
			// returned by the service to support remove.
			Iterator<Event> it = events.iterator();
			while (it.hasNext()) {
				Event event = it.next();
				// Events with no location are always dropped while the filter is active; with
				// DistanceFilter 3, a distance of 2.9 stays and 3.1 is removed.
				if (event.getLocation() == null || event.getLocation().getDistanceToLocation(here) > miles) {
					it.remove();
				}
			}
		}
		return events;
	}

	@Override
	public List<Event> getEvents(int position, int limit) {
		// all results come at once
		return position > 0 ? new ArrayList<Event>() : getEvents();
	}

	/**
	 * Reads a date stored as three int extras under the prefix, e.g. FromYear, FromMonth and
	 * FromDay; a missing Year key means no bound.
	 */
	private static Calendar getDate(Bundle args, String prefix) {
		if (!args.containsKey(prefix + "Year")) {
			return null;
		}
		// Month is zero-based as GregorianCalendar expects, so FromMonth 0 is January; a missing
		// Month or Day reads as 0.
		return new GregorianCalendar(args.getInt(prefix + "Year"), args.getInt(prefix + "Month"), args.getInt(prefix + "Day"));
	}
}
