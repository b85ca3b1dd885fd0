/*
 * Lists the keyword categories of a schedule through the injected EventService and opens that
 * category's schedule on a click. The click passes on the Item, isOneDay and Date arguments this
 * fragment received.
 */
package com.zenvevia.amp.lib.schedule;

import android.content.Intent;
import android.os.Bundle;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.menu.AbstractMenuFragment;
import com.google.inject.Inject;

import java.util.Calendar;
import java.util.List;

/**
 * The keywords of a schedule's events; choosing one opens the schedule for that category.
 */
public class CategoriesFragment extends AbstractMenuFragment {

	@Inject
	EventService eventSvc;

	@Override
	public List<Item> populateMenuItems(int rootId) {
		return eventSvc.getCategories(rootId);
	}

	@Override
	public void handleItemClick(long id, int position) {
		Bundle args = getArguments();
		Item schedule = (Item) args.getSerializable("Item");
		// The clicked item's id is the keyword id, because getCategories builds the items that
		// way.
		Intent intent = Factory.getNavigationManager().getScheduleForCategory(schedule, rootId,
				args.getBoolean("isOneDay", false), (Calendar) args.getSerializable("Date"), getItem(position).getId());
		startActivity(intent);
	}
}
