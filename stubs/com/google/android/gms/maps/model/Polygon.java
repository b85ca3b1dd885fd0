// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model.Polygon): a filled
// outline kept in the in-memory map until it is removed.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polygon {
	private final Collection<? super Polygon> holder;
	private final List<LatLng> points;
	private final int fillColor;
	private boolean visible;

	/**
	 * The stroke width and colour from the options are dropped here; the library draws the outline
	 * with them.
	 */
	public Polygon(Collection<? super Polygon> holder, PolygonOptions options) {
		this.holder = holder;
		this.points = new ArrayList<LatLng>(options.getPoints());
		this.fillColor = options.getFillColor();
		this.visible = options.isVisible();
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public int getFillColor() {
		return fillColor;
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
