/*
 * Hosts the app's main screen: a tab bar built from the root menu items, or from the children of
 * an "Id" intent extra, with one fragment per tab in a non-swipeable pager, plus an optional
 * navigation drawer and a sponsor bar. onCreate sets up the drawer, tabs, image download and
 * post-launch task, while onResume and onPause resume, bind, unbind and pause the injected
 * services and act on the "TabSelected" and "ItemIdToLoad" extras. Selecting a tab moves the
 * pager, records the visible fragment, refreshes the sponsor bar and options menu, and notifies
 * fragments that implement the show and hide interfaces. Activity results go to billing, then the
 * helper, then a clear-data restart, and also to any active Facebook session.
 */
package com.zenvevia.amp.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.connect.ConnectionModeService;
import com.zenvevia.amp.lib.base.BaseActivityHelper;
import com.zenvevia.amp.lib.billing.BillingManager;
import com.zenvevia.amp.lib.eula.Eula;
import com.zenvevia.amp.lib.image.ImageManager;
import com.zenvevia.amp.lib.image.ImageService;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.score.RegisterUser;
import com.zenvevia.amp.lib.slider.DrawerHandledListener;
import com.zenvevia.amp.lib.slider.SlideMenuFragment;
import com.zenvevia.amp.lib.sponsor.SponsorService;
import com.zenvevia.amp.lib.sync.SyncNowHelper;
import com.zenvevia.amp.lib.uielements.NonSwipeableViewPager;
import com.zenvevia.amp.lib.web.PageActivity;
import com.facebook.Session;
import com.flurry.android.FlurryAgent;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;
import com.google.inject.Inject;
import com.google.inject.Injector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import roboguice.RoboGuice;

/**
 * Receives drawer item clicks through handleItemSelected and closeDrawer, and post-launch
 * callbacks from the injected PostLaunchTask.
 */
public class MainActivity extends RoboSherlockFragmentActivity  implements DrawerHandledListener, PostLaunchTask.PostLaunchCompletedListener{

	@Inject private ServiceManager serviceManager;
	@Inject PostLaunchTask postTask;
    @Inject private BaseActivityHelper helper;
	private static final String TAG = "MainActivity";
	/**
	 * The top level menu id if ToC is built with menus in a tree
	 */
	private int rootId;
	/**
	 * Items that onCreate turns into tabs in setupTabBar; an item without a navigation intent gets
	 * no tab.
	 */
	private List<Item> tabItems;
	/**
	 * Result code that onActivityResult answers by starting LoadingActivity with "ResetDatabase"
	 * and finishing this activity.
	 */
	public static final int RESULT_CLEAR_DATA = 100;
	/**
	 * Menu ids that onOptionsItemSelected handles itself when the helper does not; REFRESH_ID is
	 * also the id of the sync button added in onCreateOptionsMenu.
	 */
	private int INFO_ID = 101;
	private int GPS_ID = 106;
	private int CACHE_ID = 107;
	private final int SCHEDULE_ID = 108;
	private final int SEARCH = 301;
	private int ALERT_ID = 110;
	public static int REFRESH_ID = 111;
	/**
	 * Set in each tab's onTabSelected and null until the first selection, so getFragmentArgs and
	 * the INFO_ID branch depend on a tab having been selected.
	 */
	private Fragment visibleFragment;
	
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	private SlideMenuFragment sliderFragment;
	
	@Inject CheckRevisionTask checkRevisionTask;
	
	/**
	 * Set by the revision check and read in onCreateOptionsMenu to choose the alert variant of the
	 * refresh icon.
	 */
	private boolean updatesAvailable = false;
	/**
	 * When false the drawer is locked closed and drawerToggle is never created, which is why every
	 * drawerToggle call is guarded by this flag.
	 */
	private boolean showSettingsScreen = true;
	@Inject private SponsorService sponsorService;
	public Button sponsorButton;
	
	@Override
	public void onStart()
	{
	    super.onStart();
	    // Starts an analytics session with the key from resources; onStop ends it.
	    String key = this.getResources().getString(R.string.flurry_key);
	    FlurryAgent.onStartSession(this, key);
	}

