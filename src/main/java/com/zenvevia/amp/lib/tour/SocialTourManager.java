/*
 * Reads tour stops, a single stop and the image media of a location from the main database,
 * mapping rows into SocialTourItem, AmpLocation and MediaItem objects, and filters out events
 * whose start has passed. Each query method locks the database, runs one parameterised raw query,
 * closes the cursor and unlocks in a finally block. fromRow reads the first seven columns by
 * position and fromLocationRow reads Name, Latitude, Longitude and ImageUrl by name, so both tour
 * queries must start their select lists in the same order.
 */
package com.zenvevia.amp.lib.tour;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.poi.MediaItem;
import com.zenvevia.amp.lib.schedule.Event;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class SocialTourManager {

	private static final String TAG = "SocialTourManager";

	
	/**
	 * Returns the children of parentId in ItemSubItem.Rank order, one row per Item._id because of
	 * the GROUP BY. Only children that have a 'tourstopdescription' extra property pass the WHERE
	 * clause.
	 */
	public static List<Item> getSocialTourLocations(Context ctx, int parentId) {
		List<Item> items = new ArrayList<Item>();
		long offsettedTime = new Date().getTime();
		
		// The subquery keeps at most one event, the earliest whose StartDate is at or after now.
		// StartDate is 13 characters taken from the seventh character of
		// StartTimeWithOffsetDateTime, cast to an integer. LocationIds is stripped of brackets and
		// cast, and SQLite keeps only the leading number, so "[42]" joins to item 42.
		String query = "SELECT Item._id, Item.Name, Item.Content, Item.ItemType, Item.ImageFileName, " +
				"Item.ImageFolderName, Item.ImageUrl, Item.ImageId, Latitude, Longitude, StartDate, StartOffset, " +
				"EventLocationId, EventId, EventName, " +
				"Value " +
				" FROM Item JOIN ItemSubItem on Item._id = ItemSubItem.ChildId " +
				"LEFT OUTER JOIN Location ON Location.ItemId = Item._id " +	
				"LEFT OUTER JOIN ItemExtraProperties on Item._id = ItemExtraProperties.ItemId " +
				"LEFT OUTER JOIN " +
				"(SELECT Event._id AS EventId, EventItem.Name as EventName, " +
		        "CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER)" +
		        " as StartDate, " +
		        "Event.StartTimeWithOffsetOffsetMinutes as StartOffset, " +
		        "CAST(trim(Event.LocationIds, '[]') AS INTEGER) as EventLocationId, " +
		        "Event.LocationIds, " +
		        "Event.ItemId From Event " +
		        " LEFT OUTER JOIN Item as EventItem ON EventItem._id = Event.ItemId " +
		        "WHERE StartDate >= " + offsettedTime + " " +
		        "Group BY Event._id ORDER BY StartDate LIMIT 1) " +
		        " ON Item._id =EventLocationId " +
				"WHERE ItemSubItem.ParentId = ? AND PropertyName='tourstopdescription' " +
				"GROUP BY Item._id " + 
				"ORDER BY ItemSubItem.Rank ";
		
		Log.d(TAG, "query is " + query);
		Log.d(TAG, "parentId: " + parentId);
		
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			
			// parentId is bound as a string to the single ? placeholder.
			Cursor cursor = database.rawQuery(query, Integer.toString(parentId));
			Log.d(TAG, "have " + cursor.getCount() + " rows");

			while (cursor.moveToNext()) {
				SocialTourItem item = fromRow(cursor);
				// The ItemExtraProperties value replaces the Content-based short description that
				// fromRow set, but only when it is non-blank.
				String value = cursor.getString(cursor.getColumnIndex("Value"));
				if (value != null && value.trim().length() > 0){
					item.setShortDescription(value);
				}
				items.add(item);
			}
			cursor.close();
		} finally {
			database.unlock();
		}

		return items;
	}
	
	// Drops events whose start lies before the current local wall-clock time read as GMT
	public static List<Event> eventsUpdated(List<Event> events){
		// Matches are collected first and removed after the loop, so indexing in the loop is not
		// disturbed.
		ArrayList<Event> toRemove = new ArrayList<Event>();
		for (int i = 0; i < events.size(); i++){
			Event event = events.get(i);
			Calendar local = Calendar.getInstance();
			Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("gmt"));
			cal.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH), local.get(Calendar.HOUR_OF_DAY), local.get(Calendar.MINUTE), local.get(Calendar.SECOND));
			Date now = cal.getTime();
			// before() is strict, so an event starting exactly at the computed now is kept.
			if (event.getStartDate().before(now)){
				Log.d(TAG, event.getName() + " is before now");
				toRemove.add(event);
			}
		}
		if (toRemove.size() > 0){
			// This changes the caller's list in place and returns that same list. removeAll drops
			// every element equal to a collected one.
			events.removeAll(toRemove);
		}
		return events;
	}
	
	private static AmpLocation fromLocationRow(Cursor cursor, int itemId) {
		String name = cursor.getString(cursor
				.getColumnIndex("Name"));
		float lat = cursor.getFloat(cursor
				.getColumnIndex("Latitude"));
		float lng = cursor.getFloat(cursor
				.getColumnIndex("Longitude"));
		AmpLocation loc = new AmpLocation(name, lat, lng, itemId);
		String imageUrl = cursor.getString(cursor
				.getColumnIndex("ImageUrl"));
		loc.setIconPath(imageUrl);
		
		return loc;
	}

	/**
	 * Columns 0 to 6 are read by position. The short description starts out as Content (column 2),
	 * and callers may replace it.
	 */
	private static SocialTourItem fromRow(Cursor cursor) {
		SocialTourItem item = new SocialTourItem();

		int id = cursor.getInt(0);
		item.setId(id);
		item.setName(cursor.getString(1));
		item.setContent(cursor.getString(2));
		item.setItemType(cursor.getString(3));
		item.setImageFileName(cursor.getString(4));
		item.setImageFolderName(cursor.getString(5));
		item.setImageUrl(cursor.getString(6));
		item.setShortDescription(cursor.getString(2));
		
		AmpLocation location = fromLocationRow(cursor, id);
		item.setLocation(location);
		return item;
	}
	
	/**
	 * When no row matches, the blank SocialTourItem created first is returned rather than null.
	 * This query has no extra-properties join, so the description stays as Content.
	 */
	public static SocialTourItem getTourStop(int id){
		SocialTourItem item = new SocialTourItem();
		String query = "SELECT Item._id, Item.Name, Item.Content, Item.ItemType, Item.ImageFileName, " +
				"Item.ImageFolderName, Item.ImageUrl, Item.ImageId, Latitude, Longitude " +
				 "FROM Item " +
				"LEFT OUTER JOIN Location ON Location.ItemId = Item._id " +		
				"WHERE Item._id = ?";
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			Cursor cursor = database.rawQuery(query, Integer.toString(id));
			if (cursor.moveToNext()) {
				item = fromRow(cursor);
			}
			cursor.close();
		} finally {
			database.unlock();
		}
		
		return item;
	}
	
	/**
	 * Selects 'media' items linked through ItemLocation to the location whose item id is
	 * locationId, and requires both a mediaurl and a mediatype property. SQLite's LIKE ignores
	 * ASCII case, so 'image' also matches. Only id, name and media URL are copied out.
	 */
	public static List<MediaItem> getImagesAtLocation(int locationId) {
		List<MediaItem> items = new ArrayList<MediaItem>();
		String query = "SELECT Item._id, Item.Name, p1.Value as MediaUrl, "
				+ "Item.Content, Item.ItemType, Item.ImageFileName, " +
						"Item.ImageFolderName, Item.ImageUrl, Item.ImageId, Latitude, Longitude "
				+ "FROM Item "
				+ "LEFT OUTER JOIN ItemLocation ON Item._id = ItemLocation.ItemID "
				+ "LEFT OUTER JOIN Location ON Location.ItemId = ItemLocation.LocationId "
				+ "INNER JOIN ItemExtraProperties p1 ON Item._id = p1.ItemId "
				+ "INNER JOIN ItemExtraproperties p2 ON Item._id = p2.ItemId "
				+ "WHERE ItemType='media' "
				+ "AND p1.PropertyName='mediaurl' "
				+ "AND p2.PropertyName='mediatype' and p2.Value LIKE 'Image' "
				+ "AND Location.ItemId=? ORDER BY Item._id ";

		Log.d(TAG, "query is " + query);
		Log.d(TAG, "id is " + locationId);

		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();

			Cursor cursor = database.rawQuery(query, Integer
					.toString(locationId));
			while (cursor.moveToNext()) {
				MediaItem item = new MediaItem();
				item.setId(cursor.getInt(0));
				item.setName(cursor.getString(1));
				item.setMediaUrl(cursor.getString(2));
				items.add(item);
			}
			cursor.close();
			
		} finally {
			database.unlock();
		}

		return items;
	}
}
