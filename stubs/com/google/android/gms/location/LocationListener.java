// Stand-in for Google Play services location (com.google.android.gms.location.LocationListener): gets
// the fixes a LocationClient delivers.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