	@Override
	public void onStop()
	{
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	}

    @Override
    public void onNewIntent(Intent intent) {
       super.onNewIntent(intent);
       // Replacing the stored intent lets onResume see the extras of the new intent, such as
       // "TabSelected" and "ItemIdToLoad".
       setIntent(intent);
    }
    
    /**
     * Returns the item id prefix of the selected tab's tag: "42_Page" gives 42. Returns -1 and
     * shows the sync-problem alert when no tab is selected, and 0 when the tag is null or its
     * prefix is not a number. Callers act only on positive results.
     */
    private int getCurrentTabId(){
    	ActionBar.Tab selected = getSupportActionBar().getSelectedTab();
    	int itemId = 0;
    	
    	if (selected == null){
    		Log.d(TAG, "selected is null");
    		SyncNowHelper.showSyncProblemAlert(this);
    		itemId = -1;
    	}
    	else{
    		// The tab tag has the form "<itemId>_<itemType>"
    		final TabsAdapter.TabInfo currentTab = (TabsAdapter.TabInfo) selected.getTag();
    		final String tabTag = currentTab.tag;
    		if (tabTag != null){
    			String[] tagId = tabTag.split("_");
    			try{
    				itemId = Integer.parseInt(tagId[0]);	
    			}
    			catch (NumberFormatException ex){
    				Log.e(TAG, tagId[0] + " is not a number");
    			}
    		}
    	}
    	
    	return itemId;
    }
    
