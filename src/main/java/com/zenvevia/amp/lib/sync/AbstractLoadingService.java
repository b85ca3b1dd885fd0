package com.zenvevia.amp.lib.sync;

import android.os.Handler;
import android.util.Log;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.ServiceToTableMap;
import com.zenvevia.amp.lib.SyncCallableService;
import com.zenvevia.amp.lib.TableRevision;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.schedule.EventService;
import com.zenvevia.amp.lib.transfer.MaxRevisionTO;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.inject.Inject;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.conn.ConnectTimeoutException;

public abstract class AbstractLoadingService implements SyncCallableService.CallableDelegate {
	private final String TAG = "AbstractLoadingService";

	protected String minEventDateString;
	protected String maxEventDateString;
	protected long numCachedDaysToSync;
	protected int totalFutureDaysToSync;
	protected long numUncachedDaysToSync;
	protected int totalPastDaysToSync;
	
	private String appDomainString;

	public static final String EVENT_CACHE_PREF = "NumDaysToCache";
	public static final int MILLISECONDS_IN_DAY = 86400000;
	public static final int CACHE_REST_OF_MONTH = -30;
	public static final int CACHE_NEXT_MONTH = -60;

	public static final String ADS_NUM_DAYS_IN_FUTURE = "numDaysInFuture";
	public static final String ADS_NUM_DAYS_IN_PAST = "numDaysInPast";

	@Inject
	private SyncCallableService callableSvc;

	@Inject
	private ServiceToTableMap serviceToTableMap;
	
	@Inject
	private HostProvider hostProvider;

	private LoadingDelegate delegate;

	private int numServicesUpdating = 0;

	private Handler uiHandler;
	
	private String surveyService; 
	private String contentService;
	private String sponsorWebService;
	private String eventServiceName;

	private DatabaseService database;

	private String filesDirectory;

	public void reset() {
		numServicesUpdating = 0;
		callableSvc.resetContentSyncer();
	}

	public void setServiceToTableMap(ServiceToTableMap map) {
		serviceToTableMap = map;
	}

	/**
	 * Sets the application domain.
	 * 
	 * @param appDomainString
	 */
	public void setAppDomainString(String appDomainString) {
		this.appDomainString = appDomainString;
	}
	
	/**
	 * Gets the application domain string.
	 * @return
	 */
	public String getAppDomainString() {
		return this.appDomainString;
	}

	public SyncCallableService getCallableService() {
		return callableSvc;
	}

	public void setFilesDirectory(String dir) {
		filesDirectory = dir;
	}

	public String getFilesDirectory() {
		return filesDirectory;
	}

	/**
	 * Sets up the database and starts syncing content using the default host
	 * and application domain.
	 * 
	 * @param delegate
	 * 
	 * */
	public boolean launchWebServices(LoadingDelegate delegate) {
		return launchWebServices(null, null, delegate, null);
	}

	public boolean launchWebServices(LoadingDelegate delegate, Handler handler) {
		return launchWebServices(null, null, delegate, handler);
	}
	
