// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model.TileOverlayOptions): the
// provider and visibility a tile overlay is added with.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
	private TileProvider tileProvider;
	private boolean visible = true;

	public TileOverlayOptions() {
	}

	public TileOverlayOptions tileProvider(TileProvider tileProvider) {
		this.tileProvider = tileProvider;
		return this;
	}

	public TileOverlayOptions visible(boolean visible) {
		this.visible = visible;
		return this;
	}

	public TileProvider getTileProvider() {
		return tileProvider;
	}

	public boolean isVisible() {
		return visible;
	}
}
