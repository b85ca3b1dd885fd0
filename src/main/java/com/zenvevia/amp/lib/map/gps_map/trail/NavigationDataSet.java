/*
 * Collects placemarks while a parser walks the KML. The placemark being filled is held as current
 * and appended with addCurrentPlacemark.
 */
package com.zenvevia.amp.lib.map.gps_map.trail;

import java.util.ArrayList;
import java.util.List;

/**
 * What NavigationSaxHandler reads from a KML document: the placemarks in document order, and the
 * placemark titled "Route" kept apart.
 */
public class NavigationDataSet
{
	private List<Placemark> placemarks = new ArrayList<Placemark>();
	/**
	 * Must be set before addCurrentPlacemark; adding the same placemark twice lists it twice.
	 */
	private Placemark currentPlacemark;
	private Placemark routePlacemark;

	public List<Placemark> getPlacemarks()
	{
		// Returns the live list, not a copy.
		return placemarks;
	}

	public Placemark getCurrentPlacemark()
	{
		return currentPlacemark;
	}

	public void setCurrentPlacemark(Placemark currentPlacemark)
	{
		this.currentPlacemark = currentPlacemark;
	}

	public Placemark getRoutePlacemark()
	{
		return routePlacemark;
	}

	public void setRoutePlacemark(Placemark routePlacemark)
	{
		this.routePlacemark = routePlacemark;
	}

	public void addCurrentPlacemark()
	{
		placemarks.add(currentPlacemark);
	}

	@Override
	public String toString()
	{
		StringBuilder s = new StringBuilder();
		for (Placemark p : placemarks)
		{
			s.append(p).append('\n');
		}
		if (routePlacemark != null)
		{
			s.append("Route: ").append(routePlacemark);
		}
		return s.toString();
	}
}
