package com.zenvevia.amp.lib.sn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SocialContent;
import com.zenvevia.amp.lib.sn.twitter.TwitterHelper;
import com.zenvevia.amp.standin.TwitterServer;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import roboguice.RoboGuice;

/** The profile screen signs in to Facebook and Twitter; the Twitter sign-in survives a restart. */
@RunWith(RobolectricTestRunner.class)
public class SocialProfileTest {
	private TwitterServer twitter;

	@Before
	public void setUp() throws Exception {
		twitter = new TwitterServer(0);
		twitter.setSignInUser("ann");
		twitter.start();
		twitter.pointTwitter4jHere();
		SocialContent.setting("twitterconsumerkey", "key");
		SocialContent.setting("twitterconsumersecret", "secret");
		resetTwitterHelper();
	}

	@After
	public void tearDown() throws Exception {
		twitter.stop();
		resetTwitterHelper();
		RoboGuice.util.reset();
	}

	private static void resetTwitterHelper() throws Exception {
		Field ref = TwitterHelper.class.getDeclaredField("ref");
		ref.setAccessible(true);
		ref.set(null, null);
	}

	@Test
	public void signInToFacebookAndTwitter() throws Exception {
		SocialContent.item(9700, "Profile", "profile", 0, 1);
		Intent intent = Factory.getNavigationManager().getIntentForItem(9700);
		final FragmentActivity activity = Robolectric.buildActivity(PbnProfileActivity.class, intent).setup().get();
		final TextView facebook = (TextView) activity.findViewById(R.id.facebook_status);
		final TextView twitterStatus = (TextView) activity.findViewById(R.id.twitter_status);
		assertEquals("Not signed in", facebook.getText().toString());

		activity.findViewById(R.id.facebook_button).performClick();
		SocialContent.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return facebook.getText().toString().equals("Signed in as Local User");
			}
		});

		activity.findViewById(R.id.twitter_button).performClick();
		Intent login = shadowOf(activity).getNextStartedActivity();
		HttpURLConnection page = (HttpURLConnection) new URL(login.getStringExtra("Content")).openConnection();
		page.setInstanceFollowRedirects(false);
		String callback = page.getHeaderField("Location");
		assertTrue(callback.startsWith(TwitterHelper.OAUTH_CALLBACK_URL));
		PbnProfileFragment profile = (PbnProfileFragment) activity.getSupportFragmentManager()
				.findFragmentById(android.R.id.content);
		profile.onActivityResult(TwitterHelper.LOGIN_REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("Url", callback));
		SocialContent.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return twitterStatus.getText().toString().equals("Signed in as ann");
			}
		});

		// a new process reads the saved sign-in and can post with it
		resetTwitterHelper();
		TwitterHelper restarted = TwitterHelper.sharedHelper(activity);
		assertTrue(restarted.loggedIn);
		assertTrue(restarted.postTweetSync("At the festival"));
		assertEquals("ann", twitter.getStatuses().get(0).screenName);

		restarted.logout();
		resetTwitterHelper();
		assertFalse(TwitterHelper.sharedHelper(activity).loggedIn);
	}
}
