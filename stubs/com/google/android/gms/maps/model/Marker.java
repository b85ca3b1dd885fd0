// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model.Marker): a marker kept in
// the in-memory map. Markers compare by identity.
package com.google.android.gms.maps.model;

public final class Marker {
	/** Receives what a marker asks of its map (remove, info window). */
	public interface Owner {
		void removeMarker(Marker marker);

		void showInfoWindow(Marker marker);

		void hideInfoWindow(Marker marker);
	}

	private final Owner owner;
	private final String id;
	private LatLng position;
	private String title;
	private String snippet;
	private final BitmapDescriptor icon;
	private boolean visible;
	private final boolean draggable;
	private boolean infoWindowShown;
	private boolean removed;

	public Marker(Owner owner, String id, MarkerOptions options) {
		this.owner = owner;
		this.id = id;
		this.position = options.getPosition();
		this.title = options.getTitle();
		this.snippet = options.getSnippet();
		this.icon = options.getIcon();
		this.visible = options.isVisible();
		this.draggable = options.isDraggable();
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		if (!visible && infoWindowShown) {
			hideInfoWindow();
		}
	}

	public boolean isDraggable() {
		return draggable;
	}

	public void showInfoWindow() {
		if (!removed) {
			infoWindowShown = true;
			owner.showInfoWindow(this);
		}
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
		owner.hideInfoWindow(this);
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public void remove() {
		if (!removed) {
			removed = true;
			if (infoWindowShown) {
				hideInfoWindow();
			}
			owner.removeMarker(this);
		}
	}
}
