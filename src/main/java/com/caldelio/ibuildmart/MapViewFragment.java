package com.caldelio.ibuildmart;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldelio.ibuildmart.models.ProjectBasicInfo;
import com.caldelio.ibuildmart.utilities.StorageOperations;
import com.caldelio.rudra.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Map of the located projects: one marker each, whose info window shows the thumbnail and opens
 * the project when tapped. When some projects have no location, a bar above the map opens
 * NoListingsActivity with them. The hosts may call setMarkers and setMapType before the map
 * exists, so both are kept and applied once the view is created.
 */
public class MapViewFragment extends SupportMapFragment implements GoogleMap.InfoWindowAdapter,
		GoogleMap.OnInfoWindowClickListener {

	private ArrayList<ProjectBasicInfo> projects;
	private boolean hasNoListings;
	private int mapType = GoogleMap.MAP_TYPE_NORMAL;
	private HashMap<Marker, ProjectBasicInfo> markerProjects = new HashMap<Marker, ProjectBasicInfo>();
	private TextView txtNoListings;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_map_view, container, false);
		((ViewGroup) view.findViewById(R.id.map_container)).addView(super.onCreateView(inflater, container, savedInstanceState));
		txtNoListings = (TextView) view.findViewById(R.id.txt_no_listings);
		txtNoListings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// NoListingsActivity lists iBuildMartSingleton.getNoListings(), set by the host.
				startActivity(new Intent(getActivity(), NoListingsActivity.class));
			}
		});
		getMap().setInfoWindowAdapter(this);
		getMap().setOnInfoWindowClickListener(this);
		getMap().setMapType(mapType);
		if (projects != null) {
			showMarkers();
		}
		return view;
	}

	public void setMapType(iBuildMartSingleton.ViewType type) {
		switch (type) {
		case SATELLITE:
			mapType = GoogleMap.MAP_TYPE_SATELLITE;
			break;
		case HYBRID:
			mapType = GoogleMap.MAP_TYPE_HYBRID;
			break;
		default:
			mapType = GoogleMap.MAP_TYPE_NORMAL;
			break;
		}
		if (getMap() != null) {
			getMap().setMapType(mapType);
		}
	}

	/**
	 * @param list the projects that have a location
	 * @param hasNoListings whether some projects have none (they are in getNoListings())
	 */
	public void setMarkers(ArrayList<ProjectBasicInfo> list, boolean hasNoListings) {
		projects = list;
		this.hasNoListings = hasNoListings;
		if (getMap() != null) {
			showMarkers();
		}
	}

	private void showMarkers() {
		GoogleMap map = getMap();
		map.clear();
		markerProjects.clear();
		for (ProjectBasicInfo info : projects) {
			LatLng position;
			try {
				position = new LatLng(Double.parseDouble(info.getLatitude()), Double.parseDouble(info.getLongitude()));
			} catch (NumberFormatException e) {
				// Only one coordinate is known (e.g. "null"), so the project cannot be placed.
				continue;
			}
			Marker marker = map.addMarker(new MarkerOptions().position(position).title(info.getProjectName())
					.snippet(info.getProjectCity() + ", " + info.getProjectArea()));
			// The camera starts on the first project.
			if (markerProjects.isEmpty()) {
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 10));
			}
			markerProjects.put(marker, info);
		}
		if (hasNoListings) {
			txtNoListings.setText(getString(R.string.text_no_listings, iBuildMartSingleton.INSTANCE.getNoListings().size()));
			txtNoListings.setVisibility(View.VISIBLE);
		} else {
			txtNoListings.setVisibility(View.GONE);
		}
	}

	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}

	/**
	 * The project's thumbnail, name and place. A thumbnail not cached yet is downloaded with
	 * ThumbnailsDownloadTask, which shows the info window again once it is saved.
	 */
	@Override
	public View getInfoContents(Marker marker) {
		ProjectBasicInfo info = markerProjects.get(marker);
		View view = getActivity().getLayoutInflater().inflate(R.layout.info_window_project, null);
		((TextView) view.findViewById(R.id.txt_project_name)).setText(info.getProjectName());
		((TextView) view.findViewById(R.id.txt_project_area)).setText(info.getProjectCity() + ", " + info.getProjectArea());
		ImageView imgProject = (ImageView) view.findViewById(R.id.img_project);
		try {
			// The same cache name as ChronologicalFragment's: <parent>_<name>_v<version>.<ext>
			String[] arr = info.getThumbUrl().split("/");
			String imageNameWithVersion = arr[arr.length - 1];
			int index = imageNameWithVersion.lastIndexOf("?");
			String[] nameParts = imageNameWithVersion.substring(0, index).split("\\.");
			String imageName = arr[arr.length - 2] + "_" + nameParts[0] + "_v" + imageNameWithVersion.substring(index + 1) + "." + nameParts[1];
			if (StorageOperations.isProjectImageAvailable(iBuildMartSingleton.INSTANCE, info.getProjectId(), "Thumb", imageName)) {
				imgProject.setImageBitmap(StorageOperations.getBitmapFromProjectImages(iBuildMartSingleton.INSTANCE,
						info.getProjectId(), "Thumb", imageName, iBuildMartSingleton.SCREEN_WIDTH, iBuildMartSingleton.SCREEN_HEIGHT));
			} else {
				new ThumbnailsDownloadTask(info.getProjectId(), "Thumb", imageName, marker).execute(info.getThumbUrl());
			}
		} catch (RuntimeException e) {
			// A thumb URL of another shape leaves the placeholder.
		}
		return view;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		ProjectBasicInfo info = markerProjects.get(marker);
		Intent intent = new Intent(getActivity(), ProjectActivity.class);
		intent.putExtra("title", info.getProjectName());
		intent.putExtra("ProjectId", info.getProjectId());
		startActivity(intent);
	}
}
