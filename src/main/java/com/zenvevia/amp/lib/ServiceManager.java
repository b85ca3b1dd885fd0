/*
 * Starts SendLocationService on resume and stops it on pause, each only when the
 * SendLocationAtStartup app domain setting is true.
 */
package com.zenvevia.amp.lib;

import android.app.Activity;
import android.content.Intent;

import com.zenvevia.amp.lib.locations.SendLocationService;

public class ServiceManager {

	private static final String TAG = "ServiceManger";

	/**
	 * Intent from the last resume that started the service. pauseServices needs it to stop that
	 * same service and skips the stop while it is null.
	 */
	private Intent sendLocationService;

	public void startServices() {}
	public void stopServices() {}
	
	public void pauseServices(Activity activity) {
		if (LibraryApplication.getAppDomainSettingBoolean("SendLocationAtStartup", false) 
				&& sendLocationService != null) {
			activity.stopService(sendLocationService);
		}
	}
	
	public void resumeServices(Activity activity) {
    	if (LibraryApplication.getAppDomainSettingBoolean("SendLocationAtStartup", false)) {
    		sendLocationService = new Intent(activity, SendLocationService.class);
    		activity.startService(sendLocationService);
    	}
	}
	
	public void bindServices(Activity activity) {}
	public void unbindServices(Activity activity) {}

}
