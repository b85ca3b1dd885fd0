/*
 * Base intent service for push events. runIntentInService points an intent at the receiver class
 * and starts it, and onHandleIntent, on the worker thread, sends it to the abstract callbacks by
 * action. Intents with any other action are ignored.
 */
package com.zenvevia.amp.lib.c2dm;

import java.io.IOException;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import roboguice.service.RoboIntentService;

/**
 * Service that receives the push intents handed over by C2DMBroadcastReceiver and calls
 * onRegistered, onUnregistered, onError or onMessage. It is a RoboGuice service, so the
 * injected fields of a subclass are filled when it is created.
 */
public abstract class C2DMBaseReceiver extends RoboIntentService {
	private static final String TAG = "C2DMBaseReceiver";
	public static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";
	private static final String RECEIVER_CLASS = "com.zenvevia.amp.lib.c2dm.C2DMReceiver";

	private final String senderId;

	public C2DMBaseReceiver(String senderId) {
		// The sender id also names the IntentService worker thread.
		super(senderId);
		this.senderId = senderId;
	}

	public abstract void onRegistered(Context context, String registrationId) throws IOException;

	protected abstract void onMessage(Context context, Intent intent);

	public abstract void onError(Context context, String errorId);

	public void onUnregistered(Context context) {
	}

	/**
	 * Starts the receiver service with the intent.
	 */
	public static void runIntentInService(Context context, Intent intent) {
		// The intent's target is replaced by the fixed class name, so that class must be a service
		// declared in this package.
		intent.setClassName(context, RECEIVER_CLASS);
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		Log.d(TAG, "push intent " + action + " for sender " + senderId);
		if (REGISTRATION_CALLBACK_INTENT.equals(action)) {
			String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
			String error = intent.getStringExtra(EXTRA_ERROR);
			// An intent with both an error and an id reports only the error; one with none of the
			// three extras is dropped without notice.
			if (error != null) {
				onError(context, error);
			} else if (intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
				onUnregistered(context);
			} else if (registrationId != null) {
				try {
					onRegistered(context, registrationId);
				} catch (IOException e) {
					// A failure in onRegistered is logged and not rethrown, so the service goes on
					// to the next intent.
					Log.e(TAG, "registration failed", e);
				}
			}
		} else if (C2DM_INTENT.equals(action)) {
			onMessage(context, intent);
		}
	}
}
