/*
 * Reads points of interest (locations tagged with the "gis waypoint" keyword) from the main
 * database and keeps their per-item visibility in a "PoiVisibility" table in the user database.
 * getPoiVisibility loads the stored flags into a map first, then processPoiResults runs a location
 * query, builds a WaypointItem for each item, and inserts a visible-by-default row for any item
 * not yet in the map. The setters write "true"/"false" strings back to that table for one item, a
 * park's items, or every row. Each database access is done between lock and unlock.
 */
package com.zenvevia.amp.lib.locations;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.map.gps_map.waypoint.WaypointItem;
import com.zenvevia.amp.lib.map.gps_map.waypoint.WaypointType;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class to manage the many aspects of poi interaction within the maps
 */
public class PoiManager {
	private static final String TAG = "PoiManager";
	
	/**
	 * Sets every POI of the park both on the loaded objects and in the stored table with a single
	 * UPDATE.
	 */
	public static void setPoiVisibility(int parentId, boolean visible){
		List<WaypointItem> pois = getPois(parentId);
		// Returning early also keeps deleteCharAt from removing the "(" when there are no ids; a
		// parkId of 0 gives null here.
		if(pois == null || pois.isEmpty()){
			return;
		}
		
		StringBuilder builder = new StringBuilder();
		builder.append("(");
		for(WaypointItem poi: pois){
			int id = poi.getId();
			poi.setVisible(visible);
			// For ids 3 and 7 the builder becomes "(3,7," and, after trimming, "(3,7)".
			builder.append(id).append(",");
		}
		// This removes the trailing comma.
		builder.deleteCharAt(builder.length()-1);
		builder.append(")");
		
		ContentValues values = new ContentValues();
		// Visibility is stored as text, "true" or "false", and read back with
		// Boolean.parseBoolean.
		values.put("Visible", Boolean.toString(visible));
		DatabaseService database = Factory.getUserDatabase();
		try{
			database.lock();
			database.update("PoiVisibility", values, "ItemID in " + builder.toString());
		}finally{
			database.unlock();
		}
	}
	
	/**
	 * Checks for a park POI without building objects or touching the visibility table; the park id
	 * is bound as a query argument and LIMIT 1 stops at the first match.
	 */
	public static boolean hasPois(int parkId){
		boolean hasPois = false;
		DatabaseService database = Factory.getMainDatabase();
		try{
			database.lock();
			String query = "Select 1 "
						+ "from Location "
						+ "JOIN Item on Location.ItemID = Item._id "
						+ "LEFT OUTER JOIN ItemKeywords on Location.ItemId = ItemKeywords.ItemID "
						+ "LEFT OUTER JOIN Keywords ON ItemKeywords.KeywordID = Keywords._id "
						+ "LEFT OUTER JOIN ItemExtraProperties ON Item._id = ItemExtraProperties.ItemID "
						+ "WHERE Keyword = 'gis waypoint' "
						+ "AND ItemExtraProperties.PropertyName = 'parkid' "
						+ "AND ItemExtraProperties.VALUE = ? "
						+ "LIMIT 1";
			Cursor cursor = database.rawQuery(query, Integer.toString(parkId));
			if(cursor.moveToNext()){
				hasPois = true;
			}
			cursor.close();
		}finally{
			database.unlock();
		}
		return hasPois;
	}
	
	public static List<WaypointItem> getVisiblePois(int parkId){
		return getPois(parkId, true);
	}
	
	public static List<WaypointItem> getPois(int parkId){
		return getPois(parkId, false);
	}
	
