/*
 * Loads the ordered children of one parent item from the main database as MediaItem objects. A
 * join of Item with ItemSubItem selects the child rows in Rank order. For each child, a second
 * query reads its name/value pairs from ItemExtraProperties, and the remaining fields come from
 * the Item row itself. The database lock is held across both queries and released in a finally
 * block.
 */
package com.zenvevia.amp.lib.poi;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.util.ArrayList;

public class MediaManager {

	
	private static final String TAG = "MediaManager";


	/**
	 * Returns an empty list when rootId has no ItemSubItem rows, and otherwise keeps the Rank
	 * order of the join.
	 */
	public static ArrayList<MediaItem> getMediaItems(Context ctx, int rootId) {
		DatabaseService database = Factory.getMainDatabase();

		try {
			// The lock is taken before any query, and the finally block releases it even if a
			// query or a cursor read throws.
			database.lock();
			String query = "SELECT Item.* from Item JOIN ItemSubItem on Item._id = ItemSubItem.ChildId WHERE ItemSubItem.ParentId=? ORDER BY ItemSubItem.Rank";
			Log.d(TAG, "Query: " + query);
			Cursor cursor = database.rawQuery(query, Integer.toString(rootId));
			Log.d(TAG, "Found " + cursor.getCount() + " items");
			ArrayList<MediaItem> mediaItems = new ArrayList<MediaItem>();

			while (cursor.moveToNext()) {
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				MediaItem mediaItem = new MediaItem();
				mediaItem.setId(id);

				String sql = "Select PropertyName, Value FROM ItemExtraProperties WHERE ItemId = ?";
				Cursor extras = database
						.rawQuery(sql, Integer.toString(id));
				Log.d(TAG, "item extra prop:" + sql);
				// Property names match ignoring case, so "caption" and "Caption" both set the
				// caption. Names other than the four handled here are skipped, and if a name
				// appears twice the later row's value is kept.
				while (extras.moveToNext()) {
					String propName = extras.getString(0);
					String val = extras.getString(1);
					if (propName.equalsIgnoreCase("Caption")) {
						mediaItem.setCaption(val);
					} else if (propName.equalsIgnoreCase("AccessibilityCaption")) {
						mediaItem.setAccessCaption(val);
					} else if (propName.equalsIgnoreCase("MediaType")) {
						mediaItem.setMediaType(val);
						Log.d(TAG, "setting type:" + val);
					} else if (propName.equalsIgnoreCase("MediaUrl")) {
						mediaItem.setMediaUrl(val);
						Log.d(TAG, "setting media url:" + val);
					}

				}
				// Each extras cursor is closed before the next child row is read, so at most one
				// extras cursor is open at a time.
				extras.close();
				Log.d(TAG, "done with item extra props");
				// get the rest of the props
				String type = cursor.getString(cursor.getColumnIndex("ItemType"));
				mediaItem.setImageFileName(cursor.getString(cursor
						.getColumnIndex("ImageFileName")));
				mediaItem.setImageFolderName(cursor.getString(cursor
						.getColumnIndex("ImageFolderName")));
				mediaItem.setImageId(cursor.getInt(cursor.getColumnIndex("ImageId")));
				mediaItem.setImageUrl(cursor.getString(cursor.getColumnIndex("ImageUrl")));
				mediaItem.setItemType(type);
				mediaItem.setName(cursor.getString(cursor.getColumnIndex("Name")));			
				mediaItem.setContent(cursor.getString(cursor.getColumnIndex("Content")));

				mediaItems.add(mediaItem);

			}

			cursor.close();
			return mediaItems;
		} finally {
			database.unlock();
		}
	}

}
