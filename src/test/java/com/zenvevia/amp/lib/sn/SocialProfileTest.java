/*
 * Drives the profile and page screens under Robolectric against a local Twitter server on the port
 * twitter4j is configured for. It checks Facebook and Twitter sign-in, sharing one page to both,
 * that the Twitter sign-in outlives the cached helper, that the profile's Facebook fragment comes
 * back after state restoration, and that the install is reported once. Each test starts the server
 * signed in as "ann" with consumer settings, and the static TwitterHelper instance is cleared
 * before and after each test so no sign-in carries over. The Twitter sign-in is followed by hand:
 * the login page is requested without redirects, and the Location it returns is handed to the
 * profile fragment as the login result.
 */
package com.zenvevia.amp.lib.sn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Session;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LoadingActivity;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.CoreContent;
import com.zenvevia.amp.lib.sn.twitter.TwitterHelper;
import com.zenvevia.amp.lib.web.PageActivity;
import com.zenvevia.amp.standin.TwitterServer;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import roboguice.RoboGuice;

/** The profile screen signs in to Facebook and Twitter, a page is shared on both, the Twitter sign-in survives a restart; the install is reported once. */
@RunWith(RobolectricTestRunner.class)
public class SocialProfileTest {
	/**
	 * Local Twitter server, created and started for each test and stopped in tearDown.
	 */
	private TwitterServer twitter;

	@Before
	public void setUp() throws Exception {
		// the port of twitter4j.properties
		twitter = new TwitterServer(8445);
		twitter.setSignInUser("ann");
		twitter.start();
		// Sends twitter4j calls to this server; this and the consumer settings below are in place
		// before any TwitterHelper is built in a test.
		twitter.pointTwitter4jHere();
		CoreContent.setting("twitterconsumerkey", "key");
		CoreContent.setting("twitterconsumersecret", "secret");
		// Clears any helper left by an earlier test, so the first sharedHelper call builds a new
		// one from the settings above.
		resetTwitterHelper();
	}

	@After
	public void tearDown() throws Exception {
		twitter.stop();
		// Clears the helper again so a signed-in instance from this test cannot reach the next
		// one.
		resetTwitterHelper();
		RoboGuice.util.reset();
	}

	/**
	 * Sets the static field ref of TwitterHelper to null by reflection, so the next
	 * TwitterHelper.sharedHelper call cannot return the instance made before, much as after a
	 * process restart.
	 */
	private static void resetTwitterHelper() throws Exception {
		Field ref = TwitterHelper.class.getDeclaredField("ref");
		ref.setAccessible(true);
		ref.set(null, null);
	}

