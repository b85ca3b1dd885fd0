/*
 * Drives a friend-finding screen. The user enters a name to get a numeric PIN from a remote
 * session service, can release that PIN, follows other users by their PINs, and removes followed
 * friends from a list. onActivityCreated reads the launching intent, checks the connection mode,
 * and detects whether FriendFinderService is already running to decide if a stored PIN is shown.
 * It then builds the service URL, loads the friends list and wires the buttons. Network and
 * database work runs in AsyncTask subclasses that share the fields mySessionId, sessionActive and
 * friends with the fragment, and each list reload installs a fresh MenuAdapter over friends.
 */
package com.zenvevia.amp.lib.ff;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.analytics.AnalyticsManager;
import com.zenvevia.amp.lib.base.AmpListFragment;
import com.zenvevia.amp.lib.connect.ConnectionModeService;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.image.DrawableWrapper;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.web.AbstractWebviewManager;
import com.zenvevia.amp.lib.web.WebViewManager;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;

public class FriendFinderFragment extends AmpListFragment implements ServiceConnection, AbstractWebviewManager.WebviewManagerDelegate{
	 private static final String TAG = "FriendFinderFragment";
	 
	 /**
	  * Template filled with the app domain id: domain 12 gives "friendfinder.svc/app/12/session/".
	  * It is appended to the data service URL, and session calls then add "start?name=..." or
	  * "<pin>/end".
	  */
	 public static final String FRIEND_FINDER_SERVICE = "friendfinder.svc/app/%1$s/session/";

	 @Inject
	 private FriendFinderManager ffManager;
	 
	 /**
	  * True when FriendFinderService was found running or a start call succeeded, and false after
	  * ending a session; the pin button uses it to choose between starting and ending.
	  */
	 private boolean sessionActive; 
	 
	 private MenuAdapter adapter;
	 private WebView instructions;
	 
	 /**
	  * PIN of the current session, where 0 means none; configureMyPinUI switches between name
	  * entry and PIN display on exactly that zero test.
	  */
	 private int mySessionId;
	 
	 private ConnectionModeService connectionSvc;
	 
	 AsyncTask<Void, Void, Void> task;
	 
	 List<Friend> friends;

	 @Inject 
	 private AmpLocationManager mLocationManager;
	 
	 @Inject 
	 private HostProvider hostProvider;

	 String serviceName;
	 
	 /**
	  * Static, so the value is shared by every instance of this fragment; -1 means no id was
	  * given, and setupBackground then falls back to the fragment arguments.
	  */
	 public static int savedId = -1;
	 public static String savedContent;
	 
