/*
 * Hosts one fragment and passes lifecycle, menu and result calls to the injected
 * BaseActivityHelper. onCreate(Bundle) finds the fragment from the serialized Item extra, while
 * subclasses pass their own fragment to the two-argument form. With the "IsTopLevel" extra the
 * fragment sits inside a drawer layout, and the home button opens and closes the slide menu.
 */
package com.zenvevia.amp.lib.base;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LoadingActivity;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.NavigationManager;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.nav.NavigationManagerImpl;
import com.zenvevia.amp.lib.slider.DrawerHandledListener;
import com.zenvevia.amp.lib.slider.SlideMenuFragment;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;
import com.google.inject.Inject;

/**
 * Hosts one fragment. Subclasses hand their fragment to onCreate(Bundle, Fragment); started on its
 * own (the slider home) it shows the fragment of the "Item" extra with the slide menu as a drawer.
 */
public class AmpFragmentActivity extends RoboSherlockFragmentActivity implements DrawerHandledListener {
	private static final String TAG = "AmpFragmentActivity";

	@Inject protected BaseActivityHelper helper;

	private boolean isTopLevel;
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Item item = (Item) getIntent().getSerializableExtra("Item");
		NavigationManager navManager = Factory.getNavigationManager();
		// The item is turned into the intent that would launch it, and the navigation manager maps
		// that intent to a fragment.
		Fragment fragment = navManager.getFragment(navManager.getIntentForItem(item));
		onCreate(savedInstanceState, fragment);
	}

	public void onCreate(Bundle savedInstanceState, Fragment fragment) {
		super.onCreate(savedInstanceState);
		helper.onCreate();
		String title = getIntent().getStringExtra("Name");
		if (title != null) {
			setTitle(title);
		}

		// Without a drawer the fragment fills android.R.id.content, so no setContentView is
		// needed.
		int containerId = android.R.id.content;
		isTopLevel = getIntent().getBooleanExtra("IsTopLevel", false);
		if (isTopLevel) {
			setContentView(R.layout.fragment_drawer_host);
			containerId = R.id.fragment_container;
			// setupDrawer must run after setContentView, because it looks up the drawer layout and
			// the slide menu fragment declared in that layout.
			setupDrawer();
		}

		// the arguments must be in place before the fragment makes its view
		fragment.setArguments(NavigationManagerImpl.intentToFragmentArguments(getIntent()));
		fragment.setHasOptionsMenu(true);
		Log.d(TAG, "showing " + fragment.getClass().getName());
		// replace removes any fragment already in the container, so a recreated activity ends up
		// with only the new one.
		getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commit();
	}

	private void setupDrawer() {
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		SlideMenuFragment slider = (SlideMenuFragment) getSupportFragmentManager().findFragmentById(R.id.drawer);
		// The slide menu calls closeDrawer and handleItemSelected back on this activity.
		slider.setDrawerListener(this);
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer,
				R.string.open_drawer, R.string.close_drawer);
		drawerLayout.setDrawerListener(drawerToggle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (drawerToggle != null) {
			// Syncing here, after the saved state is restored, makes the toggle icon match the
			// drawer's restored position; the toggle is null when there is no drawer.
			drawerToggle.syncState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (drawerToggle != null) {
			drawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		helper.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		helper.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		helper.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		helper.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		helper.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The helper's return value is ignored, so the menu is always shown and the hosted
		// fragment can add its items.
		helper.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only top-level screens have a drawer; on other screens the home item goes to the helper.
		if (isTopLevel && item.getItemId() == android.R.id.home) {
			View drawer = findViewById(R.id.drawer);
			if (drawerLayout.isDrawerOpen(drawer)) {
				drawerLayout.closeDrawer(drawer);
			} else {
				drawerLayout.openDrawer(drawer);
			}
			return true;
		}
		// false lets the hosted fragment handle its own items
		return helper.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!helper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
			// This is checked only for results the helper did not handle. LoadingActivity starts
			// with ResetDatabase and this screen finishes, so the user does not come back to
			// screens that show deleted data.
			if (resultCode == MainActivity.RESULT_CLEAR_DATA) {
				// the sync settings screen deleted the data: load it again
				Intent i = new Intent(this, LoadingActivity.class);
				i.putExtra("ResetDatabase", true);
				startActivity(i);
				finish();
			}
		}
	}

	/*
	 * If launched from within the app (has a "Name" extra) go back normally,
	 * otherwise go to the home activity.
	 */
	@Override
	public void onBackPressed() {
		// A top-level screen leaves through the normal back stack even without a "Name" extra.
		if (isTopLevel || getIntent().hasExtra("Name")) {
			super.onBackPressed();
		} else {
			helper.handleBackPressed();
		}
	}

	@Override
	public void closeDrawer() {
		if (drawerLayout != null) {
			drawerLayout.closeDrawers();
		}
	}

	@Override
	public void handleItemSelected(Item item) {
		// Items chosen in the slide menu are opened with request code 0.
		Factory.getNavigationManager().handleItemClickAndLoadActivity(this, 0, item);
	}
}
