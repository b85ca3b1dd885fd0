/*
 * Runs a batch of content-sync jobs on a four-thread pool and tracks when the batch ends. Callers
 * queue jobs through addServiceToSync or addCallable; a service/table pair is turned into a job
 * with a fixed table name and URL template. Callers may then call setDatabase, and finally call
 * startSync with a delegate. Each job calls the injected contentSyncer, removes itself from the
 * shared Vector and reports the number of jobs left to the delegate; the job that empties the
 * Vector shuts the pool down and ends the database hold taken in startSync. The job classes are
 * inner, non-static classes so they can reach contentSyncer, delegate and this shared state.
 */
package com.zenvevia.amp.lib;

import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.sync.AbstractContentSyncer;
import com.google.inject.Inject;

import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SyncCallableService
{
	private static final Logger logger = Logger.getLogger(SyncCallableService.class.getName());
	private Vector<StartupCallable> startupCallables;
	@Inject private AbstractContentSyncer contentSyncer;
	private CallableDelegate delegate;
	private ExecutorService executorSvc;
	private DatabaseService database;

	/**
	 * Also replaces the Vector, so it must not run while a batch is in flight: finishing jobs
	 * would then be removed from, and counted against, the new list.
	 */
	public void resetContentSyncer()
	{
		contentSyncer.reset();
		
		startupCallables = new Vector<StartupCallable>();
	}
	
	/**
	 * Returns false when the table name is unknown, because getCallableForTableName then gives
	 * null and addCallable rejects it.
	 */
	public boolean addServiceToSync(String service, String table, int revision){
		SyncWebServiceCallable toAdd = getCallableForTableName(service, table, revision);
		return this.addCallable(toAdd);
	}
	
	/**
	 * Also returns false when numDaysToRetrieve is 0 or negative, since the dated builder returns
	 * null for that.
	 */
	public boolean addServiceToSync(String service, String table, int revision, String start, long numDaysToRetrieve){
		SyncWebServiceCallable toAdd = getCallableForTableName(service, table, revision, start, numDaysToRetrieve);
		return this.addCallable(toAdd);
	}
	
	/**
	 * Creates the Vector lazily, so jobs can be queued without resetContentSyncer having been
	 * called first.
	 */
	public boolean addCallable(StartupCallable toAdd) {
		boolean toRet = false;
		if(startupCallables==null)
			startupCallables = new Vector<StartupCallable>();
		if(toAdd != null) {
			startupCallables.add(toAdd);
			toRet = true;
		}
		return toRet;
	}

	public void setDatabase(DatabaseService database) {
		this.database = database;
	}

	/**
	 * The delegate is stored before any job is submitted because every finishing job calls it;
	 * each call creates a new pool.
	 */
	public void startSync(CallableDelegate del)
	{
		delegate = del;

		executorSvc = Executors.newFixedThreadPool(4);

		// A database set by the caller is used as is; otherwise the main database is fetched here.
		// Either one is held open by this method until the last job ends.
		if(database == null)
		{
			database = Factory.getMainDatabase();
		}
		database.holdOpen();
		
		// Jobs are submitted from a copy: finishing jobs remove themselves from the Vector while
		// the rest are still being submitted.
		synchronized (this)
		{	
			if(startupCallables!=null){
				for(StartupCallable job : new Vector<StartupCallable>(startupCallables))
				{
					executorSvc.submit(job);
				}
			}
		}
	}

	/**
	 * Matches table case-insensitively and chooses the table name, a path whose %d placeholder is
	 * left unfilled here, and the id and revision field names. For example, service "base" with
	 * table "location" gives table "Location", path "base/locations/since/%d", id "Id" and
	 * revision "Revision". Unknown tables are logged and yield null, and paged stays false for
	 * every table.
	 */
	public SyncWebServiceCallable getCallableForTableName(String service, String table, int revision)
	{
		String tableName = null;
		String serviceName = null;
		String revisionName = "Revision";
		String idName = "Id";
		boolean paged = false;
		if (table.equalsIgnoreCase("appdomainsettings"))
		{
			tableName = "AppDomainSettings";
			serviceName = service+"/appdomainsettings/since/%d";
		}
		else if (table.equalsIgnoreCase("image"))
		{
			tableName = "Image";
			serviceName = service+"/images/since/%d";
		}
		else if (table.equalsIgnoreCase("keywords"))
		{
			tableName = "Keywords";
			serviceName = service+"/keywords/since/%d";
		}
		else if (table.equalsIgnoreCase("location"))
		{
			tableName = "Location";
			serviceName = service+"/locations/since/%d";
		}
		else if (table.equalsIgnoreCase("lookup"))
		{
			tableName = "Lookup";
			serviceName = service+"/locationlookup/since/%d";
		}
		else if (table.equalsIgnoreCase("noneventitems"))
		{
			tableName = "Item";
			serviceName = service+"/noneventitems/since/%d";
		}
		else if (table.equalsIgnoreCase("noneventitemextraproperties"))
		{
			tableName = "ItemExtraProperties";
			serviceName = service+"/noneventitemextraproperties/since/%d";
		}
		else if (table.equalsIgnoreCase("noneventitemlocation"))
		{
			tableName = "ItemLocation";
			serviceName = service+"/noneventitemlocations/since/%d";
			// This service uses RevisionNumber instead of Revision as its revision field name.
			revisionName = "RevisionNumber";
		}
		else if (table.equalsIgnoreCase("noneventitemkeywords"))
		{
			tableName = "ItemKeywords";
			serviceName = service+"/noneventitemkeywords/since/%d";
			// This service uses ID instead of Id as its id field name.
			idName = "ID";
		}
		else if (table.equalsIgnoreCase("noneventitemrelationships"))
		{
			tableName = "ItemSubItem";
			serviceName = service+"/noneventitemrelationships/since/%d";
		}
		
		else if (table.equalsIgnoreCase("surveyanswer"))
		{
			tableName = "SurveyAnswer";
			serviceName = service+"/surveys/answers/since/%d";
		}
		else if (table.equalsIgnoreCase("surveyquestion"))
		{
			tableName = "SurveyQuestion";
			serviceName = service+"/surveys/questions/since/%d";
		}
		
		else if (table.equalsIgnoreCase("sponsor"))
		{
			tableName = "Sponsor";
			serviceName = service+"/sponsors/alltypes/androiddevice/since/%d";
		}
		else if (table.equalsIgnoreCase("sponsororder"))
		{
			tableName = "SponsorOrder";
			serviceName = service+"/sponsororder/androiddevice/since/%d";
		}
		else if (table.equalsIgnoreCase("staticsponsor"))
		{
			tableName = "StaticSponsor";
			serviceName = service+"/sponsoritemsubitem/androiddevice/since/%d";
		}
		 
		else
		{
			logger.log(Level.SEVERE, "Could not find table to sync: " + table);
		}
		
		return tableName != null && serviceName != null ? new SyncWebServiceCallable(tableName, serviceName, idName, revisionName, revision, paged) : null;
	}
	
	/**
	 * Builds the same kind of job for the six event tables, with a date window appended as query
	 * parameters after the %d placeholder; startDate "S", 7 days and table "event" give
	 * "base/events/since/%d?startDate=S&numDays=7". startDate is inserted as given, and a window
	 * of 0 days or fewer returns null without logging.
	 */
	public SyncWebServiceCallable getCallableForTableName(String service, String table, int revision, String startDate, long numDaysToRetrieve){
		if(numDaysToRetrieve<=0)
			return null;
		else {
			String eventsSinceRevisionURL = "/since/%d?startDate="+startDate
	+"&numDays="+numDaysToRetrieve;
	
			String tableName = null;
			String serviceName = null;
			String revisionName = "Revision";
			String idName = "Id";
			boolean paged = false;
			if (table.equalsIgnoreCase("event"))
			{
				tableName = "Event";
				serviceName = service+"/events"+eventsSinceRevisionURL;
			}
			else if (table.equalsIgnoreCase("eventitem"))
			{
				tableName = "Item";
				serviceName = service+"/eventitems"+eventsSinceRevisionURL;
			}
			else if (table.equalsIgnoreCase("eventitemkeywords"))
			{
				tableName = "ItemKeywords";
				serviceName = service+"/eventitemkeywords"+eventsSinceRevisionURL;
			}
			else if (table.equalsIgnoreCase("eventitemlocation"))
			{
				tableName = "Itemlocation";
				serviceName = service+"/eventitemlocations"+eventsSinceRevisionURL;
				revisionName = "RevisionNumber";
			}
			else if (table.equalsIgnoreCase("eventitemrelationships"))
			{
				tableName = "ItemSubitem";
				serviceName = service+"/eventitemrelationships"+eventsSinceRevisionURL;
			}
			else if (table.equalsIgnoreCase("eventitemextraproperties"))
			{
				tableName = "ItemExtraProperties";
				serviceName = service+"/eventitemextraproperties"+eventsSinceRevisionURL;
			}
			else
			{
				logger.log(Level.SEVERE, "Could not find table to sync: " + table);
			}
			
			return tableName != null && serviceName != null ? new SyncWebServiceCallable(tableName, serviceName, idName, revisionName, revision, paged) : null;
		}
	}
	
	/**
	 * The returned job passes days to contentSyncer.handleOldEvents when it runs.
	 */
	public DeleteEventsCallable getDeleteEventsCallable(CallableDelegate del, int days)
	{
		return new DeleteEventsCallable(days);
	}
	
	public class SyncWebServiceCallable extends StartupCallable
	{
		private String tableName;
		private String service;
		private boolean paged;
		private String serviceIdName;
		private String serviceRevisionName;
		private int serverRevisionNumber;
		
		/**
		 * Builds a job with no revision field name; call() then uses the syncWebService overload
		 * that takes 0 in that position, and paging is off.
		 */
		public SyncWebServiceCallable(String tableName, String service, String serviceIdName, int serverRevisionNumber)
		{
			this(tableName, service, serviceIdName, null, serverRevisionNumber, false);
		}
		
		public SyncWebServiceCallable(String tableName, String service, String serviceIdName, String serviceRevisionName, int serverRevisionNumber, boolean paged)
		{
			this.tableName = tableName;
			this.service = service;
			this.serviceIdName = serviceIdName;
			this.serviceRevisionName = serviceRevisionName;
			this.serverRevisionNumber = serverRevisionNumber;
			this.paged = paged;
		}

		/**
		 * Throwable is caught and stored rather than rethrown so that onCallableFinished always
		 * runs; a job that skipped it would leave the Vector non-empty, so the pool would never
		 * shut down and the database hold would never end. Returns null as Callable<Void>
		 * requires.
		 */
		@Override
		public Void call() throws Exception
		{
			try
			{
				logger.log(Level.CONFIG, "begin execution of SyncWebServiceCallable. tableName=" + tableName);
				if(serviceRevisionName == null)
					contentSyncer.syncWebService(tableName, service, serviceIdName, 0, serverRevisionNumber, paged);
				else
					contentSyncer.syncWebService(tableName, service, serviceIdName, serviceRevisionName, serverRevisionNumber, paged);
				
				logger.log(Level.CONFIG, "finish execution of SyncWebServiceCallable. tableName=" + tableName);
			}
			catch (Throwable tr)
			{
				logger.log(Level.SEVERE, "SyncWebServiceCallable threw an exception." + "tableName=" + tableName, tr);
				this.setThrowable(tr);
			}
			onCallableFinished(this);
			
			return null;
		}

		public void logException()
		{
		}
		
		public String getDescription()
		{
			return "Table:" + tableName + " service:" + service;
		}
	}

	public class DeleteEventsCallable extends StartupCallable
	{
		private int daysToCache;
		
		public DeleteEventsCallable(int days)
		{
			daysToCache = days;
		}

		/**
		 * Uses the same catch-and-finish pattern as SyncWebServiceCallable.call, so a failed
		 * delete still counts as a finished job.
		 */
		@Override
		public Void call() throws Exception
		{
			try
			{
				contentSyncer.handleOldEvents(daysToCache);
			}
			catch (Throwable tr)
			{
				logger.log(Level.SEVERE, "SyncWebServiceCallable threw an exception.", tr);
				this.setThrowable(tr);
			}
			onCallableFinished(this);
			
			return null;
		}

		public void logException()
		{
		}
		
		public String getDescription()
		{
			return "delete events";
		}
	}

	/**
	 * Synchronized on this service, the same lock startSync holds while submitting, so a job that
	 * finishes early waits here until every job is submitted and the Vector cannot empty midway.
	 * The delegate runs on a pool thread with the remaining count; three queued jobs report 2, 1
	 * and then 0. At 0 the pool is stopped and the database hold from startSync ends.
	 */
	private synchronized void onCallableFinished(StartupCallable sc)
	{
		startupCallables.remove(sc);
		
		delegate.updateProgress(startupCallables.size());

		if(sc.getThrowable() != null)
			sc.logException();

		if(startupCallables.isEmpty())
		{
			executorSvc.shutdownNow();
			database.finishHoldOpen();
		}
	}

	/**
	 * Receives the number of jobs still queued after each one finishes; 0 means the batch is done.
	 */
	public interface CallableDelegate
	{
		public void updateProgress(int numJobsLeft);
	}

	/**
	 * Base for queued jobs: a failure is kept in throwable, and onCallableFinished calls
	 * logException when it is set.
	 */
	public abstract class StartupCallable implements Callable<Void>
	{
		private Throwable throwable;

		public Throwable getThrowable()
		{
			return throwable;
		}

		public void setThrowable(Throwable throwable)
		{
			this.throwable = throwable;
		}

		public CallableDelegate getDelegate()
		{
			return delegate;
		}
		
		public abstract void logException();
		public abstract String getDescription();
	}
	

}
