/*
 * Shared lifecycle, menu and layout logic that an activity hands off to: the owning activity
 * forwards onCreate, onStart, onResume, onPause and onStop here. The helper reads that activity's
 * argument bundle to log page views, build and handle the options menu, and set up the info bar
 * and the background. On resume it registers a receiver for weather alert broadcasts and binds the
 * weather alert service; on pause and stop it unregisters and unbinds, with the weatherStarted
 * flag tracking the binding. The ServiceConnection and service Intent are static, so every
 * instance binds and unbinds with the same objects. Most choices combine boolean resources such as
 * is_pbn and use_action_bar with keys in the bundle.
 */
package com.zenvevia.amp.lib.base;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.ServiceManager;
import com.zenvevia.amp.lib.analytics.AnalyticsManager;
import com.zenvevia.amp.lib.billing.IabHelper;
import com.zenvevia.amp.lib.image.DrawableWrapper;
import com.zenvevia.amp.lib.image.ImageParams;
import com.zenvevia.amp.lib.weather.SevereWeatherActivity;
import com.zenvevia.amp.lib.weather.WeatherAlertService;
import com.zenvevia.amp.lib.web.PageActivity;
import com.bugsense.trace.BugSenseHandler;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

/**
 * Built by injection with its owning activity; Guice fills the injected fields after the
 * constructor runs, so the constructor must not use them.
 */
public class BaseActivityHelper 
{		
	public static IabHelper mBillingService;
	boolean purchased;
	private static final String TAG = "BaseActivityHelper";
	/**
	 * Item ids passed to Menu.add and matched in onOptionsItemSelected; each must differ from the
	 * others and from android.R.id.home.
	 */
	public static final int HOME_ID = 102;
	public static final int NEWS_ID = 103;
	public static final int INFO_ID = 101;
	public static final int EVENTS_ID = 104;
	public static final int MORE_ID = 105;
	public static final int GPS_ID = 106;
	public static final int CACHE_ID = 107;
	public static final int SCHEDULE_ID = 108;
	public static final int ALERT_ID = 110;
	public static final int SEARCH = 301;
	
	/**
	 * Copy of the can_show_info_bar resource stored by handleInfoContent; setupInfoBar reads its
	 * own local copy instead.
	 */
	private boolean canShowBar;	
	AlertDialog alert;
    String productTitle;
    String productPrice;  
    
    /**
     * Supplies an ImageLoader each time setupBackground runs.
     */
    @Inject
    protected Provider<ImageLoader> providerForImageLoader;

	private ProgressDialog pd;

	/**
	 * Last bundle returned by getArgs or given to setArgs; getArgs overwrites it on every call, so
	 * it serves as a cache rather than a source.
	 */
	private Bundle args;

	/**
	 * Read from the Id extra on each onResume, 0 when absent, and passed to the GPS map intent by
	 * showGps.
	 */
	private int rootId;
	
	/**
	 * Set by handleInfoContent from the information extra; setupInfoBar and showInfoContent read
	 * this stored value, so handleInfoContent must run before them.
	 */
	private String infoContent;

	@Inject
	ServiceManager serviceManager;
	@Inject
	AnalyticsManager flurryManager;

	//Weather alert service binding, shared by all helpers
	private static Intent weatherIntent;
	/**
	 * Created by the first startWeatherAlerts call and reused by every instance, so binds and
	 * unbinds in all helpers use the same connection object.
	 */
	private static ServiceConnection mConnection;
	/**
	 * True only between a bind in startWeatherAlerts and the matching stopWeatherAlerts; prevents
	 * a second unbind and stops registerAlertsReceiver while bound.
	 */
	private boolean weatherStarted = false;
	
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP pops the activities above an existing home instance instead of
	 * stacking a new one on top.
	 */
	public Intent getMainIntent(){
		Intent mainIntent = Factory.getHomeActivity();
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return mainIntent;
	}
	
	
	/**
	 * Starts an analytics session keyed by the flurry_key string and logs a page view under the
	 * Name extra. A missing or blank name falls back to the class name, so a Name of "  " logs the
	 * fully qualified class name.
	 */
	public void onStart() 
	{	
		FlurryAgent.onStartSession(activity, activity.getResources().getString(R.string.flurry_key));
		
		String title = getArgs().getString("Name");
	
		if(title == null || title.trim().length() < 1){
			title = activity.getClass().getName();
		}		
		flurryManager.logPageView(title);
		// The same title is left as a crash-report breadcrumb, so reports show the screens visited
		// last.
		BugSenseHandler.leaveBreadcrumb(title);		
	}
	
