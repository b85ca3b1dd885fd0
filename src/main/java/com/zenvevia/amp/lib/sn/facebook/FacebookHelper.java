/*
 * Wraps the Facebook SDK session for one activity context so the app can sign in, read the
 * signed-in user, post feed stories and upload photos. The constructor starts an asynchronous "me"
 * request and then reuses or creates the active session, so that first request uses whatever
 * session was active before. Session status changes arrive through the status callback at
 * onSessionStateChange, which fetches the user again and tells the registered listener. Posting
 * and uploading both read the active session and, when a permission is missing, request it and
 * report completion without sending anything. Photo uploads decode and compress on a background
 * task, then post from onPostExecute.
 */
package com.zenvevia.amp.lib.sn.facebook;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.inject.Inject;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import roboguice.inject.ContextSingleton;

/**
 * RoboGuice keeps one instance per context, so the user, listener and upload delegate below are
 * shared by every injection within that context.
 */
@ContextSingleton
public class FacebookHelper {
	protected static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	/**
	 * Checked before a photo upload; if any entry is missing, a permission request is made with
	 * this list.
	 */
	public static final List<String> PERMISSIONS = Arrays.asList(
			"email"
			);

	public static final String TAG = "FacebookHelper";
	
	private Session session;
	private Activity mActivity;

	private FacebookStateChangeListener loginListener;
	/**
	 * Set only through setGraphUser from a completed "me" request; until then getEmail returns
	 * null and getLoginName returns "".
	 */
	private GraphUser user;
	/**
	 * One delegate for the whole helper: a second uploadPhoto started before the first finishes
	 * replaces it, so both tasks report to the later delegate.
	 */
	private UploadFacebookPhotoDelegate uploadDelegate;
	
	/**
	 * The Facebook-app must be associated with a domain context. If the domain
	 * settings provide an app id it is used; otherwise the id from the app
	 * resources is used.
	 */
	public String getAppId() {
		// The domain setting wins; only a null setting falls back to the bundled resource string.
		String facebookAppId = LibraryApplication.getAppDomainSetting(ADS_FACEBOOK_APP_ID);
		if (facebookAppId == null) {
			facebookAppId = mActivity.getString(R.string.fb_app_id);
		}
		return facebookAppId;
	}
	
	public static final String ADS_FACEBOOK_APP_ID = "facebookAppId";

	public String getEmail() {
		String email = null;
		if (user != null) {
			// Read from the user's raw property map and cast to String.
			email = (String) user.asMap().get("email");
		}
		return email;
	}
	
	@Inject
	public FacebookHelper(Activity frag) {
		super();
		mActivity = frag;
		// setupUser runs before setupSession, so this request is built with the session that was
		// already active, possibly none on first construction.
		setupUser();
		setupSession();
		
	}


	private void setupSession() {
		// Reuses the process-wide active session so all helpers share it; a new one is built from
		// getAppId only when none exists, which needs mActivity to be assigned first.
		session = Session.getActiveSession();
        if (session == null) {
            session = new Session.Builder(LibraryApplication.context).setApplicationId(getAppId()).build();
            Session.setActiveSession(session);
        }
	
	}
	
	/**
	 * Returns the cached field, while isLoggedIn and both publishing paths read
	 * Session.getActiveSession() instead.
	 */
	public Session getSession() {
		if (session == null) {
			setupSession();
		}
		return session;
	}
	
