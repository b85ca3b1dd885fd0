/*
 * Stores a custom tour in the CustomTour table of the main database as rows of site id and tour
 * order, and reads it back joined with the Item table. Every method takes the database from
 * Factory, locks it before querying and unlocks it in a finally block, so the lock is released
 * even when a query throws. New entries are appended after the current highest order. All reads
 * sort by that order, so gaps left by removals do not change the sequence.
 */
package com.zenvevia.amp.lib.tour;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.util.ArrayList;
import java.util.List;

public class TourManager {

	private static final String ORDER_COLUMN = "TourOrder";
	private static final String ID_COLUMN = "SiteId";
	private static final String TOUR_TABLE = "CustomTour";
	private static final String TAG = "TourManager";

	public static boolean addItemToTour(int id) {
		boolean success = false;
		// The duplicate check keeps one row per site id. False is returned when the id is already
		// present or when insert reports -1. Example: with a current max order of 3, the new row
		// gets order 4.
		if (!isInTour(id)) {
			int order = getMaxOrder() + 1;
			ContentValues values = new ContentValues();
			values.put(ID_COLUMN, id);
			values.put(ORDER_COLUMN, order);
			DatabaseService database = Factory.getMainDatabase();

			long result;
			try {
				database.lock();
				result = database.insert(TOUR_TABLE, values);
			} finally {
				database.unlock();
			}

			Log.d(TAG, "tour manager success add: " + result);
			success = result != -1;
		}
		return success;
	}

	/**
	 * Nothing here checks for duplicates. Items get consecutive orders from max plus one in list
	 * order, for example 3, 4 and 5 after a max of 2. A failed insert sets the result to false,
	 * but the loop goes on with the remaining items.
	 */
	public static boolean addAllToTour(List<Item> tourItems) {
		int order = getMaxOrder() + 1;
		boolean success = true;
		for (Item item : tourItems) {

			ContentValues values = new ContentValues();
			values.put(ID_COLUMN, item.getId());
			values.put(ORDER_COLUMN, order);

			DatabaseService database = Factory.getMainDatabase();
			long successInt;
			try {
				database.lock();
				successInt = database.insert(TOUR_TABLE, values);
			} finally {
				database.unlock();
			}
			if (successInt == -1)
				success = false;
			order++;
		}
		return success;
	}

