/*
 * Stand-in for the Google Maps Android API's CameraUpdate, made by CameraUpdateFactory: a new target
 * and/or zoom for a GoogleMap's camera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	/** null keeps the camera's target. */
	private final LatLng target;
	/** NaN keeps the camera's zoom. */
	private final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	CameraPosition applyTo(CameraPosition camera) {
		return new CameraPosition(target != null ? target : camera.target, Float.isNaN(zoom) ? camera.zoom : zoom);
	}
}
