/*
 * Fills the inherited tweet list from a Twitter search for the given tag instead of the base
 * fragment's source.
 */
package com.zenvevia.amp.lib.sn.twitter;

import android.util.Log;

import java.util.List;

import twitter4j.Query;
import twitter4j.TwitterException;

/**
 * The tweets found for the item's hash tag (its Content).
 */
public class TwitterHashTagFragment extends TwitterFragment {

	@Override
	public List<twitter4j.Status> getResponse(String tag) {
		List<twitter4j.Status> tweets = null;
		try {
			// Only the tweets of the first result page are returned.
			tweets = getTwitter().search(new Query(tag)).getTweets();
		} catch (TwitterException e) {
			// On failure the error is logged and null is returned, since tweets keeps its initial
			// value.
			Log.e(TAG, "hash tag search failed", e);
		}
		return tweets;
	}
}
