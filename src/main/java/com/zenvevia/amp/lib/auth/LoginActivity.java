/*
 * Activity that hosts the shared login form. LoginScreenHelper supplies the layout, wires the
 * views with this activity as the click listener and receives every click; handleCloseScreen
 * finishes the activity.
 */
package com.zenvevia.amp.lib.auth;

import android.os.Bundle;
import android.view.View;

import com.zenvevia.amp.lib.base.AMPActivity;

/**
 * Screen of the LoginScreen item type: the member logs in or out.
 */
public class LoginActivity extends AMPActivity implements LoginScreen, View.OnClickListener {
	private LoginScreenHelper loginHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The helper must exist before the inflate below, because it chooses the layout.
		loginHelper = new LoginScreenHelper(this);
		View view = getLayoutInflater().inflate(loginHelper.getLoginLayoutId(), null);
		setContentView(view);
		loginHelper.setupLoginScreenView(this, view, this);
	}

	public void onClick(View v) {
		loginHelper.handleOnClick(this, this, v);
	}

	public void handleCloseScreen() {
		finish();
	}
}
