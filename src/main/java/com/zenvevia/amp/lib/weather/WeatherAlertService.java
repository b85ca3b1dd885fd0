/*
 * Polls a weather data service for alerts at the device's position and broadcasts each new alert.
 * A location update stores the coordinates as strings and posts an immediate message to a handler.
 * The handler starts a worker thread that fetches and parses the data. The worker's finally block
 * posts the next message after the configured delay, so polling runs as a self-renewing chain.
 * Bound clients read the latest alert text through the binder.
 */
package com.zenvevia.amp.lib.weather;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.http.HttpClientHelper;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.google.inject.Inject;

import java.io.IOException;

import roboguice.service.RoboService;

public class WeatherAlertService extends RoboService implements AmpLocationManager.AmpLocationListener
{
	private static final String TAG = "WeatherAlertService";

	/**
	 * Static, so the last alert's data and details outlive this service instance within the
	 * process; a recreated service does not rebroadcast an alert that matches in both.
	 */
	private static Uri lastAlertData;
	private static String lastAlertDetails;

	/**
	 * Poll period in milliseconds, set only in connected mode; for example, a resource value of 15
	 * minutes gives 15 * 60 * 1000 = 900,000.
	 */
	private long mMillisecondsAlertDelay;
	
	@Inject WeatherHelper weatherHelper;
	@Inject private AmpLocationManager mLocationManager;

	/**
	 * Set by the worker thread after each poll, and null after a poll that found no alert, which
	 * makes the binder report the no-alerts string.
	 */
	private Intent mCurrentAlert;

	private Handler mAlertHandler;
	/**
	 * Lets a message posted later by a worker's finally block end the polling chain instead of
	 * starting another fetch.
	 */
	private boolean mDestroyed;
	/**
	 * Decimal strings from Double.toString; null until the first location arrives.
	 */
	private String mLat; 
	private String mLon;

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Outside connected mode no handler is created and no location updates are requested, so
		// polling never starts.
		if (Factory.getConnectionMode().isConnectedMode())
		{
			this.mMillisecondsAlertDelay = getResources().getInteger(R.integer.minutes_between_query_for_alerts) * 60 * 1000;
			
			this.mAlertHandler  = new Handler() {
				@Override
				public void handleMessage (Message msg){
					if (mDestroyed)
					{
						return;
					}
					// The thread copies the coordinates as they are when the message runs, so a
					// later location change does not alter a request already under way.
					GetAlertsThread alertGetter = new GetAlertsThread(mLat, mLon);
					alertGetter.start();
				}			
			};

			int updateMillis = getResources().getInteger(R.integer.minutes_between_location_updates) * 60 * 1000;
			int updateMeters = getResources().getInteger(R.integer.kilometers_between_location_updates) * 1000;
			mLocationManager.requestLocationUpdates(this, updateMillis, updateMeters);

			Location loc = mLocationManager.getLastKnownLocation( LocationManager.GPS_PROVIDER );
			if( loc != null )
			{
				updateLocation( loc );
			}
		}
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();

		this.mDestroyed = true;
		// Only pending messages are removed; a worker already running still posts one more, which
		// the handler drops because of the flag.
		this.clearAlarms();

		if (mLocationManager != null) 
		{
			mLocationManager.removeUpdates(this);
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new AlertBinder();
	}

	public class AlertBinder extends Binder
	{
		/**
		 * Returns the details extra of the current alert, or the localized no-alerts text when no
		 * poll has finished or the last one found nothing.
		 */
		public String getCurrentAlerts()
		{
			Log.v(TAG,"getCurrentAlerts");
			String alertText = null;
			if(mCurrentAlert!=null)
			{
				alertText =  mCurrentAlert.getStringExtra("com.zenvevia.amp.lib.weather.ALERT_DETAILS");
			}
			else
			{
				alertText = getString(R.string.alerts_calc_main_noalerts);
			}
			return alertText;
		}
	}

	// schedule the next alert query after the given delay
	public boolean setAlertAlarm( long delay )
	{
		// Every poll message uses what 0, the value clearAlarms removes; the call returns false
		// when the message could not be queued.
		boolean result = this.mAlertHandler.sendEmptyMessageDelayed( 0, delay );
		return result;

	}

	public void clearAlarms()
	{
		if (this.mAlertHandler != null)
		{
			this.mAlertHandler.removeMessages( 0 );
		}

	}	

	private class GetAlertsThread extends Thread {

		private String mLat;
		private String mLon;

		GetAlertsThread(String lat, String lon) {
			this.mLat = lat;
			this.mLon = lon;
		}

		public void run() {
			
			try {
				String url = weatherHelper.buildNdfdUrl(this.mLat, this.mLon);
				String ndfdData = HttpClientHelper.callHttpGET(url);
				Intent alert = weatherHelper.findAlert(ndfdData);

				if (alert != null) {
					// An alert is sent only when its data differs from the current alert and it
					// differs from the last stored alert in data or in details; for example, after
					// a poll with no alert clears the current one, the same alert returning with
					// the same details is not sent, but with changed details it is.
					boolean matchCurrentAlert = mCurrentAlert != null && 
							mCurrentAlert.getData().equals(alert.getData());
					
					boolean matchLastAlert = lastAlertData != null &&
							lastAlertData.equals(alert.getData());
					
					String alertDetails = alert.getStringExtra("com.zenvevia.amp.lib.weather.ALERT_DETAILS");
					boolean matchDetails = lastAlertDetails != null &&
							lastAlertDetails.equals(alertDetails); 
					
					if( ! matchCurrentAlert)
					{
						//if this is a new alert, send the intent
						if (!matchLastAlert || !matchDetails) {
							//this is a different alert either by id or details, so we send it
							WeatherAlertService.this.sendBroadcast(alert);
						}
					}

					//remember this alert for the next comparison
					if (alert != null) {
						// Stored whether or not it was broadcast, so the next comparison is
						// against the newest alert seen.
						lastAlertData = alert.getData();
						lastAlertDetails = alertDetails;
					}
				}

				mCurrentAlert = alert;

			}
			catch (IOException ioe) {
				Log.e(TAG, "Error communicating with network", ioe);
			}
			finally
			{
				// Runs after success, after a network error, and after any other exception leaving
				// run, so the next poll is always scheduled.
				WeatherAlertService.this.setAlertAlarm( WeatherAlertService.this.mMillisecondsAlertDelay );	
			}		  	
		}
	}

	@Override
	public void onLocationChanged(Location location) 
	{
		updateLocation(location);
	}
	
	private void updateLocation( Location location )
	{
		if (location != null)
		{
			this.mLat = Double.toString(location.getLatitude());
			this.mLon = Double.toString(location.getLongitude());
			
			// Clearing first leaves a single pending message: the immediate poll replaces the
			// scheduled one, and the period restarts when that poll finishes.
			this.clearAlarms();
			this.setAlertAlarm( 0 );
		}
	}

	@Override
	public void onLocationDisconnected()
	{

	}
}
