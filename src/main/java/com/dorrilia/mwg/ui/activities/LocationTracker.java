/*
 * Keeps one tracker object that connects a shared Google API client to the fused location provider
 * and caches the locations it reports. The constructor builds the client and the request, then
 * starts an asynchronous connect. Once connected, onConnected asks for periodic updates, and
 * onLocationChanged stores each non-null fix in lastLocation. getLastLocation reads the provider's
 * last fix while connected, and otherwise returns the cached value while it reconnects. Suspension
 * and connection failures are only logged.
 */
package com.dorrilia.mwg.ui.activities;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.dorrilia.mwg.util.DebugLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class LocationTracker implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener {

	/**
	 * Created lazily by getInstance on its first call, and reused by every later call.
	 */
	private static LocationTracker instance;
	/**
	 * Static and built only once, so every tracker shares the same client, connection and
	 * registered callbacks.
	 */
	private static GoogleApiClient apiClient;
	private LocationRequest locationRequest;
	private Location lastLocation;
	private static Context appContext;

	public static LocationTracker getInstance(Context context) {
		if (instance == null) {
			instance = new LocationTracker(context);
		}
		return instance;
	}

	/**
	 * appContext must be set first, because both buildApiClient and the Play services check read
	 * it.
	 */
	public LocationTracker(Context context) {
		appContext = context;
		buildApiClient();
		if (locationRequest == null) {
			locationRequest = new LocationRequest();
			// Updates are asked for about every 10 000 ms (10 s), and never more often than every
			// 5 000 ms (5 s).
			locationRequest.setInterval(10000L);
			locationRequest.setFastestInterval(5000L);
			locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		}
		// Connecting is asynchronous: location updates are only requested later, in onConnected.
		apiClient.connect();
	}

	private boolean isPlayServicesAvailable() {
		int errCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext);
		// Every result code other than SUCCESS counts as unavailable.
		if (errCode == ConnectionResult.SUCCESS) {
			return true;
		}
		return false;
	}

	/**
	 * Builds the shared Google API client only once, registering this object
	 * for connection callbacks and connection failures.
	 */
	protected void buildApiClient() {
		if (apiClient == null) {
			apiClient = new GoogleApiClient.Builder(appContext)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(LocationServices.API).build();
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		DebugLog.logInfo(
				"mGoogleApiClient::onConnectionSuspended ::",
				"onConnectionSuspended()::" + cause);
		Log.d(getClass().getSimpleName(), "onConnectionSuspended()::" + cause);
	}

	@Override
	public void onLocationChanged(Location loc) {
		// Null reports are ignored, so the cache keeps the last non-null fix.
		if (loc != null) {
			lastLocation = loc;
		}
	}

	@Override
	public void onConnected(Bundle arg0) {

		try {
			// Checked again here, because the services can stop between connect() and this
			// callback; any exception is logged and not rethrown.
			if (isPlayServicesAvailable()) {
				LocationServices.FusedLocationApi.requestLocationUpdates(
						apiClient, locationRequest, this);
			} else {
				DebugLog.logInfo("Play services not running",
						"Play services not running");
			}

		} catch (Exception e) {
			Log.e("in onConnected()", "in onConnected()", e);
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.d(getClass().getSimpleName(), "onConnectionFailed()::"
				+ result.getErrorCode() + "::" + result.toString());
		DebugLog.logInfo(getClass().getSimpleName(),
				"onConnectionFailed()::" + result.getErrorCode() + "::"
						+ result.toString());
	}

	public void disconnect() {
		// Disconnects the shared static client, which every caller of getInstance uses.
		if (apiClient != null && apiClient.isConnected()) {
			apiClient.disconnect();
		}
	}

	/**
	 * Returns the last known location. When Play services are available and the
	 * client is connected, the location is read from the fused location provider
	 * and stored; otherwise the previously stored value is returned. Returns null
	 * on error.
	 * 
	 * @return Android Location object
	 */
	public Location getLastLocation() {
		Location location = null;

		try {
			if (isPlayServicesAvailable()) {

				// While connected, the provider's result replaces the cache even when it is null.
				if (apiClient.isConnected()) {
					location = LocationServices.FusedLocationApi
							.getLastLocation(apiClient);
				} else {
					// Connecting is asynchronous: until it is done, the stored value stays.
					apiClient.connect();
					location = lastLocation;
				}
				lastLocation = location;
			}

			// When Play services are unavailable, the cache is returned unchanged and no reconnect
			// is tried.
			return lastLocation;

		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),
					"Exception in getLastLocation()::", e);
			return null;
		}

	}
}
