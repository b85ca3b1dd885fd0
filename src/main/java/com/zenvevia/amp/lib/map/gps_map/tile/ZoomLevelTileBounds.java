/*
 * Holds the inclusive tile index ranges for one zoom level and turns them into a geographic box
 * through TileManager. The stored invertY flag tells it whether rows count from the north. The
 * setters change the ranges in place, so later extent and center calls reflect the new values.
 */
package com.zenvevia.amp.lib.map.gps_map.tile;

import com.google.android.maps.GeoPoint;

public class ZoomLevelTileBounds
{
	private static final String TAG = "ZoomLevelTileBounds";
	
	private int zoomLevel;
	private int minXTile;
	private int maxXTile;
	private int minYTile;
	private int maxYTile;
	
	/**
	 * True when the y ranges count rows from the north.
	 */
	private boolean invertY;
	
	public ZoomLevelTileBounds(int zoomLevel, int minXTile, int maxXTile, int minYTile, int maxYTile, boolean invertY)
	{
		this.zoomLevel = zoomLevel;
		this.minXTile = minXTile;
		this.maxXTile = maxXTile;
		this.minYTile = minYTile;
		this.maxYTile = maxYTile;
		
		this.invertY = invertY;
	}
	
	public int getZoomLevel()
	{
		return zoomLevel;
	}
	
	public void setZoomLevel(int zoomLevel)
	{
		this.zoomLevel = zoomLevel;
	}
	
	public int getMinXTile()
	{
		return minXTile;
	}
	
	public void setMinXTile(int minXTile)
	{
		this.minXTile = minXTile;
	}
	
	public int getMaxXTile()
	{
		return maxXTile;
	}
	
	public void setMaxXTile(int maxXTile)
	{
		this.maxXTile = maxXTile;
	}
	
	public int getMinYTile()
	{
		return minYTile;
	}
	
	public void setMinYTile(int minYTile)
	{
		this.minYTile = minYTile;
	}
	
	public int getMaxYTile()
	{
		return maxYTile;
	}
	
	public void setMaxYTile(int maxYTile)
	{
		this.maxYTile = maxYTile;
	}
	
	/**
	 * Western edge of the leftmost tile, with the eastern edge of the rightmost tile below; at
	 * zoom 1, with x from 0 to 1, this spans -180 to 180.
	 */
	public double getMinLongitude()
	{
		return TileManager.tileLonStart(minXTile, zoomLevel);
	}
	
	public double getMaxLongitude()
	{
		return TileManager.tileLonEnd(maxXTile, zoomLevel);
	}
	
	/**
	 * Both latitude methods use the flag given to the constructor, so the same y numbering must be
	 * used for both min and max. TileManager's tileLatEnd gives a tile's southern edge and
	 * tileLatStart its northern one; the southernmost row is the lowest unless invertY.
	 */
	public double getMinLatitude()
	{
		return TileManager.tileLatEnd(invertY ? maxYTile : minYTile, zoomLevel, invertY);
	}
	
	public double getMaxLatitude()
	{
		return TileManager.tileLatStart(invertY ? minYTile : maxYTile, zoomLevel, invertY);
	}
	
	/**
	 * Averages the edge degrees directly, so the latitude center is the midpoint in degrees rather
	 * than on the projected grid. The locals named top and bottom hold the minimum and maximum
	 * latitudes, and their order does not change the mean. Values are truncated to microdegrees,
	 * so a center at -90 degrees longitude becomes -90000000.
	 */
	public GeoPoint getZoomCenter()
	{
		double mapBoundsLeft = getMinLongitude();
		double mapBoundsRight = getMaxLongitude();
	
		double mapBoundsTop = getMinLatitude();
		double mapBoundsBottom = getMaxLatitude();
		
		double latCenter = .5 * (mapBoundsTop + mapBoundsBottom);
		double longCenter = .5 * (mapBoundsLeft + mapBoundsRight);
		
		GeoPoint gp = new GeoPoint((int) (latCenter * 1E6), (int) (longCenter * 1E6));
		
		return gp;
	}

	@Override
	public String toString()
	{
		return "ZoomLevelTileBounds [zoomLevel=" + zoomLevel + ", minXTile=" + minXTile + ", maxXTile="
				+ maxXTile + ", minYTile=" + minYTile + ", maxYTile=" + maxYTile + ", invertY=" + invertY + "]";
	}
}
