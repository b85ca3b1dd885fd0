/*
 * Static helpers that read and write waypoint rows in the user database returned by
 * Factory.getUserDatabase(). Each method that touches the database takes its lock, runs one query,
 * update or delete, and releases the lock in a finally block, so a failing query does not leave
 * the lock held. Read methods pass each cursor row to parseWaypoint, which builds a WaypointItem
 * with its type, category and primary photo from joined columns. Callers then split the items by
 * POI flag into WaypointData or by photo presence into WaypointTypeData. Boolean columns hold the
 * text "true" or "false", and the queries and parsing depend on that.
 */
package com.zenvevia.amp.lib.map.gps_map.waypoint;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.locations.PoiManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WaypointsService {
	
	/**
	 * Log tag for every debug message in this class.
	 */
	private static String TAG = "WaypointsService";
	
	/**
	 * data bundle for wrapping multiple data points in one call
	 *
	 */
	public static class WaypointData {
		/**
		 * Items flagged as POI, together with any POIs merged in from PoiManager.
		 */
		private List<WaypointItem> pois;
		/**
		 * Non-POI user waypoints.
		 */
		private List<WaypointItem> waypoints;
		
		public WaypointData(List<WaypointItem> pois, List<WaypointItem> waypoints) {
			this.pois = pois;
			this.waypoints = waypoints;
		}
		
		public List<WaypointItem> getPois() {
			return pois;
		}

		public void setPois(List<WaypointItem> pois) {
			this.pois = pois;
		}

		public List<WaypointItem> getUserWaypoints() {
			return waypoints;
		}

		public void setWaypoints(List<WaypointItem> waypoints) {
			this.waypoints = waypoints;
		}
		
		/**
		 * Builds a new list with the user waypoints first and then the POIs, so changes to the
		 * result do not alter either stored list; both lists must be non-null.
		 */
		public List<WaypointItem> getAllWaypoints() {
			List<WaypointItem> allItems = new ArrayList<WaypointItem>(waypoints);
			allItems.addAll(pois);
			return allItems;
		}
	}
	/**
	 * data bundle for wrapping multiple data points in one call
	 *
	 */
	public static class WaypointTypeData {
		private List<WaypointItem> waypoints;
		private List<WaypointItem> photoWaypoints;
		
		/**
		 * Keeps the given list references rather than copies, so items the caller adds to those
		 * lists afterwards show up here.
		 */
		public WaypointTypeData(List<WaypointItem> waypoints, List<WaypointItem> photoWaypoints) {
			setWaypoints(waypoints);
			setPhotoWaypoints(photoWaypoints);
		}

		public void setWaypoints(List<WaypointItem> waypoints) {
			this.waypoints = waypoints;
		}

		public List<WaypointItem> getWaypoints() {
			return waypoints;
		}

		public void setPhotoWaypoints(List<WaypointItem> photoWaypoints) {
			this.photoWaypoints = photoWaypoints;
		}

		public List<WaypointItem> getPhotoWaypoints() {
			return photoWaypoints;
		}
	}
	
	/**
	 * Updates only the row whose ID matches, binding the ID as a query parameter, and returns the
	 * count of rows changed, which is 0 when no row has that ID.
	 */
	public static int updateWaypoint(int id, ContentValues values) {
		DatabaseService db = Factory.getUserDatabase();
		int result;
		try {
			db.lock();
			result = db.update("WayPoints", values, "ID=?", Integer.toString(id));
		} finally {
			db.unlock();
		}
		Log.d(TAG, "updated " + result + " rows");
		return result;
	}
	
	/**
	 * An ID of 0 marks a new waypoint. A non-zero ID is updated only if a row with it exists;
	 * otherwise the row is inserted with that explicit ID. Returns the saved ID: the caller's ID
	 * on update, or the insert's result, narrowed to int, on insert.
	 */
	public static int saveWaypoint(WaypointItem wypt) {
		int id;
		Log.d(TAG, "begin saveWaypoint");
		boolean exists = false;
		DatabaseService db =  Factory.getUserDatabase();
		try {
			db.lock();
			// The existence check is skipped for ID 0, so such items always go to insert.
			if (wypt.getId() != 0){
				String query = "Select ID FROM WayPoints WHERE ID = ?";
				Cursor cursor = db.rawQuery(query, Integer.toString(wypt.getId()));
				
				// Any matching row sets exists; the loop drains the cursor before it is closed.
				while(cursor.moveToNext()){
					Log.d(TAG, "Waypoint exists");
					exists = true;
				}
				cursor.close();
			}
			id = wypt.getId();
			ContentValues vals = new ContentValues();
			// ID is left out for new items so the insert lets the database assign one.
			if (id != 0) {
				vals.put("ID", id);
			}
			
			Log.d(TAG, "Saving waypoint with date " + wypt.getDate().toString());
			vals.put("Name", wypt.getName());
			// Stored as epoch milliseconds; parseWaypoint turns it back with new Date(long).
			vals.put("Date",wypt.getDate().getTime());
			vals.put("Notes",wypt.getNotes());
			// Coordinates are stored as integer microdegrees, e.g. a latitude of 45.123456 is
			// saved as 45123456.
			vals.put("Latitude",new Integer(wypt.getPoint().getLatitudeE6()));
			vals.put("Longitude",new Integer(wypt.getPoint().getLongitudeE6()));
			Log.d(TAG, "saving lat:" + wypt.getPoint().getLatitudeE6() + " lon:" + wypt.getPoint().getLongitudeE6());
			vals.put("Type", new Integer(wypt.getType().getId()));
			// Booleans are stored as the strings "true" and "false"; the visibility queries
			// compare against 'true' and use LIKE on these values.
			vals.put("isPOI",Boolean.toString(wypt.isPOI()));
			vals.put("Visible",Boolean.toString(wypt.isVisible()));
			
			// With no primary photo the column is left out of vals, so an update keeps whatever
			// PrimaryPhotoId the row already had.
			if (null != wypt.getPrimaryPhoto())
			{
				vals.put("PrimaryPhotoId", wypt.getPrimaryPhoto().getPhotoID());
				Log.d(TAG,"saving primary photo:" + wypt.getPrimaryPhoto().getPhotoID());
			}
			else
			{
				Log.d(TAG, "not saving primary photo");
			}
			
			vals.put("isPhoto",Boolean.toString(wypt.hasPhotos()));
			// Same as the photo: a null category leaves the Category column untouched on update.
			if (wypt.getCategory() != null)
			{
				vals.put("Category",new Integer(wypt.getCategory().getCategoryId()));
				Log.d(TAG,"saving category:" + wypt.getCategory().getCategoryId());
			}
			else {
				Log.d(TAG, "category is null");
			}
			
			vals.put("Altitude", new Double(wypt.getAltitude()));
			
			if(exists){
				Log.d(TAG, "updating");
				// The ID is an int, so concatenating it yields only digits.
				db.update("WayPoints", vals, "ID=" + wypt.getId());
			}else {
				Log.d(TAG, "inserting");
				id = (int) db.insert("WayPoints", vals);
			}
		} finally {
			db.unlock();
		}
		// The code treats -1 from insert as failure and still returns it to the caller.
		if (id == -1){
			Log.d(TAG,"An error has occurred inserting your waypoint");
		}
		
		return id;
	}
	
	/**
	 * method gets waypoint categories from sqlite database
	 * categories are used for waypoints
	 */
	public static List<WaypointItem.WaypointCategory> getCategories(){
		// Reads every category, taking column 0 as the ID and column 1 as the name, in the order
		// the SELECT lists them.
		List<WaypointItem.WaypointCategory> categories = new ArrayList<WaypointItem.WaypointCategory>();
		String query = "Select ID, Name FROM WaypointCategory";
		DatabaseService db = Factory.getUserDatabase();
		try {
			db.lock();
			Cursor cursor = db.rawQuery(query);
			
			while (cursor.moveToNext()){
				int id = cursor.getInt(0);
				String name = cursor.getString(1);
				WaypointItem.WaypointCategory category = new WaypointItem.WaypointCategory(name, id);
				categories.add(category);
			}
			
			cursor.close();
		} finally {
			db.unlock();
		}
		
		return categories;
		
	}
	
	/**
	 * method returns waypoint with the id == waypointId
	 * @param waypointId
	 */
	public static WaypointItem getWaypoint(int waypointId){
		WaypointItem wypt = null;
		DatabaseService db = Factory.getUserDatabase();
		try {
			db.lock();
			// The inner join on WayPointType drops a waypoint whose Type has no matching type row,
			// so the method returns null for it. The left joins keep waypoints that have no
			// category or photo.
			String query = "Select Waypoints.*, WayPointType.Name as TypeName, WaypointCategory.Name as CategoryName," +
					" WayPointType.WayPointIconPath as WayPointIconPath, WayPointType.AddIconPath as AddIconPath," +
					" GPSPhotos.PhotoPath FROM Waypoints " +
					"Join WayPointType on Waypoints.Type = WaypointType.ID " +
					"LEFT OUTER JOIN WayPointCategory on Waypoints.Category = WaypointCategory.ID " +
					"LEFT OUTER JOIN GPSPhotos on Waypoints.PrimaryPhotoId = GPSPhotos.ID "+
					"WHERE Waypoints.ID = " + waypointId;
			Cursor cursor = db.rawQuery(query);
			Log.d(TAG, "have " + cursor.getCount() + " results");
			// Only the first row is used; null is returned when nothing matches.
			if (cursor.moveToNext()){
				wypt = parseWaypoint(cursor);
			}
			cursor.close();
		} finally {
			db.unlock();
		}
		
		return wypt;
	}
	
	/**
	 * Expects the cursor on a row. Core columns are looked up by name, while TypeName, icon paths,
	 * PhotoPath and CategoryName are aliased in by the callers' joins. Optional columns are
	 * checked for -1 because getWaypointsAndPois selects no PhotoPath.
	 */
	private static WaypointItem parseWaypoint(Cursor cursor) {
		WaypointItem wypt;
		int lat = cursor.getInt(cursor.getColumnIndex("Latitude"));
		int lon = cursor.getInt(cursor.getColumnIndex("Longitude"));
		wypt = new WaypointItem(new GeoPoint(lat, lon), false);
		wypt.setDate(new Date(cursor.getLong(cursor.getColumnIndex("Date"))));
		wypt.setName(cursor.getString(cursor.getColumnIndex("Name")));
		double altitude = cursor.getDouble(cursor.getColumnIndex("Altitude"));
		wypt.setAltitude(altitude);
		wypt.setId(cursor.getInt(cursor.getColumnIndex("ID")));
		wypt.setNotes(cursor.getString(cursor.getColumnIndex("Notes")));
		// parseBoolean gives true only for "true", ignoring case, so null or any other text reads
		// as false.
		wypt.setPOI(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("isPOI"))));
		wypt.setVisible(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("Visible"))));
		WaypointType type = new WaypointType();
		
		type.setId(cursor.getInt(cursor.getColumnIndex("Type")));
		type.setName(cursor.getString(cursor.getColumnIndex("TypeName")));
		int waypointPathCol = cursor.getColumnIndex("WayPointIconPath");
		int addIconPathCol = cursor.getColumnIndex("AddIconPath");
		int photoPathCol = cursor.getColumnIndex("PhotoPath");
		// These columns are absent from the getWaypointTypes query shape; the checks keep a
		// missing column from being read at index -1.
		if(waypointPathCol != -1){
			type.setIconPath(cursor.getString(waypointPathCol));
		}
		if(addIconPathCol != -1){
			type.setAddIconPath(cursor.getString(addIconPathCol));
		}
		String photoPath = null;
		int photoId = 0;
		// PrimaryPhotoId is read only when the photo join was selected.
		if (photoPathCol != -1){
			photoPath = cursor.getString(photoPathCol);
			photoId = cursor.getInt(cursor.getColumnIndex("PrimaryPhotoId"));
		}
		// hasPhotos comes from the joined photo path, not from the stored isPhoto column. A null
		// or empty path leaves the primary photo unset and hasPhotos false.
		if (photoPath != null && !photoPath.isEmpty()){
			wypt.setPrimaryPhoto(new GPSPhoto(photoId, photoPath));
			wypt.setHasPhotos(true);
		}
		else{
			wypt.setHasPhotos(false);
		}
		wypt.setType(type);
		int categoryIndex = cursor.getColumnIndex("CategoryName");
		// Every caller's query selects CategoryName, so a category is set even when the left join
		// found none; its name is then null.
		if (categoryIndex != -1)
		{
			int catId = cursor.getInt(cursor.getColumnIndex("Category"));
			String catName = cursor.getString(categoryIndex);
			WaypointItem.WaypointCategory cat = new WaypointItem.WaypointCategory(catName,catId);
			wypt.setCategory(cat);
		}
		
		return wypt;
	}
	
	/**
	 * sets all the non-POI waypoints in the user db to be visible or not
	 * @param visible
	 */
	public static void setAllUserPointsVisibility(boolean visible){
		// Changes only rows whose isPOI text is "false"; POI rows keep their visibility.
		setWaypointVisibility(visible, false);
	}
	
	public static void setAllUserNonPhotoPointsVisibility(boolean visible){
		ContentValues vizVal = new ContentValues();
		vizVal.put("Visible", Boolean.toString(visible));
		DatabaseService db = Factory.getUserDatabase();
		try {
			db.lock();
			// Targets rows without a primary photo, meaning a null, zero or negative
			// PrimaryPhotoId.
			db.update("Waypoints", vizVal, "PrimaryPhotoId <= 0 OR PrimaryPhotoId IS NULL");
		} finally {
			db.unlock();
		}
	}
	
	public static void setAllUserPhotoPointsVisibility(boolean visible){
		ContentValues vizVal = new ContentValues();
		vizVal.put("Visible", Boolean.toString(visible));
		DatabaseService db = Factory.getUserDatabase();
		try {
			db.lock();
			// The counterpart of the non-photo update: only rows with a positive PrimaryPhotoId.
			db.update("Waypoints", vizVal, "PrimaryPhotoId > 0");
		} finally {
			db.unlock();
		}
	}
	private static void setWaypointVisibility(boolean visible, boolean isPOI){
		ContentValues vizVal = new ContentValues();
		vizVal.put("Visible", Boolean.toString(visible));
		DatabaseService db = Factory.getUserDatabase();
		try {
			db.lock();
			// Matches the stored "true"/"false" text; SQLite's LIKE ignores ASCII case here.
			db.update("Waypoints", vizVal, "isPOI LIKE '" + Boolean.toString(isPOI) + "'");
		} finally {
			db.unlock();
		}
	}
	
	/**
	 * sets all the items in the user database to visible or not
	 * including POIs
	 * @param b
	 */
	public static void setWaypointVisibility(boolean b){
		ContentValues vizVal = new ContentValues();
		vizVal.put("Visible", Boolean.toString(b));
		DatabaseService db = Factory.getUserDatabase();
		try {
			db.lock();
			// A null where clause updates every row, POIs included.
			db.update("Waypoints", vizVal,null);
		} finally {
			db.unlock();
		}
	}

	
	/**
	 * method to get all the visible waypoints and split them into ones with photos and ones without
	 */
	public static WaypointTypeData getVisibleWaypoints(){
		// Returns only rows whose Visible text is exactly 'true'. A row counts as a photo waypoint
		// when the photo join found a non-empty path, which also sets the primary photo; all
		// others go to the plain list.
		Log.d(TAG, "Start Get Visible Waypoints");
		List<WaypointItem> waypoints = new ArrayList<WaypointItem>();
		List<WaypointItem> photoWaypoints = new ArrayList<WaypointItem>();
		// The wrapper is built around the empty lists, which are filled in place below.
		WaypointTypeData waypointsData = new WaypointTypeData(waypoints,photoWaypoints);
		DatabaseService db = Factory.getUserDatabase();
		try {
			db.lock();
			String query = "SELECT Waypoints.*, WayPointType.Name as TypeName, WaypointCategory.Name as CategoryName," +
					" WayPointType.WayPointIconPath, WayPointType.AddIconPath, GPSPhotos.PhotoPath " +
					"FROM Waypoints Join WayPointType on Waypoints.Type = WaypointType.ID " +
					"LEFT OUTER JOIN WayPointCategory on Waypoints.Category = WaypointCategory.ID "+
					"LEFT OUTER JOIN GPSPhotos on Waypoints.PrimaryPhotoId = GPSPhotos.ID " +
					"WHERE Visible = 'true'";
			Cursor cursor = db.rawQuery(query);
			Log.d(TAG, "Found " + cursor.getCount() + " rows");
			while(cursor.moveToNext()){
				WaypointItem wypt = parseWaypoint(cursor);
				if (wypt.hasPhotos() && wypt.getPrimaryPhoto() != null )
				{
					Log.d(TAG,"adding photo waypoint:"+wypt.getName());
					photoWaypoints.add(wypt);
				}
				else {
					Log.d(TAG,"adding normal waypoint:"+wypt.getName());
					waypoints.add(wypt);
				}
			}
			cursor.close();
		} finally {
			db.unlock();
		}
		
		return waypointsData;
	}
	
	/**
	 * Splits visible database rows by isPOI. When parkId is positive it also appends the visible
	 * POIs returned by PoiManager for that park; otherwise only database POIs are returned.
	 */
	public static WaypointData getVisibleWaypointsAndPois(int parkId){
		Log.d(TAG, "Start Get Visible Waypoints");
		List<WaypointItem> waypoints = new ArrayList<WaypointItem>();
		List<WaypointItem> pois = new ArrayList<WaypointItem>();
		DatabaseService db = Factory.getUserDatabase();
		try {
			db.lock();
			String query = "SELECT Waypoints.*, WayPointType.Name as TypeName, WaypointCategory.Name as CategoryName," +
					" WayPointType.WayPointIconPath, WayPointType.AddIconPath, GPSPhotos.PhotoPath FROM Waypoints " +
					"Join WayPointType on Waypoints.Type = WaypointType.ID LEFT OUTER JOIN WayPointCategory on Waypoints.Category = WaypointCategory.ID " +
					"LEFT OUTER JOIN GPSPhotos on Waypoints.PrimaryPhotoId = GPSPhotos.ID " +
					"WHERE Visible = 'true'";
			Cursor cursor = db.rawQuery(query);
			Log.d(TAG, "Found " + cursor.getCount() + " rows");
			while(cursor.moveToNext()){
				WaypointItem wypt = parseWaypoint(cursor);
				boolean poi = wypt.isPOI();
				if (poi){
					pois.add(wypt);
				}
				else{
					waypoints.add(wypt);
				}
			}
			cursor.close();
		} finally {
			db.unlock();
		}
		// Runs after the lock is released, so the PoiManager call is made without holding the user
		// database lock.
		if (parkId > 0)
		{
			List<WaypointItem> actualPois = PoiManager.getPois(parkId);
			for (WaypointItem poi: actualPois)
				if (poi.isVisible()){
					pois.add(poi);
				}
		}
		
		return new WaypointData(pois, waypoints);
	}
	
	
	/**
	 * method to get all the waypoints and split them into ones with photos and ones without
	 */
	public static WaypointTypeData getWaypoints(){
		List<WaypointItem> waypoints = new ArrayList<WaypointItem>();
		List<WaypointItem> photoWaypoints = new ArrayList<WaypointItem>();
		WaypointTypeData waypointsData = new WaypointTypeData(waypoints,photoWaypoints);
		Log.d(TAG, "Start Get Waypoints");
		DatabaseService db = Factory.getUserDatabase();
		try {
			db.lock();
			// Same split as getVisibleWaypoints but with no Visible filter, so hidden waypoints
			// are included.
			String query = "SELECT Waypoints.*, WayPointType.Name as TypeName, GPSPhotos.PhotoPath," +
					" WaypointCategory.Name as CategoryName, WayPointType.WayPointIconPath, WayPointType.AddIconPath"+
					" FROM Waypoints " +
					"JOIN WayPointType on Waypoints.Type = WaypointType.ID " +
					"LEFT OUTER JOIN WayPointCategory on Waypoints.Category = WaypointCategory.ID "+
					"LEFT OUTER JOIN GPSPhotos on Waypoints.PrimaryPhotoId = GPSPhotos.ID ";
			Cursor cursor = db.rawQuery(query);
			Log.d(TAG, "Found " + cursor.getCount() + " waypoints");
			while(cursor.moveToNext()){
				WaypointItem wypt = parseWaypoint(cursor);
				if (wypt.hasPhotos() && null != wypt.getPrimaryPhoto() ){
					Log.d(TAG,"adding photo waypoint:"+wypt.getName());
					photoWaypoints.add(wypt);
				}
				else {
					Log.d(TAG,"adding normal waypoint:"+wypt.getName());
					waypoints.add(wypt);
				}
			}
			
			cursor.close();
		} finally {
			db.unlock();
		}
		
		return waypointsData;
	}
	
	/**
	 * method is used to get all waypoints including POIs
	 * @param parkId
	 */
	public static WaypointData getWaypointsAndPois(int parkId){
		Log.d(TAG, "Start Get Waypoints");
		List<WaypointItem> waypoints = new ArrayList<WaypointItem>();
		List<WaypointItem> pois = new ArrayList<WaypointItem>();
		DatabaseService db = Factory.getUserDatabase();
		try {
			db.lock();
			// Returns every row, visible or not. This query selects no PhotoPath, so parseWaypoint
			// marks every item as having no photos and no primary photo.
			String query = "SELECT Waypoints.*, WayPointType.Name as TypeName, WaypointCategory.Name as CategoryName," +
					" WayPointType.WayPointIconPath, WayPointType.AddIconPath " +
					"FROM Waypoints Join WayPointType on Waypoints.Type = WaypointType.ID "+
					"LEFT OUTER JOIN WayPointCategory on Waypoints.Category = WaypointCategory.ID";
			
			Cursor cursor = db.rawQuery(query);
			Log.d(TAG, "Found " + cursor.getCount() + " rows");
			while(cursor.moveToNext()){
				WaypointItem wypt = parseWaypoint(cursor);
				boolean poi = wypt.isPOI();
				if (poi){
					pois.add(wypt);
				}
				else{
					waypoints.add(wypt);
				}
			}
			cursor.close();
		} finally {
			db.unlock();
		}
		// Unlike the visible variant, PoiManager is asked for every parkId and all its POIs are
		// added, whatever their visibility.
		List<WaypointItem> actualPois = PoiManager.getPois(parkId);
		
		for (WaypointItem poi : actualPois)
			pois.add(poi);
		
		return new WaypointData(pois,waypoints);
	}
	
	/**
	 * method to get photo data from the database for a waypoint Id
	 * @param itemid
	 */
	public static ArrayList<GPSPhoto> getPhotosFromDB(int itemid){
		ArrayList<GPSPhoto> photos = new ArrayList<GPSPhoto>();
		
		DatabaseService db = Factory.getUserDatabase();
		try {
			db.lock();
			// Returns every photo row whose ItemID matches, in cursor order; an empty list when
			// there are none.
			String query = "Select * From GPSPhotos WHERE ItemID=?";
			Cursor cursor = db.rawQuery(query, Integer.toString(itemid));
			
			
			while(cursor.moveToNext()){
				String path = cursor.getString(cursor.getColumnIndex("PhotoPath"));
				int photoId = cursor.getInt(cursor.getColumnIndex("ID"));
				photos.add(new GPSPhoto(photoId,path));	
			}
			cursor.close();
		} finally {
			db.unlock();
		}
		return photos;
	}
	
	public static boolean deleteWaypoints(){
		int result;
		DatabaseService db = Factory.getUserDatabase();
		try {
			db.lock();
			// The where clause "1" matches every row. Returns false when nothing was deleted,
			// including when the table was already empty.
			result = db.delete("Waypoints", "1");
		} finally {
			db.unlock();
		}
		
		if(result == 0){
			return false;
		}
		return true;
		
		
	}
	
	public static boolean deleteWaypoint(int id){
		int result;
		DatabaseService db = Factory.getUserDatabase();
		try {
			db.lock();
			// Returns false when no row had that ID, so nothing was removed.
			result = db.delete("Waypoints", "ID=" + id);
		} finally {
			db.unlock();
		}
		
		if(result == 0){
			Log.d(TAG, "Problem deleting waypoint with id=" + id);
			return false;
		}
		else {
			Log.d(TAG, "Successful delete");
			return true;
		}
	}
	
	/**
	 * Reads the type table directly, with no joins; each row supplies ID, Name and both icon
	 * paths.
	 */
	public static List<WaypointType> getWaypointTypes(){
		List<WaypointType> result = new ArrayList<WaypointType>();
		DatabaseService db = Factory.getUserDatabase();
		try {
			db.lock();
			String query = "SELECT * FROM WayPointType";
			Cursor cursor = db.rawQuery(query);
			Log.d(TAG, "Found " + cursor.getCount() + " rows");
			while(cursor.moveToNext()){
				WaypointType type = new WaypointType();
				type.setId(cursor.getInt(cursor.getColumnIndex("ID")));
				type.setName(cursor.getString(cursor.getColumnIndex("Name")));
				type.setIconPath(cursor.getString(cursor.getColumnIndex("WayPointIconPath")));
				type.setAddIconPath(cursor.getString(cursor.getColumnIndex("AddIconPath")));
				result.add(type);
			}
			cursor.close();
		} finally {
			db.unlock();
		}
		return result;
	}
	
	/**
	 * Photo ID and file path, which can travel in a Bundle. getBundle writes the keys "PhotoId"
	 * and "PhotoPath", and the Bundle constructor reads those same keys back. A Bundle missing
	 * them yields ID 0 and a null path.
	 */
	public static class GPSPhoto{
		private int photoID;
		private String photoPath;
		private String BUNDLE_ID = "PhotoId";
		private String BUNDLE_PATH = "PhotoPath";
		public GPSPhoto(int id, String path){
			this.photoID = id;
			this.photoPath = path;
		}
		public GPSPhoto(Bundle b)
		{
			this.photoID = b.getInt(BUNDLE_ID);
			this.photoPath = b.getString(BUNDLE_PATH);
		}
		public void setPhotoPath(String photoPath) {
			this.photoPath = photoPath;
		}
		public String getPhotoPath() {
			return photoPath;
		}
		public void setPhotoID(int photoID) {
			this.photoID = photoID;
		}
		public int getPhotoID() {
			return photoID;
		}
		public Bundle getBundle(){
			Bundle b = new Bundle();
			b.putInt(BUNDLE_ID, photoID);
			b.putString(BUNDLE_PATH, photoPath);
			return b;
		}
	}
	
}
