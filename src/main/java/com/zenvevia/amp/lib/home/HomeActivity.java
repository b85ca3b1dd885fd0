/*
 * Opens on the menu of the root item found in ItemSubItem. On each resume it opens, once, any item
 * passed in as ItemIdToLoad. The root id is written into the intent before the base class creates
 * the menu fragment.
 */
package com.zenvevia.amp.lib.home;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.base.AmpFragmentActivity;
import com.zenvevia.amp.lib.menu.MenuFragment;
import com.zenvevia.amp.lib.persistance.DatabaseService;

/**
 * Home screen of the "sublevel" navigation style: the root items as a menu, each opening its own
 * screen.
 */
public class HomeActivity extends AmpFragmentActivity {
	private static final String TAG = "HomeActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must run before super.onCreate, which receives the menu fragment for this activity.
		getIntent().putExtra("Id", getRootId());
		super.onCreate(savedInstanceState, new MenuFragment());
	}

	@Override
	public void onResume() {
		super.onResume();
		// an item to open was passed in (a push message)
		int itemId = getIntent().getIntExtra("ItemIdToLoad", 0);
		if (itemId > 0) {
			// Cleared first, so the next resume does not open the same item again.
			getIntent().putExtra("ItemIdToLoad", 0);
			Intent intent = Factory.getNavigationManager().getIntentForItem(itemId);
			// An item without an intent is ignored.
			if (intent != null) {
				startActivity(intent);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Ends the activity directly; the inherited back handling is not run.
		finish();
	}

	/**
	 * The root menu is the child of ParentId 0 in ItemSubItem.
	 */
	private int getRootId() {
		int root = 0;
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			Cursor cursor = database.query("ItemSubItem", new String[] { "ChildId" }, "ParentId=?", Integer.toString(0));
			// With several rows the last ChildId wins; with none the root stays 0.
			while (cursor.moveToNext()) {
				root = cursor.getInt(0);
			}
			cursor.close();
		} finally {
			// Released in finally, so a failed query does not leave the database locked.
			database.unlock();
		}
		Log.d(TAG, "root is " + root);
		return root;
	}
}
