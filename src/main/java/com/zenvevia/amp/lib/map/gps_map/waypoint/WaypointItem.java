/*
 * Represents a map waypoint as an overlay item that carries its own name, notes, date, icon, type,
 * category, altitude, visibility and photo details. Its id comes from
 * WaypointsService.saveWaypoint, which runs on construction when asked (and always in the copy
 * constructor) or later through saveToDb. deletefromDB removes the Waypoints row with that id.
 */
package com.zenvevia.amp.lib.map.gps_map.waypoint;

import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import java.util.Date;

public class WaypointItem extends OverlayItem  {
	private int id;
	private String TAG = "WaypointItem";
	private String name = "";
	private String icon;
	private Date date = new Date();
	private String notes = "";
	private WaypointType type;
	private boolean isPOI = false;
	private boolean visible = true;
	private boolean hasPhotos = false;
	private double altitude = 00.00;
	private WaypointCategory category;
	private WaypointsService.GPSPhoto primaryPhoto;
		

	public boolean hasPhotos() {
		return hasPhotos;
	}

	public void setHasPhotos(boolean hasPhotos) {
		this.hasPhotos = hasPhotos;
	}

	/**
	 * Delegates with an altitude of 0.0.
	 */
	public WaypointItem(GeoPoint point, boolean saveToDB) {
		this(point, 0.0, saveToDB);
	}
	public boolean isPOI() {
		return isPOI;
	}

	public void setPOI(boolean isPOI) {
		this.isPOI = isPOI;
	}
	public WaypointItem (GeoPoint point, double alt, boolean saveToDB) {
		super(point, "", "");
		type = new WaypointType();
		altitude = alt;
		// The record is written while only type and altitude are set, so it holds the default
		// name, empty notes and the creation time. id stays 0 when saveToDB is false.
		if(saveToDB)
			id = WaypointsService.saveWaypoint(this);
	}
	public String getName() {
		return name;
	}
	/**
	 * Sets only this field; the overlay title passed to the superclass stays as it was at
	 * construction, which is empty for new items.
	 */
	public void setName(String name) {
		this.name = name;
	}
	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	public String getNotes() {
		return notes;
	}
	public void setNotes(String notes) {
		this.notes = notes;
	}
	public String getIcon() {
		return this.icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getId() {
		return this.id;
	}
	public void setType(WaypointType type) {
		this.type = type;
	}
	public WaypointType getType() {
		return type;
	}
	
	/**
	 * Replaces id with the value the save returns, so a later deletefromDB targets that row.
	 */
	public void saveToDb() {
		id = WaypointsService.saveWaypoint(this);
	}
	
	/**
	 * Returns true only when exactly one row was removed; an unsaved item still has id 0, so the
	 * query matches ID=0.
	 */
	public boolean deletefromDB() {
		DatabaseService dBService = Factory.getUserDatabase();
		int deletedItems = 0;
		try{
			dBService.lock();
			deletedItems = dBService.delete("Waypoints", "ID=" + this.id );
		}finally{
			dBService.unlock();
		}
		if (deletedItems != 1)
			return false;
		return true;
	}
	/**
	 * Copies every field from old, sharing its Date, type, category and photo objects rather than
	 * cloning them, and uses old.name as the overlay title while point gives the new position. The
	 * copied id is then replaced by the id from a fresh save.
	 */
	public WaypointItem(GeoPoint point, WaypointItem old) {
		super(point, old.name, "");
		this.name = old.name;
		this.date = old.date;
		this.notes = old.notes;
		this.id = old.id;
		this.icon = old.icon;
		this.type = old.type;
		this.isPOI = old.isPOI;
		this.visible = old.visible;
		this.hasPhotos = old.hasPhotos;
		this.altitude = old.altitude;
		this.primaryPhoto = old.primaryPhoto;
		this.category = old.category;
		Log.d(TAG, "New waypoint created.  about to save to db");
		id = WaypointsService.saveWaypoint(this);
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		
	}

	public boolean isVisible() {
		return visible;
	}

	public double getAltitude() {
		return altitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public void setCategory(WaypointCategory cat) {
		category = cat;
	}
	
	public WaypointCategory getCategory(){
		return category;
	}

	public void setPrimaryPhoto(WaypointsService.GPSPhoto primaryPhoto) {
		this.primaryPhoto = primaryPhoto;
	}
	
	public WaypointsService.GPSPhoto getPrimaryPhoto() {
		return primaryPhoto;
	}
	
	public static class WaypointCategory{
		private String categoryName;
		private int categoryId;
		
		public WaypointCategory(String categoryName, int categoryId){
			setCategoryName(categoryName);
			setCategoryId(categoryId);
		}
		public void setCategoryName(String categoryName){
			this.categoryName = categoryName;
		}
		public String getCategoryName(){
			return this.categoryName;
		}
		public void setCategoryId(int categoryId){
			this.categoryId = categoryId;
		}
		public int getCategoryId(){
			return this.categoryId;
		}
		@Override
		public String toString(){
			return categoryName;
		}
	}
}
