// Stand-in for Google Play services location (com.google.android.gms.location.LocationClient): the
// fused location client, built on android.location.LocationManager. connect() reports onConnected on
// the main thread; updates come from the GPS and network providers at the requested interval.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient implements GooglePlayServicesClient {
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final LocationManager locationManager;
	private final ConnectionCallbacks callbacks;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Map<LocationListener, android.location.LocationListener> listeners =
			new HashMap<LocationListener, android.location.LocationListener>();
	private volatile boolean connected;
	private volatile boolean connecting;

	public LocationClient(Context context, ConnectionCallbacks callbacks,
			OnConnectionFailedListener failedListener) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.callbacks = callbacks;
	}

	@Override
	public synchronized void connect() {
		if (connected || connecting) {
			return;
		}
		connecting = true;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (LocationClient.this) {
					if (!connecting) {
						return;
					}
					connecting = false;
					connected = true;
				}
				callbacks.onConnected(null);
			}
		});
	}

	@Override
	public synchronized void disconnect() {
		for (LocationListener listener : listeners.keySet().toArray(new LocationListener[0])) {
			removeLocationUpdates(listener);
		}
		connecting = false;
		connected = false;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public boolean isConnecting() {
		return connecting;
	}

	@Override
	public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
	}

	public Location getLastLocation() {
		Location newest = null;
		String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
				LocationManager.PASSIVE_PROVIDER };
		for (String provider : providers) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}

	public synchronized void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		if (!connected) {
			throw new IllegalStateException("Not connected. Call connect() and wait for onConnected().");
		}
		removeLocationUpdates(listener);
		android.location.LocationListener forwarder = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		for (String provider : PROVIDERS) {
			if (locationManager.getAllProviders().contains(provider)) {
				// Only the interval is used: priority and expiration duration are ignored, and
				// both GPS and network are asked, unlike the fused provider.
				locationManager.requestLocationUpdates(provider, request.getInterval(), 0, forwarder,
						Looper.getMainLooper());
			}
		}
		listeners.put(listener, forwarder);
	}

	public synchronized void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener forwarder = listeners.remove(listener);
		if (forwarder != null) {
			locationManager.removeUpdates(forwarder);
		}
	}
}
