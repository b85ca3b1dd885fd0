// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.Projection): Web Mercator
// conversion between LatLng and view pixels for the camera it was taken at (256 dp world at zoom 0).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
	static final double TILE_SIZE_DP = 256.0;

	private final double worldSize;
	private final double centerX;
	private final double centerY;
	private final int widthPx;
	private final int heightPx;

	/**
	 * Camera tilt and bearing are ignored here, unlike the library's projection, which follows a
	 * tilted or rotated camera.
	 */
	Projection(CameraPosition camera, int widthPx, int heightPx, float density) {
		this.worldSize = TILE_SIZE_DP * density * Math.pow(2, camera.zoom);
		this.centerX = lngToX(camera.target.longitude, worldSize);
		this.centerY = latToY(camera.target.latitude, worldSize);
		this.widthPx = widthPx;
		this.heightPx = heightPx;
	}

	static double lngToX(double lng, double worldSize) {
		return (lng + 180.0) / 360.0 * worldSize;
	}

	static double latToY(double lat, double worldSize) {
		double clamped = Math.max(-85.05112878, Math.min(85.05112878, lat));
		double sin = Math.sin(Math.toRadians(clamped));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}

	static double xToLng(double x, double worldSize) {
		return x / worldSize * 360.0 - 180.0;
	}

	static double yToLat(double y, double worldSize) {
		double n = Math.PI * (1 - 2 * y / worldSize);
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}

	public Point toScreenLocation(LatLng location) {
		double x = lngToX(location.longitude, worldSize) - centerX + widthPx / 2.0;
		double y = latToY(location.latitude, worldSize) - centerY + heightPx / 2.0;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	public LatLng fromScreenLocation(Point point) {
		double x = centerX - widthPx / 2.0 + point.x;
		double y = centerY - heightPx / 2.0 + point.y;
		return new LatLng(yToLat(y, worldSize), xToLng(x, worldSize));
	}

	/**
	 * Because tilt is ignored, the region here is always a rectangle; the library gives a
	 * trapezoid for a tilted camera.
	 */
	public VisibleRegion getVisibleRegion() {
		LatLng farLeft = fromScreenLocation(new Point(0, 0));
		LatLng farRight = fromScreenLocation(new Point(widthPx, 0));
		LatLng nearLeft = fromScreenLocation(new Point(0, heightPx));
		LatLng nearRight = fromScreenLocation(new Point(widthPx, heightPx));
		LatLngBounds bounds = new LatLngBounds(nearLeft, farRight);
		return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
	}
}
