/*
 * Converts metres to miles by division; for example, 3218.688 metres gives 2.0 miles.
 */
package com.zenvevia.amp.lib;

/**
 * Distance units.
 */
public class DistanceConverter {

	public static final double METERS_PER_MILE = 1609.344;

	public static double toMiles(double meters) {
		return meters / METERS_PER_MILE;
	}
}
