package com.zenvevia.amp.lib.auth;

/**
 * A screen (dialog or activity) that shows the login form of LoginScreenHelper.
 */
public interface LoginScreen {

	/**
	 * Closes the screen once the user has logged in, logged out or cancelled.
	 */
	void handleCloseScreen();
}
