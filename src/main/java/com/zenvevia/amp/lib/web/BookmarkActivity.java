/*
 * Edit screen for the bookmark of one URL. It looks up the saved bookmark, fills the name field
 * with the saved name or the URL, and offers Delete only when a bookmark exists. Both buttons
 * write through ItemManager.setFavorite and then close the activity.
 */
package com.zenvevia.amp.lib.web;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AMPActivity;
import com.zenvevia.amp.lib.item.ItemManager;

/**
 * Adds, renames or deletes the bookmark of the url in the "Content" extra.
 */
public class BookmarkActivity extends AMPActivity {

	private static final String TAG = "BookmarkActivity";

	private String url;
	private EditText nameField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmark);

		url = getIntent().getStringExtra("Content");
		// The lookup is used as if it always returns an object; a missing bookmark shows up as one
		// whose getUrl() is null.
		Bookmark bookmark = ItemManager.getFavoriteByUrl(url);
		boolean exists = bookmark.getUrl() != null;
		Log.d(TAG, "bookmark for " + url + " exists: " + exists);
		setTitle(exists ? "Edit Bookmark" : "Add Bookmark");

		((TextView) findViewById(R.id.bookmark_url)).setText(url);
		nameField = (EditText) findViewById(R.id.bookmark_name);
		// The saved name is shown when there is one; otherwise the URL serves as the suggested
		// name.
		nameField.setText(exists && bookmark.getName() != null ? bookmark.getName() : url);

		Button saveButton = (Button) findViewById(R.id.save_button);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Trimmed, so a name of only spaces counts as empty.
				String name = nameField.getText().toString().trim();
				// An empty name falls back to the URL, so a bookmark never has a blank name; true
				// adds or updates the favorite.
				ItemManager.setFavorite(url, TextUtils.isEmpty(name) ? url : name, true);
				finish();
			}
		});

		Button deleteButton = (Button) findViewById(R.id.delete_button);
		// Hidden for a new bookmark, since there is nothing to delete.
		deleteButton.setVisibility(exists ? View.VISIBLE : View.GONE);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// false removes the favorite; the name is passed untrimmed because it is not kept.
				ItemManager.setFavorite(url, nameField.getText().toString(), false);
				finish();
			}
		});
	}
}
