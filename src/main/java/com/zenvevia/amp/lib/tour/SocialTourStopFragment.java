/*
 * Fills missing page arguments from the tour stop looked up by Id, then lets PageFragment build
 * its view from them.
 */
package com.zenvevia.amp.lib.tour;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvevia.amp.lib.web.PageFragment;

/**
 * The page of one social tour stop ("Id"), opened from the tour list or its map.
 */
public class SocialTourStopFragment extends PageFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The arguments are changed in place, so the filled values stay in the bundle for later
		// view creations.
		Bundle args = getArguments();
		SocialTourItem stop = SocialTourManager.getTourStop(args.getInt("Id", 0));
		if (args.getString("Content") == null) {
			// A Content argument from the caller wins; next the stop's content, and when that is
			// null the Description argument.
			args.putString("Content", stop.getContent() != null ? stop.getContent() : args.getString("Description"));
		}
		if (args.getString("ItemType") == null) {
			// Falls back to "Location" when neither the caller nor the stop gives an item type.
			args.putString("ItemType", stop.getItemType() != null ? stop.getItemType() : "Location");
		}
		// Must come last: the base view is built from the arguments just filled.
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
