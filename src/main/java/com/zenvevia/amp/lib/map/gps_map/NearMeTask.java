package com.zenvevia.amp.lib.map.gps_map;

import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.zenvevia.amp.lib.DistanceConverter;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * AsyncTask used to add near me markers to the map based off the current location
 */
class NearMeTask extends AsyncTask<Location, AmpLocation, Void> 
{
	/************************** Constants **************************/
	public static final int NEAR_ME_DRAWABLE                 = R.drawable.near_me_pin;
	
	
	/************************** Variables **************************/
	private static final String TAG = "NearMeTask";
	private final NearMeDelegate delegate;
	/**
	 * Caches pin drawables by icon path, plus the key "default", for the life of this task; null
	 * results are cached too.
	 */
	private HashMap<String, Drawable> pinDrawables            = new HashMap<String, Drawable>();
	LocationMarkers markers;

	private int mapId;
	private String mapPinPath;
	
	
	/************************** Interfaces **************************/
	/**
	 * Interface used to pass values back to delegate when near me task is complete
	 */
	public interface NearMeDelegate 
	{
		public abstract void finishedNearMeUpdate(LocationMarkers markers);
		public abstract GoogleMap getMap();
		public abstract int getMapPinWidth();
		public abstract int getNearMeRadius();
	}
	
	
	/************************** Constructors **************************/
	NearMeTask(NearMeDelegate delegate, int mapId, String mapPinPath) 
	{
		super();
		this.delegate = delegate;
		this.mapId = mapId;	
		this.mapPinPath = mapPinPath;
	}
	

	/************************** Overridden Methods **************************/
	protected Void doInBackground(Location... params) 
	{
		// The per-map setting "mappinmaxdimension" is used if present, else the delegate's pin
		// width.
		int mapPinMaxDimen = SettingsManager.getIntegerSetting(mapId, "mappinmaxdimension", delegate.getMapPinWidth());
		BitmapDrawable defaultMarker = null;
		
		// see if we can find a marker in our images.  If not, default marker will be used
		if(mapPinPath != null)
		{
			// Keeps only the part after the last slash, e.g. "a/b/pin.png" gives "pin.png".
			String filename = mapPinPath.substring(mapPinPath.lastIndexOf("/") + 1);
			defaultMarker = (BitmapDrawable) ImageFinder.getDrawable(filename, mapPinPath, mapPinMaxDimen);
		}
		
		Bitmap markerPath;
		if(defaultMarker != null)
		{
			markerPath = defaultMarker.getBitmap();
		}
		else
		{
			Resources res = LibraryApplication.context.getResources();
			markerPath = ((BitmapDrawable) res.getDrawable(NEAR_ME_DRAWABLE)).getBitmap();
		}
		pinDrawables.put("default", new BitmapDrawable(LibraryApplication.context.getResources(), markerPath));
		// The delegate must be an AbstractGoogleMapFragment or this cast throws.
		markers = new LocationMarkers((AbstractGoogleMapFragment)this.delegate, markerPath);
		
		//pull each location from the DB; rows of one location are grouped by item id
		String locationSql = LocationInfoManager.getAllLocationsQuery();
		// 0 means "no location yet", so the first row always starts a new location; this only
		// works if no real item id is 0.
		int itemID = 0;
		List<AmpLocation> locations = new ArrayList<AmpLocation>();
		
		DatabaseService db = Factory.getMainDatabase();
		try
		{
			db.lock();
			Cursor locationCursor = db.rawQuery(locationSql);
			while (locationCursor.moveToNext() ) 
			{			
				AmpLocation ampLocation = null;
				int curItemId = locationCursor.getInt(locationCursor.getColumnIndex("ItemId"));
				
				// The query is expected to return rows sorted by item id, one row per keyword; a
				// change of id closes the previous location, so it is handled only once all its
				// keywords are read.
				if(curItemId != itemID)
				{
					if(itemID != 0)
					{
						ampLocation = locations.get(locations.size()-1);
						//now handle the last one
						handleLastLocation(ampLocation, params[0]);
					}
					
				    //then create the new one
					ampLocation = createNewLocation(locationCursor, curItemId);
					itemID = ampLocation.getItemId();
					locations.add(ampLocation);
					
				}
				else
				{
					ampLocation = locations.get(locations.size()-1);
					String keyword = locationCursor.getString(locationCursor.getColumnIndex("Keyword"));
					if(keyword != null)
					{
						ampLocation.addKeyword(keyword);
					}
				}		
			}
			
			//the final location has no following row to trigger it
			if(!locations.isEmpty())
			{
				handleLastLocation(locations.get(locations.size()-1), params[0]);
			}
			
			locationCursor.close();
		}
		finally
		{
			// The lock is released even if the query or a row throws; a cursor left open on that
			// path is not closed.
			db.unlock();
		}

		return null;
	}
	
