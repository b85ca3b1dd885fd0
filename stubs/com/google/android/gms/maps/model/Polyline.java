// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model.Polyline): a line kept in
// the in-memory map until it is removed.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {
	private final Collection<? super Polyline> holder;
	private final List<LatLng> points;
	private final int color;
	private final float width;
	private boolean visible;

	public Polyline(Collection<? super Polyline> holder, PolylineOptions options) {
		this.holder = holder;
		this.points = new ArrayList<LatLng>(options.getPoints());
		this.color = options.getColor();
		this.width = options.getWidth();
		this.visible = options.isVisible();
	}

	/**
	 * Returns the stored list itself, unlike the Maps API, whose getPoints returns a copy.
	 */
	public List<LatLng> getPoints() {
		return points;
	}

	public int getColor() {
		return color;
	}

	public float getWidth() {
		return width;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void remove() {
		holder.remove(this);
	}
}
