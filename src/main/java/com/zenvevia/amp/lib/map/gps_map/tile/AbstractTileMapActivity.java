/*
 * Hosts the tile map screen by passing the tile fragment's class name to the parent activity's
 * creation step.
 */
package com.zenvevia.amp.lib.map.gps_map.tile;

import android.os.Bundle;

import com.zenvevia.amp.lib.map.gps_map.GoogleMapActivity;

public class AbstractTileMapActivity extends GoogleMapActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, AbstractTileMapFragment.class.getName());
    }
}