	/**
	 * onlyVisible decides whether hidden POIs are dropped from the result.
	 */
	private static List<WaypointItem> getPois(int parkId, boolean onlyVisible){
		Map<Integer, PoiHolder> oldPois = getPoiVisibility();
		Log.d(TAG, "parkId is " + parkId);
		List<WaypointItem> list;
		// A park id of 0 returns null rather than an empty list, so callers must check for null.
		if(parkId == 0){
			list = null;
		}else{
			String query = "Select Location.ItemId as ItemId, Longitude, Latitude, Location.Name, Keyword, ImageFileName, ImageUrl "
					+ "from Location "
					+ "JOIN Item on Location.ItemID = Item._id "
					+ "LEFT OUTER JOIN ItemKeywords on Location.ItemId = ItemKeywords.ItemID "
					+ "LEFT OUTER JOIN Keywords ON ItemKeywords.KeywordID = Keywords._id "
					+ "LEFT OUTER JOIN ItemExtraProperties ON Item._id = ItemExtraProperties.ItemID "
					+ "WHERE Keyword = 'gis waypoint' "
					+ "AND ItemExtraProperties.PropertyName = 'parkid' "
					+ "AND ItemExtraProperties.VALUE = " + parkId;
			Log.d(TAG, "query:" + query);
			
			list = processPoiResults(query, oldPois, onlyVisible);
		}
		return list;
	}
	
	public static Map<Integer, PoiHolder> getPoiVisibility(){
		Map<Integer, PoiHolder> oldPois = new HashMap<Integer, PoiHolder>();
		String visQuery = "Select ItemId, Visible from PoiVisibility";
		DatabaseService database = Factory.getUserDatabase();
		try{
			database.lock();
			Cursor visCursor = database.rawQuery(visQuery);
			while(visCursor.moveToNext()){
				PoiHolder poi = new PoiHolder();
				poi.itemId = visCursor.getInt(0);
				// parseBoolean ignores case, so the "True" written by processPoiResults reads as
				// true, and any other text reads as false.
				poi.visible = Boolean.parseBoolean(visCursor.getString(1));
				oldPois.put(poi.itemId, poi);
			}
			visCursor.close();
		}finally{
			database.unlock();
		}
		return oldPois;
	}
	
	/**
	 * Unlike hasPois(int), this goes through processPoiResults, so the first POI found gets a
	 * visibility row if it has none.
	 */
	public static boolean hasPois(){
		Map<Integer, PoiHolder> oldPois = getPoiVisibility();
		String query = "Select Location.ItemId as ItemId, Longitude, Latitude, Location.Name, Keyword, ImageFileName, ImageUrl "
			+"from Location "
			+"JOIN Item on Location.ItemID = Item._id "
			+"LEFT OUTER JOIN ItemKeywords ON Location.ItemId = ItemKeywords.ItemID "
			+"LEFT OUTER JOIN Keywords ON ItemKeywords.KeywordID = Keywords._id "
			+"WHERE Keyword LIKE 'GIS Waypoint' LIMIT 1";
		Log.d(TAG, "query:" + query);
		List<WaypointItem> pois = processPoiResults(query, oldPois, false);
		return pois.size() > 0; 
	}
	
	/**
	 * Returns POIs of every park, matched by keyword alone with no park filter.
	 */
	public static List<WaypointItem> getAllPois(){
		Map<Integer, PoiHolder> oldPois = getPoiVisibility();
		String query = "Select Location.ItemId as ItemId, Longitude, Latitude, Location.Name, Keyword, ImageFileName, ImageUrl "
					+"from Location "
					+"JOIN Item on Location.ItemID = Item._id "
					+"LEFT OUTER JOIN ItemKeywords ON Location.ItemId = ItemKeywords.ItemID "
					+"LEFT OUTER JOIN Keywords ON ItemKeywords.KeywordID = Keywords._id "
					+"WHERE Keyword LIKE 'GIS Waypoint'";
		Log.d(TAG, "query:" + query);
		return processPoiResults(query, oldPois, false);
	}
	
