/*
 * GPS parking screen. It reads the map item's ShowsGreenLot property and picks the matching pair
 * of lot-detail and button tables. It shows an info alert once, recording that in private
 * preferences, then delegates to the parent onCreate with location awareness on.
 */
package com.zenvevia.amp.lib.map.parking;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.map.gps_map.parking.ParkingService;
import com.zenvevia.amp.lib.map.gps_map.parking.ParkingService.ParkingButtonInfo;
import com.zenvevia.amp.lib.map.gps_map.parking.ParkingService.ParkingDetails;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.util.ArrayList;
import java.util.Map;

public class GpsParkingMapActivity extends AbstractParkingMapActivity 
{
	private final String TAG = "GpsParkingMapActivity";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		// mapId is overwritten only when the intent carries a non-zero Id; otherwise the inherited
		// value is kept.
		if(getIntent().getIntExtra("Id", 0) != 0)
		{
			mapId = getIntent().getIntExtra("Id", 0);
		}
		Log.d(TAG, "mapId is " + mapId);
		
		DatabaseService database = Factory.getMainDatabase();
		boolean showGreenLot = false;
		try
        {
        	database.lock();            
    		// With the "true" default, a map without the property shows the green lot.
    		showGreenLot = Boolean.parseBoolean(database.getItemExtraProperty(mapId, "ShowsGreenLot", "true"));
        }
        finally
        {
        	database.unlock();
        }
		
		Log.d(TAG, "Show greenLot?" + showGreenLot);
		
		Map<Integer, ParkingDetails> parkingInfo;
		ArrayList<ParkingButtonInfo> buttonInfo;

		// Details and buttons are chosen as a pair, so the drawn labels and the touchable buttons
		// cover the same set of lots.
		if (showGreenLot)
		{
			parkingInfo = ParkingService.ON_SITE_INFO;
			buttonInfo = ParkingService.ONSITE_BUTTON_INFO;
		}
		else
		{
			parkingInfo = ParkingService.ON_SITE_INFO_WITHOUT_GREEN;
			buttonInfo = ParkingService.ONSITE_BUTTON_INFO_WITHOUT_GREEN;
		}
		
		SharedPreferences prefs = getSharedPreferences("parkingPrefs", MODE_PRIVATE);
    	boolean haveShownGps = prefs.getBoolean("haveShownGps", false);
    	// The flag is committed synchronously right after the alert is presented, so the alert
    	// appears only on the first creation until the preferences are cleared.
    	if(!haveShownGps)
    	{
    		AlertService.presentAlert(this, getString(R.string.parking_info_title), getString(R.string.parking_info_message));
    		prefs = getSharedPreferences("parkingPrefs", MODE_PRIVATE);
    		SharedPreferences.Editor edit = prefs.edit();
    		edit.putBoolean("haveShownGps", true);
    		edit.commit();
    	}
		
        // Passing true makes the parent load reference points and build the location-aware map
        // view.
        super.onCreate(savedInstanceState, parkingInfo, buttonInfo, true);
        Log.d(TAG, "GpsParkingMapActivity onCreate");
    }
}
