package com.zenvevia.amp.lib.sync;

import android.content.ContentValues;
import android.util.Log;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.ServiceToTableMap;
import com.zenvevia.amp.lib.TableToServiceNameMap;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.transfer.AbstractResponseTO;
import com.zenvevia.amp.lib.transfer.AppDomainSettingsResponseTO;
import com.zenvevia.amp.lib.transfer.EventResponseTO;
import com.zenvevia.amp.lib.transfer.ImageResponseTO;
import com.zenvevia.amp.lib.transfer.ItemExtraPropertyResponseTO;
import com.zenvevia.amp.lib.transfer.ItemKeywordResponseTO;
import com.zenvevia.amp.lib.transfer.ItemLocationResponseTO;
import com.zenvevia.amp.lib.transfer.ItemRelationshipResponseTO;
import com.zenvevia.amp.lib.transfer.ItemResponseTO;
import com.zenvevia.amp.lib.transfer.KeywordResponseTO;
import com.zenvevia.amp.lib.transfer.LocationResponseTO;
import com.zenvevia.amp.lib.transfer.LookupResponseTO;
import com.zenvevia.amp.lib.transfer.ObjectTO;
import com.zenvevia.amp.lib.transfer.SponsorOrderResponseTO;
import com.zenvevia.amp.lib.transfer.SponsorResponseTO;
import com.zenvevia.amp.lib.transfer.StaticSponsorResponseTO;
import com.zenvevia.amp.lib.transfer.SurveyAnswerResponseTO;
import com.zenvevia.amp.lib.transfer.SurveyQuestionResponseTO;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.google.inject.Inject;

import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Pulls table changes from revision-based web services into the local database, page by page, and
 * records the server revision when done. Subclasses supply the database, the revision bookkeeping
 * and the upload of user data.
 */
public abstract class AbstractContentSyncer {
  protected @Inject
  ServiceToTableMap serviceToTableMap;
  private static final Logger logger = Logger.getLogger(AbstractContentSyncer.class.getName());

  /*
   * Result sets are paged when used to update the database. This is a default, business rules can override.
   */
  private static final int DEFAULT_NUM_ITEMS = 200;
  /**
   * Not used in the shown code. Paging uses numItems, or DEFAULT_NUM_ITEMS when that is 0.
   */
  private static final int PRX_NUM_ITEMS = 128;
  public static final int SERVICE_TYPE_NORMAL = 0;
  public static final int SERVICE_TYPE_NONEVENT = 1;
  public static final int SERVICE_TYPE_EVENT = 2;
  public static boolean moreResults;
  private static final String TAG = "AbstractContentSyncer";

  public AbstractContentSyncer() {
    // Runs from the constructor, so subclass fields are not initialised yet when setupDatabase
    // executes.
    setupDatabase();
  }
  
  /**
   * Re-sets the database by calling setupDatabase again.
   */
  public void reset() {
	  Log.d(TAG, "RESET");
	  setupDatabase();
	  Log.d(TAG, "done reset");
  }

  private int numItems;
  private DatabaseService database;
  private Gson myGsonParser;

  /**
   * Set up your database here. This method is called when the class is created.
   */
  public abstract void setupDatabase();

  public void setDatabase(DatabaseService database) {
    this.database = database;
  }

  public DatabaseService getDatabase() {
    return this.database;
  }

  public void setNumItems(int numItems) {
    this.numItems = numItems;
  }

  public int getNumItems() {
    return this.numItems;
  }

  public void setServiceToTableMap(ServiceToTableMap map) {
    this.serviceToTableMap = map;
  }

  public int getServiceType(String tableName, String service) {
    // "/nonevent" is checked first because it also contains "/event". With the order swapped,
    // nonevent services would be classed as event ones.
    if (service.contains("/nonevent")) {
      return SERVICE_TYPE_NONEVENT;
    }
    else if (service.contains("/event")) {
      return SERVICE_TYPE_EVENT;
    }
    else {
      return SERVICE_TYPE_NORMAL;
    }
  }

