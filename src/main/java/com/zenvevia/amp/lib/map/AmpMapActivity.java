/*
 * Builds an AmpMapView once, on the first resume, and then refreshes what it shows on every
 * resume. setupMap loads the image and then places landmarks, tour stops, friends and the car
 * spot. A location-aware map also listens for position updates and, when enabled, for
 * accelerometer and magnetic readings to turn the bearing arrow; onPause unregisters both. Members
 * are injected by hand in onCreate and the injector is destroyed in onDestroy. As a SliderMenuMap,
 * it lets a SliderMenu switch groups of pins on and off through the view's visible slider ids.
 */
package com.zenvevia.amp.lib.map;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.ff.Friend;
import com.zenvevia.amp.lib.ff.FriendFinderManager;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.map.gps_map.locations.LocationItem;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.google.inject.Inject;
import com.google.inject.Key;

import java.util.HashMap;
import java.util.Map;

import roboguice.RoboGuice;
import roboguice.util.RoboContext;

/**
 * Image map screen over AmpMapView. The map image comes from the item's MapUrl. A GPS map places
 * points between two reference corners (minlat/minlon at ref1_pxl, maxlat/maxlon at ref2_pxl);
 * a cartesian map carries image pixels in its locations; either may read pixels from the Lookup
 * table instead. A location-aware GPS map also follows the device: position, bearing, friends
 * and the marked car spot.
 */
public class AmpMapActivity extends SherlockActivity implements RoboContext, SliderMenuMap, AmpLocationManager.AmpLocationListener, SensorEventListener
{
	private static final String TAG = "AmpMapActivity";
	/**
	 * In dp; getSliderIconHeight scales it to pixels.
	 */
	private static final int DEFAULT_SLIDER_ICON_HEIGHT = 48;

	protected AmpMapView mapView;
	/**
	 * Stays at its prior value (0 by default) when the "Id" extra is missing or 0.
	 */
	protected int mapId;
	protected boolean useLookupTable;

	private boolean isLocationAware;
	private boolean isCartesianMap;
	private boolean showMySpot;
	/**
	 * Built on first use in getSliderItems and kept for the life of the activity.
	 */
	private Map<Integer, LocationInfoManager.SliderItem> sliderItems;
	/**
	 * Non-null only while the compass listeners are registered; onPause uses it to know whether to
	 * unregister them.
	 */
	private SensorManager sensorManager;
	/**
	 * Latest accelerometer and magnetic readings; a bearing is computed only once both are
	 * present.
	 */
	private float[] gravity;
	private float[] geomagnetic;
	/**
	 * Backs getScopedObjectMap for RoboContext.
	 */
	private HashMap<Key<?>, Object> scopedObjects = new HashMap<Key<?>, Object>();

	@Inject AmpLocationManager locMan;
	@Inject FriendFinderManager ffManager;

