// Stand-in for Google Play services location (com.google.android.gms.location.LocationRequest): how
// often and how long a LocationClient should deliver fixes.
package com.google.android.gms.location;

public final class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	private long interval = 3600000L;
	private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
	private long expirationDuration = Long.MAX_VALUE;

	private LocationRequest() {
	}

	public static LocationRequest create() {
		return new LocationRequest();
	}

	/**
	 * Negative values are kept, whereas Play services reject them with IllegalArgumentException.
	 */
	public LocationRequest setInterval(long millis) {
		this.interval = millis;
		return this;
	}

	public long getInterval() {
		return interval;
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public int getPriority() {
		return priority;
	}

	public LocationRequest setExpirationDuration(long millis) {
		this.expirationDuration = millis;
		return this;
	}

	public long getExpirationDuration() {
		return expirationDuration;
	}
}
