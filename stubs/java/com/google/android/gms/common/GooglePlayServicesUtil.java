/*
 * Stand-in for the old Play Services location API (not served anywhere): availability is
 * answered from the device's own LocationManager, which does the work in LocationClient.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;

public final class GooglePlayServicesUtil {
	private GooglePlayServicesUtil() {
	}

	/** SUCCESS when the device has a location provider, SERVICE_MISSING otherwise. */
	public static int isGooglePlayServicesAvailable(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm != null && !lm.getAllProviders().isEmpty() ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		if (errorCode == ConnectionResult.SUCCESS) {
			return null;
		}
		return new AlertDialog.Builder(activity).setMessage("Location is not available on this device").create();
	}
}
