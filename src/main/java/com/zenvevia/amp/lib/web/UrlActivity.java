/*
 * In-app browser activity: hosts a UrlFragment and shows a problem dialog whose message is the
 * exception the fragment has stored. If no "Name" extra was passed, the title falls back to the
 * information string.
 */
package com.zenvevia.amp.lib.web;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * The in-app browser: shows the url in the "Content" extra in a UrlFragment.
 */
public class UrlActivity extends AmpFragmentActivity {

	private static final int DIALOG_PROBLEM = 0;

	private UrlFragment urlFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Kept in a field so that onPrepareDialog can read the fragment's exception later.
		urlFragment = new UrlFragment();
		super.onCreate(savedInstanceState, urlFragment);
		// With a "Name" extra the title is presumably set by the base activity, so it is left
		// untouched here.
		if (getIntent().getStringExtra("Name") == null) {
			setTitle(R.string.information);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_PROBLEM) {
			// The message starts empty and is filled in onPrepareDialog, which runs on every
			// showing, while the dialog itself is created once and reused.
			return new AlertDialog.Builder(this).setTitle(R.string.dialog_problem_title).setMessage("")
					.setPositiveButton(R.string.button_ok, null).create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Shows the stored exception's toString; with no exception the dialog keeps its previous
		// or empty message.
		if (id == DIALOG_PROBLEM && urlFragment != null && urlFragment.exceptionForDialog != null) {
			((AlertDialog) dialog).setMessage(urlFragment.exceptionForDialog.toString());
		}
	}
}