	/**
	 * Injected here rather than by a Robo base class, because subclasses may set their content
	 * view before calling this.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		RoboGuice.getInjector(this).injectMembersWithoutViews(this);
		super.onCreate(savedInstanceState);
		if (getIntent().getIntExtra("Id", 0) != 0)
		{
			mapId = getIntent().getIntExtra("Id", 0);
		}
		useLookupTable = getIntent().getBooleanExtra("useLookupTable", false);
		// A cartesian item is also sent with GPSMap set, so CartesianMap is tested first.
		isCartesianMap = getIntent().getBooleanExtra("CartesianMap", false);
		// A cartesian map is never location aware, even when the extra asks for it.
		isLocationAware = getIntent().getBooleanExtra("isLocationAware", false) && !isCartesianMap;
		showMySpot = getIntent().getBooleanExtra("showMySpot", false);
		String name = getIntent().getStringExtra("Name");
		if (name != null)
		{
			setTitle(name);
		}
		// Subclasses may have set their layout already.
		if (findViewById(R.id.map_frame) == null)
		{
			setContentView(R.layout.static_map);
		}
		Log.d(TAG, "map " + mapId + " cartesian " + isCartesianMap + " location aware " + isLocationAware);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Runs on every resume, so the pins reflect any data changed while the screen was away.
		mapResume();
		if (isLocationAware)
		{
			locMan.requestLocationUpdates(this);
			// The compass is used only when the show_blue_arrow resource is true.
			if (getResources().getBoolean(R.bool.show_blue_arrow))
			{
				sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
				sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
				sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (isLocationAware)
		{
			// Clearing sensorManager lets the next onResume register the listeners afresh.
			locMan.removeUpdates(this);
		}
		if (sensorManager != null)
		{
			sensorManager.unregisterListener(this);
			sensorManager = null;
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Pairs with the getInjector call in onCreate.
		RoboGuice.destroyInjector(this);
	}

	public Map<Key<?>, Object> getScopedObjectMap()
	{
		return scopedObjects;
	}

	public void mapResume()
	{
		// The view is made once and reused on later resumes.
		if (mapView == null)
		{
			createMapView();
		}
		setupMap();
	}

	public void createMapView()
	{
		// Reference pixels always come from string resources and are parsed as doubles, so a
		// non-numeric value throws NumberFormatException.
		int ref1PxlxId = AppDomain.getResID(this, "ref1_pxl_x");
		int ref1PxlyId = AppDomain.getResID(this, "ref1_pxl_y");
		int ref2PxlxId = AppDomain.getResID(this, "ref2_pxl_x");
		int ref2PxlyId = AppDomain.getResID(this, "ref2_pxl_y");
		// Each corner prefers the map item's extra property and falls back to the string resource,
		// via getMapConfigVal.
		AmpLocation corner1 = new AmpLocation(
				getMapConfigVal(mapId, "minlat", AppDomain.getResID(this, "ref1_ugs_x")),
				getMapConfigVal(mapId, "minlon", AppDomain.getResID(this, "ref1_ugs_y")));
		AmpLocation corner2 = new AmpLocation(
				getMapConfigVal(mapId, "maxlat", AppDomain.getResID(this, "ref2_ugs_x")),
				getMapConfigVal(mapId, "maxlon", AppDomain.getResID(this, "ref2_ugs_y")));
		MyPoint ref1 = new MyPoint(Double.parseDouble(getResources().getString(ref1PxlxId)),
				Double.parseDouble(getResources().getString(ref1PxlyId)));
		MyPoint ref2 = new MyPoint(Double.parseDouble(getResources().getString(ref2PxlxId)),
				Double.parseDouble(getResources().getString(ref2PxlyId)));
		// Corners and reference pixels are kept only by a location-aware view, which a cartesian
		// map does not need.
		mapView = new AmpMapView(this, this, corner1, ref1, corner2, ref2, !isCartesianMap, useLookupTable, this);
		addMapToLayout(mapView);
	}

	/**
	 * Loads the map image, then places what depends on it: landmarks, tour stops, friends and the
	 * car spot.
	 */
	public void setupMap()
	{
		// The image is loaded only on the first call; later calls only rebuild the overlays. If no
		// image is found, nothing else is placed and no slider is shown.
		if (mapView.mMap == null)
		{
			String mapUrl = getMapUrl();
			Bitmap map = null;
			if (mapUrl != null)
			{
				// Loaded through ImageFinder.getBitmap so that the scale the view reads for
				// cartesian pixels is the one of this image.
				String[] parts = mapUrl.split("/");
				// The last segment of the URL is the cache name; "maps/a/park.png" gives
				// "park.png".
				map = ImageFinder.getBitmap(this, parts[parts.length - 1], mapUrl);
			}
			if (map == null)
			{
				Log.w(TAG, "no map image for " + mapUrl);
				return;
			}
			mapView.setBitmap(map, null, 0, true);
		}
		mapView.setCartesianMap(isCartesianMap);
		// Cleared first so repeated resumes do not stack duplicate landmarks; friends are cleared
		// the same way.
		mapView.removeAllLandmarks();
		for (AmpLocation location : LocationInfoManager.getLocationsForMap(mapId))
		{
			mapView.addLandmark(location, location.getName());
		}
		mapView.setTourLocations(WalkingTourManager.getTourLocations(mapId));
		if (isLocationAware)
		{
			mapView.removeAllFriends();
			if (friendFinderAllowed())
			{
				for (Friend friend : ffManager.getFriends())
				{
					mapView.addFriend(new AmpLocation(friend.getLatitude(), friend.getLongitude()), friend.getName());
				}
			}
			if (showMySpot)
			{
				SharedPreferences settings = getSharedPreferences("MapSettings", 0);
				// The spot is stored in integer millionths of a degree: 45123456 becomes
				// 45.123456. Both zero means no spot has been marked.
				int latE6 = settings.getInt("ParkingLatitude1e6", 0);
				int lonE6 = settings.getInt("ParkingLongitude1e6", 0);
				if (latE6 != 0 || lonE6 != 0)
				{
					mapView.drawMySpot(new AmpLocation(latE6 / 1E6, lonE6 / 1E6));
				}
			}
		}
		setupSlider();
		// Forces a redraw with the new overlays.
		mapView.invalidate();
	}

	private String getMapUrl()
	{
		DatabaseService db = Factory.getMainDatabase();
		try
		{
			// The database is locked around the read and unlocked in finally even if the read
			// throws.
			db.lock();
			return db.getItemExtraProperty(mapId, "MapUrl");
		}
		finally
		{
			db.unlock();
		}
	}

	/**
	 * Friends are shown on every map unless friendfindermapids lists the maps that show them.
	 */
	private boolean friendFinderAllowed()
	{
		String value = LibraryApplication.getAppDomainSetting("friendfindermapids");
		if (value == null)
		{
			return true;
		}
		// Ids are comma-separated and trimmed: "12, 7" allows maps 12 and 7.
		for (String id : value.split(","))
		{
			if (id.trim().equals(String.valueOf(mapId)))
			{
				return true;
			}
		}
		return false;
	}

