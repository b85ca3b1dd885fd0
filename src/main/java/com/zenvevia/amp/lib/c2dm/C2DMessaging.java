/*
 * Sends the registration request as a service intent aimed at the Google services framework
 * package. The request carries a PendingIntent under "app" and the sender id under "sender".
 */
package com.zenvevia.amp.lib.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Asks the push service for a registration id. The answer comes back as a REGISTRATION intent to
 * C2DMBroadcastReceiver.
 */
public class C2DMessaging {
	private static final String TAG = "C2DMessaging";
	public static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
	public static final String EXTRA_SENDER = "sender";
	public static final String EXTRA_APPLICATION_PENDING_INTENT = "app";
	public static final String GSF_PACKAGE = "com.google.android.gsf";
	public static final String SENDER_ID = "dummy@google.com";

	public static void register(Context context) {
		Intent registrationIntent = new Intent(REQUEST_REGISTRATION_INTENT);
		registrationIntent.setPackage(GSF_PACKAGE);
		registrationIntent.putExtra(EXTRA_APPLICATION_PENDING_INTENT,
				PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		registrationIntent.putExtra(EXTRA_SENDER, SENDER_ID);
		try {
			// A null result means no service matched. Both that and a refused start are only
			// logged, and register returns nothing, so the caller cannot tell whether registration
			// began.
			if (context.startService(registrationIntent) == null) {
				Log.d(TAG, "no push service on this device");
			}
		} catch (RuntimeException e) {
			// the push service may refuse the request (no permission, app in background)
			Log.d(TAG, "push registration refused: " + e);
		}
	}
}
