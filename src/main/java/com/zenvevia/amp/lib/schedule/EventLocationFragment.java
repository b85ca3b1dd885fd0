/*
 * Lists the locations that have events in a schedule and, on a click, opens ScheduleActivity
 * filtered to that location. Both steps use the same schedule id, so the listed locations and the
 * events shown belong together.
 */
package com.zenvevia.amp.lib.schedule;

import android.content.Intent;

import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.menu.AbstractMenuFragment;

import java.util.List;

/**
 * The locations that have events in the schedule; choosing one lists its events.
 */
public class EventLocationFragment extends AbstractMenuFragment {

	@Override
	public List<Item> populateMenuItems(int rootId) {
		return LocationInfoManager.getLocationsWithEventsAsItems(getScheduleId());
	}

	// a schedule view lists the locations of its source schedule
	private int getScheduleId() {
		int scheduleId = getArguments().getInt("ScheduleId", 0);
		// Id is read only when ScheduleId is 0, negative or missing; both arguments default to 0.
		return scheduleId > 0 ? scheduleId : getArguments().getInt("Id", 0);
	}

	@Override
	public void handleItemClick(long id, int position) {
		Item location = getItem(position);
		Intent intent = new Intent(getActivity(), ScheduleActivity.class);
		intent.putExtra("Id", getScheduleId());
		intent.putExtra("Name", location.getName());
		intent.putExtra("LocationId", location.getId());
		startActivity(intent);
	}
}
