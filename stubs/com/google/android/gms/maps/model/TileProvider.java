// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model.TileProvider): gives the
// tile for x, y (Google XYZ order) and zoom, or null for none.
package com.google.android.gms.maps.model;

public interface TileProvider {
	Tile getTile(int x, int y, int zoom);
}