	/**
	 * Ends the session begun in onStart and, if the weather service is still bound, releases it;
	 * onPause normally unbinds first, leaving weatherStarted false here.
	 */
	public void onStop(){
		
		FlurryAgent.onEndSession(activity);
		if (pd!=null)
		{
			pd.dismiss();			
		}
		
		if (weatherStarted)
		{
			stopWeatherAlerts();
		}
		
	}
	
	private Activity activity;
	/**
	 * Stores the activity and, except for MainActivity, seeds args from the launching intent's
	 * extras; MainActivity's args come from its fragment args in getArgs.
	 */
	@Inject
	public BaseActivityHelper(Activity activity) 
	{
		this.activity = activity;
		
		if(activity.getClass() != MainActivity.class){ //Main Activity creates its own set of args
			setArgs(activity.getIntent().getExtras());
		}
		
		// Once a data scheme is added, only intents whose data uses the alert scheme match;
		// intents with no data do not.
		filter = new IntentFilter("com.zenvevia.amp.lib.weather.ALERT");
        filter.addDataScheme("alert");
	}
	/**
	 * Shows the Google Play Services error dialog when the services are missing or outdated but
	 * the user can fix it.
	 */
	public void onCreate() 
	{
		checkGooglePlayServiceAvailability(ERROR_DIALOG_ON_CREATE_REQUEST_CODE);
	}   
	public void onDestroy()
	{		
	}

	/**
	 * Broadcasts still arrive while alerts are switched off in SevereWeatherActivity; they are
	 * dropped here, not by unregistering.
	 */
	private final BroadcastReceiver mAlertsReceiver = new BroadcastReceiver() {
		
		public void onReceive(Context context, Intent intent) {
			if(SevereWeatherActivity.isAlertsEnabled()){
				showWeatherAlert(context, intent);
			}
		}
	};
	
	
	private final IntentFilter filter;
	
	/**
	 * Skipped while the weather service is bound; onPause still tries to unregister and tolerates
	 * the case where nothing was registered.
	 */
	public void registerAlertsReceiver(){
		if(!weatherStarted){
			registerNotExported(activity, mAlertsReceiver, filter);
		}
	}

	/** Registers a receiver that only this app's own broadcasts reach. */
	public static void registerNotExported(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		// From API 33 the flag keeps broadcasts from other apps out; older versions register
		// without it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * Resumes app services unless is_pbn is set, registers the alerts receiver unless this
	 * activity is a tab, refreshes rootId, and then tries to bind the weather service.
	 */
	public void onResume()
	{	
		boolean isPbn = activity.getResources().getBoolean(R.bool.is_pbn);	
	
		if(!isPbn){
			serviceManager.resumeServices(activity);
		}
		if(!getArgs().getBoolean("isTab",false)){ //the tab host shows the alerts
			registerAlertsReceiver();
		}
		rootId = getArgs().getInt("Id", 0);		
		
		startWeatherAlerts();
	}

	public void onPause(){
		
		// Counterpart of onResume: services are paused and unbound only when is_pbn is false.
		boolean isPbn = activity.getResources().getBoolean(R.bool.is_pbn);		
		if(!isPbn){
			serviceManager.pauseServices(activity);
			serviceManager.unbindServices(activity);			
		}
		// MainActivity always unregisters, even as a tab; other activities only when they are not
		// tabs. Unregistering a receiver that was never registered throws
		// IllegalArgumentException, for example when registerAlertsReceiver was skipped, and that
		// case is logged and ignored.
		if(activity.getClass() == MainActivity.class || !getArgs().getBoolean("isTab",false)){
			try{
				activity.unregisterReceiver(mAlertsReceiver);
			}catch(IllegalArgumentException e){
				Log.e(TAG, "Could not unregister alertsReceiver. No receivers registered.");
				e.printStackTrace();
			}
		}
		
		stopWeatherAlerts();
	}
			
	/**
	 * Rebuilds the bundle on every call, from MainActivity's fragment args or else the intent
	 * extras, and substitutes an empty Bundle for null, so callers never get null. A bundle stored
	 * by setArgs is replaced here.
	 */
	public Bundle getArgs()
	{
		if(activity.getClass() == MainActivity.class){
			args = ((MainActivity)activity).getFragmentArgs();
		}
		else{
			args = activity.getIntent().getExtras();
		}
		
		if(args == null)
			args = new Bundle();		
		
		return args;
	}
	
	
	public void setArgs(Bundle bundle)
	{
		args = bundle;
	}
	
	/**
	 * Request code given to the Play Services error dialog from onCreate; the dialog's result
	 * reaches the activity's onActivityResult with this code.
	 */
	private static final int ERROR_DIALOG_ON_CREATE_REQUEST_CODE = 4055;
	/**
	 * Nothing happens on SUCCESS or on an error the user cannot resolve; only recoverable errors
	 * show a dialog.
	 */
	public void checkGooglePlayServiceAvailability(int requestCode){
		 int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity.getBaseContext());
		    if (statusCode != ConnectionResult.SUCCESS) {
		        if(GooglePlayServicesUtil.isUserRecoverableError(statusCode)) {
		               Dialog dialog = GooglePlayServicesUtil.getErrorDialog(statusCode, activity, requestCode);
		               dialog.show();
		        }
		    }
	}
	
