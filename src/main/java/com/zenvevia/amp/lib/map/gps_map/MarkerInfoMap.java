/*
 * Links each map marker to an item id and a marker type, using a WeakHashMap keyed by the marker,
 * so an entry can be dropped once nothing else holds that marker. When a marker has no entry,
 * getItemId returns 0, getType returns OTHER and getMarkerInfo returns null.
 */
package com.zenvevia.amp.lib.map.gps_map;

import com.google.android.gms.maps.model.Marker;

import java.util.WeakHashMap;

public class MarkerInfoMap 
{
	public enum MarkerType
	{
		LOCATION, FRIEND, WAYPOINT, TRACK, GEOCACHE, PARKING, OTHER
	};
	private WeakHashMap<Marker, MarkerInfo> markerInfoMap;
	
	public MarkerInfoMap()
	{
		markerInfoMap = new WeakHashMap<Marker, MarkerInfo>();		
	}
	
	/**
	 * Adding the same marker again replaces its earlier id and type; the marker passed in is
	 * returned unchanged.
	 */
	public Marker addMarker(Marker marker, int objectId, MarkerType markerType)
	{
		MarkerInfo markerInfo = new MarkerInfo(objectId, markerType);
		markerInfoMap.put(marker, markerInfo);
		return marker;
	}
	
	public int getItemId(Marker marker)
	{
		MarkerInfo markerInfo = markerInfoMap.get(marker);
		if(markerInfo != null)
		{
			return markerInfo.getMarkerId();
		}
		else 
		{
			return 0;
		}
	}
	
	public MarkerType getType(Marker marker)
	{
		MarkerInfo markerInfo = markerInfoMap.get(marker);
		if(markerInfo != null)
		{
			return markerInfo.getMarkerType();
		}
		else
		{
			return MarkerType.OTHER;
		}
	}
	
	public MarkerInfo getMarkerInfo(Marker marker)
	{
		return markerInfoMap.get(marker);
	}
	
        
        
	/**
	 * Mutable holder, so a caller can change the id or type of a stored entry in place through
	 * getMarkerInfo.
	 */
	public class MarkerInfo
	{
		private int markerId;
		private MarkerType markerType;
		
		public MarkerInfo(int id, MarkerType type)
		{
			this.markerId = id;
			this.markerType = type;
		}
		
		public int getMarkerId()
		{
			return markerId;
		}
		
		public void setMarkerId(int newMarkerId)
		{
			markerId = newMarkerId;
		}
		
		public MarkerType getMarkerType()
		{
			return markerType;
		}
		
		public void setMarkerType(MarkerType newMarkerType)
		{
			markerType = newMarkerType;
		}
	}
}
