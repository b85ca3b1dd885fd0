/*
 * Shows a camera view with nearby map locations overlaid on it, driven by location fixes and by
 * accelerometer and magnetometer readings. onCreateView reads the map id and the maximum visible
 * distance from the fragment arguments. onResume checks the hardware and starts the camera view,
 * location updates and sensor listeners; onPause stops them again. Each location fix builds a
 * magnetic declination model, recomputes whether any location is in range and refreshes a startup
 * overlay that explains a missing fix, an out-of-range position, missing hardware or first-use
 * steps. Each sensor event turns the readings into roll, pitch and a true-north bearing, smooths
 * them in ten-slot buffers and redraws when the averaged bearing changes.
 */
package com.zenvevia.amp.lib.map.ar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.google.inject.Inject;

import java.util.Arrays;
import java.util.List;

public class ArMapFragment extends AmpFragment implements SensorEventListener, AmpLocationManager.AmpLocationListener {
	 
	/**
	 * Argument keys read in onCreateView; both values arrive as strings.
	 */
	public static final String IEP_AR_MAXIMUM_DISTANCE_METERS = "armaximumdistance";
	public static final String IEP_AR_LINK_MAP_ID = "linkmapid";
	
	private static final boolean DEBUG_MODE = false;
	
	@Inject
	AmpLocationManager locMan;
	
	private final String TAG = "ArMapActivity";
	
	/**
	 * Slot count for both the bearing and the roll buffers, and the threshold that
	 * numSensorReadings must pass before plotting starts.
	 */
	public final int BUFFER_SIZE = 10; 
	
	private CustomCameraView cv;
	
	/**
	 * Static, so it outlives a single instance; onPause unregisters this fragment from whatever
	 * manager it holds.
	 */
	public static SensorManager sensorMan;
	
	/**
	 * Latest bearing in degrees, written on each sensor event and corrected by declination once a
	 * fix exists.
	 */
	public static volatile float direction = 0;
	public static volatile float directionShift = 0;
	
	/**
	 * Weight of each new z reading in the low-pass filters for aboveOrBelow and inclination: with
	 * 0.05, a jump from 0 to 9.8 moves the filtered value to 0.49 on the first event.
	 */
	public static volatile float kFilteringFactor = 0.05f;
	public static volatile float inclination;
	
	public float[] directionBuffer;
	public int directionBufferIndex;

	/** The geomagnetic field. */
	private GeomagneticField geoField;

	/** The accelerometer data. */
	private float[] mGData = new float[3];

	/** The magnetometer data. */
	private float[] mMData = new float[3];

	/** The rotation matrix. */
	private float[] mR = new float[16];

	/** The inclination matrix. */
	private float[] mI = new float[16];
	
	/** The orientation. */
	private float[] mOrientation = new float[3];
	

	
	
	public static float aboveOrBelow = 0; //> 0 means camera is above the north star, < 0 below 
	
	/**
	 * if we know where we are
	 */
	private boolean haveLocation;

	/**
	 * if we have bearing data
	 */
	private boolean haveSensorData;
	
	/**
	 * The last calculated average
	 */
	private float lastAverage = 0;
	
	/**
	 * The number of sensor readings since entering
	 */
	private int numSensorReadings = 0;
	
	/**
	 * The current location
	 */
	private Location curLocation;
	
	/**
	 * Holds PORTRAIT or one of the landscape constants as decided in onSensorChanged; before the
	 * first event it is 0, which handleSendClick reports as landscape right.
	 */
	private int currentOrientation;
	
	public final static int LANDSCAPE_RIGHT = 1;
	public final static int LANDSCAPE_LEFT = 2;
	public final static int PORTRAIT = 3;
	
	
	private int mapId;
	
	/**
	 * FrameLayout which holds camera
	 */
	private FrameLayout mainLayout;
	

	private MainActivity parentActivity;
	
	private TabHost parentTabs;
	
	private List<AmpLocation> locations;
	
	
	boolean firstLaunch;
	
	LinearLayout startupInfoView;
	
