/*
 * Bridges the app's AmpLocationManager to the map's LocationSource: the map's activate subscribes
 * it and hands over a listener, each position update is forwarded, and deactivate unsubscribes it.
 */
package com.zenvevia.amp.lib.map.gps_map;

import android.location.Location;
import android.util.Log;

import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.google.android.gms.maps.LocationSource;
import com.google.inject.Inject;

/**
 * Location source of the map's custom "my location" marker: it passes the fixes of the app's
 * AmpLocationManager on to the map while it is active.
 */
public class CustomMapSource implements LocationSource, AmpLocationManager.AmpLocationListener {
	private static final String TAG = "CustomMapSource";
	private OnLocationChangedListener listener;
	@Inject
	private AmpLocationManager lm;

	@Override
	public void activate(OnLocationChangedListener listener) {
		Log.d(TAG, "activate");
		this.listener = listener;
		lm.requestLocationUpdates(this);
	}

	@Override
	public void deactivate() {
		Log.d(TAG, "deactivate");
		lm.removeUpdates(this);
		// Clearing the listener drops any update that still arrives after deactivate.
		listener = null;
	}

	@Override
	public void onLocationChanged(Location location) {
		if (listener != null) {
			listener.onLocationChanged(location);
		}
	}

	@Override
	public void onLocationDisconnected() {
	}
}
