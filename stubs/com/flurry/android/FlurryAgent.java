// Stand-in for the Flurry analytics agent: the static members the app calls. Sessions and events
// are written to the log under the tag "FlurryAgent" instead of being sent.
package com.flurry.android;

import java.util.Map;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "start session " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "end session " + context.getClass().getSimpleName());
	}

	public static void onPageView() {
		Log.d(TAG, "page view");
	}

	public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
		Log.d(TAG, "event " + eventId + " " + parameters + (timed ? " timed" : ""));
	}

	public static void logEvent(String eventId, boolean timed) {
		Log.d(TAG, "event " + eventId + (timed ? " timed" : ""));
	}

	public static void endTimedEvent(String eventId) {
		Log.d(TAG, "end event " + eventId);
	}

	public static void onEvent(String eventId, Map<String, String> parameters) {
		Log.d(TAG, "event " + eventId + " " + parameters);
	}

	public static void onEvent(String eventId) {
		Log.d(TAG, "event " + eventId);
	}
}
