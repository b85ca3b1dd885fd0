/*
 * Lists locations for the user to add to a custom tour: with a positive map id from the arguments
 * it lists that map's locations, otherwise all of them. A click resolves the chosen item to a
 * location id by name through TourManager. If that id is already in the tour it shows a toast;
 * otherwise it adds the id and closes the activity.
 */
package com.zenvevia.amp.lib.tour;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.menu.MenuFragment;

import java.util.List;

public class TourLocationsFragment extends MenuFragment {

	private int mapId;
	private static final String TAG = "TourLocationsFragment";
	public static final String MAP_ID_ARG = "TourMapId";

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getInt returns 0 when the TourMapId argument is absent, which makes populateMenuItems
		// list all locations.
		mapId = getArguments().getInt(MAP_ID_ARG);
	}

	@Override
	public List<Item> populateMenuItems(int id) {
		Log.d(TAG, "populate menu items iwth id " + id);
		List<Item> locations;
		if (mapId > 0)
			locations = LocationInfoManager.getLocationsAsItemsForMap(mapId);
		else
			locations = LocationInfoManager.getAllLocationsAsItems();
		return locations;
	}

	@Override
	public void handleItemClick(long id, int position) {
		// The click id, not the position, is used as the index into menuItems.
		addItemToTour((int) id);
	}

	/**
	 * Add an item to the tour.
	 * 
	 * @param id
	 */
	private void addItemToTour(int id) {
		// When no location item has this name, tourLoc is -1, and that value goes through the same
		// check and insert.
		int tourLoc = TourManager.getLocationFromPage(menuItems.get(id)
				.getName());
		Log.d(TAG, "menu activity, tourLoc id: " + tourLoc);
		if (TourManager.isInTour(tourLoc)) {
			// The item is in the tour already, tell user.
			Toast toast = Toast.makeText(getActivity(),
					"This item has already been added to your tour.",
					Toast.LENGTH_LONG);
			toast.show();
		} else {
			// Add the item to the tour and finish the activity
			TourManager.addItemToTour(tourLoc);
			Item item = menuItems.get(id);
			getActivity().finish();
		}
	}
}
