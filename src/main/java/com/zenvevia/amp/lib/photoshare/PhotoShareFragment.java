/*
 * Lets the user log in to Flickr and then take or choose a photo to upload. Login first looks for
 * a frob kept on this fragment or in the host activity's intent. Without one, it runs GetFrobTask,
 * a signed REST call in the background, whose result goes through setFrobAndLogin to
 * authenticateViaBrowser. The login screen's username and token come back through
 * onActivityResult, are stored in an AuthInfo, saved to a private file and read back on the next
 * start. Camera and gallery results open UploadToFlickrActivity with the image URI and the token.
 * The static asyncTask lets only one frob request run at a time.
 */
package com.zenvevia.amp.lib.photoshare;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.image.DrawableWrapper;
import com.zenvevia.amp.lib.image.ImageFinder;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Wraps Flickr APIs for authentication and uploading images
 */
public class PhotoShareFragment extends AbstractPhotoFragment implements View.OnClickListener, DialogInterface.OnCancelListener, DetachableDelegate	{
	private static final String TAG = "PhotoShareFragment";
	private static final String KEY_AUTH_INFO = "authInfo";
	private static final String KEY_FROB = "frob";
	private static final String KEY_PHOTO_BUTTON_PRESSED_TIME = "photoButtonPressedTime";
	private static final String KEY_SHOW_BROWSER = "showBrowser";
	private static final String KEY_SNAPPED_PHOTO_URI = "snappedPhotoUri";
	
	/**
	 * Name of the private app file that holds the saved AuthInfo; saveAuthFile writes it,
	 * onActivityCreated reads it when no authInfo is held, and logout deletes it.
	 */
	private static final String AUTH_FILE = "auth";

    public static final String METHOD_GETFROB = "flickr.auth.getFrob";
    public static final String METHOD_GETTOKEN = "flickr.auth.getToken";

    public static final String REST_URL_BASE = "https://flickr.com/services/rest/";
    
    // the take photo button is hidden below this SDK level
    private static final int MIN_SDK_FOR_TAKE_PHOTO = 5;

    private TextView loggedInAs;
	private Button loginButton;
	private Button logoutButton;
	private Button photoButton;
	private Button takePhotoButton;
	private Button choosePhotoButton;
	private Button cancelPhotoButton;
	private SlidingDrawer sharePhotoDrawer;
	private Exception exceptionForDialog;
	
	private Bundle mSavedInstanceState;
	private int sdkVersion;
	private AuthInfo authInfo;
	/**
	 * Static, so a fragment rebuilt after a configuration change sees the same running task;
	 * handleLoginButton starts a task only while this is null, and setFrobAndLogin, setAuth and
	 * onCancel clear it.
	 */
	public static DetachableAsyncTask<?,?,?> asyncTask;
	
	private String mFlickrApiKey;
	private String mFlickrApiSecret;
	
	/**
	 * Username and token pair, written to a Parcel for the saved-state bundle and to a stream for
	 * the auth file.
	 */
	public static class AuthInfo implements Parcelable {
		private String username;
		private String authToken;

		public AuthInfo(String username, String authToken) {
			this.username = username;
			this.authToken = authToken;
		}
		
		private AuthInfo(Parcel in) {
            username = in.readString();
            authToken = in.readString();
		}

		/**
		 * Reads what writeTo wrote: one length byte, then that many username bytes, then the same
		 * for the token. Example: "bob" and "xy" are stored as 3,'b','o','b',2,'x','y'. If the
		 * first read gives 0, or -1 at end of stream, both fields stay empty and an error is
		 * logged.
		 */
		AuthInfo(InputStream is) {
	    	username = "";
	    	authToken = "";
	        byte[] buffer;
			try {
				int length = is.read();
				if (length > 0) {
			       	buffer = new byte[length];
			        is.read(buffer);
			        username = new String(buffer);
			        length = is.read();
			       	buffer = new byte[length];
			        is.read(buffer);
			        authToken = new String(buffer);
				} else
					Log.e(TAG, "problem initializing authInfo");
			} catch (IOException e) {
				Log.e(TAG, "problem initializing authInfo");
				e.printStackTrace();
			}
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(getUsername());
			dest.writeString(getAuthToken());
		}
		
