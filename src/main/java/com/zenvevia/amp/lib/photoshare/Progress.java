package com.zenvevia.amp.lib.photoshare;

/**
 * Receives the progress of a ProgressInputStream.
 */
public interface Progress {

	/**
	 * @param totalBytesRead all bytes read from the stream so far
	 */
	void updateProgress(int totalBytesRead);

	/**
	 * Called once the end of the stream is reached.
	 */
	void done();
}
