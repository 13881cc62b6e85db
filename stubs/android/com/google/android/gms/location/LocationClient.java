/*
 * Stand-in for Google Play services' LocationClient (the old fused location client), answered from
 * Android's own LocationManager. connect() reports onConnected(null) later on the main thread, as
 * the real client does once it is bound, or onConnectionFailed when the device has no location
 * service; disconnect() stops it (a pending connect is dropped). getLastLocation() gives the newest
 * last known location of the enabled providers (GPS, network, passive), or null when there is none
 * or the client is not connected.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;

public class LocationClient {

	private final LocationManager locationManager;
	private final ConnectionCallbacks connectionCallbacks;
	private final OnConnectionFailedListener connectionFailedListener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** Read by getLastLocation and isConnected from any thread. */
	private volatile boolean connected;

	private final Runnable connection = new Runnable() {
		@Override
		public void run() {
			if (locationManager == null) {
				connectionFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING, null));
				return;
			}
			connected = true;
			connectionCallbacks.onConnected(null);
		}
	};

	public LocationClient(Context context, ConnectionCallbacks connectionCallbacks,
			OnConnectionFailedListener connectionFailedListener) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.connectionCallbacks = connectionCallbacks;
		this.connectionFailedListener = connectionFailedListener;
	}

	public void connect() {
		if (!connected) {
			handler.removeCallbacks(connection);
			handler.post(connection);
		}
	}

	public void disconnect() {
		handler.removeCallbacks(connection);
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public Location getLastLocation() {
		if (!connected)
			return null;
		Location newest = null;
		for (String provider : locationManager.getProviders(true)) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime()))
				newest = location;
		}
		return newest;
	}
}
