/*
 * A plain holder of one waypoint type, filled through setters; only the id has a getter.
 */
package com.zenvevia.amp.lib.map.gps_map.waypoint;

/**
 * A row of WayPointType: the kind of a waypoint, with its map icon and its "add" icon.
 */
public class WaypointType {
	private int id;
	private String name;
	private String iconPath;
	private String addIconPath;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}

	public void setAddIconPath(String addIconPath) {
		this.addIconPath = addIconPath;
	}
}
