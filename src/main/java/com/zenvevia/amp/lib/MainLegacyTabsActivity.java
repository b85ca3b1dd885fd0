/*
 * Hosts the app's top-level tab bar: one tab per root menu item read from the main database, with
 * each item's activity embedded through a LocalActivityManager whose lifecycle this activity
 * forwards. onCreate builds the tabs with getTabBar and, when connected, runs an image download
 * that ends in following static friends. onResume applies pending intent extras for a selected tab
 * or a push-loaded item, refreshes the sponsor bar for the current tab, and registers the
 * weather-alert receiver that onPause unregisters. Tab tags have the form id_type, and their
 * numeric prefix maps tab changes back to item ids for the sponsor bar.
 */
package com.zenvevia.amp.lib;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zenvevia.amp.lib.base.BaseActivityHelper;
import com.zenvevia.amp.lib.connect.ConnectionModeService;
import com.zenvevia.amp.lib.eula.Eula;
import com.zenvevia.amp.lib.ff.FriendFinderManager;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.image.ImageManager;
import com.zenvevia.amp.lib.image.ImageService;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.sponsor.SponsorService;
import com.zenvevia.amp.lib.weather.SevereWeatherActivity;
import com.zenvevia.amp.lib.web.AbstractWebviewManager;
import com.flurry.android.FlurryAgent;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainLegacyTabsActivity extends RoboSherlockFragmentActivity implements AbstractWebviewManager.WebviewManagerDelegate {
	/**
	 * Status bar heights in pixels that getStatusBarHeight returns for 120, 160 and 240 dpi
	 * screens. The 160 dpi value is also the default and the fixed top padding in showStatusBar.
	 */
	private static final int LOW_DPI_STATUS_BAR_HEIGHT = 19;
	private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
	private static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;
	/**
	 * Shared preferences file read by loadMessageSettings.
	 */
	private static final String PREFS_NAME = "LiteProPrefs";
	/**
	 * Tab icon edge in density-independent units. getTabBar multiplies it by screen density, so 32
	 * at density 1.5 gives a 48 px square icon.
	 */
	private static final int TAB_IMAGE_HEIGHT = 32;
	private final String TAG = "MainLegacyTabsActivity";
	private boolean handledPush = false;
	/**
	 * Set by getTabBar when exactly one tab item exists. onCreate reads it only after getTabBar
	 * returns to hide the tab strip, so that order must hold.
	 */
	private boolean mHideTabs = false;

	DatabaseService database;
	private TabHost tabHost;
	private LocalActivityManager mLocalActivityManager;
	/**
	 * Root menu items in tab order, so index i here is tab index i in the TabHost; loadPushPage
	 * relies on this.
	 */
	private List<Item> tabItems;


	/**
	 * Loaded from PREFS_NAME by loadMessageSettings, each defaulting to false when unset.
	 */
	boolean dontShowPro;
	boolean dontShowDelete;
	@Inject
	SponsorService sponsorService;

	@Inject
	ServiceManager serviceManager;

	@Inject
	FriendFinderManager ffManager;

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_key));
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Forwards the stop to the tab activities embedded by mLocalActivityManager; onResume,
		// onPause and onDestroy forward their events the same way.
		mLocalActivityManager.dispatchStop();
		FlurryAgent.onEndSession(this);
	}
		
	@Override
	public void onNewIntent(Intent newintent) {
		super.onNewIntent(newintent);
		
		// Replaces the stored intent so that onResume, which runs after this, reads the new
		// TabSelected and push extras instead of those of the launch intent.
		setIntent(newintent);
	}
		
	@Override
    public void onResume() {
    	super.onResume();
    	mLocalActivityManager.dispatchResume();
    	serviceManager.resumeServices(this);
    	// -1 means no tab request. The extra is reset to -1 after use so later resumes with the
    	// same intent don't jump back to that tab.
    	int tabSelected = getIntent().getIntExtra("TabSelected", -1);
    	Log.d(TAG, "tabSelected is " + tabSelected);
    	if (tabSelected != -1) {
    		tabHost.setCurrentTab(tabSelected);
    		tabHost.requestLayout();
    		getIntent().putExtra("TabSelected", -1);
    	}
    	// Tags are built in getTabBar as id_type, so the text before the first underscore is the
    	// item id; itemId stays 0 if no tab is current.
    	String tabTag = tabHost.getCurrentTabTag();
    	int itemId = 0;
    	if (null != tabTag) {
    		String[] tagArr = tabTag.split("_");
    		try {
	    		itemId = Integer.parseInt(tagArr[0]);
    		} catch(NumberFormatException ex) {
    			Log.e(TAG, tagArr[0] + " is not a number");
    		}
    	}
    	Log.d(TAG, "handle sponsor1");
    	sponsorService.handleSponsorBar((Button) findViewById(R.id.sponsor_bar), MainLegacyTabsActivity.this, itemId); 
    	// Registered here and unregistered in onPause, so weather alerts only show while this
    	// activity is resumed.
    	BaseActivityHelper.registerNotExported(this, mAlertsReceiver, filter);
    	serviceManager.bindServices(this);

    	//handle push only
    	Log.d(TAG, "about to look at push stuff");
    	// Push handling needs both HandlePush true and a positive item id. HandlePush is then
    	// cleared so the page loads once per push intent.
    	handledPush = getIntent().getBooleanExtra("HandlePush", false);
    	int loadId = getIntent().getIntExtra("ItemIdToLoad", 0);
    	Log.d(TAG, "onresume handled push:" + handledPush);
    	Log.d(TAG, "onresume push id:" + loadId);
    	if (handledPush && loadId > 0) {
    		getIntent().putExtra("HandlePush", false);
    		loadPushPage(loadId);
    	}
    }
	
	protected void onPause() {
		super.onPause();
		// isFinishing tells the embedded activities whether this pause comes before their final
		// destruction.
		mLocalActivityManager.dispatchPause(isFinishing());
		sponsorService.pauseSponsorBar();
		serviceManager.pauseServices(this);
		serviceManager.unbindServices(this);
		unregisterReceiver(mAlertsReceiver);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "start onCreate");
		Log.d(TAG, "about to bind startup services");
    	Log.d(TAG, "startup services were bound");
		// Boolean.parseBoolean is true only for the text true in any letter case, so any other
		// show_eula value skips the license dialog.
		boolean showEula = Boolean.parseBoolean(getResources().getString(R.string.show_eula));
		if (showEula) {
			Eula.show(this);
		}
		setContentView(R.layout.main_legacy);

		// On API levels above 9, permits all operations on the main thread, where getTabBar below
		// queries the database and loads tab icons.
		if (Build.VERSION.SDK_INT > 9) {
		      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		      StrictMode.setThreadPolicy(policy);
		    }
		tabHost = getTabBar(savedInstanceState);
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			 public void onTabChanged(String tabId)
		     {
				Log.d(TAG, "Tab Changed: " + tabId);
				// Tags are only created in getTabBar with the item id as prefix, so this parse
				// always gets a number.
				String[] tagArr = tabId.split("_");
				int itemId = Integer.parseInt(tagArr[0]);
				Log.d(TAG, "handle sponsor bar - onTabChanged");
				sponsorService.handleSponsorBar((Button) findViewById(R.id.sponsor_bar), MainLegacyTabsActivity.this, itemId);
		     }
		});
		// The image download only runs when connected; postLoadingSetup is reached only
		// through that download.
		if (Factory.getConnectionMode().getCurrentMode() == ConnectionModeService.MODE_CONNECTED) {
			new DownloadImageTask().execute();
		}
		
		if (mHideTabs) {
			tabHost.getTabWidget().setVisibility(View.GONE);
		}
		
		Log.d(TAG, "startup completed:" + System.currentTimeMillis());
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLocalActivityManager.dispatchDestroy(isFinishing());
    }
	
	private void loadPushPage(int id) {
		Log.d(TAG, "start activity at id " + id);

		// The loop does not stop at the first match, so if several tabs share the id the last one
		// is selected.
		int mainTabIndex = -1;
	    for (int i = 0; i < tabItems.size(); i++) {
	    	Item item = tabItems.get(i);
	    	if (item.getId()== id) {
	    		mainTabIndex = i;
	    	}
	    }
	    
	    if (mainTabIndex != -1) {
	    	tabHost.setCurrentTab(mainTabIndex);
	    } else {
	    	Intent intent = Factory.getNavigationManager().getIntentForItem(id);
    		if (intent != null) {
    			intent.putExtra("c2dm", true);
    			startActivity(intent);
    			finish();
    		}
	    }
	}
	
	public void loadMessageSettings() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		dontShowPro = settings.getBoolean("dontShowPro", false);
		dontShowDelete = settings.getBoolean("dontShowDelete", false);
	}
	
    private TabHost getTabBar(Bundle savedInstanceState) {	  
    	DisplayMetrics metrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(metrics);

    	Log.d(TAG,"android phone resolution: " + metrics.density*160 + "dpi");    	
    	Log.d(TAG, "start getTabBar");
    	
       // The manager is created and given dispatchCreate before tabHost.setup binds it, because
       // every tab below uses Intent content that it launches.
       mLocalActivityManager = new LocalActivityManager(this, false);
       mLocalActivityManager.dispatchCreate(savedInstanceState);
       
       final TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
       tabHost.setup(mLocalActivityManager);   
       tabHost.setup();

    	Log.d(TAG,"is tabHost null?" + (null == tabHost));
    	
        int root = 0;
        
        DatabaseService database = Factory.getMainDatabase();
        // The unlock sits in finally so a failing query can't leave the database locked.
        try {
            database.lock();
            
	        // Each row with ParentId 0 overwrites root, so the last returned ChildId becomes the
	        // root; with no rows, root stays 0.
	        Cursor result = database.query("ItemSubItem", new String[] { "ChildId" }, "ParentId=?", Integer.toString(0)); 
	        while (result.moveToNext()) {
	        	root = result.getInt(0);
	        	Log.d(TAG,"resetting root to " + root);
	        }
	        result.close();
	        
        } finally {
        	database.unlock();
        }
        
        
        
        Log.d(TAG,"root is " + root);
        tabItems = ItemManager.getMenuItemsNoHeaders(root);
        if (tabItems.size() == 1) {
        	mHideTabs = true;
        }
        TabWidget tw = tabHost.getTabWidget();
        if (Build.VERSION.SDK_INT >= 11) {
        	tw.setDividerDrawable(null);
        }
		for (int i = 0; i < tabItems.size(); i++) {
			
			Item byItem = tabItems.get(i);
			String imageName = byItem.getImageFileName();
    		Log.d(TAG, "image name is " + imageName);
			String tabName = byItem.getItemType();
			// Map items are tagged by their concrete map type from the navigation manager instead
			// of the generic Map type.
			if (tabName.equalsIgnoreCase("Map")) {
				tabName = Factory.getNavigationManager().getMapType(byItem);
			}
			
			// Tag format is id_type; item 12 of type Web gives 12_Web, and onResume and
			// onTabChanged parse 12 back from it.
			String name = byItem.getId() + "_" + tabName;
    		TabHost.TabSpec tab = tabHost.newTabSpec(name);
        	int displayHeight = (int) (TAB_IMAGE_HEIGHT * getResources().getDisplayMetrics().density);
        	Log.d(TAG, "requesting tab icon with image of size:" + displayHeight);
    		BitmapDrawable drawable = (BitmapDrawable) ImageFinder.getDrawable(imageName, byItem.getImageUrl(), displayHeight);
    		
    		if (drawable != null) {
    			Bitmap bmp = drawable.getBitmap();
    			if (bmp != null) {
    				// Marks the bitmap with the screen density, then replaces the drawable with a
    				// copy scaled to a displayHeight by displayHeight square, so every tab icon
    				// has the same size.
    				bmp.setDensity(getResources().getDisplayMetrics().densityDpi);
    				drawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bmp, displayHeight, displayHeight, true));
    			}
    		}

			// Label overrides come by position from string resources tab1, tab2 and so on.
			// getIdentifier returns 0 when one is missing, and the indicator setup then falls back
			// to the item name.
			String stringName = "tab" + (i + 1);
			int resID = getResources().getIdentifier(stringName, "string", getPackageName());
			
			if (Build.VERSION.SDK_INT >= 11) {
				setupHoneycombIndicator(resID, drawable, byItem, tab);
			} else {
				setupStandardIndicator(resID, drawable, byItem, tab);
			}
			
			// isTab is set on every tab's intent. showSOS is set only on the first tab, and only
			// when the is_pbn flag resource is true.
			Intent tabIntent = Factory.getNavigationManager().getIntentForItem(byItem);
			tabIntent.putExtra("isTab", true);
			if (getResources().getBoolean(R.bool.is_pbn) && i == 0) {
				tabIntent.putExtra("showSOS", true);
			}
			tab.setContent(tabIntent);
			tabHost.addTab(tab);
		}

		tw.setStripEnabled(true);
		return tabHost;		
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// intentionally does not save any state
	}

	/**
	 * Builds the custom tab_indicator view with icon and title for API 11 and up. The title
	 * prefers the tabN string resource over the item name.
	 */
	private void setupHoneycombIndicator(int resID, Drawable drawable, Item byItem, TabHost.TabSpec tab) {
		View v = getLayoutInflater().inflate(R.layout.tab_indicator, null);
		ImageView icon = (ImageView) v.findViewById(R.id.icon);
		TextView title = (TextView) v.findViewById(R.id.title);

		icon.setImageDrawable(drawable);
		if (resID != 0) {
			title.setText(getString(resID));
		} else {
			title.setText(byItem.getName());
		}

		tab.setIndicator(v);
	}

	/**
	 * Platform label-and-icon indicator for API levels below 11, with the same label choice as
	 * setupHoneycombIndicator.
	 */
	private void setupStandardIndicator(int resID, Drawable drawable, Item byItem, TabHost.TabSpec tab) {
		if (resID != 0) {
			tab.setIndicator(getString(resID), drawable);
		} else {
			tab.setIndicator(byItem.getName(), drawable);
		}
	}
		
	/**
	 * Sets FLAG_FULLSCREEN and drops the tab host's top padding; showStatusBar reverses both.
	 */
	public void hideStatusBar() {
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(attrs);
		if (this.tabHost != null) {
			this.tabHost.setPadding(0, 0,0,0);
		}
	}
	
	public void showStatusBar() {
	    WindowManager.LayoutParams attrs = getWindow().getAttributes();
	    // Clears only the fullscreen bit, leaving other window flags as they are, then pads by the
	    // fixed 160 dpi height rather than getStatusBarHeight's density-based value.
	    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(attrs);
		if (this.tabHost != null) {
			this.tabHost.setPadding(0,MEDIUM_DPI_STATUS_BAR_HEIGHT,0,0);
		}
	}

	public int getStatusBarHeight() {
		int statusBarHeight = 0;
		DisplayMetrics dm = new DisplayMetrics();  
		((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		// Only these three exact dpi values match; any other, such as 320 or 480, gets the 160 dpi
		// height of 25.
		switch(dm.densityDpi) {
		case 240:
			statusBarHeight = HIGH_DPI_STATUS_BAR_HEIGHT;
			break;
		case 160:
			statusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
			break;
		case 120:
			statusBarHeight = LOW_DPI_STATUS_BAR_HEIGHT;
			break;
		default:
			statusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
		}
		return statusBarHeight;
	}
	
	
	private class DownloadImageTask extends AsyncTask<Void, HashMap<String, Object>, Integer> {
		List<ImageManager.ImageUrl> imagesToSave;
		ImageService imageManager = new ImageManager();
			
		@Override
		protected Integer doInBackground(Void... arg0) {
						
			// A fresh ImageManager fetches the list, while the imageManager field saves each
			// image. Only images whose save returns true are kept for the database update.
			ArrayList<ImageManager.ImageUrl> images = new ImageManager().getUpdatedImageList();
			
			imagesToSave = new ArrayList<ImageManager.ImageUrl>();
			for (int i = 0; i < images.size(); i++) {
								
				ImageManager.ImageUrl image = images.get(i);
				if (!imageManager.saveImage(image)) {
					Log.e("MainLegacyTabsActivity", "Failed to save " + image.getImageName());
				} else {
					imagesToSave.add(image);					
				}
			}
			// Returns the total attempted so onPostExecute can count failures: 10 images with 7
			// saved logs 3 failed.
			return images.size();	
		}
		
		@Override
		protected void onPostExecute(Integer totalImages) {
			// Runs on the UI thread after doInBackground has finished filling imagesToSave.
			imageManager.updateDbForSavedImages(imagesToSave);
			Log.d("MainLegacyTabsActivity", "Downloaded " + imagesToSave.size() + " images. Failed to download:" + (totalImages - imagesToSave.size()));
			
			postLoadingSetup();
		}
	}

	@Override
	public void onStartImageDownload() {
		
	}

	@Override
	public void onCompleteImageDownload() {
		
	}
	
	private void postLoadingSetup() {
		ffManager.followStaticFriends(this);
	}
	
	
	@Override
	public void reloadWebview(String html) {
		
	}
	
	/**
	 * Returns the Value of the first AppDomainSettings row named SponsorBarPath, or the empty
	 * string when no such row exists. The lock is released in finally.
	 */
	public String getSponsorBarPath() {
		
		String returnString = "";
		DatabaseService database = Factory.getMainDatabase();
		try{
			database.lock();
		String sqlQuery = "SELECT Value FROM AppDomainSettings WHERE Name = 'SponsorBarPath'";
		Cursor sqlCursor = database.rawQuery(sqlQuery);
		if(sqlCursor.moveToNext()){
			returnString = sqlCursor.getString(sqlCursor.getColumnIndex("Value"));
		}
		sqlCursor.close();
		} finally {
			database.unlock();
		}
		return returnString;
	}
	
    private final BroadcastReceiver mAlertsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            Log.d(TAG, "onReceive: " + intent);
            // Alerts are dropped without notice while SevereWeatherActivity reports them disabled.
            if (SevereWeatherActivity.isAlertsEnabled()) {
            	showWeatherAlert(context, intent);
            }
        }
    };
    
    /**
     * Matches only broadcasts with this action whose data URI uses the alert scheme, which the
     * initializer below adds. showWeatherAlert reads that URI.
     */
    private final IntentFilter filter = new IntentFilter("com.zenvevia.amp.lib.weather.ALERT");
    {
    	filter.addDataScheme("alert");
    }
    
    private void showWeatherAlert(Context context, Intent intent) {
    	Log.d(TAG, "SHOW ALERT");
    	
        final String phenom = intent.getStringExtra("com.zenvevia.amp.lib.weather.ALERT_PHENOMENA");
        final String alertDetails = intent.getStringExtra("com.zenvevia.amp.lib.weather.ALERT_DETAILS");
        
        // The scheme-specific part is the URI text after alert:, so alert:XYZ gives XYZ, shown in
        // the dialog next to the phenomenon.
        final String scheme = intent.getData().getEncodedSchemeSpecificPart();
        Log.d(TAG, "phenom:" + phenom);
        Log.d(TAG, "scheme:" + scheme);
        final String message =  context.getString(R.string.dialog_text_weatheralert, phenom, scheme);
        new AlertDialog.Builder(context)
                .setTitle(R.string.dialog_title_weatheralert)
                .setMessage(message)
                .setNegativeButton(R.string.dialog_button_dismiss, null)
                .setPositiveButton(R.string.dialog_button_view, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	// Only the details extra reaches SevereWeatherActivity; the phenomenon and
                    	// scheme text are used only in the dialog.
                    	Intent intent = new Intent(MainLegacyTabsActivity.this, SevereWeatherActivity.class);
                    	intent.putExtra("com.zenvevia.amp.lib.weather.ALERT_DETAILS", alertDetails);
                    	startActivity(intent);
                    }
                })
                .show();
                       
    }
}
