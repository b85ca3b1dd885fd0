/*
 * Holds one lot's parking state: enabled flag, percent full, item id, status type and rank. It is
 * filled from a transfer object, from JSON or from defaults.
 */
package com.zenvevia.amp.lib.map.gps_map.parking;

import org.json.JSONException;
import org.json.JSONObject;

public class ParkingLot
{
	private boolean enabled;
	int percentFull;
	int itemId;
	private String type;
	private int rank;
	
	public ParkingLot()
	{
		// -1 means no reading; ParkingPolygon.setLot treats it as closed.
		this.percentFull = -1;
		this.enabled = true;
		this.itemId = 0;
		this.type = AdvancedParkingMapFragment.NO_TYPE;
	}
	
	public ParkingLot(ParkingLotTO to)
	{
		this.itemId = (int)to.getItemId();
		this.percentFull = to.getPercentFull();
		this.type = to.getType();
		this.enabled = to.isEnabled();
		this.rank = to.getRank();
	}
	
	/**
	 * This constructor and the JSON one leave enabled false and type null, so getParkingStatus
	 * returns null for such lots.
	 */
	public ParkingLot(int percentFull, int itemId){
		this.percentFull = percentFull;
		this.itemId = itemId;
	}
	
	public ParkingLot(JSONObject jobj) throws JSONException
	{
		this.percentFull = jobj.getInt("percentFull");
		this.itemId = jobj.getInt("itemId");
	}
	
	public String getType()
	{
		return type;
	}

	public boolean isEnabled()
	{
		return enabled;
	}
	
	public int getRank()
	{
		return rank;
	}


	public int getPercentFull()
	{
		return percentFull;
	}

	public void setPercentFull(int percentFull)
	{
		this.percentFull = percentFull;
	}

	public int getItemId()
	{
		return itemId;
	}

	public void setItemId(int itemId)
	{
		this.itemId = itemId;
	}

}
