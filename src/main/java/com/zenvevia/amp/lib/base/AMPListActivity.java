package com.zenvevia.amp.lib.base;

import android.app.Activity;

/**
 * Header HTML for list rows shown outside a list fragment.
 */
public class AMPListActivity {

	/**
	 * Formats the html of a header row the same way the list fragments do.
	 */
	public static String getHeaderHtml(int rootId, String html, Activity act) {
		return AmpListFragment.getHeaderHtml(rootId, html, act);
	}
}
