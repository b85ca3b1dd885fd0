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
		return LocationInfoManager.getLocationsWithEventsAsItems(rootId);
	}

	@Override
	public void handleItemClick(long id, int position) {
		Item location = getItem(position);
		Intent intent = new Intent(getActivity(), ScheduleActivity.class);
		intent.putExtra("Id", rootId);
		intent.putExtra("Name", location.getName());
		intent.putExtra("LocationId", location.getId());
		startActivity(intent);
	}
}
