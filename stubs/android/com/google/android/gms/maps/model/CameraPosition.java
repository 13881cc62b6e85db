/*
 * Stand-in for the Google Maps Android API's CameraPosition: where a GoogleMap's camera points and
 * at which zoom, as GoogleMap.getCameraPosition() reports it.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
