/*
 * Read-only result holding a success flag, an error message and an int payload, which stay false,
 * null and 0 unless filled from outside.
 */
package com.zenvevia.amp.lib.ff;

/**
 * The answer to a session start or end; on a start, Data is the new PIN.
 */
public class FriendSessionTO {
	private boolean success;
	private String errorMessage;
	private int data;

	public boolean getSuccess() {
		return success;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public int getData() {
		return data;
	}
}