	/**
	 * Used when the distance argument is missing, empty, unparseable or zero.
	 */
	private static float MAX_DISTANCE_DEFAULT_METERS = 8200;
	
	
	/**
	 * The maximum distance you can be from a location and still see it
	 */
	private float maxLocationDistanceMeters = 0;
	
	private int rollCount;
	
	/**
	 * The first 30 sensor events after each onResume force portrait, so the roll buffer can fill
	 * before orientation is judged.
	 */
	static final int MIN_ROLL_THRESHOLD = 30; // 30 data points to match
	OrientationEventListener orientationListener;
	
	private float[] rollBuffer;
	
	public int rollBufferIndex;
	
	boolean hasAllHardware;
	boolean inBounds;
	
	/**
	 * True while the startup overlay is attached; updateErrorForLocation uses it to decide whether
	 * to show the overlay for the first time.
	 */
	boolean showingMessage;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mainLayout = (FrameLayout)super.onCreateView(inflater, container, savedInstanceState, new FrameLayout(getActivity()));
		
		// Without this argument mapId keeps its default 0 and falls back to the current map from
		// LocationInfoManager.
		String idString = getArguments().getString(IEP_AR_LINK_MAP_ID);
		if (idString != null)
			mapId = Integer.parseInt(idString);
		
		if (mapId == 0)
	    	mapId = LocationInfoManager.getMapId();
	    
	    
		locations = LocationInfoManager.getLocationsForMap(mapId);
	    
	    
	    // An empty, unparseable or zero value all end up at the 8200 metre default below.
	    String maxLocDistString = getArguments().getString(IEP_AR_MAXIMUM_DISTANCE_METERS);
	    if (maxLocDistString != null && !"".equals(maxLocDistString))
		{
	    	try
	    	{
	    		maxLocationDistanceMeters = Float.parseFloat(maxLocDistString);
	    	}
	    	catch (NumberFormatException ex)
	    	{
	    		maxLocationDistanceMeters = 0;
	    	}
		}
	    
	    if (maxLocationDistanceMeters == 0)
	    	maxLocationDistanceMeters = MAX_DISTANCE_DEFAULT_METERS;
	    
	    // Inflated here so that showStartupText and updateErrorForLocation, which run from
	    // onResume onward, have the overlay view to fill in.
	    setupStartupInfoView();
	    
