/*
 * Stand-in for the Google Maps Android API's GoogleMap (the map a SupportMapFragment shows). The map
 * is a renderer and is not rebuilt: this one keeps the map type, camera and markers it is given and
 * draws no tiles. Its view (the fragment's FrameLayout) lists each marker as a label that can be
 * tapped: a tap goes to the OnMarkerClickListener and, unless that consumes it, opens the marker's
 * info window, which is the InfoWindowAdapter's view (else the title and snippet) at the bottom of
 * the map. A tap on the info window goes to the OnInfoWindowClickListener.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnMarkerClickListener {
		/** Returns true when it has handled the tap, so no info window opens. */
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		/** The whole info window for the marker, or null to use getInfoContents. */
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final FrameLayout view;
	private final LinearLayout markerLabels;
	private int mapType = MAP_TYPE_NORMAL;
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0);
	private OnMarkerClickListener onMarkerClickListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private InfoWindowAdapter infoWindowAdapter;
	private Marker infoWindowMarker;
	private View infoWindow;

	GoogleMap(FrameLayout view) {
		this.view = view;
		markerLabels = new LinearLayout(view.getContext());
		markerLabels.setOrientation(LinearLayout.VERTICAL);
		view.addView(markerLabels);
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.applyTo(camera);
	}

	/** Moves the camera at once (nothing is drawn to animate), then reports the move finished. */
	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null)
			callback.onFinish();
	}

	public Marker addMarker(MarkerOptions options) {
		final Marker marker = new Marker(this, options);
		TextView label = new TextView(view.getContext());
		label.setText(options.getTitle());
		label.setTextColor(Color.WHITE);
		label.setBackgroundColor(Color.RED);
		label.setPadding(8, 4, 8, 4);
		label.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker))
					marker.showInfoWindow();
			}
		});
		markerLabels.addView(label);
		return marker;
	}

	/** Removes every marker and the open info window. */
	public void clear() {
		showInfoWindow(null);
		markerLabels.removeAllViews();
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	/**
	 * Not in the real API: how Marker.showInfoWindow reaches its map. Closes the open info window and
	 * opens the marker's, asking the adapter for its view again; a null marker only closes it.
	 */
	public void showInfoWindow(final Marker marker) {
		if (infoWindow != null)
			view.removeView(infoWindow);
		infoWindow = null;
		infoWindowMarker = marker;
		if (marker == null)
			return;
		View window = null;
		if (infoWindowAdapter != null) {
			window = infoWindowAdapter.getInfoWindow(marker);
			if (window == null)
				window = infoWindowAdapter.getInfoContents(marker);
		}
		if (window == null) {
			TextView text = new TextView(view.getContext());
			text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
			text.setBackgroundColor(Color.WHITE);
			text.setTextColor(Color.BLACK);
			window = text;
		}
		window.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onInfoWindowClickListener != null)
					onInfoWindowClickListener.onInfoWindowClick(marker);
			}
		});
		view.addView(window, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		infoWindow = window;
	}

	/** Not in the real API: the marker whose info window is open, or null. */
	public Marker getInfoWindowMarker() {
		return infoWindowMarker;
	}
}
