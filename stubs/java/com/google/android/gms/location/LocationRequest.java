/*
 * Stand-in for the old Play Services location API (not served anywhere): what LocationClient
 * asks of the device's LocationManager.
 */
package com.google.android.gms.location;

public final class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	int priority = PRIORITY_BALANCED_POWER_ACCURACY;
	long interval = 3600000;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public LocationRequest setInterval(long millis) {
		this.interval = millis;
		return this;
	}

	/** The device's LocationManager has no fastest interval to hand this on to. */
	public LocationRequest setFastestInterval(long millis) {
		return this;
	}
}
