/*
 * Carries Location rows: a named point with latitude and longitude, tied to an item through
 * itemId, stored as REAL columns.
 */
package com.zenvevia.amp.lib.transfer;

/**
 * Rows of the Location table.
 */
public class LocationResponseTO extends AbstractResponseTO<LocationResponseTO.LocationTO> {

	public static class LocationTO extends ObjectTO {
		private int id;
		private int itemId;
		private String name;
		private double latitude;
		private double longitude;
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
