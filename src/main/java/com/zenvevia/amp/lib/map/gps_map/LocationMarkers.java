/*
 * Places Google Maps markers on the map taken from a fragment and keeps every marker it creates in
 * a list, so the markers can later be hidden, shown or removed together. Nearly all overloads fill
 * in defaults and hand off to the eight-argument addMarker, which can also record the marker's
 * item id and type in the fragment's marker info. The anchor-based overloads build their own
 * options and always record the marker. Either the fragment constructor or init must run before
 * any marker is added, because both the map and the list start out null. addMarkers creates a
 * batch of markers on the calling thread and then records them all from a background task.
 */
package com.zenvevia.amp.lib.map.gps_map;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.zenvevia.amp.lib.map.AmpLocation;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class LocationMarkers
{
	private static final String TAG = "LocationMarkers";
	private GoogleMap map;
	/**
	 * Holds every marker added through this object, in the order added; it is null until init or
	 * the fragment constructor runs, and removeMarkers swaps it for a new empty list.
	 */
	private List<Marker> markers;
	/**
	 * Icon used by the overloads that take no icon of their own.
	 */
	private BitmapDescriptor iconDescriptor;
	private AbstractGoogleMapFragment fragment;
	
	/**
	 * Leaves every field null, so init must be called before adding markers; otherwise getMap()
	 * returns null and addMarker fails.
	 */
	public LocationMarkers()
	{
	}
	
	public LocationMarkers(AbstractGoogleMapFragment fragment, Bitmap icon)
	{
		this.iconDescriptor = BitmapDescriptorFactory.fromBitmap(icon);
		this.fragment = fragment;
		setMap(fragment.getMap());
		markers = new ArrayList<Marker>();
	}
	
	/**
	 * Replaces the tracked list, so calling this a second time leaves earlier markers on the map
	 * but out of reach of removeMarkers and the visibility methods.
	 */
	public void init(AbstractGoogleMapFragment fragment, Bitmap icon)
	{
		this.iconDescriptor = BitmapDescriptorFactory.fromBitmap(icon);
		this.fragment = fragment;
		setMap(fragment.getMap());
		markers = new ArrayList<Marker>();
	}
	
	public Marker addMarker(String name, LatLng latLng)
	{
		// Reaches the main overload through the typed overloads, which gives item id 0, type
		// LOCATION, the shared icon, visible, not draggable and recorded.
		return addMarker(name, latLng, MarkerInfoMap.MarkerType.LOCATION);
	}

	public Marker addMarker(String name, int id, LatLng latLng)
	{
		return addMarker(name, id, latLng, MarkerInfoMap.MarkerType.LOCATION);
	}

	/**
	 * Converts the bitmap to a descriptor on every call; the shared icon is not used.
	 */
	public Marker addMarker(String name, int id, LatLng latLng, Bitmap icon, boolean visible)
	{
		return addMarker(name, id, latLng, MarkerInfoMap.MarkerType.LOCATION, visible, BitmapDescriptorFactory.fromBitmap(icon), false, true);
	}

	public Marker addMarker(String name, int id, LatLng latLng, boolean visible)
	{
		return addMarker(name, id, latLng, MarkerInfoMap.MarkerType.LOCATION, visible, iconDescriptor, false, true);
	}

	/**
	 * Passing markerSaving as false adds the marker to the map and the list but not to the marker
	 * info; addMarkers uses this and records the markers later.
	 */
	public Marker addMarker(String name, int id, LatLng latLng, boolean visible, boolean markerSaving)
	{
		return addMarker(name, id, latLng, MarkerInfoMap.MarkerType.LOCATION, visible, iconDescriptor, false, markerSaving);
	}

	public Marker addMarker(String name, int id, String snippet, LatLng latLng)
	{
		return addMarker(name, id, snippet, latLng, MarkerInfoMap.MarkerType.LOCATION);
	}

	public Marker addMarker(String name, int id, String snippet, LatLng latLng, Bitmap icon, float anchorU, float anchorV)
	{
		return addMarker(name, id, snippet, latLng, icon, anchorU, anchorV, MarkerInfoMap.MarkerType.LOCATION);
	}
	
	public Marker addMarker(String name, LatLng latLng, MarkerInfoMap.MarkerType markerType)
	{
		return addMarker(name, 0, latLng, markerType);
	}
	
	public Marker addMarker(String name, int id, LatLng latLng, MarkerInfoMap.MarkerType markerType)
	{
		return addMarker(name, id, latLng, markerType, true, iconDescriptor, false, true);
	}

	public Marker addMarker(String name, int id, LatLng latLng, BitmapDescriptor icon)
	{
		return addMarker(name, id, latLng, MarkerInfoMap.MarkerType.LOCATION, true, icon, false, true);
	}

	public Marker addMarker(String name, int id, LatLng latLng, MarkerInfoMap.MarkerType markerType, int resourceId)
	{
		return addMarker(name, id, latLng, markerType, true, BitmapDescriptorFactory.fromResource(resourceId), false, true);
	}

	public Marker addMarker(String name, int id, LatLng latLng, MarkerInfoMap.MarkerType markerType, Bitmap icon, boolean draggable)
	{
		return addMarker(name, id, latLng, markerType, true, BitmapDescriptorFactory.fromBitmap(icon), draggable, true);
	}

	public Marker addMarker(String name, int id, LatLng latLng, MarkerInfoMap.MarkerType markerType, boolean draggable)
	{
		return addMarker(name, id, latLng, markerType, true, iconDescriptor, draggable, true);
	}

	/**
	 * Sets visibility in the options and again on the created marker. Only markerSaving decides
	 * whether the id and type are recorded, while the marker is always added to the list. For
	 * example, addMarker("A", 5, p) ends here with id 5 and type LOCATION and is recorded.
	 */
	public Marker addMarker(String name, int id, LatLng latLng, MarkerInfoMap.MarkerType markerType, boolean visible, BitmapDescriptor iconDescriptor, boolean draggable, boolean markerSaving)
	{
		Log.d(TAG, "adding marker to map:" + name);
		MarkerOptions markerOptions = new MarkerOptions().position(latLng).title(name).icon(iconDescriptor).visible(visible).draggable(draggable);
		Marker marker = getMap().addMarker(markerOptions);		
		marker.setVisible(visible);
		
		if(markerSaving)
		{
			fragment.getMarkerInfo().addMarker(marker, id, markerType);
		}
		markers.add(marker);
		return marker;
	}
	
	public Marker addMarker(String name, int id, String description, LatLng latLng, MarkerInfoMap.MarkerType markerType)
	{
		// This goes through the typed overload, so the marker is saved under the type that was
		// passed.
		Marker marker = addMarker(name, id, latLng, markerType);
		marker.setSnippet(description);
		return marker;
	}
        
	/**
	 * Unlike the main overload, this one always records the marker, uses the default visibility
	 * and draggability, and anchors the icon at (xAnchor, yAnchor) as fractions of its size.
	 */
	public Marker addMarker(String name, int id, String description, LatLng latLng, int customIconResouresId, float xAnchor, float yAnchor, MarkerInfoMap.MarkerType markerType)
	{
		Marker marker = getMap().addMarker(new MarkerOptions().position(latLng).title(name).snippet(description).anchor(xAnchor, yAnchor).icon(BitmapDescriptorFactory.fromResource(customIconResouresId)));
		fragment.getMarkerInfo().addMarker(marker, id, markerType);
		markers.add(marker);
		return marker;
	}
	
	public Marker addMarker(String name, int id, String description, LatLng latLng, Bitmap customIcon, float xAnchor, float yAnchor, MarkerInfoMap.MarkerType markerType)
	{
		return addMarker(name, id, description, latLng, customIcon, xAnchor, yAnchor, markerType, true);
	}
	
	/**
	 * Same as the resource-icon overload, except that it takes a bitmap icon and lets the caller
	 * set the starting visibility.
	 */
	public Marker addMarker(String name, int id, String description, LatLng latLng, Bitmap customIcon, float xAnchor, float yAnchor, MarkerInfoMap.MarkerType markerType, boolean visible)
	{
		Marker marker = getMap().addMarker(new MarkerOptions().position(latLng).title(name).snippet(description).anchor(xAnchor, yAnchor).visible(visible).icon(BitmapDescriptorFactory.fromBitmap(customIcon)));
		fragment.getMarkerInfo().addMarker(marker, id, markerType);
		markers.add(marker);
		return marker;
	}
	
	public GoogleMap getMap() 
	{
		return map;
	}

	public void setMap(GoogleMap map) 
	{
		this.map = map;
	}
	
	/**
	 * Takes each tracked marker off the map and starts a new empty list; does nothing before
	 * initialization. Entries already recorded in the marker info are not removed here.
	 */
	public void removeMarkers()
	{
		if(markers != null)
		{
			for(Marker curMarker : markers)
			{
				Log.d(TAG, "removing marker:" + curMarker.getTitle());
				curMarker.remove();
			}
			markers = new ArrayList<Marker>();
		}
	}
	
	/**
	 * Returns true both before initialization and right after removeMarkers.
	 */
	public boolean isEmpty()
	{
		return markers == null || markers.size() == 0;
	}
	
	/**
	 * Changes only the markers in the list; markers that init or removeMarkers already dropped
	 * from the list are not affected.
	 */
	public void setAllInvisible()
	{
		if(markers != null)
		{
			for(Marker curMarker : markers)
			{
				curMarker.setVisible(false);
			}
		}
	}
	
	public void setAllVisible()
	{
		if(markers != null)
		{
			for(Marker curMarker : markers)
			{
				curMarker.setVisible(true);
			}
		}
	}
	
	public void addMarkers(List<AmpLocation> locations)
	{
		addMarkers(locations, true);
	}
        
	/**
	 * Each location's marker is created here unrecorded, with its item id and its marker paired in
	 * an array sized to the list. The whole array is then recorded as type LOCATION by the
	 * background task. Until that task runs, lookups for these markers return the defaults for
	 * unknown markers.
	 */
	public void addMarkers(List<AmpLocation> locations, boolean visible)
	{
		int i = 0;
		MarkerMarkerInfo markerMarkerInfos[] = new MarkerMarkerInfo[locations.size()];
		for(AmpLocation currentLocation : locations)
		{		
			Marker newMarker = addMarker(currentLocation.getName(), currentLocation.getItemId(), new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), visible, false);
			
			markerMarkerInfos[i] = new MarkerMarkerInfo(newMarker, currentLocation.getItemId()); 
			i++;
		}
		SaveMarkersToInfoTask saveTask = new SaveMarkersToInfoTask();
		saveTask.execute(markerMarkerInfos);
	}
        
	/**
	 * Builds the position from the location's latitude and longitude and uses the bitmap overload,
	 * so the marker is recorded as type LOCATION with the location's item id.
	 */
	public void addMarker(AmpLocation location, Bitmap customIcon, boolean isVisible)
	{
		addMarker(location.getName(), location.getItemId(), new LatLng(location.getLatitude(), location.getLongitude()), customIcon, isVisible);
	}
        
	/**
	 * Records each pair from addMarkers, in array order, on a background thread, with type
	 * LOCATION.
	 */
	private class SaveMarkersToInfoTask extends AsyncTask<MarkerMarkerInfo, Void, Void>
	{
            @Override
		protected Void doInBackground(MarkerMarkerInfo... markerMarkerInfos) 
		{
			for ( MarkerMarkerInfo currentMarkerMarkerInfo : markerMarkerInfos)
			{
				fragment.getMarkerInfo().addMarker(currentMarkerMarkerInfo.marker, currentMarkerMarkerInfo.itemId, MarkerInfoMap.MarkerType.LOCATION);
			}
			return null;
		}
	}
	
	/**
	 * Pairs a created marker with its item id so the background task can record it.
	 */
	private class MarkerMarkerInfo
	{
		private Marker marker;
		private int itemId;
		
		public MarkerMarkerInfo(Marker marker, int itemId)
		{
			this.marker = marker;
			this.itemId = itemId;
		}
	}
}
