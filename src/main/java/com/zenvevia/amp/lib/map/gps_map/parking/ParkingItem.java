/*
 * Overlay item that pairs a location's point, name and item id with the ParkingLot it shows.
 */
package com.zenvevia.amp.lib.map.gps_map.parking;

import com.zenvevia.amp.lib.map.gps_map.locations.LocationItem;
import com.google.android.maps.GeoPoint;

public class ParkingItem extends LocationItem	{
		
	private ParkingLot lot;
	
	public ParkingItem(GeoPoint point, String name, int itemId, ParkingLot lot)	{
		
		super(point, name, itemId);
		
		this.lot = lot;
	}
	
	public ParkingItem(LocationItem item, ParkingLot lot)	{
		// Only the point, name and id are copied, so the new item has a null marker and the
		// default bound type.
		super(item.getPoint(), item.getName(), item.getId());
		this.lot = lot;
	}

	public ParkingLot getLot(){
		return lot;
	}
}
