package com.zenvevia.amp.lib;

import android.content.ContentValues;

import com.zenvevia.amp.lib.persistance.DatabaseService;

/** App domain settings written for the social tests. */
public final class SocialSettings {
	private SocialSettings() {
	}

	public static void set(String name, String value) {
		ContentValues values = new ContentValues();
		values.put("Name", name);
		values.put("Value", value);
		DatabaseService db = Factory.getMainDatabase();
		db.lock();
		try {
			db.insert("AppDomainSettings", values);
		} finally {
			db.unlock();
		}
		LibraryApplication.populateAppDomainSettings();
	}
}
