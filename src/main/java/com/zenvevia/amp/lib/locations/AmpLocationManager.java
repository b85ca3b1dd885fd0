/*
 * Keeps one Google Play services location client alive for a set of registered listeners, passes
 * each fix to them, and can post one fix to a data service. A call to requestLocationUpdates
 * registers a listener, stores the interval, creates the client once and starts a background task
 * that reconnects it; onConnected then subscribes with a high-accuracy request. Each fix in
 * onLocationChanged is cached, uploaded once if an upload was scheduled, and handed to a snapshot
 * of the listeners. Removing the last listener unsubscribes and disconnects unless an upload is
 * still pending. The listener list and the sendToServer flag are shared between the main thread
 * and the background tasks.
 */
package com.zenvevia.amp.lib.locations;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.maps.GeoPoint;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

public class AmpLocationManager implements GooglePlayServicesClient.ConnectionCallbacks, LocationListener{
	private static final String TAG = "AmpLocationManager";
	private static final boolean FAKE_GPS = false;

	/**
	 * Applied to a request only when it is above 3000 ms and at most one listener is registered,
	 * and it is reset to 0 after each request is built.
	 */
	private long expirationDuration = 0;

	private float requestDistance = 0;
	private long requestTime = 0;
	/**
	 * When true, the next fix is still delivered, and then the client unsubscribes and
	 * disconnects.
	 */
	private boolean scheduleRemoveUpdate;

	private Context mCtx;
	/**
	 * One-shot flag that the first fix after it is set clears while starting one upload. While it
	 * is set, the client also stays connected with no listeners, and onConnected subscribes even
	 * when the list is empty.
	 */
	private boolean sendToServer;
	/**
	 * Created lazily on the first registration, so it is null until then. Writers synchronize on
	 * the list object itself.
	 */
	private List<AmpLocationListener> locationDelegates;
	private LocationClient locationClient;
	private Location lastLocation;
	/**
	 * Wall-clock millis taken at the start of the last upload attempt, whether or not the send
	 * succeeded. It is 0 until an upload runs.
	 */
	private long lastLocationUpdateTime;

	@Inject HostProvider hostProvider;	
	
	@Inject
	public AmpLocationManager(Context ctx){		
		this.mCtx = ctx;
	}

	public Context getContext() {
		return mCtx;
	}
	
	public void showLocationServiceAvailabilityToast(){
		if(this.locationServicesEnabled()){
		}else{
			
		}
	}

	private void addLocationDelegate(AmpLocationListener locationDelegate){
		if(locationDelegates == null){
			locationDelegates = new ArrayList<AmpLocationListener>();
		}
		synchronized (locationDelegates) {
			// Matching uses equals, so registering the same listener twice still gives one
			// callback per fix.
			if(!locationDelegates.contains(locationDelegate))
				locationDelegates.add(locationDelegate);
		}
	}

	@Deprecated
	public void requestLocationUpdates(AmpLocationListener locationDelegate, boolean requestGps, boolean requestNetwork){
		requestLocationUpdates(locationDelegate, 10000L, 0.0F);		
	}

	@Deprecated
	public void requestLocationUpdates(AmpLocationListener locationDelegate, long interval, float distance, boolean requestGps, boolean requestNetwork){
		requestLocationUpdates(locationDelegate, interval, distance);		
	}

	public void requestLocationUpdates(AmpLocationListener locationDelegate){
		requestLocationUpdates(locationDelegate, 10000L, 0.0F);		
	}	

	public void requestLocationUpdates(AmpLocationListener locationDelegate, long interval, float distance) { 
		requestLocationUpdates(locationDelegate, interval, distance, 0);
	}
	
	/**
	 * Interval and distance overwrite settings shared by every listener, so the last caller wins.
	 * The client is built once, but each call reconnects it through a new task.
	 */
	public void requestLocationUpdates(AmpLocationListener locationDelegate, long interval, float distance, long durationMillis) { 
		addLocationDelegate(locationDelegate);
		
		requestTime=interval;
		requestDistance=distance;
		
		createLocationClient();

		startLocationClient();
	}
	
