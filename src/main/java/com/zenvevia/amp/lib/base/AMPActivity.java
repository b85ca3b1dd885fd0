/*
 * Base activity that passes each lifecycle call to the injected BaseActivityHelper after the
 * superclass has handled it, along with menu creation, item selection, activity results and the
 * back key. The two-argument onCreate lets a subclass set its layout once the helper has run its
 * onCreate.
 */
package com.zenvevia.amp.lib.base;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockActivity;
import com.google.inject.Inject;

/**
 * Base of the library's plain (non-fragment) screens: forwards the lifecycle, the options menu and
 * activity results to the shared BaseActivityHelper.
 */
public class AMPActivity extends RoboSherlockActivity {
	private static final String TAG = "AMPActivity";

	@Inject protected BaseActivityHelper helper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The helper is injected during super.onCreate, so it can be used only after that call.
		helper.onCreate();
	}

	protected void onCreate(Bundle savedInstanceState, int layoutResId) {
		super.onCreate(savedInstanceState);
		helper.onCreate();
		setContentView(layoutResId);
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
		// Whether the menu is shown depends only on the helper's return value.
		return helper.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return helper.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results the helper does not claim go on to the default handling.
		if (!helper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/*
	 * If launched from within the app (has a "Name" extra) go back normally,
	 * otherwise go to the home activity.
	 */
	@Override
	public void onBackPressed() {
		if (getIntent().hasExtra("Name")) {
			super.onBackPressed();
		} else {
			Log.d(TAG, "not launched from the app, going home");
			helper.handleBackPressed();
		}
	}

	public void setupBackground(View view) {
		helper.setupBackground(view, "bgimagepath", "backgroundcolor");
	}

	public int getRootId() {
		return helper.getRootId();
	}
}
