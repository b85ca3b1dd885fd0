/*
 * Static helpers that read and write the app's item catalog and favorites in two SQLite stores: a
 * main database of items, menus, keywords and extra properties, and a user database of favorites.
 * Every query runs between lock() and unlock() on the DatabaseService it uses, with unlock in a
 * finally block so the lock is released even when a query throws. Most list queries go through
 * runItemsQuery, which builds one SELECT whose first ten columns are fixed. getItems then folds
 * the one-row-per-extra-property result into Item objects and drops rows that includeItem rejects
 * or that are flagged as hidden. Bookmarks and favorites live only in the user database;
 * getMenuItemsWithFavoriteStatus attaches that database to the main one so both can be joined.
 */
package com.zenvevia.amp.lib.item;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.web.Bookmark;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemManager {
	private static final String TAG = "ItemManager";

	/**
	 * Maps each item id to the trimmed value of one extra property, looked up by the lowercased
	 * name. If an item has several rows for the same name, the last row read wins because the map
	 * is keyed by item id.
	 */
	public static Map<Integer, String> getItemExtraProperties(String propertyName) {
		DatabaseService database = Factory.getMainDatabase();
		Map<Integer, String> properties = new HashMap<Integer, String>();
		try {
			database.lock();
			Log.d(TAG, "searching for property name:" + propertyName.toLowerCase());
			Cursor cursor = database.query("ItemExtraProperties", new String[] { "ItemId", "Value"}, "PropertyName = ?",
					propertyName.toLowerCase());
			while (cursor.moveToNext()) {
				int itemId = cursor.getInt(0);
				String value = cursor.getString(1);
				Log.d(TAG, "putting value:"+value+" at itemId:"+itemId);
				properties.put(itemId, value.trim());
			}
		} finally {
			database.unlock();
		}
		return properties;
	}

	/**
	 * Returns items tagged with any of the given keywords, sorted by name. Each keyword is
	 * lowercased, quoted and comma-joined into an IN list; for {"Art", "O'Neil"} the list becomes
	 * 'art','o''neil'.
	 */
	public static List<Item> getItemsForKeywords(Context ctx, String[] keywords) {
		Log.d(TAG, "keyword group query");
		String keywordString = "";
		for (String keyword : keywords) {
			// quotes are doubled so the keyword stays inside its SQL string literal
			keywordString += "'" + keyword.toLowerCase().replace("'", "''") + "',";
		}
		// Drops the trailing comma left by the loop.
		if (keywordString.length() > 0) {
			keywordString = keywordString.substring(0, keywordString.length() - 1);
		}
		String customJoin = "JOIN ItemKeywords ON Item._id = ItemKeywords.ItemID JOIN Keywords ON ItemKeywords.KeywordID = Keywords._id ";

		// This clause has no "?", so runItemsQuery binds nothing and the rootId of 0 passed below
		// is unused.
		String customWhere = "WHERE Keyword IN (" + keywordString + ")";

		DatabaseService database = Factory.getMainDatabase();
		List<Item> items = null;
		try {
			database.lock();
			items = runItemsQuery(database, 0, customWhere, customJoin, null, true);
		} finally {
			database.unlock();
		}
		return items;
	}

	/**
	 * Collects the Keyword column of every keyword linked to the item; an item with no links gives
	 * an empty list.
	 */
	public static List<String> getKeywordsForItem(int itemId) {
		DatabaseService database = Factory.getMainDatabase();
		List<String> keywords = null;
		try {
			database.lock();
			String query = "SELECT * from ItemKeywords JOIN Keywords ON ItemKeywords.KeywordID = Keywords._id WHERE ItemKeywords.ItemID = ?";
			Cursor cursor = database.rawQuery(query, Integer.toString(itemId));
			keywords = new ArrayList<String>();
			while (cursor.moveToNext()) {
				String keyword = cursor.getString(cursor.getColumnIndex("Keyword"));
				keywords.add(keyword);
			}
			cursor.close();
		} finally {
			database.unlock();
		}
		return keywords;
	}

	/**
	 * Lists children of rootId whose keyword contains the given text; a null keyword becomes the
	 * text "null" through String.valueOf.
	 */
	public static List<Item> getMenuItemsForKeyword(Context ctx, int rootId, String keyword) {
		// quotes are doubled so the keyword stays inside its SQL string literal
		String safeKeyword = String.valueOf(keyword).replace("'", "''");
		// The "?" here makes runItemsQuery bind rootId to ItemSubItem.ParentId.
		String customWhere = "WHERE ItemSubItem.ParentId=? AND Keyword LIKE '%%" + safeKeyword + "%%'";
		String customJoin = "JOIN ItemKeywords ON Item._id = ItemKeywords.ItemID JOIN Keywords ON ItemKeywords.KeywordID = Keywords._id ";
		DatabaseService database = Factory.getMainDatabase();
		List<Item> items = null;
		try {
			database.lock();
			items = runItemsQuery(database, rootId, customWhere, customJoin, null, false);
		} finally {
			database.unlock();
		}
		return items;
	}

	/**
	 * Returns the ItemSubItem row ids in which the item appears as a child, one per place it sits
	 * in the tree.
	 */
	public static List<Integer> getItemSubItemIdsForItem(int id) {
		DatabaseService database = Factory.getMainDatabase();
		List<Integer> ids = null;
		try {
			database.lock();
			Cursor cursor = database.query("ItemSubItem", new String[] { "_id"},
					"ChildId=?", new String[] { Integer.toString(id)}, null, null, null);
			ids = new ArrayList<Integer>();
			while (cursor.moveToNext()) {
				ids.add(cursor.getInt(0));
			}
			cursor.close();
		} finally {
			database.unlock();
		}

		return ids;
	}

	/**
	 * Maps an ItemSubItem row id back to its child item id, or 0 when no row matches.
	 */
	public static int getItemIdForItemSubItem(int id) {
		int answer = 0;
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			Cursor cursor = database.query("ItemSubItem", new String[] { "ChildId"},
					"_id=?", new String[] { Integer.toString(id)}, null, null, null);
			if (cursor.moveToNext()) {
				answer = cursor.getInt(0);
			}
			cursor.close();
		} finally {
			database.unlock();
		}
		return answer;
	}
	
	/**
	 * Finds a map item on the stored Path of the child's ItemSubItem row. Returns null when the
	 * child has no row or its Path is null.
	 */
	public static Item getParentMapForChild(int childId)
	{
		Item item=null;
		DatabaseService database = Factory.getMainDatabase();
		try
		{
			database.lock();
			String query="SELECT Path From ItemSubItem WHERE ChildId=?";
			Log.d(TAG,"query:"+query);
			Log.d(TAG,"using arg:"+childId);
			Cursor cursor=database.rawQuery(query, Integer.toString(childId));
			
			Log.d(TAG,"have "+cursor.getCount()+" results");
		
			String path = null;
			if(cursor.moveToNext())
			{
				path=cursor.getString(0);
			}
			
			// This early return leaves the lock to the finally block, which still unlocks.
			if(path == null)
				return null;
			
			// Strips the first and last characters and splits on "/": a Path of "/1/5/9/" becomes
			// the list (1,5,9).
			path=path.substring(1, path.length()-1);
			
			String[] pathArray = path.split("/");
			
			StringBuilder inString = new StringBuilder();
			inString.append("(");
			for(String id: pathArray)
			{
				inString.append(id).append(",");
			}
			// Removes the comma after the last id before closing the parenthesis.
			inString.deleteCharAt(inString.length()-1);
			inString.append(")");
			
			String itemQuery = "SELECT * FROM Item WHERE ItemType='map' AND _id IN "+inString;
			
			Log.d(TAG,"query:"+itemQuery);
			cursor = database.rawQuery(itemQuery);
			Log.d(TAG,"have "+cursor.getCount()+" results");
			// Only the first matching map row is used; the order among several map ancestors is
			// whatever SQLite returns.
			if(cursor.moveToNext())
			{
				String itemType = cursor.getString(cursor.getColumnIndex("ItemType"));
				
				// We know this must be a map as the query only returned map items
				item = new Item();

				item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
				item.setImageFileName(cursor.getString(cursor.getColumnIndex("ImageFileName")));
				item.setImageFolderName(cursor.getString(cursor.getColumnIndex("ImageFolderName")));
				item.setImageId(cursor.getInt(cursor.getColumnIndex("ImageId")));
				item.setImageUrl(cursor.getString(cursor.getColumnIndex("ImageUrl")));
				item.setItemType(itemType);
				item.setName(cursor.getString(cursor.getColumnIndex("Name")));
				item.setContent(cursor.getString(cursor.getColumnIndex("Content")));
			}
			cursor.close(); 
		}
		finally
		{
			database.unlock();
		}
		return item;
	}
	
	/**
	 * Walks the menu items on the child's Path like getParentMapForChild, but prefers a menu that
	 * has a MapPinPath extra property.
	 */
	public static Item getParentMenuWithPinPath(int childId)
	{
		Item item=null;
		DatabaseService database = Factory.getMainDatabase();
		try
		{
			database.lock();
			String query="SELECT Path From ItemSubItem WHERE ChildId=?";
			Log.d(TAG,"query:"+query);
			Log.d(TAG,"using arg:"+childId);
			Cursor cursor=database.rawQuery(query, Integer.toString(childId));
			
			Log.d(TAG,"have "+cursor.getCount()+" results");
			
			String path = null;
			if(cursor.moveToNext())
			{
				path=cursor.getString(0);
			}

			if(path == null)
				return null;

			path=path.substring(1, path.length()-1);

			String[] pathArray = path.split("/");

			StringBuilder inString = new StringBuilder();
			inString.append("(");
			for(String id: pathArray)
			{
				inString.append(id).append(",");
			}
			inString.deleteCharAt(inString.length()-1);
			inString.append(")");
			
			String itemQuery = "SELECT * FROM Item WHERE ItemType='menu' AND _id IN "+ inString;
			Log.d(TAG,"query:"+ itemQuery);

			cursor = database.rawQuery(itemQuery);
			Log.d(TAG, "have " + cursor.getCount() + " results");
			// Each row overwrites item, so the loop returns the first menu that has a MapPinPath.
			// If no menu has one, it returns the last menu read, and null when there are no menu
			// rows.
			while(cursor.moveToNext())
			{
				String itemType = cursor.getString(cursor.getColumnIndex("ItemType"));

				// We know this must be a menu as the query only returned menu items
				item = new Item();

				item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
				item.setImageFileName(cursor.getString(cursor.getColumnIndex("ImageFileName")));
				item.setImageFolderName(cursor.getString(cursor.getColumnIndex("ImageFolderName")));
				item.setImageId(cursor.getInt(cursor.getColumnIndex("ImageId")));
				item.setImageUrl(cursor.getString(cursor.getColumnIndex("ImageUrl")));
				item.setItemType(itemType);
				item.setName(cursor.getString(cursor.getColumnIndex("Name")));
				item.setContent(cursor.getString(cursor.getColumnIndex("Content")));

				// See if a pin path is defined for that menu
				String pinPath = database.getItemExtraProperty(cursor.getInt(cursor.getColumnIndex("_id")), "MapPinPath");
				if(pinPath != null){
					break;
				}
			}
			cursor.close();
		}
		finally
		{
			database.unlock();
		}
		return item;
	}	

	/**
	 * Adds or removes a favorite keyed by item id in the user database. insertOrUpdate uses ItemId
	 * as the key column, so marking the same item twice keeps one row.
	 */
	public static void setFavorite(int itemId, boolean favorite) {
		ContentValues values = new ContentValues();
		values.put("[ItemId]", itemId);

		DatabaseService database = Factory.getUserDatabase();
		try {
			database.lock();
			if (favorite) {
				Log.d(TAG, "insert or update itemId " + itemId);
				database.insertOrUpdate("Favorites", values, "ItemId");
			} else {
				Log.d(TAG, "delete itemId " + itemId);
				database.delete("Favorites", "ItemId=?",
						Integer.toString(itemId));
			}
		} finally {
			database.unlock();
		}
	}

	/**
	 * URL-keyed variant for web bookmarks; Url is the key for both the upsert and the delete.
	 */
	public static void setFavorite(String url, String name, boolean favorite) {
		ContentValues values = new ContentValues();
		values.put("[Url]", url);
		values.put("[Name]", name);

		DatabaseService database = Factory.getUserDatabase();
		try {
			database.lock();
			if (favorite) {
				database.insertOrUpdate("Favorites", values, "Url");
			} else {
				database.delete("Favorites", "Url=?", url);
			}
		} finally {
			database.unlock();
		}
	}

	/**
	 * Reads every Favorites row as a Bookmark. On SQLiteException it logs and returns the
	 * bookmarks collected so far, possibly none.
	 */
	public static List<Item> getBookmarks() {
		List<Item> bookmarks = new ArrayList<Item>();
		DatabaseService database = Factory.getUserDatabase();
		String query = "SELECT Favorites._id, Url, Name from Favorites";

		try{
			database.lock();
			Cursor cursor = database.rawQuery(query);
			Log.d(TAG, "have " + cursor.getCount() + " bookmarks");
			while (cursor.moveToNext()) {
				// parseBookmark reads columns by position, so it relies on this SELECT listing
				// _id, Url, Name in that order.
				Bookmark fav = parseBookmark(cursor);
				bookmarks.add(fav);
			}
		}catch(SQLiteException e){
			Log.e(TAG, "error retrieving bookmarks");
		}finally {
			database.unlock();
		}
		return bookmarks;
	}

	/**
	 * Reads the first eight columns by position, so it depends on the column order built in
	 * runItemsQuery and getGlobalSearchResults. FavoriteId is looked up by name because it only
	 * exists when the favorites join adds it.
	 */
	public static Item parseItem(Cursor cursor) {
		Item item = new Item();
		item.setId(cursor.getInt(0));
		item.setName(cursor.getString(1));
		item.setContent(cursor.getString(2));
		item.setItemType(cursor.getString(3));
		item.setImageFileName(cursor.getString(4));
		item.setImageFolderName(cursor.getString(5));
		item.setImageId(cursor.getInt(6));
		item.setImageUrl(cursor.getString(7));

		int favoriteIndex = cursor.getColumnIndex("FavoriteId");
		// A missing column leaves the favorite flag untouched. A zero or negative id, including
		// the value read from a null left-join result, marks the item as not a favorite.
		if (favoriteIndex > -1) {
			int favoriteId = cursor.getInt(favoriteIndex);
			if (favoriteId > 0) {
				item.setFavorite(true);
			} else {
				item.setFavorite(false);
			}
		}
		return item;
	}

	public static Bookmark parseBookmark(Cursor cursor) {
		Bookmark item = new Bookmark();
		item.setId(cursor.getInt(0));
		item.setUrl(cursor.getString(1));
		item.setName(cursor.getString(2));
		return item;
	}

	/**
	 * Lists the children of rootId with their favorite flag, joining the user database's Favorites
	 * table by its attached name.
	 */
	public static List<Item> getMenuItemsWithFavoriteStatus(int rootId) {
		DatabaseService database = Factory.getMainDatabase();
		// LEFT OUTER JOIN keeps items with no favorite row, giving them a null FavoriteId.
		String extraJoin = "LEFT OUTER JOIN " + Factory.getUserDbName() + ".Favorites ON Item._id = Favorites.ItemId ";
		String addSelect = "Favorites._id AS FavoriteId";

		List<Item> items = null;
		// opening the user database first makes sure its file exists when it is attached
		Factory.getUserDatabase();
		try {
			database.lock();
			// The join above needs the user database attached to this connection, so it must be
			// attached before the query runs, while the lock is held.
			database.attachUserDatabase();
			items = runItemsQuery(database, rootId, null, extraJoin, addSelect, false);
		} finally {
			database.unlock();
		}
		return items;
	}

	/**
	 * Finds the root item, the child of parent 0, and lists its children. If several rows have
	 * parent 0, the loop keeps the last child id it reads.
	 */
	public static List<Item> getRootItems() {
		int root = 0;
		DatabaseService database = Factory.getMainDatabase();
		List<Item> items = null;
		try {
			database.lock();
			Cursor cursor = database.query("ItemSubItem", new String[] { "ChildId"}, "ParentId=?", Integer
					.toString(root));
			while (cursor.moveToNext()) {
				root = cursor.getInt(0);
			}
			cursor.close();
			Log.d(TAG, "have root:" + root);

			// If no row has parent 0, root stays 0 and the children of 0 are listed instead.
			items = runItemsQuery(database, root, null, null, null, false);
		} finally {
			database.unlock();
		}
		return items;
	}

	// get only menu items and does not include headers
	public static List<Item> getMenuItemsNoHeaders(int rootId) {		
		List<Item> items = null;
		DatabaseService database;
		try {
			// Returns null if getting the database or waiting for it to be ready throws
			// IOException.
			database = Factory.getDatabase(false);
			database.waitForDatabaseReady();
		} catch (IOException e) {
			return items;
		}
		try {
			database.lock();
			items = runItemsQueryNoHeaders(database, rootId);
		} finally {
			database.unlock();
		}
		return items;
	}
	
	//this method queries everything without restraint and then filters based on the itemTypes allowed by the navigation manager
	public static List<Item> getGlobalSearchResults(String searchQuery){
		DatabaseService database = Factory.getMainDatabase();
		List<Item> items = null;
		try{
			database.lock();
			// quotes are doubled so the search text stays inside its SQL string literals
			String safeQuery = String.valueOf(searchQuery).replace("'", "''");
			// Keeps the same first ten columns as runItemsQuery so getItems can parse the rows.
			// The extra Keyword column at index 10 is never read.
			String query="SELECT Item._id, Item.Name, Item.Content, Item.ItemType, Item.ImageFileName, Item.ImageFolderName,"
					+"Item.ImageId, Item.ImageUrl, ItemExtraProperties.PropertyName, ItemExtraProperties.Value, Keywords.Keyword"
					+" FROM Item LEFT OUTER JOIN ItemKeywords on ItemKeywords.ItemID = Item._id"
					+" LEFT OUTER JOIN Keywords on ItemKeywords.KeywordID = Keywords._id"
					+" LEFT OUTER JOIN ItemExtraProperties ON Item._id = ItemExtraProperties.ItemId"
					+" WHERE (Item.Name LIKE '%%"+safeQuery+"%%' OR Item.Content LIKE '%%"+safeQuery+"%%' OR" +
							" (Keywords.Keyword LIKE '%%"+safeQuery+
							"%%' AND Keywords.Keyword NOT LIKE '$%%')) AND (Item.ItemType = 'location' OR Item.ItemType='page' OR Item.ItemType='event') ORDER BY Item.Name";
			Log.d(TAG,"Query: "+query);				
			Cursor cursor = database.rawQuery(query);
			items = getItems(cursor);		
		}
		finally{
			database.unlock();
		}
		return items;
	}

	/**
	 * Same readiness handling as getMenuItemsNoHeaders: returns null on IOException; otherwise
	 * runs the default children-of-rootId query ordered by rank.
	 */
	public static List<Item> getMenuItems(int rootId) {
		List<Item> items = null;
		DatabaseService database;
		try {
			database = Factory.getDatabase(false);
			database.waitForDatabaseReady();
		} catch (IOException e) {
			return items;
		}
		try {
			database.lock();
			items = runItemsQuery(database, rootId, null, null, null, false);
		} finally {
			database.unlock();
		}
		return items;
	}

	/**
	 * Restricts the children of rootId to header and media items, keeping rank order.
	 */
	public static List<Item> getMediaItemsWithHeader(int rootId) {
		DatabaseService database = Factory.getMainDatabase();
		List<Item> items = null;
		try {
			database.lock();

			String customWhere = "WHERE (Item.ItemType='" + "header" + "' OR Item.ItemType='" + "media"
					+ "') AND ItemSubItem.ParentId = ?";
			items = runItemsQuery(database, rootId, customWhere, null, null, false);
		} finally {
			database.unlock();
		}
		return items;
	}

	/**
	 * Builds the shared item query. Columns 0 to 7 feed parseItem and columns 8 and 9 carry one
	 * extra property per row. Any extra select is appended after them so these positions never
	 * move. A blank customWhere falls back to children of rootId.
	 */
	private static List<Item> runItemsQuery(DatabaseService database, int rootId, String customWhere, String extraJoin,
			String additionalSelect, boolean orderByName) {
		String whereClause;
		if (customWhere != null && customWhere.trim().length() > 0) {
			whereClause = customWhere;
		} else {
			whereClause = "WHERE ItemSubItem.ParentId = ?";
		}

		boolean containsParam = false;
		// rootId is bound only when the chosen clause has a placeholder; clauses built from
		// literal values run unbound.
		if (whereClause.contains("?")) {
			containsParam = true;
		}

		// The default single space keeps the select list apart from FROM; the extra select brings
		// its own leading comma.
		String selectClause = " ";
		if (additionalSelect != null && additionalSelect.trim().length() > 0) {
			selectClause = ", " + additionalSelect + " ";
		}

		String extraJoinClause = "";
		if (extraJoin != null && extraJoin.trim().length() > 0) {
			extraJoinClause = extraJoin;
		}
		// Rank order follows the menu layout; name order is used for keyword and id lookups, where
		// no single parent gives a rank.
		String orderByClause = "ORDER BY ItemSubItem.Rank";
		if(orderByName){
			orderByClause = "ORDER BY Item.Name";
		}
		String query = "SELECT Item._id, Item.Name, Item.Content, Item.ItemType, Item.ImageFileName, Item.ImageFolderName,"
				+ "Item.ImageId, Item.ImageUrl, ItemExtraProperties.PropertyName, ItemExtraProperties.Value"
				+ selectClause + "FROM Item JOIN ItemSubItem on Item._id = ItemSubItem.ChildId"
				+ " LEFT OUTER JOIN ItemExtraProperties ON Item._id = ItemExtraProperties.ItemId "
				+ extraJoinClause + whereClause + " " + orderByClause;

		Log.d(TAG, "Query: " + query + " with arg " + rootId);
		Cursor cursor;
		if (containsParam) {
			cursor = database.rawQuery(query, Integer.toString(rootId));
		} else {
			cursor = database.rawQuery(query);
		}
		return getItems(cursor);
	}

	/**
	 * Same column layout as runItemsQuery, but header and imageheader children are excluded in SQL
	 * before getItems filters further.
	 */
	private static List<Item> runItemsQueryNoHeaders(DatabaseService database, int rootId) {
		String query = "SELECT Item._id, Item.Name, Item.Content, Item.ItemType, Item.ImageFileName, Item.ImageFolderName,"
				+ "Item.ImageId, Item.ImageUrl, ItemExtraProperties.PropertyName, ItemExtraProperties.Value FROM Item "
				+ "JOIN ItemSubItem on Item._id = ItemSubItem.ChildId "
				+ "LEFT OUTER JOIN ItemExtraProperties ON Item._id = ItemExtraProperties.ItemId "
				+ "WHERE ItemSubItem.ParentId = ? AND Item.ItemType "
				+ "!= 'header' AND Item.ItemType != 'imageheader' ORDER BY ItemSubItem.Rank";
		Log.d(TAG, "Query: " + query + " with arg " + rootId);
		Cursor cursor = database.rawQuery(query, Integer.toString(rootId));
		return getItems(cursor);
	}

	// parses out the item list; items marked donotshow or without android app support are left out
	private static List<Item> getItems(Cursor cursor) {		
		// Rows arrive one per extra property, so a change of id starts a new Item and later rows
		// with the same id add properties to it. This assumes each item's rows are adjacent in the
		// result order.
		List<Item> items = new ArrayList<Item>();
		int lastId = 0;
		Item item = null;
		
		while (cursor.moveToNext()) {
			String itemType = cursor.getString(3);
			if (includeItem(itemType)) {
				int id = cursor.getInt(0);
				if (lastId != id) {
					lastId = id;
					item = parseItem(cursor);
					item.setItemExtraProps(new HashMap<String, String>());
					items.add(item);
				}
				// item stays null until an included row is parsed, so property rows are skipped
				// before the first item exists.
				if (item != null) {
					String propName = cursor.getString(8);
					String value = cursor.getString(9);
					// The LEFT OUTER JOIN leaves property columns null for items without extra
					// properties; such rows add nothing.
					if (propName != null && value != null) {
						item.putItemExtraProperty(propName, value);

						// Removing by reference drops the item even after earlier properties were
						// stored. Later rows for the same id do not re-add it, since lastId is
						// unchanged and remove is then a no-op.
						if (propName.equalsIgnoreCase("donotshow") && value.equalsIgnoreCase("true")) {
							items.remove(item);
							continue;		
						}
						
						// remove items that are not supported on Android
						if(propName.equalsIgnoreCase("androidappsupport") && value.equalsIgnoreCase("false")){
							items.remove(item);
							continue;
						}
						
						if (propName.equalsIgnoreCase("celltype")) {
							item.setCellType(value);															
						}else if (propName.equalsIgnoreCase("cellbackgroundcolor")) {							
							item.setCellBkgColor(ColorService.getColorInt(value));
						}else if (propName.equalsIgnoreCase("celltextcolor")) {
							item.setCellTxtColor(ColorService.getColorInt(value));
						}else if (propName.equalsIgnoreCase("rowheight")) {
							// rowheight must be an integer string; Integer.valueOf throws
							// NumberFormatException otherwise.
							item.setCellHeight(Integer.valueOf(value));
						}
						else if (propName.equalsIgnoreCase("disclosureurl")) {
							item.setDisclosureUrl(value);
						}
						else if (propName.equalsIgnoreCase("cellbackgroundimage")) {
							item.setCellBkgImagePath(value);
						}
					}
				}
			}
		}
		cursor.close();
		
		return items;
	}

	// check if the itemType is known to the navigation manager or unknown items are displayed
	private static boolean includeItem(String itemType) {
		boolean included = false;
		if (LibraryApplication.getAppDomainSettingBoolean("displayunknownitems", false)
				|| Arrays.asList(Factory.getNavigationManager().getItemTypes()).contains(itemType)) {
			included = true;
			// if ignore_friend_finder is true and this item is Friend Finder
			// then set included to false
			boolean ignoreFF = Boolean.parseBoolean(LibraryApplication.context.getResources().getString(
					R.string.ignore_friend_finder));
			if (ignoreFF) {
				if (itemType.equalsIgnoreCase("FriendFinder")) {
					included = false;
				}
			}
		}
		return included;
	}

	/**
	 * Returns an Item for the id, never null. The object is left unfilled when no row matches or
	 * when the type is NearestLocationFinder. The join with ItemSubItem means only items placed
	 * somewhere in the tree are found.
	 */
	public static Item getItemForId(int id) {
		Item item = new Item();
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			String query = "SELECT Item.* from Item JOIN ItemSubItem on Item._id = ItemSubItem.ChildId WHERE Item._id = ?";
			Log.d(TAG, "getItemForIdQuery:" + query);
			Cursor cursor = database.rawQuery(query, Integer.toString(id));
			if (cursor.moveToNext()) {
				String itemType = cursor.getString(cursor.getColumnIndex("ItemType"));
				if (!itemType.equalsIgnoreCase("NearestLocationFinder")) {
					item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
					item.setImageFileName(cursor.getString(cursor.getColumnIndex("ImageFileName")));
					item.setImageFolderName(cursor.getString(cursor.getColumnIndex("ImageFolderName")));
					item.setImageId(cursor.getInt(cursor.getColumnIndex("ImageId")));
					item.setImageUrl(cursor.getString(cursor.getColumnIndex("ImageUrl")));
					item.setItemType(itemType);
					item.setName(cursor.getString(cursor.getColumnIndex("Name")));
					item.setContent(cursor.getString(cursor.getColumnIndex("Content")));
				}
			}
			cursor.close();
		} finally {
			database.unlock();
		}
		return item;
	}

	/**
	 * Loads the given ids with runItemsQuery in name order. An empty list returns at once, so no
	 * IN () clause is ever built; duplicate ids only repeat a value in the IN list.
	 */
	public static List<Item> getItemsForIds(List<Integer> ids) {
		List<Item> menuItems = new ArrayList<Item>();
		StringBuilder idBuilder = new StringBuilder();
		for (Integer id : ids) {
			idBuilder.append(id);
			idBuilder.append(",");
		}

		if (idBuilder.length() <= 0) {
			return menuItems;
		} else {
			idBuilder.deleteCharAt(idBuilder.length() - 1);
		}

		DatabaseService database = Factory.getMainDatabase();
		List<Item> queriedItems = null;
		try {
			database.lock();
			String customWhere = "WHERE Item._id IN (" + idBuilder.toString() + ")";
			// The literal IN list has no "?", so the rootId of 0 is not bound.
			queriedItems = runItemsQuery(database, 0, customWhere, null, null, true);
		} finally {
			database.unlock();
		}
		return queriedItems;
	}

	/**
	 * Returns a Bookmark, never null; when no row has this URL, the object keeps whatever defaults
	 * Bookmark sets.
	 */
	public static Bookmark getFavoriteByUrl(String url) {
		Bookmark bookmark = new Bookmark();
		DatabaseService database = Factory.getUserDatabase();
		try {
			database.lock();
			String query = "SELECT Favorites.* from Favorites WHERE Url = ?";
			Log.d(TAG, "getFavoriteByUrlQuery:" + query);
			Cursor cursor = database.rawQuery(query, url);
			if (cursor.moveToNext()) {
				bookmark.setId(cursor.getInt(cursor.getColumnIndex("_id")));
				bookmark.setUrl(cursor.getString(cursor.getColumnIndex("Url")));
				bookmark.setName(cursor.getString(cursor.getColumnIndex("Name")));
			}
			cursor.close();
		} finally {
			database.unlock();
		}
		return bookmark;
	}

	/**
	 * True when at least one Favorites row has this URL; the cursor is closed on both paths before
	 * returning.
	 */
	public static boolean itemIsFavorite(String url) {
		DatabaseService database = Factory.getUserDatabase();
		try {
			database.lock();
			String query = "SELECT _id from Favorites WHERE Url = ?";
			Log.d(TAG, "itemIsFavoriteQuery:" + query);
			Cursor cursor = database.rawQuery(query, url);
			if (cursor.moveToNext()) {
				cursor.close();
				return true;
			}
			cursor.close();
		} finally {
			database.unlock();
		}
		return false;
	}
}
