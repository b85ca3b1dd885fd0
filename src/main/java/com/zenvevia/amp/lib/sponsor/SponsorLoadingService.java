/*
 * Refreshes the local sponsor tables from the sponsor web service and then tells the app to reload
 * its ads. launchSponsorshipSync builds the service URL from the data host and app domain id,
 * queues one sync per table in the service-to-table map, empties those tables under the database
 * lock and starts the sync with this object as delegate. When the sync reports progress 0,
 * SponsorService is marked for reinitialization and the optional listener is notified.
 */
package com.zenvevia.amp.lib.sponsor;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.ServiceToTableMap;
import com.zenvevia.amp.lib.SyncCallableService;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.google.inject.Inject;

import java.util.Map;

/*
 * Loads sponsorship data from the sponsor web service into the local sponsor tables.
 */
public class SponsorLoadingService implements
        SyncCallableService.CallableDelegate {
    /**
     * Constants
     */

    private static final String TAG = "SponsorLoadingService";
    
    private Map<String, String> sponsorMap;

    private DatabaseService database;

    @Inject
    private SyncCallableService callableSvc;

    @Inject
    private SponsorService sponsorService;
    
    @Inject
    private ServiceToTableMap serviceToTableMap;
    
    @Inject
    private HostProvider hostProvider;
    
    private SponsorsLoadedListener listener;

    /**
     * Wipes the tables before startSync, so the local sponsor data stays empty until the queued
     * services refill it. Every map entry queues the same URL paired with its table name; the key
     * is used only to walk the map, and the trailing 0 is passed to addServiceToSync unchanged.
     */
    public void launchSponsorshipSync(SponsorsLoadedListener listener) {

        this.database = Factory.getMainDatabase();
        
        this.listener = listener;
        
        String sponsorWebService = this.hostProvider.getDataServiceUrl() + "SponsorService.svc/app/" + AppDomain.getAppDomainID();
        
        this.sponsorMap = this.serviceToTableMap.getSponsorMap();
        
        for (String key : this.sponsorMap.keySet())
            this.callableSvc.addServiceToSync(sponsorWebService, this.sponsorMap.get(key), 0);
        
        deleteSponsorData();

        this.callableSvc.startSync(this);
    }
    
    /**
     * Clears every table named in the map's values while holding the database lock; finally
     * releases the lock even if a delete throws.
     */
    private void deleteSponsorData() {
        try {
            this.database.lock();
            
            for (String table : this.sponsorMap.values()) {
                this.database.deleteAll(table);
            }
        } 
        finally {
            this.database.unlock();
        }
    }

    /**
     * Only a report with timesCalled equal to 0 triggers the reload; any other value is ignored.
     */
    @Override
    public void updateProgress(int timesCalled) {
        if (timesCalled == 0) 
            updateSponsorData();     
    }

    /**
     * setReinitialize only clears SponsorService's initialized flag, so the new rows are read on
     * the next checkSponsorBarAndShow; a null listener is skipped.
     */
    private void updateSponsorData() {        
        // Reinitialize the sponsor data
        sponsorService.setReinitialize();
        
        if (this.listener != null)
            this.listener.onSponsorsLoaded();
        
    }
    
    public interface SponsorsLoadedListener {
        public void onSponsorsLoaded();
    }

}
