/*
 * Callback for the content loader: progress as a count out of max, the end of loading, and error
 * reporting and querying.
 */
package com.zenvevia.amp.lib.sync;

/**
 * Receives the progress and the end of the content loading.
 */
public interface LoadingDelegate {

	void updateWebservice(int progress, int max);

	void finishedLoading();

	void handleError();

	boolean hadError();
}
