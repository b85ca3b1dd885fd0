/*
 * Shows whether the user is signed in to Facebook and to Twitter, each with one button that signs
 * in or out depending on the current state. onCreateView finds the labels and buttons;
 * onActivityCreated then gets both helpers, registers this fragment as the Facebook state
 * listener, adds the session-tracking fragment if it is not there yet, wires the buttons and draws
 * the first state. Facebook changes come back later through onStateChange. A Twitter sign-in comes
 * back through onActivityResult and finishes on a background task. Both paths end in setupUI,
 * which reads the helpers afresh each time.
 */
package com.zenvevia.amp.lib.sn;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.Session;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.analytics.AnalyticsManager;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.sn.facebook.FacebookHelper;
import com.zenvevia.amp.lib.sn.facebook.MyFacebookManagerFragment;
import com.zenvevia.amp.lib.sn.twitter.TwitterHelper;

/**
 * The social accounts: the Facebook and Twitter sign-in state, each with a sign-in or sign-out
 * button.
 */
public class PbnProfileFragment extends AmpFragment implements FacebookHelper.FacebookStateChangeListener {
	private static final String TAG = "PbnProfileFragment";

	/**
	 * Set in onActivityCreated, so setupUI and the click handlers rely on that step having run.
	 */
	private FacebookHelper facebookHelper;
	private TwitterHelper twitterHelper;
	private TextView facebookStatus;
	private TextView twitterStatus;
	private Button facebookButton;
	private Button twitterButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.profile);
		facebookStatus = (TextView) view.findViewById(R.id.facebook_status);
		twitterStatus = (TextView) view.findViewById(R.id.twitter_status);
		facebookButton = (Button) view.findViewById(R.id.facebook_button);
		twitterButton = (Button) view.findViewById(R.id.twitter_button);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Registering this fragment as listener is what makes a later Facebook session change call
		// onStateChange and redraw the labels.
		facebookHelper = Factory.getFacebookHelper(getActivity());
		facebookHelper.setStateChangeListener(this);
		// session changes reach the helper through the lifecycle fragment, which is kept over
		// configuration changes
		if (getFragmentManager().findFragmentByTag(MyFacebookManagerFragment.TAG) == null) {
			// Only added when no fragment with that tag exists, so recreating this screen does not
			// stack a second session manager on the first.
			MyFacebookManagerFragment manager = new MyFacebookManagerFragment(getActivity(), facebookHelper);
			manager.setRetainInstance(true);
			getFragmentManager().beginTransaction().add(manager, MyFacebookManagerFragment.TAG).commit();
		}
		twitterHelper = TwitterHelper.sharedHelper(getActivity());

		facebookButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// No redraw here: closing or opening the session is reported back through
				// onStateChange. Passing true to openActiveSession lets the SDK show its login
				// screen.
				if (facebookHelper.isLoggedIn()) {
					Session.getActiveSession().closeAndClearTokenInformation();
				} else {
					Session.openActiveSession(getActivity(), true, null);
				}
			}
		});
		twitterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Logging out finishes before setupUI runs, so the redraw can follow at once;
				// logging in leaves for another screen, and its result arrives in
				// onActivityResult.
				if (twitterHelper.loggedIn) {
					twitterHelper.logout();
					setupUI();
				} else {
					twitterHelper.login(PbnProfileFragment.this, TwitterHelper.OAUTH_CALLBACK_URL);
				}
			}
		});
		setupUI();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful Twitter login with data is handled; the "Url" extra carries the OAuth
		// callback address given to login.
		if (requestCode == TwitterHelper.LOGIN_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
			final Uri uri = Uri.parse(data.getStringExtra("Url"));
			// The callback is handled off the main thread, and the check and redraw run in
			// onPostExecute back on it. The login is counted in analytics only when the helper
			// then reports signed in.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					twitterHelper.handleLoginCallback(uri);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					if (twitterHelper.loggedIn) {
						AnalyticsManager.twitterLogin();
					}
					setupUI();
				}
			}.execute();
		}
	}

	public void setupUI() {
		// There is no view before onCreateView or after the view is torn down, for example when
		// the Twitter task finishes after the user left; then nothing is drawn.
		if (getView() == null) {
			return;
		}
		// For example, while signed in the status reads the sign-in string filled with the login
		// name and the button offers sign-out; when signed out, it shows the signed-out string and
		// sign-in.
		boolean facebookIn = facebookHelper.isLoggedIn();
		facebookStatus.setText(facebookIn ? getString(R.string.sn_signed_in_as, facebookHelper.getLoginName())
				: getString(R.string.sn_signed_out));
		facebookButton.setText(facebookIn ? R.string.sn_sign_out : R.string.sn_sign_in);
		twitterStatus.setText(twitterHelper.loggedIn ? getString(R.string.sn_signed_in_as, twitterHelper.getUsername())
				: getString(R.string.sn_signed_out));
		twitterButton.setText(twitterHelper.loggedIn ? R.string.sn_sign_out : R.string.sn_sign_in);
	}

	/**
	 * Called by FacebookHelper on a session change; only a change to signed in is counted in
	 * analytics.
	 */
	public void onStateChange(boolean loggedIn) {
		if (loggedIn) {
			AnalyticsManager.facebookLogin();
		}
		setupUI();
	}
}
