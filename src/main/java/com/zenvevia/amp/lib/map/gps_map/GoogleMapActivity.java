/*
 * Builds the fragment from a class name, hands it to the base activity's onCreate, and then adds a
 * Near Me menu item. Subclasses call the two-argument onCreate to host their own map fragment.
 */
package com.zenvevia.amp.lib.map.gps_map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.actionbarsherlock.view.Menu;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Hosts a Google map fragment (GoogleMapFragment unless a subclass names another one) and offers
 * the "Near Me" list of the map's locations (item id 2, which the map fragment handles).
 */
public class GoogleMapActivity extends AmpFragmentActivity {
	private static final String TAG = "GoogleMapActivity";
	private static final int NEAR_ME = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		onCreate(savedInstanceState, GoogleMapFragment.class.getName());
	}

	public void onCreate(Bundle savedInstanceState, String fragmentClassName) {
		Log.d(TAG, "hosting " + fragmentClassName);
		// Fragment.instantiate creates the fragment by reflection, so the class needs a public
		// no-argument constructor.
		super.onCreate(savedInstanceState, Fragment.instantiate(this, fragmentClassName));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, NEAR_ME, 0, R.string.near_me);
		// Returning true keeps the menu shown.
		return true;
	}
}
