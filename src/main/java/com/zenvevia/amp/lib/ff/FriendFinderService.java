/*
 * Reports the device's latest location to a friend-finder session on the server at a fixed
 * interval. handleCommand builds the session base URL and gets the session id, from the intent or,
 * when the system restarts the service with a null intent, from preferences. It then either ends
 * the session and stops, or starts location updates. onLocationChanged keeps the newest fix in
 * lastLocation; a Handler re-posts mSendUpdateTask every msBetweenUpdates milliseconds, and each
 * run starts an UpdateLocationTask that sends lastLocation. An ongoing notification, posted in
 * onCreate and cancelled in onDestroy, offers a stop action that re-enters handleCommand with
 * StopService set.
 */
package com.zenvevia.amp.lib.ff;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.util.AsyncPreferenceUtil;
import com.google.inject.Inject;

import java.util.Date;

import roboguice.service.RoboService;

public class FriendFinderService extends RoboService implements AmpLocationManager.AmpLocationListener {
	
	/**
	 * Key of the app-domain setting holding the report interval in seconds; setupUpdateTimer
	 * multiplies it by 1000.
	 */
	private static final String REPORTING_FREQ_IEP = "FriendFinderReportingFrequency";
    private static String TAG = "FriendFinderService";
    private NotificationManager mNM;
    /**
     * Notification id shared by showNotification and the cancel in onDestroy.
     */
    private final int SERVICE_ID = 32;

    /**
     * Fallback when the setting is missing, not an integer or not positive: 30 * 1000 = 30000 ms
     * between sends.
     */
    private final int DEFAULT_MILLIS_BETWEEN_UPDATES = 30 * 1000;

    @Inject
    private HostProvider hostProvider;

    /**
     * Base URL ending in "session/"; a session id or PIN and a path are appended to it.
     */
    private String friendFinderService;    
    private int sessionId;

    @Inject
    private AmpLocationManager locationManager;
    private Location lastLocation;    
    private Handler mHandler;
    private UpdateLocationTask task;
    /**
     * Static so getLastLocationSent and getTimeLastLocationSent work without a service instance;
     * written from the background task thread.
     */
    private static Date timeLastLocationSent;
    private static Location lastLocationSent;

    /**
     * Set true in onCreate; set false in onDestroy only inside its locationManager check.
     */
    public static boolean isRunning = false;
    private int msBetweenUpdates = 0;

    private final IBinder mBinder;
    
    public FriendFinderService() {
        mBinder = new LocalBinder();
        
    }
    
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
        handleCommand(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// the super call runs onStart, which handles the command
		super.onStartCommand(intent, flags, startId);
		Log.d(TAG, "FFService, onStartCommand");
		// START_STICKY lets the system restart the service after it is killed, with a null intent,
		// which handleCommand covers by reading sessionId back from preferences.
		return START_STICKY;
	}

	public void handleCommand(Intent intent) {
        Log.d(TAG, "onStart");
        // Runs before the stop check, so it also runs on a stop request; a repeated call removes
        // the pending run and posts it again, restarting the interval.
        setupUpdateTimer();
        String prefsFileName = getApplicationContext().getResources().getString(R.string.prefs_file_name);



        final int appDomain = Integer.parseInt(AppDomain.getAppDomainID());
        // For example appDomain 7 gives the data-service URL followed by
        // "friendfinder.svc/app/7/session/".
        friendFinderService = hostProvider.getDataServiceUrl() + String.format("friendfinder.svc/app/%1$s/session/", appDomain);
        if (intent != null) {
            // A missing extra gives 0; the value is saved so a restart with a null intent can
            // recover it.
            sessionId = intent.getIntExtra("sessionId", 0);
            AsyncPreferenceUtil prefs = new AsyncPreferenceUtil(prefsFileName);
            prefs.saveValue("sessionId",sessionId);
        } else {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(prefsFileName, 0);
            sessionId = prefs.getInt("sessionId", 0);
        }
        if ((intent != null) && (intent.getBooleanExtra("StopService", false))) {
            // the PIN is released on the server as well
            final String endUrl = friendFinderService + getApplicationContext().getSharedPreferences(prefsFileName, 0).getInt("FriendFinderPin", 0) + "/end";
            // The request runs on its own thread because service callbacks run on the main thread;
            // its response is ignored.
            new Thread(new Runnable() {
                public void run() {
                    new HttpAmpService(endUrl).get();
                }
            }).start();
            stopSelf();
        } else {
            startLocationUpdates();
        }
    }

    private void setupUpdateTimer() {
        if (mHandler == null) {
            mHandler = new Handler();
            try {
                // A null or non-integer setting throws NumberFormatException, leaving
                // msBetweenUpdates at its previous value; a setting of "45" becomes 45000 ms.
                msBetweenUpdates = Integer.parseInt(LibraryApplication.getAppDomainSetting(REPORTING_FREQ_IEP));
                msBetweenUpdates = msBetweenUpdates * 1000;
            } catch (NumberFormatException ignored) {

            }

            if (msBetweenUpdates <= 0) {
                msBetweenUpdates = DEFAULT_MILLIS_BETWEEN_UPDATES;
            }

        } else {
            // On later calls the handler already exists, so the pending run is dropped to keep a
            // single schedule chain.
            mHandler.removeCallbacks(mSendUpdateTask);
        }
        mHandler.post(mSendUpdateTask);        
    }