	@Override
	public void onResume() {
		super.onResume();
		
		serviceManager.resumeServices(this);
		
	    // "TabSelected" is a tab position; it is reset to -1 after use so a later resume does not
	    // select it again.
	    int tabSelected = getIntent().getIntExtra("TabSelected", -1) ;
	    if(tabSelected != -1){
	      getSupportActionBar().selectTab(getSupportActionBar().getTabAt(tabSelected));
	      getIntent().putExtra("TabSelected", -1); //so it doesn't reload on back key
	    }
	    
	    // Sponsor bar, alert receiver, service binding and push-page loading all run only when a
	    // tab with a positive item id is selected.
	    int currentId = getCurrentTabId();
	    if (currentId > 0){
	    	sponsorService.checkSponsorBarAndShow(sponsorButton, this, currentId);	
	    	helper.registerAlertsReceiver();
		    
	        serviceManager.bindServices(this);
		    
		    int itemId = getIntent().getIntExtra("ItemIdToLoad", 0);
	        if (itemId > 0){
	        	// The extra is removed before loading so the page is not reopened on the next
	        	// resume.
	        	getIntent().removeExtra("ItemIdToLoad");
	        	loadPushPage(itemId);
	        }
	    }
	    
	}
	
    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the resume work: sponsor bar paused, services unbound, then paused.
        sponsorService.pauseSponsorBar();
        serviceManager.unbindServices(this);
        serviceManager.pauseServices(this);
        helper.onPause();
    }
    
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The resource text is parsed with Boolean.parseBoolean, so any value other than "true"
		// (any case) leaves the EULA hidden.
		boolean isEula = Boolean.parseBoolean(getResources().getString(R.string.show_eula));
		if (isEula)
		{
			Eula.show(this);
		}
		
		// Must be read before the layout is set up, because it decides between wiring the drawer
		// and locking it closed.
		showSettingsScreen = LibraryApplication.getAppDomainSettingBoolean("AppSettingsScreenEnabled", false);
		
        setContentView(R.layout.main);
        // Setup Navigation Drawer
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if(showSettingsScreen){
	        sliderFragment = (SlideMenuFragment) getSupportFragmentManager().findFragmentById(R.id.drawer);
	        sliderFragment.setDrawerListener(this);
	        setupSlidingMenu(savedInstanceState); 
        }else{
        	drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
		
		// On API levels above 9, installs a thread policy that permits everything, so disk or
		// network access on the main thread is not flagged.
		if (Build.VERSION.SDK_INT > 9) {
		    StrictMode.ThreadPolicy policy = 
		        new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy); 
		}		
		sponsorService.setReinitialize();
		sponsorButton = (Button)findViewById(R.id.sponsor_bar);
		
		// Tab navigation mode is set before setupTabBar adds the tabs.
		getSupportActionBar().setNavigationMode(com.actionbarsherlock.app.ActionBar.NAVIGATION_MODE_TABS);

		setupTabBar();
		
		// Images are downloaded only when connected.
		boolean isConnected = Factory.getConnectionMode().getCurrentMode() == ConnectionModeService.MODE_CONNECTED;
		if (isConnected){
			DownloadImageTask task = new DownloadImageTask();
			task.execute();
		}

		// Optionally show the scorecard registration dialog on launch
		if (LibraryApplication.getAppDomainSettingBoolean("scorecardregistrationonlaunch", false)){
			// RegisterUser is created with new, so its members are injected by hand through the
			// activity's RoboGuice injector.
			Injector inj = RoboGuice.getInjector(this);
			RegisterUser registrationInstance = new RegisterUser();
			inj.injectMembers(registrationInstance);
			String registrationOptions = LibraryApplication.getAppDomainSetting("scorecardregistrationoptions");
			// The dialog is shown only for non-empty options, and its registration callback does
			// nothing.
			if (registrationOptions != null && !registrationOptions.equals("")){
				registrationInstance.showRegistrationDialog(registrationOptions, this, new RegisterUser.onRegisteredListener() {
					public void onRegistered(Activity act) {}
				});	
			}
		}
	
		// Passes this activity as the listener, which implements
		// PostLaunchTask.PostLaunchCompletedListener.
		postTask.execute(this);
    }
		
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if(showSettingsScreen){
        	drawerToggle.syncState();
        }
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(showSettingsScreen){
			// Keeps the drawer indicator correct after rotation; skipped when no toggle exists.
			drawerToggle.onConfigurationChanged(newConfig);
		}
	}
	
	/**
	 * Creates the drawer toggle, whose open and close handlers rebuild the options menu so
	 * onCreateOptionsMenu can hide items while the drawer is open. It also starts the revision
	 * check when "IncludeSyncNow" is set.
	 */
	private void setupSlidingMenu(Bundle savedInstanceState){
		drawerToggle = new ActionBarDrawerToggle(
                this,                    
                drawerLayout,           
                R.drawable.ic_drawer,   
                R.string.open_drawer,   
                R.string.close_drawer  
        ) {

            @Override
			public void onDrawerClosed(View view) {
                supportInvalidateOptionsMenu();
            }

            @Override
			public void onDrawerOpened(View drawerView) {
            	supportInvalidateOptionsMenu();
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
        
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Check for new data if enabled
		if (LibraryApplication.getAppDomainSettingBoolean("IncludeSyncNow", false)){
			// The listener stores the result and rebuilds the menu, so the refresh icon switches
			// once the check completes.
			checkRevisionTask.setRevisionCheckListener(new CheckRevisionTask.RevisionCheckListener() {
				public void revisionCheckComplete(boolean updateNeeded){
					updatesAvailable = updateNeeded;
					supportInvalidateOptionsMenu();
				}
			});
			checkRevisionTask.execute();
		}
	}
	
	/**
	 * Looks for a tab whose item id matches; if several match, the last one wins. A match selects
	 * that tab. Otherwise the activity for the item starts with the "c2dm" flag and this activity
	 * finishes, even when no intent was found.
	 */
	private void loadPushPage(int itemId){
		Log.d(TAG, "start activity at id " + itemId);
		int tabPosition = -1;
		for (int i = 0; i < getSupportActionBar().getTabCount(); i++){
			TabsAdapter.TabInfo info = (TabsAdapter.TabInfo) getSupportActionBar().getTabAt(i).getTag();
			if (info.itemId == itemId){
				tabPosition = i;
			}
		}
		if (tabPosition != -1){
			// switch to tab
			getSupportActionBar().selectTab(getSupportActionBar().getTabAt(tabPosition));
		}
		else{
	        Intent intent = Factory.getNavigationManager().getIntentForItem(itemId);
	        if (intent != null){
	        	intent.putExtra("c2dm", true);
	        	startActivity(intent);
	        }
	        finish();
		}
	}

	
	private void setupTabBar(){
		DisplayMetrics mMetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(mMetrics);

		// Check if tabs need to be created
		rootId = getIntent().getIntExtra("Id", 0);
		// Clear the extras so they are not reused
		getIntent().removeExtra("Id");
		getIntent().removeExtra("Content");
		getIntent().removeExtra("ItemType");
		getIntent().removeExtra("Name");

		// A rootId of 0 means the top level, so the root items become tabs. Any other id shows
		// that menu's children without headers and enables the Up button.
		if (rootId == 0){
			// if no top menu get items for tabs
			tabItems = ItemManager.getRootItems();
		}
		else{
			tabItems = ItemManager.getMenuItemsNoHeaders(rootId);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		if (tabItems.size() == 1){
		}
		
		// Setup pager for tab items
		NonSwipeableViewPager pager = (NonSwipeableViewPager) findViewById(R.id.pager);
		pager.setOffscreenPageLimit(0);
		mTabsAdapter = new TabsAdapter(this, pager);
		
		// For each tab bar item create an action bar tab
		for (int i = 0; i < tabItems.size(); i++){

			Item item = tabItems.get(i);
			String currentTabType = item.getItemType();
			// For maps, resolve the concrete map type
			if (currentTabType.equalsIgnoreCase("Map")){
				currentTabType = Factory.getNavigationManager().getMapType(item);
			}
			// The tag is "<itemId>_<type>", for example "42_Page", and getCurrentTabId parses its
			// prefix. For a "Map" item the type part is the resolved map type instead.
			String currentTabId = item.getId() + "_" + currentTabType;
			ActionBar.Tab tab = this.getSupportActionBar().newTab();
			// If there is a string resource for the tab name, use it, otherwise, use the item name
			final String resName = "tab" + (i+1);
			
			// Looks up "tab1", "tab2" and so on by item index; getIdentifier returns 0 when no
			// such string exists. Because items without an intent are skipped, the resource number
			// follows the item index, not the tab position.
			final int nameResId = this.getResources().getIdentifier(resName, "string",  this.getPackageName());
			
			if (nameResId != 0){
				tab.setText(this.getString(nameResId));
			}
			else{
				tab.setText(item.getName());
			}

    		// Add tab to the action bar
			
			Intent intent = Factory.getNavigationManager().getIntentForItem(item);
			if (intent != null){
				intent.putExtra("isTab", true);
				
				// Only the item at index 0, when it has an intent, is marked as home page with the
				// SOS option on is_pbn builds.
				if (this.getResources().getBoolean(R.bool.is_pbn) && 
						i == 0){
					intent.putExtra("showSOS", true);
					intent.putExtra("IsHomePage", true);
				}
				// This fragment only supplies its class and arguments; getItem later instantiates
				// fresh fragments from them.
				Fragment fragment = Factory.getNavigationManager().getFragment(intent);
				intent.putExtra("isTab", true);
				fragment.setHasOptionsMenu(true);

				
				mTabsAdapter.addTab(tab, fragment.getClass(), fragment.getArguments(), currentTabId, item.getId());
			}
		}
	}

	// Returns current fragment
	public Fragment getVisibleFragment(){
		return visibleFragment;
	}
	
	/**
	 * Returns null until a tab has been selected.
	 */
	public Bundle getFragmentArgs(){
		if (visibleFragment != null){
			return visibleFragment.getArguments();
		}
		else{
			return null;
		}
	}

	@Override
	public void closeDrawer() {
		drawerLayout.closeDrawers();
	}
	
	/**
	 * Bridges action bar tabs and the pager. The tab count comes from the action bar, and each
	 * tab's TabInfo tag holds the fragment class and arguments for its page. The adapter's own
	 * TabListener methods are empty, because addTab gives each tab its own listener.
	 */
	public class TabsAdapter extends FragmentPagerAdapter
	implements ActionBar.TabListener{
		private final Context mContext;
		private final ActionBar mActionBar;
		private final ViewPager mViewPager;


		public TabsAdapter(SherlockFragmentActivity activity, ViewPager pager) {
			super(activity.getSupportFragmentManager());
			mContext = activity;
			mActionBar = activity.getSupportActionBar();
			mViewPager = pager;
			mViewPager.setAdapter(this);
			// Page changes select the matching action bar tab, so the pager and tabs stay on the
			// same position.
			mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
			{
				@Override
				public void onPageScrollStateChanged(int state) {
				}
				@Override
				public void onPageScrolled(int position,
						float positionOffset, int positionOffsetPixels) {
				}
				@Override
				public void onPageSelected(int position) {
					pageSelected(position);
				}
			});
		}

		public void pageSelected(int position) {
			mActionBar.setSelectedNavigationItem(position);	
		}

		/**
		 * Wraps the tab data in a TabInfo stored as the tab's tag, adds the tab, then notifies the
		 * pager that getCount has grown.
		 */
		public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args, String tag, int itemId) {
			final TabInfo info = new TabInfo(clss, args, tag, itemId);	
			tab.setTag(info);
			tab.setTabListener(new ActionBar.TabListener() {
				
				@Override
				public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
					Log.d(TAG, "UNSELECTING FRAGMENT");
					//If need to notify fragment that it's being hidden they need to implement interface for this event
					Fragment fragment = (Fragment) instantiateItem(mViewPager, tab.getPosition());
					if (fragment instanceof HideFragment){
						((HideFragment) fragment).onHideFragment();
						((HideFragment) visibleFragment).setIsHidden();
					}
				}
				
				@Override
				public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
					
					Log.d(TAG, "tab selected");
					Object tag = tab.getTag();
					// Finds this tab's position by reference comparison with its TabInfo, and
					// moves the pager only when it is not already there.
					for (int i = 0; i < mActionBar.getTabCount(); i++){
						ActionBar.Tab t = mActionBar.getTabAt(i);
						final TabInfo tabInfo = (TabInfo) t.getTag();
						if (tabInfo == tag){
							if (mViewPager.getCurrentItem() !=  i){
								mViewPager.setCurrentItem(i);
							}
						}
					}

					Log.d(TAG, "setting visible fragment");
					visibleFragment = (Fragment) instantiateItem(mViewPager, tab.getPosition());
					Log.d(TAG, "set visibleFragment, is it null?" + (visibleFragment == null));
					
					// info is the TabInfo captured when this tab was added, so this refreshes the
					// sponsor bar for the selected tab's item.
					sponsorService.checkSponsorBarAndShow(sponsorButton, MainActivity.this, info.itemId);
					
					// Rebuilds the options menu so it reflects the newly visible fragment.
					supportInvalidateOptionsMenu();
					
					//if fragment implements the interface, call it
					if (visibleFragment instanceof ShowedFragment){
						((ShowedFragment) visibleFragment).onShowedFragment(info.itemId);
						((ShowedFragment) visibleFragment).setIsShowing();
					}
				}
				
				@Override
				public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
				}
			});
			
			mActionBar.addTab(tab);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mActionBar.getTabCount();
		}

		@Override
		public Fragment getItem(int position) {
			// Builds a new fragment from the stored class name and arguments. The pager calls this
			// only when it holds no fragment for the position.
			Log.d(TAG, "get item:" + position);
			ActionBar.Tab tab = mActionBar.getTabAt(position);
			TabInfo info = (TabInfo)tab.getTag();
			
			Fragment instance = Fragment.instantiate(mContext, info.clss.getName(), info.args);
			instance.setHasOptionsMenu(true);
			Log.d(TAG, "finish getItem:" + position);
			
			
			return instance;
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}


		/**
		 * Per-tab data held as the tab's tag. equals and hashCode use args, class and tag, but not
		 * itemId.
		 */
		final class TabInfo {
			private final Class<?> clss;
			private final Bundle args;
			public final String tag;
			public final int itemId;

			TabInfo(Class<?> _class, Bundle _args, String tag, int itemId) {
				clss = _class;
				args = _args;
				this.tag = tag;
				this.itemId = itemId;
			}
			
			@Override
			public int hashCode() {
				final int prime = 31;
				int result = 1;
				result = prime * result + ((args == null) ? 0 : args.hashCode());
				result = prime * result + ((clss == null) ? 0 : clss.hashCode());
				result = prime * result + ((tag == null) ? 0 : tag.hashCode());
				return result;
			}

			@Override
			public boolean equals(Object obj) {
				if (this == obj)
					return true;
				if (obj == null)
					return false;
				if (this.getClass() != obj.getClass())
					return false;
				TabInfo other = (TabInfo) obj;
				// Checks that each key of this bundle is in the other with an equal value; keys
				// present only in the other bundle are not checked.
				if (args != null) {
					//Test whether the bundles contain the same data.
					for (String key : args.keySet()) {
						if (!other.args.containsKey(key)) return false;
						Object thisValue = this.args.get(key);
						Object otherValue = other.args.get(key);
						if(!thisValue.equals(otherValue)){
							return false;
						}
					} 
				}
				else if (other.args != null) {
					return false;
				}
				
				if (clss == null) {
					if (other.clss != null)
						return false;
				} else if (!clss.equals(other.clss))
					return false;
				if (tag == null) {
					if (other.tag != null)
						return false;
				} else if (!tag.equals(other.tag))
					return false;
				return true;
			}
		}
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) { 
		Log.d(TAG, "onCreateOptionsMenu");
		
		// If the nav drawer is open, hide action items related to the content view
		View view = findViewById(R.id.drawer);
		// While the drawer is open no items are added and false is returned, so the menu is not
		// shown.
		final boolean drawerOpen = drawerLayout.isDrawerOpen(view);
		
		if (!drawerOpen){
			
			// The helper adds its items first. Its result decides whether the menu shows, unless
			// the refresh button forces it to true.
			boolean showMenu = helper.onCreateOptionsMenu(menu);
			
			boolean showRefresh = LibraryApplication.getAppDomainSettingBoolean("IncludeSyncNow", false);
			Log.d(TAG, "show sync now:" + showRefresh);
			if (showRefresh){
				showMenu = true;
				int iconId;
				if (updatesAvailable){
					iconId = R.drawable.navigation_refresh_alert;
				}
				else{
					iconId = R.drawable.navigation_refresh;
				}
				// Group 0, order 0, always shown in the action bar.
				MenuItem refresh = menu.add(0, REFRESH_ID, 0, "Refresh")
				.setIcon(iconId);
				
				refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		
			return showMenu;
		}
		return false;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		// Home with the drawer enabled is never passed to the helper, so it always toggles the
		// drawer; every other id is offered to the helper first.
		boolean isHandled = !(id == android.R.id.home && showSettingsScreen) && helper.onOptionsItemSelected(item);
		
	    if (!isHandled){
		    if (id == android.R.id.home && showSettingsScreen){
		    
		    	View dView = findViewById(R.id.drawer);
				final boolean drawerOpen = drawerLayout.isDrawerOpen(dView);
				
				if (drawerOpen){
					drawerLayout.closeDrawer(dView);
				}
				else{
					drawerLayout.openDrawer(dView);
				}
				
			}
			else if (id == android.R.id.home && rootId != 0){
				startActivity(helper.getMainIntent());
			}
			else if (id == INFO_ID){
				// Opens the visible fragment's "Info" argument in a PageActivity.
				String content = visibleFragment.getArguments().getString("Info");
				showInfoContent(content);
			}
			else if (id == SEARCH){
				setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);

				this.onSearchRequested();
			}
			else if (id == GPS_ID){
				helper.showGps();
			}
			else if (id == CACHE_ID){
				helper.showCachedMaps();
			}
			else if (id == ALERT_ID){
				Factory.showSosAlert(this);
			}
			else if (id == SCHEDULE_ID){
				Intent intent = Factory.getNavigationManager().getIntentForItem(Factory.getNavigationManager().getIdForSchedule());
				intent.putExtra("ShowMySchedule", true);
				this.startActivity(intent);
			}
			else if (id == REFRESH_ID){
				SyncNowHelper.showSyncAlert(this);
			}
			else {
				// not ours: let the visible fragment handle it
				return false;
			}
	    }
		
		// Reached for the helper's items and every id handled above.
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases billing resources when the activity is destroyed.
		billingManager.destroyBilling();
	}

	@Inject private BillingManager billingManager;

	private void showInfoContent(String content){
		// Will load item with new webview
		Intent intent = new Intent().setClass(this, PageActivity.class);
		intent.putExtra("Content", content);
		intent.putExtra("ItemType", "Page");
		startActivity(intent);
	}
	
	boolean dontShowDelete;
	boolean dontShowPro;
	TabsAdapter mTabsAdapter;
	public static final int REQUEST_SYNC_SETTINGS = 200;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Billing gets the first chance at the result, then the helper. Only then is super called
		// and the result code checked.
		if (!billingManager.getBillingHelper().handleActivityResult(requestCode, resultCode, data)){
			//Code might not be understood so pass it to super
			boolean handled =  helper.handleActivityResult(requestCode, resultCode, data);
			if (!handled){
				super.onActivityResult(requestCode, resultCode, data);
				// Only the result code is checked, so RESULT_CLEAR_DATA from any request restarts
				// loading with a database reset.
				switch (resultCode)
				{
					case MainActivity.RESULT_CLEAR_DATA:
						Intent i = new Intent(this, LoadingActivity.class);
						i.putExtra("ResetDatabase", true);
						startActivity(i);
						finish();
					break;
				}
			
				
			}
		}
		// Facebook's active session receives every result, including those already handled above.
		Session session = Session.getActiveSession();
		if (session != null){
			session.onActivityResult(this, requestCode, resultCode, data);
		}
	}

	@Override
	public void handleItemSelected(Item item) {
		// Opens a drawer item through the navigation manager with position 0.
		Factory.getNavigationManager().handleItemClickAndLoadActivity(this, 0, item);
		
	}
	
	/**
	 * Fetches the list of updated images, saves each one, and records only the saved ones in the
	 * database. It returns the total count, so onPostExecute can log failures: 10 listed and 8
	 * saved logs 8 downloaded and 2 failed.
	 */
	private class DownloadImageTask extends AsyncTask<Void, HashMap<String, Object>, Integer>
	{
		/**
		 * One ImageManager saves and updates the database, while doInBackground creates another
		 * just to fetch the list.
		 */
		ImageService imageManager = new ImageManager();
		List<ImageManager.ImageUrl> imagesToSave;

		public DownloadImageTask()
		{
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			ImageManager imageController = new ImageManager();
			// Get list of images updated since last sync
			ArrayList<ImageManager.ImageUrl> images = imageController.getUpdatedImageList();

			
			imagesToSave = new ArrayList<ImageManager.ImageUrl>();
			for (int i = 0; i < images.size(); i++){
				ImageManager.ImageUrl image = images.get(i);
				boolean success = imageManager.saveImage(image);
				// If couldn't save image, continue to next image
				if (!success){
					Log.e(TAG, "Failed to save " + image.getImageName());
				}
				// If successfully saved image, add to list of successfully saved images
				else{
					imagesToSave.add(image);
				}

			}
			imageManager.updateDbForSavedImages(imagesToSave);
			return images.size();
		}

		@Override
		protected void onPostExecute(Integer result){
			Log.d(TAG, "Downloaded " + imagesToSave.size() + " images. Failed to download:" + (result-imagesToSave.size()));
		}
	}
	
	/**
	 * Used for notifying child fragment that it is being hidden and/or shown
	 *
	 */
	public interface HideFragment{
		void onHideFragment();
		void setIsHidden();
	}
	
	/**
	 * Implemented by tab fragments that need to know when their tab is selected; onShowedFragment
	 * receives the tab's item id.
	 */
	public interface ShowedFragment{
		void onShowedFragment(int id);
		void setIsShowing();
	}
	
	DatabaseService database;

	/**
	 * Completion of the post-launch task needs no action here.
	 */
	public void onPostLaunchCompleted() {
		// NO-OP
	}

	@Override
	public void onSponsorsLoaded() {
		// Once sponsors are loaded, refreshes the sponsor bar for the current tab; getCurrentTabId
		// shows the sync alert when no tab is selected.
		int currentId = getCurrentTabId();
	    if (currentId > 0){
	    	sponsorService.checkSponsorBarAndShow(sponsorButton, this, currentId);	
	    }		
	}
	
}
