/*
 * Base expandable-list screen that ties analytics, an optional bound weather alert service and a
 * weather alert receiver to the activity lifecycle. onStart opens a Flurry session and binds the
 * alert service, and onStop ends the session, dismisses any loading dialog and unbinds. onResume
 * and onPause register and unregister the alert receiver, whose alerts become a dialog that can
 * open the severe weather screen. The options menu builds navigation entries or search and
 * schedule entries depending on the is_pbn resource flag. A static helper wraps an HTML body in a
 * page that links the stylesheet stored in the main database.
 */
package com.zenvevia.amp.lib.base;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockExpandableListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.debug.MyLog;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.weather.SevereWeatherActivity;
import com.zenvevia.amp.lib.weather.WeatherAlertService;
import com.zenvevia.amp.lib.web.WebViewManager;
import com.flurry.android.FlurryAgent;

public class AMPExpandableListActivity extends SherlockExpandableListActivity{
	private static final String TAG = "AMPListActivity";

	/**
	 * Holds only the most recent dialog from showLoadingDialog; onStop dismisses it if present.
	 */
	private ProgressDialog pd;
	/**
	 * Created only when startWeatherAlerts decides to bind; its callbacks only log.
	 */
	private ServiceConnection mConnection;
	public int rootId;
	/**
	 * True only after bindService was called here, so stopWeatherAlerts unbinds only a connection
	 * this activity bound.
	 */
	private boolean weatherStarted = false;

	/**
	 * Menu item ids compared in onOptionsItemSelected; they must stay distinct from each other and
	 * from SEARCH and SCHEDULE_ID.
	 */
	private int HOME_ID = 102;

	private int NEWS_ID = 103;

	private int EVENTS_ID = 104;

	private int MORE_ID = 105;

	private int GPS_ID = 106;

	private int CACHE_ID = 107;

	private final int SCHEDULE_ID = 108;