	@Test
	public void signInToFacebookAndTwitter() throws Exception {
		CoreContent.item(9700, "Profile", "profile", "<p>" + "Profile" + "</p>", 0, 1);
		// The intent comes from the navigation manager, so the profile activity gets the same
		// extras it gets in the app.
		Intent intent = Factory.getNavigationManager().getIntentForItem(9700);
		final FragmentActivity activity = Robolectric.buildActivity(PbnProfileActivity.class, intent).setup().get();
		final TextView facebook = (TextView) activity.findViewById(R.id.facebook_status);
		final TextView twitterStatus = (TextView) activity.findViewById(R.id.twitter_status);
		assertEquals("Not signed in", facebook.getText().toString());

		activity.findViewById(R.id.facebook_button).performClick();
		// waitFor polls until the status text changes, since the Facebook sign-in finishes
		// asynchronously.
		assertTrue(CoreContent.waitFor(new CoreContent.Condition() {
			public boolean holds() {
				return facebook.getText().toString().equals("Signed in as Local User");
			}
		}));

		activity.findViewById(R.id.twitter_button).performClick();
		// The Twitter button starts a login screen whose "Content" extra is the authorization
		// page; redirects are turned off so the response's Location header is the callback itself,
		// which must begin with OAUTH_CALLBACK_URL.
		Intent login = CoreContent.nextStarted(activity);
		HttpURLConnection page = (HttpURLConnection) new URL(login.getStringExtra("Content")).openConnection();
		page.setInstanceFollowRedirects(false);
		String callback = page.getHeaderField("Location");
		assertTrue(callback.startsWith(TwitterHelper.OAUTH_CALLBACK_URL));
		// The callback goes straight to the fragment at android.R.id.content with
		// LOGIN_REQUEST_CODE, RESULT_OK and a "Url" extra, the form in which the in-app browser
		// returns a callback.
		PbnProfileFragment profile = (PbnProfileFragment) activity.getSupportFragmentManager()
				.findFragmentById(android.R.id.content);
		profile.onActivityResult(TwitterHelper.LOGIN_REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("Url", callback));
		assertTrue(CoreContent.waitFor(new CoreContent.Condition() {
			public boolean holds() {
				// "ann" is the user the server was told to sign in during setUp.
				return twitterStatus.getText().toString().equals("Signed in as ann");
			}
		}));

		// signed in, a page is shared on both
		CoreContent.setting("shareoptions", "Facebook,Twitter");
		// Share options list both networks; the share button is clicked twice below, choosing
		// dialog item 0 and then item 1, so both are used.
		CoreContent.item(9701, "News", "page", "<p>" + "News" + "</p>", 0, 2);
		CoreContent.iep(9701, "sharecontent", "Come to the festival");
		// Publish permission is requested on the active Facebook session before the page opens, so
		// the Facebook post can be sent.
		Session.getActiveSession().requestNewPublishPermissions(new Session.NewPermissionsRequest(activity, "publish_actions"));
		FragmentActivity news = Robolectric.buildActivity(PageActivity.class,
				Factory.getNavigationManager().getIntentForItem(9701)).setup().get();
		news.findViewById(R.id.email_button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		news.findViewById(R.id.email_button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The tweet is posted in the background, so the test polls until the server holds exactly
		// one status.
		assertTrue(CoreContent.waitFor(new CoreContent.Condition() {
			public boolean holds() {
				return twitter.getStatuses().size() == 1;
			}
		}));
		assertEquals("Come to the festival", twitter.getStatuses().get(0).text);
		// The Facebook post is checked through the last request sent: its graph path and its
		// message parameter.
		List<Request> sent = Request.getSentRequests();
		assertEquals("me/feed", sent.get(sent.size() - 1).getGraphPath());
		assertEquals("Come to the festival", sent.get(sent.size() - 1).getParameters().getString("message"));

		// a new process reads the saved sign-in and can post with it
		resetTwitterHelper();
		// With the cached helper cleared, sharedHelper has to rebuild from the saved sign-in;
		// loggedIn true shows it was found.
		TwitterHelper restarted = TwitterHelper.sharedHelper(activity);
		assertTrue(restarted.loggedIn);
		// postTweetSync posts at once, so the server holds two statuses right after, and the
		// second carries the saved user's screen name.
		assertTrue(restarted.postTweetSync("At the festival"));
		assertEquals(2, twitter.getStatuses().size());
		assertEquals("ann", twitter.getStatuses().get(1).screenName);

		// After logout, a helper rebuilt from scratch is signed out, so logout also removes the
		// saved sign-in.
		restarted.logout();
		resetTwitterHelper();
		assertFalse(TwitterHelper.sharedHelper(activity).loggedIn);
	}

	@Test
	public void profileScreenComesBackAfterTheProcessIsRestored() {
		CoreContent.item(9702, "Profile", "profile", "<p>" + "Profile" + "</p>", 0, 1);
		Intent intent = Factory.getNavigationManager().getIntentForItem(9702);
		android.os.Bundle saved = new android.os.Bundle();
		// The first activity's state is saved into the bundle and a second activity is set up from
		// it, as after the process is restored.
		Robolectric.buildActivity(PbnProfileActivity.class, intent).setup().saveInstanceState(saved);
		FragmentActivity restored = Robolectric.buildActivity(PbnProfileActivity.class, intent).setup(saved).get();
		// The Facebook manager fragment, found by its TAG in the restored activity, must be
		// resumed.
		assertTrue(restored.getSupportFragmentManager().findFragmentByTag(
				com.zenvevia.amp.lib.sn.facebook.MyFacebookManagerFragment.TAG).isResumed());
	}

	@Test
	public void facebookInstallIsReportedOnce() {
		// App id 4242 is the one named in the log line counted below.
		CoreContent.setting("facebookappid", "4242");
		// The launch preferences get a last launch one hour back (3600000 ms) and the sync flag
		// false before either launch runs.
		SharedPreferences launch = RuntimeEnvironment.getApplication().getSharedPreferences(LoadingActivity.LAUNCH_PREFS, 0);
		launch.edit().putLong("LastLaunch", System.currentTimeMillis() - 3600000L)
				.putBoolean(LoadingActivity.SYNC_LAUNCH_PREF, false).commit();
		// two launches whose content load has finished
		for (int i = 0; i < 2; i++) {
			// Each of the two launches finishes loading and must go on to MainActivity.
			LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
			loading.finishedLoading();
			assertEquals(MainActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
		}
		int reports = 0;
		// Counts the "Facebook" log lines with exactly this text; two launches must give one
		// report.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Facebook")) {
			if (item.msg.equals("install of app 4242 reported")) {
				reports++;
			}
		}
		assertEquals(1, reports);
	}
}
