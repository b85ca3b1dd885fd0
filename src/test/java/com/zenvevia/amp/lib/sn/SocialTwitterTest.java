/*
 * Opens Twitter items under Robolectric against a local Twitter server seeded with three statuses,
 * two by "festival" and one by "parkingteam", two of them tagged #fest. The timeline test expects
 * the account's two tweets and the hash tag test the two tagged ones, in both cases newest first.
 * A third test holds the AsyncTask serial executor with a latch so the timeline's background load
 * can finish only after its activity is destroyed; it passes if nothing throws. The helper show
 * builds the screen and waits for its list.
 */
package com.zenvevia.amp.lib.sn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.CoreContent;
import com.zenvevia.amp.lib.sn.twitter.TwitterActivity;
import com.zenvevia.amp.lib.sn.twitter.TwitterHashTagActivity;
import com.zenvevia.amp.standin.TwitterServer;


import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import roboguice.RoboGuice;

/** A Twitter item shows the account's timeline, a hash tag item the tweets found for the tag. */
@RunWith(RobolectricTestRunner.class)
public class SocialTwitterTest {
	/**
	 * Local Twitter server, started and filled in setUp, stopped in tearDown.
	 */
	private TwitterServer twitter;

	@Before
	public void setUp() throws Exception {
		// the port of twitter4j.properties
		twitter = new TwitterServer(8445);
		twitter.start();
		twitter.pointTwitter4jHere();
		// Order matters: lists show the newest first, so "Headliner on at eight", added second,
		// comes before "Gates open at nine #fest".
		twitter.addStatus("festival", "Gates open at nine #fest");
		twitter.addStatus("festival", "Headliner on at eight");
		twitter.addStatus("parkingteam", "Lot B is full #fest");
		CoreContent.setting("twitterconsumerkey", "key");
		CoreContent.setting("twitterconsumersecret", "secret");
		// An access token and secret are set, so no sign-in is driven in these tests.
		CoreContent.setting("twitteraccesstoken", "token");
		CoreContent.setting("twitteraccesssecret", "tokensecret");
	}

	@After
	public void tearDown() {
		twitter.stop();
		RoboGuice.util.reset();
	}

	/**
	 * Builds the activity, then polls until the fragment at android.R.id.content has a list
	 * adapter; the one-element array lets the anonymous condition hand the fragment back.
	 */
	private static ListFragment show(Class<? extends FragmentActivity> type, Intent intent) throws Exception {
		final FragmentActivity activity = Robolectric.buildActivity(type, intent).setup().get();
		final ListFragment[] list = new ListFragment[1];
		assertTrue(CoreContent.waitFor(new CoreContent.Condition() {
			public boolean holds() {
				list[0] = (ListFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
				return list[0] != null && list[0].getListAdapter() != null;
			}
		}));
		return list[0];
	}

	@Test
	public void timelineShowsTheAccountsTweets() throws Exception {
		CoreContent.item(9400, "Festival", "twitter", "<p>" + "Festival" + "</p>", 0, 1);
		Intent intent = Factory.getNavigationManager().getIntentForItem(9400);
		// "Content" names the account whose timeline is shown, set over whatever the navigation
		// put there.
		intent.putExtra("Content", "festival");
		// A plain twitter item is routed to TwitterActivity.
		assertEquals(TwitterActivity.class.getName(), intent.getComponent().getClassName());
		ListFragment list = show(TwitterActivity.class, intent);
		assertEquals(2, list.getListAdapter().getCount());
		assertEquals("Headliner on at eight", list.getListAdapter().getItem(0));
		assertEquals("Gates open at nine #fest", list.getListAdapter().getItem(1));
	}

	@Test
	public void leavingTheTimelineBeforeTheTweetsArriveIsHarmless() throws Exception {
		CoreContent.item(9402, "Festival news", "twitter", "<p>" + "Festival news" + "</p>", 0, 3);
		Intent intent = Factory.getNavigationManager().getIntentForItem(9402);
		intent.putExtra("Content", "festival");
		// the download is held back until the screen is gone
		final CountDownLatch hold = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs one task at a time, so this blocking task keeps any AsyncTask
		// queued after it waiting until the latch opens.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
				// Restores the interrupt flag that await cleared when throwing.
				Thread.currentThread().interrupt();
			}
		});
		// The screen is paused, stopped and destroyed while its load is still held.
		Robolectric.buildActivity(TwitterActivity.class, intent).setup().pause().stop().destroy();
		// Releasing the latch lets the held load run; awaitQueuedTasks and the looper idle then
		// deliver its result to the destroyed screen.
		hold.countDown();
		CoreContent.awaitQueuedTasks();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void hashTagShowsTheTweetsFound() throws Exception {
		CoreContent.item(9401, "Fest", "twitter", "<p>" + "Fest" + "</p>", 0, 2);
		// twittertype "hashtag" routes the item to TwitterHashTagActivity instead, as the next
		// assertion checks.
		CoreContent.iep(9401, "twittertype", "hashtag");
		Intent intent = Factory.getNavigationManager().getIntentForItem(9401);
		// The search term is passed with its hash sign.
		intent.putExtra("Content", "#fest");
		assertEquals(TwitterHashTagActivity.class.getName(), intent.getComponent().getClassName());
		ListFragment list = show(TwitterHashTagActivity.class, intent);
		// Both #fest tweets are found; "Lot B is full #fest", added last, is first, and the second
		// is checked by its start only.
		assertEquals(2, list.getListAdapter().getCount());
		assertEquals("Lot B is full #fest", list.getListAdapter().getItem(0));
		assertTrue(((String) list.getListAdapter().getItem(1)).startsWith("Gates open"));
	}
}
