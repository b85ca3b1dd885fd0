// Stand-in for the BugSense crash reporter: the one static member the app calls. Breadcrumbs are
// written to the log under the tag "BugSenseHandler".
package com.bugsense.trace;

import android.util.Log;

public final class BugSenseHandler {
	private static final String TAG = "BugSenseHandler";

	private BugSenseHandler() {
	}

	public static void leaveBreadcrumb(String breadcrumb) {
		Log.d(TAG, "breadcrumb " + breadcrumb);
	}
}
