/*
 * Runs the app's startup screen. In onCreate it either returns to an already-running task of this
 * package, resets the local database, hands off to a start menu, or shows the splash and progress
 * bar and starts loading. Loading runs in one of three ways: a local-only database load when there
 * is no connection, a background web-service sync, or a short delay when no sync is needed. Each
 * path ends in showMainActivity. setupProgressBar sets showStartupLoadingDialog and
 * progressDialog, and updateWebservice reads them later, so setupSplash and setupProgressBar must
 * run before any progress update. Location updates are requested on startup and removed on the
 * first fix and when the screen pauses, stops or is destroyed.
 */
package com.zenvevia.amp.lib;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvevia.amp.lib.analytics.AnalyticsManager;
import com.zenvevia.amp.lib.billing.BillingManager;
import com.zenvevia.amp.lib.c2dm.C2DMessaging;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.connect.ConnectionModeService;
import com.zenvevia.amp.lib.connect.ConnectivityService;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.sync.LoadingDelegate;
import com.zenvevia.amp.lib.sync.LoadingService;
import com.zenvevia.amp.lib.web.AbstractWebviewManager;
import com.bugsense.trace.BugSenseHandler;
import com.facebook.android.Facebook;
import com.flurry.android.FlurryAgent;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;
import java.util.List;

import roboguice.activity.RoboActivity;

public class LoadingActivity extends RoboActivity implements LoadingDelegate, AmpLocationManager.AmpLocationListener, AbstractWebviewManager.WebviewManagerDelegate {
	/**
	 * Horizontal padding in dp on each side of the progress bar; setupProgressBar converts it to
	 * pixels using the screen density.
	 */
	public static final int HORIZONTAL_BAR_PADDING = 20;	

	private static final String TAG = "LoadingActivity";
	public static final String ADS_SHOW_STARTUP_LOADING_DIALOG = "showStartupLoadingDialog";
	public static final String SYNC_LAUNCH_PREF = "SyncLaunch";
	public static final String LAST_SYNC_TIME = "LastSync";
	/**
	 * Key in the PREVIEW_PREFERENCES file whose non-blank value replaces the app domain id in
	 * onCreate.
	 */
	public static final String APP_DOMAIN_PREF = "AppDomainId";
	/**
	 * Key in the PREVIEW_PREFERENCES file for a splash image path; a non-blank value takes
	 * priority over the bundled splash drawables.
	 */
	public static final String SPLASH_PREF = "SplashPath";
	public static final String PREVIEW_PREFERENCES = "PreviewPrefs";
	public static final String PREVIEW_CODE_PREF = "PreviewCode";
	public static final String RESET_DB_EXTRA = "ResetDatabase";
	public static final String FORCE_SYNC_EXTRA = "ForceSync";
	/**
	 * Name of the preferences file that holds the SyncLaunch flag, the LastSync and LastLaunch
	 * times, and the FirstLaunch marker.
	 */
	public static final String LAUNCH_PREFS = "LaunchPrefs";
	
    @Inject
    private HostProvider hostProvider;   
    
    @Inject
    LoadingService loadingService;  
    
	@Inject
	AnalyticsManager flurryManager; 
	
	/**
	 * Never assigned in this class, so it keeps its default of 0.
	 */
	private int numServicesUpdating;
	private boolean isPbn = false;			// we only provide the logo splash if is_pbn is true, otherwise default mobileAPI splash
	private Dialog progressDialog; 
	/**
	 * When true, progress goes to progressDialog instead of the splash bar; it is set in
	 * setupProgressBar.
	 */
	private boolean showStartupLoadingDialog = false;
	@Inject
	private Provider<ImageLoader> providerForImageLoader;
	
	@Inject
	private AmpLocationManager mLocationManager;	
	
	@Inject
	private BillingManager billingManager;	
	
	SharedPreferences previewPrefs;	
	/**
	 * Set by handleError and read through hadError; nothing in this class resets it.
	 */
	private boolean loadingError;

	public void onStart() {
		super.onStart();
		BugSenseHandler.leaveBreadcrumb("Loading");
		Log.d(TAG, "application started:" + System.currentTimeMillis());
		
		String sessionKey = getResources().getString(R.string.flurry_key);
		// configure Flurry
		FlurryAgent.onStartSession(this, sessionKey);
		flurryManager.logPageView("Loading");
	}	
	