	    /**
	     * Rebuilds an AuthInfo through the private Parcel constructor, which reads username then
	     * token, the order writeToParcel writes them.
	     */
	    public static final Parcelable.Creator<AuthInfo> CREATOR = new Parcelable.Creator<AuthInfo>() {
	        public AuthInfo createFromParcel(Parcel in) {
	            return new AuthInfo(in);
	        }

	        public AuthInfo[] newArray(int size) {
	            return new AuthInfo[size];
	        }
	    };
		/**
		 * Each length goes through OutputStream.write(int), which writes only the low eight bits,
		 * so each field takes exactly one length byte before its bytes in the platform charset.
		 */
		public void writeTo(OutputStream os) throws IOException {
	        byte[] buffer = username.getBytes();
	        os.write(buffer.length);
	        os.write(buffer);

	        buffer = authToken.getBytes();
	        os.write(buffer.length);
	        os.write(buffer);
		}
		public String getUsername() {
			return username;
		}
		public String getAuthToken() {
			return authToken;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.photo_share);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // Read before setupViews, which uses it to hide the take-photo button.
        sdkVersion = Build.VERSION.SDK_INT;
        
        mFlickrApiKey = FlickrHelper.getFlickrApiKey();
        mFlickrApiSecret = FlickrHelper.getFlickrApiSecret();
        
        // Kept so onResume can restore from it; the views are set up first because
        // updateLoginWidgets uses them.
        this.mSavedInstanceState = savedInstanceState;
		setupViews();
		// An authInfo already held on this instance is kept; otherwise the auth file is read, and
		// a missing file leaves it null.
		if (authInfo == null)
			loadAuthFile();
		updateLoginWidgets();
	}

	private void setupViews() {
		LinearLayout layout = (LinearLayout)getView().findViewById(R.id.photo_share_layout);
		// The "Id" argument (0 if absent) picks the background; with no match, the drawable named
		// by the background_image_default string is used.
		Drawable drawable = ImageFinder.getBackgroundImage(getArguments().getInt("Id", 0));
		if (drawable == null) {
			layout.setBackgroundResource(AppDomain.getResID(LibraryApplication.context, LibraryApplication.context.getResources().getString(R.string.background_image_default), "drawable"));
		} else {
			DrawableWrapper.setBackgroundDrawable(layout, drawable);
		}

		loggedInAs = (TextView)getView().findViewById(R.id.loggedinas);
		loginButton = (Button)getView().findViewById(R.id.login_button);
		loginButton.setOnClickListener(this);
		logoutButton = (Button)getView().findViewById(R.id.logout_button);
		logoutButton.setOnClickListener(this);
		photoButton = (Button)getView().findViewById(R.id.share_photo_button);
		photoButton.setOnClickListener(this);

		sharePhotoDrawer = (SlidingDrawer)getView().findViewById(R.id.share_picture_drawer);

		takePhotoButton = (Button)getView().findViewById(R.id.take_photo_button);
		takePhotoButton.setOnClickListener(this);
		choosePhotoButton = (Button)getView().findViewById(R.id.choose_photo_button);
		choosePhotoButton.setOnClickListener(this);
		cancelPhotoButton = (Button)getView().findViewById(R.id.cancel_photo_button);
		cancelPhotoButton.setOnClickListener(this);

		if (sdkVersion < MIN_SDK_FOR_TAKE_PHOTO)
			takePhotoButton.setVisibility(View.GONE);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putParcelable(KEY_AUTH_INFO, authInfo);
		outState.putString(KEY_FROB, frob);
		outState.putSerializable("exception", exceptionForDialog);
		outState.putLong(KEY_PHOTO_BUTTON_PRESSED_TIME, photoButtonPressedTime);
		outState.putParcelable(KEY_SNAPPED_PHOTO_URI, snappedPhotoUri);
		
		// Kept so that if the fragment resumes again without being rebuilt, onResume restores from
		// this bundle.
		this.mSavedInstanceState = outState;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Restores once from the held bundle, which is then dropped so a later resume does not
		// restore it again. Before any state has been saved, mSavedInstanceState holds the bundle
		// from onActivityCreated, which is null on a fresh start.
		restoreState(this.mSavedInstanceState);
		this.mSavedInstanceState = null;
	}

	private void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// An authInfo already loaded from the file wins over the bundle; the other fields are
			// always overwritten.
			if (authInfo == null)
				authInfo = savedInstanceState.getParcelable(KEY_AUTH_INFO);
			frob = savedInstanceState.getString(KEY_FROB);
			exceptionForDialog = (Exception) savedInstanceState.getSerializable("exception");
			photoButtonPressedTime = savedInstanceState.getLong(KEY_PHOTO_BUTTON_PRESSED_TIME);
			snappedPhotoUri = savedInstanceState.getParcelable(KEY_SNAPPED_PHOTO_URI);
			