	public void calculateEventValues(int defaultPastDaysToSync, int defaultFutureDaysToSync)
	{
		totalFutureDaysToSync = defaultFutureDaysToSync;
		totalPastDaysToSync = defaultPastDaysToSync;
		
		// get the current date, converted into GMT
		GregorianCalendar gc = new GregorianCalendar();
		long gmtOffset = gc.get(Calendar.ZONE_OFFSET);
		// Adds the zone offset so the GMT-formatted date strings below show the local calendar
		// day; daylight saving offset is not included.
		long now = new Date().getTime() + gmtOffset;
		
		long maxCachedDateMilliseconds;
		long maxDateRequested = now;
		maxCachedDateMilliseconds = getEventService().getMaxDate();
	
		// if we have cached dates, find how many days lie between now and the
		// end of the cached range
		if (maxCachedDateMilliseconds > 0)
		{
			// Days from now to the end of the cached range, counting both ends; a cache ending 2.5
			// days ahead gives 2 + 1 = 3.
			numCachedDaysToSync = ((maxCachedDateMilliseconds - maxDateRequested) / MILLISECONDS_IN_DAY) + 1;
		}
		else
		{
			// otherwise there is nothing cached
			numCachedDaysToSync = 0;
			maxCachedDateMilliseconds = maxDateRequested;
		}
		//if we have a negative value for num days in future after the previous check. just reset it to zero.
		if (numCachedDaysToSync < 0)
		{
			numCachedDaysToSync = 0;
		}

		//if the total number of days to sync in the future is less than or equal to the number that we have
		//then there is nothing to do
		if (numCachedDaysToSync >= totalFutureDaysToSync)
		{
			numUncachedDaysToSync = 0;
		}
		else 
		{
			// one extra day is added on top of the remaining future days
			numUncachedDaysToSync =  (totalFutureDaysToSync - numCachedDaysToSync) + 1;
		}
		
		// add the days in the past to the range that is synced
		if (totalPastDaysToSync > 0)
		{
			// When a cache exists the past days widen the cached request, so its start date moves
			// back; otherwise they widen the uncached request, so its start date moves back
			// instead.
			if (numCachedDaysToSync > 0)
			{
				// make some room for the new dates in our cached event ranges, so we know how many extra events we need to get
				numCachedDaysToSync += totalPastDaysToSync;
				
				// now find our start date.
				now = now - ((long) totalPastDaysToSync * MILLISECONDS_IN_DAY);
				
			}
			else 
			{
				// pad the uncached days with the days in the past
				numUncachedDaysToSync += totalPastDaysToSync;
				
				// move the max date back, keeping the start date where it is.
				maxCachedDateMilliseconds = Math.max(maxCachedDateMilliseconds, now) - ((long) totalPastDaysToSync * MILLISECONDS_IN_DAY);
			}
		}
		
		// get the formatted date for the syncronizer. (This is so we're only creating the string once).
		SimpleDateFormat df = new SimpleDateFormat("M/d/yyyy");
		// dates are always formatted as GMT
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		minEventDateString = df.format(new Date(now));
		// if our max is greater than our now date, or past days pad the uncached range, then spit out dates, else when we're just caching the same day
		// the strings should be the same
		if (maxCachedDateMilliseconds > now || (totalPastDaysToSync > 0 && numCachedDaysToSync == 0))
		{
			maxEventDateString = df.format(new Date(maxCachedDateMilliseconds));
		}
		else 
		{
			maxEventDateString = minEventDateString;
		}
	}
	/**
	 * Sets up the database and starts syncing content from the given host
	 * and application domain.
	 * 
	 * @param hostName
	 * @param appDomain
	 * */
	public boolean launchWebServices(String hostName, String appDomain, LoadingDelegate delegate)
	{
		return launchWebServices(hostName, appDomain, delegate, null);
	}

	/**
	 * Sets up the database and starts syncing content from the given host
	 * and application domain. Progress updates are posted to the handler if
	 * one is given.
	 * 
	 * @param hostName
	 * @param appDomain
	 * */
	public boolean launchWebServices(String hostName, String appDomain, LoadingDelegate delegate, Handler handler) {
		boolean servicesLaunched = true;
		
		this.delegate = delegate;
		uiHandler = handler;
		loadDatabase();
		setLocalFilesDirectory();
		setupContentSyncer();
		setContentStrings();
		// Must run after setContentStrings and before the tables are fetched, because
		// addServiceToSync passes minEventDateString and numCachedDaysToSync to the event
		// services.
		calculateEventValues();
		
		Map<String, TableRevision> tablesToUpdate = null;
		try {
			if (appDomain == null && hostName == null) {
				tablesToUpdate = getTablesToUpdate();
			} else {
				tablesToUpdate = getTablesToUpdate(hostName, appDomain);
			}
		} catch (ConnectTimeoutException e) {
			Log.d(this.TAG, "Catching timeout on getTablesToUpdate", e);
			Factory.getConnectionMode().handleTimeout();
		}

		// Null means the revision check failed or timed out; nothing is queued and false is
		// returned.
		if (tablesToUpdate == null) {
			Log.d(this.TAG, "tables to update is null. there was a problem");
			servicesLaunched = false;
		} else {
			for (String tableName : tablesToUpdate.keySet()) {
				// Only services the syncer accepted are counted, so the progress maximum matches
				// the callables that will report back.
				boolean success = addServiceToSync(tableName, tablesToUpdate.get(tableName).getRevisionNumber());

				if (success) {
					incrementServiceCount();
				}
			}

			// The future range is fetched only when part of it is not yet cached.
			if(totalFutureDaysToSync > 0 && numUncachedDaysToSync > 0){
				addFutureEventService();
			}

			addGeoLocationServices();			
			// The delete callable is queued after every download service.
			callableSvc.addCallable(callableSvc.getDeleteEventsCallable(this, totalPastDaysToSync));
			
			callableSvc.setDatabase(database);
			// Database must be handed over before startSync, which begins running the queued
			// callables.
			callableSvc.startSync(this);
		}

		return servicesLaunched;
	}


