/*
 * Decides whether the current user may open an item by comparing the item's "AccessLevel" extra
 * property, read from the main database, with the role that Credentials reports. isLoginRequired
 * reads a boolean resource flag, and showNoAccessDialog shows the standard refusal with a single
 * OK button.
 */
package com.zenvevia.amp.lib.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.persistance.DatabaseService;

public class AuthManager {

	private static final String TAG = "AuthManager";
	
	public static boolean isLoginRequired(Context ctx) {
		return ctx.getResources().getBoolean(R.bool.limit_access);
	}
	
	/**
	 * A level of 0, which is also the default, means open to everyone; otherwise the user's role
	 * must be at least the level. Example: level 3 with role 2 gives false, and level 3 with role
	 * 3 gives true.
	 */
	public static boolean isAuthorized(Activity ctx, int itemId) {
		boolean authorized = true;
		int level = getAccessLevel(itemId);
		int userlevel = Credentials.getLoggedInRole(ctx);
		if ((level > 0) && (level > userlevel)) {
			// user is not authorized to access this item
			authorized = false;
			Log.w(TAG, "Unauthorized access for " + itemId + "; required level = " + level + " user level = " + userlevel);
		}
		
		return authorized;
	}
	
	public static void showNoAccessDialog(Activity ctx) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);        
        builder.setTitle(R.string.problem)
        	.setMessage(R.string.error_unauthorized)
           	.setPositiveButton(R.string.ok, null)
           	.create()
           	.show();
	}
	
	/**
	 * The database lock is held only for the read, and the finally block releases it even if the
	 * read throws. A missing property defaults to "0". A non-numeric value makes parseInt throw
	 * NumberFormatException after the unlock.
	 */
	private static int getAccessLevel(int itemId) {
		int level = 0;
		DatabaseService dbService = Factory.getMainDatabase();
		try {
			dbService.lock();
			String valueAsString = dbService.getItemExtraProperty(itemId, "AccessLevel", "0");
			level = Integer.parseInt(valueAsString);
		} finally {
			dbService.unlock();
		}
		return level;
	}

}
