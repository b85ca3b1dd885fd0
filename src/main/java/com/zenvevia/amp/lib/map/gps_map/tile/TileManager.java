/*
 * Converts between latitude/longitude and tile indices on a spherical Mercator grid of 256-pixel
 * tiles, working in projected meters. oShift is half the world's width in meters, and initialRes,
 * which equals 2 × oShift / 256, is meters per pixel at zoom 0. Tile y counts from the south
 * unless invertY is set, in which case row 0 is the northernmost. tileCenter alone always counts
 * from the north.
 */
package com.zenvevia.amp.lib.map.gps_map.tile;

import com.google.android.maps.GeoPoint;

public class TileManager
{
	private static final String TAG = "TileManager";
	private static final double oShift = 20037508.342789244;
	private static final double initialRes = 156543.03392804097;

	public static int tileYForLatitude(double latitude, int zoom, boolean invertY)
	{
		// Mercator y in degrees, which the next line scales to meters.
		double my = Math.log(Math.tan((90 + latitude) * Math.PI / 360)) / (Math.PI / 180);				
		my = oShift * my / 180.0;

		double res = initialRes / Math.pow(2, zoom);
		// Counts from the south, and a value exactly on a tile edge falls in the tile below it. At
		// zoom 1, latitude 10 gives row 1, or row 0 when inverted.
		int tmpY = (int)(Math.ceil((my + oShift) / res / 256) - 1);
		
		int ty = 0;
		if(invertY)
		{
			// Equals 2^zoom - 1 - tmpY for any row on the grid.
			ty = (int) Math.abs((tmpY + 1) - Math.pow(2, zoom));
		}
		else
		{
			ty = tmpY;
		}
		
		return ty;
	}

	public static int tileXForLongitude(double longitude, int zoom)
	{
		double mx = longitude * oShift / 180.0f;
		double res = initialRes / Math.pow(2, zoom);				
		// At zoom 1, longitude 90 gives 1 and longitude 0 gives 0, because an exact edge rounds to
		// the western tile.
		int tx = (int)(Math.ceil((mx + oShift) / res / 256) - 1);
		return tx;
	}
	
	//----------------------------------------------------------------------------------------------
	// Tile latitude and longitude end
	//----------------------------------------------------------------------------------------------
	
	public static double tileLatEnd(int ty, int zoom, boolean invertY)
	{
		// Gives the tile's southern edge: the flag first converts a north-counted row into
		// south-counted numbering, then the lower pixel edge is projected back to degrees.
		int tyTemp = 0;
		
		if(invertY)
		{
			tyTemp = (int) Math.abs((ty + 1) - Math.pow(2, zoom));
		}
		else
		{
			tyTemp = ty;
		}
		
		double res = initialRes / Math.pow(2, zoom);
		double lat_meters = tyTemp * 256 * res - oShift;
		double lat = lat_meters / oShift * 180.0;
		double lat_degrees = 180 / Math.PI *
		(2 * Math.atan(Math.exp(lat * Math.PI / 180.0)) - Math.PI / 2);
		return lat_degrees;
	}

	/**
	 * Eastern edge of the tile; at zoom 1, tile 0 ends at longitude 0.
	 */
	public static double tileLonEnd(int tx, int zoom)
	{
		double res = initialRes / Math.pow(2, zoom);
		double lon_meters = (tx + 1) * 256 * res - oShift;
		double lon = lon_meters / oShift * 180.0;
		return lon;
	}
	
	//----------------------------------------------------------------------------------------------
	// Tile latitude and longitude start
	//----------------------------------------------------------------------------------------------


	public static double tileLatStart(int ty, int zoom, boolean invertY)
	{
		// Works like tileLatEnd but one row higher, which gives the northern edge.
		int tyTemp = 0;
		
		if(invertY)
		{
			tyTemp = (int) Math.abs((ty + 1) - Math.pow(2, zoom));
		}
		else
		{
			tyTemp = ty;
		}
		
		double res = initialRes / Math.pow(2, zoom);
		double lat_meters = (tyTemp + 1) * 256 * res - oShift;
		double lat = lat_meters / oShift * 180.0;
		double lat_degrees = 180 / Math.PI *
		(2 * java.lang.Math.atan(java.lang.Math.exp(lat * Math.PI / 180.0)) -
		Math.PI / 2);
		return lat_degrees;
	}

	/**
	 * Western edge of the tile; at zoom 1, tile 1 starts at longitude 0.
	 */
	public static double tileLonStart(int tx, int zoom)
	{
		double res = initialRes / java.lang.Math.pow(2, zoom);
		double lon_meters = tx * 256 * res - oShift;
		double lon = lon_meters / oShift * 180.0;
		return lon;
	}
	
	//----------------------------------------------------------------------------------------------
	// Tile center
	//----------------------------------------------------------------------------------------------

	public static GeoPoint tileCenter(int tx, int ty, int zoom)
	{
		// Uses the tile's middle with rows counted from the north and has no invertY option; at
		// zoom 0 the single tile's center is 0,0. Degrees are truncated to microdegree ints for
		// GeoPoint.
		double txActual = (double)tx + 0.5;
		double tyActual = (double)ty + 0.5;
		double n = Math.pow(2, zoom);

		double lon_degrees = ((txActual/n) * 360.0) - 180.0;
		double lat_rad = Math.atan(Math.sinh(Math.PI * (1 - 2 * (tyActual / n))));
		double lat_degrees = Math.toDegrees(lat_rad);

		int latE6 = (int)(lat_degrees * 1e6);
		int lonE6 = (int)(lon_degrees * 1e6);

		GeoPoint gp = new GeoPoint(latE6, lonE6);
		return gp;
	}
}
