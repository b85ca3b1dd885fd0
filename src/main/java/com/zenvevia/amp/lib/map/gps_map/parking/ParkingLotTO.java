/*
 * A read-only holder of one lot's status as the JSON returns it; ParkingService gets an array of
 * these from HttpAmpService and wraps each one in a ParkingLot.
 */
package com.zenvevia.amp.lib.map.gps_map.parking;

/**
 * A lot's status as the parking service sends it (ItemId, PercentFull, Type, Enabled, Rank).
 */
public class ParkingLotTO
{
	private long itemId;
	private int percentFull;
	private String type;
	private boolean enabled;
	private int rank;

	public long getItemId()
	{
		return itemId;
	}

	public int getPercentFull()
	{
		return percentFull;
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
}
