/*
 * Hosts a Google MapView in a retained Android fragment and fills it with plain map content, a
 * near-me search, a single landmark with directions, or a guided tour with step-by-step legs.
 * onCreateView reads the arguments and inflates either a tour layout or a plain map layout.
 * initMap runs at once, or later when a tab becomes visible, and starts LoadMapTask: loadMap reads
 * settings in the background, then mapLoaded sets zoom, map type and pins on the UI thread.
 * Location updates arrive through onLocationChanged and a custom location source that moves a
 * my-location marker, while a Timer polls friend positions. resumeMap and pauseMap start and stop
 * these feeds as a pair, and tour progress is kept by calls on TourService that the start, next
 * and previous buttons drive.
 */
package com.zenvevia.amp.lib.map.gps_map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.analytics.AnalyticsManager;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.connect.ConnectionModeService;
import com.zenvevia.amp.lib.ff.Friend;
import com.zenvevia.amp.lib.ff.FriendFinderManager;
import com.zenvevia.amp.lib.ff.FriendFinderService;
import com.zenvevia.amp.lib.image.DrawableWrapper;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.image.ImageParams;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.locations.LocationsActivity;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.map.SliderMenu;
import com.zenvevia.amp.lib.map.SliderMenuMap;
import com.zenvevia.amp.lib.map.gps_map.friend.FriendMarkers;
import com.zenvevia.amp.lib.map.gps_map.locations.LocationItem;
import com.zenvevia.amp.lib.map.gps_map.track.Track;
import com.zenvevia.amp.lib.sponsor.SponsorService;
import com.zenvevia.amp.lib.tour.SocialTourStopActivity;
import com.zenvevia.amp.lib.tour.TourManager;
import com.zenvevia.amp.lib.uielements.SegmentedControlButton;
import com.zenvevia.amp.lib.util.PxConverter;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.maps.GeoPoint;
import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each interface it implements makes it a callback target: location updates from the injected
 * manager, finishedLoading from DirectionsService, slider-menu queries and overlay setup from
 * SliderMenu, finishedNearMeUpdate from NearMeTask, and hide or show notices from the main
 * activity.
 */