	public static int getMaxOrder() {
		String query = "Select max(" + ORDER_COLUMN + ") from " + TOUR_TABLE;
		// The loop keeps the last row's value; -1 remains only when the cursor returns no row.
		int max = -1;
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			Cursor cursor = database.rawQuery(query);
			while (cursor.moveToNext()) {
				max = cursor.getInt(0);
			}
			cursor.close();
		} finally {
			database.unlock();
		}
		Log.d(TAG, "max order tour manager: " + max);
		return max;
	}

	public static boolean removeItemFromTour(Item item) {
		DatabaseService database = Factory.getMainDatabase();
		int success;
		try {
			database.lock();
			// Deletes every row with this site id and reports true when at least one row went. The
			// remaining rows keep their order values.
			success = database.delete(TOUR_TABLE, ID_COLUMN + "=" + item.getId());
		} finally {
			database.unlock();
		}
	
		return success > 0;
	}

	/**
	 * Deletes an item from the custom tour.
	 * 
	 * @param id
	 *            The id of the item to remove.
	 * @return Whether the remove was successful or not.
	 */
	public static boolean removeItemFromTour(int id) {
		boolean success = false;
		DatabaseService database = Factory.getMainDatabase();
		int count;
		try {
			database.lock();
			// Same delete as the Item overload, keyed directly by the id.
			count = database
					.delete(TOUR_TABLE, ID_COLUMN + "=" + id);
		} finally {
			database.unlock();
		}
		if (count > 0) {
			success = true;
			Log.d(TAG, "custom tour remove item success.");
		} 
		return success;
	}

	/**
	 * Completely empty the Custom Tour table.
	 */
	public static void emptyCustomTour() {
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			database.deleteAll(TOUR_TABLE);
		} finally {
			database.unlock();
		}
	}

	public static boolean isInTour(int id) {
		boolean hasItem = false;
		// Any matching row makes the result true. The id is an int, so it enters the SQL text as
		// digits only.
		String query = "Select * from " + TOUR_TABLE + " WHERE " + ID_COLUMN
				+ " = " + id;
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			Cursor cursor = database.rawQuery(query);
			while (cursor.moveToNext()) {
				hasItem = true;
			}
			cursor.close();
		} finally {
			database.unlock();
		}
		return hasItem;
	}

	/**
	 * Gets the image of the first item in the currently saved tour.
	 * 
	 * @return
	 */
	public static Drawable getCustomTourIcon(Activity ctx) {
		Drawable drawable = null;
		// Joins tour rows to their items and reads only the first row by TourOrder. A drawable is
		// built only when both the image file name and the URL are non-null; otherwise null is
		// returned, as it is for an empty tour.
		String query = "SELECT * FROM Item JOIN " + TOUR_TABLE
				+ " ON Item._id = " + TOUR_TABLE + "." + ID_COLUMN
				+ " ORDER BY " + ORDER_COLUMN;
		String fileName = null;
		String url = null;
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			Cursor cursor = database.rawQuery(query);
			if (cursor.moveToNext()) {
				fileName = cursor.getString(cursor
						.getColumnIndex("ImageFileName"));
				url = cursor.getString(cursor
						.getColumnIndex("ImageUrl"));
			}
			cursor.close();

		} finally {
			database.unlock();
		}

		if (fileName != null && url != null) {
			drawable = ImageFinder.getDrawable(fileName, url);
		}
		return drawable;
	}

	/**
	 * Get the first item for the currently saved tour
	 * 
	 * @return
	 */
	public static Item getCustomTourFirstItem() {
		Item item;
		String query = "SELECT Item.* FROM Item JOIN " + TOUR_TABLE
				+ " ON Item._id = " + TOUR_TABLE + "."
				+ ID_COLUMN + " ORDER BY " + ORDER_COLUMN;
		item = null;
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();

			Cursor cursor = database.rawQuery(query);
			// Null for an empty tour; otherwise only the columns read below are copied into the
			// new Item.
			if (cursor.moveToNext()) {

				item = new Item();
				item.setImageFileName(cursor.getString(cursor
						.getColumnIndex("ImageFileName")));
				item.setImageUrl(cursor.getString(cursor
						.getColumnIndex("ImageUrl")));
				item.setId(cursor.getInt(cursor
						.getColumnIndex("_id")));
				item.setName(cursor.getString(cursor
						.getColumnIndex("Name")));
				item.setImageId(cursor.getInt(cursor
						.getColumnIndex("ImageId")));
				item.setImageFolderName(cursor.getString(cursor
						.getColumnIndex("ImageFolderName")));
				item.setContent(cursor.getString(cursor
						.getColumnIndex("Content")));
				item.setItemType(cursor.getString(cursor
						.getColumnIndex("ItemType")));
			}
			cursor.close();
		} finally {
			database.unlock();
		}
		return item;
	}

	public static ArrayList<Item> getCustomTourItems() {
		Item item;
		ArrayList<Item> items = new ArrayList<Item>();
		String query = "SELECT Item.* FROM Item JOIN " + TOUR_TABLE
				+ " ON Item._id = " + TOUR_TABLE + "."
				+ ID_COLUMN + " ORDER BY " + ORDER_COLUMN;

		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			Cursor cursor = database.rawQuery(query);
			// Each joined row becomes an Item with the same fields as in getCustomTourFirstItem,
			// in tour order, and an empty tour gives an empty list. Tour rows whose site id has no
			// Item row are dropped by the join.
			while (cursor.moveToNext()) {

				item = new Item();
				item.setImageFileName(cursor.getString(cursor
						.getColumnIndex("ImageFileName")));
				item.setImageUrl(cursor.getString(cursor
						.getColumnIndex("ImageUrl")));
				item.setId(cursor.getInt(cursor
						.getColumnIndex("_id")));
				Log.d(TAG,
						"Custom Tour gettouritems, id: " + item.getId());
				item.setName(cursor.getString(cursor
						.getColumnIndex("Name")));
				item.setImageId(cursor.getInt(cursor
						.getColumnIndex("ImageId")));
				item.setImageFolderName(cursor.getString(cursor
						.getColumnIndex("ImageFolderName")));
				item.setContent(cursor.getString(cursor
						.getColumnIndex("Content")));
				item.setItemType(cursor.getString(cursor
						.getColumnIndex("ItemType")));
				items.add(item);
			}
			cursor.close();
		} finally {
			database.unlock();
		}
		return items;
	}

	public static int getLocationFromPage(String name) {
		// Returns -1 when no item of type location has exactly this name; with several matches,
		// the first row returned wins.
		int locId = -1;
		DatabaseService db = Factory.getMainDatabase();
		try {
			db.lock();
			// Escape single quotes so the name stays a string literal
			String escapedName = name != null ? name.replace("'", "''") : null;
			String locQuery = "SELECT Item._id FROM Item WHERE ItemType = 'location'"
					+ " AND Name = '" + escapedName + "'";

			Log.d(TAG, "location from page loc query: " + locQuery);

			Cursor locCursor = db.rawQuery(locQuery);
			if (locCursor.moveToNext()) {
				locId = locCursor.getInt(locCursor
						.getColumnIndex("_id"));
			}
			locCursor.close();

		} finally {
			db.unlock();
		}
		return locId;
	}
}