  /**
   * Syncs a table from a web service, starting from the locally stored revision number.
   * 
   * @param tableName
   * @param service
   * @param serviceIdName
   * @param serviceRevisionName
   * @param serverRevisionNumber
   * @param paged
   */
  public void syncWebService(String tableName, String service, String serviceIdName, String serviceRevisionName, int serverRevisionNumber,
      boolean paged) {
    int serviceType = getServiceType(tableName, service);
    
    // if the server revision number came in as 0 it means that they want all the records,
    // so we pass in 0 to the service call as the local revision number. otherwise, we pass in the local revision number.
    if (serverRevisionNumber == 0) {
      // Revision 0 asks the service for all records.
      syncWebService(tableName, service, serviceIdName, serverRevisionNumber, serverRevisionNumber, paged);
    }
    else {
      int revNum = getMaxRevNumber(serviceRevisionName, tableName, serviceType);
      syncWebService(tableName, service, serviceIdName, revNum, serverRevisionNumber, paged);
    }
  }

  /**
   * Syncs a table from a web service starting at the given revision, optionally page by page.
   *
   * @param tableName
   * @param service
   * @param serviceIdName
   * @param revisionNumber
   * @param serverRevisionNumber
   * @param paged
   */
  public void syncWebService(String tableName, String service, String serviceIdName, int revisionNumber, int serverRevisionNumber, boolean paged) {
    int revisionNum = revisionNumber;
    int page = 0;
    boolean morePages = false;
    int maxRev = 0;
    int serviceType = getServiceType(tableName, service);
    // The service string is a format pattern filled with the start revision. For example, "x/%d"
    // with revision 15 becomes "x/15".
    String baseServiceUrl = String.format(service, new Object[] { revisionNum });
    StringBuilder serviceUrl;
    AbstractResponseTO response = null;

    logger.log(Level.CONFIG, new StringBuilder("Syncing ").append(tableName).append(" with service: ").append(baseServiceUrl).toString());
    Log.d(TAG, new StringBuilder("Syncing ").append(tableName).append(" with service: ").append(baseServiceUrl).append(" revision:")
            .append(revisionNum).toString());

    // paged response data set.
    if (numItems == 0) {
      numItems = DEFAULT_NUM_ITEMS;
    }

    do {
      serviceUrl = new StringBuilder(baseServiceUrl);
      if (paged) {
        // Paged urls add the page and page size. For example, page 2 of 200 appends "/2/200".
        serviceUrl.append('/').append(page).append('/').append(numItems);
      }

      logger.log(Level.CONFIG, new StringBuilder("url ").append(serviceUrl).toString());
      
      if(tableName.equalsIgnoreCase("Geocache") ||
          tableName.equalsIgnoreCase("ObjectiveMet") ||
          tableName.equalsIgnoreCase("ChallengeStatus"))
      {
        // These user data tables are pushed up before each page is pulled down, so local changes
        // are sent before server results overwrite rows.
        syncUserData(tableName);
      }

      HttpAmpService httpService = getHttpService(serviceUrl.toString(), tableName);

      JsonReader reader = null;
      try {
        reader = httpService.getReader();
      }
      catch (ConnectTimeoutException e) {
        Log.e(TAG, new StringBuilder("Problem with ").append(tableName).toString(), e);
      }
      catch (RuntimeException e) {
        Log.d(TAG, new StringBuilder("Problem with ").append(tableName).toString(), e);
      }

      // Get the generic response from the stream.
      response = getResponse(tableName, reader, serviceIdName, service);

      int syncCount = 0;

      boolean doDeletes = false;
      // Deletes run only on the first page, so a deleted list repeated on later pages is not
      // applied again.
      if (page == 0) {
        doDeletes = true;
      }

      if (response != null) {
        int max = handleResponse(response, tableName, doDeletes);

        if (max > maxRev) {
          maxRev = max;
        }

        syncCount = response.getAddedOrUpdated().size();
      }
      else {
        Log.d(TAG, new StringBuilder("response is null for table ").append(tableName).toString());
      }

      // an empty page ends the sync
      if (syncCount == 0) {
        morePages = false;
      }
      else {
        if (paged) {
          morePages = true;
          page++;
        }
      }
    }
    while (morePages);

    // update the status of the revisions for this web service once its last page came in, a full load
    // included; syncs that ask for all records with no server revision (date ranges, sponsors) record nothing
    if (response != null && serverRevisionNumber > 0) {
      String serviceName = TableToServiceNameMap.getServiceName(tableName, serviceType);
      updateMaxRevisionNumber(serviceName, serverRevisionNumber);
    }
  }