	/**
	 * Add a service to be run in a background thread for content download
	 * 
	 * @param tableName
	 *            The table name for the service. This is used as the
	 *            identifier.
	 * @param revisionNumber
	 *            Revision number to download
	 */
	public boolean addServiceToSync(String tableName, int revisionNumber) {

		// Order matters: "nonevent" tables are checked first, and plain "event" before other
		// "event" prefixes, so each name reaches exactly one service.
		if (tableName.startsWith("nonevent"))
		{
			return callableSvc.addServiceToSync(eventServiceName, tableName, revisionNumber);
		}
		else if (tableName.equals("event"))
		{
			return callableSvc.addServiceToSync(contentService, tableName, revisionNumber, minEventDateString, numCachedDaysToSync);
		}
		else if (tableName.startsWith("event") && !tableName.equals("event"))
		{
			return callableSvc.addServiceToSync(eventServiceName, tableName, revisionNumber, minEventDateString, numCachedDaysToSync);
		}
		else if (tableName.startsWith("survey"))
		{
			return callableSvc.addServiceToSync(surveyService, tableName, revisionNumber);
		}
		else if (tableName.contains("sponsor"))
			return callableSvc.addServiceToSync(sponsorWebService, tableName,revisionNumber);
		else
			return callableSvc.addServiceToSync(contentService, tableName,revisionNumber);
	}

	public abstract void setupContentSyncer();

	public abstract void setContentStrings();

	public abstract void setLocalFilesDirectory();

	public abstract void calculateEventValues();

	public abstract void loadDatabase();

	/**
	 * Returns a list of tables that which revision numbers are greater than our
	 * local databases
	 * 
	 * @throws ConnectTimeoutException
	 */
	public Map<String, TableRevision> getTablesToUpdate() throws ConnectTimeoutException {
		return getTablesToUpdate(null, null);
	}

