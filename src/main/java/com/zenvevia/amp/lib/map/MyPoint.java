/*
 * Mutable x/y pair with public fields; minus and dividedBy return new points and leave both
 * operands unchanged.
 */
package com.zenvevia.amp.lib.map;

/**
 * A plain x/y pair used for pixel and reference-point arithmetic on the image maps (and as
 * latitude/longitude pairs in the parking polygons).
 */
public class MyPoint {
	public double x;
	public double y;

	public MyPoint() {
	}

	public MyPoint(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public MyPoint minus(MyPoint other) {
		return new MyPoint(x - other.x, y - other.y);
	}

	public MyPoint dividedBy(double divisor) {
		// A divisor of 0 gives infinite or NaN coordinates, not an exception.
		return new MyPoint(x / divisor, y / divisor);
	}

	@Override
	public String toString() {
		return "MyPoint [x=" + x + ", y=" + y + "]";
	}
}
