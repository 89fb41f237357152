/*
 * Tracks the device location through a Play services LocationClient and reports each fix to the
 * SDK. start checks that Play services is available, showing its error dialog in the given
 * activity if not, then builds a high-accuracy request and connects. onConnected subscribes with
 * that request, and each fix is stored and announced by a broadcast. A non-null activity marks
 * tracking as active for stop, pause and resume, while a non-null locationRequest makes repeated
 * start calls no-ops.
 */
package com.selretro.sdk.location;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.selretro.sdk.SelreTro;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

public class LocationTracker implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {

	/**
	 * Host for error dialogs and resolution activities; null whenever tracking is not active,
	 * which makes stop, pause and resume return early.
	 */
	private FragmentActivity activity;
	/**
	 * Set by a successful start and cleared by stop; pause keeps it so onConnected can reuse it
	 * after resume.
	 */
	private LocationRequest locationRequest;
	private LocationClient locationClient;
	/**
	 * Stays null until the first fix arrives.
	 */
	private Location lastLocation = null;
	private SelreTro selreTro;

	/**
	 * @param selreTro
	 *            The SelreTro instance used to broadcast location updates.
	 */
	public LocationTracker(Context context, SelreTro selreTro) {
		this.selreTro = selreTro;
		// The client is created but not connected until start; this object receives all its
		// connection callbacks.
		locationClient = new LocationClient(context, this, this);
	}

	/**
	 * Starts receiving regular location updates.
	 * 
	 * @param activity
	 *            The activity where the fragments to show error dialogs are
	 *            being shown.
	 */
	public synchronized void start(FragmentActivity activity) {
		if (locationRequest != null) {
			return;
		}
		this.activity = activity;
		if (!checkPlayServices()) {
			// Clearing activity keeps stop, pause and resume no-ops; locationRequest is still
			// null, so start can be tried again.
			this.activity = null;
			return;
		}
		locationRequest = LocationRequest.create();
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		// Intervals are in milliseconds: updates about every 5 s, and never handled faster than
		// once per second.
		locationRequest.setInterval(5000);
		locationRequest.setFastestInterval(1000);
		// Connection completes asynchronously; updates are requested only in onConnected.
		locationClient.connect();
	}

	public synchronized void stop() {
		if (activity == null) {
			return;
		}
		if (locationClient.isConnected()) {
			locationClient.removeLocationUpdates(this);
		}
		// Also cancels a connection still under way.
		locationClient.disconnect();
		activity = null;
		locationRequest = null;
	}

	/**
	 * Unlike stop, keeps activity and locationRequest, so resume can reconnect with the same
	 * request.
	 */
	public void pause() {
		if (activity == null) {
			return;
		}
		if (locationClient.isConnected()) {
			locationClient.removeLocationUpdates(this);
		}
		// Also cancels a connection still under way.
		locationClient.disconnect();
	}

	public void resume() {
		if (activity == null) {
			return;
		}
		locationClient.connect();
	}

	/**
	 * Request code passed with both the error dialog and the resolution activity.
	 */
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = SelreTro.GOOGLE_PLAY_CONNECTION_FAILURE_RESOLUTION_REQUEST;

	/**
	 * Needs activity set first; returns false for any result other than SUCCESS and shows a dialog
	 * only when Play services supplies one.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		if (resultCode == ConnectionResult.SUCCESS) {
			Log.d("Location Updates", "Google Play services is available.");
			return true;
		}
		Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
				CONNECTION_FAILURE_RESOLUTION_REQUEST);
		if (errorDialog != null) {
			ErrorDialogFragment errorFragment = new ErrorDialogFragment();
			errorFragment.setDialog(errorDialog);
			errorFragment.show(activity.getSupportFragmentManager(), "Location Updates");
		}
		return false;
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Runs after connect from start or resume, using the request built by start.
		locationClient.requestLocationUpdates(locationRequest, this);
	}

	@Override
	public void onDisconnected() {
	}

	private void broadcastLocationUpdated() {
		selreTro.getBroadcastManager().sendBroadcast(
				new Intent(SelreTro.LOCATION_UPDATED));
	}

	public Location getLastLocation() {
		return lastLocation;
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		/*
		 * Google Play services can resolve some errors it detects. If the error
		 * has a resolution, try sending an Intent to start a Google Play
		 * services activity that can resolve error.
		 */
		if (connectionResult.hasResolution()) {
			try {
				connectionResult.startResolutionForResult(activity,
						CONNECTION_FAILURE_RESOLUTION_REQUEST);
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		}
		// Tracking ends even when a resolution was started; start must be called again afterwards.
		stop();
	}

	@Override
	public void onLocationChanged(Location location) {
		lastLocation = location;
		// The broadcast carries no location; receivers read it with getLastLocation.
		broadcastLocationUpdated();
	}

	/**
	 * Wraps a dialog built elsewhere so the fragment manager shows it through onCreateDialog.
	 */
	public static class ErrorDialogFragment extends DialogFragment {
		private Dialog dialog = null;

		public void setDialog(Dialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return dialog;
		}
	}
}