	private void createLocationClient() {
		if (locationClient == null) {
			// Built with the application-wide context rather than mCtx, and this instance serves
			// as both the connection callback and the location listener.
			locationClient = new LocationClient(LibraryApplication.context, this, new GooglePlayServicesClient.OnConnectionFailedListener() {
					@Override
					public void onConnectionFailed(ConnectionResult connectionResult) {
						Log.d(TAG, "DIFFERENT FAILED");
					}
			});			
		}
	}
	
	private void startLocationClient() {
		// An AsyncTask instance can run only once, so each request creates a new one.
		RequestLocationTask task = new RequestLocationTask();
		task.execute();
	}
	
	private void removeDelegate(AmpLocationListener locationDelegate) {
		List<AmpLocationListener> delegatesToAddAgain = new ArrayList<AmpLocationListener>();
		
		// With no listeners left, a connected client is shut down without searching the list.
		// Otherwise the list is rebuilt without every entry equal to the given listener.
		if((locationDelegates == null || locationDelegates.size() == 0) && locationClient != null && locationClient.isConnected()) {
			locationClient.removeLocationUpdates(this);
			locationClient.disconnect();
		} else {
			if(locationDelegates != null && locationDelegates.size() > 0) {
				synchronized (locationDelegates) {
					for (AmpLocationListener currDelegate : locationDelegates) {
						if (!currDelegate.equals(locationDelegate)) {
							delegatesToAddAgain.add(currDelegate);							
						}
					}
					// Clearing and refilling inside the lock keeps the same list object, so the
					// monitor other code synchronizes on stays the same.
					locationDelegates.clear();
					locationDelegates.addAll(delegatesToAddAgain);
				}
					
				// A pending upload keeps the client connected so that the next fix can still be
				// sent.
				if(locationDelegates.size() == 0 && !sendToServer && locationClient != null && locationClient.isConnected()) {
					locationClient.removeLocationUpdates(this);
					locationClient.disconnect();
				}
			}
		}
	}
	
	public void removeUpdates(AmpLocationListener locationDelegate) {
		removeDelegate(locationDelegate);
	}

	private void sendLocationToDelegates(Location location) {
		// Iterating a copy lets a listener remove itself inside onLocationChanged without a
		// ConcurrentModificationException.
		List<AmpLocationListener> delegateCopy = new ArrayList<AmpLocationListener>(locationDelegates);
		for (AmpLocationListener delegate : delegateCopy) {
			delegate.onLocationChanged(location);
		}
	}

	private void sendDisconnectedToDelegates() {
		synchronized (locationDelegates) {
			for (AmpLocationListener delegate : new ArrayList<AmpLocationListener>(locationDelegates)) {
				delegate.onLocationDisconnected();
			}	
		}
	}

	/**
	 * Sets up the next callback to send the next location to the server.
	 */
	public void scheduleSendLocationToServer() {
		sendToServer = true;
	}

	public Location getLastLocation() {
		return getLastLocation(new Location("none"));
	}

	/**
	 * A passed location is returned as is unless it is null, lies at exactly 0,0, or has provider
	 * "none". In those cases it is replaced by the client's last fix when connected, or else by
	 * the platform's last known fix, and the replacement is cached in lastLocation. The result can
	 * still be null.
	 */
	public Location getLastLocation(Location myLocation) {
		if (useFake()) {
			myLocation = getFakeLocation();
		} else if (myLocation == null || (myLocation.getLatitude() == 0 && myLocation.getLongitude() == 0) || myLocation.getProvider().equalsIgnoreCase("none")) {
			if (locationClient !=null && locationClient.isConnected()) {
				lastLocation = locationClient.getLastLocation();
				myLocation = lastLocation;
			} else {
				lastLocation = getLastKnownLocation();				
				myLocation = lastLocation;
			}
		}
		return myLocation;
	}

