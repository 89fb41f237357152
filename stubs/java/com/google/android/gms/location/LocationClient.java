/*
 * Stand-in for the old Play Services location API (not served anywhere): hands each request
 * on to the device's own android.location.LocationManager. Callbacks arrive on the main thread.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.HashMap;
import java.util.Map;

public class LocationClient implements GooglePlayServicesClient {
	private final Context context;
	private final ConnectionCallbacks callbacks;
	private final OnConnectionFailedListener failedListener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();
	private boolean connected;

	public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		this.context = context.getApplicationContext();
		this.callbacks = callbacks;
		this.failedListener = failedListener;
	}

	public void connect() {
		final int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (result == ConnectionResult.SUCCESS) {
					connected = true;
					callbacks.onConnected(null);
				} else {
					failedListener.onConnectionFailed(new ConnectionResult(result));
				}
			}
		});
	}

	public void disconnect() {
		// Like the real client, this cancels a connect still under way.
		handler.removeCallbacksAndMessages(null);
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		LocationManager lm = locationManager();
		removeLocationUpdates(listener);
		android.location.LocationListener forward = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		listeners.put(listener, forward);
		for (String provider : lm.getAllProviders()) {
			// High accuracy takes every provider; other priorities leave GPS out.
			if (!LocationManager.PASSIVE_PROVIDER.equals(provider) && (request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
					|| !LocationManager.GPS_PROVIDER.equals(provider))) {
				// Updates are delivered on the main looper whatever thread calls this, unlike Play
				// Services' LocationClient, which delivers them on the calling thread's looper and
				// throws IllegalStateException if that thread has none.
				lm.requestLocationUpdates(provider, request.interval, 0, forward, Looper.getMainLooper());
			}
		}
	}

	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener forward = listeners.remove(listener);
		if (forward != null) {
			locationManager().removeUpdates(forward);
		}
	}

	private LocationManager locationManager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}
}
