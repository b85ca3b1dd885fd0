/*
 * Shows parking lots on a Google map as markers, and as polygons where a location has an overlay.
 * onActivityCreated loads the locations and the default green pin. Once the map has loaded, a
 * background task fetches the lot map allLots. The first time, or after the view was destroyed, it
 * builds markers, polygons and location types; later runs only refresh them. Each run then draws
 * every polygon. Selecting any menu option repeats the fetch. Tapping a parking marker's info
 * window opens that item's screen.
 */
package com.zenvevia.amp.lib.map.gps_map.parking;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.webkit.WebView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.analytics.AnalyticsManager;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.map.gps_map.GoogleMapFragment;
import com.zenvevia.amp.lib.map.gps_map.LocationMarkers;
import com.zenvevia.amp.lib.map.gps_map.MarkerInfoMap;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.inject.Inject;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvancedParkingMapFragment extends GoogleMapFragment
{
	private final String TAG = this.getClass().getSimpleName();
	
	WebView adView;
	Item header;
	BitmapDrawable defaultParkingPin;
	List<AmpLocation> locations;
	public HashMap<Integer, ParkingLot> allLots;

	LocationMarkers parkingLocations;
	private SparseArray<ParkingType> locationTypes;
	private SparseArray<ParkingPolygon> parkingPolygons;

	private enum ParkingType
	{
		OVERLAY, LOCATION
	}

	@Inject ParkingService parkingService;

	@Override
	public void onActivityCreated(Bundle savedState)
	{
		super.onActivityCreated(savedState);
		// The locations belong to the item id in the "Id" argument, or to 0 when the argument is
		// absent.
		this.locations = LocationInfoManager.getLocationsForMap(getArguments().getInt("Id", 0));
		defaultParkingPin = (BitmapDrawable)getResources().getDrawable(R.drawable.mappin_green);
	}
	
	// these can be in lower case or upper case, trying do deal with both.
	public final static String NO_TYPE = "none";
	public final static String BOOL_TYPE = "boolean";
	public final static String PERCENT_TYPE = "percentage";
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Clearing these makes the next task completion rebuild everything through
		// getParkingOverlays instead of refreshing objects tied to the old map.
		parkingLocations = null;
		parkingPolygons = null;
	}
	
	@Override
	public void mapLoaded()
	{
		super.mapLoaded();
		// Skips the fetch when the fragment is no longer attached, because the task's results use
		// getActivity and the map.
		if (this.isAdded())
		{
			refreshParkingInfo();
		}
	}

	private void refreshParkingInfo()
	{
		final RefreshParkingTask task = new RefreshParkingTask();
		task.execute();
	}

	private class RefreshParkingTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			// Runs off the UI thread and replaces the whole lot map; onPostExecute then reads it
			// on the UI thread.
			allLots = parkingService.getParkingUpdate(getActivity());
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			if (parkingLocations == null)
			{
				getParkingOverlays();
			}
			else
			{
				refreshParkingOverlays();
			}
			// drawPolygon returns early for polygons that are already on the map, so this loop
			// only draws ones not yet added.
			for (int i = 0; i < parkingPolygons.size(); i++)
			{
				ParkingPolygon tmpPoly = parkingPolygons.valueAt(i);
				tmpPoly.drawPolygon();
			}
		}
	}

	private void getParkingOverlays()
	{
		parkingLocations = new LocationMarkers(this, defaultParkingPin.getBitmap());
		parkingPolygons = new SparseArray<ParkingPolygon>();
		locationTypes = new SparseArray<ParkingType>();
		DatabaseService databaseService = Factory.getMainDatabase();
		for (AmpLocation loc : locations)
		{
			String overlay = "";
			String locationType = "";
			try
			{
				// The lock is released in finally so a failed property read cannot leave the
				// database locked.
				databaseService.lock();
				overlay = databaseService.getItemExtraProperty(loc.getItemId(), "overlay", "");
				locationType = databaseService.getItemExtraProperty(loc.getItemId(), "LocationType", "");
			}
			finally
			{
				databaseService.unlock();
			}
			// A non-blank overlay JSON takes the polygon path; otherwise only a LocationType of
			// "parking", in any case, gets a plain pin.
			if (overlay.trim().length() > 0)
			{
				try
				{
					ParkingLot tmpLot = null;
					// With no update, each overlay gets a default lot that is enabled with
					// percentFull -1 and type "none". With an update, only locations that have an
					// entry get an overlay.
					if (allLots == null)
					{
						tmpLot = new ParkingLot();
					}
					else
					{
						if (allLots.get(loc.getItemId()) != null) {
							tmpLot = allLots.get(loc.getItemId());
						}
					}
					
					if (tmpLot != null)
					{
						locationTypes.put(loc.getItemId(), ParkingType.OVERLAY);
						ParkingPolygon tempPoly = new ParkingPolygon(new JSONObject(overlay), loc, getMap());
						tempPoly.setLot(tmpLot);
						LatLng latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
						
						if (tmpLot.isEnabled())
						{
							// The marker uses the polygon's icon bitmap; the disabled branch below
							// makes the same call with a trailing false.
							parkingLocations.addMarker(loc.getName(), loc.getItemId(), getParkingStatus(tmpLot), latLng, tempPoly.getParkingBitmap(), 0.5f, 1f, MarkerInfoMap.MarkerType.PARKING);
						}
						else
						{
							parkingLocations.addMarker(loc.getName(), loc.getItemId(), getParkingStatus(tmpLot), latLng, tempPoly.getParkingBitmap(), 0.5f, 1f, MarkerInfoMap.MarkerType.PARKING, false);
						}
						parkingPolygons.put(loc.getItemId(), tempPoly);
						// Drawn here at once; the loop in onPostExecute skips it afterwards
						// because it is already on the map.
						tempPoly.drawPolygon();
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			else if (locationType.equalsIgnoreCase("parking"))
			{
				if (allLots == null)
				{
					// Without an update the default lot is discarded, so plain parking locations
					// get no marker and no type entry.
					new ParkingLot();
				}
				else if (allLots.get(loc.getItemId()) != null)
				{
					ParkingLot tmpLot = allLots.get(loc.getItemId());
					// The type is keyed by the lot's own item id from the update.
					locationTypes.put(tmpLot.itemId, ParkingType.LOCATION);
					if (tmpLot.isEnabled())
					{
						LatLng latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
						parkingLocations.addMarker(loc.getName(), loc.getItemId(), getParkingStatus(tmpLot), latLng, defaultParkingPin.getBitmap(), 0.5f, 1f, MarkerInfoMap.MarkerType.PARKING);
					}
				}
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		refreshParkingInfo();
		return true;
	}

	/**
	 * Removes every marker, then re-adds one for each enabled lot present in allLots. Overlay
	 * polygons are kept and only shown or hidden.
	 */
	private void refreshParkingOverlays()
	{
		parkingLocations.removeMarkers();
		// Default bitmap from the base fragment; an overlay location replaces it with its
		// polygon's icon.
		Bitmap tempBitmap = defaultLocationMarker.getBitmap();
		for (AmpLocation loc : locations)
		{

			ParkingLot pLot = allLots.get(loc.getItemId());
			// just in case the location we are reading ids for is not a parking lot we won't add anything.
			ParkingType type = locationTypes.get(loc.getItemId());
			if (pLot != null)
			{
				ParkingPolygon poly = null;
				if (type == ParkingType.OVERLAY)
				{
					poly = parkingPolygons.get(pLot.itemId);
					if (poly != null)
					{
						// A disabled lot hides its polygon; it reappears when a later update
						// enables the lot.
						poly.update(pLot.isEnabled());
					}
					tempBitmap = poly.getParkingBitmap();
				}

				if (pLot.isEnabled())
				{
					LatLng latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
					parkingLocations.addMarker(loc.getName(), loc.getItemId(), getParkingStatus(pLot), latLng, tempBitmap, 0.5f, 1f, MarkerInfoMap.MarkerType.PARKING);
				}
			}

		}
	}

	/**
	 * Builds the marker snippet from the lot type, matched in any case. For "boolean", the result
	 * is "Open" or "Closed". For "percentage", 75 gives "75% Full", or "Closed" when the lot is
	 * disabled. Any other or null type gives null.
	 */
	private String getParkingStatus(ParkingLot lot)
	{
		String status = null;
		if (lot.getType() != null)
		{
			if (lot.getType().equalsIgnoreCase(BOOL_TYPE))
			{
				status = (!lot.isEnabled() ? "Closed" : "Open");
			}
			else if (lot.getType().equalsIgnoreCase(PERCENT_TYPE))
			{
				status = lot.getPercentFull() + "% Full";
				if (!lot.isEnabled())
				{
					status = "Closed";
				}
			}
		}
		return status;
	}

	@Override
	public void infoWindowClicked(Marker marker)
	{
		//The parking map can sometimes have other overlays overlapping which we don't want to catch the infoWindowClick for, so
		//we need to call the super's implementation if the overlay being tapped isn't a parking overlay.
		
		MarkerInfoMap.MarkerType markerType = getMarkerInfo().getType(marker);
		MarkerInfoMap.MarkerInfo markerInfo = getMarkerInfo().getMarkerInfo(marker);

		if (markerType == MarkerInfoMap.MarkerType.PARKING)
		{
			int itemId = markerInfo.getMarkerId();
			// An id of 0 opens nothing.
			if (itemId != 0)
			{
				AnalyticsManager.selectParkingLot(marker.getTitle());
				Intent itemIntent = Factory.getNavigationManager().getIntentForItem(itemId);
				// Only lots with a status snippet came from the update; the item screen gets the
				// lot's percent full as a number and adds the percent sign itself.
				if (marker.getSnippet() != null){
					// Example: percentFull 75 is sent as the string "75".
					itemIntent.putExtra("parkingPercentFull", String.valueOf(allLots.get(itemId).getPercentFull()));
				}
				startActivity(itemIntent);
			}
		}
		else
		{
			super.infoWindowClicked(marker);
		}
	}
}