	private Location getLastKnownLocation() {
		Location myLocation;
		
        // Tries GPS, then network, then the passive provider, and returns null when none has a
        // fix.
        LocationManager locationManager = (LocationManager) mCtx.getSystemService(Context.LOCATION_SERVICE);

        // Get the last location measurement if it is available
        myLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (myLocation == null) {
			// Get the last location from cell/wifi
			myLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
        if (myLocation == null) {
			// Fall back to the passive provider
        	myLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		}
        
		return myLocation;
	}

	/**
	 * Same as {@link #getLastLocation()}.
	 * @param locationProvider This is not used.
	 * @return Returns the last known location.
	 */
	public Location getLastKnownLocation(String locationProvider) {
		return getLastLocation();
	}	

	public static Location getFakeLocation(){
		Location myLocation = new Location("none");
		myLocation.setLatitude(51.53527);
		myLocation.setLongitude(-0.1551);
		return myLocation;
	}

	public static GeoPoint getFakeGeoPoint(){
		Location fakeLocation = getFakeLocation();
		// Degrees are turned into integer microdegrees by multiplying by 1,000,000 and truncating
		// toward zero.
		GeoPoint fakeGeoPoint = new GeoPoint((int)(fakeLocation.getLatitude()*1000000), (int)(fakeLocation.getLongitude()*1000000));
		return fakeGeoPoint;
	}

	public static boolean useFake(){
		return false;
	}

	public boolean locationServicesEnabled() {		
		LocationManager locationManager = 
				(LocationManager) mCtx.getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS provider is checked, so a device with only network location enabled returns
		// false.
		if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
			return true;
		}else{
			return false;
		}
	}

	public boolean haveALocation(){
		// The no-argument call always queries the client or the platform, so the result is true
		// whenever either has any fix.
		Location lastLocation = this.getLastLocation();
		if(lastLocation != null){
			return true;
		}
		return false;
	}

	public long getLastLocationUpdateTime() {		
		return lastLocationUpdateTime;
	}
	
	public interface AmpLocationListener {
		public void onLocationChanged(Location location); // gets called anytime location changes
		public void onLocationDisconnected();
	}
		
	@Override
	public void onConnected(Bundle connectionHint) {
	    // After connecting, request location updates.
		Log.v(TAG, "Location Client connected");		
		
		// The delegate list may have been emptied while the connection was pending; connecting
		// with no listeners and no pending server send is undone right away rather than leaving
		// updates running.
		if((locationDelegates != null && locationDelegates.size() > 0) || sendToServer) {
			LocationRequest request = requestLocationUpdates();
			// locationClient is non-null here because the client is created before any connect is
			// started.
			locationClient.requestLocationUpdates(request, this);
		} else {
			//disconnect immediately
			Log.d(TAG, "immediately disconnect");
			locationClient.disconnect();
		}
	}
	
	private LocationRequest requestLocationUpdates() {
		LocationRequest request = LocationRequest.create();
		request.setInterval(requestTime);
		request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		// The size check dereferences the list, which is non-null whenever a listener registered
		// before connecting.
		if (expirationDuration > 3000 && locationDelegates.size() <= 1) {
			request.setExpirationDuration(expirationDuration);
		}
		// The reset makes an expiration apply to a single request only.
		expirationDuration = 0;
		return request;
	}
	
	public void connectLocationClient() {
		// Precondition: requestLocationUpdates must have run first, because otherwise
		// locationClient is still null.
		if (!locationClient.isConnected() && !locationClient.isConnecting()) {
			Log.d(TAG, "waiting to connect!!!");
			locationClient.connect();
		}
	}
	
	@Override
	public void onDisconnected() {
		// Log the connection status
		Log.v(TAG, "Location Client disconnected by the system");
		// The list is non-null here, because the client that calls back is only created after a
		// listener was added.
		sendDisconnectedToDelegates();
	}
	