	private void setupSlider()
	{
		// Intent extras are read as strings, so only "true" (any case) counts; a missing extra
		// counts as false.
		boolean showSlider = Boolean.parseBoolean(getIntent().getStringExtra("useslidermenu"))
				|| Boolean.parseBoolean(getIntent().getStringExtra("showslidermenu"))
				|| LibraryApplication.getAppDomainSettingBoolean("showslidermenu", false);
		// Without a slider_import view in the layout no menu is launched.
		if (showSlider && getSliderMenuView() != null)
		{
			new SliderMenu(this, getSliderIconHeight()).launchTask();
		}
	}

	private int getSliderIconHeight()
	{
		int dp = SettingsManager.getIntegerSetting(mapId, "SliderMenuIconSize", DEFAULT_SLIDER_ICON_HEIGHT);
		// dp times screen density, truncated: 48 dp at density 1.5 gives 72 px.
		return (int) (dp * getResources().getDisplayMetrics().density);
	}

	public void removeMapView()
	{
		if (mapView != null)
		{
			FrameLayout mapFrame = (FrameLayout) findViewById(R.id.map_frame);
			// The view is detached and its map released, but the field still refers to it.
			mapFrame.removeView(mapView);
			mapView.releaseMap();
		}
	}

	public void addMapToLayout(AmpMapView view)
	{
		FrameLayout mapFrame = (FrameLayout) findViewById(R.id.map_frame);
		// Index 0 puts the map under the frame's other children, so they draw on top.
		mapFrame.addView(view, 0);
	}

	/**
	 * The map item's extra property, or else the number in the given string resource.
	 */
	public double getMapConfigVal(int mapId, String ieKey, int fallbackStringResId)
	{
		String value;
		DatabaseService db = Factory.getMainDatabase();
		try
		{
			db.lock();
			value = db.getItemExtraProperty(mapId, ieKey);
		}
		finally
		{
			db.unlock();
		}
		// A blank property counts as missing. The chosen text is trimmed and parsed; a non-numeric
		// value throws NumberFormatException.
		if (value == null || value.trim().length() == 0)
		{
			value = getResources().getString(fallbackStringResId);
		}
		return Double.parseDouble(value.trim());
	}

	public void onLocationChanged(Location location)
	{
		// a view built without reference corners cannot place the device
		if (mapView != null && location != null && mapView.getCorner1Location() != null)
		{
			AmpLocation current = new AmpLocation(location.getLatitude(), location.getLongitude());
			// Positions off the map are ignored, so the marker stays at its last spot on the map.
			if (mapView.locationIsOnMap(current))
			{
				mapView.updateCurrentLocation(current, location.getAccuracy());
			}
		}
	}

	public void onLocationDisconnected()
	{
	}

	public void onSensorChanged(SensorEvent event)
	{
		// Each event updates only its own sensor's copy; the array is copied because the event's
		// array may be reused.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
		{
			gravity = event.values.clone();
		}
		else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
		{
			geomagnetic = event.values.clone();
		}
		if (gravity != null && geomagnetic != null && mapView != null)
		{
			float[] r = new float[9];
			// getRotationMatrix fails, for instance in free fall, and then the bearing is left as
			// it was.
			if (SensorManager.getRotationMatrix(r, null, gravity, geomagnetic))
			{
				float[] orientation = new float[3];
				SensorManager.getOrientation(r, orientation);
				// Azimuth comes in radians from -π to π; -π/2 becomes -90 degrees.
				mapView.updateCurrentBearing((float) Math.toDegrees(orientation[0]));
			}
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	// Slider menu: toggles groups of pins drawn by the map view.

	public Map<Integer, LocationInfoManager.SliderItem> getSliderItems()
	{
		if (sliderItems == null)
		{
			Drawable pin = getResources().getDrawable(R.drawable.com_red_dot);
			// Pin width is the map's setting or LocationItem's default.
			int pinWidth = SettingsManager.getIntegerSetting(mapId, LocationItem.ADS_MAP_PIN_MAX_DIMENSION, LocationItem.MAP_PIN_DEFAULT_WIDTH);
			sliderItems = LocationInfoManager.getSliderMenuForMap(mapId, null, pin, pinWidth, getSliderIconHeight(), this);
		}
		return sliderItems;
	}

	public View getSliderMenuView()
	{
		return findViewById(R.id.slider_import);
	}

	public int getMapId()
	{
		return mapId;
	}

	public Activity getMapActivity()
	{
		return this;
	}

	public void setupSliderItemOverlays()
	{
		// The map view draws the pins of the visible slider items itself.
	}

	public void setupSliderMapListener()
	{
		// An image map does not move its pins with a camera.
	}

	public void showLocationsForSliderItem(int id)
	{
		// The view keeps the set of shown ids; invalidate redraws the pins.
		mapView.addVisibleSliderItem(id);
		mapView.invalidate();
	}

	public void hideLocationsForSliderItem(int id)
	{
		mapView.removeVisibleSliderItem(id);
		mapView.invalidate();
	}

	public void showAllSliderLocations()
	{
		// Builds the slider items if they are not yet cached.
		for (Integer id : getSliderItems().keySet())
		{
			mapView.addVisibleSliderItem(id);
		}
		mapView.invalidate();
	}
}