			// getBoolean gives false when the key is absent, so the browser step reopens only when
			// the bundle holds true.
			boolean showDialog = savedInstanceState.getBoolean(KEY_SHOW_BROWSER);
			if (showDialog) 
				authenticateViaBrowser();
		}
	}

	private void updateLoginWidgets() {
		// Logged in: shows the loggedinas text, a space and the name (for "bob", "<loggedinas>
		// bob"), with the logout and choose-photo buttons. Logged out: shows only the login button
		// of the three.
		if (authInfo != null) {
			loggedInAs.setText(new StringBuilder(getResources().getString(R.string.loggedinas))
			.append(" ")
			.append(authInfo.getUsername())
			.toString());
			loggedInAs.setVisibility(View.VISIBLE);
			
			loginButton.setVisibility(View.GONE);
			logoutButton.setVisibility(View.VISIBLE);
			
			choosePhotoButton.setVisibility(View.VISIBLE);
		} else {
			loggedInAs.setVisibility(View.GONE);
			
			loginButton.setVisibility(View.VISIBLE);
			logoutButton.setVisibility(View.GONE);
			
			choosePhotoButton.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void handleTakePhoto()
	{
		PackageManager pm = LibraryApplication.context.getPackageManager();
		// Without a camera feature, an alert is shown and the camera is never launched.
		boolean hasCameraSupport = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
		
		if (hasCameraSupport == true) {
			super.handleTakePhoto();
		} else {
			AlertService.presentAlert(getActivity(), getString(R.string.no_camera_title), getString(R.string.no_camera_message));
		}
	}
	
	@Override
	public void onClick(View v) {

		// Matched with if/else on the id, since R fields in an Android library project are not
		// constants and cannot be switch cases.
		if (v.getId() == R.id.login_button)
			handleLoginButton();
		else if (v.getId() == R.id.logout_button)
			handleLogoutButton();
		else if (v.getId() == R.id.share_photo_button)
			handlePhotoButton();
		else if (v.getId() == R.id.take_photo_button)
			handleTakePhoto();
		else if (v.getId() == R.id.choose_photo_button)
			handleChoosePhoto();
		else if (v.getId() == R.id.cancel_photo_button)
			handleCancelPhoto();
	}
	
	private void handleLoginButton() {
		// When not allowed, the connection mode shows its own alert and nothing else happens.
		boolean isOperationAllowed = Factory.getConnectionMode().isOperationAllowedAndShowAlert(getActivity(), "Logging into Flickr");
		if (isOperationAllowed) {
			// A frob from the intent extra is used only when the fragment has none, so a rebuilt
			// fragment reuses the one set by setFrobAndLogin instead of asking again.
			String gotFrob = getActivity().getIntent().getStringExtra(KEY_FROB);
		
			if (frob == null && gotFrob != null)
				frob = gotFrob;
			if (frob != null) {
				authenticateViaBrowser();
			} else {
				// A second tap while a request runs does nothing.
				if (asyncTask == null) {
					GetFrobTask task = new GetFrobTask(this);
					asyncTask = task;
					task.execute();
				}
			}
		}
	}

	
	private void setFrobAndLogin(String theFrob) {
	
		// Clearing the task lets a later tap start a new one. A null frob, as after a failed
		// request, is still stored in the intent, and the browser step is skipped.
		asyncTask = null;
		frob = theFrob; 
		getActivity().getIntent().putExtra(KEY_FROB, frob);
		if (frob != null) {
			authenticateViaBrowser();
		}
	}
    
	/** 
	 * Cancels the running frob task when the dialog is cancelled
	 */
	public void onCancel(DialogInterface dialog) {

		// GetFrobTask.onCancelled sets its flag, so onPostExecute then ignores the result.
		if (asyncTask != null) {
			asyncTask.cancel(true);
			asyncTask = null;
		}
	}
	
    /************************************************
     * DetachableDelegate implementations
     ************************************************/
    public void asyncExceptionOccurred(Exception exception) {
    	DialogFragment dialog = getDialogFragment(0, exception);
    	dialog.show(getFragmentManager(), "dialog");
    }

	/*************************************************
	 * GetFrobTask 
	 *************************************************/
    private class GetFrobTask extends DetachableAsyncTask<Void, Void, String>
    {
    	/**
    	 * Holds any failure from doInBackground so onPostExecute can report it on the UI thread.
    	 */
    	private Exception e;
    	private boolean cancelled;
    	
    	GetFrobTask(PhotoShareFragment attached) {
    		super(attached);
    		setDialogId(2);
    	}

		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			
			// The sorted map keeps the arguments ordered by name for the signed URL: api_key,
			// format, method, nojsoncallback.
			SortedMap<String, String> urlArgList = new TreeMap<String, String>();
	        urlArgList.put("api_key", mFlickrApiKey);
	        urlArgList.put("format", "json");
			urlArgList.put("method",METHOD_GETFROB);
			urlArgList.put("nojsoncallback", "1");
			final String url = 
				FlickrHelper.buildSignedURL(REST_URL_BASE, urlArgList, mFlickrApiSecret);
			
			try {
				final String response = HttpClientHelper.callHttpGET( url );
				
				JSONObject jsonObject = FlickrHelper.getJSONObject(response);
				// Expects {"frob":{"_content":...}}. Any network or parse exception is kept in e,
				// and the result stays null.
				result = jsonObject.getJSONObject("frob").getString("_content");
			} catch (Exception ex) {
				this.e = ex;
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String getTokenResponseAsString) {
			super.onPostExecute(getTokenResponseAsString);
			
			// After a cancel or detach, nothing happens. Otherwise any error is reported first,
			// then setFrobAndLogin runs even with a null result, which clears asyncTask.
			if (!cancelled && isAttached()) {
				if (e != null) {
					getAttached().asyncExceptionOccurred(e);
				}
			    
			    ((PhotoShareFragment)getAttached()).setFrobAndLogin(getTokenResponseAsString);
			}
		}
		
		@Override
		protected void onCancelled() {
			cancelled = true;
		}
    }   

	/**
	 * Stores the login, frees the task slot, saves it to the file and then refreshes the widgets,
	 * in that order.
	 */
	private void setAuth(AuthInfo authInfo) {
		this.authInfo = authInfo;
		asyncTask = null;
		saveAuthFile();
		updateLoginWidgets();
	}

	private void saveAuthFile() {
		if (authInfo != null) {
			FileOutputStream fos = null;
			try {
				// MODE_PRIVATE replaces any earlier file. An IOException while writing deletes the
				// partial file, and the stream is closed in finally either way.
				fos = getActivity().openFileOutput(AUTH_FILE, Context.MODE_PRIVATE);
				authInfo.writeTo(fos);
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
				deleteAuthFile();
			} finally {
				try {
					if (fos != null)
						fos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private void loadAuthFile() {
		FileInputStream fis = null;
		try {
			// A missing file is ignored and leaves authInfo as it was, null on a fresh start.
			fis = getActivity().openFileInput(AUTH_FILE);
			authInfo = new AuthInfo(fis);
		} catch (FileNotFoundException e) {
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e) {
			}
		}
	}

	private void deleteAuthFile() {
		getActivity().deleteFile(AUTH_FILE);
	}

	private void handleLogoutButton() {
		// Clearing frob and its intent extra forces a new frob request at the next login.
		authInfo = null;
		frob = null;
		getActivity().getIntent().removeExtra(KEY_FROB);
		deleteAuthFile();
		updateLoginWidgets();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The login screen returns with the username and token. The other codes return from the
		// camera or the gallery, and those are only handled while logged in.
		if (requestCode == REQUEST_FLICKR_LOGIN) {
			if (resultCode == Activity.RESULT_OK) {
				final String authUserName = data.getStringExtra("Username");
				final String authToken = data.getStringExtra("AuthToken");
				
				setAuth(new AuthInfo(authUserName, authToken));
			}
		} else {
			// Every camera or gallery result closes the drawer, even a cancelled one or while
			// logged out.
			sharePhotoDrawer.animateClose();
			if (authInfo != null) {
				switch (requestCode) {
				case REQUEST_TAKE_PHOTO:
					if (resultCode == Activity.RESULT_OK) {
						// A null URI shows the retrieval problem dialog with exceptionForDialog
						// instead of starting an upload.
						Uri uriToCheck = findImageToUpload();
						
						if (uriToCheck != null) {
							startUploadImageActivity(uriToCheck);
						} else {
							showProblemDialog(R.string.exception_retrieving_image, exceptionForDialog);
						}
					}
					break;
				case REQUEST_CHOOSE_PHOTO:
					if (resultCode == Activity.RESULT_OK) {
						// The gallery's content URI is passed on unchanged.
						Uri uri = data.getData();
						startUploadImageActivity(uri);
					}
					break;
				}
			}
		}
	}

	private void startUploadImageActivity(Uri uri) {
		Intent myIntent = new Intent(getActivity(), UploadToFlickrActivity.class);
		myIntent.setData(uri);
		// The upload screen gets the token under the extra "authToken".
		myIntent.putExtra("authToken", authInfo.getAuthToken());
		startActivity(myIntent);
	}
	
	private void handleCancelPhoto() {
		sharePhotoDrawer.animateClose();
	}

	private void handlePhotoButton() {
		sharePhotoDrawer.animateOpen();
	}

	/**
	 * Callbacks for reporting a failure or delivering an AuthInfo, with the same signatures as
	 * asyncExceptionOccurred and setAuth here.
	 */
	public interface AuthTokenDelegate {
		void asyncExceptionOccurred(Exception exception);

		void setAuth(AuthInfo authInfo);
	}
}
