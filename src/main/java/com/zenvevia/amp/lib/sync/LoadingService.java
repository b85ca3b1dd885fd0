/*
 * Supplies the concrete hooks that the parent's launchWebServices calls in order: it opens the
 * database on a background thread, builds the service URLs from the host provider and app domain,
 * works out how many past and future days of events to sync, and reads the local max revisions.
 * The database is set asynchronously, so the parent's getTablesToUpdate polls until setDatabase
 * has run (or the delegate reports an error) before it calls getMaxRevisionsFromDb.
 */
package com.zenvevia.amp.lib.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.TableRevision;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.schedule.EventService;
import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class LoadingService extends AbstractLoadingService{

	private final String TAG = "LoadingService";

	@Inject
	private EventService eventSvc;
	
	@Inject
	private HostProvider hostProvider;
	
	private Context mCtx = LibraryApplication.context;

	/**
	 * Opens the database on a background thread and hands it to this service.
	 */
	public void loadDatabase() {
		
		// The opening runs off the calling thread; the parent sleeps in 100 ms steps until
		// setDatabase has been called here. On IOException the database stays null, and the
		// delegate's error state is what ends that wait.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					 
					 Factory.getDatabase(true);
					 DatabaseService db = Factory.getDatabase(false);
					 
					 setDatabase(db);
				} catch (IOException e) {
					if(getDelegate() != null){
						getDelegate().handleError();
					}
				}
			}
		}).start();
		
		
	}

	public void addGeoLocationServices() {
	}

	@Override
	public void setupContentSyncer() {
	}

	public void setContentStrings() {
		String host = hostProvider.getDataServiceUrl();
		String appDomain = AppDomain.getAppDomainID();
		setAppDomainString(appDomain);
		setContentStrings(host, appDomain);
	}

	public void calculateEventValues() {
		// get the number of days in the future that we want to sync
		int futureEventsToCache = getFutureDays();
		
		// CACHE_REST_OF_MONTH counts today through month end: on day 10 of a 30-day month, 30 - 10
		// + 1 = 21 days.
		if(futureEventsToCache == CACHE_REST_OF_MONTH)
		{
			GregorianCalendar gCal = new GregorianCalendar();
			int maxDays = gCal.getActualMaximum(Calendar.DAY_OF_MONTH);
			int currentDay = gCal.get(Calendar.DAY_OF_MONTH);
			futureEventsToCache = (maxDays - currentDay) + 1;
		}
		else if (futureEventsToCache == CACHE_NEXT_MONTH)
		{
			GregorianCalendar gCal = new GregorianCalendar();
			
			int maxDays = gCal.getActualMaximum(Calendar.DAY_OF_MONTH);
			int currentDay = gCal.get(Calendar.DAY_OF_MONTH);
			
			//days left in current month
			int daysLeft = maxDays - currentDay;
			
			//add a month and get the max days in it.
			gCal.add(GregorianCalendar.MONTH, 1);			
			maxDays = gCal.getActualMaximum(Calendar.DAY_OF_MONTH);
			
			// Rest of this month plus all of next: on day 10 of a 30-day month followed by a
			// 31-day month, 20 + 31 + 1 = 52 days.
			futureEventsToCache = daysLeft + maxDays + 1; 
		}
		
		// -1 means the app-domain setting is absent, so the resource default is used instead.
		int pastEventsToCache = LibraryApplication.getAppDomainSettingInt(AbstractLoadingService.ADS_NUM_DAYS_IN_PAST, -1);
		if (pastEventsToCache == -1)
		{
			pastEventsToCache = mCtx.getResources().getInteger(R.integer.old_events_cached);	
		}
		
		calculateEventValues(pastEventsToCache, futureEventsToCache);
				
	}

	/**
	 * Each source is tried in turn, with -1 meaning unset: the saved launch preference, then the
	 * app-domain setting, then the string resource, which must parse as an int. The result may be
	 * a month sentinel that calculateEventValues converts into a day count.
	 */
	public int getFutureDays() {
		SharedPreferences prefs = mCtx.getSharedPreferences("LaunchPrefs", Context.MODE_PRIVATE);
		int daysToCache = prefs.getInt(AbstractLoadingService.EVENT_CACHE_PREF, -1);
		
		if (daysToCache == -1){
			daysToCache = LibraryApplication.getAppDomainSettingInt(AbstractLoadingService.ADS_NUM_DAYS_IN_FUTURE, -1);
		}
		
		if (daysToCache == -1){
			daysToCache = Integer.parseInt(mCtx.getResources().getString(R.string.event_days_to_cache));
		}
		
		return daysToCache;	
	}
	
	public void setLocalFilesDirectory(){
		// set our files directory
		File filesDirectory = mCtx.getFilesDir();
		setFilesDirectory(filesDirectory.getAbsolutePath());
	}

	/**
	 * Returns the max revisions from the apps database.
	 * @return
	 */
	public Map<String, TableRevision> getMaxRevisionsFromDb() {
		Map<String, TableRevision> revisions = new HashMap<String, TableRevision>();
		
		final DatabaseService db = getDatabase();
			
		Log.d(TAG, "is database null?" + (db == null));
		
		// If the query fails, whatever rows were read are still returned, so missing tables count
		// as revision 0 in the parent and are synced.
		try {
			db.lock();
			Cursor maxRevs = db.rawQuery("SELECT TableName, MaxRevision FROM MaxRevisionNumbers");
			Log.d(TAG, "have rows: " + maxRevs.getCount());
			while (maxRevs.moveToNext()) {
				// Names are lower-cased to match server revisions, which
				// getRevisionNumbersFromServer also lower-cases before comparing.
				String tableName = maxRevs.getString(0).toLowerCase();
				TableRevision revInfo = new TableRevision(tableName, maxRevs.getInt(1));
				revisions.put(tableName, revInfo);
			}
			maxRevs.close();
		} catch (SQLiteException e) {
			Log.e(TAG, "There was an error querying maxrevisionnumbers.");
			e.printStackTrace();
		}
		finally{
			db.unlock();
		}
		
		return revisions;
	}

	
	@Override
	public EventService getEventService() {
		return eventSvc;
	}
}
