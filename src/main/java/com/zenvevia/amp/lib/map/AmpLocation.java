/*
 * Holds a named, serialisable point of interest with latitude, longitude, item id, icon path and
 * keywords, and tracks its latest bearing plus a ten-slot ring of recent bearings for averaging.
 * getLocation and getDistanceToLocation turn it into an Android Location, and the latter returns
 * miles via DistanceConverter. The bearing buffer exists only for objects built with the
 * four-argument constructor.
 */
package com.zenvevia.amp.lib.map;

import android.location.Location;
import android.util.Log;

import com.zenvevia.amp.lib.DistanceConverter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AmpLocation implements Serializable {
	
	/**
	 * Fixed so that serialized instances stay readable as the class changes.
	 */
	private static final long serialVersionUID = -791076746420388907L;
	private final String TAG = "AmpLocation";
	private String name;
	private double latitude, longitude;
	private float[] bearingBuffer;
	private float distance;
	private float bearing;
	private int bufferIndex;
	private int itemId;
	private String iconPath;
	private List<String> keywords;
	
	public AmpLocation(double latitude, double longitude) {
		super();
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
	/**
	 * Coordinates arrive as float and are widened to double, so they carry only float precision;
	 * the float setters behave the same way.
	 */
	public AmpLocation(String tName, float tLatitude, float tLongitude, int tId) {
		name=tName;
		latitude=tLatitude;
		longitude=tLongitude;
		itemId = tId;
		bearingBuffer = new float[10];
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}
	
	public void setItemId(int _id){
		this.itemId = _id;
	}
	public int getItemId(){
		return this.itemId;
	}
	
	public float getBearing() {
		return bearing;
	}

	public void setBearing(float bearing) {
		this.bearing = bearing;
		
		// ring buffer of recent bearings used for averaging
		bearingBuffer[bufferIndex] = bearing;
		// With ten slots, the eleventh call overwrites the first bearing stored.
		bufferIndex++;
		if (bufferIndex >= bearingBuffer.length) {
			bufferIndex = 0; // restart when buffer has filled
		}
	}
	
	/**
	 * Zero entries are skipped as empty slots, so a true bearing of 0 never counts. The logged sum is
	 * truncated to int on each add. The average is taken over unit vectors, so bearings either side
	 * of north average near north, in the range [0, 360).
	 */
	public float getAverageBearing() {
		
		int total = 0;
		int count = 0;
		float average = 0;
		double sinSum = 0;
		double cosSum = 0;
		for (float f : bearingBuffer){
			if (f != 0) {
				total += f; // total = (int) (total + f)
				sinSum += Math.sin(Math.toRadians(f));
				cosSum += Math.cos(Math.toRadians(f));
				count++;
			}
		}
		if(count > 0) {
			// For example, bearings 350 and 10 give a sine sum of 0 and a cosine sum near 1.97, so
			// atan2 yields 0.
			average = (float) Math.toDegrees(Math.atan2(sinSum, cosSum));
			// atan2 returns -180 to 180 degrees, so a result of -20 becomes 340. With no nonzero
			// entries, 0 is returned.
			if (average < 0) {
				average += 360;
			}
		}
		Log.d(TAG, "name: " + name  + " total:" +total + " count:"+ count + " average:"+average);
		return average;
		
	}
	
	public void setDistance(float distance) {
		this.distance = distance;
	}
	
	public float getDistance() {
		return this.distance;
	}
	
	public double getDistanceToLocation(Location dest) {
		// A temporary Location carries this point so that Location.distanceTo can measure to dest.
		Location markLoc = new Location("null");
		markLoc.setLatitude(this.getLatitude());
		markLoc.setLongitude(this.getLongitude());
		// distanceTo returns metres.
		return DistanceConverter.toMiles(dest.distanceTo(markLoc));
	}
	
	public Location getLocation() {
		Location result = new Location("none");
		result.setLatitude(latitude);
		result.setLongitude(longitude);
		return result;
	}
	
	public void addKeyword(String key) {
		// The list is created even when key is null, and a null key is then not added.
		if (keywords == null) {
			keywords = new ArrayList<String>();
		}
		if (key != null) {
			keywords.add(key);
		}
	}
	
	public List<String> getKeywords() {
		// Created on demand so callers never get null; the returned list is the stored one, so
		// changes made to it change this object.
		if (keywords == null) {
			keywords = new ArrayList<String>();
		}
		
		return keywords;
	}
	
	public void setKeywords(List<String> tKeywords) {
		// A null argument keeps the current list; otherwise the given list itself is stored, not a
		// copy.
		if (tKeywords != null) {
			this.keywords = tKeywords;
		}
	}
	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}

	public String getIconPath() {
		return iconPath;
	}
}