  /**
   * Called before pulling down results for user data tables, so local changes can be uploaded first.
   * 
   * @param tableName
   */
  public abstract void syncUserData(String tableName);

  /**
   * Handles old events for the given service type.
   */
  public abstract void handleOldEvents(int serviceType);

  public abstract void updateMaxRevisionNumber(String serviceName, int revisionNumber);

  public abstract int getMaxRevNumber(String serviceRevisionName, String tableName, int serviceType);

  public HttpAmpService getHttpService(String url, String tableName) {
    HttpAmpService httpService = new HttpAmpService(url);
    return httpService;
  }

  public AbstractResponseTO getResponse(String tableName, JsonReader reader, String serviceIdName, String service) {
    AbstractResponseTO response = null;
    // Table names are matched ignoring case. A table not listed here gives null, which the caller
    // logs, and that ends the sync.
    if (tableName.equalsIgnoreCase("Item")) {
      response = getGsonParser().fromJson(reader, ItemResponseTO.class);
    }
    else if (tableName.equalsIgnoreCase("ItemExtraProperties")) {
      response = getGsonParser().fromJson(reader, ItemExtraPropertyResponseTO.class);
    }
    else if (tableName.equalsIgnoreCase("Event")) {
      response = getGsonParser().fromJson(reader, EventResponseTO.class);
    }
    else if (tableName.equalsIgnoreCase("AppDomainSettings")) {
      response = getGsonParser().fromJson(reader, AppDomainSettingsResponseTO.class);
    }
    else if (tableName.equalsIgnoreCase("Image")) {
      response = getGsonParser().fromJson(reader, ImageResponseTO.class);
    }
    else if (tableName.equalsIgnoreCase("ItemKeywords")) {
      response = getGsonParser().fromJson(reader, ItemKeywordResponseTO.class);
    }
    else if (tableName.equalsIgnoreCase("ItemLocation")) {
      response = getGsonParser().fromJson(reader, ItemLocationResponseTO.class);
    }
    else if (tableName.equalsIgnoreCase("ItemSubItem")) {
      response = getGsonParser().fromJson(reader, ItemRelationshipResponseTO.class);
    }
    else if (tableName.equalsIgnoreCase("Keywords")) {
      response = getGsonParser().fromJson(reader, KeywordResponseTO.class);
    }
    else if (tableName.equalsIgnoreCase("Location")) {
      response = getGsonParser().fromJson(reader, LocationResponseTO.class);
    }
    else if (tableName.equalsIgnoreCase("SurveyAnswer")) {
      response = getGsonParser().fromJson(reader, SurveyAnswerResponseTO.class);
    }
    else if (tableName.equalsIgnoreCase("SurveyQuestion")) {
      response = getGsonParser().fromJson(reader, SurveyQuestionResponseTO.class);
    }
    else if (tableName.equalsIgnoreCase("Sponsor")) {
      response = getGsonParser().fromJson(reader, SponsorResponseTO.class);
    }
    else if (tableName.equalsIgnoreCase("SponsorOrder")) {
      response = getGsonParser().fromJson(reader, SponsorOrderResponseTO.class);
    }
    else if (tableName.equalsIgnoreCase("StaticSponsor")) {
      response = getGsonParser().fromJson(reader, StaticSponsorResponseTO.class);
    }
    else if (tableName.equalsIgnoreCase("Lookup")) {
      response = getGsonParser().fromJson(reader, LookupResponseTO.class);
    }

    return response;
  }