	/**
	 * This method checks maxrevisions on the server against what we have locally and returns a
	 * list of tables that we need to sync
	 * 
	 * @throws ConnectTimeoutException
	 */
	public Map<String, TableRevision> getTablesToUpdate(String hostName, String appDomain)
			throws ConnectTimeoutException {
		// The result is keyed by service name from the startup map, not by server table name.
		Map<String, TableRevision> tablesToUpdate = new HashMap<String, TableRevision>();
		List<TableRevision> revisions;

		try {
			if (appDomain == null)
				revisions = getRevisionNumbersFromServer();
			else
				revisions = getRevisionNumbersFromServer(hostName, appDomain);

		} catch (RuntimeException e) {
			Log.e(this.TAG, "Error getting server revisions.", e);
			revisions = null;
		}

		if (revisions == null) {
			Log.d(this.TAG, "there was a problem. server revisions is null");
			if (delegate != null)
			{
				delegate.handleError();
			}
			tablesToUpdate = null;
		} else {
			// initially fill the map with everything from the server.
			Map<String, String> startupMap = serviceToTableMap.getStartupMap();
			
			for (TableRevision revision : revisions) {
				String serviceName = startupMap.get(revision.getTableName());
				// if the server gave us a table to update that doesn't have
				// an appropriate service, we won't try to sync the data
				if (serviceName != null) {
					tablesToUpdate.put(serviceName, revision);
				}
			}
			
			
			// The delegate can report an error from the background database load; a null result
			// then stops the launch.
			if (delegate != null && delegate.hadError()) {
				return null;
			} else {
				
				// wait for the database to be loaded
				while (database == null)
				{
					try {
						Thread.sleep(100);
						if (this.delegate.hadError()) {
							return null;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}	
				}
				
				database.waitForDatabaseReady();
				Map<String, TableRevision> myRevisions = getMaxRevisionsFromDb();

				try {
					database.lock();

					for (TableRevision revision : revisions) {
						String tableName = revision.getTableName();
						TableRevision myRevValue = myRevisions.get(tableName);

						
						// Tables whose local revision is equal to or newer than the server's
						// are dropped; a table with no local row counts as revision 0.
						if ((myRevValue != null ? myRevValue.getRevisionNumber() : 0) >= revision.getRevisionNumber()) {
							tablesToUpdate.remove(serviceToTableMap.getStartupMap().get(tableName));
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "error retrieving maxRevisions from database");
					e.printStackTrace();
				}
				finally{
					database.unlock();
				}
			}
		}

		return tablesToUpdate;
	}

	/**
	 * Gets the table revisions from the default host and application domain.
	 * 
	 * @return A list of TableRevision objects
	 * @throws ConnectTimeoutException 
	 */
	public List<TableRevision> getRevisionNumbersFromServer() throws ConnectTimeoutException {
		String appDomain = AppDomain.getAppDomainID();
		String hostName = hostProvider.getDataServiceUrl();

		return getRevisionNumbersFromServer(hostName, appDomain);
	}

	public List<TableRevision> getRevisionNumbersFromServer(String hostName, String appDomain) throws ConnectTimeoutException {
		Log.d(TAG, "host name: " + hostName + " appDomain:" + appDomain);

		List<TableRevision> revisions = new ArrayList<TableRevision>();
		String url = hostName + "eventservice.svc/maxrevisions/app/" + appDomain;
		Log.d(TAG, "url is " + url);
		HttpAmpService httpService = new HttpAmpService(url);
		JsonReader reader = httpService.getReaderWithTimeout();
		Type type = new TypeToken<Collection<MaxRevisionTO>>() {
		}.getType();
		GsonBuilder gb = new GsonBuilder();
		// The server's JSON uses upper camel case field names.
		gb.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
		Gson gson = gb.create();
		Collection<MaxRevisionTO> maxRevisions = gson.fromJson(reader, type);

		for (MaxRevisionTO revPair : maxRevisions) {
			// Table names are lowercased to match the lowercase keys read from MaxRevisionNumbers.
			revisions.add(new TableRevision(revPair.getKey().toLowerCase(), revPair.getValue()));
		}
		Log.d(TAG, "revisions has " + revisions.size() + " values");
		return revisions;
	}

	/**
	 * Increments the number of services being synced.
	 */
	public void incrementServiceCount() {
		numServicesUpdating++;
	}

	/**
	 * sets up downloading of future events
	 */
	private void addFutureEventService() {
		callableSvc.addServiceToSync(contentService, "Event", 0, maxEventDateString, numUncachedDaysToSync);
		callableSvc.addServiceToSync(eventServiceName, "EventItem", 0, maxEventDateString, numUncachedDaysToSync);
		callableSvc.addServiceToSync(eventServiceName, "EventItemKeywords", 0, maxEventDateString, numUncachedDaysToSync);
		callableSvc.addServiceToSync(eventServiceName, "EventItemlocation", 0, maxEventDateString, numUncachedDaysToSync);
		callableSvc.addServiceToSync(eventServiceName, "eventitemrelationships", 0, maxEventDateString, numUncachedDaysToSync);
		callableSvc.addServiceToSync(eventServiceName, "EventItemExtraProperties", 0, maxEventDateString, numUncachedDaysToSync);
		
		// Must stay equal to the number of addServiceToSync calls above, or progress never reaches
		// its maximum.
		numServicesUpdating += 6;
	}

	public abstract void addGeoLocationServices();

	public abstract EventService getEventService();

	public void setDatabase(DatabaseService db){
		this.database = db;
	}
	
	public DatabaseService getDatabase(){
		return this.database;
	}
	
	public String getSurveyService() {
		return surveyService;
	}

	public String getContentService() {
		return contentService;
	}

	public String getSponsorWebService() {
		return sponsorWebService;
	}

	public String getEventServiceName() {
		return eventServiceName;
	}

	public void setContentStrings(String host, String appDomain) {
		surveyService = host + "Survey.svc/app/" + appDomain;
		contentService = host + "Content.svc/app/" + appDomain;
		sponsorWebService = host + "SponsorService.svc/app/" + appDomain;
		eventServiceName = host + "EventService.svc/app/" + appDomain;
	}

	@Override
	public void updateProgress(final int callablesRemaining) {
		// if we have the given handler, run the update there.
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					handleUpdate(callablesRemaining);
				}
			});
			// otherwise just do it on this thread
		} else {
			handleUpdate(callablesRemaining);
		}
	}

	/**
	 * Synchronized because updates may arrive on the handler thread or the calling thread;
	 * progress is services done out of numServicesUpdating.
	 */
	private synchronized void handleUpdate(int callablesRemaining) {
		int progress = numServicesUpdating - callablesRemaining;
		int max = numServicesUpdating;
		delegate.updateWebservice(progress, max);

		// Zero remaining callables is taken as the signal that loading is finished.
		if (callablesRemaining == 0) {
			delegate.finishedLoading();
		}
	}
	
	/**
	 * Returns the max revisions from the apps database.
	 * @return
	 */
	public abstract Map<String, TableRevision> getMaxRevisionsFromDb();

	
	public LoadingDelegate getDelegate()
	{
		return this.delegate;
	}
}
