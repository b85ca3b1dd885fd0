// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.MapsInitializer): nothing to
// load here, the in-memory map is always available.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

public final class MapsInitializer {
	private MapsInitializer() {
	}

	public static void initialize(Context context) throws GooglePlayServicesNotAvailableException {
	}
}
