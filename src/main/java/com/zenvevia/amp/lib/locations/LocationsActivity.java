/*
 * Hosts the nearest-locations list in a screen that can narrow it by name. LocationsFragment takes
 * the list its parent builds and, when a search text is given, keeps only the items whose names
 * contain it, in the parent's order.
 */
package com.zenvevia.amp.lib.locations;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;
import com.zenvevia.amp.lib.item.Item;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Locations found from a map: with the extra "query" the locations whose name contains it, with
 * "nearMe" the locations nearest to the current position. Either way they are sorted by distance
 * like the nearest-locations list.
 */
public class LocationsActivity extends AmpFragmentActivity {
	private static final String TAG = "LocationsActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new LocationsFragment());
	}

	public static class LocationsFragment extends NearestLocationFragment {
		@Override
		public List<Item> populateMenuItems(int rootId) {
			List<Item> items = super.populateMenuItems(rootId);
			String query = getArguments().getString("query");
			// When "nearMe" is set, or the query is missing or only spaces, the parent's list is
			// returned unchanged.
			if (getArguments().getBoolean("nearMe", false) || query == null || query.trim().length() == 0) {
				return items;
			}
			// Both sides are lowercased with the default locale, so "Gate" matches a query of "
			// gate ".
			String match = query.trim().toLowerCase(Locale.getDefault());
			List<Item> found = new ArrayList<Item>();
			for (Item item : items) {
				// Items without a name never match a query.
				if (item.getName() != null && item.getName().toLowerCase(Locale.getDefault()).contains(match)) {
					found.add(item);
				}
			}
			return found;
		}
	}
}
