// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.CameraUpdate): a camera move,
// worked out against the map's view size when it is applied.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	private final LatLng target;
	private final Float zoom;
	private final LatLngBounds bounds;
	private final int padding;

	CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}

	CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
		// Works before layout, since MapView falls back on the screen size, whereas the Maps API
		// throws IllegalStateException for a bounds move before the map is laid out.
		if (bounds != null) {
			double worldSize = Projection.TILE_SIZE_DP * density;
			double x1 = Projection.lngToX(bounds.southwest.longitude, worldSize);
			double x2 = Projection.lngToX(bounds.northeast.longitude, worldSize);
			double y1 = Projection.latToY(bounds.northeast.latitude, worldSize);
			double y2 = Projection.latToY(bounds.southwest.latitude, worldSize);
			double spanX = Math.max(x2 - x1, 1e-9);
			double spanY = Math.max(y2 - y1, 1e-9);
			double fitW = Math.max(widthPx - 2 * padding, 1);
			double fitH = Math.max(heightPx - 2 * padding, 1);
			float z = (float) (Math.log(Math.min(fitW / spanX, fitH / spanY)) / Math.log(2));
			z = Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, z));
			LatLng center = new LatLng(Projection.yToLat((y1 + y2) / 2, worldSize),
					Projection.xToLng((x1 + x2) / 2, worldSize));
			// Keeps the current tilt and bearing, whereas the Maps API sets both to 0 for a bounds
			// move.
			return new CameraPosition(center, z, current.tilt, current.bearing);
		}
		LatLng newTarget = target != null ? target : current.target;
		float newZoom = zoom != null ? zoom : current.zoom;
		newZoom = Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, newZoom));
		return new CameraPosition(newTarget, newZoom, current.tilt, current.bearing);
	}
}