	 @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 Log.d(TAG, "onCreateView:" + rootId);
		// Inflates the friendfinder layout through the base class's overload that takes a layout
		// id.
		View view= super.onCreateView(inflater, container, savedInstanceState, R.layout.friendfinder);
		return view;
		
	 }
	 
	 private void handleTextColors(View view){
		TextView yourNameText = (TextView) view.findViewById(R.id.your_name);
		TextView yourPinText = (TextView) view.findViewById(R.id.your_pin);
		TextView friendPinText = (TextView) view.findViewById(R.id.your_friends_pin);
		TextView numFriendsText = (TextView) view.findViewById(R.id.friends_followed);
		setTextColor(yourNameText);
		setTextColor(yourPinText);
		setTextColor(friendPinText);
		setTextColor(numFriendsText);
	 }
	 
	 @Override
     public void onActivityCreated(Bundle savedInstanceState) {
     	super.onActivityCreated(savedInstanceState);
     	
     	 // Must run before setupBackground, which prefers savedId over the arguments; an intent
     	 // without "Id" yields -1.
     	 savedId = getActivity().getIntent().getIntExtra("Id", -1);
     	 savedContent = getActivity().getIntent().getStringExtra("Content");

     	 setupBackground();
     	 
     	/**
     	 * Get the mode that the app is in
     	 */
     	
     	connectionSvc = Factory.getConnectionMode();
     	// When the mode forbids the feature, none of the steps below run: no session check, no
     	// list load and no button listeners.
     	boolean allow = connectionSvc.isOperationAllowedAndShowAlert(getActivity(), "Friend Finder");
     	if(allow){
     	
	     	/**
	     	 * Check and see if we have an active session
	     	 */
	     	sessionActive = checkForActiveService();
	     	
	     	// parseInt throws NumberFormatException for a non-numeric domain id; serviceName must
	     	// be set here because every ChangeStatusTask builds its URLs from it.
	     	int appDomain = Integer.parseInt(AppDomain.getAppDomainID());
			serviceName = hostProvider.getDataServiceUrl() + String.format(FriendFinderFragment.FRIEND_FINDER_SERVICE, appDomain);
			
	     	if(sessionActive){
	     		Log.d(TAG, "have an active session");
	         	SharedPreferences settings = getActivity().getSharedPreferences(getResources().getString(R.string.prefs_file_name), Context.MODE_PRIVATE);
	     	 	// A running service means an earlier start stored its PIN under "FriendFinderPin";
	     	 	// a missing key gives 0, which shows the no-PIN UI.
	     	 	mySessionId = settings.getInt("FriendFinderPin", 0);
	     	}
	     	else{
	     		Log.d(TAG, "no active session");
	     		mySessionId = 0;
	     	}
	     	// Runs only after mySessionId is settled, because the layout is chosen from it.
	     	configureMyPinUI();
	     	
	    	View yourPinLayout = getView().findViewById(R.id.your_pin_layout);
	    	
	    	// The PIN section is hidden and the alert shown only when no session exists and
	    	// location is off; an existing session keeps showing its PIN.
	    	if(!sessionActive   && !mLocationManager.locationServicesEnabled()){
	    		yourPinLayout.setVisibility(View.INVISIBLE);
	    		AlertService.presentAlert(getActivity(), getResources().getText(R.string.location_unavailable), getResources().getText(R.string.friend_finder_location_unavailable));
	    		
	    	}
	    	else{
	    		yourPinLayout.setVisibility(View.VISIBLE);

	    	}
	     	
			// Friends load off the UI thread, and the list adapter is set only in onPostExecute,
			// so the list stays empty until then.
			SetupFriendsTask task = new SetupFriendsTask();
			task.execute();
	     	
			setupInstructions();
			setupPinButton();
			setupFollowButton();
			setupRemoveFriendsButton();
     	}
     	
	}
	 
	/**
	 * Scans the running services with no practical limit and stops at the first whose class name
	 * equals FriendFinderService.
	 */
	private boolean checkForActiveService(){
		boolean foundService = false;
		final ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
		for(ActivityManager.RunningServiceInfo rsi: services){
		    if(rsi.service.getClassName().equals(FriendFinderService.class.getName())){
		        foundService =  true;
		        break;
		    }
		}
		return foundService;
	}
	
	private void setupInstructions(){
		instructions = (WebView) getView().findViewById(R.id.webview);
		
		// A colour int with zero alpha is fully transparent, so the layout background shows behind
		// the instructions.
		instructions.setBackgroundColor(0x0000);
	    // The HTML comes from the fragment arguments; when it is absent nothing is loaded, but the
	    // link handler below is still installed.
	    String html = getArguments().getString("Content");
	    if(html != null){
	    	WebViewManager wvManager = new WebViewManager(getArguments().getInt("Id", 0));
	    	// This fragment is passed as the WebviewManagerDelegate, and its reloadWebview reloads
	    	// with the same base URL.
	    	html = wvManager.getHtmlContent(this, html, true, "friendfinder");
	    	// The android_res base URL lets relative image names in the HTML resolve to the app's
	    	// drawable resources.
	    	instructions.loadDataWithBaseURL("file:///android_res/drawable/", html, "text/html", "UTF8", null);
	    }
	
		instructions.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d(TAG, "URL is " + url);
				boolean handled = false;
				// Example: "pbn:/42" becomes "42" and then an item intent for 42; a non-numeric
				// rest throws NumberFormatException.
				if(url.startsWith("pbn")){
					String rowID = url.replaceFirst("pbn:/", "");
					Intent intent = Factory.getNavigationManager().getIntentForItem(Integer.parseInt(rowID));
					startActivity(intent);
					handled = true;
				} else if(url.startsWith("internal")){
					String rowId = url.replaceFirst("internal://", "");
					if(rowId.endsWith("/")){
						rowId = rowId.substring(0, rowId.length() - 1);
					}
					int id = Integer.parseInt(rowId);
					int pageId = ItemManager.getItemIdForItemSubItem(id);
					Item item = ItemManager.getItemForId(pageId);
					Factory.getNavigationManager().handleItemClickAndLoadActivity(getActivity(), 0, item);
					handled = true;
				} 
				
				// Any other URL returns false, so the WebView loads it itself.
				return handled;
			}
		});
		
	}

	private void setupPinButton(){
    	Button pinButton = (Button) getView().findViewById(R.id.pin_button);
    	pinButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// With an active session the button releases the PIN; otherwise it requests one
				// with the entered name.
				if(sessionActive){
					ChangeStatusTask task = new ChangeStatusTask();
					task.execute(false);
				}
				else{
			    	EditText yourNameText = (EditText) getView().findViewById(R.id.your_name_field);
			    	// All spaces are removed, so " Ann Lee " becomes "AnnLee", and the result is
			    	// appended to the start URL as is; a blank name shows the toast instead.
			    	String name = yourNameText.getText().toString().trim().replace(" ", "");
			    	if(yourNameText.getText() != null && name.compareTo("") != 0){
						ChangeStatusTask task = new ChangeStatusTask(name);
						task.execute(true);
			    	} else {
			    		Toast.makeText(getActivity(), R.string.ff_name_required_message, Toast.LENGTH_SHORT).show();
			    	}
				}
			}
    		
    	});
	}
	
	private void setupFollowButton(){
    	Button followButton = (Button) getView().findViewById(R.id.follow_button);
    	followButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
		    	EditText friendsPinText = (EditText) getView().findViewById(R.id.friends_pin_field);
		    	if(friendsPinText.getText() != null){
		    		try{
		    			// Empty or non-numeric text throws NumberFormatException and shows the
		    			// enter-PIN toast; "0042" parses to 42.
		    			int id = Integer.parseInt(friendsPinText.getText().toString());
						FollowFriendTask task = new FollowFriendTask();
						task.execute(id);
		    		}
		    		catch(NumberFormatException ex){
		    			Toast.makeText(getActivity(), R.string.ff_enter_pin_message, Toast.LENGTH_SHORT).show();
		    		}
		    	}
		    	else{
		    		Toast.makeText(getActivity(), R.string.ff_valid_pin_required_message, Toast.LENGTH_SHORT).show();
		    	}
		    	
				
			}
    		
    	});
	}
	
	private void setupRemoveFriendsButton(){
    	Button removeFriendsButton = (Button) getView().findViewById(R.id.remove_friends_button);
    	removeFriendsButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
		    	
		    	AlertDialog.Builder removeAlert = new AlertDialog.Builder(getActivity());
		    	removeAlert.setTitle(R.string.ff_remove_all_friends_button_label);
		    	removeAlert.setMessage(R.string.ff_remove_all_confirm_message);
		    	removeAlert.setPositiveButton(R.string.ff_confirm_button_label, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// DeleteAllFriendsTask empties the in-memory list and deletes the stored
						// non-static friends.
						DeleteAllFriendsTask task = new DeleteAllFriendsTask();
						task.execute();
						
					}
					
				});
		    	removeAlert.setNegativeButton("No", new DialogInterface.OnClickListener() {
		    		
		    		public void onClick(DialogInterface dialog, int whichButton) {
		    			dialog.dismiss();
		    		}
		    		});
		    	
		    	removeAlert.show();
			}
    		
    	});
	}

	/**
	 * Resolution order: the item's own background image, then a drawable named ff_background, then
	 * the default named by a string resource; a resource id of zero or less is treated as not
	 * found.
	 */
	private void setupBackground(){
		View layout = getView().findViewById(R.id.friend_finder_layout);
		
		Drawable image = null;
		
	   //look up the item's background image
		if(savedId != -1){
        	image = ImageFinder.getBackgroundImage(savedId);
        }
        else{
        	image = ImageFinder.getBackgroundImage(getArguments().getInt("Id", 0));
        	// With no "Id" argument, getInt returns 0, which is then stored in savedId.
        	savedId = getArguments().getInt("Id");
        }
    	
    	//if there is no background image, look for a drawable called
    	//ff_background, and if that is not found, use the default background image
    	if(image == null){
    		//check for ff_background image
    		int imageResID = AppDomain.getResID(getActivity(), "ff_background", "drawable");
    		if(imageResID <= 0)
    			imageResID = AppDomain.getResID(getActivity(), getActivity().getResources().getString(R.string.background_image_default), "drawable");
    		layout.setBackgroundResource(imageResID);
    		
    	}
    	
    	//otherwise, use the item's background image
    	else{
    		DrawableWrapper.setBackgroundDrawable(layout, image);
    	}
	}
	
	/**
	 * With mySessionId 0 it shows the name field and a get-PIN label; otherwise it clears and
	 * hides the name field, shows the PIN digits, and relabels the button as release. Both task
	 * types call it after finishing.
	 */
	private void configureMyPinUI(){
		EditText yourNameText = (EditText) getView().findViewById(R.id.your_name_field);
		TextView yourNameLabel = (TextView) getView().findViewById(R.id.your_name);
		Button pinButton = (Button) getView().findViewById(R.id.pin_button);
		TextView yourPinEdit = (TextView) getView().findViewById(R.id.your_pin);

		if(mySessionId == 0){
			Log.d(TAG,"setting up ui for no pin");
	    	
			yourNameText.setVisibility(View.VISIBLE);
	    	yourPinEdit.setVisibility(View.INVISIBLE);
	    	yourNameLabel.setText(R.string.ff_your_name_label);
			pinButton.setText(R.string.ff_get_my_pin_button_label);
			yourPinEdit.setText("");
		}
		else{
			Log.d(TAG,"setting up ui for have pin");
			yourNameText.setText(""); // clear value used for PIN generation
	    	yourNameText.setVisibility(View.INVISIBLE);
	    	yourPinEdit.setVisibility(View.VISIBLE);
	    	yourNameLabel.setText(R.string.ff_your_pin_is_label);
			pinButton.setText(R.string.ff_release_pin_button_label);
	    	yourPinEdit.setText(Integer.toString(mySessionId));
		}
		
	}
    
    /**
     * Both ServiceConnection callbacks have empty bodies; the shown code controls
     * FriendFinderService only through startService and stopService.
     */
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
    }
    
    @Override
    public void onServiceDisconnected(ComponentName className) {
    }

	/**
	 * Does nothing until setupInstructions has assigned instructions; clearCache(false) clears
	 * in-memory cache only, not disk files.
	 */
	@Override
	public void reloadWebview(String html) {
		if(instructions != null){
		    instructions.clearCache(false);
			instructions.loadDataWithBaseURL("file:///android_res/drawable/", html, "text/html", "UTF8", null);
		}
	}
    
    /**
     * Started with true to begin a session, which needs the name constructor, or false to end one.
     * The widget fields are looked up from the activity when the task is built, on the UI thread,
     * and yourPinText holds the name entry field.
     */
    private class ChangeStatusTask extends AsyncTask<Boolean, String, Void>{
        
    	ProgressBar progress = (ProgressBar) getActivity().findViewById(R.id.get_pin_progress);
    	TextView yourPinText = (TextView) getActivity().findViewById(R.id.your_name_field);
    	TextView yourPinEdit = (TextView) getActivity().findViewById(R.id.your_pin);
    	Button pinButton = (Button) getActivity().findViewById(R.id.pin_button);
    	
    	String name;

    	/**
    	 * The no-argument form leaves name null, which is fine for ending because
    	 * endFriendFinderSession never reads it.
    	 */
    	public ChangeStatusTask(String name){
    		this();
    		this.name = name;
    	}
    	
		public ChangeStatusTask() {
			super();
		}
		
		@Override    
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d(TAG, "preExecute.");
			
			pinButton.setEnabled(false);
			yourPinText.setVisibility(View.INVISIBLE);
			yourPinEdit.setVisibility(View.INVISIBLE);
			progress.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			// Only values[0] is shown; startFriendFinderSession publishes the server's error
			// message here.
			Toast.makeText(getActivity(), values[0], Toast.LENGTH_SHORT).show();
			}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Log.d(TAG, "postExecute.");

			pinButton.setEnabled(true);
			progress.setVisibility(View.INVISIBLE);
			
			//change the UI
			configureMyPinUI();
			
			
			// Display notification if not active session
			if(!sessionActive){
				Toast.makeText(getActivity(), getString(R.string.ff_notification_stop_message), Toast.LENGTH_SHORT).show();
			}
		}
	
		@Override
		protected Void doInBackground(Boolean... params) {
			boolean isStartSession = params[0];
			if(isStartSession){
				// The boolean results of start and end are not used; the UI reads the shared
				// fields instead.
				startFriendFinderSession();
			}
			else{
				endFriendFinderSession();
			}
            return null;
		}
		
		private boolean startFriendFinderSession(){
			boolean success = false;
	     	// Example: ".../session/" plus "start?name=AnnLee".
	     	String startFriendSession = serviceName + "start?name=" + name;
	     	FriendSessionTO response = handleSessionChange(startFriendSession);
	     	// A null response, from offline mode, a timeout or unparsable JSON, leaves state
	     	// unchanged and publishes nothing, so the UI returns to name entry.
	     	if(response != null){
		     	if(!response.getSuccess()){
					publishProgress(response.getErrorMessage());
		     	}
		     	else{
		     		AnalyticsManager.createPin();
		     		
		     		// The new PIN is stored under the same key onActivityCreated reads, then
		     		// passed to the service as "sessionId"; commit writes synchronously, which
		     		// here runs on the background thread.
		     		mySessionId = response.getData();
                    SharedPreferences settings = getActivity().getSharedPreferences(getResources().getString(R.string.prefs_file_name), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("FriendFinderPin", mySessionId);
                    editor.commit();
                    
                    Intent friendFinderIntent = new Intent(getActivity(), FriendFinderService.class);
                    friendFinderIntent.putExtra("sessionId", mySessionId);
                    getActivity().startService(friendFinderIntent);       
             		sessionActive = true;
             		success = true;
		     	}
	     	}
		    return success;
		}
		
		private boolean endFriendFinderSession(){
	     	// Example: PIN 5 gives ".../session/5/end". Local state is cleared and the service
	     	// stopped whether or not the request reached the server.
	     	String endFriendFinderSession = serviceName + mySessionId + "/end";
	     	handleSessionChange(endFriendFinderSession);

	     	//stop the service
	     	mySessionId = 0;
	     	Log.d(TAG, "stopping service");
	     	Intent ffIntent = new Intent(getActivity(), FriendFinderService.class);
	     	getActivity().stopService(ffIntent); 
		    sessionActive = false;
		    return true;
		}
		
		/**
		 * Returns null unless the app is in connected mode, a connection exists, the reader opens
		 * without timeout, and the JSON parses; UPPER_CAMEL_CASE makes a field named errorMessage
		 * match the JSON key ErrorMessage.
		 */
		private FriendSessionTO handleSessionChange(String url){
			FriendSessionTO response = null;
			ConnectionModeService service = Factory.getConnectionMode();
			// only contact the server when online
			if(service.getCurrentMode() == ConnectionModeService.MODE_CONNECTED){

				HttpAmpService sessionService = new HttpAmpService(url);

				if(sessionService.getConnection() != null){
					JsonReader reader;
					try {
						reader = sessionService.getReader();
					} catch (ConnectTimeoutException e) {
						e.printStackTrace();
						return response;
					}
					GsonBuilder gsonBuilder = new GsonBuilder();
					gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
					Gson gson = gsonBuilder.create();

					try {
						response = gson.fromJson(reader, FriendSessionTO.class);
					} catch (JsonParseException e) {
						e.printStackTrace();
					}
				}
			}
			return response;
		}

    }

    
    /**
     * The widgets are looked up in the constructor on the UI thread; alreadyFollowing and
     * newFriend are set in the background and read in onPostExecute to pick the outcome.
     */
    private class FollowFriendTask extends AsyncTask<Integer, Void, Boolean>{
        
    	ProgressBar progress;
    	TextView friendPinText;
    	Button followButton;
    	boolean alreadyFollowing;
    	Friend newFriend;
    	
		public FollowFriendTask() {
			super();
	    	progress = (ProgressBar) getActivity().findViewById(R.id.follow_friend_progress);
	    	friendPinText = (TextView) getActivity().findViewById(R.id.friends_pin_field);
	    	followButton = (Button) getActivity().findViewById(R.id.follow_button);
		}
		
		@Override    
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d(TAG, "preExecute.");

			followButton.setEnabled(false);
			friendPinText.setVisibility(View.INVISIBLE);
			progress.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			
			//success
			if(success){
				Log.d(TAG, "success!");
				// Appending and notifying works because the current adapter wraps this same list
				// object; every task that replaces friends also installs a new adapter.
				friends.add(newFriend);
				((MenuAdapter) getListView().getAdapter()).notifyDataSetChanged();
			}
			//already following
			else if(alreadyFollowing){
				Log.d(TAG, "already following");
				Toast.makeText(getActivity(), R.string.ff_already_following_message, Toast.LENGTH_SHORT).show();
			}
			//some other failure
			else{
				Log.d(TAG, "no success");

			}
			
			//clean up
			Log.d(TAG, "postExecute.");

			followButton.setEnabled(true);
			friendPinText.setVisibility(View.VISIBLE);
			// The PIN field is cleared on every outcome; failures other than a duplicate only log.
			friendPinText.setText("");
			progress.setVisibility(View.INVISIBLE);
			
			//change the UI
			configureMyPinUI();
		}
		
		@Override
		protected Boolean doInBackground(Integer... params) {
			int friendPin = params[0];
			return followFriend(friendPin);
		}
		
		private Boolean followFriend(int pin){
			alreadyFollowing = false;
			boolean success = false;
			
			//check to see if we're already following this person
			for(int i=0;i<friends.size();i++){
				if(friends.get(i).getPin() == pin){
					alreadyFollowing = true;
					break;
				}
			}
			
			if(!alreadyFollowing){
				FriendStatusTo friendStatus = ffManager.handleFriendStatusUpdate(pin);
				Log.d(TAG, "have friend:" + friendStatus);
				if(friendStatus != null){
					// A status with no name counts as failure, and a null status leaves success
					// false as well.
					if(friendStatus.getName() != null){
						success = true;
					}
					else{
						success = false;
					}
					
					if(success){
						AnalyticsManager.followFriend();
						Friend friend = new Friend(friendStatus, pin);
						// The row is saved under the database lock here, and the in-memory list
						// is changed on the UI thread in onPostExecute.
						newFriend = friend;
						
						Log.d(TAG, "adding friend to list");

						// lock and unlock sit in try/finally, so the lock is released even if
						// saveFriend throws.
						DatabaseService db = Factory.getMainDatabase();
			    		try {
			    			db.lock();
			    			
			    			ffManager.saveFriend(friend);	
							Log.d(TAG, "saving friend");

			    		}
			    		finally {
			    			db.unlock();
			    		}
					}
					else{
						Log.d(TAG, "no success following friend" );

					}
				}
			}
			else{
				Log.d(TAG, "already following" );

			}
            return success;
		}
    }
    
    /**
     * For each given PIN, deletes rows with the condition "Pin=42" (for PIN 42) from the Friends
     * table under the lock. It then reloads the non-static friends from storage instead of editing
     * the list in memory, and installs a new adapter over them.
     */
    private class DeleteFriendTask extends AsyncTask<Integer, Void, Void>{
		
		@Override
		protected Void doInBackground(Integer...pins) {
            DatabaseService db = Factory.getMainDatabase();
            
    		try {
    			db.lock();
    			
    			for(int pin: pins){
        			int recordsDeleted = db.delete("Friends", "Pin=" +pin);
        			Log.d(TAG, "removed " + recordsDeleted + " records from Friends table");
    			}
    		}
    		finally {
    			db.unlock();
    		}
			friends = ffManager.getNonstaticFriends(FriendFinderFragment.this.getActivity());
			Log.d(TAG, "set friends array of size " + friends.size());

            return null;
		}

		

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			FriendFinderFragment.this.setListAdapter(new MenuAdapter(FriendFinderFragment.this.getActivity(), friends));
		}
    	
    }
    
    private class DeleteAllFriendsTask extends AsyncTask<Void, Void, Void>{
		
		@Override
		protected Void doInBackground(Void... params) {
			// The empty list is swapped in before the stored rows are deleted, and onPostExecute
			// shows it through a new adapter.
			friends = new ArrayList<Friend>();

            ffManager.deleteAllNonStaticFriends(FriendFinderFragment.this.getActivity());

            return null;
		}

		

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			FriendFinderFragment.this.setListAdapter(new MenuAdapter(FriendFinderFragment.this.getActivity(), friends));
		}
    	
    }
	
	private class SetupFriendsTask extends 	AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			//the friends array should always be in sync with the DB based on the operations we need
			//to do in this class
			friends = ffManager.getNonstaticFriends(getActivity());
			// friends stays null until this returns, and onPostExecute wraps it in the first
			// adapter.
			return null;
		}
		
		@Override protected void onPostExecute(Void v) {
			adapter = new MenuAdapter(getActivity(), friends);
			setListAdapter(adapter);
		}

	}
	
	
	
    /**
     * isEnabled is false for every row, so row taps do nothing and only the delete button reacts;
     * getItem returns the position, not the Friend.
     */
    private class MenuAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private List<Friend> friends;

        public MenuAdapter(Context context, List<Friend> friends) {
            mInflater = LayoutInflater.from(context);
            this.friends = friends;
        }

        public int getCount() {
            return friends.size();
        }
        @Override
        public boolean areAllItemsEnabled(){
        	return false;
        }
        @Override
        public boolean isEnabled(int position){
        	return false;
        }
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }
        

        public View getView(int position, View convertView, ViewGroup parent) {
            FriendViewHolder holder;
            final Friend friend = friends.get(position);
            Log.d(TAG, "is friend null?" + (friend == null));

            // Rows are recycled through the holder, and the delete listener is reset on every bind
            // so a reused row always targets the friend it currently shows.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.cell_friend, null);
                
                DrawableWrapper.setBackgroundDrawable(convertView, null);

                holder = new FriendViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.friend_name);

                holder.deleteButton = (ImageView) convertView.findViewById(R.id.delete_btn_view);
                convertView.setTag(holder);
            } else {
                // already created, just grab it
                holder = (FriendViewHolder) convertView.getTag();
            }
            holder.name.setText(friend.getName());

            holder.deleteButton.setFocusable(true);
            holder.deleteButton.setClickable(true);
            holder.deleteButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					
					Log.d(TAG, "pressed delete button");

					AlertDialog.Builder confirmBox = new AlertDialog.Builder(getActivity());
			    	confirmBox.setTitle(R.string.ff_remove_friend_dialog_title);
			    	// The friend's name replaces the placeholder in the confirm message.
			    	confirmBox.setMessage(String.format(getString(R.string.ff_remove_friend_confirm_message),friend.getName()));
			    	confirmBox.setNegativeButton(R.string.ff_cancel_button_label, new DialogInterface.OnClickListener() {
			    		
			    		public void onClick(DialogInterface dialog, int whichButton) {
			    			dialog.dismiss();
			    		}
			    	});
			    	confirmBox.setPositiveButton(R.string.ff_confirm_button_label, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							DeleteFriendTask task = new DeleteFriendTask();
							// Deletion is keyed by PIN, so every stored row with that PIN is
							// removed.
							task.execute(friend.getPin());
						}
					});
			    	
			    	AlertDialog alert = confirmBox.create();
			    	alert.show();
				}
            });
            
            return convertView;
        }

        /**
         * Caches a row's name and delete views so recycled rows skip findViewById.
         */
        class FriendViewHolder {
        	TextView name;
            ImageView deleteButton;
        }

    }

    

}
