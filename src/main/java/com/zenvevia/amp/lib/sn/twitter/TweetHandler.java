package com.zenvevia.amp.lib.sn.twitter;

/**
 * Marks a reader of a tweet feed.
 */
public interface TweetHandler {
}
