/*
 * Wraps a stream and reports the running byte count after each read or skip that moved forward,
 * then reports done once at the first end of stream. For example, reads of 100 and 50 bytes and
 * then -1 call updateProgress(100), updateProgress(150) and done().
 */
package com.zenvevia.amp.lib.photoshare;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes a stream through and tells a Progress how many bytes were read so far, and when the
 * end was reached.
 */
public class ProgressInputStream extends FilterInputStream {

	private final Progress progress;
	/**
	 * Running total, which includes skipped bytes.
	 */
	private int totalBytesRead;
	private boolean done;

	public ProgressInputStream(InputStream in, Progress progress) {
		super(in);
		this.progress = progress;
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		// A single byte counts as 1, and -1 marks the end.
		count(b == -1 ? -1 : 1);
		return b;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int n = super.read(buffer, offset, length);
		// n may be 0, which reports nothing, or -1, which reports the end.
		count(n);
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = super.skip(n);
		if (skipped > 0) {
			count((int) skipped);
		}
		return skipped;
	}

	@Override
	public boolean markSupported() {
		// Marking is refused because a reset would rewind the stream without rewinding the count.
		return false;
	}

	private void count(int n) {
		if (n == -1) {
			// done fires only once, even when the stream is read again after its end.
			if (!done) {
				done = true;
				progress.done();
			}
		} else if (n > 0) {
			totalBytesRead += n;
			progress.updateProgress(totalBytesRead);
		}
	}
}