public class AbstractGoogleMapFragment extends AmpFragment implements AmpLocationManager.AmpLocationListener,
		DirectionsService.DirectionsDelegate, SliderMenuMap, NearMeTask.NearMeDelegate, MainActivity.HideFragment,
		MainActivity.ShowedFragment {
	protected final String TAG = "AbstractGoogleMapFragment";
	/**
	 * Menu item id matched in onOptionsItemSelected to open the near-me locations list.
	 */
	private final int NEAR_ME = 2;
	/**
	 * Used when neither the arguments nor the app settings give a minimum zoom for slider
	 * locations.
	 */
	final public static int DEFAULT_MIN_LOCATION_ZOOM = 10;
	public static final String MIN_LOCATION_ZOOM_IEP = "minlocationzoomlevel";
	/**
	 * setInitialZoomLevel substitutes this when the stored level is negative, which includes the
	 * -1 loadMap passes when the setting is absent.
	 */
	public static final int DEFAULT_INITIAL_ZOOM = 13;
	public static final String IEP_INITIAL_ZOOM_LEVEL = "mapinitialzoomlevel";
	public static final String IEP_INITIAL_ZOOM_OFFSET = "mapinitialzoomoffset";
	public static final String IEP_DISPLAY_GPS_INFO = "displaygpsinfo";
	public static final int LOCATION_DRAWABLE = R.drawable.gps_location_pin;
	/**
	 * Upper bound applied by setInitialZoomLevel; MAX_ZOOM_LEVEL_OFFSET bounds the offset to the
	 * range -5 to 5.
	 */
	public static final int GOOGLE_MAPS_MAX_ZOOM_LEVEL = 21;
	public static final int MAX_ZOOM_LEVEL_OFFSET = 5;
	private GoogleMap mMap;
	protected boolean showNearMe;
	protected MapView mapView;
	private String mapPinPath;
	protected int mapPinWidth;
	/**
	 * Set in loadMap from the "MapSettings" shared preferences.
	 */
	protected SharedPreferences settings;
	protected boolean showWalkingDirections;
	protected boolean waitForLocationUpdate;
	protected LatLng initialMapCenter;
	protected int mapID;
	protected int maxZoom;
	protected int minZoom;
	protected int landmarkId;
	protected boolean displayGpsInfo;
	protected ProgressDialog loadingDirDialog;
	protected int nearMeRadius;
	protected BitmapDrawable defaultLocationMarker;
	/**
	 * Marker set shared by near-me, landmark, tour and center-mark code. Most paths create it only
	 * while it is null, so whichever path runs first fixes the default bitmap for the rest;
	 * markCenter and finishedNearMeUpdate replace it outright.
	 */
	protected volatile LocationMarkers locationMarkers;
	protected boolean requestedGps;
	protected boolean requestedNetwork;
	private int directionType;
	protected int tourId;
	protected int initialZoomLevel;
	protected int initialZoomOffset;
	/**
	 * Keyed by slider item id; rebuilt from scratch on each setupSliderItemOverlays call.
	 */
	protected volatile HashMap<Integer, LocationMarkers> sliderItemMarkers;
	protected volatile DirectionsPolyline directionsPolyline;
	protected boolean isCustomTour;
	protected LatLng cornerNE;
	protected LatLng cornerSW;
	@Inject
	protected AmpLocationManager lm;
	private boolean isTour;
	String futTAG = "friendLocationUpdater";
	/**
	 * Used when the FriendFinderUpdateInterval setting is absent or blank; the setting is given in
	 * seconds and converted to milliseconds.
	 */
	private final static int DEFAULT_MS_BETWEEN_FRIEND_UPDATES = 8000;
	private final static String FRIEND_UPDATE_SECS_IEP = "FriendFinderUpdateInterval";
	@Inject
	FriendFinderManager ffManager;
	private LatLngBounds currentBounds;
	private Timer friendUpdateTimer;
	private boolean haveCheckedFF;
	private boolean allowFriendFinder;
	public static final int DEFAULT_SLIDER_ICON_HEIGHT = 48;
	@Inject
	private volatile FriendMarkers friendMarkers;
	/**
	 * Stamped by each friend poll and shown in the GPS info overlay.
	 */
	private Date timeLastFriendsReceived;
	private String[] tourColors;
	private boolean tourStarted;
	/**
	 * haveAllDirections and waitingToStart form a handshake: a start press before directions
	 * finish sets waitingToStart, and finishedLoading then starts the tour.
	 */
	private boolean haveAllDirections;
	private boolean isSocialTour;
	private boolean waitingToStart;
	private Marker myLocationMarker;
	private int myLocationIconSize;
	private String myLocationIcon;
	Location currLocation;
	private boolean isTourLocation;
	private ConnectionModeService connectionService;
	/**
	 * Both paddings are in dp and are converted to pixels before being passed to the camera.
	 */
	private static final float ALL_TOUR_LOCATION_PX_PADDING = 50.0f;
	private static final float TOUR_LOCATION_PX_PADDING = 100.0f;
	/**
	 * The latitude and longitude bounds start inverted in loadTourLocations, so the first tour
	 * location replaces both the minimum and the maximum.
	 */
	private int MAX_LATITUDE = 90;
	private int MIN_LATITUDE = -90;
	private int MAX_LONGITUDE = 180;
	private int MIN_LONGITUDE = -180;
	public static final String SATELLITE_MODE_SETTING = "InitialMapSelection";
	public static final String MAP_MODE_STANDARD = "standard";
	public static final String MAP_MODE_SATELLITE = "satellite";
	public static final String MAP_MODE_HYBRID = "hybrid";
	/**
	 * True only after getMap returned a map for the current view; it gates both LoadMapTask steps
	 * and the friend timer, and onDestroyView clears it.
	 */
	private boolean mapInitialized;
	private int minZoomSliderLocations;
	private boolean isCustomMyLocation;
	/**
	 * Set by resumeMap and cleared in onPause, so onResume does not resume twice when the tab path
	 * has already done it.
	 */
	private boolean mapResumed;
	/**
	 * Kept so initMap can hand it to mapView.onCreate even when the map is created after
	 * onCreateView returns.
	 */
	private Bundle savedInstanceState;
	private MarkerInfoMap markerInfo;
	private LocationSource.OnLocationChangedListener myLocationListener;
	/**
	 * Prevents activating the custom location source twice; pauseMap resets it after deactivating.
	 */
	private boolean mapSourceActive;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is retained, so fields such as markers, tour state and mapID survive a
		// rotation. onDestroyView clears only the view-bound state (mapView, mapInitialized,
		// viewCreated, myLocationMarker).
		setRetainInstance(true);
	}

	/**
	 * Works out the pin size in pixels from, in turn, the "mappinmaxdimension" argument, the app
	 * setting, and LocationItem's default; -1 means "not given" at each step, so an argument of
	 * "-1" also falls through. The result is scaled by screen density, so "32" on a density-2.0
	 * screen gives 64 px. A non-numeric argument throws NumberFormatException.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState, int layoutId) {
		super.onCreateView(inflater, container, savedInstanceState);
		this.savedInstanceState = savedInstanceState;
		setHasOptionsMenu(true);
		showNearMe = getArguments().getBoolean("showNearMe", false);
		nearMeRadius = getArguments().getInt("nearMeRadius", 0);
		tourId = getArguments().getInt("TourId", 0);
		isSocialTour = getArguments().getBoolean("SocialTour", false);
		mapPinPath = getArguments().getString("mappinpath");
		String pinDimension = getArguments().getString("mappinmaxdimension");
		mapPinWidth = (pinDimension != null && pinDimension.trim().length() > 0) ? Integer
				.parseInt(pinDimension.trim()) : -1;
		if (mapPinWidth == -1) {
			mapPinWidth = LibraryApplication.getAppDomainSettingInt(
					"mappinmaxdimension", -1);
		}
		if (mapPinWidth == -1) {
			mapPinWidth = LocationItem.MAP_PIN_DEFAULT_WIDTH;
		}
		mapPinWidth = (int) (mapPinWidth * this.getResources()
				.getDisplayMetrics().density);
		View v;
		// A custom tour has no TourId; its flag is read from the arguments because loadMap sets
		// isCustomTour only later.
		if ((tourId != 0 && !isSocialTour) || getArguments().getBoolean("CustomTour", false)) {
			v = inflater.inflate(R.layout.gps_tour_map, container, false);
		} else {
			if (layoutId > 0) {
				v = inflater.inflate(layoutId, container, false);
			} else {
				v = inflater.inflate(R.layout.gps_map, container, false);
			}
		}

		// A tab that is not yet visible only records that its view exists; setUserVisibleHint
		// creates the map when the tab is shown.
		if (getArguments().getBoolean("isTab", false) && !userVisible)
			viewCreated = true;
		else
			mapIsVisible(v);

		return v;
	}

	private boolean userVisible;
	private boolean viewCreated;

	/**
	 * Visibility can be reported before or after the view exists: if after, the deferred map is
	 * created here; if before, userVisible lets onResume create it.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			if (viewCreated)
				mapIsVisible(getView());
		}
		this.userVisible = isVisibleToUser;
	}

	/**
	 * initMap runs once per view because it sets mapView. For tabs the map is also resumed here,
	 * since onResume may already have run while the tab was hidden.
	 */
	private void mapIsVisible(View v) {
		if (mapView == null)
			initMap(v);

		if (getArguments().getBoolean("isTab", false))
			this.resumeMap();
	}

	/**
	 * MapView needs onResume forwarded from the host. resumeMap runs only if the tab path has not
	 * already resumed the map.
	 */
	@Override
	public void onResume() {
		super.onResume();
		sponsorService.pauseSponsorBar();
		if (mapView == null && userVisible)
			initMap(getView());
		if (mapView != null) {
			mapView.onResume();
		}

		if (!mapResumed)
			this.resumeMap();
	}

	/**
	 * The layout must contain R.id.map and R.id.main_frame. mapView.onCreate gets the saved state
	 * before initializeMap asks it for the GoogleMap.
	 */
	public void initMap(View v) {
		mapView = (MapView) v.findViewById(R.id.map);
		ViewGroup mainFrame = (ViewGroup) v.findViewById(R.id.main_frame);
		mainFrame.requestTransparentRegion(mainFrame);
		mapView.onCreate(savedInstanceState);
		initializeMap();
	}

	/**
	 * When getMap returns null nothing further happens and mapInitialized stays false, so no
	 * content loads. The map type stays MAP_TYPE_NONE until mapLoaded calls setMapType, and the
	 * built-in my-location button is turned off.
	 */
	public void initializeMap() {
		// Gets to GoogleMap from the MapView and does initialization stuff
		try {
			MapsInitializer.initialize(getActivity());
		} catch (GooglePlayServicesNotAvailableException e) {
			e.printStackTrace();
		}
		mMap = mapView.getMap();
		if (mMap != null) {
			mapInitialized = true;

			mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
			mMap.getUiSettings().setMyLocationButtonEnabled(false);
			setupMyLocation();
			LoadMapTask mapTask = new LoadMapTask();
			mapTask.execute();
		}
	}

	/**
	 * With an icon URL from the arguments or app settings, the position is drawn as a custom
	 * marker fed by mapSource and the built-in my-location layer is turned off; without one, the
	 * built-in layer is used. The icon size falls back from the argument to the app setting, which
	 * defaults to mapPinWidth (already in pixels).
	 */
	private void setupMyLocation() {
		// Get the URL for the custom My Location image
		myLocationIcon = getArguments().getString("mylocationiconurl");
		if (myLocationIcon == null) {
			myLocationIcon = LibraryApplication
					.getAppDomainSetting("mylocationiconurl");
		}
		if (myLocationIcon != null) {
			isCustomMyLocation = true;

			String iconSize = getArguments().getString("mylocationiconsize");
			myLocationIconSize = (iconSize != null && iconSize.length() > 0) ? Integer
					.parseInt(iconSize) : 0;
			if (myLocationIconSize <= 0) {
				myLocationIconSize = LibraryApplication.getAppDomainSettingInt(
						"mylocationiconsize", mapPinWidth);
			}
			mMap.setLocationSource(mapSource);

			// Places the marker at the last known position before any update arrives from the
			// source.
			Location location = lm.getLastLocation();
			if (location != null) {
				setMyLocationMarker(location);
			}
			myLocationListener = new LocationSource.OnLocationChangedListener() {

				@Override
				public void onLocationChanged(final Location location) {
					// Markers may only be changed on the UI thread, so updates from the source are
					// posted there.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setMyLocationMarker(location);
						}
					});
				}
			};
			activateMapSource();
			mMap.setMyLocationEnabled(false);

		} else {
			mMap.setMyLocationEnabled(true);
		}
	}

	private void setMyLocationMarker(final Location location) {
		// The first fix starts an asynchronous image load, and the marker exists only after it
		// completes. Fixes that arrive during the load start further loads; the first to complete
		// adds the marker and the others move it.
		if (myLocationMarker == null) {
			ImageParams params = new ImageParams(myLocationIconSize, -1, false,
					myLocationIcon);
			DisplayImageOptions options = params.createNewOptions();
			providerForImageLoader.get().loadImage(myLocationIcon, options,
					new SimpleImageLoadingListener() {

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							BitmapDescriptor descriptor = BitmapDescriptorFactory
									.fromBitmap(loadedImage);
							MarkerOptions mOptions = new MarkerOptions()
									.position(
											new LatLng(location.getLatitude(),
													location.getLongitude()))
									.title(getString(R.string.my_location))
									.icon(descriptor);
							if (myLocationMarker != null) {
								myLocationMarker.setPosition(mOptions.getPosition());
								return;
							}
							myLocationMarker = mMap.addMarker(mOptions);

						}
					});

		} else {
			myLocationMarker.setPosition(new LatLng(location.getLatitude(),
					location.getLongitude()));
		}
	}

	public LatLng getInitialMapCenter() {
		return initialMapCenter;
	}

	/**
	 * Markers are removed before mapView.onDestroy. Setting mapView to null makes the next
	 * onCreateView or onResume call initMap, which runs LoadMapTask again on the new view.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		viewCreated = false;
		mapInitialized = false;
		myLocationMarker = null;
		if (mapView != null) {
			if (locationMarkers != null) {
				locationMarkers.removeMarkers();
			}
			if (friendMarkers != null) {
				friendMarkers.removeMarkers();
			}
			mapView.onDestroy();
		}
		mapView = null;
	}

	private void activateMapSource() {
		if (!mapSourceActive) {
			mapSource.activate(myLocationListener);
			mapSourceActive = true;
		}
	}

	/**
	 * Called from onResume, or from mapIsVisible for tabs. It requests location updates, starts
	 * friend polling only when the map exists and friend finder is allowed for this map, and
	 * re-activates the custom location source that pauseMap deactivated.
	 */
	public void resumeMap() {
		mapResumed = true;
		setupLocationUpdates();
		if (mapInitialized && friendfinderAllowed()) {
			startPeriodicFriendLocationUpdates();
		}
		if (isCustomMyLocation && myLocationListener != null) {
			activateMapSource();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The map view and its markers were released in onDestroyView.
		friendMarkers = null;
	}

	@Override
	public void onPause() {
		// Cleared here so the next onResume resumes the map again.
		mapResumed = false;
		this.onPause(true);
	}

	public void onPause(boolean willResume) {
		super.onPause();
		if (mapView != null) {
			mapView.onPause();
		}
		pauseMap();
	}

	@Override
	public void onHideFragment() {
		super.onHideFragment();
		pauseMap();
	}

	/**
	 * Undoes resumeMap. A cancelled java.util.Timer cannot schedule again, which is why
	 * startPeriodicFriendLocationUpdates creates a new one. The request flags shown in the GPS
	 * info overlay are reset along with the listener.
	 */
	public void pauseMap() {
		if (friendUpdateTimer != null) {
			friendUpdateTimer.cancel();
		}
		if (lm != null) {
			lm.removeUpdates(this);
			requestedNetwork = false;
			requestedGps = false;
		}
		if (isCustomMyLocation) {
			mapSource.deactivate();
			mapSourceActive = false;
		}
	}

	public AmpLocationManager getLocationManager() {
		return lm;
	}

	public FriendFinderManager getFFManager() {
		return ffManager;
	}

	public boolean isSocialTour() {
		return isSocialTour;
	}

	public int getTourId() {
		return tourId;
	}

	/**
	 * Runs on LoadMapTask's background thread, and returns early if the fragment has been
	 * detached. minZoom and maxZoom come from resources only when both are still zero, so values
	 * set before loading are kept. The zoom level setting defaults to -1, which
	 * setInitialZoomLevel turns into 13.
	 */
	public void loadMap() {
		if (!this.isAdded())
			return;
		settings = getActivity().getSharedPreferences("MapSettings", 0);
		connectionService = Factory.getConnectionMode();
		showWalkingDirections = getArguments().getBoolean("WalkingDirections",
				false);
		mapID = getArguments().getInt("Id", 0);
		tourStarted = false;
		isTourLocation = getArguments().getBoolean("isTourLocation", false);
		isCustomTour = getArguments().getBoolean("CustomTour", false);
		if (isCustomTour || tourId != 0) {
			isTour = true;
		}
		setMarkerInfo(new MarkerInfoMap());
		friendMarkers.init(this);
		setInitialZoomLevel(SettingsManager.getIntegerSetting(mapID,
				IEP_INITIAL_ZOOM_LEVEL, -1));
		setInitialZoomOffset(SettingsManager.getIntegerSetting(mapID,
				IEP_INITIAL_ZOOM_OFFSET, 0));
		if (minZoom == 0 && maxZoom == 0) {
			minZoom = this.getResources().getInteger(R.integer.minZoom);
			maxZoom = this.getResources().getInteger(R.integer.maxZoom);
		}
		int mapPinMaxDimen = SettingsManager.getIntegerSetting(mapID,
				"mappinmaxdimension", LocationItem.MAP_PIN_DEFAULT_WIDTH);
		defaultLocationMarker = (BitmapDrawable) LocationInfoManager
				.getCustomMapMarker(mapID, this.getResources().getDrawable(
						LOCATION_DRAWABLE), mapPinMaxDimen, this.getActivity());
		// The setting can return null even when a default is passed, so "bottom" is applied a
		// second time.
		mapMarkerBoundType = SettingsManager.getStringSetting(mapID,
				"centeroffset", "bottom");
		if (mapMarkerBoundType == null) {
			mapMarkerBoundType = "bottom";
		}
		initialMapCenter = getMapCenter();
		mSatelliteModeIsDefault = getSatelliteModeSetting(mapID);
		viewingTextDirections = false;
	}

	private boolean friendfinderAllowed() {
		// The result is cached after the first call. With no "friendfindermapids" setting, every
		// map is allowed. Otherwise the setting is a comma-separated id list, for example "12, 40"
		// allows maps 12 and 40. A non-numeric entry throws NumberFormatException.
		if (!haveCheckedFF) {
			allowFriendFinder = false;
			// mapID may still be 0 if this runs before loadMap, so it is read from the arguments.
			if (mapID == 0) {
				mapID = getArguments().getInt("Id", 0);
			}
			String value = LibraryApplication
					.getAppDomainSetting("friendfindermapids");
			if (value != null) {
				String[] ids = value.split(",");
				for (String id : ids) {
					if (Integer.parseInt(id.trim()) == mapID) {
						allowFriendFinder = true;
						break;
					}
				}

			} else {
				allowFriendFinder = true;
			}
			haveCheckedFF = true;
		}
		return allowFriendFinder;
	}

	/**
	 * Both the "hybrid" and "satellite" settings produce a hybrid map, as does the is_pbn resource
	 * flag; any other value gives a normal map.
	 */
	public void setMapType() {
		if (mSatelliteModeIsDefault || this.getResources().getBoolean(R.bool.is_pbn)) {
			mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		} else {
			mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		}
	}

	/**
	 * Runs on the UI thread after loadMap. Zoom and center are set before markCenter, because
	 * markCenter marks the camera target. Near-me runs only with no landmark, showNearMe set and
	 * the ShowSliderMenu setting off. A landmark inside a tour is left to the tour code. For
	 * tours, a social tour only pins its stops, an unstarted tour is set up, and a tour already
	 * started in this retained instance has its current leg redrawn. The visible bounds are stored
	 * last for slider population.
	 */
	public void mapLoaded() {
		setupDiagDashboard(getView());
		setupClickHandler();
		setupInitialZoom();
		setMapType();
		if (getArguments().getBoolean("markCenter", false)) {
			markCenter();
		}
		landmarkId = getArguments().getInt("LandmarkId", 0);
		if (landmarkId == 0 && showNearMe && !SettingsManager.getBooleanSetting(mapID, "ShowSliderMenu", false)) {
			setupNearMe();
		} else {
			if (landmarkId != 0 && !isTourLocation) {
				setupLandmark();
				if (showWalkingDirections) {
					setupWalkingDirections(landmarkId);
				}
			}
		}
		if (tourId != 0 || isCustomTour) {
			if (isSocialTour) {
				loadTourLocations();
			} else if (!tourStarted) {
				setupTour();
			} else {
				drawCurrentTourPins();
			}
		}
		currentBounds = getMap().getProjection().getVisibleRegion().latLngBounds;

	}

	public LatLngBounds getCurrentBounds() {
		return currentBounds;
	}

	private float currentZoom;
	@Inject
	private CustomMapSource mapSource;

	/**
	 * After setInitialZoomLevel the level is never negative. If it is above minZoom it is used
	 * directly; otherwise a positive offset is added to minZoom and capped at maxZoom. With
	 * minZoom 10 and maxZoom 18: level 13 gives 13; level 8 with offset 3 gives 13; level 8 with
	 * offset 12 gives 18. The chosen value is stored in currentZoom for the slider camera
	 * listener.
	 */
	protected void setupInitialZoom() {
		int zoom = minZoom;
		if (initialZoomLevel > minZoom) {
			zoom = initialZoomLevel;
		} else if (initialZoomLevel > maxZoom) {
			zoom = maxZoom;
		} else if (initialZoomOffset > 0) {
			zoom = minZoom + initialZoomOffset;
			if (zoom > maxZoom) {
				zoom = maxZoom;

			}
		}
		currentZoom = zoom;
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(initialMapCenter,
				zoom));
	}

	/**
	 * The flag comes from the map setting, defaulting to a resource boolean. The overlay is
	 * inflated only once, at the bottom of the full width. If R.id.mainlayout is missing or is not
	 * a RelativeLayout, the flag is cleared so onLocationChanged never tries to update the
	 * overlay.
	 */
	private void setupDiagDashboard(View view) {
		displayGpsInfo = SettingsManager.getBooleanSetting(mapID,
				IEP_DISPLAY_GPS_INFO,
				this.getResources().getBoolean(R.bool.display_gps_info));
		if (displayGpsInfo) {

			RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// -1 is RelativeLayout.TRUE, which turns the rule on.
			overlayParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
			overlayParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);

			// Add the gps info display
			LayoutInflater layoutInfater = LayoutInflater.from(this
					.getActivity());
			View gpsInfoView = null;

			try {

				RelativeLayout theLayout = (RelativeLayout) view
						.findViewById(R.id.mainlayout);

				if (theLayout != null) {
					gpsInfoView = theLayout
							.findViewById(R.id.gps_info_view);
					if (gpsInfoView == null) {
						gpsInfoView = layoutInfater.inflate(
								R.layout.gps_map_gps_info, null);
						theLayout.addView(gpsInfoView, overlayParams);
					}
				} else {
					displayGpsInfo = false;
				}
			} catch (ClassCastException ex) {
				Log.e(TAG,
						"Could not find layout to add gps info view");
				ex.printStackTrace();
				displayGpsInfo = false;
			}

		}
	}

	private int locationStatus;

	/**
	 * With location services off, the alert is shown at once and marked as shown, so the first
	 * location update will not show it again.
	 */
	private void setupLocationUpdates() {
		lm.requestLocationUpdates(this);
		requestedGps = true;
		requestedNetwork = false;
		if (!lm.locationServicesEnabled()) {
			locationStatus = LOCATION_SVC_NOT_ENABLED;
			showLocationUnknownAlert();
			haveNotifiedLocationStatus = true;
		}
	}

	public boolean getSatelliteModeIsDefault() {
		return mSatelliteModeIsDefault;
	}

	/**
	 * Prefers the GPS provider's last position over the network one. When neither has a position,
	 * callers get a Location with coordinates 0,0 instead of null.
	 */
	protected Location getMyLocation() {
		Location myLocation = null;
		if ((lm.getLastKnownLocation("gps") == null)
				&& (lm.getLastKnownLocation("network") == null)) {
			myLocation = new Location("none");

		} else {
			myLocation = lm.getLastKnownLocation("gps");
			if (myLocation == null) {
				myLocation = lm.getLastKnownLocation("network");
			}
		}

		return myLocation;
	}

	protected AmpLocation getMyAmpLocation() {
		Location loc = getMyLocation();
		return (loc != null) ? new AmpLocation("Current Location",
				(float) loc.getLatitude(), (float) loc.getLongitude(), 0)
				: null;
	}

	/**
	 * Three cases. With a nonzero center argument, cornerNE gets the center minus half of each
	 * range and cornerSW the center plus half: centerLat 40 with latitudeRange 0.2 gives 39.9 and
	 * 40.1. With nonzero nelat and swlat, the center is the midpoint: (41,-73) and (40,-74) give
	 * (40.5,-73.5). Otherwise the last known position is used, or 0,0 with waitForLocationUpdate
	 * set so the first update recenters. A coordinate that is exactly 0 counts as not given.
	 */
	protected LatLng getMapCenter() {
		double nelat = getArguments().getDouble("nelat", 0);
		double nelon = getArguments().getDouble("nelon", 0);
		double swlat = getArguments().getDouble("swlat", 0);
		double swlon = getArguments().getDouble("swlon", 0);
		double centerLat = getArguments().getDouble("centerLat", 0);
		double centerLon = getArguments().getDouble("centerLon", 0);
		LatLng center = null;
		if (centerLat != 0 && centerLon != 0) {
			double latDiff = getArguments().getDouble("latitudeRange", 0);
			double lonDiff = getArguments().getDouble("longitudeRange", 0);
			nelat = centerLat - (latDiff / 2);
			nelon = centerLon - (lonDiff / 2);
			swlat = centerLat + (latDiff / 2);
			swlon = centerLon + (lonDiff / 2);
			cornerNE = new LatLng(nelat, nelon);
			cornerSW = new LatLng(swlat, swlon);
			center = new LatLng(centerLat, centerLon);
		} else if ((nelat != 0) && (swlat != 0)) {
			cornerNE = new LatLng(nelat, nelon);
			cornerSW = new LatLng(swlat, swlon);

			double latitude = (cornerNE.latitude + cornerSW.latitude) / 2.0;
			double longitude = (cornerNE.longitude + cornerSW.longitude) / 2.0;
			center = new LatLng(latitude, longitude);
		} else {
			if ((lm.getLastKnownLocation("gps") == null)
					&& (lm.getLastKnownLocation("network") == null)) {
				Location myLoc = getMyLocation();
				if (myLoc == null
						|| (myLoc.getLatitude() == 0 && myLoc.getLongitude() == 0)) {
					waitForLocationUpdate = true;
					Log.e(TAG, "No value set for center. Centering on 0,0");
					center = new LatLng(0.0, 0.0);
				} else {
					center = new LatLng(myLoc.getLatitude(),
							myLoc.getLongitude());
				}
			} else {
				double lat = 0.0;
				double lon = 0.0;
				Location loc = lm.getLastKnownLocation("gps");
				if (loc == null) {
					loc = lm.getLastKnownLocation("network");
				}
				if (loc != null) {
					lat = loc.getLatitude();
					lon = loc.getLongitude();
				}
				center = new LatLng(lat, lon);

			}

		}
		return center;
	}

	@Override
	public int getMapPinWidth() {
		return this.mapPinWidth;
	}

	public void setMapPinWidth(int mapPinWidth) {
		this.mapPinWidth = mapPinWidth;
	}

	/**
	 * Moves without animation and keeps the current zoom.
	 */
	public void setCenter(LatLng center) {
		mMap.moveCamera(CameraUpdateFactory.newLatLng(center));
	}

	/**
	 * currLocation feeds the status check and the near-me menu. After the 0,0 fallback center, the
	 * first update recenters the map. Because currLocation is already set when the status is
	 * checked, the alert can appear here only if location services are reported off.
	 */
	@Override
	public void onLocationChanged(Location location) {
		currLocation = location;
		if (waitForLocationUpdate) {
			setCenter(new LatLng(location.getLatitude(), location
					.getLongitude()));
			waitForLocationUpdate = false;

			locationStatus = checkMyCurrentLocationStatus();
			if (!haveNotifiedLocationStatus) {
				showLocationUnknownAlert();
				haveNotifiedLocationStatus = true;
			}
		}
		if (displayGpsInfo) {
			updateGpsInfoDisplay(location);
		}
	}

	boolean haveNotifiedLocationStatus = false;
	/**
	 * Status codes compared by showLocationUnknownAlert; only codes 1 and 2 trigger the alert.
	 */
	private int LOCATION_SVC_NOT_ENABLED = 1;
	private int LOCATION_UNKNOWN = 2;
	private int LOCATION_VALID = 3;

	public int checkMyCurrentLocationStatus() {
		if (!lm.locationServicesEnabled()) {
			return (LOCATION_SVC_NOT_ENABLED);
		} else {
			// currLocation is the last fix received; before the first one the status is
			// LOCATION_UNKNOWN.
			if (currLocation == null) {
				return (LOCATION_UNKNOWN);
			}
		}
		return (LOCATION_VALID);
	}

	private void showLocationUnknownAlert() {
		if ((locationStatus == LOCATION_UNKNOWN)
				|| (locationStatus == LOCATION_SVC_NOT_ENABLED)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.location_unavailable);
			builder.setMessage(R.string.location_unavailable_message);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

						}
					});
			builder.show();
		}
	}

	/**
	 * Location callbacks may arrive off the UI thread, so the update is posted there, and it is
	 * skipped once the fragment has no activity. The overlay shows the time of the last position,
	 * the request flags, friend-finder status and heap use. Friend-finder status: running with
	 * friends means sharing and receiving; running with none means sharing only; stopped with
	 * friends means receiving only; otherwise neither.
	 */
	private void updateGpsInfoDisplay(final Location loc) {
		Runnable updateGpsInfo = new Runnable() {
			@Override
			public void run() {
				if (getView() != null) {
					View gpsInfoView = getView().findViewById(
							R.id.gps_info_view);
					if (gpsInfoView.getVisibility() != View.VISIBLE) {
						gpsInfoView.setVisibility(View.VISIBLE);
					}
					// Now see if we have permanent views for the location
					// data
					TextView infoTitle = (TextView) getView().findViewById(
							R.id.gps_info_title);
					TextView gpsRequestView = (TextView) getView()
							.findViewById(R.id.gps_requested);
					TextView coordsView = (TextView) getView().findViewById(
							R.id.coords);
					TextView acc_source = (TextView) getView().findViewById(
							R.id.accuracy);
					TextView ffView = (TextView) getView().findViewById(
							R.id.ff_status);
					TextView ffSend = (TextView) getView().findViewById(
							R.id.ff_sendloc);
					TextView ffRecv = (TextView) getView().findViewById(
							R.id.ff_recvloc);
					TextView nativeHeapAlloc = (TextView) getView()
							.findViewById(R.id.native_heap_allocated);
					TextView nativeHeapFree = (TextView) getView()
							.findViewById(R.id.native_heap_free);
					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
					infoTitle.setText("Last Location Update: "
							+ sdf.format(loc.getTime()));
					if (gpsRequestView != null) {
						gpsRequestView.setText("GPS Requested:" + requestedGps
								+ "    Network Requested:" + requestedNetwork);
					}
					if (coordsView != null) {
						coordsView.setText("Lat/Lon: " + loc.getLatitude() + ","
								+ loc.getLongitude());
					}
					if (acc_source != null) {
						acc_source.setText("Accuracy: " + loc.getAccuracy()
								+ " Source: " + loc.getProvider());
					}
					if (ffView != null) {
						if (FriendFinderService.isRunning) {
							Log.d(TAG, "FF IS RUNNING DEBUG");
							if (FriendFinderService.getLastLocationSent() != null) {
								if (ffSend != null) {
									Location location = FriendFinderService
											.getLastLocationSent();
									Date d = FriendFinderService
											.getTimeLastLocationSent();
									String result = location.getLatitude()
											+ "," + location.getLongitude();
									ffSend.setText("Last Sent FF Location: "
											+ result + " " + "at "
											+ sdf.format(d));

								}
							}
							if (ffManager.getFriends().size() > 0) {
								if (timeLastFriendsReceived != null) {
									if (ffRecv != null) {

										ffView.setText("FF Status: Sharing Location, Receiving Friends");
										ffRecv.setText("Last Received FF Location: "
												+ sdf.format(timeLastFriendsReceived));
									}
								}
							} else {
								ffView.setText("FF Status: Sharing Location");
								ffRecv.setText("");
							}
						} else if ((ffManager.getFriends().size() > 0)
								&& !FriendFinderService.isRunning) {
							Log.d(TAG,
									"FF IS NOT RUNNING, BUT STILL FOLLOWING FRIENDS DEBUG");
							if (ffManager.getFriends().size() > 0) {
								ffView.setText("FF Status: Receiving Friend data");
								if (timeLastFriendsReceived != null) {
									if (ffRecv != null) {
										ffRecv.setText("Last Received FF Location: "
												+ sdf.format(timeLastFriendsReceived));
									}
								}
								ffSend.setText("");
							}
						} else {
							Log.d(TAG, "FF IS NOT RUNNING DEBUG");
							ffView.setText("FF Status: Not Sharing, Not Receiving");
							ffSend.setText("");
							ffRecv.setText("");
						}
					}
					// Memory text views
					Double native_alloc = ((double) Debug
							.getNativeHeapAllocatedSize())
							/ ((double) (1024 * 1024));
					Double native_size = ((double) Debug.getNativeHeapSize())
							/ (1024.0 * 1024.0);
					Double native_free = ((double) Debug.getNativeHeapFreeSize())
							/ (1024.0 * 1024.0);
					DecimalFormat df = new DecimalFormat();
					df.setMaximumFractionDigits(2);
					df.setMinimumFractionDigits(2);
					System.gc();
					System.gc();
					if (nativeHeapAlloc != null) {
						nativeHeapAlloc.setText("Native heap. used "
								+ df.format(native_alloc) + "MB of "
								+ df.format(native_size) + "MB ("
								+ df.format(native_free) + "MB free) ");
					}
					if (nativeHeapFree != null) {
						nativeHeapFree
								.setText("Memory used: "
										+ df.format((double) (Runtime
												.getRuntime().totalMemory()
												/ (1024L * 1024L)))
										+ "MB of "
										+ df.format((double) (
												Runtime.getRuntime()
														.maxMemory()
														/ (1024L * 1024L)))
										+ "MB ("
										+ df.format((double) (
												Runtime.getRuntime()
														.freeMemory()
														/ (1024L * 1024L)))
										+ "MB free)");
					}
				}
			}

		};
		if (getActivity() != null) {
			getActivity().runOnUiThread(updateGpsInfo);
		}
	}

	public boolean isWalkingDirections() {
		return showWalkingDirections;
	}

	public int getMapID() {
		return mapID;
	}

	public MapView getMapView() {
		return mapView;
	}

	public void setMapID(int mapID) {
		this.mapID = mapID;
	}

	public int getInitialZoomLevel() {
		return initialZoomLevel;
	}

	/**
	 * Clamps to 0..21, with negatives replaced by 13: 25 becomes 21 and -1 becomes 13.
	 */
	public void setInitialZoomLevel(int initialZoomLevel) {
		if (initialZoomLevel > GOOGLE_MAPS_MAX_ZOOM_LEVEL) {
			initialZoomLevel = GOOGLE_MAPS_MAX_ZOOM_LEVEL;
		} else if (initialZoomLevel < 0) {
			initialZoomLevel = DEFAULT_INITIAL_ZOOM;
		}
		this.initialZoomLevel = initialZoomLevel;
	}

	public int getInitialZoomOffset() {
		return initialZoomOffset;
	}

	/**
	 * Clamps to -5..5: 8 becomes 5 and -7 becomes -5.
	 */
	public void setInitialZoomOffset(int initialZoomOffset) {
		if (initialZoomOffset > MAX_ZOOM_LEVEL_OFFSET) {
			initialZoomOffset = MAX_ZOOM_LEVEL_OFFSET;
		} else if (initialZoomOffset < -MAX_ZOOM_LEVEL_OFFSET) {
			initialZoomOffset = -MAX_ZOOM_LEVEL_OFFSET;
		}
		this.initialZoomOffset = initialZoomOffset;
	}

	@Override
	public void finishedLoading() {
		haveAllDirections = true;
		if (waitingToStart) {
			if (loadingDirDialog != null) {
				loadingDirDialog.dismiss();
			}
			startTour();
		}
	}

	private boolean mSatelliteModeIsDefault = false;

	/**
	 * A map id of 0 always yields false; the comparison ignores case.
	 */
	private static boolean getSatelliteModeSetting(int mapId) {
		boolean result = false;
		if (mapId != 0) {
			String strMapMode = SettingsManager.getStringSetting(
					mapId, SATELLITE_MODE_SETTING, "");
			if (strMapMode.equalsIgnoreCase(MAP_MODE_HYBRID)
					|| strMapMode.equalsIgnoreCase(MAP_MODE_SATELLITE)) {
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}

	private final String MAP_SETTINGS = "MapSettings";

	private boolean haveNearMe;

	protected String mapMarkerBoundType;

	private Map<Integer, LocationInfoManager.SliderItem> sliderItems;

	private int sliderIconHeight;

	private SliderMenu sliderMenu;

	boolean searchable;
	@Inject
	SponsorService sponsorService;

	/**
	 * Runs at most once, because finishedNearMeUpdate sets haveNearMe. The search uses the last
	 * known position, and the camera moves there at zoom 10, which is 0,0 when no position is
	 * known.
	 */
	private void setupNearMe() {
		if (!isHaveNearMe()) {
			NearMeTask nearMe = new NearMeTask(this, mapID, mapPinPath);
			Location fix = getMyLocation();
			nearMe.execute(fix);
			LatLng myLatLng = new LatLng(fix.getLatitude(), fix.getLongitude());
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLatLng, 10));
		}
	}

	@Override
	public int getNearMeRadius() {
		return nearMeRadius;
	}

	public boolean isHaveNearMe() {
		return haveNearMe;
	}

	public void setHaveNearMe(boolean haveNearMe) {
		this.haveNearMe = haveNearMe;
	}

	/**
	 * The connection service may refuse the operation and show its own alert. Directions run from
	 * the last position to the landmark given by landmarkId; with no position, only a log line is
	 * written.
	 */
	protected void setupWalkingDirections(int pinID) {
		boolean allow = connectionService.isOperationAllowedAndShowAlert(
				getActivity(), "Loading Walking Directions");
		if (allow) {
			AmpLocation latpoint = LocationInfoManager
					.getLocationForItem(landmarkId);
			Location fix = lm.getLastLocation();
			if (fix == null) {
				Log.d(TAG, "unable to get a fix on your location");
			} else {
				AmpLocation curr = new AmpLocation("My Location", (float) fix
						.getLatitude(), (float) fix.getLongitude(), 0);
				Track dirList = DirectionsService.getWalkingDirections(this,
						curr, latpoint);
				setupWalkingDurationTextView(dirList.getDurationString(), DirectionsService.WALKING);
				setupDirectionsListToggle();
				populateDirectionsList(dirList, "Current Location",
						latpoint.getName(), DirectionsService.WALKING);
				// Duration and list use the walking direction type. The polyline is drawn only when
				// TourService has a direction type set.
				if (TourService.getDirectionType() != -1) {
					directionsPolyline = new DirectionsPolyline(mMap, dirList);
					directionsPolyline.drawLine();
				}

			}
		}
	}

	/**
	 * Does nothing unless the layout has the toggle bar. The bar uses the tour background darkened
	 * by getHSV. The radio group is hidden when no direction type is set (-1). Choosing the map
	 * side re-runs setupLandmark, which adds the landmark marker again, and shows the duration
	 * text outside tours; choosing the list side shows the steps and hides that text.
	 */
	protected void setupDirectionsListToggle() {
		LinearLayout l = (LinearLayout) getView().findViewById(
				R.id.directions_toggle_layout);
		if (l != null) {
			String[] tourColors = getTourColors();
			if (!tourColors[0].equals("")) {
				int bgColor = ColorService.getColorInt(tourColors[0]);
				int darkerBg = getHSV(bgColor);
				l.setBackgroundColor(darkerBg);
			}
			l.setVisibility(View.VISIBLE);
			final ListView directionsList = (ListView) getView().findViewById(
					R.id.directions_list);
			final TextView textView = (TextView) getView().findViewById(
					R.id.walking_dir_text);
			RadioGroup directionsToggle = (RadioGroup) getView().findViewById(
					R.id.directions_group);
			if (directionType != -1) {
				directionsToggle.setVisibility(View.VISIBLE);
			} else {
				directionsToggle.setVisibility(View.GONE);
			}
			directionsToggle
					.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group,
								int checkedId) {
							if (checkedId == R.id.mapToggle) {
								viewingTextDirections = false;
								setupLandmark();
								directionsList.setVisibility(View.GONE);
								if (!isTour) {
									textView.setVisibility(View.VISIBLE);
								}
							} else {
								viewingTextDirections = true;
								directionsList.setVisibility(View.VISIBLE);
								textView.setVisibility(View.GONE);
							}
						}
					});
		}
	}

	protected void populateDirectionsList(Track directions,
			String originDescrip, String currLocLabel, int directionType) {
		ListView directionsList = (ListView) getView().findViewById(
				R.id.directions_list);
		DirectionsMenuAdapter adapter = new DirectionsMenuAdapter(
				getActivity(), directions, originDescrip, currLocLabel,
				directionType);
		directionsList.setAdapter(adapter);
	}

	/**
	 * Acts only in connected mode. Location markers are created on first use, from the custom pin
	 * when mapPinPath is set, whose file name is the part after the last slash ("a/b/pin.png"
	 * gives "pin.png"). The old route is cleared, the new one drawn, the destination marked, and
	 * the camera fitted to start and end with 5 px padding.
	 */
	public void handleDirectionsUI(Track directions, String landmarkName,
			int directionType) {
		if (connectionService.isConnectedMode()) {
			if (directionsPolyline != null) {
				directionsPolyline.clearDirectionsLines();
			}
			if (locationMarkers == null) {
				if (mapPinPath != null && !mapPinPath.equals("")) {
					int mapPinMaxDimen = SettingsManager.getIntegerSetting(mapID, "mappinmaxdimension",
							LocationItem.MAP_PIN_DEFAULT_WIDTH);
					String nameOfFile = mapPinPath
							.substring(mapPinPath.lastIndexOf("/") + 1);
					Drawable drawable = ImageFinder.getDrawable(nameOfFile,
							mapPinPath, mapPinMaxDimen);
					BitmapDrawable locationMarker = (BitmapDrawable) LocationInfoManager
							.getCustomMapMarker(mapID, drawable, mapPinMaxDimen);
					locationMarkers = new LocationMarkers(
							this, locationMarker.getBitmap());
				} else {
					locationMarkers = new LocationMarkers(
							this, defaultLocationMarker.getBitmap());
				}
			}
			setupWalkingDurationTextView(directions.getDurationString(),
					directionType);
			setupDirectionsListToggle();
			populateDirectionsList(directions, "Current Location", landmarkName,
					directionType);
			directionsPolyline = new DirectionsPolyline(mMap, directions);
			directionsPolyline.drawLine();
			locationMarkers.addMarker(landmarkName, directions.getEndPoint()
					.getLatLng());
			// Set zoom
			LatLng startPoint = directions.getStartPoint().getLatLng();
			LatLng endPoint = directions.getEndPoint().getLatLng();
			LatLngBounds bounds = new LatLngBounds.Builder()
					.include(startPoint).include(endPoint).build();
			mMap.animateCamera(CameraUpdateFactory
					.newLatLngBounds(bounds, 5));
		}
	}

	/**
	 * An empty time gives an empty string. Otherwise the resource format gets the time and a mode
	 * word: "15 mins" with WALKING gives the format filled with "15 mins" and "walk". An unknown
	 * type uses "none".
	 */
	private String getDurationString(String timeString, int directionType) {
		String result = "";
		if (timeString.equals("")) {
			result = "";
		} else {

			String dirString;
			if (directionType == DirectionsService.BIKING) {
				dirString = "bike ride";
			} else if (directionType == DirectionsService.WALKING) {
				dirString = "walk";
			} else if (directionType == DirectionsService.DRIVING) {
				dirString = "drive";
			} else {
				dirString = "none";
			}
			result = String.format(
					getString(R.string.directions_duration_string), timeString,
					dirString);

		}
		return result;
	}

	/**
	 * While the text directions list is showing, the text is updated but its visibility is left
	 * alone.
	 */
	private void setupWalkingDurationTextView(String timeString,
			int directionType) {
		TextView textView = (TextView) getView().findViewById(
				R.id.walking_dir_text);
		if (textView != null) {
			textView.setText(getDurationString(timeString, directionType));
			if (!viewingTextDirections) {
				textView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Draws one tour leg. All location markers are removed first, so only the current and next
	 * stops are shown. The step list and route line appear only when TourService has directions
	 * and a direction type is set. The camera fits both stops with 100 dp padding, and the next
	 * stop's info window opens. locationMarkers must already exist.
	 */
	private void setupDirections(AmpLocation curr, AmpLocation next) {
		if (directionsPolyline != null) {
			directionsPolyline.clearDirectionsLines();
		}
		locationMarkers.removeMarkers();
		Track dirList = TourService.getCurrentDirections();
		if (dirList != null && next != null && directionType != -1) {
			populateDirectionsList(dirList, curr.getName(), next.getName(),
					directionType);
			directionsPolyline = new DirectionsPolyline(mMap, dirList);
			directionsPolyline.drawLine();
		}
		if (curr != null && next != null) {
			LatLng startLatLng = new LatLng(curr.getLatitude(), curr
					.getLongitude());
			LatLng endLatLng = new LatLng(next.getLatitude(), next
					.getLongitude());
			locationMarkers.addMarker(curr.getName(), curr.getItemId(), startLatLng);
			Marker nextIcon = locationMarkers.addMarker(next.getName(),
					next.getItemId(), endLatLng);
			LatLngBounds bounds = new LatLngBounds.Builder()
					.include(startLatLng).include(endLatLng).build();
			int tourLocationPadding = (int) PxConverter
					.convertDpToPixel(TOUR_LOCATION_PX_PADDING);
			mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds,
					tourLocationPadding));
			
			nextIcon.showInfoWindow();
			TextView tourText = (TextView) getView().findViewById(
					R.id.tour_info_text);
			if (dirList != null) {
				// With no direction type, only the leg's endpoints are shown; otherwise the
				// duration is shown in bold above them.
				if (directionType == -1) {
					String tourInfo = "<br/>" + curr.getName() + " to "
							+ next.getName();
					tourText.setText(Html.fromHtml(tourInfo));
				} else {
					String duration = getDurationString(
							dirList.getDurationString(), directionType);
					String tourInfo = "<b>" + duration + "</b>" + "<br/>"
							+ curr.getName() + " to " + next.getName();
					tourText.setText(Html.fromHtml(tourInfo));
				}
			}
		}
	}

	boolean viewingTextDirections;

	/**
	 * When loading tours is not allowed, the host activity is finished. The direction type is read
	 * and given to TourService before restartTour and loadTourLocations, and the start flags are
	 * reset first so finishedLoading only starts the tour after a press. The "StartTour" argument
	 * presses start automatically.
	 */
	private void setupTour() {
		boolean allow = connectionService.isOperationAllowedAndShowAlert(
				getActivity(), "Loading tours");
		if (!allow) {
			getActivity().finish();
		} else {
			boolean startTour = getArguments().getBoolean("StartTour", false);
			String[] tourColors = getTourColors();
			if (!tourColors[0].equals("")) {
				int bgColor = ColorService.getColorInt(tourColors[0]);
				int darkerBg = getHSV(bgColor);
				LinearLayout tourBar = (LinearLayout) getActivity()
						.findViewById(R.id.tour_bar);
				tourBar.setBackgroundColor(darkerBg);
				LinearLayout dualTourBars = (LinearLayout) getActivity()
						.findViewById(R.id.dual_tour_bars);
				dualTourBars.setBackgroundColor(darkerBg);
			}
			getDirectionType();
			TourService.setDirectionType(directionType);
			setupStartButton();
			haveAllDirections = false;
			waitingToStart = false;
			TourService.restartTour();
			loadTourLocations();
			if (startTour) {
				handleStartButton();
			}
		}
	}

	/**
	 * Pins every tour stop and fits the camera to them with 50 dp padding. Stops at (40.1,-74.0)
	 * and (40.3,-73.9) give bounds from (40.1,-74.0) to (40.3,-73.9).
	 */
	private void loadTourLocations() {
		double minLatitude = MAX_LATITUDE;
		double maxLatitude = MIN_LATITUDE;
		double minLongitude = MAX_LONGITUDE;
		double maxLongitude = MIN_LONGITUDE;

		BitmapDrawable locationMarker = null;
		if (locationMarkers == null) {
			if (mapPinPath != null && !mapPinPath.equals("")) {
				int mapPinMaxDimen = SettingsManager.getIntegerSetting(mapID, "mappinmaxdimension",
						LocationItem.MAP_PIN_DEFAULT_WIDTH);
				String nameOfFile = mapPinPath.substring(mapPinPath
						.lastIndexOf("/") + 1);
				Drawable drawable = ImageFinder.getDrawable(nameOfFile,
						mapPinPath, mapPinMaxDimen);
				locationMarker = (BitmapDrawable) LocationInfoManager
						.getCustomMapMarker(mapID, drawable, mapPinMaxDimen);
				locationMarkers = new LocationMarkers(
						this, locationMarker.getBitmap());
			} else {
				locationMarkers = new LocationMarkers(
						this, defaultLocationMarker.getBitmap());
			}
		}
		List<Item> tourItems = null;
		if (isCustomTour) {
			tourItems = TourManager.getCustomTourItems();
		} else {
			tourItems = ItemManager.getMenuItems(tourId);
		}
		// A stop with its own MapPinPath setting gets its own marker image. Otherwise the custom
		// map pin is used, but locationMarker is non-null only when this call created
		// locationMarkers, so on later calls the stop falls to setupLocation and the set's default
		// bitmap. The stop named by "SocialTourItemId" has its info window opened.
		for (Item item : tourItems) {
			AmpLocation loc = getAmpLocationForLocId(item.getId());
			double lat = loc.getLatitude();
			double lng = loc.getLongitude();

			if (lat < minLatitude) {
				minLatitude = lat;
			}
			if (lat > maxLatitude) {
				maxLatitude = lat;
			}
			if (lng < minLongitude) {
				minLongitude = lng;
			}
			if (lng > maxLongitude) {
				maxLongitude = lng;
			}
			TourService.addTourLocation(loc);
			if (!SettingsManager.getStringSetting(item.getId(), "MapPinPath",
					"").equals("")) {
				BitmapDrawable customMarker = (BitmapDrawable) LocationInfoManager
						.getCustomMapMarker(item.getId(), defaultLocationMarker);
				Marker marker = locationMarkers.addMarker(loc
						.getName(), loc.getItemId(), new LatLng(loc.getLatitude(), loc
						.getLongitude()), BitmapDescriptorFactory
						.fromBitmap(customMarker.getBitmap()));
				if (item.getId() == getArguments().getInt(
						"SocialTourItemId", -1)) {
					marker.showInfoWindow();
				}
			} else if (mapPinPath != null && !mapPinPath.equals("")
					&& locationMarker != null) {
				Marker marker = locationMarkers.addMarker(loc.getName(), loc
						.getItemId(), new LatLng(loc.getLatitude(), loc
						.getLongitude()), BitmapDescriptorFactory
						.fromBitmap(locationMarker.getBitmap()));
				if (item.getId() == getArguments().getInt(
						"SocialTourItemId", -1)) {
					marker.showInfoWindow();
				}
			} else {
				setupLocation(loc);
			}

		}
		// Called only after every stop has been added with addTourLocation.
		TourService.setupTour(this);

		LatLngBounds bounds = LatLngBounds.builder()
				.include(new LatLng(
						maxLatitude, maxLongitude))
				.include(new LatLng(
						minLatitude, minLongitude))
				.build();
		int padding = (int) PxConverter.convertDpToPixel(ALL_TOUR_LOCATION_PX_PADDING);
		mMap.moveCamera(CameraUpdateFactory
				.newLatLngBounds(bounds, padding));

	}

	/**
	 * With a tour colour, the gradient runs from the darkened colour at the top to the base
	 * colour. Without one, it runs from a fixed gray to the darkened default tour-bar colour, with
	 * a 1 px gray border.
	 */
	private void setupStartButton() {
		Button startButton = (Button) getActivity().findViewById(
				R.id.start_button);
		String[] tourColors = getTourColors();
		if (startButton != null) {
			if (!tourColors[0].equals("")) {
				int bgColor = ColorService.getColorInt(tourColors[0]);
				int darkerBg = getHSV(bgColor);
				GradientDrawable gd = getGradientDrawable(darkerBg, bgColor);
				DrawableWrapper.setBackgroundDrawable(startButton, gd);

			} else {
				int bgColor = this
						.getResources()
						.getColor(R.color.tour_bar_color);
				int darkerBg = getHSV(bgColor);
				GradientDrawable gd = new GradientDrawable(
						GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
								ColorService
										.getColorInt("105,105,105,1"),
								darkerBg });
				gd.setCornerRadius(3.0f);
				gd.setStroke(1, ColorService.getColorInt("105,105,105,1"));
				DrawableWrapper.setBackgroundDrawable(startButton, gd);
			}
			startButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleStartButton();
				}
			});

		}
	}

	/**
	 * Until finishedLoading has run, a press only records the wait and shows a progress dialog.
	 */
	private void handleStartButton() {
		if (haveAllDirections) {
			startTour();
		} else {
			waitingToStart = true;
			loadingDirDialog = new ProgressDialog(getActivity());
			loadingDirDialog.setMessage("Loading Directions");
			loadingDirDialog.show();
		}
	}

	/**
	 * Each colour falls back to its resource colour written as a decimal integer string when the
	 * app setting is missing or empty. getTourColors builds the pair once and caches it.
	 */
	private void setupTourColors() {

		String strBGColor = LibraryApplication
				.getAppDomainSetting("tourcontentbackgroundcolor");
		String strTextColor = LibraryApplication
				.getAppDomainSetting("tourcontenttextcolor");
		if (strBGColor == null || strBGColor.equals("")) {
			strBGColor = String.valueOf(this.getResources().getColor(
					R.color.tour_bar_color));
		}
		if (strTextColor == null || strTextColor.equals("")) {
			strTextColor = String.valueOf(this.getResources().getColor(
					R.color.tour_bar_text_color));
		}
		tourColors = new String[2];
		tourColors[0] = strBGColor;
		tourColors[1] = strTextColor;
	}

	private String[] getTourColors() {
		if (tourColors == null) {
			setupTourColors();
		}
		return tourColors;
	}

	private GradientDrawable getGradientDrawable(int topColor, int bottomColor) {
		GradientDrawable gd = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] { topColor,
						bottomColor });
		gd.setCornerRadius(3.0f);
		gd.setStroke(1, bottomColor);
		return gd;
	}

	/**
	 * Scales only the HSV value by 0.8, so a value of 1.0 becomes 0.8 while hue and saturation
	 * stay. HSVToColor returns a fully opaque colour.
	 */
	private int getHSV(int bgColor) {
		float[] hsv = new float[3];
		Color.colorToHSV(bgColor, hsv);
		hsv[2] *= 0.8f; // value component
		int darkerBg = Color.HSVToColor(hsv);
		return darkerBg;
	}

	/**
	 * The per-tour setting defaults to "walking" and is matched exactly, with case; any other
	 * value gives -1, which means no directions.
	 */
	private void getDirectionType() {
		String dirType = SettingsManager.getStringSetting(tourId,
				"tourdirectionstype", "walking");
		if (dirType.equals("walking")) {
			directionType = DirectionsService.WALKING;
		} else if (dirType.equals("biking")) {
			directionType = DirectionsService.BIKING;
		} else if (dirType.equals("driving")) {
			directionType = DirectionsService.DRIVING;
		} else {
			directionType = -1;
		}
	}

	/**
	 * Shows the starting point, styles and wires the step buttons, and disables "previous" because
	 * the tour begins at its start.
	 */
	private void startTour() {
		showTourStart();
		ImageButton prevButton = (ImageButton) getView().findViewById(
				R.id.prev_tour_button);
		ImageButton nextButton = (ImageButton) getView().findViewById(
				R.id.next_tour_button);
		String[] tourColors = getTourColors();
		if (!tourColors[0].equals("")) {
			int bgColor2 = ColorService.getColorInt(tourColors[0]);
			int darkerBg2 = getHSV(bgColor2);
			GradientDrawable gd = getGradientDrawable(bgColor2, darkerBg2);
			DrawableWrapper.setBackgroundDrawable(prevButton, gd);
			DrawableWrapper.setBackgroundDrawable(nextButton, gd);
		}
		setupPrevTourButton(prevButton, nextButton);
		setupNextTourButton(prevButton, nextButton);
		prevButton.setEnabled(false);
		setupDirectionsListToggle();

	}

	/**
	 * Resets to the start: the step list and toggle are hidden, the map side is selected, lines
	 * and markers are cleared, and only the start marker is placed. When opened from a tour stop,
	 * that landmark is the start and "TourPosition" moves the TourService index. tourStarted is
	 * set only when the tour text views exist, and mapLoaded uses it after a view re-creation to
	 * redraw the leg.
	 */
	private void showTourStart() {
		Button startButton = (Button) getView().findViewById(R.id.start_button);
		LinearLayout tourLayout = (LinearLayout) getView().findViewById(
				R.id.tour_info_layout);
		TextView tourText = (TextView) getView().findViewById(
				R.id.tour_info_text);
		ListView directionsList = (ListView) getView().findViewById(
				R.id.directions_list);
		directionsList.setVisibility(View.GONE);
		RadioGroup directionsGroup = (RadioGroup) getView().findViewById(
				R.id.directions_group);
		SegmentedControlButton mapToggle = (SegmentedControlButton) getView()
				.findViewById(R.id.mapToggle);
		mapToggle.setChecked(true);
		directionsGroup.setVisibility(View.INVISIBLE);

		if (directionsPolyline != null) {
			directionsPolyline.clearDirectionsLines();
		}
		if (locationMarkers != null) {
			locationMarkers.removeMarkers();
			mapView.invalidate();
		}
		AmpLocation start = null;
		if (isTourLocation) {
			start = getAmpLocationForLocId(landmarkId);
			int tourPosition = getArguments().getInt("TourPosition", -1);
			if (tourPosition != -1) {
				TourService.setIndexInTour(tourPosition);
			}
		} else {
			start = TourService.getTourStart();
		}
		if (start != null) {
			LatLng currLatLng = new LatLng(start.getLatitude(), start
					.getLongitude());

			Marker nextIcon = locationMarkers.addMarker(start.getName()
					, start.getItemId(), currLatLng);
			nextIcon.showInfoWindow();
			mMap.moveCamera(CameraUpdateFactory
					.newLatLng(currLatLng));
			startButton.setVisibility(View.GONE);
			if (tourText != null && tourLayout != null) {
				tourStarted = true;
				String tourInfo = "<b>" + "Starting Point" + "</b>"
						+ "<br/><br/>" + start.getName();
				tourText.setText(Html.fromHtml(tourInfo));
				tourLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	private boolean doOnlyOnce = false;

	/**
	 * Redraws after the view is re-created during a started tour. The landmark is placed only the
	 * first time; a null current location means the tour is still at its start.
	 */
	private void drawCurrentTourPins() {
		AmpLocation next = TourService.getNextTourLocation();
		AmpLocation curr = TourService.getCurrentTourLocation();
		if (landmarkId != 0 && !doOnlyOnce) {
			setupLandmark();
			doOnlyOnce = true;
		}
		if (curr == null) {
			showTourStart();
		} else {
			setupDirections(curr, next);
		}
	}

	private void setupNextTourButton(final ImageButton prevButton,
			final ImageButton nextButton) {
		String[] tourColors = getTourColors();
		if (!tourColors[0].equals("")) {
			int bgColor = ColorService.getColorInt(tourColors[0]);
			int darkerBg = getHSV(bgColor);
			GradientDrawable gd = getGradientDrawable(bgColor, darkerBg);
			DrawableWrapper.setBackgroundDrawable(nextButton, gd);
			DrawableWrapper.setBackgroundDrawable(prevButton, gd);
		} else {
			int bgColor = this
					.getResources()
					.getColor(R.color.tour_bar_color);
			int darkerBg = getHSV(bgColor);
			GradientDrawable gd = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
							ColorService.getColorInt("105,105,105,1"),
							darkerBg });
			gd.setCornerRadius(3.0f);
			gd.setStroke(1, ColorService.getColorInt("105,105,105,1"));
			DrawableWrapper.setBackgroundDrawable(nextButton, gd);
			DrawableWrapper.setBackgroundDrawable(prevButton, gd);
		}
		// The index is advanced before the current and next stops are read. Next is disabled once
		// TourService reports the last leg.
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TourService.incrementIndexInTour();
				RadioGroup directionsGroup = (RadioGroup) getView()
						.findViewById(R.id.directions_group);
				if (directionType != -1) {
					directionsGroup.setVisibility(View.VISIBLE);
				} else {
					directionsGroup.setVisibility(View.GONE);
				}
				prevButton.setEnabled(true);
				setupDirections(TourService.getCurrentTourLocation(), TourService
						.getNextTourLocation());
				if (TourService.isLastDirection()) {
					nextButton.setEnabled(false);
				}
			}
		});

	}

	private void setupPrevTourButton(final ImageButton prevButton,
			final ImageButton nextButton) {
		String[] tourColors = getTourColors();
		if (!tourColors[0].equals("")) {
			int bgColor = ColorService.getColorInt(tourColors[0]);
			int darkerBg = getHSV(bgColor);
			GradientDrawable gd = getGradientDrawable(bgColor, darkerBg);
			DrawableWrapper.setBackgroundDrawable(nextButton, gd);
		} else {
			int bgColor = this
					.getResources()
					.getColor(R.color.tour_bar_color);
			int darkerBg = getHSV(bgColor);
			GradientDrawable gd = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
							ColorService.getColorInt("105,105,105,1"),
							darkerBg });
			gd.setCornerRadius(3.0f);
			gd.setStroke(1, ColorService.getColorInt("105,105,105,1"));
			DrawableWrapper.setBackgroundDrawable(nextButton, gd);
		}
		// The previous stop is read before the index is moved. When there is none, the index is
		// set to -1 and the start screen is shown; otherwise the index is decremented and the
		// earlier leg drawn.
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RadioGroup directionsGroup = (RadioGroup) getView()
						.findViewById(R.id.directions_group);
				if (directionType != -1) {
					directionsGroup.setVisibility(View.VISIBLE);
				} else {
					directionsGroup.setVisibility(View.GONE);
				}
				nextButton.setEnabled(true);
				AmpLocation curr = TourService.getPreviousTourLocation();
				AmpLocation next = TourService.getCurrentTourLocation();
				if (curr == null) {
					TourService.setIndexInTour(-1);
					showTourStart();
				} else {
					TourService.decrementIndexInTour();
					setupDirections(curr, next);
				}
			}
		});

	}

	/**
	 * The setting is in seconds: "5" gives 5000 ms, and a non-numeric value throws
	 * NumberFormatException. Any running timer is cancelled so two never poll at once. The first
	 * poll runs after 1 second.
	 */
	private void startPeriodicFriendLocationUpdates() {
		// Get the configured update frequency
		int msBetweenUpdates = DEFAULT_MS_BETWEEN_FRIEND_UPDATES;
		String value = LibraryApplication
				.getAppDomainSetting(FRIEND_UPDATE_SECS_IEP);
		if (value != null) {
			if (value.trim().length() > 0) {
				int secondsBetweenUpdates = Integer.parseInt(value);
				msBetweenUpdates = secondsBetweenUpdates * 1000;
			}
		}
		if (friendUpdateTimer != null) {
			friendUpdateTimer.cancel();
		}
		this.friendUpdateTimer = new Timer();
		friendUpdateTimer.schedule(new FriendLocationUpdaterTask(), 1000,
				msBetweenUpdates);
	}

	/**
	 * The default bitmap is the map's custom marker at mapPinWidth, used only if no marker set
	 * exists yet. The camera centers on the landmark, and the info window opens after a delay
	 * unless the text list is showing.
	 */
	protected void setupLandmark() {
		BitmapDrawable drawable = (BitmapDrawable) LocationInfoManager
				.getCustomMapMarker(mapID, this.getResources().getDrawable(
						LOCATION_DRAWABLE), mapPinWidth, getActivity());
		if (locationMarkers == null) {
			locationMarkers = new LocationMarkers(
					this, drawable.getBitmap());
		}
		AmpLocation latpoint = getAmpLocationForLocId(landmarkId);
		if (latpoint != null) {
			mMap.moveCamera(CameraUpdateFactory
					.newLatLng(new LatLng(latpoint.getLatitude(), latpoint
							.getLongitude())));
			Marker item = setupLocation(latpoint);
			if (!viewingTextDirections) {
				markLocationAfterDelay(item);
			}
		}
	}

	private AmpLocation getAmpLocationForLocId(int locationId) {
		AmpLocation latpoint = LocationInfoManager
				.getLocationForItem(locationId);
		return latpoint;
	}

	private void markLocationAfterDelay(final Marker item) {
		// The Handler is created on the calling thread, the UI thread here, so the info window
		// opens there a second later.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (locationMarkers != null) {
					item.showInfoWindow();
				}
			}
		}, 1000);
	}

	private Marker setupLocation(AmpLocation loc) {
		Marker marker = locationMarkers.addMarker(loc.getName(), loc.getItemId(),
				new LatLng(loc.getLatitude(), loc.getLongitude()));
		return marker;
	}

	/**
	 * Replaces any marker set with a green-dot set and marks the camera target, which
	 * setupInitialZoom has just moved to the initial center. Later landmark or tour code reuses
	 * this set because it only creates one when none exists.
	 */
	private void markCenter() {
		BitmapDrawable drawable = (BitmapDrawable) this.getResources()
				.getDrawable(R.drawable.com_green_dot);
		locationMarkers = new LocationMarkers(
				this, drawable.getBitmap());
		String centerName = getArguments().getString("centerName");
		locationMarkers
				.addMarker(centerName, mMap.getCameraPosition().target);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		// A missing or blank "searchablemap" argument means searchable; otherwise
		// Boolean.parseBoolean decides, so "yes" turns search off.
		String value = getArguments().getString("searchablemap");
		if (value == null || value.trim().length() == 0) {
			searchable = true;
		} else {
			searchable = Boolean.parseBoolean(value);
		}
		if (searchable) {
			menu.removeItem(R.menu.search_menu);
			inflater.inflate(R.menu.search_menu, menu);
			SearchManager searchManager = (SearchManager) getActivity()
					.getSystemService(Context.SEARCH_SERVICE);
			SearchView searchView = (SearchView) menu.findItem(R.id.search)
					.getActionView();
			searchView.setSubmitButtonEnabled(true);
			searchView.setSearchableInfo(searchManager
					.getSearchableInfo(getActivity().getComponentName()));
			searchView
					.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

						// A submitted query opens the locations list with this map's id, the last
						// known position and the query text.
						@Override
						public boolean onQueryTextSubmit(String query) {
							Intent intent = new Intent(getActivity(),
									LocationsActivity.class);
							intent.putExtra("nearMe", false);
							intent.putExtra("mapId", mapID);
							intent.putExtra("currLocation", getMyLocation());
							intent.putExtra("query", query);
							startActivity(intent);
							return true;
						}

						@Override
						public boolean onQueryTextChange(String newText) {
							return false;
						}
					});
		} else {
			super.onCreateOptionsMenu(menu, inflater);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// Without a current position, the list opens with only the near-me flag.
		case NEAR_ME:
			AnalyticsManager.nearMePressed();
			Intent intent = new android.content.Intent()
					.setClass(getActivity(), LocationsActivity.class);
			intent.putExtra("nearMe", true);
			if (currLocation != null) {
				intent.putExtra("Name", getArguments().getString("Name"));
				intent.putExtra("mapId", mapID);
				intent.putExtra("nearMeLat",
						currLocation.getLatitude());
				intent.putExtra("nearMeLon",
						currLocation.getLongitude());
			}
			startActivity(intent);
			return true;
		default:
			return false;
		}
	}

	@Override
	public View getSliderMenuView() {
		return getView().findViewById(R.id.slider_import);
	}

	@Override
	public void showLocationsForSliderItem(int id) {
		if (sliderItemMarkers != null) {
			LocationMarkers markers = sliderItemMarkers.get(id);
			if (markers != null) {
				markers.setAllVisible();
			}
		}
	}

	/**
	 * sliderItemMarkers must already exist; it is created in setupSliderItemOverlays.
	 */
	public boolean haveLocationForSliderItem(int id) {
		LocationMarkers markers = sliderItemMarkers.get(id);
		return (markers != null && !markers.isEmpty());
	}

	@Override
	public void showAllSliderLocations() {
		if (sliderItemMarkers != null && sliderItemMarkers.size() > 0) {
			for (LocationMarkers m : sliderItemMarkers.values()) {
				m.setAllVisible();
			}
		}
	}

	@Override
	public void hideLocationsForSliderItem(int id) {
		if (sliderItemMarkers != null) {
			LocationMarkers markers = sliderItemMarkers.get(id);
			if (markers != null) {
				markers.setAllInvisible();
			}
		}
	}

	/**
	 * Built once and cached. With is_pbn, items come from the advanced map id and are filled for
	 * currentBounds, which mapLoaded or the camera listener set; otherwise they are filtered by
	 * the displayed categories.
	 */
	@Override
	public Map<Integer, LocationInfoManager.SliderItem> getSliderItems() {
		if (sliderItems == null) {
			if (getActivity().getResources().getBoolean(R.bool.is_pbn)) {
				sliderItems = LocationInfoManager.getPbnSliderMenuForMap(LocationInfoManager.getAdvancedMapId(), defaultLocationMarker, mapPinWidth);
				LocationInfoManager.populateLocations(sliderItems, this.getCurrentBounds());
			} else {
				sliderItems = LocationInfoManager.getSliderMenuForMap(mapID,
						getDisplayCategories(), this.defaultLocationMarker,
						mapPinWidth, getSliderIconHeight(), getActivity());
			}
		}
		return sliderItems;
	}

	/**
	 * "parks, cafes,shops" gives parks, cafes and shops; without the argument, null is returned.
	 */
	private List<String> getDisplayCategories() {
		String cats = getArguments().getString("displayedcategories");
		List<String> categories;
		if (cats == null) {
			categories = null;
		} else {
			String[] catArray = cats.split(",\\s*");
			categories = Arrays.asList(catArray);
		}
		return categories;
	}

	/**
	 * The slider is enabled by the "useslidermenu" argument, then the "showslidermenu" argument,
	 * then the app setting. Its height is the icon height plus 10 dp: a 48 dp icon at density 2
	 * gives 96 + 20 = 116 px.
	 */
	protected void setupSliderBar(View view) {
		// Show slider menu?
		boolean showSliderMenu = false;
		String val = getArguments().getString("useslidermenu");
		if (Boolean.parseBoolean(val)) {
			showSliderMenu = true;
		} else {
			val = getArguments().getString("showslidermenu");
			if (Boolean.parseBoolean(val)) {
				showSliderMenu = true;
			} else {
				if (LibraryApplication.getAppDomainSettingBoolean(
						"showslidermenu", false)) {
					showSliderMenu = true;
				}
			}
		}
		// If so then add layout and slider
		if (showSliderMenu) {
			View sliderImport = view
					.findViewById(R.id.slider_import);
			int padding = (int) (PxConverter.convertDpToPixel(10.0f));
			int layoutHeight = getSliderIconHeight() + padding;
			if (sliderImport != null) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sliderImport
						.getLayoutParams();
				params.height = layoutHeight;

				sliderMenu = new SliderMenu(this, getSliderIconHeight());
				sliderMenu.launchTask();

			}
		}
	}

	/**
	 * The setting is in dp, default 48, and the pixel value is cached once it is positive.
	 */
	public int getSliderIconHeight() {
		if (sliderIconHeight <= 0) {
			sliderIconHeight = SettingsManager.getIntegerSetting(mapID, "SliderMenuIconSize",
					DEFAULT_SLIDER_ICON_HEIGHT);
			sliderIconHeight = (int) PxConverter
					.convertDpToPixel(sliderIconHeight);
		}
		return sliderIconHeight;
	}

	private void clearSliderLocations() {
		if (sliderItemMarkers != null) {
			for (LocationMarkers item : sliderItemMarkers.values()) {
				item.removeMarkers();
			}
		}
	}

	/**
	 * Old markers are removed, then each slider item that has locations gets its own marker set
	 * with that item's bitmap. sliderMenu must exist whenever there are items. One toast says no
	 * item has locations; another says the user's selected items have none.
	 */
	@Override
	public void setupSliderItemOverlays() {
		clearSliderLocations();
		boolean sliderHaveLocations = false;
		boolean selectedItemHaveLocations = false;
		sliderItemMarkers = new HashMap<Integer, LocationMarkers>();
		if (sliderItems != null && sliderItems.size() > 0) {
			// Add markers for every slider item that has locations
			for (LocationInfoManager.SliderItem item : sliderItems.values()) {
				if (item != null) {
					List<AmpLocation> items = item.getLocations();
					if (items != null && items.size() > 0) {
						sliderHaveLocations = true;

						Bitmap marker = ((BitmapDrawable) item.getMarker())
								.getBitmap();
						LocationMarkers markers = new LocationMarkers(
								this, marker);
						markers.addMarkers(items, false);
						sliderItemMarkers.put(item.getId(), markers);
					}
				}
			}
			SparseIntArray selected = sliderMenu.getUserSliderItems();
			for (int i = 0; i < selected.size(); i++) {
				int key = selected.keyAt(i);
				// The selected slider item id is the value stored under the key at i.
				int id = selected.get(key);
				if (haveLocationForSliderItem(id)) {
					selectedItemHaveLocations = true;
				}
			}
			if (!sliderHaveLocations) {
				Toast.makeText(this.getActivity(),
						getString(R.string.no_locations_here), Toast.LENGTH_LONG)
						.show();
			} else if (!selectedItemHaveLocations) {
				Toast.makeText(
						this.getActivity(),
						getString(R.string.no_locations_visible),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Minimum zoom comes from the argument, then the app setting, then 10; a non-numeric value
	 * throws. Only is_pbn builds register the listener. At or above that zoom, the bounds are
	 * refreshed and the slider reloads; below it, markers are cleared and a toast shown, but only
	 * when the zoom changed, so panning at one zoom does not repeat it.
	 */
	@Override
	public void setupSliderMapListener() {
		String iep = getArguments().getString(MIN_LOCATION_ZOOM_IEP);
		if (iep == null) {
			iep = LibraryApplication
					.getAppDomainSetting(MIN_LOCATION_ZOOM_IEP);
		}
		if (iep != null) {
			minZoomSliderLocations = Integer.parseInt(iep);
		} else {
			minZoomSliderLocations = DEFAULT_MIN_LOCATION_ZOOM;
		}

		if (this.getActivity().getResources().getBoolean(R.bool.is_pbn)) {
			this.getMap().setOnCameraChangeListener(
					new GoogleMap.OnCameraChangeListener() {

						@Override
						public void onCameraChange(CameraPosition cameraPosition) {
							if (sliderMenu != null) {
								if (cameraPosition.zoom >= minZoomSliderLocations) {
									currentBounds = getMap().getProjection().getVisibleRegion().latLngBounds;
									sliderMenu
											.launchUpdateTask(currentBounds);
								} else {
									if (currentZoom != cameraPosition.zoom) {
										clearSliderLocations();
										Toast.makeText(
												getActivity(),
												getString(R.string.zoom_for_locations),
												Toast.LENGTH_LONG).show();
									}
								}
								currentZoom = cameraPosition.zoom;
							}
						}
					});
		}
	}

	@Override
	public int getMapId() {
		return mapID;
	}

	public boolean isMapInitialized() {
		return mapInitialized;
	}

	@Override
	public Activity getMapActivity() {
		return getActivity();
	}

	/**
	 * GeoPoint stores microdegrees: 40712800 becomes 40.7128.
	 */
	public static LatLng fromGeoPoint(GeoPoint gp) {
		double lat = ((double) gp.getLatitudeE6()) / 1E6;
		double lng = ((double) gp.getLongitudeE6()) / 1E6;
		return new LatLng(lat, lng);
	}

	@Override
	public GoogleMap getMap() {
		return mMap;
	}

	@Override
	public void finishedNearMeUpdate(LocationMarkers item) {
		setHaveNearMe(true);
		locationMarkers = item;
	}

	protected void setupClickHandler() {
		mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker marker) {
				infoWindowClicked(marker);
			}

		});
	}

	/**
	 * Only LOCATION markers react; the type comes from the MarkerInfoMap created in loadMap.
	 */
	public void infoWindowClicked(Marker marker) {
		MarkerInfoMap.MarkerType type = getMarkerInfo().getType(marker);
		MarkerInfoMap.MarkerInfo markerInfo = getMarkerInfo().getMarkerInfo(marker);
		if (type == MarkerInfoMap.MarkerType.LOCATION) {
			this.handleLocationMarkerClick(markerInfo.getMarkerId(), marker);
		}
	}

	/**
	 * The "LocationSelectionBehavior" setting chooses: "none" ignores the tap, "page" maps the
	 * location to its item id, and anything else uses the marker id. Social tours open the
	 * tour-stop screen with the stop's description and the marker title; other maps open the
	 * item's own screen.
	 */
	private void handleLocationMarkerClick(final int markerId, Marker overlay) {
		int itemId = markerId;
		String locBehavior = SettingsManager.getStringSetting(markerId,
				"LocationSelectionBehavior", "location");
		if (!locBehavior.equalsIgnoreCase("none")) {
			if (locBehavior.equalsIgnoreCase("page")) {
				itemId = LocationInfoManager.getItemIdForLocation(markerId);
			}
			if (isSocialTour()) {
				Intent intent = new Intent(getActivity(),
						SocialTourStopActivity.class);
				Factory.getNavigationManager().getIntentForItem(itemId);
				intent.setClass(getActivity(), SocialTourStopActivity.class);
				intent.putExtra("Id", itemId);
				intent.putExtra("TourId",
						getTourId());
				intent.putExtra(
						"Description",
						SettingsManager.getStringSetting(itemId,
								"TourStopDescription", ""));
				intent.putExtra("Name", overlay.getTitle());
				startActivity(intent);
			} else {
				Intent intent = Factory.getNavigationManager().getIntentForItem(itemId);
				startActivity(intent);
			}
		}
	}

	public MarkerInfoMap getMarkerInfo() {
		return markerInfo;
	}

	public void setMarkerInfo(MarkerInfoMap markerInfo) {
		this.markerInfo = markerInfo;
	}

	/**
	 * MapView needs onLowMemory and onSaveInstanceState forwarded from the host.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mapView != null) {
			mapView.onLowMemory();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mapView != null) {
			mapView.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onShowedFragment(int index) {
	}

	/**
	 * Runs on the Timer thread: friends are fetched there and redrawn on the UI thread. Polling
	 * stops once the fragment is detached or the friend list is empty, until resumeMap starts a
	 * new timer.
	 */
	private class FriendLocationUpdaterTask extends TimerTask {

		@Override
		public void run() {
			ffManager.updateFriends();
			timeLastFriendsReceived = new Date();
			final List<Friend> friends = ffManager.getFriends();
			if (getActivity() == null) {
				friendUpdateTimer.cancel();
			} else {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						friendMarkers.redrawFriends(friends);
					}
				});
				if (friends.size() == 0) {
					friendUpdateTimer.cancel();
				}
			}
		}
	}

	/**
	 * The progress dialog cannot be cancelled. Both steps check mapInitialized, so a view
	 * destroyed during loading skips loadMap or mapLoaded.
	 */
	private class LoadMapTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dialog;

		public LoadMapTask() {

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = ProgressDialog.show(getActivity(),
					getString(R.string.map_loading_title),
					getString(R.string.map_loading_text), true, false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			if(mapInitialized)
				loadMap();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(mapInitialized)
				mapLoaded();
			// Dismissal errors are ignored so the task always ends quietly.
			try {
				dialog.dismiss();
				dialog = null;
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onLocationDisconnected() {
	}

}