	private final int SEARCH = 301;

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getResources().getString((R.string.flurry_key)));
		// The "Name" extra doubles as the Flurry event name; a null title logs no event, and a
		// blank one falls back to a generic name.
		String title = getIntent().getStringExtra("Name");
		if(title != null){
			String eventName = title; 
			if(title.trim().length() < 1)
				eventName = "AMPListActivity";
			FlurryAgent.onEvent(eventName);
		}
		
		
		startWeatherAlerts();
	}

	private void startWeatherAlerts() {
		boolean alertsEnabled = SevereWeatherActivity.isAlertsEnabled();
		boolean isPbn = this.getResources().getBoolean(R.bool.is_pbn);	
		// Binding needs all three: a pbn build, a weather service resource flag and alerts enabled
		// by the user.
		if(isPbn && getResources().getBoolean(R.bool.has_weather_service) && alertsEnabled){
			MyLog.d(TAG, "Starting AlertService");
			mConnection = new ServiceConnection() {
				public void onServiceDisconnected(ComponentName name) {
					MyLog.d(TAG, "service disconnected");

				}

				public void onServiceConnected(ComponentName name, IBinder service) {
					MyLog.d(TAG, "service connected");			         
				}
			};
			boolean alreadyBound = false;
			// When hosted inside an ActivityGroup no bind happens here; stopWeatherAlerts repeats
			// the same test so bind and unbind stay paired.
			if(this.getParent() instanceof ActivityGroup){
				alreadyBound = true;
				MyLog.d(TAG, "already bound to parent");

			}
			if(!alreadyBound){
				bindService(new Intent(this,
						WeatherAlertService.class), mConnection,
						Context.BIND_AUTO_CREATE);
				weatherStarted = true;
			}
		}else{
			MyLog.d(TAG, "not starting AlertService");
			weatherStarted = false;
		}
	}

	private void showGps() {
		Intent intent = Factory.getNavigationManager().getIntentForGpsMapButton(rootId);
		intent.putExtra("Name", "GPS Map");
		intent.putExtra("hidesponsor", true);
		startActivity(intent);

	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		if(pd!=null)
		{
			pd.dismiss();
		}		
		stopWeatherAlerts();
	}

	private void stopWeatherAlerts() { 
		MyLog.d(TAG, "unbinding weather alerts");
		// Skipped when nothing was bound, because unbindService throws IllegalArgumentException
		// for a connection that is not bound.
		if(weatherStarted){
			// Detach our existing connection.
			boolean alreadyBound = false;
			if(this.getParent() instanceof ActivityGroup){
				alreadyBound = true;
				MyLog.d(TAG, "alreadyBound to parent");

			}
			if(!alreadyBound){
				unbindService(mConnection);
			}
		}
	}


	/*
	 * If launched from within the app (has a "Name" extra) go back normally,
	 * otherwise go to the home activity.
	 */
	@Override
	public void onBackPressed() {
		boolean launchedInternal = getIntent().hasExtra("Name");
		if(launchedInternal){
			super.onBackPressed();
		}else{
			// Leaving from an external launch replaces this screen with the home activity at item
			// 0 instead of returning to the caller.
			Intent newIntent = Factory.getHomeActivity();
			newIntent.putExtra("ItemIdToLoad", 0);
			startActivity(newIntent);
			finish();
		}
	}


	@Override
	public boolean onSearchRequested() {
		AlertService.presentAlert(this, getString(R.string.search_unavailable_title),  getString(R.string.search_unavailable_text));
		// Returning false tells the framework no search was started; the user only sees the alert.
		return false;
	}	

	public void showLoadingDialog(String message) {
		// Indeterminate and cancelable, so the user can back out of it.
		pd = ProgressDialog.show(this, "Loading...", message, true, true);
	}
	public static String getHeaderHtml(String body) {
		// get the default stylesheet
		String defaultCss = "";
		// The settings table is read under the adapter lock, released in finally even if the query
		// throws.
		DatabaseService adapter = Factory.getMainDatabase();
		try {
			adapter.lock();
			String[] fields = { "Value" };
			String where = "Name=\"DefaultStyleSheet\"";
			Cursor cursor = adapter.query("AppDomainSettings", fields, where,
					null, null, null, null);
			// If several DefaultStyleSheet rows exist the last one read wins; with none, the href
			// stays empty.
			while (cursor.moveToNext()) {
				defaultCss = cursor.getString(cursor.getColumnIndex("Value"));
			}
			cursor.close();
		} finally {
			adapter.unlock();
		}

		// Strips one outer body tag at each end, using their lengths 6 and 7, so
		// "<body><p>x</p></body>" becomes "<p>x</p>" before it is rewrapped with zero margins.
		if (body.startsWith("<body>")) {
			body = body.substring(6);
		}

		if (body.endsWith("</body>")) {
			body = body.substring(0, body.length() - 7);
		}

		return "<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\""
		+ defaultCss + "\" />"
		+ "</head><body style=\"margin-top:0px;margin-left:0px;margin-right:0px;margin-bottom:0px;\">"
		+ body + "</body></html>";

	}

	/**
	 * Inflates the header cell, renders the item's content after WebViewManager reformats it for
	 * the item type, and inserts it as the first child of headerholder.
	 */
	public void setupStaticHeader(LinearLayout headerholder, Item item) {
		MyLog.d(TAG, "start setupStaticHeader");
		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout header = (LinearLayout) inflater.inflate(
				R.layout.cell_header, null);
		WebView webview = (WebView) header.findViewById(R.id.webview);
		webview.setHorizontalScrollBarEnabled(false); 
		webview.setBackgroundColor(0); // transparent
		
		// swallow touches so the header does not scroll
		webview.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		    	MyLog.d(TAG, "Touched header. don't move!");
		        return true;
		    }
		});
 
		String html = item.getContent();
		WebViewManager wvm = new WebViewManager(-1);
		html = wvm.reformatHtml(html, item.getItemType());

		
		// The drawable base URL lets relative resource references in the HTML resolve against the
		// app's packaged drawables.
		webview.loadDataWithBaseURL("file:///android_res/drawable/",  html, "text/html", "UTF8", null);
		MyLog.d(TAG, "adding header to view");
		headerholder.addView(header ,0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Becomes false only in the non-pbn branch when the schedule button is off; returning
		// false tells the framework not to display the menu.
		boolean result =  true;
		boolean isPbn = this.getResources().getBoolean(R.bool.is_pbn);
		Log.d(TAG, "adding pbn menu options");
		if(isPbn){
			menu.add(Menu.NONE, HOME_ID, Menu.NONE, "Home"); 
			menu.add(Menu.NONE, NEWS_ID, Menu.NONE, "News"); 
			menu.add(Menu.NONE, EVENTS_ID, Menu.NONE, "Events"); 
			menu.add(Menu.NONE, MORE_ID, Menu.NONE, "More"); 
			menu.add(Menu.NONE, GPS_ID, Menu.NONE, "GPS Map").setIcon(android.R.drawable.ic_dialog_map).setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(Menu.NONE, CACHE_ID, Menu.NONE, "Cache a Map");
		}else{
			// The search entry depends on an app domain setting read at runtime, not on a resource
			// flag.
			if(LibraryApplication.getAppDomainSettingBoolean("IncludeSearchButton", false)){
				menu.add(0, SEARCH, 0, "Search").setIcon(R.drawable.action_search).setAlphabeticShortcut(SearchManager.MENU_KEY).setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			
			boolean showMyScheduleButton =  this.getResources().getBoolean(R.bool.show_my_schedule_button);
			if(showMyScheduleButton){
				menu.add(Menu.NONE, SCHEDULE_ID, Menu.NONE,"My Schedule").setIcon(R.drawable.icon_schedule_2);
			}else{
				result =  false;
			}
		}
		return result; 
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		int id = item.getItemId();
		// Each navigation entry reopens the home activity on a tab index (Home 0, News 1, Events
		// 2, More 4), and CLEAR_TOP removes activities stacked above it.
		if(id ==  HOME_ID){
			Intent intent = Factory.getHomeActivity();
			intent.putExtra("TabSelected", 0);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}else if(id ==  NEWS_ID){ 
			Intent intent = Factory.getHomeActivity();
			intent.putExtra("TabSelected", 1);
			Log.d(TAG, "just cleared");
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}else if(id ==  EVENTS_ID){ 
			Intent intent = Factory.getHomeActivity();
			intent.putExtra("TabSelected", 2);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}else if(id ==  MORE_ID){ 
			Intent intent = Factory.getHomeActivity();
			intent.putExtra("TabSelected", 4);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}else if(id ==  GPS_ID){
			showGps();
		}
		else if(id ==  CACHE_ID){
			showCachedMaps();
		}


		// Reports every item as handled, including ids not matched above such as SEARCH and
		// SCHEDULE_ID.
		return true;
	}

	private void showCachedMaps() {
		Intent intent = Factory.getNavigationManager().getCachedMapsIntent();
		startActivity(intent);
	}
	
	/**
	 * Assigned in the instance initializer below, which runs during construction before any
	 * lifecycle callback uses it.
	 */
	private final IntentFilter filter;
	@Override
	protected void onResume() {
		super.onResume();
		// Screens launched as tabs with the isTab extra skip the receiver; onPause applies the
		// same test so registration and unregistration stay paired.
		if(!this.getIntent().getBooleanExtra("isTab", false)){
			BaseActivityHelper.registerNotExported(this, mAlertsReceiver, filter);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(!this.getIntent().getBooleanExtra("isTab", false)){
			unregisterReceiver(mAlertsReceiver);
		}
	}

	private final BroadcastReceiver mAlertsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			MyLog.d(TAG, "onReceive: " + intent);
			// Alerts are checked against the current setting on each delivery, so disabling them
			// stops dialogs without unregistering.
			if (SevereWeatherActivity.isAlertsEnabled()) {
					showAlert(context, intent);
			}
		}
	};
	
	{
		filter =
				new IntentFilter("com.zenvevia.amp.lib.weather.ALERT");
		// With a data scheme set, only ALERT intents carrying an alert: URI match, so
		// intent.getData() in showAlert is non-null for delivered broadcasts.
		filter.addDataScheme("alert");
	}
	
	private void showAlert(Context context, Intent intent){
		Log.d(TAG, "SHOW ALERT");
		final String phenom = intent.getStringExtra("com.zenvevia.amp.lib.weather.ALERT_PHENOMENA");

		final String alertDetails = intent.getStringExtra("com.zenvevia.amp.lib.weather.ALERT_DETAILS");

		// The part of the alert: URI after the scheme, still in encoded form, fills the dialog's
		// second format argument.
		final String phenomena_w = intent.getData().getEncodedSchemeSpecificPart();

		MyLog.d(TAG, "phenom:" + phenom);
		MyLog.d(TAG, "scheme:" + phenomena_w);

		String text = context.getString(R.string.dialog_text_weatheralert,
				phenom, phenomena_w);

		// Built on the receiver's context; Dismiss simply closes the dialog.
		new AlertDialog.Builder(context)
		.setTitle(R.string.dialog_title_weatheralert)
		.setMessage(text)
		.setNegativeButton(R.string.dialog_button_dismiss, null)
		.setPositiveButton(R.string.dialog_button_view,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// View opens SevereWeatherActivity and passes on the alert details
						// captured when the broadcast arrived.
						Intent intent = new Intent(
								AMPExpandableListActivity.this,
								SevereWeatherActivity.class);
						intent.putExtra("com.zenvevia.amp.lib.weather.ALERT_DETAILS", alertDetails);
						AMPExpandableListActivity.this.startActivity(intent);
					}
				}
		).show();
	}
}
