/*
 * Queues every service-to-table pair from the post-startup map with SyncCallableService, then
 * starts the sync with itself as the progress delegate.
 */
package com.zenvevia.amp.lib;

import com.google.inject.Inject;

import java.util.Map;

public class PostLoadingService implements SyncCallableService.CallableDelegate {

	@Inject private SyncCallableService callableSvc;
	@Inject private ServiceToTableMap serviceToTableMap;

    public void launchPostLoadingService() {
    	Map<String, String> postLoadingService = serviceToTableMap.getPostStartupMap();
    	for(String key : postLoadingService.keySet())
		{   
    		addServiceToSync(key, postLoadingService.get(key));
		}	
		// Runs after the loop, so the sync starts with every pair already queued.
		callableSvc.startSync(this);
    }

    public void addServiceToSync(String svc, String table) {
        addServiceToSync("", table, 0);
    }

    public void addServiceToSync(String fullSvc, String table, int revision) {
        callableSvc.addServiceToSync(fullSvc, table, revision);
    }

	@Override
	public void updateProgress(int numberLeft) {
		
	}
}
