/*
 * Holds one key and value pair that names a service's data and the highest revision it holds, read
 * through getKey and getValue.
 */
package com.zenvevia.amp.lib.transfer;

/**
 * Latest revision of one service's data: {"Key":"noneventitems","Value":12}.
 */
public class MaxRevisionTO {
	private String key;
	private int value;

	public String getKey() {
		return key;
	}

	public int getValue() {
		return value;
	}
}
