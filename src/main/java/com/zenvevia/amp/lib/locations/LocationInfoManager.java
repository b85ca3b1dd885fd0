/*
 * Reads locations, maps and slider menus from the main database and turns the rows into
 * AmpLocation objects, Item wrappers, ids and marker drawables. Each query runs between lock() and
 * unlock() on the shared database from Factory.getMainDatabase(), with unlock in a finally block
 * so an exception cannot leave it locked. Joins that return one row per keyword or per child are
 * folded back into one object per id by comparing each row's id with the previous row's, so only
 * adjacent rows merge. The public query methods feed handleLocationResults or
 * handleLocationItemResults, which build locations through fromRow. Slider menus come from
 * getSliderMenuForMap or getPbnSliderMenuForMap, and populateLocations can later refill their
 * locations for a visible map area.
 */
package com.zenvevia.amp.lib.locations;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.SparseArray;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocationInfoManager {
	private static final String TAG = "LocationInfoManager";

	/**
	 * Returns the Location row whose ItemId equals landmarkId as an AmpLocation, or null when no
	 * row matches. If several rows match, each one overwrites the previous, so the last row read
	 * wins.
	 */
	public static AmpLocation getLocationForItem(int landmarkId) {
		AmpLocation location = null;
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			Cursor cursor = database.query("Location",
					new String[] { "ItemId", "Latitude", "Longitude", "Name" }, "ItemId=\""
							+ landmarkId + "\"", null, null, null, null);

			while (cursor.moveToNext()) {
				double latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
				double longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
				String name = cursor.getString(cursor.getColumnIndex("Name"));
				int itemId = cursor.getInt(cursor.getColumnIndex("ItemId"));
				// The coordinates are read as double and narrowed to float for the AmpLocation
				// constructor, which loses precision beyond about seven significant digits.
				location = new AmpLocation(name, (float) latitude, (float) longitude, itemId);
			}
			cursor.close();
		} finally {
			database.unlock();
		}
		return location;
	}

	/**
	 * Maps each item id to one location linked to it through ItemLocation, together with that
	 * location's keywords. The query returns one row per item, location and keyword, ordered by
	 * item and then location, so all rows for one item and location pair arrive together.
	 */
	public static SparseArray<AmpLocation> getItemLocations() {
		final String query = "select Itemlocation.ItemId as itemId, location.ItemId as locationId, "
				+ "location.name as name, location.longitude as longitude, location.latitude as latitude, "
				+ "keywords.keyword as keyword "
				+ "from location inner join itemlocation on itemlocation.locationId=location.ItemId "
				+ "left outer join itemkeywords on itemkeywords.itemId=location.ItemId "
				+ "left outer join keywords on itemkeywords.keywordId=keywords._id "
				+ "order by ItemId, locationId";
		
		SparseArray<AmpLocation> locations = new SparseArray<AmpLocation>();
		
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			Cursor cursor = database.rawQuery(query);

			// Zero marks "no previous row", so the grouping expects real item and location ids to
			// be non-zero.
			int lastItemId = 0;
			int lastLocationId = 0;
			AmpLocation location = null;
			while (cursor.moveToNext()) {
				int itemId = cursor.getInt(cursor.getColumnIndex("itemId"));
				int locationId = cursor.getInt(cursor.getColumnIndex("locationId"));
				
				// A new AmpLocation is built only when the item or location changes, and later
				// keyword rows for the same pair reuse it. Example: rows (5,10,'a'), (5,10,'b'),
				// (5,11,null) build location 10 with keywords a and b, then a new location 11.
				if(itemId != lastItemId || locationId != lastLocationId){
					String name = cursor.getString(cursor.getColumnIndex("name"));

					float latitude = cursor.getFloat(cursor.getColumnIndex("latitude"));
					float longitude = cursor.getFloat(cursor.getColumnIndex("longitude"));
					location = new AmpLocation(name, latitude, longitude, locationId);
				}
								
				String keyword = cursor.getString(cursor.getColumnIndex("keyword"));
				location.addKeyword(keyword);
				
				// Only the first location seen for an item is stored. In the example above,
				// location 11 is built and collects keywords, but put is skipped because the item
				// id is still 5, so the map keeps location 10.
				if(itemId != lastItemId){
					locations.put(itemId, location);
				}
				
				lastItemId = itemId;
				lastLocationId = locationId;
			}
			cursor.close();
		} finally {
			database.unlock();
		}
		return locations;
	}

	/**
	 * Finds the map that contains locationId anywhere among its ancestors, falling back to a tour,
	 * and returns 0 when there is neither. Each ItemSubItem row that has the location as its child
	 * carries a slash-separated Path. The ids from all such paths are joined into one IN list, and
	 * the first Item of type 'map' in that list is returned, otherwise the first of type 'tour'.
	 */
	public static int getMapId(int locationId) {
		// Collects "(" followed by comma-terminated ids. Example: the paths "/1/4/9" and "/1/7"
		// build "(1,4,9,1,7," before trimming.
		String allIds = "(";
		boolean idsNull = true;
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			Cursor cursor = database.query("ItemSubItem",
					new String[] { "Path" }, "ChildId=?",
					new String[] { Integer.toString(locationId) }, null, null,
					null);
			while (cursor.moveToNext()) {
				String path = cursor
						.getString(cursor
								.getColumnIndex("Path"));

				allIds += createIdList(path);
				idsNull = false;
			}
			// Removes the trailing comma that createIdList leaves. When no rows were found it
			// removes the "(" instead, but idsNull then stops both lookups from running.
			allIds = allIds.substring(0, allIds.length() - 1);
			allIds += ")";
			cursor.close();
		} finally {
			database.unlock();
		}

		String mapQuery = null;
		// The map lookup runs first, so a map ancestor is preferred over a tour ancestor even when
		// both are present.
		if (!idsNull) {
			mapQuery = "Select Item._id FROM Item WHERE ItemType = 'map' and Item._id IN " + allIds;
			Log.d(TAG, "mapQuery is: " + mapQuery);
			try {
				database.lock();
				Cursor mapCursor = database.rawQuery(mapQuery);
				// No ORDER BY is given, so when several ancestors are maps, the first row SQLite
				// returns decides the result.
				if (mapCursor.moveToNext()) {
					return mapCursor.getInt(0);
				}

				mapCursor.close();
			} finally {
				database.unlock();
			}
		}

		if (!idsNull) {
			mapQuery = "Select Item._id FROM Item WHERE ItemType = 'tour' and Item._id IN " + allIds;
			Log.d(TAG, "tourmapQuery is: " + mapQuery);
			try {
				database.lock();
				Cursor mapCursor = database.rawQuery(mapQuery);
				if (mapCursor.moveToNext()) {
					return mapCursor.getInt(mapCursor
							.getColumnIndex("Item._id"));
				}
				mapCursor.close();
			} finally {
				database.unlock();
			}
		}
		Log.d(TAG, "no map id");
		return 0;
	}

	/**
	 * Turns a path such as "/1/4/9" into "1,4,9,". Element 0 is always skipped, which drops the
	 * empty piece before a leading slash. Every id, the last one included, is followed by a comma,
	 * and the caller trims that comma.
	 */
	private static String createIdList(String possiblePath) {
		StringBuilder idList = new StringBuilder();
		String[] pathComponents = possiblePath.split("/");
		for (int i = 1; i < pathComponents.length; i++) {
			idList.append(pathComponents[i]);
			idList.append(",");
		}
		return idList.toString();
	}

	/**
	 * Reads the per-item "tourmapid" setting with a default of "0" and parses it. An empty stored
	 * value gives 0, and a non-numeric value makes parseInt throw NumberFormatException to the
	 * caller.
	 */
	public static int getTourMap(int locationId) {
		String tourMap = SettingsManager.getStringSetting(locationId, "tourmapid", "0");
		int returnInt = 0;
		if (!tourMap.equals("")) {
			returnInt = Integer.parseInt(tourMap);
			Log.d(TAG, "Returning this tourmap: " + returnInt);
		}
		return returnInt;
	}

	/**
	 * Returns the names in the list's own order, one array slot per element.
	 */
	public static String[] getLocationNames(List<AmpLocation> loclist) {
		String[] names = new String[loclist.size()];
		int index = 0;
		for (AmpLocation l : loclist) {
			names[index] = l.getName();
			index++;
		}
		return names;
	}

	/**
	 * Lists the locations referenced by events as Items whose content and images come from the
	 * matching Item row, sorted by name without regard to case. Event.LocationIds is stripped of
	 * brackets and matched against Location.ItemId, and DISTINCT collapses rows repeated because
	 * several events share a location. No Keyword column is selected, so the helper adds no
	 * keywords.
	 */
	public static List<Item> getLocationsWithEventsAsItems() {
		String q = "SELECT distinct(trim(Event.LocationIds, '[]')) as LocationId, "
				+ "Location._id as RealLocationId, "
				+ "Location.ItemId as ItemId, "
				+ "Longitude, "
				+ "Latitude, "
				+ "Location.Name, "
				+ "Content, "
				+ "ImageFileName, "
				+ "ImageUrl "
				+ "from Location LEFT OUTER JOIN Item ON Location.ItemId = Item._id "
				+ "JOIN Event on LocationId = Location.ItemId " 
				+ "ORDER BY Location.Name COLLATE NOCASE";
		Log.d(TAG, "query is " + q);
		return handleLocationItemResults(q);
	}
	
	/**
	 * Same as the overload above, but keeps only events that are children of scheduleId in
	 * ItemSubItem. The id is concatenated into the SQL as a number.
	 */
	public static List<Item> getLocationsWithEventsAsItems(int scheduleId) {
		String q = "SELECT distinct(trim(Event.LocationIds, '[]')) as LocationId, "
				+ "Location._id as RealLocationId, "
				+ "Location.ItemId as ItemId, "
				+ "Longitude, "
				+ "Latitude, Location.Name, "
				+ "Content, "
				+ "ImageFileName, "
				+ "ImageUrl "
				+ "from Location "
				+ "LEFT OUTER JOIN Item ON Location.ItemId = Item._id "
				+ "JOIN Event on LocationId = Location.ItemId "
				+ "INNER JOIN ItemSubItem On ItemSubItem.ChildId = Event.ItemId " 
				+ "WHERE ParentId = "+scheduleId+" "
				+ "ORDER BY Location.Name COLLATE NOCASE";
		Log.d(TAG, "query is " + q);
		return handleLocationItemResults(q);
	}
	
	/**
	 * Returns event locations as AmpLocations whose id is Location._id (RealLocationId), unlike
	 * most methods here, which use Location.ItemId. They are sorted by name with the default
	 * case-sensitive collation.
	 */
	public static List<AmpLocation> getLocationsWithEvents() {
		List<AmpLocation> locations = new ArrayList<AmpLocation>();

		Log.d(TAG, "start getLocationsWithEvents");
		String query = "SELECT distinct(trim(Event.LocationIds, '[]')) as LocationId, "
				+ "Location._id as RealLocationId, "
				+ "Location.Name as LocationName, "
				+ "Latitude, "
				+ "Longitude "
				+ "FROM Location "
				+ "JOIN Event on LocationId = Location.ItemId "
				+ "ORDER BY Location.Name";
		Log.d(TAG, "Query:" + query);


		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			Cursor cursor = database.rawQuery(query);
			while (cursor.moveToNext()) {
				int id = cursor.getInt(cursor
						.getColumnIndex("RealLocationId"));
				String name = cursor.getString(cursor
						.getColumnIndex("LocationName"));
				float latitude = cursor.getFloat(cursor
						.getColumnIndex("Latitude"));
				float longitude = cursor.getFloat(cursor
						.getColumnIndex("Longitude"));
				AmpLocation loc = new AmpLocation(name, latitude, longitude, id);
				locations.add(loc);
			}
		} finally {
			database.unlock();
		}
		return locations;
	}

	/**
	 * True when the item has an extra property LocationAware whose value is exactly 'True' or
	 * 'true'. Other spellings, such as 'TRUE', give false. The loop only sets the flag, so the
	 * number of matching rows does not matter.
	 */
	public static boolean isLocationAwareMap(int id) {
		boolean aware = false;
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			Cursor cursor = database
					.rawQuery("SELECT Item._id FROM Item INNER JOIN ItemExtraProperties on Item._id = ItemExtraProperties.ItemId WHERE Item._id="
							+ id
							+ " AND ItemExtraProperties.PropertyName = 'LocationAware' AND (ItemExtraProperties.Value = 'True' OR ItemExtraProperties.Value = 'true')");
			while (cursor.moveToNext()) {
				aware = true;
			}
			
			cursor.close();
		} finally {
			database.unlock();
		}
		return aware;
	}
	
	/**
	 * True when an Item with this id has ItemType 'map'. The comparison is case-sensitive, so
	 * 'Map' does not count.
	 */
	public static boolean isMap(int id) {
		boolean isMap = false;
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			Cursor cursor = database
					.rawQuery("SELECT Item._id FROM Item WHERE ItemType = 'map' AND Item._id="
							+ id);
			while (cursor.moveToNext()) {
				isMap = true;
			}
			
			cursor.close();
		} finally {
			database.unlock();
		}
		return isMap;
	}

	/**
	 * Takes the first ItemLocation row for the location, along with the linked item's Name. An
	 * item named "Album" in any case gives 0. Otherwise it reads the 'displaytype' property using
	 * itemId as it stands at that point, which is 0. If that property equals "Icons", it returns
	 * itemId; in all other cases it returns the linked item's id. With no row at all, the result
	 * is 0.
	 */
	public static int getItemIdForLocation(int id) {
		String q = "Select ItemId, Item.ItemType, Item.Name FROM ItemLocation JOIN Item ON ItemId = Item._id WHERE LocationId = ?";
		Log.d(TAG, "query is " + q);
		int itemId = 0;
		int tempId = 0;
		String itemName = "";
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			Cursor cursor = database.rawQuery(q, Integer.toString(id));

			if (cursor.moveToNext()) {
				itemName = cursor.getString(cursor
						.getColumnIndex("Name"));
				tempId = cursor.getInt(cursor
						.getColumnIndex("ItemId"));
			}
			cursor.close();

			String displayType = database.getItemExtraProperty(itemId,
					"displaytype");
			if (!itemName.equalsIgnoreCase("Album")) {
				if (displayType != null
						&& displayType.equals("Icons")) {
					return itemId;
				}
				itemId = tempId;
			}
		} finally {
			database.unlock();
		}
		return itemId;
	}

	/**
	 * Returns the LocationId linked to the item, or -1 when there is no link or no Item row,
	 * because of the inner join. If several rows are linked, the last row read wins.
	 */
	public static int getLocationIdForId(int id) {
		int locationId = -1;
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			Cursor cursor = database
					.rawQuery("SELECT ItemLocation.LocationId FROM ItemLocation"
							+ " INNER JOIN Item ON Item._id=ItemLocation.ItemId"
							+ " WHERE ItemLocation.ItemId=" + id);
			while (cursor.moveToNext()) {
				locationId = cursor
						.getInt(cursor
								.getColumnIndex("LocationId"));
			}
			
			cursor.close();
		} finally {
			database.unlock();
		}
		return locationId;
	}
	
	/**
	 * Succeeds when LocationIds is a single integer, bare or in brackets. Multi-id values fail to
	 * parse and leave -1, or the value from an earlier row.
	 */
	public static int getLocationIdForEventId(int id) {
		int locationId = -1;
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			Cursor cursor = database
					.rawQuery("SELECT LocationIds FROM Event WHERE ItemId=" + id);
			while (cursor.moveToNext()) {
				String temp = cursor
						.getString(cursor
								.getColumnIndex("LocationIds"));
				if (temp != null) {
					// Strips the brackets so that "[12]" parses as 12. A null value still reaches
					// parseInt, which throws NumberFormatException, and the catch below swallows
					// it.
					temp = temp.replace("[", "").replace("]", "").trim();
				}
			
				try{	
					locationId = Integer.parseInt(temp);
				}catch(NumberFormatException nfe){
					// ignore
				}
			}
			
			cursor.close();
		} finally {
			database.unlock();
		}
		return locationId;
	}
	
	/**
	 * Returns locations that are linked through ItemLocation to at least one Item, carrying the
	 * keywords of those linked items rather than the location's own keywords. The query has no
	 * ORDER BY, so merging keywords into one location depends on its rows arriving together.
	 */
	public static List<AmpLocation> getLocationsWithItemKeywords() {
		String query = "SELECT Location.ItemId as ItemId, "
				+ "Longitude, "
				+ "Latitude, "
				+ "Location.Name, "
				+ "Item.Name, "
				+ "Keyword, "
				+ "ImageFileName, "
				+ "ImageUrl "
				+ "FROM Location "
				+ "JOIN ItemLocation ON Location.ItemId = ItemLocation.LocationId "
				+ "JOIN Item ON ItemLocation.ItemId = Item._id "
				+ "LEFT OUTER JOIN ItemKeywords on Item._id = ItemKeywords.ItemID "
				+ "LEFT OUTER JOIN Keywords ON ItemKeywords.KeywordID = Keywords._id";

		return handleLocationResults(query);
	}

	/**
	 * Runs a query that returns ItemId, Keyword and the columns fromRow reads, and folds
	 * consecutive rows with the same ItemId into one AmpLocation, adding each non-null keyword.
	 * Example: rows (3,'a'), (3,'b'), (8,null) give location 3 with keywords a and b and location
	 * 8 with none. Rows for one id that are separated by another id produce two entries. lastId
	 * starts at 0, so the ids are expected to be non-zero.
	 */
	private static List<AmpLocation> handleLocationResults(String query) {
		int lastId = 0;
		List<AmpLocation> locations = new ArrayList<AmpLocation>();
		DatabaseService database = Factory.getMainDatabase();

		try {
			database.lock();
			Cursor cursor = database.rawQuery(query);

			while (cursor.moveToNext()) {
				int id = cursor.getInt(cursor.getColumnIndex("ItemId"));

				if (id != lastId) {
					AmpLocation loc = fromRow(cursor, id);
					String keyword = cursor.getString(cursor.getColumnIndex("Keyword"));

					if (keyword != null) {
						loc.addKeyword(keyword);
					}

					locations.add(loc);
					lastId = id;
				} else {
					// A repeated id always refers to the location added last, because a new id
					// appends to the list before lastId changes.
					AmpLocation loc = locations.get(locations.size() - 1);
					String keyword = cursor.getString(cursor.getColumnIndex("Keyword"));
					if (keyword != null) {
						loc.addKeyword(keyword);
					}
				}
			}
			cursor.close();
		} finally {
			database.unlock();
		}
		return locations;
	}

	/**
	 * Builds an AmpLocation from the current row, reading the Name, Latitude, Longitude and
	 * ImageUrl columns by name, so the query must expose those exact column names. The caller
	 * supplies the id, and ImageUrl becomes the icon path.
	 */
	private static AmpLocation fromRow(Cursor cursor, int id) {
		String name = cursor.getString(cursor.getColumnIndex("Name"));
		float latitude = cursor.getFloat(cursor
				.getColumnIndex("Latitude"));
		float longitude = cursor.getFloat(cursor
				.getColumnIndex("Longitude"));
		AmpLocation loc = new AmpLocation(name, latitude, longitude, id);
		String imageUrl = cursor.getString(cursor.getColumnIndex("ImageUrl"));
		loc.setIconPath(imageUrl);
		return loc;
	}

	/**
	 * Groups rows the same way as handleLocationResults, but wraps each location in an Item of
	 * type "Location" holding its name, id, image file name, content and image URL. Content and
	 * ImageFileName must be selected, while Keyword is optional. When Keyword is absent,
	 * getColumnIndex returns -1 and no keywords are added, which is how the event queries above
	 * pass through.
	 */
	private static List<Item> handleLocationItemResults(String query) {
		int lastId = 0;
		List<Item> items = new ArrayList<Item>();
		DatabaseService database = Factory.getMainDatabase();

		try {
			database.lock();
			Cursor cursor = database.rawQuery(query);
			while (cursor.moveToNext()) {
				int id = cursor.getInt(cursor
						.getColumnIndex("ItemId"));
				if (id != lastId) {
					AmpLocation location;
					String name = cursor.getString(cursor.getColumnIndex("Name"));
					float latitude = cursor.getFloat(cursor
							.getColumnIndex("Latitude"));
					float longitude = cursor.getFloat(cursor
							.getColumnIndex("Longitude"));

					location = new AmpLocation(name, latitude, longitude, id);
					Item item = new Item();
					item.setName(name);
					item.setId(id);
					item.setItemType("Location");
					item.setImageFileName(cursor.getString(cursor
							.getColumnIndex("ImageFileName")));
					item.setContent(cursor.getString(cursor
							.getColumnIndex("Content")));
					// The Item holds this same AmpLocation, so later rows with the same id reach
					// it through getLocation() to add keywords.
					item.setLocation(location);
					String imageUrl = cursor.getString(cursor.getColumnIndex("ImageUrl"));
					item.setImageUrl(imageUrl);
					// The image URL is stored on both the Item and the location's icon path, so
					// list and map views see the same image.
					location.setIconPath(imageUrl);

					int keywordIndex = cursor.getColumnIndex("Keyword");
					if (keywordIndex != -1) {
						String keyword = cursor.getString(keywordIndex);
						if (keyword != null) {
							location.addKeyword(keyword);
						}
					}
					items.add(item);
					lastId = id;
				} else {
					Item item = items.get(items.size() - 1);
					AmpLocation loc = item.getLocation();
					int keywordIndex = cursor.getColumnIndex("Keyword");
					if (keywordIndex != -1) {
						String keyword = cursor.getString(keywordIndex);
						if (keyword != null) {
							loc.addKeyword(keyword);
						}
					}
				}
			}
			
			cursor.close();
		} finally {
			database.unlock();
		}
		return items;
	}

	/**
	 * Returns the first map whose 'maptype' property matches 'advancedgps', or 0 when none does.
	 * PropertyName is compared with '=', which is case-sensitive, while Value uses LIKE, which
	 * SQLite matches without regard to ASCII case.
	 */
	public static int getAdvancedMapId() {
		int id = 0;
		String query = "SELECT Item._id from Item "
				+ "JOIN ItemExtraProperties ON Item._id = ItemExtraProperties.ItemId "
				+ "WHERE ItemType='map' AND PropertyName='maptype' "
				+ "AND Value LIKE 'advancedgps'";
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			Cursor cursor = database.rawQuery(query);
			if (cursor.moveToNext()) {
				id = cursor.getInt(0);
			}
			cursor.close();
		} finally {
			database.unlock();
		}
		return id;
	}
	
	/**
	 * Returns the first map whose property name matches 'MapType' in any ASCII case and whose
	 * value is 'tiled' or 'advancedgps', or 0 when none does. No ORDER BY is given, so when
	 * several maps qualify, the row SQLite returns first decides the result.
	 */
	public static int getMapId() {
		int id = 0;
		String query = "SELECT Item._id from Item "
				+ "JOIN ItemExtraProperties ON Item._id = ItemExtraProperties.ItemId "
				+ "WHERE ItemType='map' AND PropertyName LIKE 'MapType' "
				+ "AND (Value LIKE 'tiled' OR Value LIKE 'advancedgps')";
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			Cursor cursor = database.rawQuery(query);
			if (cursor.moveToNext()) {
				id = cursor.getInt(0);
			}
			cursor.close();
		} finally {
			database.unlock();
		}
		return id;
	}

	/**
	 * Returns the SQL text only; getAllLocationItems runs it. Item is joined on
	 * ItemLocation.LocationId, so each ItemLocation link and each keyword adds a row, and those
	 * rows are merged in handleLocationResults only when they are adjacent.
	 */
	public static String getAllLocationsQuery() {
		String query = "Select Location.ItemId as ItemId, "
				+ "Longitude, "
				+ "Latitude, "
				+ "Location.Name, "
				+ "Keyword, "
				+ "ImageFileName, "
				+ "ImageUrl "
				+ "from Location LEFT OUTER JOIN ItemLocation ON Location.ItemId = ItemLocation.LocationId "
				+ "LEFT OUTER JOIN Item ON ItemLocation.LocationId = Item._id "
				+ "LEFT OUTER JOIN ItemKeywords on Location.ItemId = ItemKeywords.ItemID "
				+ "LEFT OUTER JOIN Keywords ON ItemKeywords.KeywordID = Keywords._id "
				+ "ORDER BY Location.Name COLLATE NOCASE";
		Log.d(TAG, "query is " + query);
		return query;
	}

	/**
	 * Returns every Location row, outer-joined so that locations without an Item or without
	 * keywords still appear once. Sorting by name keeps one location's rows together, because they
	 * all share the same name.
	 */
	public static List<AmpLocation> getAllLocations() {
		String query = "Select Location.ItemId as ItemId, "
				+ "Longitude, "
				+ "Latitude, "
				+ "Location.Name, "
				+ "Keyword, "
				+ "ImageFileName, "
				+ "ImageUrl "
				+ "from Location LEFT OUTER JOIN Item ON Location.ItemId = Item._id "
				+ "LEFT OUTER JOIN ItemKeywords on Location.ItemId = ItemKeywords.ItemID "
				+ "LEFT OUTER JOIN Keywords ON ItemKeywords.KeywordID = Keywords._id "
				+ "ORDER BY Location.Name COLLATE NOCASE";
		Log.d(TAG, "query is " + query);
		return handleLocationResults(query);
	}

	/**
	 * Same rows as getAllLocations, plus Content, returned as Items.
	 */
	public static List<Item> getAllLocationsAsItems() {
		String query = "Select Location.ItemId as ItemId, "
				+ "Longitude, "
				+ "Latitude, "
				+ "Location.Name, "
				+ "Content, "
				+ "Keyword, "
				+ "ImageFileName, "
				+ "ImageUrl "
				+ "from Location LEFT OUTER JOIN Item ON Location.ItemId = Item._id "
				+ "LEFT OUTER JOIN ItemKeywords on Location.ItemId = ItemKeywords.ItemID "
				+ "LEFT OUTER JOIN Keywords ON ItemKeywords.KeywordID = Keywords._id "
				+ "ORDER BY Location.Name COLLATE NOCASE";
		Log.d(TAG, "query is " + query);
		return handleLocationItemResults(query);
	}

	/**
	 * Returns only the locations tagged with one of the given keywords. The WHERE clause filters
	 * individual keyword rows, so each location carries only its matching keywords: a location
	 * tagged 'food' and 'bar' and filtered with {"food"} ends up with 'food' alone. Locations
	 * without keywords never match.
	 */
	public static List<AmpLocation> getAllLocations(String[] filterKeywords) {
		String keywordString = "";
		for (String keyword : filterKeywords) {
			// Lowercases each keyword and doubles its single quotes to form an SQL literal.
			// Example: {"Bar's", "Food"} gives 'bar''s','food', after the trailing comma is
			// removed below. IN uses exact matching, so stored keywords must already be lowercase
			// to match.
			keywordString += "'" + keyword.toLowerCase().replace("'", "''") + "',";
		}
		if (keywordString.length() > 0) {
			keywordString = keywordString.substring(0, keywordString.length() - 1);
		}
		String query = "Select Location.ItemId as ItemId, "
				+ "Longitude, "
				+ "Latitude, "
				+ "Location.Name, "
				+ "Content, "
				+ "Keyword, "
				+ "ImageFileName, "
				+ "ImageUrl "
				+ "from Location LEFT OUTER JOIN Item ON Location.ItemId = Item._id "
				+ "LEFT OUTER JOIN ItemKeywords on Location.ItemId = ItemKeywords.ItemID "
				+ "LEFT OUTER JOIN Keywords ON ItemKeywords.KeywordID = Keywords._id "
				+ "WHERE Keyword IN ("
				+ keywordString
				+ ") ORDER BY Location.Name COLLATE NOCASE";
		Log.d(TAG, "query is " + query);
		return handleLocationResults(query);
	}

	/**
	 * Same keyword filter and quoting as getAllLocations(String[]), but returns Items that include
	 * Content.
	 */
	public static List<Item> getAllLocationsAsItems(String[] filterKeywords) {
		String keywordString = "";
		for (String keyword : filterKeywords) {
			keywordString += "'" + keyword.toLowerCase().replace("'", "''") + "',";
		}
		if (keywordString.length() > 0) {
			keywordString = keywordString.substring(0, keywordString.length() - 1);
		}
		String query = "Select Location.ItemId as ItemId, "
				+ "Longitude, "
				+ "Latitude, "
				+ "Location.Name, "
				+ "Content, "
				+ "Keyword, "
				+ "ImageFileName, "
				+ "ImageUrl "
				+ "from Location "
				+ "LEFT OUTER JOIN Item ON Location.ItemId = Item._id "
				+ "LEFT OUTER JOIN ItemKeywords on Location.ItemId = ItemKeywords.ItemID "
				+ "LEFT OUTER JOIN Keywords ON ItemKeywords.KeywordID = Keywords._id "
				+ "WHERE Keyword IN ("
				+ keywordString
				+ ") ORDER BY Location.Name COLLATE NOCASE";
		Log.d(TAG, "query is " + query);
		return handleLocationItemResults(query);
	}

	public static List<AmpLocation> getAllLocationItems() {
		return handleLocationResults(getAllLocationsQuery());
	}

	/**
	 * Returns the locations whose Item is a descendant of id at any depth, found by matching the
	 * ItemSubItem Path against "/id/". The slashes on both sides stop partial matches: with id 4,
	 * "/1/4/9" matches but "/1/14/9" does not.
	 */
	public static List<AmpLocation> getLocationsForMap(int id) {
		String query = "Select Location.ItemId as ItemId, "
				+ "Longitude, "
				+ "Latitude, "
				+ "Location.Name, "
				+ "Keyword, "
				+ "ImageFileName, "
				+ "ImageUrl "
				+ "from Location LEFT OUTER JOIN ItemLocation ON Location.ItemId = ItemLocation.LocationId "
				+ "LEFT OUTER JOIN Item ON Location.ItemId = Item._id "
				+ "LEFT OUTER JOIN ItemSubItem ON ChildId = Item._id "
				+ "LEFT OUTER JOIN ItemKeywords on Location.ItemId = ItemKeywords.ItemID "
				+ "LEFT OUTER JOIN Keywords ON ItemKeywords.KeywordID = Keywords._id "
				+ "WHERE ItemSubItem.Path Like '%/"+id+"/%' "
				+ "ORDER BY Location.Name COLLATE NOCASE";

		Log.d(TAG, "query:" + query);
		return handleLocationResults(query);
	}
	
	/**
	 * Same descendant filter as getLocationsForMap, but returns Items that include Content.
	 */
	public static List<Item> getLocationsAsItemsForMap(int id) {
		String query = "Select Location.ItemId as ItemId, "
				+ "Content, "
				+ "Longitude, "
				+ "Latitude, "
				+ "Location.Name, "
				+ "Keyword, "
				+ "ImageFileName, "
				+ "ImageUrl "
				+ "from Location LEFT OUTER JOIN ItemLocation ON Location.ItemId = ItemLocation.LocationId "
				+ "LEFT OUTER JOIN Item ON Location.ItemId = Item._id "
				+ "LEFT OUTER JOIN ItemSubItem ON ChildId = Item._id "
				+ "LEFT OUTER JOIN ItemKeywords on Location.ItemId = ItemKeywords.ItemID "
				+ "LEFT OUTER JOIN Keywords ON ItemKeywords.KeywordID = Keywords._id "
				+ "WHERE ItemSubItem.Path Like '%/"+id+"/%' "
				+ "ORDER BY Location.Name COLLATE NOCASE";

		Log.d(TAG, "query:" + query);
		return handleLocationItemResults(query);
	}
	
	/**
	 * Returns only the direct children of id, matching ItemSubItem.ParentId exactly instead of
	 * searching the Path.
	 */
	public static List<AmpLocation> getDirectLocationsForMap(int id) {
		String q = "Select Location.ItemId as ItemId, "
				+ "Longitude, "
				+ "Latitude, "
				+ "Location.Name, "
				+ "Keyword, "
				+ "ImageFileName, "
				+ "ImageUrl "
				+ "from Location LEFT OUTER JOIN ItemLocation ON Location.ItemId = ItemLocation.LocationId "
				+ "LEFT OUTER JOIN Item ON Location.ItemId = Item._id "
				+ "LEFT OUTER JOIN ItemSubItem ON ChildId = Item._id "
				+ "LEFT OUTER JOIN ItemKeywords on Location.ItemId = ItemKeywords.ItemID "
				+ "LEFT OUTER JOIN Keywords ON ItemKeywords.KeywordID = Keywords._id "
				+ "WHERE ItemSubItem.ParentId = "+id+" "
				+ "ORDER BY Location.Name COLLATE NOCASE";
				
		Log.d(TAG, "query:" + q);
		return handleLocationResults(q);
	}

	/**
	 * Holds a button id and two strings for its on and off states, with no behaviour beyond its
	 * getters and setters.
	 */
	public static class SliderButton {
		int id;
		String sliderButtonOn;
		String sliderButtonOff;

		public SliderButton(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getSliderButtonOff() {
			return sliderButtonOff;
		}

		public void setSliderButtonOff(String sliderButtonOff) {
			this.sliderButtonOff = sliderButtonOff;
		}

		public String getSliderButtonOn() {
			return sliderButtonOn;
		}

		public void setSliderButtonOn(String sliderButtonOn) {
			this.sliderButtonOn = sliderButtonOn;
		}
	}

	/**
	 * An Item that stands for one slider or filter button: its pressed and unpressed images, a map
	 * marker, a selection flag, a filter group, a keyword and the locations it shows. The location
	 * list is created on the first addLocation, so getLocations returns null until then.
	 */
	public static class SliderItem extends Item {
		private static final String TAG = "SliderItem";
		private static final long serialVersionUID = 5482769821948404237L;
		private List<AmpLocation> locations;
		private boolean isSelected;
		private Drawable pressedDrawable;
		private Drawable unpressedDrawable;

		private Drawable marker;
		private String filterGroup;
		private String keyword;

		public Drawable getPressedDrawable() {
			return pressedDrawable;
		}

		public void setPressedDrawable(Drawable pressedDrawable) {
			this.pressedDrawable = pressedDrawable;
		}

		public Drawable getUnpressedDrawable() {
			return unpressedDrawable;
		}

		public void setUnpressedDrawable(Drawable unpressedDrawable) {
			this.unpressedDrawable = unpressedDrawable;
		}
		
		public void addLocation(AmpLocation location){
			if(locations == null){
				locations = new ArrayList<AmpLocation>();
			}
			locations.add(location);
		}
		
		public List<AmpLocation> getLocations(){
			return locations;
		}
		
		/**
		 * Returns -1 when there are no locations yet. The loaders compare each row with this value
		 * to skip a location id that repeats the one just added, which collapses adjacent
		 * duplicate rows from the joins.
		 */
		public int getLastLocationId(){
			if(locations == null || locations.size() == 0){
				return -1;
			}else{
				return locations.get(locations.size()-1).getItemId();
			}
		}
		
		public void printLocations(){
			if(locations == null){
				Log.d(TAG, "NONE");
			}else{
				for(AmpLocation loc : locations){
					Log.d(TAG, "location: "+loc.getName());
				}
			}
		}

		public boolean isSelected() {
			return isSelected;
		}

		public void setSelected(boolean isSelected) {
			this.isSelected = isSelected;
		}

		public Drawable getMarker() {
			return marker;
		}

		public void setMarker(Drawable marker) {
			this.marker = marker;
		}

		public String getFilterGroup() {
			return filterGroup;
		}

		public void setFilterGroup(String filterGroup) {
			this.filterGroup = filterGroup;
		}

		public String getKeyword() {
			return keyword;
		}

		public void setKeyword(String keyword) {
			this.keyword = keyword;
		}
	}

	/**
	 * Does not lock the database itself, so the caller must hold the lock, as
	 * getPbnSliderMenuForMap does. It collects the menu items under mapId that have sliderbuttonon
	 * or sliderbuttonoff properties, in Rank order, and the LinkedHashMap keeps that order. Each
	 * button spans up to two adjacent rows that update the same SliderItem. Putting the same key
	 * again keeps its original position.
	 */
	public static Map<Integer, SliderItem> getSliderButtons(DatabaseService database, int mapId) {
			String q = "Select Item._id, "
					+ "Item.Name, "
					+ "PropertyName, "
					+ "Value from Item "
					+ "INNER JOIN ItemExtraProperties ON Item._id = ItemExtraProperties.ItemId "
					+ "LEFT OUTER JOIN ItemSubItem ON ItemSubItem.ChildId = Item._id "
					+ "WHERE Item.ItemType='menu' AND (ItemExtraProperties.PropertyName='sliderbuttonon' OR ItemExtraProperties.PropertyName='sliderbuttonoff') "
					+ "AND ItemSubItem.ParentId = ? ORDER BY Rank";
			Map<Integer, SliderItem> buttons = new LinkedHashMap<Integer, SliderItem>();
			Cursor cursor = database.rawQuery(q, Integer.toString(mapId));
			SliderItem button = null;
			while (cursor.moveToNext()) {
				int id = cursor.getInt(0);
				if (button == null || button.getId() != id) {
					button = new SliderItem();
					button.setId(id);
					button.setName(cursor.getString(1));
				}

				String property = cursor.getString(2);
				String value = cursor.getString(3);
				// The query allows only the two property names, so every row that is not
				// sliderbuttonon supplies the off image.
				if (property.equals("sliderbuttonon")) {
					button.setPressedDrawable(ImageFinder.getDrawable(value));
				} else {
					button.setUnpressedDrawable(ImageFinder.getDrawable(value));
				}
				buttons.put(id, button);
			}
			return buttons;
	}
	
	/**
	 * Returns null when the map has no slider buttons. Otherwise it gives each button a marker
	 * built from its own pin settings or from the resized default marker. Markers are resolved
	 * after the database lock is released.
	 */
	public static Map<Integer, SliderItem> getPbnSliderMenuForMap(int mapId,
			Drawable markerDrawable, int markerMaxDimension) {
		Map<Integer, SliderItem> buttons = null;
		
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			buttons = LocationInfoManager.getSliderButtons(database, mapId);
			if (buttons == null) {
				return null;
			} else if (buttons.keySet().size() == 0) {
				return null;
			}
		} finally{			
			database.unlock();
		}
		for (SliderItem sliderItem : buttons.values()) {
			sliderItem
					.setMarker(getCustomMapMarker(sliderItem.getId(),
							markerDrawable, markerMaxDimension));
		}
		return buttons;
	}

	/**
	 * Clears each button's locations and refills them with the located children that fall inside
	 * bounds. The buttons map must not be empty, because removing the trailing comma assumes at
	 * least one id was appended.
	 */
	public static void populateLocations(Map<Integer, SliderItem> buttons, LatLngBounds bounds) {
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();

			StringBuilder whereIn = new StringBuilder("(");
			for (SliderItem b : buttons.values()) {
				List<AmpLocation> locations = b.getLocations();
				if(locations != null){
					locations.clear();
				}
				
				whereIn.append(b.getId());
				whereIn.append(",");
			}

			whereIn.deleteCharAt(whereIn.length() - 1);

			whereIn.append(")");
			// Example: southwest (51.0, -0.5) and northeast (52.0, 0.5) give "Latitude BETWEEN
			// 51.0 AND 52.0 AND Longitude BETWEEN -0.5 AND 0.5". Ordering by ParentId and then
			// child rank keeps each button's rows together, in rank order.
			String q = "Select ParentId, Location.ItemId, Location.Name, Latitude, Longitude, ImageUrl from Item LEFT OUTER JOIN Location ON Location.ItemId = Item._id "
					+ "LEFT OUTER JOIN ItemSubItem as Children ON Location.ItemId = Children.ChildId "
					+ " WHERE "
					+ " children.ParentId in "
					+ whereIn.toString()
					+ " AND Latitude BETWEEN "
					+ bounds.southwest.latitude
					+ " AND "
					+ bounds.northeast.latitude
					+ " AND Longitude BETWEEN "
					+ bounds.southwest.longitude
					+ " AND "
					+ bounds.northeast.longitude
					+ " ORDER BY ParentId, Children.rank ASC";

			Cursor cursor = database.rawQuery(q);
			SliderItem item = null;
			while (cursor.moveToNext()) {
				int parentId = cursor.getInt(0);

				// The current button is looked up again only when the parent changes. Rows whose
				// parent is not in the map are skipped.
				if (item == null || item.getId() != parentId) {
					item = buttons.get(parentId);
					if (item == null) {
						continue;
					}
				}
				
				int locationId = cursor.getInt(1);
				// Adjacent rows with the same location id add that location only once.
				if(locationId == item.getLastLocationId()){
					continue;
				}
				
				String name = cursor.getString(2);
				float latitude = cursor.getFloat(3);
				float longitude = cursor.getFloat(4);
				AmpLocation location = new AmpLocation(name, latitude, longitude, locationId);
				String imageUrl = cursor.getString(5);
				location.setIconPath(imageUrl);
				item.addLocation(location);
			}
			
			cursor.close();
		} finally {
			database.unlock();
		}
	}
	
	/**
	 * Chooses the buttons by categoryIds. With null, it takes the children of mapId. With a
	 * non-empty list, it takes exactly those ids; for example, ["3","7"] gives "AND Item._id IN
	 * (3,7) ", and the ids must be numeric text. With an empty list, it returns an empty map
	 * without running the query. The query covers menu items with slider on and off images and
	 * location categories with normal and pressed icon URLs, and it yields one row per property
	 * and child pair, carrying the child's location.
	 */
	public static Map<Integer, SliderItem> getSliderMenuForMap(int mapId, List<String> categoryIds,
			Drawable markerDrawable, int markerMaxDimension, int imageWidth, Context ctx) {
		String whereextra = "";
		if(categoryIds == null){
			whereextra = "AND ItemSubItem.ParentId = "+mapId+" ";
		}else if(categoryIds.size() > 0){
			whereextra = "AND Item._id IN (";
			for(String id : categoryIds){
				whereextra += id + ",";
			}
			whereextra = whereextra.substring(0, whereextra.length()-1) + ") ";
		}else{
			return new HashMap<Integer, SliderItem>();
		}
		
		String q = "Select "
				+ "Item._id, "
				+ "Item.Name as ItemName, "
				+ "PropertyName, "
				+ "Value, "
				+ "Location.ItemId, "
				+ "Longitude, "
				+ "Latitude, "
				+ "Location.Name, "
				+ "ChildItem.ImageUrl from Item "
				+ "LEFT OUTER JOIN ItemSubItem ON ItemSubItem.ChildId = Item._id "
				+ "LEFT OUTER JOIN ItemExtraProperties ON Item._id = ItemExtraProperties.ItemId "
				+ "LEFT OUTER JOIN ItemSubItem as Children ON Item._id = Children.ParentId "
				+ "LEFT OUTER JOIN Item as ChildItem ON Children.childId = ChildItem._id "
				+ "LEFT OUTER JOIN Location ON Location.ItemId = ChildItem._id "
				+ "WHERE ((Item.ItemType='menu' AND (PropertyName='sliderbuttonon' OR PropertyName = 'sliderbuttonoff')) OR "
				+ "(Item.ItemType='locationcategory' AND (PropertyName='normaliconurl' OR PropertyName = 'pressediconurl')))"
				+ " "+whereextra
				+ "ORDER BY ItemSubItem.rank";

		Log.d(TAG, "query:" + q);
		
		// A HashMap, so unlike getSliderButtons the returned buttons carry no rank order.
		Map<Integer, SliderItem> buttons = new HashMap<Integer, SliderItem>();
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			Cursor cursor = database.rawQuery(q);
			SliderItem item = null;
			boolean pressedDrawableSet = false;
			boolean unpressedDrawableSet = false;
			while (cursor.moveToNext()) {
				StringBuilder rowVals = new StringBuilder();
				for(int i=0;i<cursor.getColumnCount();i++){
					rowVals.append(cursor.getString(i) + "|");
				}
				int id = cursor.getInt(0);
				// A change of id starts a new button and resets both image flags, so each button
				// loads its own pair of images.
				if (item == null || item.getId() != id) {
					item = new SliderItem();
					pressedDrawableSet = false;
					unpressedDrawableSet = false;
					item.setId(id);
					item.setName(cursor.getString(1));
					buttons.put(id, item);
				}

				// A null Location.ItemId (no located child) adds no location.
				int locationId = cursor.getInt(4);
				if(!cursor.isNull(4) && locationId != item.getLastLocationId()){
					AmpLocation location = fromRow(cursor, locationId);
					item.addLocation(location);
				}

				String property = cursor.getString(2);
				if (property != null) {
					// Once both images are set, later rows skip image loading. The location step
					// above runs before this continue, so the rows that remain still add their
					// locations.
					if (pressedDrawableSet && unpressedDrawableSet) {
						continue;
					}
					String value = cursor.getString(3);
					// The key is the part of the value after the last '/': "icons/pin_on.png"
					// gives "pin_on.png", and a value without a slash is used whole because
					// lastIndexOf returns -1.
					String key = value.substring(value.lastIndexOf("/") + 1);
					
					Drawable d = ImageFinder.getDrawable(key, value, imageWidth);
					// Both sliderbuttonon and pressediconurl give the pressed image. Every other
					// property gives the unpressed one.
					if (property.equals("sliderbuttonon") || property.equals("pressediconurl")) {
						item.setPressedDrawable(d);
						pressedDrawableSet = true;
					} else {
						item.setUnpressedDrawable(d);
						unpressedDrawableSet = true;
					}
				}
			}
			
			cursor.close();
		} finally {
			database.unlock();
		}

		// Markers are resolved after the lock is released, through the overload that takes a
		// Context.
		for (SliderItem sliderItem : buttons.values()) {
			sliderItem.setMarker(getCustomMapMarker(sliderItem.getId(),
					markerDrawable, markerMaxDimension, ctx));
		}
		return buttons;
	}

	/**
	 * Reads the per-item "mappinmaxdimension" setting, with a default of -1, and passes it to the
	 * three-argument overload.
	 */
	public static Drawable getCustomMapMarker(
			Integer itemId, Drawable markerDrawable) {
		int mapPinMaxDimension = -1;
		mapPinMaxDimension = SettingsManager.getIntegerSetting(
				itemId, "mappinmaxdimension", mapPinMaxDimension);
		return getCustomMapMarker(itemId, markerDrawable,
				mapPinMaxDimension);
	}
	
	/**
	 * Uses the item's "mappinpath" image, sized to mapPinMaxDimension, when that setting is
	 * non-empty and ImageFinder returns a drawable. Otherwise it resizes the supplied default
	 * marker. markerDrawable must be a BitmapDrawable, because the cast throws ClassCastException
	 * for other types.
	 */
	public static Drawable getCustomMapMarker(
			Integer itemId, Drawable markerDrawable,
			int mapPinMaxDimension) {
		String mapPinPath = SettingsManager.getStringSetting(itemId,
				"mappinpath", "");
		if (!mapPinPath.equals("")) {
			String key = mapPinPath.substring(mapPinPath.lastIndexOf("/") + 1);
			Drawable d = ImageFinder.getDrawable(key, mapPinPath,
					mapPinMaxDimension);
			if (d != null) {
				return d;
			}
		}
		
		Drawable resized = ImageFinder.resizeDrawableToMaxDimension(
				(BitmapDrawable) markerDrawable, mapPinMaxDimension);
		return resized;
	}

	/**
	 * The resolved marker must be a BitmapDrawable, because it is cast in order to reach its
	 * Bitmap.
	 */
	public static Bitmap getCustomMapBitmap(
			Integer itemId, Drawable markerDrawable,
			int mapPinMaxDimension) {
		BitmapDrawable bd = ((BitmapDrawable) getCustomMapMarker(itemId, markerDrawable, mapPinMaxDimension));
		return bd.getBitmap();
	}
	
	/**
	 * Resolves the marker the same way as the three-argument overload: the custom pin path first,
	 * then the resized default marker.
	 */
	public static Drawable getCustomMapMarker(
			Integer itemId, Drawable markerDrawable,
			int mapPinMaxDimension, Context ctx) {
		String mapPinPath = SettingsManager.getStringSetting(itemId,
				"mappinpath", "");
		if (!mapPinPath.equals("")) {
			String key = mapPinPath.substring(mapPinPath.lastIndexOf("/") + 1);
			Drawable d = ImageFinder.getDrawable(key, mapPinPath,
					mapPinMaxDimension);
			if (d != null) {
				return d;
			}
		}
		
		Drawable resized = ImageFinder.resizeDrawableToMaxDimension(
				(BitmapDrawable) markerDrawable, mapPinMaxDimension);
		return resized;
	}
}
