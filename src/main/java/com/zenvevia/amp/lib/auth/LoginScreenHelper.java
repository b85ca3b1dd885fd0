/*
 * Runs the login screen for a LoginScreen: it binds the layout's member ID, last-four SSN,
 * remember-me and button views, routes their clicks, and signs in on a background task.
 * setupLoginScreenView must run before handleOnClick, because it fills the view fields that
 * handleOnClick reads. A login click stores the inputs through Credentials, checks them, and then
 * LogIntoAtpeTask posts them as a SOAP message. A parsed reply stores the user's name and role and
 * sets validCreds, which hasValidCreds exposes. Logout clears the credentials and cancel sets the
 * canceled flag, and both then close the screen.
 */
package com.zenvevia.amp.lib.auth;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.http.HttpAmpService;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginScreenHelper {
	
	public static final String TAG = "LoginScreenHelper";
	
	/**
	 * The owning screen, asked to close after logout, cancel or a finished login.
	 */
	private LoginScreen loginScreen = null;
	
	private EditText mMemberId;
	private EditText mLast4Ssn;
	private CheckBox mRememberMeCheckBox;
	private Button mLoginButton;
	private Button mLogoutButton;

	/**
	 * Set to true only by the background task after a parsed reply, and never set back to false in
	 * this class.
	 */
	private boolean validCreds = false;
	/**
	 * Set only by the cancel button, through setCanceled.
	 */
	private boolean canceled = false;
	
	public LoginScreenHelper(LoginScreen screen) {
		loginScreen = screen;
	}

	public int getLoginLayoutId() {
		return R.layout.auth_login;
	}
	
	/**
	 * When logged in, the entry fields are swapped for read-only text showing the stored values,
	 * and clickListener goes only to logout. Otherwise it goes to login and cancel.
	 */
	public void setupLoginScreenView(Context ctx, View loginView, android.view.View.OnClickListener clickListener) {
		mMemberId = (EditText) loginView.findViewById(R.id.member_id);
		mLast4Ssn = (EditText) loginView.findViewById(R.id.last4_ssn);
		mRememberMeCheckBox = (CheckBox) loginView.findViewById(R.id.remember_me_checkbox);
		mRememberMeCheckBox.setButtonDrawable(R.drawable.remember_me_checkbox);

		
		// Setup pointer to login and logout buttons.
		mLoginButton = (Button) loginView.findViewById(R.id.login_button);		
		mLogoutButton = (Button) loginView.findViewById(R.id.logout_button);
		
		// Determine if logged in and if not: add onClickListener for login button and cancel button
		if (Credentials.isLoggedIn(ctx)) {			
			TextView memberId = (TextView) loginView.findViewById(R.id.member_id_entered);	
			memberId.setVisibility(View.VISIBLE);
			mMemberId.setVisibility(View.GONE);
			memberId.setText(Credentials.getMemberId(ctx));
			
			TextView last4Ssn = (TextView) loginView.findViewById(R.id.last4_ssn_entered);
			last4Ssn.setVisibility(View.VISIBLE);
			mLast4Ssn.setVisibility(View.GONE);
			
			last4Ssn.setText(Credentials.getLast4Ssn(ctx));
			
			mLoginButton.setVisibility(View.GONE);
			mLogoutButton.setVisibility(View.VISIBLE);
			
			mLogoutButton.setOnClickListener(clickListener);
			View cancelButton = loginView.findViewById(R.id.cancel_button);
			cancelButton.setVisibility(View.GONE);
			mRememberMeCheckBox.setVisibility(View.GONE);
			
		} else {
			mLoginButton.setOnClickListener(clickListener);
			View cancel = loginView.findViewById(R.id.cancel_button);
			cancel.setOnClickListener(clickListener);
		}
		
		// Prefills the fields from the stored values when remember-me is on, skipping any value
		// that is null.
		if (Credentials.isRememberLoginInfo(ctx)) {
			
			String memberId = Credentials.getMemberId(ctx);
			if (memberId != null)
				mMemberId.setText(memberId);
			
			String last4Ssn = Credentials.getLast4Ssn(ctx);
			if (last4Ssn != null)
				mLast4Ssn.setText(last4Ssn);
			
			mRememberMeCheckBox.setChecked(true);
		}
	}
	
	public boolean hasValidCreds() {
		return validCreds;
	}
	
	/**
	 * Acts on the clicked view's id; ids other than the three buttons do nothing.
	 */
	public void handleOnClick(Context ctx, android.view.View.OnClickListener clickListener, View view) {
		Context context = ctx;
		// Step 1: get button id
		int id = view.getId();
		// Step 2: if it's login, validate the input and start the login
		if (id == R.id.login_button) {

			String memberId = mMemberId.getText().toString();
			String last4Ssn = mLast4Ssn.getText().toString();
			// The inputs are stored before validation, so empty or rejected input is saved as
			// well.
			Credentials.storeLoginInfo(context, memberId, last4Ssn);
			
			if (mRememberMeCheckBox.isChecked()) {
				Credentials.setRememberLoginInfo(context, true);
			} else {
				Credentials.setRememberLoginInfo(context, false);
			}
			
			// (1) Check for non-empty Member ID before starting the login task
			if (memberId.equals("")) {
				Log.d(TAG, "member id is empty.");
				AlertService.presentAlert(ctx, "Login Error", "Please enter your Member ID.");

			// (2) Check for non-empty SSN and its length before starting the login task
			} else if (last4Ssn.equals("") || last4Ssn.length() != 4) {
				Log.d(TAG, "ssn is empty.");
				AlertService.presentAlert(ctx, "Login Error", "Please enter the last four digits of your Social Security number.");
			
			} else {
				// A new task is created for each click; memberId becomes args[0] and last4Ssn
				// becomes args[1].
				new LogIntoAtpeTask(ctx).execute(memberId, last4Ssn);
			}
			
		// Step 3: if it's logout, clear credentials; if it's cancel, close the screen
		} else if (id == R.id.logout_button) {
			if (mRememberMeCheckBox.isChecked()) {
				Credentials.setRememberLoginInfo(context, true);
			} else {
				Credentials.setRememberLoginInfo(context, false);
			}
			
			// Saves the remember-me choice and then clears the credentials; validCreds is left as
			// it was.
			Credentials.clearLoginCredentials(context);
			loginScreen.handleCloseScreen();
		} else if (id == R.id.cancel_button) {
			setCanceled(true);
			loginScreen.handleCloseScreen();
		}
	}	
	
	// Getter/Setter for canceled
	public boolean isCanceled() {
		return canceled;
	}
	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}
	
	/*
	 * Sends the member id and last four SSN digits to the authentication
	 * service and stores the returned credentials.
	 */
	private class LogIntoAtpeTask extends AsyncTask<String, Void, Void> {

		private ProgressDialog mProgressDialog;
		private Context mContext;
		/**
		 * Set when the user cancels the progress dialog; it is read only in onPostExecute.
		 */
		private boolean mIsCanceled=false;
		private boolean loginSuccessful = false;
		
		public LogIntoAtpeTask(Context ctx) {
			mContext = ctx;
		}

		@Override
		protected void onPreExecute() {
			// The dialog is indeterminate and can be cancelled. Cancelling only sets the flag, and
			// the request keeps running.
			mProgressDialog = ProgressDialog
	        	.show(mContext, null, mContext.getString(R.string.signing_in), true, true, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// this doesn't interrupt the background work
						mIsCanceled = true;
					}
				});
		}

		@Override
		protected Void doInBackground(String... args) {
				HttpAmpService manager;
				// The endpoint comes from the auth_url string resource.
				manager = new HttpAmpService(mContext.getString(R.string.auth_url));
				String message = buildSoapMessage(args[0], args[1]);
				// A null reply is logged, and validCreds is left as it was.
				String response = manager.getXmlForPost(message);
				if (response == null) {
					Log.e(TAG, "Authentication service returned null");
				} else {
					Log.d(TAG, response.toString());
					try {
						
						String validJson = null;
						
						// 17 is the length of "<userAuthResult>[", so the substring starts just
						// after the "[" and ends just before "]</userAuthResult>". Example:
						// "<userAuthResult>[{...}]</userAuthResult>" yields "{...}".
						int start = response.indexOf("<userAuthResult>[");
						int end = response.indexOf("]</userAuthResult>", start);
						// If either marker is missing, nothing is stored and validCreds is not
						// changed.
						if (start >= 0 && end >= 0) {
							validJson = response.substring(start + 17, end);
							JSONObject obj = new JSONObject(validJson);
							String userName = obj.getString("Name");
							// Name arrives in Base64 and is decoded with the platform default
							// charset. Role is read as an int and stored alongside it.
							byte [] byteArrayName = Base64.decode(userName, Base64.NO_WRAP);
							String userNameDecoded = new String(byteArrayName); 
							Credentials.storeLoginCredentials(mContext, userNameDecoded, obj.getInt("Role"));
							validCreds = true;
						}
						
						
					} catch (JSONException e) {
						Log.e(TAG, "Error parsing JSON response", e);
					}
				}
			return null; // returning null will call the onPostExecute
		}
		
		/**
		 * The oAuth element holds the Base64 of the member ID and the Base64 of the SSN, joined by
		 * a comma. Base64 output never contains a comma, so the split point is unambiguous.
		 * getBytes uses the platform default charset.
		 */
		private String buildSoapMessage(String memberId, String last4Ssn) {
			StringBuilder message = new StringBuilder();
			message.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
			message.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
					+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"" 
					+ " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n");
			
			message.append("<soap:Body>\n");
			message.append("<userAuth xmlns=\"http://www.customer.example/\"><oAuth>");
			
			byte [] byteArrayId = memberId.getBytes();
			String scrambledMemberId = Base64.encodeToString(byteArrayId, Base64.NO_WRAP);
			
			byte [] byteArraySsn = last4Ssn.getBytes();
			String scrambledSsn = Base64.encodeToString(byteArraySsn, Base64.NO_WRAP);
			
			message.append(scrambledMemberId);
			message.append(",");
			message.append(scrambledSsn);
			message.append("</oAuth>\n");
			message.append("</userAuth>\n");
			message.append("</soap:Body>\n");
			
			message.append("</soap:Envelope>");
			return message.toString();
		}

		/**
		 * Runs on the UI thread after doInBackground. A dialog that is still showing means the
		 * user did not cancel, and only then can the invalid-login alert appear. The screen closes
		 * unless the dialog was cancelled.
		 */
		@Override
		protected void onPostExecute(Void unused) {
			// check that we aren't already canceled
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				
				if (!validCreds) {
					AlertService.presentAlert(mContext, "Invalid Login", "You have entered invalid credentials");
				}
			}
			if (!mIsCanceled) {	
				loginScreen.handleCloseScreen();
			}
		}
	}

	
}
