/*
 * Adds nothing to AbstractMapView but a context constructor.
 */
package com.zenvevia.amp.lib.map;

import android.content.Context;

/**
 * A map image with no geographic reference: AbstractMapView's pan and pinch zoom only.
 */
public class StaticMapView extends AbstractMapView {

	public StaticMapView(Context c) {
		super(c);
	}
}
