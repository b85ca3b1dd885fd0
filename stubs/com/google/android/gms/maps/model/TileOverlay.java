// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model.TileOverlay): a tile
// layer kept in the in-memory map; no tiles are drawn, the provider can be asked for them.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class TileOverlay {
	private final Collection<? super TileOverlay> holder;
	private final TileProvider tileProvider;
	private boolean visible;

	public TileOverlay(Collection<? super TileOverlay> holder, TileOverlayOptions options) {
		this.holder = holder;
		this.tileProvider = options.getTileProvider();
		this.visible = options.isVisible();
	}

	public TileProvider getTileProvider() {
		return tileProvider;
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
