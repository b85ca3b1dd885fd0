/*
 * Builds a parking-lot map screen whose map view is recreated on every resume and removed on
 * pause. A subclass's onCreate passes in per-lot details, button definitions and a location-aware
 * flag. createMapView pulls fresh lot states from the injected parking service and keeps only the
 * lots that belong to the items ItemManager returns for this screen's id, are set to show and have
 * a fill value. It hands those lots to a ParkingMapView, along with two geographic/pixel reference
 * pairs when location aware. allLots stays public because the view reads it when handling touches.
 */
package com.zenvevia.amp.lib.map.parking;

import android.os.Bundle;
import android.util.Log;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.map.AmpMapActivity;
import com.zenvevia.amp.lib.map.MyPoint;
import com.zenvevia.amp.lib.map.gps_map.parking.ParkingLot;
import com.zenvevia.amp.lib.map.gps_map.parking.ParkingService;
import com.zenvevia.amp.lib.map.gps_map.parking.ParkingService.ParkingButtonInfo;
import com.zenvevia.amp.lib.map.gps_map.parking.ParkingService.ParkingDetails;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractParkingMapActivity extends AmpMapActivity
{
	private int id;
	private static final String TAG = "AbstractParkingMapActivity";
	private boolean locationAware;
	/**
	 * Filled by createMapView and keyed by item id; ParkingMapView looks up each button's lot here
	 * on touch, so it is null until the first createMapView.
	 */
	public HashMap<Integer, ParkingLot> allLots;
	private Map<Integer, ParkingDetails> details;
	private ArrayList<ParkingButtonInfo> buttonInfo;
	private List<Item> parkingItems;
	private List<ParkingLot> myLots;
	@Inject ParkingService parkingService;
	
	 // Location aware settings
    AmpLocation ref1Ugs;
    MyPoint ref1Pxl;
    AmpLocation ref2Ugs;
    MyPoint ref2Pxl;
    
    /**
     * Subclasses call this from their own onCreate; the fields and layout are set before
     * super.onCreate so they are ready for whatever the base class does during creation.
     */
    protected void onCreate(Bundle savedInstanceState, Map<Integer, ParkingDetails> details, ArrayList<ParkingButtonInfo> buttonInfo, boolean locAware)
    {
    	Log.d(TAG, "AbstractParkingMapActivity onCreate");
		locationAware = locAware;
    	// The "Id" extra selects which items become lots; it is 0 when absent.
    	id = getIntent().getIntExtra("Id", 0);
    	this.details = details;
    	this.buttonInfo = buttonInfo;
    	
    	// Stored on the inherited field; createMapView reads the same extra again for the view.
    	useLookupTable = getIntent().getBooleanExtra("useLookupTable", false);
        setContentView(R.layout.static_map);
        super.onCreate(savedInstanceState);
    }
    
    @Override
	public void onResume() 
    {
        super.onResume();
    }
    
    @Override
    public void mapResume() 
    {
        Log.d(TAG, "map Resume");
        if (mapView == null) 
        {
        	createMapView();
        }
        setupMap();
    }
    
	@Override
	public void onPause() 
	{
		super.onPause();  // Always call the superclass method first
		// Removing and nulling the view makes mapResume rebuild it, with freshly fetched lot data,
		// on the next resume.
		removeMapView();
		mapView = null;
	}

    @Override
	public void createMapView()
	{
		Log.d(TAG, "Create parking map view");
		// Fetched anew on each view creation, so lot states reflect the latest update.
		allLots = parkingService.getParkingUpdate(this);
		Log.d(TAG, "all lots has " + allLots.size() + " items");
		parkingItems = ItemManager.getMenuItems(id);
		Log.d(TAG, "parking items has " + parkingItems.size() + " items");
		myLots = new ArrayList<ParkingLot>();
		for (Item item : parkingItems)
    	{
			// Each item's flag is read while holding the database lock, and the finally block
			// releases it even if the read throws; the "true" default means items without the
			// property are shown.
			DatabaseService database = Factory.getMainDatabase();
			boolean showGreenLot;
			try
			{
				database.lock();
				showGreenLot = Boolean.parseBoolean(database.getItemExtraProperty(item.getId(), "ShowsGreenLot", "true"));
			}
			finally
			{
				database.unlock();
			}
    		if(showGreenLot)
    		{
    			Log.d(TAG, "looking for lot with id " + item.getId());
    			ParkingLot toAdd = allLots.get(item.getId());
    			
    			// Lots absent from the update or reporting -1 percent full are skipped, so the
    			// view only receives lots that have a fill value.
    			if(toAdd != null && toAdd.getPercentFull() != -1)
    			{
    				Log.d(TAG, "is lot null?" + (toAdd == null));
        			Log.d(TAG, "adding lot with id " + toAdd.getItemId());
        			myLots.add(toAdd);
        		}
    		}
    	}
		Log.d(TAG, "Lots has " + myLots.size() + " items");
		
		// This local shadows the inherited field but reads the same extra.
		boolean useLookupTable = getIntent().getBooleanExtra("useLookupTable", false);
		
		// The reference points must be loaded first because the location-aware constructor takes
		// them.
		if (locationAware)
    	{
			Log.d(TAG, "Creating location aware map");
    		getLocationAwareSettings();
    		mapView = new ParkingMapView(this, myLots, details, buttonInfo, ref1Ugs, ref1Pxl, ref2Ugs, ref2Pxl, locationAware, useLookupTable);
    	}
		else
    	{
			Log.d(TAG, "Creating not location aware map");
    	    mapView = new ParkingMapView(this, myLots, details, buttonInfo, locationAware, useLookupTable);
    	}
		addMapToLayout(mapView);
	}	
    
	/**
	 * Fills the four reference fields. Each geographic value comes from getMapConfigVal with
	 * mapId, a key (min keys for the first point, max keys for the second) and a resource id. Each
	 * pixel value is parsed as a double from a string resource, so a non-numeric string throws
	 * NumberFormatException.
	 */
	private void getLocationAwareSettings()
    {
        int ref1xUgsId = AppDomain.getResID(this, "ref1_ugs_x");
        int ref1yUgsId = AppDomain.getResID(this, "ref1_ugs_y");
        int ref1PxlxId = AppDomain.getResID(this, "ref1_pxl_x");
        int ref1PxlyId = AppDomain.getResID(this, "ref1_pxl_y");
        int ref2PxlxId = AppDomain.getResID(this, "ref2_pxl_x");
        int ref2PxlyId = AppDomain.getResID(this, "ref2_pxl_y");
        int ref2xUgsId = AppDomain.getResID(this, "ref2_ugs_x");
        int ref2yUgsId = AppDomain.getResID(this, "ref2_ugs_y");
        // Load location-aware settings
        ref1Ugs = new AmpLocation(
        		getMapConfigVal(mapId, "minlat", ref1xUgsId),
        		getMapConfigVal(mapId, "minlon", ref1yUgsId)
        		);
        ref1Pxl = new MyPoint(
        		Double.parseDouble(getResources().getString(ref1PxlxId)),
        		Double.parseDouble(getResources().getString(ref1PxlyId)));
        ref2Ugs = new AmpLocation(
        		getMapConfigVal(mapId, "maxlat", ref2xUgsId),
        		getMapConfigVal(mapId, "maxlon", ref2yUgsId)
        		);
        ref2Pxl = new MyPoint(
        		Double.parseDouble(getResources().getString(ref2PxlxId)),
        		Double.parseDouble(getResources().getString(ref2PxlyId)));
        
    }
}