  /**
   * This handles the response from the data service. First, it loops through added or updated and then does deletes. The deletes are returned by the
   * web service response. If there is a change to this assumption the method will need to be overridden.
   * 
   * @param responseObj
   * @param tableName
   * @param doDeletes
   * @return max revision number
   */
  public int handleResponse(AbstractResponseTO responseObj, String tableName, boolean doDeletes) {
    logger.log(Level.CONFIG, new StringBuilder("handleResponse:").append(tableName).toString());
    int maxRevisionNumber = 0;

    if (responseObj == null) {
      throw new RuntimeException("responseObj is null.");
    }

    System.currentTimeMillis();

    List<?> addedOrUpdated = responseObj.getAddedOrUpdated();

    boolean isItemResponse = responseObj instanceof ItemResponseTO;
    boolean doFilePurge = false;

    try {
      // if we are handling the item table, we need to purge from the file cache
      if (isItemResponse) {
        doFilePurge = true;
      }
      // Locking before the transaction, and ending the transaction before unlocking in finally,
      // means a throw leaves no partial writes and no held lock.
      database.lock();
      database.beginTransaction();
      long lowestId = 0;
      for (int i = 0; i < addedOrUpdated.size(); i++) {
        ObjectTO item = (ObjectTO) addedOrUpdated.get(i);
        // Each row is canonicalized before its revision and content values are read.
        item.canonicalize();

        if (item.getRevision() > maxRevisionNumber) {
          maxRevisionNumber = item.getRevision();
        }

        ContentValues values = item.asContentValues();

        long result = database.insertOrUpdate(tableName, values);
        item.doExtraDbWork();
        // if successful and the item table was modified, delete any cached html file of the item
        if (result != lowestId && doFilePurge) {
          purgeFromFileCache(item.getId());
        }
      }

      if (doDeletes) {
        List<Integer> deleted = responseObj.getDeleted();
        // begin delete section.
        for (int i = 0; i < deleted.size(); i++) {
          int itemId = deleted.get(i);

          // The id is passed as a bound argument for the "_id=?" clause.
          database.delete(tableName, "_id=?", Integer.toString(itemId));
          if (doFilePurge) {
            purgeFromFileCache(itemId);
          }
        }
        Log.d(TAG, new StringBuilder(tableName).append(" completed ").append(addedOrUpdated.size()).append(" inserts/updates and ")
                .append(deleted.size()).append(" deletes").toString());
      }
      else {
        Log.d(TAG, new StringBuilder(tableName).append(" completed ").append(addedOrUpdated.size()).append(" inserts/updates and NOT doing deletes")
                .toString());
      }
      // end delete section.

      database.setTransactionSuccessful();

    }
    finally {
      database.endTransaction();
      database.unlock();
    }

    return maxRevisionNumber;
  }

  public Gson getGsonParser() {
    if (myGsonParser == null) {
      // Need to read the gson using a upper camel case.
      GsonBuilder builder = new GsonBuilder();
      // UPPER_CAMEL_CASE maps a field such as addedOrUpdated to the JSON key "AddedOrUpdated".
      builder.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
      myGsonParser = builder.create();
    }
    return myGsonParser;
  }

  // removes the cached html file of the given item, if there is one
  private void purgeFromFileCache(long itemId) {
    // Without an application context there is no files directory, so the purge is skipped.
    if (LibraryApplication.context != null) {
      String filesDirectory = LibraryApplication.context.getFilesDir().getAbsolutePath();
      String s = Long.toString(itemId);
      File file = new File(filesDirectory + "/" + s + ".html");
      boolean exists = file.exists();
      if (exists) {
        boolean success = file.delete();
        if (!success) {
          // Throwing here happens inside handleResponse's transaction, so the whole page is rolled
          // back instead of leaving a stale cached file for an updated item.
          throw new RuntimeException("failed to delete existing file in file cache. unable to continue.");
        }
      }
    }
  }
}
