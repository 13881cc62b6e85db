package com.caldelio.ibuildmart;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;

import com.caldelio.ibuildmart.utilities.LogEvent;

/**
 * Headless fragment (tag "LocationFragment") that keeps the device location in the singleton
 * while its activity is resumed, through the GPS and network providers.
 */
public class LocationFragment extends Fragment implements LocationListener {
	private static final String TAG = "LocationFragment.java";
	private LocationManager mLocationManager;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Also runs on the return from the location settings, so a provider just turned on is used.
		getLocation();
	}

	@Override
	public void onPause() {
		super.onPause();
		mLocationManager.removeUpdates(this);
	}

	public boolean isNetworkProviderAndGPSBothDisabled() {
		return !mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Stores the last known fix of each enabled provider at once and asks the providers for
	 * updates; onLocationChanged stores each new fix.
	 */
	public void getLocation() {
		try {
			for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
				if (mLocationManager.isProviderEnabled(provider)) {
					Location location = mLocationManager.getLastKnownLocation(provider);
					if (location != null) {
						onLocationChanged(location);
					}
					mLocationManager.requestLocationUpdates(provider, 60000, 100, this);
				}
			}
		} catch (SecurityException e) {
			LogEvent.log(TAG, "No location permission: " + e.getMessage());
		}
	}

	/**
	 * Offers the system location settings when both providers are off.
	 */
	public void showLocationAlert() {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle("Location Disabled");
		alert.setMessage("Your GPS and Mobile Network Location both are disabled, please turn them on in the settings.");
		alert.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alert.create().show();
	}

	@Override
	public void onLocationChanged(Location location) {
		iBuildMartSingleton.INSTANCE.setLatitude(location.getLatitude());
		iBuildMartSingleton.INSTANCE.setLongitude(location.getLongitude());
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
}
