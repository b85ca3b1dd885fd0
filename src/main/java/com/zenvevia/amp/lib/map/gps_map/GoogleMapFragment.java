/*
 * Shows a Google map for the item whose id comes in the fragment arguments, plotting either
 * keyword-filtered locations or all locations of the map, with an optional toolbar for map type, a
 * friend finder link, a "my spot" marker and routes to a destination. Setup is split in two:
 * loadMap reads arguments and stored settings into fields, and mapLoaded builds the toolbar and
 * plots from those fields. Routes for walking, biking and driving are fetched in the background,
 * cached per mode and dropped whenever the device location changes. The marked spot lives in
 * SharedPreferences as integer microdegrees, with zero meaning no spot.
 */
package com.zenvevia.amp.lib.map.gps_map;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.image.DrawableWrapper;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.map.gps_map.locations.LocationItem;
import com.zenvevia.amp.lib.map.gps_map.track.Track;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.uielements.RadioButtonCenter;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

/**
 * Acts as its own directions delegate and as a location listener, so location updates and route
 * results both arrive here.
 */
public class GoogleMapFragment extends AbstractGoogleMapFragment implements 
		DirectionsService.GetDirectionsTask.DirectionsLoadedDelegate, 
		AmpLocationManager.AmpLocationListener {

	
	//My Spot UI Items
	protected boolean  canMarkMySpot;
	/**
	 * Largest pixel dimension the custom spot marker image is scaled to, read from the map's
	 * settings.
	 */
	protected int markMySpotMarkerWidth;
	protected String mySpotName;
	protected Drawable mySpotDrawable;
	/**
	 * The spot marker on the map; null when no spot is shown, which the alert's "find" option and
	 * moveParkingItem check.
	 */
	protected Marker mySpotMarker;
	/**
	 * Drawable for the spot button, not the button view itself.
	 */
	protected Drawable mySpotButton;
	protected String mySpotDialogMessage;
	
	private final String TAG = "GoogleMapFragment";
	public static final int ACCURACY_THRESHOLD = 60;

	public static final int MARK_MY_SPOT_DEFAULT_BUTTON_ID = R.drawable.mms_parking;
	public static final int MARK_MY_SPOT_DEFAULT_MARKER_ID = R.drawable.carspot;
	/**
	 * Keys read per map through SettingsManager, except IEP_CAN_MARK_MY_SPOT, which is read from
	 * the fragment arguments.
	 */
	public static final String IEP_MARK_MY_SPOT_NAME = "MarkMySpotName";
	public static final String IEP_MARK_MY_SPOT_DIALOG_TITLE = "markmyspotdialogtitle";
	public static final String IEP_MARK_MY_SPOT_SHOW_DIALOG = "showmyspotalert";
	public static final String IEP_MARK_MY_SPOT_DIALOG_MESSAGE = "myspotalerttext";
	public static final String IEP_MARK_MY_SPOT_BUTTON_PATH = "markbutton";
	public static final String IEP_MARK_MY_SPOT_MARKER_PATH = "markindicator";
	public static final String IEP_MARK_MY_SPOT_MARKER_WIDTH = "markmyspotmarkerwidth";
	public static final String IEP_CAN_MARK_MY_SPOT = "canmarkmyspot";
	protected String mySpotTitle;
	/**
	 * Default false; when true, the first press of the spot button shows an explanatory dialog
	 * instead of marking at once.
	 */
	protected boolean showMySpotAlert = false;
	public static final String MAP_PREFS = "GpsMapSettings";

	/**
	 * Stays null when no keywords apply and plotting all locations is turned off, in which case
	 * mapLoaded plots nothing.
	 */
	List<AmpLocation> locations;

	/**
	 * Set by hasDrivingDirections; every route request and redraw uses it as the target.
	 */
	private String destinationString;
	private String destinationMode;
	/**
	 * Per-mode route cache, filled by handleLoadedDirections and cleared in onLocationChanged.
	 */
	private Track walkingDirections;
	private Track drivingDirections;
	private Track bikingDirections;
	/**
	 * Also the mode number passed to GetDirectionsTask.execute; each result is filed under the
	 * mode it was requested for.
	 */
	private int currentDirectionsMode; //1 == walking, 2 == biking, 3 == driving
	
	protected boolean fullScreen;

	/**
	 * True once a spot marker has been created in this fragment; selects the spot menu over
	 * creating a new spot.
	 */
	private boolean haveSpotSetting;

	/* (non-Javadoc)
	 * @see com.zenvevia.amp.lib.map.gps_map.AbstractGoogleMapFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState,
				R.layout.gps_map);
	}

	/**
	 * Fills the fields that mapLoaded consumes, so it has to run first; does nothing once the
	 * fragment is detached.
	 */
	@Override
	public void loadMap() {
		super.loadMap();
		if (this.isAdded()) {
			mapID = getArguments().getInt("Id", 0);
		
			// Must run before setupMarkMySpot, which is only done when marking is allowed.
			canMarkMySpot = getCanMarkMySpot();
			if (canMarkMySpot) {
				setupMarkMySpot();
			}
			String[] keywords = getKeywords();
			tourId = this.getArguments().getInt("TourId", 0);
			// A nonzero tour id forces the non-keyword branch, so tour maps plot only when
			// plot_all_locations is set.
			if (tourId != 0) {
				keywords = null; //on a tour, ignore any keywords assigned to the map
			}
			// Only the first keyword is tested for the wildcard, so "*,parking" still loads every
			// location of the map.
			if (keywords != null && keywords.length > 0){
				//special case - display * keyword to show all
				if (keywords[0].trim().equalsIgnoreCase("*")) {
					locations = LocationInfoManager.getLocationsForMap(mapID);
				}else {
					locations = LocationInfoManager.getAllLocations(keywords);
				}
			} else if (getResources().getBoolean(R.bool.plot_all_locations)){
				locations = LocationInfoManager.getLocationsForMap(mapID);
			} 
			// Falls back to the current initialMapCenter when the argument is absent or malformed.
			initialMapCenter = parseMapCenter();
		}
	}
	
	/**
	 * Builds the UI from state left by loadMap; the slider is skipped on tours.
	 */
	@Override
	public void mapLoaded() {
		super.mapLoaded();
		if (this.isAdded()) {
			setupToolbar(getView());
			
			// Slider bar only if no tourId
			if (this.getArguments().getInt("TourId",0) == 0) {
				setupSliderBar(getView());
			}
	
			// Null here means loadMap chose no location set; an empty list still reaches
			// plotLocations.
			if (locations != null) {
				plotLocations(locations);
			}
		}
	}

	/**
	 * Expects "lat,lon", e.g. "40.5,-74.25" gives LatLng(40.5, -74.25); parts after the second are
	 * ignored, and a non-numeric part throws NumberFormatException.
	 */
	private LatLng parseMapCenter() {
		String mapCenter = this.getArguments().getString("initialmapcenter");
		LatLng center =  initialMapCenter;
		if (mapCenter != null) {
			String[] latLon = mapCenter.split(",");
			if (latLon.length > 1 && latLon[0] != null && latLon[1] != null) {
				center = new LatLng(Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1]));
			}
		}
		return center;
	}
	
	/**
	 * Reads the spot settings under the database lock, then resolves the marker and button images,
	 * falling back to bundled drawables when a path is empty or its image is not found.
	 */
	private void setupMarkMySpot() {
		String mySpotButtonPath = "";
		String mySpotMarkerPath = "";
		DatabaseService db = Factory.getMainDatabase();
		try {
			// Any exception while reading is dropped; fields read before it keep their new values
			// and the rest keep their old ones, while the two paths stay empty and so select the
			// default images.
			db.lock();
			mySpotName  = SettingsManager.getStringSetting(mapID, IEP_MARK_MY_SPOT_NAME, getString(R.string.mark_my_spot_default_spot_name), db);
			mySpotTitle  = SettingsManager.getStringSetting(mapID, IEP_MARK_MY_SPOT_DIALOG_TITLE, getString(R.string.my_spot_alert_title), db);
			showMySpotAlert  = SettingsManager.getBooleanSetting(mapID, IEP_MARK_MY_SPOT_SHOW_DIALOG, showMySpotAlert, db);
			mySpotDialogMessage  = SettingsManager.getStringSetting(mapID, IEP_MARK_MY_SPOT_DIALOG_MESSAGE, "", db);
			mySpotButtonPath = SettingsManager.getStringSetting(mapID, IEP_MARK_MY_SPOT_BUTTON_PATH, "", db);
			mySpotMarkerPath = SettingsManager.getStringSetting(mapID, IEP_MARK_MY_SPOT_MARKER_PATH, "", db);
			markMySpotMarkerWidth = SettingsManager.getIntegerSetting(mapID, IEP_MARK_MY_SPOT_MARKER_WIDTH, LocationItem.MAP_PIN_DEFAULT_WIDTH, db);
		} catch (Exception ex) {
		} finally {
			// Released in finally so a failed read never leaves the database locked.
			db.unlock();
		}
		if(!mySpotMarkerPath.equals("")){
			// Scales the custom marker so its larger side is at most markMySpotMarkerWidth.
			mySpotDrawable = ImageFinder.getDrawableMaxDimension(mySpotMarkerPath, markMySpotMarkerWidth);
		}
		if(mySpotDrawable==null){ //default marker (car icon)
			mySpotDrawable = getResources().getDrawable(MARK_MY_SPOT_DEFAULT_MARKER_ID);
		}
		if(!mySpotButtonPath.equals("")){
			mySpotButton = ImageFinder.getDrawable(mySpotButtonPath);
		}
		if(mySpotButton==null){ //default button
			mySpotButton = getResources().getDrawable(MARK_MY_SPOT_DEFAULT_BUTTON_ID);
		}
	}

	/**
	 * Reads the map's FilterKeywords extra property and splits it on commas without trimming, so
	 * "a, b" yields "a" and " b"; returns null for a missing or blank value.
	 */
	private String[] getKeywords() {
		String[] keywords = null;
		//check for a specific set of keywords to apply to show only the locations that are relevant to this map
		DatabaseService svc = Factory.getMainDatabase();
		try {
			svc.lock();
			String keywordString = svc.getItemExtraProperty(mapID, "FilterKeywords");
			Log.d("GoogleMapFragment","mapID:"+mapID);
			Log.d("GoogleMapFragment", "have keywords:"+keywordString);
			if (keywordString != null && keywordString.trim().length() > 0) {
				keywords = keywordString.split(",");
			}
		} finally {
			svc.unlock();
		}
		return keywords;
	}
	
	/**
	 * Argument is a string; null or anything but a case-insensitive "true" gives false.
	 */
	private boolean getCanMarkMySpot() {
		String result = this.getArguments().getString(IEP_CAN_MARK_MY_SPOT);
		return Boolean.parseBoolean(result);
	}

	/**
	 * Shows the full toolbar when the show_toolbar resource is set or a destination is given;
	 * otherwise shows only the standalone spot button if marking is allowed, else hides the
	 * toolbar.
	 */
	protected void setupToolbar(View view) {
		boolean showToolbar = getResources().getBoolean(R.bool.show_toolbar);
		// Called for its side effect too: it sets destinationString and destinationMode, which
		// setupDirectionsButtons reads later.
		boolean hasDrivingDirections = hasDrivingDirections();
		if (showToolbar || hasDrivingDirections) {
			LinearLayout toolbar = (LinearLayout)  view.findViewById(R.id.toolbar);
			if (toolbar != null) {	
				toolbar.setVisibility(View.VISIBLE);
				setupFriendFinderButton(view);
				setupMarkMySpotButton(view);
				setupMapModeToggle(view);
				setupDirectionsButtons(view);
			}
		} else  {
			// Standalone button path; setupParkingButton is reached through setupCarMarker here.
			if (canMarkMySpot) {
				setupCarMarker(view);
			} else {
				LinearLayout toolbar = (LinearLayout)  view.findViewById(R.id.toolbar);
				if (toolbar != null) {
					toolbar.setVisibility(View.GONE);
				}
			}
		}
	}	


	/**
	 * True for any non-empty destination argument, even one of only spaces; a missing travel mode
	 * becomes "driving".
	 */
	private boolean hasDrivingDirections() {
		destinationString = getArguments().getString("traveldestinationvalue");
		destinationMode = getArguments().getString("travelmode");
		if (destinationMode == null) {
			destinationMode = "driving";
		}
		return destinationString != null && !(destinationString.equals("")); 
	}

	/**
	 * Shows the direction buttons only with a non-blank destination and a known current location;
	 * otherwise the layout is hidden and no route is requested.
	 */
	private void setupDirectionsButtons(View view) {
		LinearLayout directionsLayout = (LinearLayout) view.findViewById(R.id.directions_buttons);
		if (directionsLayout != null) {
			AmpLocation myLocation = getMyAmpLocation();
			// Trims, unlike hasDrivingDirections, so a destination of "  " shows the toolbar but
			// hides these buttons.
			if (destinationString != null && !(destinationString.trim().length() == 0) && myLocation != null) {
				directionsLayout.setVisibility(View.VISIBLE);
			setupDirections(myLocation, destinationString, destinationMode, view);
			setupWalkingButton(view);
			setupDrivingButton(view);
			setupBikingButton(view);
			setupDirectionsTypeToggle(view);
			} else {
				directionsLayout.setVisibility(View.GONE);
			}
		} 
	}
	
	/**
	 * Selects the start mode and its radio button, then requests that mode's route.
	 */
	private void setupDirections(AmpLocation source, String destination, String destinationMode, View view) {
		if (destinationMode.equalsIgnoreCase("walking")) {
			currentDirectionsMode = DirectionsService.WALKING;
			RadioButtonCenter  walkingButton = (RadioButtonCenter) view.findViewById(R.id.walk_dir_tool_button);
			walkingButton.setChecked(true);
		}
		else if (destinationMode.equalsIgnoreCase("biking")) {
			currentDirectionsMode = DirectionsService.BIKING;
			RadioButtonCenter bikingButton = (RadioButtonCenter) view.findViewById(R.id.bike_dir_tool_button);
			bikingButton.setChecked(true);
		}else {
			// Any other mode string, e.g. "transit", falls through to driving.
			currentDirectionsMode = DirectionsService.DRIVING;
			RadioButtonCenter drivingButton = (RadioButtonCenter) view.findViewById(R.id.drive_dir_tool_button);
			drivingButton.setChecked(true);
		}
		// The radio buttons are checked above before setupDirectionsTypeToggle adds its listener,
		// so this first request is not repeated by the listener.
		DirectionsService.GetDirectionsTask task = new DirectionsService.GetDirectionsTask(delegateForMode(currentDirectionsMode),source, destination, getActivity());
		task.execute(currentDirectionsMode);
	}

	/**
	 * Binds the result to the mode it was requested for, so a route arriving after the user
	 * switched mode is cached under its own mode rather than the current one.
	 */
	private DirectionsService.GetDirectionsTask.DirectionsLoadedDelegate delegateForMode(final int mode) {
		return new DirectionsService.GetDirectionsTask.DirectionsLoadedDelegate() {
			@Override
			public void directionsLoaded(Track directions) {
				handleLoadedDirections(directions, mode);
			}
		};
	}
	
	/**
	 * Any checked id other than walk or bike, including -1 when the group is cleared, selects
	 * driving.
	 */
	private void setupDirectionsTypeToggle(View view) {
		RadioGroup dirGroup = (RadioGroup) view.findViewById(R.id.directions_type_group);
		// Fires together with the buttons' click listeners; the mode guard in each show method
		// turns the second call into a no-op.
		dirGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, final int checkedId) {
				if (checkedId == R.id.walk_dir_tool_button) {
					showWalkingDirections();
				} else if (checkedId == R.id.bike_dir_tool_button) {
					showBikingDirections();
				}else  {
					showDrivingDirections();
				}
			}
		});
		
	}

	/**
	 * When the fragment itself is the delegate, the result is filed under whatever mode is current
	 * on arrival.
	 */
	@Override
	public void directionsLoaded(Track directions) {
		handleLoadedDirections(directions, currentDirectionsMode);
	}

	/**
	 * A null route is dropped without caching, so the next switch to that mode requests it again.
	 */
	private void handleLoadedDirections(Track directions, int mode) {
		if (directions != null) {
			// Drawn only if the user has not moved to another mode meanwhile; it is cached either
			// way.
			if (mode == currentDirectionsMode) {
				handleDirectionsUI(directions, destinationString, mode);
			}
			if (mode == DirectionsService.WALKING) {
				walkingDirections = directions;
			} else if (mode == DirectionsService.BIKING) {
				bikingDirections = directions;
			} else {
				drivingDirections = directions;
			}
		}
	}
	
	/**
	 * The click and checked-change listeners both route here.
	 */
	private void setupWalkingButton(View view) {
		Button walkButton = (Button) view.findViewById(R.id.walk_dir_tool_button);
		walkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showWalkingDirections();
			}
		});		
	}

	/**
	 * Updates the mode first, so with no location the mode changes but nothing is drawn or
	 * requested.
	 */
	private void showWalkingDirections() {
		if (currentDirectionsMode != DirectionsService.WALKING) {
			currentDirectionsMode = DirectionsService.WALKING;
			// A cached route is redrawn without a request; the cache is empty after a location
			// change.
			if (walkingDirections == null) {
				AmpLocation location = getMyAmpLocation();
				if (location != null) {
				DirectionsService.GetDirectionsTask task =  new DirectionsService.GetDirectionsTask(delegateForMode(DirectionsService.WALKING), location, destinationString, getActivity());
				task.execute(DirectionsService.WALKING);
				} else {
					Log.w("GoogleMapFragment","Could not load walking directions. Current location is null.");
				}
			} else {
				handleDirectionsUI(walkingDirections, destinationString, DirectionsService.WALKING);
			}
		}
	}
	
	/**
	 * Same flow as the walking button, for driving.
	 */
	private void setupDrivingButton(View view) {
		Button driveButton =  (Button)  view.findViewById(R.id.drive_dir_tool_button);
		driveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showDrivingDirections();
			}
		});
	}

	
	/**
	 * Same guard, cache and request pattern as showWalkingDirections, for driving.
	 */
	private void showDrivingDirections() {
		if (currentDirectionsMode != DirectionsService.DRIVING) {
			currentDirectionsMode = DirectionsService.DRIVING;
			if (drivingDirections == null) {
				AmpLocation  location = getMyAmpLocation();
				if (location != null) {
				DirectionsService.GetDirectionsTask task =  new DirectionsService.GetDirectionsTask(delegateForMode(DirectionsService.DRIVING), location, destinationString, getActivity());
				task.execute(DirectionsService.DRIVING);
				} else {
					 Log.w("GoogleMapFragment", "Could not load driving directions. Current location is null.");
				}	
			} else{
				handleDirectionsUI(drivingDirections, destinationString, DirectionsService.DRIVING);
			}
		}
	}
	
	/**
	 * Same flow as the walking button, for biking.
	 */
	private void setupBikingButton(View view) {
		Button bikeButton = (Button)  view.findViewById(R.id.bike_dir_tool_button);
		bikeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showBikingDirections();
			}
		});
	}


	/**
	 * Same guard, cache and request pattern as showWalkingDirections, for biking.
	 */
	private void showBikingDirections() {
		if (currentDirectionsMode != DirectionsService.BIKING) {
			currentDirectionsMode = DirectionsService.BIKING;
			if (bikingDirections == null) {
				AmpLocation location = getMyAmpLocation();
				if (location != null) {	
				 DirectionsService.GetDirectionsTask task = new DirectionsService.GetDirectionsTask(delegateForMode(DirectionsService.BIKING), location, destinationString, getActivity());
				 task.execute(DirectionsService.BIKING);
				} else {
					Log.w("GoogleMapFragment","Could not load biking directions. Current location is null.");
				}
			}else{
				handleDirectionsUI(bikingDirections, destinationString, DirectionsService.BIKING);
			}
		}
	}
	
	private void showDirectionsLoader() {
		ProgressDialog.show(this.getActivity(), "", "Loading Directions...", true);	
	}
	
	/**
	 * An item id of 0 means no friend finder item, and the button is hidden; if show_ff_button is
	 * false the button keeps its layout visibility.
	 */
	private void setupFriendFinderButton(View view) {
		final Item item = getFFManager().getItemForFriendFinder();
		ImageButton ffButton = (ImageButton) view.findViewById(R.id.friend_finder_button);
		if (ffButton != null && getResources().getBoolean(R.bool.show_ff_button)) {
			if (item.getId() == 0) {
				ffButton.setVisibility(View.GONE);
			} else {
				ffButton.setVisibility(View.VISIBLE);
				ffButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						handleFriendFinderButton(item);
					}
				});
			}
		}
	}

	private void setupMarkMySpotButton(View view) {
		// This local view shadows the mySpotButton drawable field.
		ImageButton mySpotButton = (ImageButton) view.findViewById(R.id.mark_my_spot_button);
		if(!canMarkMySpot){
			mySpotButton.setVisibility(View.GONE);
		}else{
			mySpotButton.setVisibility(View.VISIBLE);
			setupParkingButton(mySpotButton);
		}		
	}
	
	/**
	 * Used when the toolbar is hidden; the configured spot image becomes the button background.
	 */
	private void setupCarMarker(View view) {
		ImageButton mmsButton = (ImageButton) view.findViewById(R.id.mms_parking);
		if(mmsButton != null){
			mmsButton.setVisibility(View.VISIBLE);
			if (mySpotButton!=null) {
				DrawableWrapper.setBackgroundDrawable(mmsButton, mySpotButton);
			}
			setupParkingButton(mmsButton);
		}		
	}
	
	/**
	 * The initial check is made before the listener is attached, so it does not call setMapType;
	 * satellite mode uses the hybrid type.
	 */
	public void setupMapModeToggle(View view) {
		RadioGroup toggleGroup = (RadioGroup) view.findViewById(R.id.map_view_group);
		if(getSatelliteModeIsDefault()){
			toggleGroup.check(R.id.sat_view_tool_button);
		}else{
			toggleGroup.check(R.id.street_view_tool_button);
		}
		toggleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, final int checkedId) {
				if (checkedId == R.id.sat_view_tool_button) {
					getMap().setMapType(GoogleMap.MAP_TYPE_HYBRID);
				} else {
					getMap().setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}
			}
		});
	}
	
	/**
	 * Id 0 is a no-op; otherwise the map id goes with the intent to the friend finder screen.
	 */
	public void handleFriendFinderButton(Item item){
		if (item.getId() == 0) {
			return;
		}else {
			Intent intent = Factory.getNavigationManager().getIntentForItem(item);
			intent.putExtra("mapId", mapID);
			startActivity(intent);
		}	
	}
	
	/**
	 * Cached routes start from an older origin, so all three are cleared; the route on screen is
	 * not redrawn here.
	 */
	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);
		bikingDirections = null;
		walkingDirections = null;
		drivingDirections = null;
	}	

	/**
	 * Builds markers from the map's custom pin scaled to mapPinWidth; the drawable must be a
	 * BitmapDrawable for the cast.
	 */
	private void plotLocations(List<AmpLocation> locations) {
		BitmapDrawable d = (BitmapDrawable) LocationInfoManager.getCustomMapMarker(mapID,this.getResources().getDrawable(LOCATION_DRAWABLE), mapPinWidth, this.getActivity()); 
		locationMarkers = new LocationMarkers(this, d.getBitmap());
		plotLocations(locations, locationMarkers);
	}

	/**
	 * A null markers argument gets a default-pin LocationMarkers that is not stored in
	 * locationMarkers.
	 */
	public void plotLocations(List<AmpLocation> locations, LocationMarkers markers) {
		if (markers == null) {
			BitmapDrawable d = (BitmapDrawable) this.getResources().getDrawable(LOCATION_DRAWABLE);
			markers = new LocationMarkers(this, d.getBitmap());
		}
		// One location gets its info window opened; any other count, including zero, goes to
		// addMarkers.
		if (locations.size() == 1) {
			//no cluster needed
			AmpLocation loc = locations.get(0);
			Marker marker = markers.addMarker(loc.getName(), loc.getItemId(),
					new LatLng(loc.getLatitude(), loc.getLongitude()), true);
			marker.showInfoWindow();
		} else {
			markers.addMarkers(locations);
		}
	}

	/**
	 * Offers cancel, delete, move to the given point and find; the strings are formatted with
	 * mySpotName.
	 */
	private void showMySpotAlert(final LatLng location) {
		CharSequence[] items = {
				getString(R.string.cancel_my_spot_alert),
				String.format(getString(R.string.mark_my_spot_alert_delete_current), mySpotName),
				String.format(getString(R.string.mark_my_spot_alert_mark_new), mySpotName),
				String.format(getString(R.string.mark_my_spot_alert_find_current), mySpotName)
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(mySpotTitle);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        // Item indexes follow the order of the items array above.
		        if(item == 0){
		        	//option to cancel, close the dialog
		        	dialog.dismiss();
		        } else if(item == 1){
		        	//delete the current spot
		        	deleteSpot();
		        } else if(item == 2){
		        	//moves the spot to the current location
		        	moveParkingItem(location);
		        } else if(item == 3){
		        	//Go to the position of the marker   	
		        	if(mySpotMarker != null){	
			        	CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(mySpotMarker.getPosition());
		        		getMap().animateCamera(cameraUpdate);
		        	}
		        }
		    }
		});
		builder.show();
	}
	
	/**
	 * Shown only on the first spot press when the alert is enabled.
	 */
	private void showMySpotDialog(final LatLng location) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(mySpotTitle);
		builder.setMessage(mySpotDialogMessage);
		
		builder.setNegativeButton(R.string.cancel_my_spot_alert, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int item) {
				//option to cancel, close the dialog
				dialog.dismiss();
			}
		});
		
		// Marking here also clears the first-time flag, so this dialog is not shown again.
		builder.setPositiveButton(R.string.mark_my_spot_dialog_mark_button_label, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int item) {
				createParkingItem(location);
				setMySpotFirstTime();
			}
		});
		builder.show();
	}
	
	/**
	 * Adds a centred marker and persists the point; it does not remove an existing marker, which
	 * setSpot does first.
	 */
	private void createParkingItem(LatLng point){
		// Loads the images on demand if setupMarkMySpot has not run.
		if (mySpotDrawable == null) {
			setupMarkMySpot();
		}
		mySpotMarker = getMap().addMarker(new MarkerOptions()
			.position(point)
			.title(mySpotName)
			.anchor(0.5f, 0.5f)
			.icon(BitmapDescriptorFactory.fromBitmap(((BitmapDrawable) mySpotDrawable).getBitmap()))
		);
		haveSpotSetting = true;
		setMySpotFirstTime();
		
		//store the new spot lat/lon
		SharedPreferences.Editor editor = settings.edit();
		// Stores microdegrees truncated toward zero, e.g. 40.712776 becomes 40712776 and
		// -74.005974 becomes -74005974; ±180e6 fits in an int.
		editor.putInt("ParkingLatitude1e6", (int) (point.latitude * 1E6));
		editor.putInt("ParkingLongitude1e6", (int) (point.longitude * 1E6));
		editor.commit();
	}
	
	/**
	 * Replaces the marker and confirms with a toast.
	 */
	private void setSpot(LatLng point){
		if (mySpotMarker != null) {
			mySpotMarker.remove();
		}
		
		createParkingItem(point);
		
		Toast toast = Toast.makeText(getActivity(), String.format(getString(R.string.mark_my_spot_toast_mark_success), mySpotName), Toast.LENGTH_SHORT);
		toast.show();
	}
	
	/**
	 * Zero in both keys is the "no spot" marker read by getSpot and setupParkingButton.
	 */
	private void deleteSpot(){
		if (mySpotMarker != null) {
			mySpotMarker.remove();
			mySpotMarker = null;
		}
		haveSpotSetting = false;
		
		//clear the stored spot lat/lon
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("ParkingLatitude1e6", 0);
		editor.putInt("ParkingLongitude1e6", 0);
		editor.commit();
	}
	
	protected LatLng getSpot(){
		int pLat = settings.getInt("ParkingLatitude1e6", 0);
		int pLon = settings.getInt("ParkingLongitude1e6", 0);
		LatLng spot;
		// A zero on either axis reads as no spot, so a point on the equator or prime meridian is
		// returned as null.
		if(pLat==0 || pLon==0){
			spot = null;
		}else{
			double latitude = pLat/1E6;
			double longitude = pLon/1E6;
			spot = new LatLng(latitude, longitude);
		}
		
		return spot;
	}
	
	/**
	 * Defaults to true until setMySpotFirstTime has committed false.
	 */
	protected boolean isMySpotFirstTime(){
		boolean firstTime = settings.getBoolean("mySpotFirstTime", true);
		return firstTime;
	}
	
	protected void setMySpotFirstTime(){
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("mySpotFirstTime", false);
		editor.commit();
	}

	/**
	 * Creating the first spot shows no toast; replacing an existing one does.
	 */
	private void moveParkingItem(LatLng point) {
		if(mySpotMarker == null){
			createParkingItem(point);
		}else{
			setSpot(point);
		}		
	}

	/**
	 * Restores a stored spot first, which sets haveSpotSetting, then wires the press handler that
	 * marks from the last known location.
	 */
	public void setupParkingButton(ImageButton parkingButton) {
		//initializes a parking item from preferences if it exists (ie, user has marked their spot previously)
		int pLat = settings.getInt("ParkingLatitude1e6", 0);
		int pLon = settings.getInt("ParkingLongitude1e6", 0);
		// Both coordinates must be nonzero, matching getSpot.
		if(pLat != 0 && pLon != 0){
			double latitude = pLat/1E6;
			double longitude = pLon/1E6;
			LatLng point = new LatLng(latitude, longitude);
			createParkingItem(point);
		}
		
		parkingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// If location not available, display toast
				Location myLoc = lm.getLastLocation(getMyLocation());
				// Without a fix nothing is marked and the gps_no_fix toast is shown.
				if (myLoc == null) {
					String noLocString =  getString(R.string.gps_no_fix);
					Toast toast = Toast.makeText(getActivity(), noLocString, Toast.LENGTH_SHORT);
					toast.show();							
				}
				else {
					LatLng point = new LatLng(myLoc.getLatitude(), myLoc.getLongitude());	
					// Order matters: the first-time dialog takes precedence, then the menu for an
					// existing spot, and only then a direct mark.
					if (showMySpotAlert && isMySpotFirstTime()) {
						showMySpotDialog(point);
					}else if (haveSpotSetting) { //we already have a spot saved
						showMySpotAlert(point);
					} else { //no spot saved yet
						createParkingItem(point);
					}
				}			
			}
		});
	}
}
