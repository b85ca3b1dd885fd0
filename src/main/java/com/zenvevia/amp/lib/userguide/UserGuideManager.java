/*
 * Builds the intent that opens the user guide for the advanced map, using a guide item named by
 * the map's "UserGuideId" property when one exists and UserGuideActivity otherwise.
 */
package com.zenvevia.amp.lib.userguide;

import android.content.Context;
import android.content.Intent;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;

public class UserGuideManager {

	/**
	 * Returns the number stored in the map's UserGuideId property, or -1 when it is absent; a
	 * non-numeric value makes parseInt throw, and the lock is still released by finally.
	 */
	private static int getUserGuideId(int mapId) {
		int id = -1;
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			String idValue = database.getItemExtraProperty(mapId, "UserGuideId");
			if (idValue != null) {
				id = Integer.parseInt(idValue);
			}
		} finally {
			database.unlock();
		}
		return id;
	}

	public static Intent getUserGuideIntent(Context ctx) {
		// get the map that this user guide belongs to
		int mapId = LocationInfoManager.getAdvancedMapId();

		Intent intent;
		// the map may have a specific user guide
		int userGuideId = getUserGuideId(mapId);
		
		// An id of 0 or below, including the -1 default, falls back to the built-in guide screen;
		// the three extras are added in either case.
		if (userGuideId > 0) {
			intent = Factory.getNavigationManager().getIntentForItem(userGuideId);
		} else {
			intent = new Intent(ctx, UserGuideActivity.class);
		}
		intent.putExtra("mapId", mapId);
		intent.putExtra("name", ctx.getString(R.string.user_guide));
		intent.putExtra("hidesponsor", true);
		return intent;
	}

}