	private void setupUser() {
		Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
			   @Override
			    public void onCompleted(GraphUser u, Response response) {
			        if (u != null) {
						setGraphUser(u);
					}
			        // setupUI is called even when the user fetch returned null, so the listener
			        // can build its UI either way.
			        if (loginListener != null) {
			        	loginListener.setupUI();
					}
			   }
		}).executeAsync();
	}

	public void setStateChangeListener(FacebookStateChangeListener listener) {
		loginListener = listener;
		
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
	
	/**
	 * Looks at the active session rather than the cached field; a session that exists but is not
	 * opened counts as logged out.
	 */
	public boolean isLoggedIn() {
		boolean isLoggedIn = false;
		Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
        	isLoggedIn = true;
        }
		return isLoggedIn;
	}
	
	public void setGraphUser(GraphUser u) {
		user = u;
	}

	public String getGenericPostTitle(String name) {
		String post_template = mActivity.getResources().getString(R.string.sn_title_action);
		String app_name = mActivity.getResources().getString(R.string.extended_app_name);
		
		// The template receives the given name first and the app name second as format arguments.
		String title = String.format(post_template, name, app_name);
		return title;
	}
	
	
	
	public void postWithoutPrompt(String message, FacebookPostListener postAct) {
		 postWithoutPrompt(message, postAct, "me", null);
	}
	
	public void postWithLocation(String message, FacebookPostListener postAct, String locationID) {
		postWithoutPrompt(message, postAct, "me", locationID);
	}
	
	public String getIconUrl() {
		String baseURL = mActivity.getResources().getString(R.string.image_host_url);
		String domainID = AppDomain.getAppDomainID();
		String iconName = mActivity.getResources().getString(R.string.app_icon_name);
		// No separator is added after baseURL, so it must end with one; e.g. "B/", "d7" and
		// "i.png" give "B/d7/i.png".
		String iconURL = baseURL + domainID + "/" + iconName;
		Log.d(TAG, "fb icon url: " + iconURL);
		
		return iconURL;
	}
	

	
	/**
	 * Handed to UiLifecycleHelper by the fragment through getStatusCallback, so every session
	 * status change lands in onSessionStateChange.
	 */
	protected Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };


	public Session.StatusCallback getStatusCallback() {
		return callback;
	}
	
    protected void onSessionStateChange(Session session, SessionState state, Exception exception) {
        Log.d(TAG, "onSessionStateChange:" + state.isOpened());

        // On open, the listener hears true only once a non-null user has been stored; a failed
        // fetch notifies nobody. A closed state reports false at once, and any other state is
        // ignored.
        if (state.isOpened()) {
            Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
             
                @Override
                public void onCompleted(GraphUser u, Response response) {
                    if (u != null) {
     					setGraphUser(u);
     					if (loginListener != null) {
     						loginListener.onStateChange(true);
     					}
     				}
                }
            }).executeAsync();

        } else if (state.isClosed()) {
        	if (loginListener != null) {
        		loginListener.onStateChange(false);
        	}
        }
    }


	public void postWithoutPrompt(String message, FacebookPostListener postAct, String profileId, String placeID) {
		Log.d(TAG, "begin postWithoutPrompt");
		String name = getLoginName();
		// Keeps the text before the first space: "Ann Lee" gives "Ann". A name without a space, or
		// the "" returned when no user is loaded, becomes "User " and so "User", which also keeps
		// substring from failing.
		if (name == null || name.indexOf(" ") == -1) {
			name = "User ";
		}
		
		name = name.substring(0, name.indexOf(" "));
		name = getGenericPostTitle(name);
        
		
		Bundle params = new Bundle();
        params.putString("message", message);
		params.putString("name", name);
        // With several domains the link resource is looked up by name for the current domain;
        // otherwise the fixed resource is used.
        if (mActivity.getResources().getBoolean(R.bool.has_multiple_domains)) {
        	String sn_action_link = mActivity.getResources().getString(AppDomain.getResID(LibraryApplication.context, "sn_action_link", "string"));
        	params.putString("link", sn_action_link);	        	
	    } else {
	    	String sn_action_link = mActivity.getResources().getString(R.string.sn_action_link);
	    	params.putString("link", sn_action_link);
	    }
		
		
        params.putString("picture", getIconUrl());
        params.putString("description", " ");
        // A blank or whitespace-only place id is left out of the post.
        if (placeID != null && placeID.trim().length() > 0) {
        	params.putString("place", placeID);
        }
        

        publishStory(params, postAct, profileId, placeID);
		
		
	}
	

	private void publishStory(Bundle params, FacebookPostListener postAct ,String profileId, String placeID) {
    	
        // First check if there are the required permission
        Session session = Session.getActiveSession();
		Log.d(TAG, "attempting to post without prompt");
        // With no active session, or one that is not open, nothing is posted and postAct is never
        // called.
        if (session  != null) {
        	// Verify that session is open
        	if (session.isOpened()) {
        		// There is a valid session to be used
        		// Check for post permissions
        		if (session.getPermissions().contains("publish_actions")) {
        			final FacebookPostListener postActFinal = postAct;
        			Request.Callback requestCallback = new Request.Callback(){
        				@Override
        				public void onCompleted(Response response) {
        					// "Done" is reported whatever the response holds, success or error.
        					postActFinal.finishedFacebookRequest("Done");
        				}
					};
					Request request = new Request(session, "me/feed", params, HttpMethod.POST, requestCallback);
					RequestAsyncTask task = new RequestAsyncTask(request);
					task.execute();
        			
					
        		} else { 
        			//We need to get permisssions
        			Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(mActivity, "publish_actions");
        			// The permission request completes later; this story is not posted, and the
        			// caller still hears "Done", so it has to post again once the permission is
        			// granted.
        			session.requestNewPublishPermissions(newPermissionsRequest);
        			postAct.finishedFacebookRequest("Done");
        		}
        	}
    	}
      
    };
    
    
    
    /**
     * True for an empty subset; e.g. ["email"] against ["email", "x"] is true, against ["x"]
     * false.
     */
    protected boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

    
    /**
     * compression is the JPEG quality from 0 to 100; decoding runs on a background thread and the
     * upload starts from onPostExecute.
     */
    public void uploadPhoto(String imageLoc, String caption, UploadFacebookPhotoDelegate del, int compression) {
    	Log.d(TAG, "begin uploadPhoto");
    	uploadDelegate = del;
        UploadPhotoTask uploadTask = new UploadPhotoTask(compression);
        uploadTask.execute(imageLoc, caption );
    	Log.d(TAG, "end uploadPhoto");
    }
 
    private class UploadPhotoTask extends AsyncTask<String, Void, Bundle> {
    	
    	/*
    	 * This should be a value from 0 to 100; lower values
    	 * produce higher data compression.
    	 */
    	private int compress;
    	
    	
    	public UploadPhotoTask(int compress) {
    		super();
    		this.compress = compress;
    	}

		@Override
		protected Bundle doInBackground(String... vals) {
			// Expects exactly two strings, image location first and caption second, as uploadPhoto
			// passes them.
			String imageLoc = vals[0];
			String caption = vals[1];
			
			Rect myRect = new Rect();
			myRect.bottom = 500;
			myRect.top = 0;
			myRect.left = 0;
			myRect.right = 500;
			Bitmap image = ImageFinder.getBitmap(mActivity, imageLoc, myRect);
			
			Bundle data = null;
			// A null bundle is returned when no bitmap could be loaded; onPostExecute still hands
			// it on to publishImagePost.
			if (image == null ) {
				return data;
			}
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			image.compress(Bitmap.CompressFormat.JPEG, compress, byteArrayOutputStream);
			// The JPEG bytes are already in the stream, so the bitmap's memory is released before
			// the upload.
			image.recycle();
			Log.d(TAG, "stream size:" + byteArrayOutputStream.size());
			byte[] uploadData = byteArrayOutputStream.toByteArray();

			data = new Bundle();
		    // "source" holds the JPEG bytes and "message" the caption for the me/photos request.
		    data.putByteArray("source", uploadData);
		    data.putString("message", caption);
			return data;
		}

		@Override
		protected void onPostExecute(Bundle data) {
			super.onPostExecute(data);
			//execute the post
			publishImagePost(data);
		}
		
		/**
		 * Runs on the UI thread from onPostExecute; with no active session it returns without
		 * calling the delegate.
		 */
		public void publishImagePost(Bundle data) {
	        // First check if there are the required permission
	        Session session = Session.getActiveSession();
	        if (session  != null) {
	        	
	            List<String> permissions = session.getPermissions();
	            // The entries in PERMISSIONS and publish_actions are checked. If any is missing, a
	            // permission request is made, and the delegate is told it finished without an
	            // upload.
	            if (!isSubsetOf(PERMISSIONS, permissions)) {
	                Session.NewPermissionsRequest newPermissionsRequest = new Session
	                        .NewPermissionsRequest(mActivity, PERMISSIONS);
	                session.requestNewPublishPermissions(newPermissionsRequest);
	                uploadDelegate.finishedPhotoUpload();
	                return;
	            }
	            if (!permissions.contains("publish_actions")) {
	                Session.NewPermissionsRequest newPermissionsRequest = new Session
	                        .NewPermissionsRequest(mActivity, "publish_actions");
	                session.requestNewPublishPermissions(newPermissionsRequest);
	                uploadDelegate.finishedPhotoUpload();
	                return;
	            }

	            Request.Callback requestCallback = new Request.Callback(){
					@Override
					public void onCompleted(Response response) {
						// The delegate hears the same call whether the upload succeeded or failed.
						uploadDelegate.finishedPhotoUpload();
						
					}
				};
	            
	            Request request = new Request(session, "me/photos", data, HttpMethod.POST, requestCallback);

	            RequestAsyncTask task = new RequestAsyncTask(request);
	            task.execute();
	        }
		}

    }

	/**
	 * setupUI follows the first user fetch; onStateChange follows session open and close.
	 */
	public interface FacebookStateChangeListener {
		public void setupUI();
		/*
		 * @param st true if user is logged in
		 * 		  false if there is no valid session
		 */
		public void onStateChange(boolean st);
	}
	

	/**
	 * Returns "" rather than null when no user is loaded, which postWithoutPrompt turns into
	 * "User".
	 */
	public String getLoginName() {
		String name = "";
		if (user != null) {
			name = user.getName();
		}
		return name;
	}
	
	/**
	 * finishedPhotoUpload is called after an upload response and also when an upload stops for a
	 * missing permission.
	 */
	public interface UploadFacebookPhotoDelegate {

		void finishedPhotoUpload();

		void runOnUiThread(Runnable runnable);

	}
}