	    return mainLayout;
	}
	
	private void addDebugButton()
    {
    	// Adds the Share button only when DEBUG_MODE is set.
    	if(DEBUG_MODE) {
	    	Button shareButton = new Button(getActivity());
	    	shareButton.setText("Share");
	    	mainLayout.addView(shareButton);
	    	shareButton.setOnClickListener(new View.OnClickListener() 
	    	{ 
	            public void onClick(View view) 
	            { 
	            	handleSendClick();
	            }
	    	});
    	}
    	
    }
    
    /**
     * Gathers the device model, OS release, last fix, orientation, bearing and the camera view's
     * own debug text into one message. It then hands that message to whichever app handles
     * ACTION_SEND.
     */
    private void handleSendClick() 
    {
    	String info = "";
    	
    	String myDeviceModel = android.os.Build.MODEL;
    	String version = android.os.Build.VERSION.RELEASE;
    	info += "Model:"+myDeviceModel+" Version:"+version;
   	
    	if(curLocation != null)
    	{
    		info += "\nLocation:"+curLocation.getLatitude()+","+curLocation.getLongitude()+"\n";
    	}
    	
    	// Any value other than PORTRAIT or LANDSCAPE_LEFT is reported as landscape right.
    	if(currentOrientation == PORTRAIT)
    		info += "Orientation:Portrait";
    	else if(currentOrientation == LANDSCAPE_LEFT)
    		info += "Orientation:Landscape Left";
    	else
    		info += "Orientation:Landscape Right";
   	
    	info += "\nBearing:"+direction+"\n";
    	
    	if(cv != null)
    		info += cv.printDebugData(locations, curLocation, currentOrientation, getAverageDirection());

    	Intent intent = new Intent(Intent.ACTION_SEND);
    	intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"debug@mail.example"});
    	intent.putExtra(Intent.EXTRA_SUBJECT, "AR Debug Data");
    	
    	intent.setType("plain/text");
    	intent.putExtra(Intent.EXTRA_TEXT, info);
    	startActivity(intent);
    	
    } 
	
    @Override
    public void onResume() 
    {
    	super.onResume();
    	
    	PackageManager pm = getActivity().getPackageManager();
    	
    	// The flags are reset on every resume so that fix and sensor state from before the pause
    	// is not reused; resetting rollCount forces portrait again for the first readings.
    	hasAllHardware = true;
    	
    	haveLocation = false;
        haveSensorData = false;
        
        rollCount = 0;
        
    	// Each missing feature clears hasAllHardware, but the other features still start. The
    	// overlay shows the hardware warning only once a fix is known and in range.
    	if(pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
    		Log.d(TAG, "starting camera");
    		startCamera();
    	}
    	else
    		hasAllHardware = false;
    	
    	if(pm.hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
    		setupLocationManager();
    	}
    	else
    		hasAllHardware = false;
    	
    	if(pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)) {
    		setupSensor();
    	}
    	else
    		hasAllHardware = false;
    	
    	
		// Mode 0 is private. shownArInfo becomes true only when the start button is tapped.
		SharedPreferences settings = getActivity().getSharedPreferences("Ar_Prefs", 0);
		boolean shownInfo = settings.getBoolean("shownArInfo", false);
    	if(!shownInfo) {
    		showStartupText();
    		Log.d(TAG, "show start up");
    	}
    	else
    		showingMessage = false;
    	
    }

    /**
     * Starts from the maximum distance, so the result never exceeds it. With a maximum of 8200 and
     * the nearest location 9000 m away, it returns 8200, which updateErrorForLocation treats as
     * out of bounds. An empty location list also returns the maximum.
     */
    public float getClosestLocationDistance(Location loc)
    {
    	float closestDistance = maxLocationDistanceMeters;
    	
    	for(AmpLocation location : locations) {
    		
    		float distance = loc.distanceTo(location.getLocation());
    		
    		if(distance < closestDistance)
    			closestDistance = distance;
    			
    	}
    	
    	return closestDistance;
    	
    }
   
    public void setupStartupInfoView()
    {
    	LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService
        (Context.LAYOUT_INFLATER_SERVICE);
  
     startupInfoView = (LinearLayout)
        inflater.inflate(R.layout.ar_message, null);
    	
    }
    
    public void showStartupText()
    {
    	Log.d(TAG, "show startup text");
    	
    	SharedPreferences settings = getActivity().getSharedPreferences("Ar_Prefs", 0);
		boolean shownInfo = settings.getBoolean("shownArInfo", false);
 
		
		boolean displayMessage;
		// The checks run in order: no fix, then out of range, then missing hardware. Only the
		// first failing reason is shown, and the instructions are hidden.
		if(!inBounds || !hasAllHardware || !haveLocation) {
		 
		    TextView errorView = (TextView)startupInfoView.findViewById(R.id.error_message);
			if(!haveLocation) {
				Log.d(TAG, "don't have location yet.");
				errorView.setText("Determining your location...");
			}
			else if(!inBounds) {
				Log.d(TAG, "have an out of bounds location:"+curLocation.getLatitude()+","+curLocation.getLongitude());
				errorView.setText(getResources().getString(R.string.augmented_reality_location_warning));
			}
			else {
				Log.d(TAG, "missing hardware");
			    errorView.setText(getResources().getString(R.string.augmented_reality_hardware_warning));
			}
			
		    startupInfoView.setVisibility(View.VISIBLE);
		    startupInfoView.findViewById(R.id.additional_ar_instructions).setVisibility(View.GONE);
		    errorView.setVisibility(View.VISIBLE);
		    
		    // display the overlay
		    displayMessage = true;
		}
		else {
			startupInfoView.findViewById(R.id.error_message).setVisibility(View.GONE);
			
			// When everything is ready, the overlay appears only on first use, showing the
			// instructions and the start button.
			if(shownInfo) {
				
				// info box isn't needed. you don't need it anymore.
				
				displayMessage = false;
				
				Log.d(TAG, "shown info before, dont show again");
			}
			else {
				startupInfoView.findViewById(R.id.additional_ar_instructions).setVisibility(View.VISIBLE);
				displayMessage = true;
				
				Log.d(TAG, "have not shown info before");
			}
		}
    	
    	// The listener is reattached on each call. Tapping the button removes the overlay and
    	// commits shownArInfo, so the instructions are not offered again.
    	setupStartButton();
    	if(displayMessage) {
    		// A view can have only one parent, so an overlay that is already attached is brought
    		// to the front rather than added again.
    		if(startupInfoView.getParent() == null) {
    			Log.d(TAG, "add startupInfoView");
    			mainLayout.addView(startupInfoView);
    		}
    		else {
    			Log.d(TAG, "view already added");
    			mainLayout.bringChildToFront(startupInfoView);
    		}
    		showingMessage = true;
    	}
    	else {
    		if(startupInfoView.getParent() != null) {
    			Log.d(TAG, "remove startupInfoView");
    			mainLayout.removeView(startupInfoView);
    			showingMessage = false;
    		}
    		
    	}
    		
    }
    
    public void setupStartButton()
    {
    	 Button startButton = (Button)startupInfoView.findViewById(R.id.start_ar_button);
            
         startButton.setOnClickListener(new View.OnClickListener() 
         {     
             public void onClick(View v) 
             { 
            	 mainLayout.removeView(startupInfoView);
            	 showingMessage = false;
            	 
            	 SharedPreferences settings = getActivity().getSharedPreferences("Ar_Prefs", 0);
                 SharedPreferences.Editor editor = settings.edit();
                 editor.putBoolean("shownArInfo", true);
                 editor.commit();
             } 
         });
    }
    
    public void updateErrorForLocation(Location location)
    {
    	Log.d(TAG, "start update error for location");
    	
    	SharedPreferences settings = getActivity().getSharedPreferences("Ar_Prefs", 0);
		boolean shownInfo = settings.getBoolean("shownArInfo", false);
		
    	// start-up screen hasn't been displayed yet but we're not ready for it.
		if(!showingMessage && !shownInfo)
    		showStartupText();
    	
    	
    	if(startupInfoView != null)
    	{
    		if(location != null)
    		{
    			Log.d(TAG, "updating error for location:"+location.getLatitude()+","+location.getLongitude());
    			  
    			float closestDistance = getClosestLocationDistance(location);
    			
    			Log.d(TAG, "closest distance is:"+closestDistance);
    			
    			// A location exactly at the maximum distance counts as out of bounds.
    			if(closestDistance >= maxLocationDistanceMeters) {
    				inBounds = false;
    				Log.d(TAG, "out of bounds");
    			}
    			else
    				inBounds = true;
    			
    		}
    		else {
    			// A null location counts as out of bounds; setupLocationManager passes null before
    			// the first fix arrives.
    			inBounds = false;
    			
    		}
    	
    		showStartupText();
    		
    	}
    	
    	
    }
    
    public void startCamera()
    {
    	int width = LibraryApplication.getScreenWidth();
        int height = LibraryApplication.getScreenHeight();
        //Find the rect of the status bar .
        Rect rectgle= new Rect();
        Window window= getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        // The top of the visible frame gives the status bar height, which is passed to the camera
        // view along with the screen size.
        int statusHeight= rectgle.top;
        
        //the view
        cv = new CustomCameraView(getActivity(), width, height, statusHeight, 30, maxLocationDistanceMeters); //needs context
		mainLayout.addView(cv);
		addDebugButton();
    }
    
    public void stopCamera()
    {
    	mainLayout.removeView(cv);
    	cv = null;
    }

	@Override
	public void onPause() 
	{
	    super.onPause();
	    // The camera view is removed first, then the location and sensor listeners are dropped.
	    // The tab and status bars are restored in case landscape mode hid them.
	    stopCamera();
	    
	    Log.d(TAG, "doing all my unregistering");
	    
	  //Unregister the listeners
		if (locMan != null)
			locMan.removeUpdates(this);
	    if (sensorMan != null)
	        sensorMan.unregisterListener(this);
	    
	       
        showTabBar();
	  
	}  
	
	protected void setupLocationManager() {
	   
    	if (locMan != null)
    		locMan.requestLocationUpdates(this, 100, 0);
    	
    	// Refreshes the overlay at once with the cached fix; with no fix yet, haveLocation is
    	// false and the locating message shows.
    	updateErrorForLocation(curLocation);
	    		
	}
	
	protected void setupSensor() {
		
		// The buffers are recreated on every resume, so the averages start empty after a pause.
		directionBuffer = new float[BUFFER_SIZE];
		rollBuffer = new float[BUFFER_SIZE];
		directionBufferIndex = 0;
		rollBufferIndex = 0;
        
		sensorMan = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
	    
	    //accelerometer (gyro)
        Sensor gsensor = sensorMan.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	    
	    //magnetometer (compass)
        Sensor msensor = sensorMan.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	    
        //start listening to events
        sensorMan.registerListener(this, gsensor, SensorManager.SENSOR_DELAY_UI);
        // Both sensors feed onSensorChanged at UI rate, and each event combines with the other
        // sensor's last stored reading.
        sensorMan.registerListener(this, msensor, SensorManager.SENSOR_DELAY_UI);
}
    
	public void onLocationChanged(Location location) 
    {
    	if(curLocation == null)
        	curLocation = location;
        
        if(curLocation.getLatitude() == location.getLatitude() && curLocation.getLongitude() == location.getLongitude()) {
        }
        
        //Get the GeoMagneticField, which helps us compute the offset  
        // between true north and magnetic north for the current location
        geoField = new GeomagneticField(Double.valueOf(location.getLatitude()).floatValue(), 
        										  Double.valueOf(location.getLongitude()).floatValue(), 
        										  Double.valueOf(location.getAltitude()).floatValue(), 
        										  System.currentTimeMillis());
        
        curLocation = location;
        
        Log.d(TAG,"current location is "+curLocation);
        
        // haveLocation becomes true only here, which lets the overlay get past its locating
        // message and lets plotLocations draw.
        haveLocation = true;
        
        updateErrorForLocation(curLocation);
        plotLocations();
    }
    
    /**
     * Listens for accelerometer and magnetometer events.
     * 
     * The readings are used to calculate the device orientation and the bearing
     * the device is pointed, corrected for magnetic declination to 0..360 degrees.
     * 
     * @param se the SensorEvent; includes sensor values
     */
	public void onSensorChanged(SensorEvent se) 
    {
		float[] data;
    	int sensorType = se.sensor.getType();
    	
    	//sensor data from accelerometer (gyro) and magnetometer (compass)
		switch (sensorType) 
		{
			case Sensor.TYPE_ACCELEROMETER: 
				data = mGData;
				// Low-pass filtered z acceleration: new = 0.05 * z + 0.95 * old.
				aboveOrBelow = (float) (se.values[2] * kFilteringFactor + aboveOrBelow * (1.0 - kFilteringFactor));
				break;
				
			case Sensor.TYPE_MAGNETIC_FIELD: 
				data = mMData; 
				
				// Applies the same filter to magnetic z. When aboveOrBelow is positive, the stored
				// result is negated, and the next event filters from that negated value.
				inclination = (float) (se.values[2] * kFilteringFactor + inclination * (1.0 - kFilteringFactor));
				if(aboveOrBelow > 0)
					inclination *= -1;
				
				break;
			// Other sensor types return before any stored data is touched.
			default: return;
		}
		
		for (int i=0; i<3; i++)
		    data[i] = se.values[i];

		// Uses the latest stored reading of each sensor, so until both have reported one of them
		// is still all zeros.
		SensorManager.getRotationMatrix(mR, mI, mGData, mMData);
		
		
	    Display display = ((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    // Remaps the axes for the display rotation so that azimuth follows the direction the
	    // camera points; rotations 180 and 270 both take the last branch.
	    if (display.getRotation() == Surface.ROTATION_0) 
	    { //portrait
		    SensorManager.remapCoordinateSystem(mR, SensorManager.AXIS_X, SensorManager.AXIS_Z, mR);
		}
	    else if (display.getRotation() == Surface.ROTATION_90) 
	    { //landscape			
	    	SensorManager.remapCoordinateSystem(mR, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_Z, mR);	
	    }
	    else 
	    { //inverted mode
	    	SensorManager.remapCoordinateSystem(mR, SensorManager.AXIS_Y, SensorManager.AXIS_Z, mR);
	    }
	    
	    // Gets the orientation in radians, outputs to mOrientation[]
	    SensorManager.getOrientation(mR, mOrientation);
	    
	    // the roll in degrees is position 3 in this array
	    int r = (int)(mOrientation[2]*57.2957795f); 
	    
	    // pitch is in position 2 
	    int p = (int)(mOrientation[1]*57.2957795f); 
	    	    
	    // The int casts truncate roll and pitch to whole degrees before roll enters the buffer.
	    addRollToAvg(r);
	    
	    // stay in portrait until enough roll readings have been collected
	    rollCount++;
	    if(rollCount <= MIN_ROLL_THRESHOLD) {
	    	currentOrientation = PORTRAIT;
	    }
	    else {
	    	
	    	// get your current roll
		    float avgRoll = getAverageRoll();
		    
		    // Landscape needs an averaged roll of at least 80 degrees either way while pitch stays
		    // within 30 degrees of level. For example, roll 85 with pitch 10 gives
		    // LANDSCAPE_RIGHT, while roll 85 with pitch 40 falls back to portrait.
		    if (((avgRoll >= 80) || (avgRoll <= -80)) && (p <= 30 && p >= -30))
		    {	// That is, it is being held in a landscape half-space
			    
			    // change orientation
			    if(currentOrientation == PORTRAIT) {
			    	Log.d(TAG, "rotated to landscape. roll count is:"+rollCount);
				    // The bars are hidden only on the change from portrait to landscape, whereas
				    // showTabBar runs on every portrait result.
				    hideTabBar();
			    }
			    
			    if(avgRoll >= 80)
			    	currentOrientation = LANDSCAPE_RIGHT;
			    else
			    	currentOrientation = LANDSCAPE_LEFT;
		    }
		    else {
		    	if (currentOrientation == LANDSCAPE_LEFT || currentOrientation == LANDSCAPE_RIGHT)
		    		Log.d(TAG, "rotated to portrait. rollcount is:"+rollCount);
		    	showTabBar();
		    	currentOrientation = PORTRAIT;
		    }
		    
	    }

	    //Add one point to the moving average
	    // azimuth is position 0 . 
	    direction = (float) Math.toDegrees(mOrientation[0]); 
	    
	    
	    // Bearings are buffered only after the first fix has built a declination model. Until then
	    // direction holds the uncorrected azimuth and nothing is plotted.
	    if(geoField != null)
	    {
	    	direction += geoField.getDeclination();
	    	// The azimuth lies between -180 and 180, so a corrected -30 becomes 330.
	    	if (direction < 0) direction += 360;
	    
	    	addDirectionToAvg(direction);
	    
		    numSensorReadings += 1;
		    // Becomes true on the eleventh corrected reading and stays true until onResume resets
		    // it.
		    if (numSensorReadings > BUFFER_SIZE) 
		        haveSensorData = true;
		    
		    // pitch is 30 degrees up . 
		    if(p > 30 || p < -30) {
		    	// don't show any guides 
		    	if(cv != null)
		    		cv.clearLocations();
		    	
		    }
		    else {
			    //If we have location and numbers, draw the points on the screen
			    if (haveSensorData) 
			       plotLocations();
		    }
	    }
	}
	

	/**
	 * Acts only when parentActivity is set; it enters fullscreen and hides the parent tab widget.
	 */
	private void hideTabBar() 
	{
		if(parentActivity != null) 
		{
			hideStatusBar();
		
			parentTabs.getTabWidget().setVisibility(View.GONE);
		}
	}
	
	private void showTabBar() 
	{
		if(parentActivity != null) 
		{
			showStatusBar();
			parentTabs.getTabWidget().setVisibility(View.VISIBLE);
		}
	}	
	
	
	public void showStatusBar(){
	    // SHOW THE STATUS BAR
	    WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
	    // Clearing FLAG_FULLSCREEN brings back the status bar; hideStatusBar sets the same flag.
	    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
	    getActivity().getWindow().setAttributes(attrs);
	}

	public void hideStatusBar(){
	    // HIDE THE STATUS BAR
	    WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
	    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
	    getActivity().getWindow().setAttributes(attrs);
	}
	
	/**
	 * A reading more than 15 degrees from the current average empties the buffer and restarts it
	 * with the new value at the current slot, without advancing the index. The next close reading
	 * then overwrites that slot. For example, with an average of 100 a reading of 120 leaves a
	 * buffer of just 120, with an average of 120. Crossing north counts as a jump, so 359 followed
	 * by 1 resets the buffer.
	 */
	public void addDirectionToAvg(float dir)
	{
		
		float avg = getAverageDirection();
		//Blow it away if it's a new value
		if (Math.abs(dir - avg) > 15)
		{
			Arrays.fill(directionBuffer, 0);
			directionBuffer[directionBufferIndex] = dir;
		}
		else 
		{
			directionBuffer[directionBufferIndex] = dir;
			directionBufferIndex++;
			if (directionBufferIndex >= directionBuffer.length) {
				directionBufferIndex = 0;
			}
		}
	}
	
	/**
	 * Zero slots count as empty, so a reading of exactly 0 is left out and an empty buffer returns
	 * 0. sum is an int, so each value is truncated as it is added and the division is integer:
	 * 90.7 and 91.6 give 181 / 2 = 90.
	 */
	public float getAverageDirection()
	{
		int sum = 0;
		int nonZero = 0;
		float avg = 0;
		for (float f : directionBuffer)
		{
			if (f != 0)
			{
				sum += f;
				nonZero++;
			}
		}
		if (nonZero > 0) { avg = sum / nonZero; }
	
		return avg;
	}
	

	/**
	 * Applies the same reset-or-append rule as addDirectionToAvg to the roll in degrees.
	 */
	public void addRollToAvg(float dir)
	{
		
		float avg = getAverageRoll();
		//Blow it away if it's a new value
		if (Math.abs(dir - avg) > 15)
		{
			Arrays.fill(rollBuffer, 0);
			rollBuffer[rollBufferIndex] = dir;
		}
		else 
		{
			rollBuffer[rollBufferIndex] = dir;
			rollBufferIndex++;
			if (rollBufferIndex >= rollBuffer.length) {
				rollBufferIndex = 0;
			}
		}
	}
	
	/**
	 * Averages the roll buffer the same way as getAverageDirection. A roll of exactly 0 is treated
	 * as empty, and an empty buffer yields 0, which keeps the landscape test false.
	 */
	public float getAverageRoll()
	{
		int sum = 0;
		int nonZero = 0;
		float avg = 0;
		for (float f : rollBuffer)
		{
			if (f != 0)
			{
				sum += f;
				nonZero++;
			}
		}
		if (nonZero > 0) { avg = sum / nonZero; }
	
		return avg;
	}
	
	/**
	 * Draws only with sensor data, a fix and an in-range position. It skips the redraw when the
	 * averaged bearing equals the last one drawn, so a new fix with an unchanged bearing does not
	 * redraw.
	 */
	public void plotLocations()
	{
		if(haveSensorData && haveLocation && inBounds) {
			float avg = getAverageDirection();
			if (avg != lastAverage)
			{
				lastAverage = avg;
				if (cv != null)
	        		cv.addIfVisible(locations, curLocation, currentOrientation, avg);
			}
		}
		
}

	/**
	 * Accuracy changes are ignored.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{
	 
	}

	@Override
	public void onLocationDisconnected() {
		
	}
	
}