	/**
	 * Adds the Info, My Schedule and Search items and returns true if any were added. It first
	 * calls handleInfoContent, which stores infoContent and shows or hides the info bar. Info goes
	 * on the action bar only when can_show_info_bar and use_action_bar are both true and the
	 * information text is not blank; without the action bar the info bar button takes its place.
	 */
	public boolean addCommonOptions(Menu menu){
		boolean handled = false;
		
		handleInfoContent();
		
		boolean canShowInfoBar = activity.getResources().getBoolean(R.bool.can_show_info_bar);	
		boolean showActionBar = activity.getResources().getBoolean(R.bool.use_action_bar);
		
		
		if(canShowInfoBar && showActionBar){
		if (hasInfoContent()){
			menu.add(0, BaseActivityHelper.INFO_ID, 0, "Info").
			setIcon(R.drawable.action_about).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			handled = true;
		}
		}

		boolean showMyScheduleButton = activity.getResources().getBoolean(R.bool.show_my_schedule_button);
		if(showMyScheduleButton){
			menu.add(0, BaseActivityHelper.SCHEDULE_ID, 0, "My Schedule").
			setIcon(R.drawable.icon_schedule_2);
			handled = true;
		}
		
		String itemType = getArgs().getString("ItemType");
		Log.d(TAG,"itemType is " +itemType);
		// Search is added when the IncludeSearchButton setting is true and the item type, in any
		// case, is neither map nor locations, with null counting as neither; ItemType "Map" hides
		// it, "page" shows it.
		if((itemType == null 
				||(!itemType.equalsIgnoreCase("map") && !itemType.equalsIgnoreCase("locations")))
				&&LibraryApplication.getAppDomainSettingBoolean("IncludeSearchButton",false)){
			menu.add(0, BaseActivityHelper.SEARCH, 0, "Search").
			setIcon(R.drawable.action_search).
			setAlphabeticShortcut('s')
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			handled = true;
		}
		return handled;
	}
	/**
	 * Adds the common items, then in is_pbn builds a navigation set: pages that are not the home
	 * page get Home, News, Events, More, Cache a Map and usually GPS Map, while the home page gets
	 * Alert, GPS Map and Cache a Map. Returns true whenever any item was added.
	 */
	public boolean onCreateOptionsMenu(Menu menu) 
	{		
		boolean handled = addCommonOptions(menu);
		
		boolean isPbn =activity.getResources().getBoolean(R.bool.is_pbn);			
		boolean isHomePage = getArgs().getBoolean("IsHomePage",false);
		
		if(isPbn){		
			if(!isHomePage){
				menu.add(0, BaseActivityHelper.HOME_ID, 0, "Home");
				menu.add(0, BaseActivityHelper.NEWS_ID, 0, "News");			
				menu.add(0, BaseActivityHelper.EVENTS_ID, 0, "Events");
				menu.add(0, BaseActivityHelper.MORE_ID, 0, "More");				
				menu.add(0, BaseActivityHelper.CACHE_ID, 0, "Cache a Map");
				
				String viewType = getArgs().getString("locationdisplayviewtype");
				// GPS Map is hidden on a map page or on a nearest location finder shown as a map;
				// ItemType nearestlocationfinder with locationdisplayviewtype list still shows it.
				boolean showMapOption = true;
				
				String itemType = getArgs().getString("ItemType");
				if(itemType != null){
					if(itemType.equalsIgnoreCase("map")){
						showMapOption = false;
					}
					else 
					if(itemType.equalsIgnoreCase("nearestlocationfinder")){
						if(viewType != null && viewType.equalsIgnoreCase("map")){
							showMapOption = false;
						}
					}
				}
				
				if(showMapOption){				
					menu.add(0, BaseActivityHelper.GPS_ID, 0, "GPS Map").setIcon(android.R.drawable.ic_dialog_map)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);						
			}
			}
			else{
				menu.add(0, BaseActivityHelper.ALERT_ID, 0, "Alert")
				.setIcon(R.drawable.gps_home_alert)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);			
				
				menu.add(0, BaseActivityHelper.GPS_ID, 0, "GPS Map");
				menu.add(0, BaseActivityHelper.CACHE_ID, 0, "Cache a Map");
			}			
			handled = true;
		}
		
		return handled;
	}
	
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		        return false;
	}
	
	/**
	 * Handles the ids added in addCommonOptions and onCreateOptionsMenu plus android.R.id.home;
	 * any other id returns false so the activity can handle it.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    boolean result = true;	        

	    int itemId = item.getItemId();
	    if (itemId == android.R.id.home) 
	    {
	    	activity.startActivity(getMainIntent());
	    } 
	    else if (itemId== BaseActivityHelper.INFO_ID)
	    {
	    	showInfoContent();
	    } 
	    else if (itemId == BaseActivityHelper.HOME_ID)
	    {
	         // The navigation items reopen the home activity on the tab given by TabSelected: Home
	         // 0, News 1, Events 2, More 4.
	         Intent in = getMainIntent();
	         in.putExtra("TabSelected", 0);
	         in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	         activity.startActivity(in);	
	    }else if (itemId == BaseActivityHelper.NEWS_ID)
	    {
	         Intent in = getMainIntent();
	         in.putExtra("TabSelected", 1);
	         in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	         activity.startActivity(in);	
	    }else if (itemId == BaseActivityHelper.EVENTS_ID)
	    {
	          Intent in = getMainIntent();
	          in.putExtra("TabSelected", 2);
	          in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	          activity.startActivity(in);	
	    }
	    else if (itemId == BaseActivityHelper.MORE_ID)
	    {
	         Intent in = getMainIntent();	         
	         in.putExtra("TabSelected", 4);
	         in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	         activity.startActivity(in);	
	    }else if (itemId == BaseActivityHelper.SEARCH)
	    {
	    	// Local search key mode makes later unhandled key presses start a search in this
	    	// activity as well.
	    	activity.setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);	         
	    	activity.onSearchRequested();	         
	    }else if (itemId == BaseActivityHelper.GPS_ID)
	    {
	    	showGps();
	    }else if (itemId == BaseActivityHelper.CACHE_ID)
	    {
	    	showCachedMaps();
	    }else if (itemId == BaseActivityHelper.SCHEDULE_ID)
	    {
	         // Opens the schedule item from the navigation manager, marked with the ShowMySchedule
	         // extra.
	         Intent intent = Factory.getNavigationManager().getIntentForItem(
	        		 Factory.getNavigationManager().getIdForSchedule());
	         intent.putExtra("ShowMySchedule", true);
	         activity.startActivity(intent);	         
	    }
	    else {
	    	result = false;
	    }
	    
	    
	    return result;
	}

	/**
	 * Reads the information extra directly rather than the stored infoContent field, which the
	 * local variable shadows; text that is only whitespace counts as absent.
	 */
	public boolean hasInfoContent(){
		boolean hasInfoContent = false;				
		
		String infoContent = getArgs().getString("information");
		hasInfoContent = infoContent != null && infoContent.trim().length() > 0;
	
    	return hasInfoContent;
	}

	public void showCachedMaps(){
		Intent intent = Factory.getNavigationManager().getCachedMapsIntent();	
		intent.putExtra("Name", "Cached Maps");
		activity.startActivity(intent);
	}
	
	/**
	 * Uses rootId, which stays 0 until onResume has run.
	 */
	public void showGps(){
		Intent intent = Factory.getNavigationManager().getIntentForGpsMapButton(rootId);
		intent.putExtra("Name", "GPS Map");
		intent.putExtra("ItemType", "map");
		intent.putExtra("hidesponsor", true); //hide sponsor bar
    	activity.startActivity(intent);
	}

	/**
	 * Returns to the home activity with ItemIdToLoad 0, clearing the activities above it, then
	 * finishes this activity so it does not stay on the stack.
	 */
	protected void handleBackPressed() {
		
		
		Intent homeIntent = Factory.getHomeActivity();
		homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		homeIntent.putExtra("ItemIdToLoad", 0);
		activity.startActivity(homeIntent);
		
		activity.finish();
		
	}
	public int getRootId() {
		return rootId;
	}
	
	/**
	 * Binds only when is_pbn and has_weather_service are both true, alerts are enabled, and the
	 * activity is not inside an ActivityGroup. If the first condition fails, weatherStarted is
	 * cleared; inside a group it keeps its previous value.
	 */
	public void startWeatherAlerts(){
		boolean alertsEnabled = SevereWeatherActivity.isAlertsEnabled();
		
		boolean isPbn = activity.getResources().getBoolean(R.bool.is_pbn);	
		if(isPbn && activity.getResources().getBoolean(R.bool.has_weather_service) && alertsEnabled){
			boolean hasParentGroup = (activity.getParent() instanceof ActivityGroup) ? true : false;
			if (!hasParentGroup){
				// The connection only logs; it is created once and kept static so later unbinds
				// pass the same object that was bound.
				if (mConnection == null){
					mConnection = new ServiceConnection() {			
						public void onServiceDisconnected(ComponentName name) {
							Log.d(TAG,"service disconnected");
						}			
						public void onServiceConnected(ComponentName name, IBinder service) {
							Log.d(TAG,"service connected");
						}
					};
				}
				if (weatherIntent == null)
					weatherIntent = new Intent(activity, WeatherAlertService.class);
				
				// BIND_AUTO_CREATE creates the service if it is not running; each resume binds
				// again, balanced by the unbind in stopWeatherAlerts.
				activity.bindService(weatherIntent, mConnection, Context.BIND_AUTO_CREATE);
				weatherStarted = true;
			}			
		}else{
			weatherStarted = false;
		}
	}
	
	/**
	 * Acts only if this helper bound the service; activities inside an ActivityGroup skip the
	 * service calls, but the flag is cleared in both cases. Unbinding a connection that is not
	 * bound from this context throws IllegalArgumentException, which is logged.
	 */
	public void stopWeatherAlerts(){		
		if (weatherStarted){
			boolean hasParentGroup = (activity.getParent() instanceof ActivityGroup) ? true : false;
			if (!hasParentGroup){
				try{
					activity.stopService(weatherIntent);
					activity.unbindService(mConnection);
				}catch(IllegalArgumentException e){
					Log.d(TAG,"nothing to unbind");
				}	
			}
			weatherStarted = false;
		}
		
	}
	
	/**
	 * Builds a dialog from the phenomena and details extras and the data URI; the filter's alert
	 * scheme ensures getData is not null for broadcasts received through it. View opens
	 * SevereWeatherActivity with the details, and Dismiss only closes the dialog.
	 */
	private void showWeatherAlert(final Context context, Intent data) {
		String phenom = data.getStringExtra("com.zenvevia.amp.lib.weather.ALERT_PHENOMENA");
		final String alertDetails = data.getStringExtra("com.zenvevia.amp.lib.weather.ALERT_DETAILS");
		String phenomVal = data.getData().getEncodedSchemeSpecificPart();
						
		// For data alert:abc the scheme-specific part is abc; phenom and that part fill the format
		// arguments of dialog_text_weatheralert.
		String message = context.getString(R.string.dialog_text_weatheralert, phenom, phenomVal);
		
		// The dialog uses the receiver's context, but the details screen is started from the
		// helper's activity.
		new AlertDialog.Builder(context)
		.setTitle(R.string.dialog_title_weatheralert)
		.setMessage(message)
		.setNegativeButton(R.string.dialog_button_dismiss, null)
		.setPositiveButton(R.string.dialog_button_view, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(activity, SevereWeatherActivity.class);
				intent.putExtra("com.zenvevia.amp.lib.weather.ALERT_DETAILS", alertDetails);
				activity.startActivity(intent);
			}
		}).show();
	}
	
	/**
	 * Sets the background of the view from an image or color found in the args or the app domain settings
	 * @param view The view to set the background of
	 * @param iep The key of the background image url
	 * @param colorIep The key of the background color
	 */
	public void setupBackground(final View view, String iep, String colorIep) {
		// Images are decoded to the screen size.
		ImageParams params;		
		params = new ImageParams(LibraryApplication.getScreenWidth(),LibraryApplication.getScreenHeight(), true);
		final DisplayImageOptions options = params.createNewOptions();
		
		ImageLoader loader = providerForImageLoader.get();
		
		ImageLoadingListener listener = new ImageLoadingListener() {
			
			public void onLoadingStarted(String imageUri, View loadedView) {}
			
			public void onLoadingFailed(String imageUri, View loadedView, FailReason failReason) {}
			
			// Only a successful load changes the view; a failure or cancellation keeps the current
			// background.
			public void onLoadingComplete(String imageUri, View loadedView, Bitmap loadedImage) {
				setBackgroundDrawable(view, new BitmapDrawable(activity.getResources(),loadedImage));			
			}
			
			public void onLoadingCancelled(String imageUri, View loadedView) {}
		};
					
		// Order of precedence: image in the args, then color in the args, then the app domain
		// settings, then a drawable named background, then white.
		String backgroundImage = getArgs().getString(iep);
		if(backgroundImage != null){ 
			//If an explicit background image was passed in, use it no matter what
			loader.loadImage(backgroundImage, options, listener);
			return;
		}
		String backgroundColor = getArgs().getString(colorIep);
		if(backgroundColor != null){
			//If a valid explicit background color is defined, use it
			try {
				setBackgroundColor(view, backgroundColor);
				return;
			} catch (NumberFormatException e) {
				Log.e(TAG,"could not split as number:" +backgroundColor,e);
				
			}
		}
		
		backgroundColor = LibraryApplication.getAppDomainSetting(colorIep);
		backgroundImage = LibraryApplication.getAppDomainSetting(iep);
		
		boolean doUseBackgroundColor = LibraryApplication.getAppDomainSettingBoolean("usebackgroundcolor",false);
		// The settings color wins when usebackgroundcolor is true or no settings image is given;
		// with color "0,0,0", an image set and the flag false, the image loads instead. A
		// malformed settings color is only logged and leaves the background unchanged.
		if(backgroundColor != null && backgroundColor.trim().length() > 0 && (doUseBackgroundColor || backgroundImage == null || backgroundImage.trim().length() == 0)){
			try {
				setBackgroundColor(view, backgroundColor);
			} catch (NumberFormatException e) {
				Log.e(TAG,"could not split as number:" +backgroundColor,e);
			}
		}else if(backgroundImage != null && backgroundImage.trim().length() > 0){				
			loader.loadImage(backgroundImage, options, listener);
		}else{
			//set the default background			
			 int id = AppDomain.getResID(LibraryApplication.context,"background","drawable");
			// An id of 0 means no resource was found, since Android never assigns 0 as a resource
			// id.
			if(id != 0){
				view.setBackgroundResource(id);
			}else{
				view.setBackgroundColor(Color.WHITE);
			}
		}		
	}
	
	/**
	 * Parses "r,g,b" as decimal integers into an opaque color, so "255,128,0" gives orange at full
	 * alpha. Fewer than three parts or text that is not a number throws NumberFormatException;
	 * parts past the third are ignored, and spaces around a number make parseInt fail.
	 */
	private void setBackgroundColor(View view, String backgroundColor)
			throws NumberFormatException {
		String[] colorsAsStrings = backgroundColor.split(",");
		if (colorsAsStrings.length < 3) {
			throw new NumberFormatException("expected r,g,b: " + backgroundColor);
		}
		
		int color = Color.argb(255, 
		        Integer.parseInt(colorsAsStrings[0]),
		        Integer.parseInt(colorsAsStrings[1]),
		        Integer.parseInt(colorsAsStrings[2]));
		view.setBackgroundColor(color);
	}
			
	private void setBackgroundDrawable(View view, Drawable backgroundImage) {			
		DrawableWrapper.setBackgroundDrawable(view, backgroundImage);	
	}
	
	/**
	 * Stores the information text, then either builds the info bar, when it is allowed and there
	 * is no action bar to hold the Info item, or hides the bar if the layout has one.
	 */
	public void handleInfoContent(){
    	this.infoContent = getInfoContent();
    	canShowBar = activity.getResources().getBoolean(R.bool.can_show_info_bar);	
    	boolean showActionBar = activity.getResources().getBoolean(R.bool.use_action_bar);
    	if(canShowBar && !showActionBar){    		
			setupInfoBar();
		}else{
			RelativeLayout bar = (RelativeLayout) activity.findViewById(R.id.info_bar);
	    	if(bar != null){
	    		bar.setVisibility(View.GONE);
	    	}
		}
	}
	
	public String getInfoContent(){
    	 return getArgs().getString("information");
    }
	
	/**
	 * Shows the bar when either button has something to show: info when infoContent is not blank,
	 * SOS when the showSOS extra is true; otherwise the bar is GONE. Hidden buttons are INVISIBLE,
	 * so they keep their space in the layout. Does nothing when the layout has no info_bar, but
	 * expects both buttons to exist when it has one.
	 */
	public void setupInfoBar(){
    	boolean doShow = false;
    	
    	RelativeLayout bar = (RelativeLayout) activity.findViewById(R.id.info_bar);  
    	boolean canShowBar = activity.getResources().getBoolean(R.bool.can_show_info_bar);	
    	
    	if(bar != null ){
    	Button alertB = (Button) activity.findViewById(R.id.alert_button);
    	Button infoB = (Button) activity.findViewById(R.id.info_button);
    	
    	if(canShowBar && infoContent != null && infoContent.trim().length() > 0){
    		doShow = true;
	    	infoB.setVisibility(View.VISIBLE);
    	}else{
    		infoB.setVisibility(View.INVISIBLE);
    	}
	
    	boolean showSOS = getArgs().getBoolean("showSOS",false);
		if(showSOS){
			doShow = true;
	    	alertB.setVisibility(View.VISIBLE);
		}else{
    		alertB.setVisibility(View.INVISIBLE);
		}
    	
    	if(doShow){
    		bar.setVisibility(View.VISIBLE);
    	}else{
    		bar.setVisibility(View.GONE);
    	}
    	
		// Listeners are attached even to invisible buttons; Android does not deliver clicks to
		// views while they are invisible.
		setupInfoButton(infoB);
		setupAlertButton(alertB);    	
    	}
    	
    }

	
	/**
	 * The SOS alert shows only in is_pbn builds; in other builds a click does nothing.
	 */
	private void setupAlertButton(Button alert) {
	    alert.setOnClickListener(new android.view.View.OnClickListener() {
			
			
			public void onClick(View v) {
				
				boolean isPbn =activity.getResources().getBoolean(R.bool.is_pbn);
				if(isPbn){
				Factory.showSosAlert(activity);				
				}
								
			}
		});
		
	}
	/**
	 * Opens the stored infoContent as a Page titled Info, so handleInfoContent must have set it
	 * first.
	 */
	private void showInfoContent(){
		Intent infoIntent = new Intent()
		.setClass(activity, PageActivity.class);		
		infoIntent.putExtra("Content", infoContent);
		infoIntent.putExtra("Name", "Info");
		infoIntent.putExtra("ItemType", "Page");
	  	activity.startActivity(infoIntent);
	}
	
	public void setupInfoButton(Button infoButton){
    	infoButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				showInfoContent();
			}        			
		});
    	
    }
	
}
