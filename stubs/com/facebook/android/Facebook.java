// Stand-in for the Facebook SDK class com.facebook.android.Facebook: the members the start-up
// calls. The install report is written to the log under the tag "Facebook" instead of being sent.
package com.facebook.android;

import android.content.Context;
import android.util.Log;

public class Facebook {
	private static final String TAG = "Facebook";

	private final String appId;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void publishInstall(Context context) {
		Log.d(TAG, "install of app " + appId + " reported");
	}
}
