package com.zenvevia.amp.lib.sn.twitter;

/**
 * The reader of a tweet feed given as RSS.
 */
public class RssHandler implements TweetHandler {
}
