// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.LocationSource): a supplier of
// positions for the my-location layer.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {
	void activate(OnLocationChangedListener listener);

	void deactivate();

	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}
}
