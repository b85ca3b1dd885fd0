/*
 * Dialog host for the same login form as LoginActivity. The owning Activity, not the dialog, is
 * passed to the helper for setup and clicks, and closing dismisses the dialog. getLoginCanceled
 * reports the helper's cancel state so a caller can check it after the dialog goes away.
 */
package com.zenvevia.amp.lib.auth;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

/**
 * The login form shown as a dialog when an item needs a login.
 */
public class LoginDialog extends Dialog implements LoginScreen, View.OnClickListener {
	private final Activity ctx;
	private final LoginScreenHelper helper;

	public LoginDialog(Activity ctx) {
		super(ctx);
		this.ctx = ctx;
		helper = new LoginScreenHelper(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(helper.getLoginLayoutId(), null);
		setContentView(view);
		helper.setupLoginScreenView(ctx, view, this);
	}

	public void onClick(View v) {
		helper.handleOnClick(ctx, this, v);
	}

	public void handleCloseScreen() {
		dismiss();
	}

	public boolean getLoginCanceled() {
		return helper.isCanceled();
	}
}
