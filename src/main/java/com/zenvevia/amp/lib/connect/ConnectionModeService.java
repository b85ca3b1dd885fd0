/*
 * Holds a connection mode chosen once, at construction, from ConnectivityService; the only later
 * change is handleTimeout. The startup messages and isOperationAllowedAndShowAlert read the mode
 * and take their strings from LibraryApplication.context, so that context must be set before any
 * of them runs.
 */
package com.zenvevia.amp.lib.connect;

import android.content.Context;
import android.util.Log;

import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;

/**
 * The connection mode of this run: connected, server not reachable (the content could not be
 * loaded in time) or no network at all. In the last two modes only the local content is used.
 */
public class ConnectionModeService {
	private static final String TAG = "ConnectionModeService";
	public static final int MODE_CONNECTED = 1;
	public static final int MODE_SERVER_UNREACHABLE = 2;
	public static final int MODE_NO_CONNECTION = 3;

	private int currentMode;

	public ConnectionModeService() {
		currentMode = ConnectivityService.networkAvailable() ? MODE_CONNECTED : MODE_NO_CONNECTION;
		Log.d(TAG, "connection mode " + currentMode);
	}

	public int getCurrentMode() {
		return currentMode;
	}

	public boolean isConnectedMode() {
		return currentMode == MODE_CONNECTED;
	}

	/**
	 * Called when the server did not answer in time.
	 */
	public void handleTimeout() {
		Log.d(TAG, "server timed out");
		// A timeout sets this mode even if the device had no network at start, and nothing here
		// ever sets connected again.
		currentMode = MODE_SERVER_UNREACHABLE;
	}

	public String getStartupMessageTitle() {
		// Any mode other than server unreachable, connected included, gets the no-connection text.
		return getString(currentMode == MODE_SERVER_UNREACHABLE ? R.string.server_unreachable_title : R.string.no_connection_title);
	}

	public String getStartupMessage() {
		return getString(currentMode == MODE_SERVER_UNREACHABLE ? R.string.server_unreachable_message : R.string.no_connection_message);
	}

	/**
	 * Returns true when connected; otherwise tells the user that the operation needs a
	 * connection and returns false.
	 */
	public boolean isOperationAllowedAndShowAlert(Context ctx, String operation) {
		if (isConnectedMode()) {
			return true;
		}
		AlertService.presentAlert(ctx, getString(R.string.no_connection_title),
				LibraryApplication.context.getString(R.string.operation_needs_connection, operation));
		return false;
	}

	private static String getString(int id) {
		return LibraryApplication.context.getString(id);
	}
}
