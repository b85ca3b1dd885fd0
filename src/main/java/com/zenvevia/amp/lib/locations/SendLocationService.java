package com.zenvevia.amp.lib.locations;

import android.content.Intent;
import android.location.Location;
import android.os.IBinder;

import com.google.inject.Inject;

import roboguice.service.RoboService;

/** Service that requests a location update and schedules sending it to the server
 *  when the last update is older than MINS_BETWEEN_UPDATES minutes
 */
public class SendLocationService extends RoboService implements AmpLocationManager.AmpLocationListener {
	
	private static final String TAG = "SendLocationService";
	private static final int MINS_BETWEEN_UPDATES = 15; 

	@Inject
	private AmpLocationManager locationManager;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate(){
		super.onCreate();
		long timeMS = System.currentTimeMillis();
		// If no update was ever recorded and the time reads as 0, the gap is huge and an update
		// always runs.
		long sinceLastUpdate = timeMS - locationManager.getLastLocationUpdateTime();
		if(sinceLastUpdate > 1000 * 60 * MINS_BETWEEN_UPDATES){
			// The listener is registered and removed straight away; sending to the server is only
			// scheduled, and it relies on the manager's own state, not on this callback.
			locationManager.requestLocationUpdates(this);
			locationManager.scheduleSendLocationToServer();
			locationManager.removeUpdates(this);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Dont care about this
	}

	@Override
	public void onLocationDisconnected() {
		// Dont care about this
	}
}
