/*
 * Activity that shows the parking map by passing the parking fragment's class name to the base map
 * activity's onCreate.
 */
package com.zenvevia.amp.lib.map.gps_map.parking;

import android.os.Bundle;

import com.zenvevia.amp.lib.map.gps_map.GoogleMapActivity;

public class AdvancedParkingMapActivity extends GoogleMapActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState,
                AdvancedParkingMapFragment.class.getName());
    }
}
