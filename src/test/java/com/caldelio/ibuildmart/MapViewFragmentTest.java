/*
 * Tests the results map without a backend: MapViewFragment is added to a bare FragmentActivity,
 * the singleton's no-listings list is filled, and setMarkers is called as the results screen
 * would. Rendered texts are found by walking the view tree and tapped through their nearest
 * clickable ancestor. Tapping a marker's title and then its location text starts ProjectActivity,
 * and the no-listings link follows setMarkers' boolean flag.
 */
package com.caldelio.ibuildmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldelio.ibuildmart.models.ProjectBasicInfo;
import com.caldelio.rudra.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The results map: located projects become markers whose info window opens the project, and the
 * way to NoListingsActivity is offered only when some projects have no location.
 */
@RunWith(RobolectricTestRunner.class)
public class MapViewFragmentTest {

	/**
	 * Latitude and longitude are passed as text, and "null" text marks a missing coordinate, as
	 * for projects 2 and 3.
	 */
	private static ProjectBasicInfo project(String id, String lat, String lng) {
		return new ProjectBasicInfo(id, "Project " + id, "http://localhost:1/img/" + id + "/thumb.jpg?1", "Residential",
				"Pune", "Baner", lat, lng, "null", 0.0);
	}

	/**
	 * Depth-first search of the view tree for the first TextView whose text matches exactly;
	 * returns null when none does.
	 */
	static TextView findText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return (TextView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** A tap inside a view goes to the nearest ancestor that handles clicks. */
	private static void tap(View view) {
		// Climbs parents until one is clickable, so the view passed in must have a clickable
		// ancestor.
		while (!view.isClickable())
			view = (View) view.getParent();
		view.performClick();
	}

	private MapViewFragment showMap(FragmentActivity activity) {
		MapViewFragment fragment = new MapViewFragment();
		// commitNow runs the transaction at once, so getView is usable right after.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		return fragment;
	}

	@Test
	public void locatedProjectsBecomeMarkersAndUnlocatedOnesAreOffered() {
		FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
		MapViewFragment fragment = showMap(activity);
		iBuildMartSingleton.INSTANCE.setNoListings(new ArrayList<ProjectBasicInfo>(Arrays.asList(project("3", "null", "null"))));
		// As SearchResultActivity calls it: the located projects and whether others exist. Project 2
		// has only one coordinate and cannot be placed.
		fragment.setMarkers(new ArrayList<ProjectBasicInfo>(Arrays.asList(project("1", "18.55", "73.78"),
				project("2", "null", "73.7"))), true);
		View view = fragment.getView();
		// A project that cannot be placed gets no marker, so its name appears nowhere in the view.
		assertNull(findText(view, "Project 2"));

		tap(findText(view, "Project 1"));
		// The location text joins the city and area with a comma.
		tap(findText(view, "Pune, Baner"));
		Intent project = shadowOf(activity).getNextStartedActivity();
		assertEquals(ProjectActivity.class.getName(), project.getComponent().getClassName());
		assertEquals("1", project.getStringExtra("ProjectId"));

		View noListings = view.findViewById(R.id.txt_no_listings);
		assertEquals(View.VISIBLE, noListings.getVisibility());
		noListings.performClick();
		assertEquals(NoListingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// With false the link is hidden, even though the singleton still lists project 3.
		fragment.setMarkers(new ArrayList<ProjectBasicInfo>(Arrays.asList(project("1", "18.55", "73.78"))), false);
		assertEquals(View.GONE, noListings.getVisibility());
	}
}