    private void startLocationUpdates() {               

        // Seeds lastLocation so the first send need not wait for a new fix.
        final Location location = locationManager.getLastLocation();
        if (location != null) {
            lastLocation = location;
        }

        // Asks for fixes every 3000 ms with no minimum distance; they arrive in onLocationChanged.
        locationManager.requestLocationUpdates(this, 3000, 0);
    }


    private Runnable mSendUpdateTask = new Runnable() {
        @Override
        public void run() {
            // Interrupts an unfinished earlier send before a new one starts.
            if (task != null) {
                task.cancel(true);
            }            
            task = new UpdateLocationTask();
            task.execute();
            
            // Re-posts itself, so sending repeats until onDestroy removes the callback.
            mHandler.postDelayed(mSendUpdateTask, msBetweenUpdates);
            
        }
    };


    @Override
     public void onLocationChanged(Location location) {
        String provider = location.getProvider();
        lastLocation = location;
        // Starts the timer if a fix arrives before handleCommand has set it up.
        if(mHandler == null) {
            setupUpdateTimer();
        }
     }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");        
        mNM = (NotificationManager) getSystemService(this.NOTIFICATION_SERVICE);
        
        isRunning = true;
        showNotification();        
    }

    @Override
     public void onDestroy() {    	
    	super.onDestroy();
    	
        Log.d(TAG, "onDestroy");

        Log.d(TAG, "canceling notification");
        //Cancel the notification
        if(mNM == null) {
            mNM = (NotificationManager) getSystemService(this.NOTIFICATION_SERVICE);
        }
        mNM.cancel(SERVICE_ID);
        
        if (task != null) {
            task.cancel(true);
            Log.d(TAG, "task has been cancelled!");
        }else{
            Log.d(TAG, "task was null, so we didn't have anything to cancel");
        }
        
        if(locationManager != null && this != null)
        {
        	Log.d(TAG,"is locationManager null? : "+(locationManager == null)+" or ctx null? : "+((this == null)?true:false));
        	locationManager.removeUpdates(this);
        	mHandler.removeCallbacks(mSendUpdateTask);
        	
        	isRunning = false;
        }
     }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onLocationDisconnected() { }

    public class LocalBinder extends Binder {
        /**
         * Gives a component bound through onBind in the same process direct access to the running
         * service.
         */
        FriendFinderService getService() {
            return FriendFinderService.this;
        }

    }


    private void showNotification() {

        CharSequence text = getString(R.string.ff_notification_start_message);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        builder.setSmallIcon(R.drawable.icon);
        builder.setContentTitle(getString(R.string.ff_notification_name));
        builder.setContentText(text);
        builder.setOngoing(true);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);



        // The stop action delivers StopService=true to this service, which ends the session on the
        // server and stops the service.
        builder.addAction(R.drawable.navigation_cancel, getString(R.string.ff_notification_stop_button),
                getReleasePinIntent());

        // The PendingIntent to launch our activity if the user selects this notification
        Intent ffIntent = new Intent(FriendFinderService.this, FriendFinderActivity.class);
        Log.d(TAG, "FF Service Content and ID: " + FriendFinderFragment.savedContent + " "+FriendFinderFragment.savedId);
        // Carries the fragment's saved content and id so the opened activity shows the same item.
        ffIntent.putExtra("Content", FriendFinderFragment.savedContent);
        ffIntent.putExtra("Id", FriendFinderFragment.savedId);
        PendingIntent contentIntent = PendingIntent
                .getActivity(FriendFinderService.this, 0, ffIntent, 0);

        builder.setContentIntent(contentIntent);

        mNM.notify(SERVICE_ID, builder.build());
    }

    private PendingIntent getReleasePinIntent() {
        Intent intent = new Intent(getApplicationContext(), FriendFinderService.class);
        intent.putExtra("StopService", true);
        PendingIntent pIntent = PendingIntent.getService(FriendFinderService.this, 0, intent, 0);
        return pIntent;
    }

    public static Location getLastLocationSent(){
        return lastLocationSent;
    }

    public static Date getTimeLastLocationSent(){
        return timeLastLocationSent;
    }

    private class UpdateLocationTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected java.lang.Void doInBackground(java.lang.Void... params) {
            long time = System.currentTimeMillis();
            Log.d(TAG, "Updating Location:"+time);            
            if(lastLocation != null){
                // Both values are recorded before the request is made, so they reflect the attempt
                // whether or not the server call succeeds.
                timeLastLocationSent = new Date();
                lastLocationSent = lastLocation;
                // For example sessionId 12 at 40.5, -73.2 gives
                // "<base>12/?latitude=40.5&longitude=-73.2".
                String url = friendFinderService + sessionId + "/?latitude=" + lastLocation.getLatitude() +
                        "&longitude=" +
                        lastLocation.getLongitude();
                HttpAmpService server = new HttpAmpService(url);

                FriendStatusTo response = (FriendStatusTo) server.getJsonForGet(FriendStatusTo.class);
            }else{
                Log.e(TAG,"Could not update friend location. New location is null");
            }
            return null;
        }
    }
}