	/**
	 * Turns each result row into a WaypointItem and records a default visibility for newly seen
	 * items; oldPois must come from getPoiVisibility so known items keep their stored flag.
	 */
	private static List<WaypointItem> processPoiResults(String query, Map<Integer, PoiHolder> oldPois, boolean onlyVisible){
		Log.d(TAG, "Start procesPoiResults");
		List<WaypointItem> pois = new ArrayList<WaypointItem>();
		int lastId = 0;
		
		DatabaseService database = Factory.getMainDatabase();
		DatabaseService userDatabase = Factory.getUserDatabase();
		
		try{
			// The main database is locked before the user database, and the finally block releases
			// them in reverse order.
			database.lock();
			userDatabase.lock();
			Cursor cursor = database.rawQuery(query);
			Log.d(TAG, "have " + cursor.getCount() + " poi results");
			while(cursor.moveToNext()){
				int id = cursor.getInt(cursor.getColumnIndex("ItemId"));
				// The outer joins can return one item on several rows; a row is skipped when its
				// ItemId equals the previous row's.
				if(id == lastId)
					continue;
				String name = cursor.getString(cursor.getColumnIndex("Name"));
				float latitude = cursor.getFloat(cursor.getColumnIndex("Latitude"));
				// Degrees become integer microdegrees for GeoPoint, so a latitude of 45.5 becomes
				// 45500000.
				int latE6 = (int)(latitude * 1E6);
				float longitude = cursor.getFloat(cursor.getColumnIndex("Longitude"));
				int lonE6 = (int)(longitude * 1E6);
				WaypointItem wypt = new WaypointItem(new GeoPoint(latE6, lonE6), false);
				wypt.setId(id);
				wypt.setName(name);
				wypt.setPOI(true);
				
				String imageName =cursor.getString(cursor.getColumnIndex("ImageFileName"));
				String imageUrl = cursor.getString(cursor.getColumnIndex("ImageUrl"));
				WaypointType type = new WaypointType();
				// Each POI gets an ad hoc type with id -1 and an empty name that carries only the
				// item's icon paths.
				type.setId(-1);
				type.setName("");
				type.setIconPath(imageName);
				type.setAddIconPath(imageUrl);
				wypt.setType(type);
								
				// An item with no stored flag is inserted as visible; it is not added to oldPois,
				// so a later row with the same id inserts again unless the previous-id check skips
				// it.
				if(!oldPois.containsKey(id)){
					ContentValues values = new ContentValues();
					values.put("ItemId", id);
					values.put("Visible", "True");
					userDatabase.insert("PoiVisibility", values);
					wypt.setVisible(true);
				}else{
					wypt.setVisible(oldPois.get(id).visible);
				}
				lastId = id;
				// When only visible POIs are wanted, hidden ones still get their rows inserted
				// above but are left out of the list.
				if(onlyVisible){
					if(wypt.isVisible()){
						pois.add(wypt);
					}
				}else{
					pois.add(wypt);
				}
			}
			Log.d(TAG, "returning pois of size " + pois.size());
			cursor.close();
		}finally{
			userDatabase.unlock();
			database.unlock();
		}
		return pois;
	}
	
	/**
	 * A null where clause updates every row in PoiVisibility, for all parks.
	 */
	public static void setAllPOIsVisibility(boolean visibility){
		ContentValues values = new ContentValues();
		values.put("Visible", Boolean.toString(visibility));
		DatabaseService database = Factory.getUserDatabase();
		try{
			database.lock();
			database.update("PoiVisibility", values, null);
		}finally{
			database.unlock();
		}
	}
	
	/**
	 * Writes the item's current isVisible flag; an item with no stored row is not inserted, so
	 * nothing changes.
	 */
	public static void updatePoi(WaypointItem item){
		ContentValues values = new ContentValues();
		values.put("Visible", Boolean.toString(item.isVisible()));
		DatabaseService database = Factory.getUserDatabase();
		try{
			database.lock();
			database.update("PoiVisibility", values, "ItemId=" + item.getId());
		}finally{
			database.unlock();
		}
	}
	public static void updatePoiVisibility(int poiId, boolean visible){
		Log.d(TAG, "setting poi: " + poiId + " visibility:" + visible);
		ContentValues values = new ContentValues();
		values.put("Visible", Boolean.toString(visible));
		DatabaseService database = Factory.getUserDatabase();
		try{
			database.lock();
			// The id is bound as an argument, and the returned count is 0 when the item has no
			// visibility row yet.
			int updated = database.update("PoiVisibility", values, "ItemId=?", Integer.toString(poiId));
			Log.d(TAG, "updated " + updated + " rows");
		}finally{
			database.unlock();
		}
	}
	
	/**
	 * Holds one stored visibility flag, keyed by item id in the map from getPoiVisibility.
	 */
	public static class PoiHolder {
		int itemId;
		boolean visible;
	}
}
