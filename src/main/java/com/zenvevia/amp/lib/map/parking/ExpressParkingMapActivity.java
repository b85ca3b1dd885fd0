/*
 * Opens the parking map for the express lots, passing ParkingService's express tables to the
 * shared parking map setup.
 */
package com.zenvevia.amp.lib.map.parking;

import android.os.Bundle;
import android.util.Log;

import com.zenvevia.amp.lib.map.gps_map.parking.ParkingService;

/**
 * Express parking map: the lots' fill levels over a parking image with no geographic reference,
 * so no position is shown.
 */
public class ExpressParkingMapActivity extends AbstractParkingMapActivity
{
	private final String TAG = "ExpressParkingMapActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Read from the intent's "Id" extra, 0 when absent, and set before super.onCreate runs.
		mapId = getIntent().getIntExtra("Id", 0);
		Log.d(TAG, "mapId is " + mapId);
		super.onCreate(savedInstanceState, ParkingService.EXPRESS_INFO, ParkingService.EXPRESS_BUTTON_INFO, false);
	}
}
