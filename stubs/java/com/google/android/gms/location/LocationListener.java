/*
 * Stand-in for the old Play Services location API (not served anywhere).
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
