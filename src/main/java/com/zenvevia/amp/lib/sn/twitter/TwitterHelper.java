/*
 * Keeps one shared Twitter client for signing in and posting, configured with consumer credentials
 * from the app domain settings and restored from a token and screen name saved in
 * SharedPreferences. Sign-in runs in steps: login starts AskOAuthTask, which fetches a request
 * token and opens the login page in UrlActivity for a result; the caller then passes the callback
 * Uri to handleLoginCallback, which trades the verifier for an access token and saves it. Posts go
 * through promptToTweet or postTweet to TweetTask and processPost, or straight to processPost
 * through postTweetSync.
 */
package com.zenvevia.amp.lib.sn.twitter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.web.UrlActivity;


import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterHelper {

	/**
	 * Single instance created by sharedHelper; nothing shown here clears it.
	 */
	private static TwitterHelper ref;
	/**
	 * Sent with the request token request; the login page returns to this URL with the
	 * oauth_verifier query parameter that handleLoginCallback reads.
	 */
	public static final String OAUTH_CALLBACK_URL = "amp://twitter";
	/**
	 * Request code for the login page activity, so the caller's onActivityResult can match the
	 * result.
	 */
	public static final int LOGIN_REQUEST_CODE = 8933;

	/**
	 * Preferences file holding the token, token secret and screen name; logout removes all three
	 * keys.
	 */
	private static final String TWITTER_PREFS = "TwitterPrefs";
	private static final String TOKEN_SHARED_SETTING = "twitterToken";
	private static final String TOKEN_SECRET_SHARED_SETTING = "twitterTokenSecret";
	private static final String SCREENNAME_SHARED_SETTING = "twitterScreenName";
	private static final String ADS_TWITTER_CONSUMER_KEY = "twitterconsumerkey";
	private static final String ADS_TWITTER_CONSUMER_SECRET = "twitterconsumersecret";
	private static final String TAG = "TwitterHelper";

	static final String IEXTRA_OAUTH_VERIFIER ="oauth_verifier";

	private ConfigurationBuilder configurationBuilder;
	private Twitter mTwitter;
	/**
	 * Set from saved preferences or by the login callback, and checked by processPost before each
	 * post.
	 */
	private AccessToken accessToken;
	/**
	 * Set by AskOAuthTask and read by openLoginPage and handleLoginCallback, so the callback must
	 * follow a successful login request.
	 */
	private RequestToken requestToken;
    private Context mCtx;
    private String username;
	/**
	 * True only when a screen name is known; promptToTweet checks it.
	 */
	public boolean loggedIn;
	private TweetDelegate tweetDelegate;
	/**
	 * One slot each, so starting a post replaces the task and delegate of an earlier one.
	 */
	private TweetTask currentTask;

	/**
	 * Only the first caller's Activity supplies the application context; later arguments are ignored.
	 */
	public static TwitterHelper sharedHelper( Activity ctx ){
		if ( ref == null ) {
			Log.d(TAG, "initing twitterhelper");
			ref = new TwitterHelper( ctx );
		}
		Log.d(TAG, "returning twitter helper.");
		return ref;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Copies are refused so the instance from sharedHelper stays the only one.
		throw new CloneNotSupportedException();
	}

	private TwitterHelper( Activity activity ){
		// The application context is kept rather than the Activity, so the singleton does not hold
		// on to a closed screen.
		mCtx = activity.getApplicationContext();

		String consumerKey = LibraryApplication.getAppDomainSetting(ADS_TWITTER_CONSUMER_KEY);
		String consumerSecret = LibraryApplication.getAppDomainSetting(ADS_TWITTER_CONSUMER_SECRET);

		// Both consumer settings are needed; without them no client is built, nothing is restored
		// and loggedIn ends false.
		if (consumerKey != null && consumerSecret != null) {

			Log.d(TAG, "have key:" + consumerKey);
			Log.d(TAG, "have consumer secret");

			configurationBuilder = new ConfigurationBuilder();
			configurationBuilder.setOAuthConsumerKey(consumerKey);
			configurationBuilder.setOAuthConsumerSecret(consumerSecret);
			Configuration configuration = configurationBuilder.build();
			mTwitter = new TwitterFactory(configuration).getInstance();
			// Mode 0 keeps these preferences private to the app.
			SharedPreferences prefs = mCtx.getSharedPreferences(TWITTER_PREFS, 0);
			// loggedIn comes only from a saved screen name; the saved token signs the posts.
			username = prefs.getString(SCREENNAME_SHARED_SETTING, null);
			if (username != null) {
				accessToken = new AccessToken(prefs.getString(TOKEN_SHARED_SETTING, null), prefs.getString(TOKEN_SECRET_SHARED_SETTING, null));
				mTwitter.setOAuthAccessToken(accessToken);
			}

		} else {
			Log.e(TAG, "twitter consumer and/or secret key not found");
		}

		if ( username == null ) {
		    Log.d(TAG, "not currently authorized by Twitter");
		    loggedIn = false;
		} else {
		    Log.d(TAG, "Authorized by Twitter as " + username);
		    loggedIn = true;
		}

	}

	public void login(Fragment fragment, String callbackScheme) {
		// The request token is fetched in the background, and the login page opens only afterwards
		// and only while the fragment is still added.
		AskOAuthTask oAuthTask = new AskOAuthTask();
		oAuthTask.fragment = fragment;
		oAuthTask.execute();
	}

	private void openLoginPage(Fragment fragment) {
		// A null requestToken means no request token has ever been fetched, so the user gets an
		// error toast instead of a page.
		if (requestToken != null) {
			Intent intent = new Intent(fragment.getActivity(), UrlActivity.class);
			String url = requestToken.getAuthenticationURL();
			// force_login asks Twitter to show the sign-in form even when a session already
			// exists.
			url+="&force_login=true";
			Log.d(TAG, "requestUrl:"+url);
			// UrlActivity gets the URL in the "Content" extra and the title in "Name".
			intent.putExtra("Content", url);
			intent.putExtra("Name", "Twitter Login");

			fragment.startActivityForResult(intent, LOGIN_REQUEST_CODE);
		} else {
			Toast.makeText(fragment.getActivity(), "There was an error logging you in.", Toast.LENGTH_LONG).show();
		}

	}

	public void handleLoginCallback(Uri uri) {
		String verifier = uri.getQueryParameter(IEXTRA_OAUTH_VERIFIER);
		try {
			// Trades the request token and verifier for the access token; the token and secret are
			// committed before the screen name is fetched. Any exception, including a missing
			// verifier, sets loggedIn to false.
			accessToken=mTwitter.getOAuthAccessToken(requestToken, verifier);
			SharedPreferences prefs = mCtx.getSharedPreferences(TWITTER_PREFS, 0);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString(TOKEN_SHARED_SETTING, accessToken.getToken());
			edit.putString(TOKEN_SECRET_SHARED_SETTING, accessToken.getTokenSecret());
			edit.commit();
			username=mTwitter.getScreenName();
			// Saving the screen name is what makes the constructor restore the saved token on the
			// next start.
			edit.putString(SCREENNAME_SHARED_SETTING, username).commit();
			loggedIn = true;
		} catch (Exception e) {
		    Log.d(TAG, "handleLoginCallback failed");
		    loggedIn = false;
		}
	}

	public void logout() {

		// clear saved username and session tokens
		username = null;
		loggedIn = false;
		// Clears the token from the client in memory; the three preference keys are then removed
		// in one commit.
		mTwitter.setOAuthAccessToken(null);
		SharedPreferences settings = mCtx.getSharedPreferences(TWITTER_PREFS, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(SCREENNAME_SHARED_SETTING);
		editor.remove(TOKEN_SHARED_SETTING);
		editor.remove(TOKEN_SECRET_SHARED_SETTING);
		editor.commit();
	}

	public interface TweetDelegate {
		void handleTweetResult(boolean postSuccessful);
	}

	/**
	 * Posts its first parameter in the background and gives the boolean to the delegate on the
	 * main thread; a cancelled task does not reach onPostExecute, so stopTweet leaves the delegate
	 * uncalled.
	 */
	class TweetTask extends AsyncTask<String, Void, Boolean> {

		public TweetTask() {
			super();
		}

		@Override
		protected Boolean doInBackground(String... params) {

			// An empty parameter list counts as not posted.
			if(params.length < 1) {
				return false;
			}

			return processPost(params[0]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Log.d(TAG, "Start onPostExecute");
			if (tweetDelegate != null) {
				tweetDelegate.handleTweetResult(result);
			}
		}
	}

	/**
	 * Fetches a request token in the background; a failed fetch logs the exception and leaves any
	 * earlier requestToken in place.
	 */
	class AskOAuthTask extends AsyncTask<Void, Void, RequestToken> {
		RequestToken response;
		Fragment fragment;

		@Override
		protected RequestToken doInBackground(Void... params) {
			try {
				response = mTwitter.getOAuthRequestToken(OAUTH_CALLBACK_URL);
			} catch (TwitterException e) {
				e.printStackTrace();
			}
			return response;
		}

		@Override
		protected void onPostExecute(RequestToken result) {
			if (result != null) {
				requestToken = result;
			}
			if (fragment != null && fragment.isAdded()) {
				openLoginPage(fragment);
			}
		}
	}

	public void promptToTweet( Context ctx, final String message, final TweetDelegate delegate ) {
		// A null message or no sign-in returns silently, with no dialog shown.
		if ( message == null || !loggedIn ) return;

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ctx);
		alertBuilder.setTitle("Would you like to post to twitter?");
		alertBuilder.setMessage(message);
		// Not cancelable, so the dialog closes only through one of its buttons.
		alertBuilder.setCancelable(false);
		alertBuilder.setPositiveButton("Not now.", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		// The negative button carries the "Tweet!" label and posts; the positive button, labeled
		// "Not now.", only cancels.
		alertBuilder.setNegativeButton("Tweet!", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				postTweet( message, delegate );
			}
		});

		alertBuilder.setIcon(ctx.getResources().getDrawable(R.drawable.icon));
		alertBuilder.show();

	}

	/**
	 * Posts the tweet in a background task; the delegate, if any, gets the result
	 * @param tweet
	 */
	public void postTweet( String tweet, TweetDelegate delegate ) {
		Log.d(TAG, "attempt to post tweet");
		// The delegate is read from this shared field when a task finishes, so an earlier task
		// that finishes after a later call reports to the later delegate.
		tweetDelegate = delegate;
		currentTask = new TweetTask();
		currentTask.execute(tweet);
	}

	public void stopTweet() {
		if (currentTask != null) {
			// cancel(true) may interrupt the thread while the post is running.
			currentTask.cancel(true);
		}
	}

	/**
	 * Use if absolutely necessary and be 100% sure the current thread is not the main ui thread
	 * @param tweet
	 */
	public boolean postTweetSync( String tweet ) {
		Log.d(TAG, "post tweet synchronously");
		// The network call runs on the calling thread and blocks it until the post succeeds or
		// fails.
		boolean posted = processPost(tweet);

		return posted;
	}

	public String getUsername() {
		return username;
	}

	/**
	 * Posting needs accessToken, so it returns false until a login callback or a saved sign-in has set it.
	 * A zero status id or any exception counts as not posted.
	 */
	private boolean processPost( String tweet ) {
		boolean posted = false;
		// attempt to post update
		if ( accessToken == null ) {
			Log.d(TAG, "Not logged in");
		} else {
			try {
				Log.d(TAG, "logged in");
				// updateStatus blocks on the network, which is why TweetTask calls this from its
				// background thread.
				twitter4j.Status status = mTwitter.updateStatus( tweet );
				if ( status.getId() == 0 ) {
					Log.d(TAG, "Error occured while posting tweets to twitter");
				} else {
					Log.d(TAG, "posted tweet");
					posted = true;
				}
			} catch ( Exception e ) {
				e.printStackTrace();
			}

			Log.d(TAG, "Post successful?"+posted);
		}

		return posted;
	}

}
