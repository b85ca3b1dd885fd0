/*
 * Carries one device position reading: the accuracy, the device id, the latitude and longitude,
 * and the provider that produced it, all set once by the constructor.
 */
package com.zenvevia.amp.lib.locations;

/**
 * A device position as posted to the location service (sent as JSON with upper camel case names).
 */
public class LocationTO {
	private float accuracy;
	private String deviceId;
	private double latitude;
	private double longitude;
	private String provider;

	/**
	 * No getters or setters exist, so the fields can only be read from outside by reflection.
	 */
	public LocationTO(float accuracy, String deviceId, double latitude, double longitude, String provider) {
		this.accuracy = accuracy;
		this.deviceId = deviceId;
		this.latitude = latitude;
		this.longitude = longitude;
		this.provider = provider;
	}
}
