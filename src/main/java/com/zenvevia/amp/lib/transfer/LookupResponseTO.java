/*
 * Carries Lookup rows that pair a latitude and longitude with an x and y pixel, written as the
 * columns [Latitude], [Longitude], [X] and [Y].
 */
package com.zenvevia.amp.lib.transfer;

/**
 * Rows of the Lookup table (map pixel for a coordinate).
 */
public class LookupResponseTO extends AbstractResponseTO<LookupResponseTO.LookupTO> {

	public static class LookupTO extends ObjectTO {
		private int id;
		private double latitude;
		private double longitude;
		private int x;
		private int y;
		private int revision;

		@Override
		public int getId() {
			return id;
		}

		@Override
		public int getRevision() {
			return revision;
		}
	}
}