	public void onStop() {
		super.onStop(); 
		mLocationManager.removeUpdates(this);
		FlurryAgent.onEndSession(this);	
	}
	
	/**
	 * The image source is chosen in this order: a stored non-blank splash path loaded through the
	 * image loader, then the pro splash when isPbn is true, then the default drawable named by a
	 * string resource. isPbn must already be set from resources, as onCreate does before calling
	 * here.
	 */
	public void setupSplash() {
		// load the splashscreen
		setContentView(R.layout.splash);
		boolean isSubLoading = getIntent().getBooleanExtra("is_sub_loading", false);
		ImageView splashImage = (ImageView) this.findViewById(R.id.splash_image_view);
		if (splashImage != null) {
			// check preferences to see if an image is set
			String splashPath = null;
			previewPrefs = getSharedPreferences(PREVIEW_PREFERENCES, 0);
			if (previewPrefs != null) {
				splashPath = previewPrefs.getString(LoadingActivity.SPLASH_PREF, null);
			}
			if (splashPath != null && splashPath.trim().length() > 0) {
				providerForImageLoader.get().displayImage(splashPath, splashImage);
			} else if (isPbn) {
				splashImage.setImageResource(R.drawable.splash_pro);
			} else {
				splashImage.setImageResource(AppDomain.getResID(getApplicationContext(), getApplicationContext().getResources().getString(R.string.splash_image_default), "drawable"));
			}
		}
		// Sub-loading screens override whatever image was chosen above.
		if (isSubLoading) {
			// always show the default splash image for sub-loading screens
			splashImage.setImageResource(AppDomain.getResID(getApplicationContext(), getApplicationContext().getResources().getString(R.string.splash_image_default), "drawable"));
		}		
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// use the preview app domain if one was stored
		previewPrefs = getSharedPreferences(PREVIEW_PREFERENCES, 0);
		String appDomainId = previewPrefs.getString(LoadingActivity.APP_DOMAIN_PREF, null);		
		if (appDomainId != null && appDomainId.trim().length() > 0) {
			AppDomain.setAppDomainID(appDomainId); 
			Log.d(TAG,"PREVIEW APP AppDomainId is " + appDomainId);
		}
		
		// push notification
		if ( (getResources().getBoolean(R.bool.accept_c2dm)) && ConnectivityService.networkAvailable() ) {
			C2DMessaging.register(this);
		}	
		
		isPbn = (getResources().getBoolean(R.bool.is_pbn));
		boolean isSubLoading = getIntent().getBooleanExtra("is_sub_loading", false);
		boolean isPreview = getIntent().getBooleanExtra("isPreview", false);
		boolean forceSync = getIntent().getBooleanExtra(FORCE_SYNC_EXTRA, false);
		LibraryApplication.setScreenInfo(this);
		
		// check if we have an existing task running of this app and if so just return it
		if (!needStartApp() && !isSubLoading && !isPreview && !forceSync) {
			// check if a reset is being requested
			boolean isReset = getIntent().getBooleanExtra(RESET_DB_EXTRA, false);			
			if (isReset) {
				// The reset runs off the UI thread and then opens the main activity, rather than
				// just finishing.
				ResetDatabaseTask task = new ResetDatabaseTask();
				task.execute();
			} else {
				if (mLocationManager != null) {
					mLocationManager.removeUpdates(this);		
				}
				this.finish();
			}	
		} else {
			// display the splash screen and the progress bar, which read the settings kept from the last sync
			setupSplash();
			// Settings are loaded here because setupProgressBar reads app-domain settings such as
			// showStartupLoadingDialog and SyncText.
			LibraryApplication.getAppDomainSettings();
			setupProgressBar();	    
			
			// if have multiple domains and we were launched from the start menu, just launch/wait for other load else
			// we were launched as a subLoading app so continue normal loading activity flow
		    boolean hasMultipleDomains = (getResources().getBoolean(R.bool.has_multiple_domains));
			if(hasMultipleDomains && !isSubLoading) {
				Intent myIntent = new Intent();
	            myIntent.setClass(getApplicationContext(), StartMenuActivity.class);
	            
	            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);   
	            
	            // Sets the bar to 0 of numServicesUpdating, which is 0 here, before handing off to
	            // the start menu.
	            updateWebservice(0, this.numServicesUpdating);
	            finish();
	            startActivity(myIntent);
			} else {
				// check if we need to launch the web services
				boolean launchedApplication = false;
				boolean handleLaunchMsg = getResources().getBoolean(R.bool.show_time_since_last_launch_message);
				if (handleLaunchMsg) {
					launchedApplication = handleLaunchMessage();
				} 
				// When the stale-launch dialog is showing, loading waits for that dialog's
				// Download button.
				if (!launchedApplication) {
					loadingService.reset();
					launchLoadingThread();
				}
			}
			
			// request location updates: 1000 millis min time, 0.0 meters min distance
			mLocationManager.requestLocationUpdates (this, 1000, 0.0f, 20000);
		}
	}	
	
	/**
	 * With no connection, only the local database is loaded and the OK button of the startup alert
	 * opens the main activity. Otherwise the SyncLaunch preference, which defaults to true, or the
	 * ForceSync extra decides between a background sync and a 500 ms splash before the main
	 * activity.
	 */
	private void launchLoadingThread() {
		// check network connection and handle if no connection
		ConnectionModeService connCheck = Factory.createNewConnectionMode();
		// No connection is handled as having no web-service connection: only the local database is loaded
		// and the user is told before continuing to the main activity.
		if (connCheck.getCurrentMode() == ConnectionModeService.MODE_NO_CONNECTION) {
			// no web-service connection at all
			loadingService.loadDatabase();
			Log.e(TAG,"no internet connection");
			showStartupAlert(connCheck);
		} else {		
			// do we need to launch the web-services?		
			SharedPreferences collectedLaunchPrefs = getSharedPreferences(LoadingActivity.LAUNCH_PREFS, 0);
			boolean shouldSync = collectedLaunchPrefs.getBoolean(LoadingActivity.SYNC_LAUNCH_PREF, true);		
			shouldSync = shouldSync || getIntent().getBooleanExtra(LoadingActivity.FORCE_SYNC_EXTRA, false);
			if (shouldSync) {
				LoadingTask task = new LoadingTask();
				task.execute();		
			} else { 
				// show the splash briefly before opening the main activity
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
				        public void run() {
				        	showMainActivity();
				        }
				    }, 500);	
			}
		}
	}
	
	/**
	 * Returns true when it has shown the local-mode dialog. Example: a last launch 10 days ago
	 * with a maximum of 7 gives delta / 86,400,000 = 10, and 10 >= 7, so the dialog is shown.
	 * Integer division truncates, so 6.9 days counts as 6. A stored value of 0 means no earlier
	 * launch, and no dialog is shown.
	 */
	private boolean handleLaunchMessage() {
		boolean showingDialog = false;
		SharedPreferences lastLaunch = getSharedPreferences(LoadingActivity.LAUNCH_PREFS, 0);
		long last = lastLaunch.getLong("LastLaunch", 0);
		Log.d(TAG, "last launch:" + last);
		Date today = new Date();
		long millis = today.getTime();
		Log.d(TAG, "now:" + millis);
		if (last != 0) {
			long delta = millis - last;
			long days = delta / (24 * 60 * 60 * 1000);
			Log.d(TAG, "days since last launch:" + days);
			int num_days_since_last_launch = this.getResources().getInteger(
					R.integer.max_num_days_since_last_launch);
			if (days >= num_days_since_last_launch) {
				// ask the user if they want to wait for a download, go into
				// local mode,
				
				showingDialog = true;
				showLocalModeAlert();
			}
		}
		// LastLaunch is left unchanged while the dialog is showing; only the Download button
		// updates it. Choosing Local Mode therefore shows the dialog again on the next launch.
		if (!showingDialog) {
			setLastLaunch(millis);
		}
		return showingDialog;
	}

	private void setLastLaunch(long millis) {
		SharedPreferences settings = getSharedPreferences(LAUNCH_PREFS, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("LastLaunch", millis);
		editor.commit();		
	}
	
	private void showLocalModeAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);  
		builder.setTitle(R.string.time_since_last_launch_title);  
		builder.setMessage(R.string.time_since_last_launch_message);
		builder.setNegativeButton("Local Mode", new DialogInterface.OnClickListener() {  
		  public void onClick(DialogInterface dialog, int which) {  
		    showMainActivity();
		  }  
		});  
		
		builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {  
	  public void onClick(DialogInterface dialog, int which) {  
			setLastLaunch(new Date().getTime());
			launchLoadingThread();
	    }  
		});  
		
		builder.show();
	}	
	
	/**
	 * Requires the splash layout, since the bar is looked up in it. In dialog mode the splash bar
	 * is hidden and a non-cancelable transparent dialog is shown instead. Otherwise the bar is
	 * padded and either moved to the top of the screen or shown with an optional SyncText label.
	 */
	public void setupProgressBar() {
		ProgressBar pb = (ProgressBar) this.findViewById(R.id.progressBar);
		boolean isShowLoadingBar = getResources().getBoolean(R.bool.show_loading_bar);
		this.showStartupLoadingDialog = LibraryApplication.getAppDomainSettingBoolean("showStartupLoadingDialog",
				getResources().getBoolean(R.bool.show_startup_loading_dialog));
		if (!isShowLoadingBar || showStartupLoadingDialog) {
			pb.setVisibility(View.GONE);
		}
		if (!showStartupLoadingDialog) {
			String paddingTopPx = getResources().getString(R.string.splash_padding_top);		
			boolean padFromBottom = getResources().getBoolean(R.bool.pad_splash_from_bottom);
			boolean showingBarUnderLogo = false;
			// The splash_padding_top string must parse as a float, or parseFloat throws
			// NumberFormatException.
			float paddingTopFloat = Float.parseFloat(paddingTopPx);
			// The logo is treated as leaving room for the bar below it when padding from the
			// bottom is under 200 or padding from the top is over 100.
			if (padFromBottom && paddingTopFloat < 200f) {
				showingBarUnderLogo = true;
			}		
			if (!padFromBottom && paddingTopFloat > 100f) {
				showingBarUnderLogo = true;
			}		
			float scale = getResources().getDisplayMetrics().density;
			
			// pad the horizontal edges of the progress bar
			int dp = (int) (HORIZONTAL_BAR_PADDING * scale + 0.5f);
			int paddingTop = 0;
			int paddingBottom = 0;
			RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) pb.getLayoutParams();		
			// indeterminate bars are left where they are
			if (!showingBarUnderLogo && !pb.isIndeterminate()) {
				// move the progress bar out of the way
				paddingTop = (int) (paddingTopFloat * scale + 0.5f);
				layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				// Passing 0 as the anchor clears ALIGN_PARENT_BOTTOM so it does not conflict with
				// ALIGN_PARENT_TOP.
				layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0); 
			} else if (!pb.isIndeterminate()) { 
				String syncText = LibraryApplication.getAppDomainSetting("SyncText");				
				TextView loadingText = (TextView) findViewById(R.id.loadingText);
				if (loadingText != null && syncText != null && syncText.trim().length() > 0) {					
					loadingText.setVisibility(View.VISIBLE);
					loadingText.setText(syncText);
					String loadingFontColor = LibraryApplication.getAppDomainSetting("SyncTextFontColor");
					if (loadingFontColor != null && loadingFontColor.trim().length() > 0) {
						int loadingFontColorInt = ColorService.getColorInt(loadingFontColor);
						loadingText.setTextColor(loadingFontColorInt);
					}						
					int loadingFontSize = LibraryApplication.getAppDomainSettingInt("SyncTextFontSize", 0);
					if (loadingFontSize > 0) {
				        DisplayMetrics metrics = getResources().getDisplayMetrics();  
						// The font size is given in points at 72 per inch, and density * 160 gives
						// dots per inch. Example: 12 pt at density 2 gives 12 / 72 * 320 ≈ 53.3
						// px.
						float pt = loadingFontSize / 72f;  //is point size  
					    float px = pt * (metrics.density * 160f);  // convert points to pixels
					    loadingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
					}					
				}
			}		
			pb.setPadding(dp, paddingTop, dp, paddingBottom);
						
		} else {
			progressDialog = new Dialog(this, R.style.Dialog_Transparent_NoDim);  
			progressDialog.setContentView(R.layout.loading_dialog);  
			progressDialog.setCancelable(false);
			progressDialog.show();  
		}
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");	
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);		
		}
	}
	
   	@Override
	public void onDestroy() {
   		super.onDestroy();
   		Log.d(TAG, "destroy");
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);		
		}   		
	}	
    	
	/**
	 * CLEAR_TOP plus finish removes this screen from the back stack. HandlePush is true only when
	 * ItemIdToLoad is positive; a missing extra defaults to 0, which gives false.
	 */
	private void showMainActivity() {
		LibraryApplication.getAppDomainSettings();
		Intent i = Factory.getHomeActivity();
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 	// remove this activity from the history stack
		
		i.putExtra("ItemIdToLoad",getIntent().getIntExtra("ItemIdToLoad", 0));
		i.putExtra("HandlePush", getIntent().getIntExtra("ItemIdToLoad", 0) > 0);
		i.putExtra("JustLaunched", true);
		
		startActivity(i);	
		flurryManager.logEndPageView("Loading");
		
		Log.d(TAG,"finish loading activity");
		this.finish();
	}	
	
	@Override
	public void onLocationChanged(Location location) {
		Log.d(TAG, "have location " + location.getLatitude() + "," + location.getLongitude());
		mLocationManager.removeUpdates(this);
	}	
	
	@Override
	public void onLocationDisconnected() {
	}		
	
	/**
	 * uiHandler is created in onPreExecute, which runs on the UI thread, so the loading service
	 * can post back to that thread from the background. LastSync is written whether or not the
	 * launch succeeds. finishedLoading is called here only when the launch returns false.
	 */
	private class LoadingTask extends AsyncTask<Void, Void, Boolean> {
		Handler uiHandler; 

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			uiHandler = new Handler();
		}	
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean retval = loadingService.launchWebServices(LoadingActivity.this, uiHandler);
			
			SharedPreferences collectedLaunchPrefs = getSharedPreferences(LoadingActivity.LAUNCH_PREFS, 0);
			SharedPreferences.Editor editor = collectedLaunchPrefs.edit();
			editor.putLong(LoadingActivity.LAST_SYNC_TIME, System.currentTimeMillis());
			editor.commit();			
			
			return retval;
		}
		
		protected void onPostExecute(Boolean result) {
			if (!result) {
				Log.d(TAG,"Error launching app");
				finishedLoading();
			}
			super.onPostExecute(result);
		}
		
	}	
	
	/**
	 * Clears and reloads the local database off the UI thread, then opens the main activity from
	 * onPostExecute on the UI thread.
	 */
	private class ResetDatabaseTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			Log.d(TAG, "RESETTING DATABASE");
			loadingService.reset();
			loadingService.loadDatabase();
			return null;
		}
		
		protected void onPostExecute(Void param) {
			Log.d(TAG,"FINISH LOADING ACTIVITY");
			showMainActivity();
		}
		
	}	
	
	/**
	 * Defaults to true. It scans up to 1024 running tasks for the first one whose base activity is
	 * in this package. With no ItemIdToLoad extra (-1), it returns true only if that task holds a
	 * single activity; with an item id it stays true so the item can be loaded.
	 */
	private boolean needStartApp() {
		boolean retval = true;
		// Check the top Activity. If it's the same Application, do not need to start it.
		ActivityManager activityManager = (ActivityManager) LoadingActivity.this.getSystemService(ACTIVITY_SERVICE);
		List< ActivityManager.RunningTaskInfo > appTask =
            activityManager.getRunningTasks(1024);
		if (!appTask.isEmpty())
		{
			String ourAppPackageName = getPackageName();
			final int appCount = appTask.size();
			for (int i=0; i < appCount; i++)
			{
				ActivityManager.RunningTaskInfo task = appTask.get(i);

				if (ourAppPackageName.equals(task.baseActivity.getPackageName()))
				{
					if(getIntent().getIntExtra("ItemIdToLoad", -1)==-1)
					{
						if(task.numActivities==1) //if it's on the root task, then view it.
						{
							retval = true;
						}
						else
						{
							retval = false;		
						}
					}
					break;
				}
			}
		}
		return retval;		
	}	
	
       /**
        * The title and message come from the connection mode, so the same dialog serves both the
        * no-connection path and a not-connected result in finishedLoading.
        */
       public void showStartupAlert(ConnectionModeService connCheck) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);  
            builder.setTitle(connCheck.getStartupMessageTitle());  
            builder.setMessage(connCheck.getStartupMessage());  
       
        builder.setPositiveButton(R.string.ok,  
            new DialogInterface.OnClickListener() {  
                public void onClick(DialogInterface dialog, int which) {  
                    dialog.dismiss();  
                    showMainActivity();
                }  
            }  
            );           
        builder.show();  
    }	
        
	@Override
	public void onStartImageDownload() {
	}

	@Override
	public void onCompleteImageDownload() {
	}	
	
	/**
	 * Only in connected mode does it optionally start sending location, dismiss the loading
	 * dialog, record the install, set up billing and open the main activity. In any other mode the
	 * startup alert's OK opens the main activity, and the loading dialog is left showing.
	 */
	public void finishedLoading() {	
		LibraryApplication.populateAppDomainSettings();
		String host = hostProvider.getDataServiceUrl();
		// Non-production hosts announce their data service URL with a toast.
		if (!hostProvider.isProduction()) {
			Toast.makeText(this, "Connecting to " + host, Toast.LENGTH_LONG).show();
		}
		ConnectionModeService connMode = Factory.getConnectionMode();
		// Any mode other than connected ends on the startup alert, whose OK button opens the main
		// activity; location sending, billing and the install report are then skipped.
		if(connMode.getCurrentMode() != ConnectionModeService.MODE_CONNECTED) {
			showStartupAlert(connMode);
		} else {
			// should we send up the current location
			boolean sendLocationAtStart = LibraryApplication.getAppDomainSettingBoolean("SendLocationAtStartup", false);
			if (sendLocationAtStart) {
				mLocationManager.requestLocationUpdates(this);
				mLocationManager.scheduleSendLocationToServer();
			}
			
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();	
			}
			
			//Log Facebook install
			SharedPreferences settings = getSharedPreferences(LoadingActivity.LAUNCH_PREFS, 0);
			SharedPreferences.Editor settingsEditor = settings.edit();
			// -1 means the install has never been published. Storing 0 after publishing keeps the
			// install from being reported again while these preferences exist.
			int firstLaunch = settings.getInt("FirstLaunch", -1);
			if(firstLaunch==-1)
			{
				String appId = LibraryApplication.getAppDomainSetting("facebookappid");
				// Falls back to the bundled id only when the domain setting is null.
				if (appId == null) appId = getResources().getString(R.string.fb_app_id);				
				Facebook facebook = new Facebook(appId);
				facebook.publishInstall(this);	
				settingsEditor.putInt("FirstLaunch", 0);
				settingsEditor.commit();
			}
			
			// setup in app billing
			setupInAppBilling();			
			
			// start the main activity
			showMainActivity();
		}
	}	
	
	private void setupInAppBilling() {		  
		billingManager.setupBilling();	
	}	
	
	@Override
	public void reloadWebview(String url) {
		// do nothing, nothing to reload from initial load
	}	
	
	@Override
	public void updateWebservice(int progress, int max) {
		// update the progress bar
		if (!showStartupLoadingDialog) {
			ProgressBar pb = (ProgressBar) this.findViewById(R.id.progressBar);
			pb.setMax(max);
			pb.setProgress(progress);
			Log.d(TAG, "set progress bar: " + progress + " max is " + max);
		} else if (progressDialog != null) {
			ProgressBar pb = (ProgressBar) progressDialog.getWindow().findViewById(R.id.loading_dialog_progress_bar);
			pb.setMax(max);
			pb.setProgress(progress);			
		}
	}	
	
   /* Error Handling and Methods for Calling Activity */
    
	@Override
	public void handleError() {
		loadingError = true;	
	}

	@Override
	public boolean hadError() {
		return loadingError;
	}

}