	/**
	 * Publishes the location for a marker only when it has an icon path, has no keyword containing
	 * "gis", and is within the delegate's near-me radius in miles.
	 */
	private void handleLastLocation(AmpLocation ampLocation, Location currentLocation)
	{
		Location loc_clicked = new Location("null");
		loc_clicked.setLatitude(ampLocation.getLatitude());
		loc_clicked.setLongitude(ampLocation.getLongitude());
		double distance = DistanceConverter.toMiles(currentLocation.distanceTo(loc_clicked));
		//Is this a map location?
		boolean isGIS = false;
		for(String keyword : ampLocation.getKeywords())
		{
			if(keyword.contains("gis"))
			{
				isGIS = true;
				break;
			}
		}
		
		//get the marker and set it up
		String path = ampLocation.getIconPath();
		if(path != null)
		{
			int i = path.lastIndexOf("/") + 1;
			String filename = null;
			// A path ending in "/" gives no filename, so filename stays null.
			if(i < path.length())
			{
				filename = path.substring(i);
				Log.d(TAG, "filename:'" + filename +"'");
			}
		
			BitmapDrawable curMarker = null;
			if(filename != null && !filename.equals("spacer.gif"))
			{
				Log.d(TAG, "loading marker " + filename + " at " + path);			
				if(pinDrawables.containsKey(path))
				{
					curMarker = (BitmapDrawable)pinDrawables.get(path);
				}
				else
				{
					curMarker = (BitmapDrawable)ImageFinder.getDrawable(filename, path, delegate.getMapPinWidth());
					pinDrawables.put(path, curMarker);
				}
			}
			
			// If the pin failed to load, or is the spacer image, the shared "default" pin is used;
			// it is the map's own pin, cached before any location is read.
			if(curMarker == null || filename.equals("spacer.gif"))
			{
				Log.d(TAG, "loading default marker");
				if(pinDrawables.containsKey("default"))
				{
					curMarker = (BitmapDrawable)pinDrawables.get("default");
				}
				else
				{					
					curMarker = (BitmapDrawable)ImageFinder.getDrawable(filename, path, delegate.getMapPinWidth());
					pinDrawables.put("default", curMarker);	
				}
			}

			if(!isGIS)
			{
				//is the marker in range?
				if(currentLocation != null && distance <= this.delegate.getNearMeRadius())
				{
					// Marker creation happens in onProgressUpdate on the UI thread, since the map
					// may not be touched from doInBackground.
					publishProgress(ampLocation);
				}
			}
		}
	}
	
	/**
	 * Creates a new Amp Location from the current cursor value
	 */
	private AmpLocation createNewLocation(Cursor locationCursor, int itemId)
	{
		AmpLocation ampLocation;
		String locationName = locationCursor.getString(locationCursor.getColumnIndex("Name"));
		// Coordinates are read as floats, which keeps about 7 significant digits.
		float latitude = locationCursor.getFloat(locationCursor.getColumnIndex("Latitude"));
		float longitude = locationCursor.getFloat(locationCursor.getColumnIndex("Longitude"));		
		ampLocation = new AmpLocation(locationName, latitude, longitude, itemId);

		String iconPath = locationCursor.getString(locationCursor.getColumnIndex("ImageUrl"));
		ampLocation.setIconPath(iconPath);
		Log.d(TAG, "icon path for: " + locationName + " is " + iconPath);
		
		String keyword = locationCursor.getString(locationCursor.getColumnIndex("Keyword"));
		if(keyword != null)
		{
			ampLocation.addKeyword(keyword);
		}
		return ampLocation;
	}

	
	
	@Override
	protected void onProgressUpdate(AmpLocation... currentLocation)
	{
		super.onProgressUpdate(currentLocation);
		AmpLocation ampLocation = currentLocation[0];
		// The location's own pin as loaded in handleLastLocation, else the shared default pin.
		BitmapDrawable pin = (BitmapDrawable) pinDrawables.get(ampLocation.getIconPath());
		if (pin == null) {
			pin = (BitmapDrawable) pinDrawables.get("default");
		}
		if (pin != null) {
			markers.addMarker(ampLocation, pin.getBitmap(), true);
		} else {
			markers.addMarker(ampLocation.getName(), ampLocation.getItemId(), new LatLng(ampLocation.getLatitude(), ampLocation.getLongitude()));
		}
	}
	
	protected void onPostExecute(Void object) 
	{
		super.onPostExecute(object);
		// Hands the delegate the marker set this task built; it is null if doInBackground threw
		// before creating it.
		this.delegate.finishedNearMeUpdate(markers);
	}
}
