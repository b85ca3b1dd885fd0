// Stand-in for Google Play services (com.google.android.gms.common.GooglePlayServicesUtil): the
// stand-in services (maps, location client) are always there, so the check answers SUCCESS.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		// Always false, whereas Play services treat missing, outdated or disabled services as
		// recoverable.
		return false;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode)
				.setPositiveButton(android.R.string.ok, null).create();
	}

	/** The stand-in ships no outside code, so it has no licence text to show. */
	public static String getOpenSourceSoftwareLicenseInfo(Context context) {
		return "";
	}
}
