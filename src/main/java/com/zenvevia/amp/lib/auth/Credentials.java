/*
 * Static wrappers around one private SharedPreferences file. The login info (member id, SSN
 * digits, remember flag) and the session (user name, role) are written separately, and logout
 * always removes the session but keeps the login info only when remember is set. Every write uses
 * commit, so the change is saved by the time the call returns.
 */
package com.zenvevia.amp.lib.auth;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the member's login info (member id, last four SSN digits, "remember me") and the name and
 * role returned by the authentication service in the shared preferences.
 */
public class Credentials {
	private static final String PREFS_NAME = "AuthCredentials";
	private static final String MEMBER_ID = "MemberId";
	private static final String LAST4_SSN = "Last4Ssn";
	private static final String REMEMBER = "RememberLoginInfo";
	private static final String USER_NAME = "UserName";
	private static final String ROLE = "Role";

	private static SharedPreferences getPrefs(Context ctx) {
		return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static boolean isLoggedIn(Context ctx) {
		// Only the user name key is checked, so storeLoginInfo alone never counts as logged in.
		return getPrefs(ctx).contains(USER_NAME);
	}

	/**
	 * The role of the logged-in user, 0 when nobody is logged in.
	 */
	public static int getLoggedInRole(Context ctx) {
		return getPrefs(ctx).getInt(ROLE, 0);
	}

	public static String getMemberId(Context ctx) {
		return getPrefs(ctx).getString(MEMBER_ID, null);
	}

	public static String getLast4Ssn(Context ctx) {
		return getPrefs(ctx).getString(LAST4_SSN, null);
	}

	public static boolean isRememberLoginInfo(Context ctx) {
		return getPrefs(ctx).getBoolean(REMEMBER, false);
	}

	public static void storeLoginInfo(Context ctx, String memberId, String last4Ssn) {
		getPrefs(ctx).edit().putString(MEMBER_ID, memberId).putString(LAST4_SSN, last4Ssn).commit();
	}

	public static void setRememberLoginInfo(Context ctx, boolean remember) {
		getPrefs(ctx).edit().putBoolean(REMEMBER, remember).commit();
	}

	public static void storeLoginCredentials(Context ctx, String userName, int role) {
		getPrefs(ctx).edit().putString(USER_NAME, userName).putInt(ROLE, role).commit();
	}

	/**
	 * Logs out; the member id and SSN digits stay only if the user asked to be remembered.
	 */
	public static void clearLoginCredentials(Context ctx) {
		// The remember flag is read here and is never removed, so it survives logout and also
		// applies to the next one.
		SharedPreferences.Editor editor = getPrefs(ctx).edit().remove(USER_NAME).remove(ROLE);
		if (!isRememberLoginInfo(ctx)) {
			editor.remove(MEMBER_ID).remove(LAST4_SSN);
		}
		editor.commit();
	}
}
