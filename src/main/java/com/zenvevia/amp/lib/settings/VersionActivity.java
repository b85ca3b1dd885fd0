/*
 * Lists the app's version name, then one row per content table with its highest stored revision,
 * read from MaxRevisionNumbers in the main database. Rows are formatted with string resources and
 * shown through a plain ArrayAdapter on the layout's android.R.id.list.
 */
package com.zenvevia.amp.lib.settings;

import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AMPActivity;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the version of the app and the revision of each content table on this device.
 */
public class VersionActivity extends AMPActivity {
	private static final String TAG = "VersionActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.version);
		setTitle(R.string.version);

		List<String> rows = new ArrayList<String>();
		rows.add(getString(R.string.app_version, getString(R.string.app_name), getVersionName()));

		DatabaseService database = Factory.getMainDatabase();
		// The database lock is held only around the query and released in finally, even when the
		// query throws.
		try {
			database.lock();
			// Ordering by TableName keeps the revision rows alphabetical below the version row.
			Cursor cursor = database.rawQuery("SELECT TableName, MaxRevision FROM MaxRevisionNumbers ORDER BY TableName");
			while (cursor.moveToNext()) {
				rows.add(getString(R.string.content_revision, cursor.getString(0), cursor.getInt(1)));
			}
			cursor.close();
		} finally {
			database.unlock();
		}

		ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	private String getVersionName() {
		try {
			// Flag 0 asks for the basic package info, which already holds versionName.
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "no package info", e);
			// The version row is still shown, with a blank version, when the package info cannot
			// be found.
			return "";
		}
	}
}