	@Override
	public void onLocationChanged(Location location) {
		if (location == null) Log.v(TAG,"onLocationChanged: location == null"); 
		else {
			lastLocation = location;
			
			// The flag is cleared before the task starts, so one schedule produces exactly one
			// upload.
			if (sendToServer) {
				Log.d(TAG, "send to server");
				sendToServer = false;
				SendLocationTask task = new SendLocationTask();
				task.execute(location);
			}
							
									
			//send to any interested parties waiting to set their sites
			if(locationDelegates != null){
				sendLocationToDelegates(location);			
			} else {
				//remove location updates
				if (locationClient != null) {
					locationClient.removeLocationUpdates(this);
					locationClient.disconnect();
					Log.d(TAG, "locationDelegates is null");
				}
			}
			
			if (scheduleRemoveUpdate && locationClient != null) {
				scheduleRemoveUpdate = false;
				locationClient.removeLocationUpdates(this);
				locationClient.disconnect();
			}

		}
	}

	private class RequestLocationTask extends AsyncTask<Void, Void, LocationRequest> {

		@Override
		protected LocationRequest doInBackground(Void... params) {
			// Disconnecting first ends any earlier session, so the connect below normally starts
			// fresh and onConnected subscribes with the current settings.
			locationClient.disconnect();
			locationClient.registerConnectionFailedListener(new GooglePlayServicesClient.OnConnectionFailedListener() {
				
				@Override
				public void onConnectionFailed(ConnectionResult connectionResult) {
					Log.d(TAG, "REGISTERING FAILURE!!!");
				}
			});
		    if (!locationClient.isConnected() && !locationClient.isConnecting()) {   
		    	locationClient.connect();
		    	// A null result tells onPostExecute not to subscribe, because onConnected will.
		    	return null;
		    } else {
		        //req. location
		    	return requestLocationUpdates();
		    }
		}
		
		@Override
		protected void onPostExecute(LocationRequest result) {
			super.onPostExecute(result);
			if (result != null) {
				// Runs on the main thread, subscribing directly only when the client still
				// reported connected or connecting.
				locationClient.requestLocationUpdates(result, AmpLocationManager.this);
			}
		}
	}
	
	private class SendLocationTask extends AsyncTask<Location, Void, Void> {
		private static final String SEND_LOCATION_URL_EXT = "location.svc/currentlocation";
		
		@Override
		protected Void doInBackground(Location... params) {			
			// The timestamp is taken before sending, so it records attempts rather than successes.
			lastLocationUpdateTime = System.currentTimeMillis();
			Location location = params[0];
			
			// The path is appended to the service base URL with no separator added.
			String locationUrl = hostProvider.getDataServiceUrl() + SEND_LOCATION_URL_EXT;
			
			TelephonyManager tm = (TelephonyManager) LibraryApplication.context.getSystemService(Context.TELEPHONY_SERVICE);
			
			Log.d(TAG, "send loc url is " + locationUrl);
			String deviceId = null;
			try {
				// When the device id is unavailable, null is sent in the transfer object.
				deviceId = tm.getDeviceId();
			} catch (SecurityException e) {
				// current Android versions give the device id to privileged apps only
				Log.d(TAG, "no device id: " + e.getMessage());
			}
			LocationTO currentLocation = new LocationTO(location.getAccuracy(), deviceId, location.getLatitude(), location.getLongitude(), location.getProvider());			 

			HttpAmpService svc = new HttpAmpService(locationUrl);
			
			// The send blocks this background thread. Failure is only logged, and sendToServer
			// stays cleared, so there is no retry until another upload is scheduled.
			svc.sendRequestOnly(currentLocation);
			
			if(svc.isSuccess()) {
				Log.d(TAG, "sent location successfully at:" + lastLocationUpdateTime);			
			} else {
				Log.d(TAG, "could not send location:" + svc.getResponseStatus());
			}
			return null;
		}
	}
}
