/*
 * Checks the connectivity service for an active network that is currently connected.
 */
package com.caldelio.ibuildmart;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a working network connection.
 */
public class ConnectivityController {

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// With no active network the service gives null, so that case and a network still
		// connecting both answer false.
		return info != null && info.isConnected();
	}
}
