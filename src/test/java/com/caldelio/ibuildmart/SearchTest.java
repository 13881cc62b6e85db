/*
 * Exercises location search under Robolectric. It covers nearby search from a simulated device fix
 * with a chosen distance, and the toast and alerts shown when there is no fix or no provider. It
 * also covers a custom search, with the city and area picked in SelectCityOrAreaActivity and form
 * values set on seek bars. The results screen is checked as list and map, including one recreation
 * while loading fails. Helpers set the shadow LocationManager's fix and providers and read project
 * or city names out of list adapters. The other test classes reuse deviceAtPune and listed.
 */
package com.caldelio.ibuildmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.caldelio.ibuildmart.models.ProjectBasicInfo;
import com.caldelio.ibuildmart.utilities.RangeSeekBar;
import com.caldelio.rudra.R;
import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J16-J18: search by location (nearby and custom, with the city and area picker), results as list and map. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends TestBackend {

	/** Home's "Search by location" tile. */
	private static SearchByLocationActivity openSearch(MainActivity main) throws Exception {
		main.findViewById(R.id.img_search_by_location).performClick();
		return App.follow(main);
	}

	private static LocationManager locationManager() {
		return (LocationManager) iBuildMartSingleton.INSTANCE.getSystemService(Context.LOCATION_SERVICE);
	}

	/** The device reports a fix near Pune's centre. */
	static void deviceAtPune() {
		// Stamps the fix with the current time, then idles the main looper after simulating it.
		// Listeners registered by an open activity thus receive the fix before the next step.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(18.5204303);
		here.setLongitude(73.8567);
		here.setTime(System.currentTimeMillis());
		shadowOf(locationManager()).simulateLocation(here);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void locationProviders(boolean on) {
		// Switches the GPS and network providers together, so neither is left on as the other
		// changes.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
	}

	/** The names in the results list, once the results have arrived. */
	static List<String> listed(ListView list) throws Exception {
		// Waits only for the adapter, not for rows, so an empty result gives an empty list. Items
		// are read through the adapter as ProjectBasicInfo, in adapter order.
		App.waitFor(() -> list.getAdapter() != null);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((ProjectBasicInfo) list.getAdapter().getItem(i)).getProjectName());
		return names;
	}

	private static AlertDialog latestAlert() throws Exception {
		// Waits until any alert has been shown and returns the latest one.
		App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void nearbySearchListsTheLocatedProjectsWithinTheChosenDistanceNearestFirst() throws Exception {
		MainActivity main = App.logIn("asha@example.com", "secret1");
		deviceAtPune();
		SearchByLocationActivity search = openSearch(main);
		search.findViewById(R.id.txt_nearby_search).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		((SeekBar) App.shown(search, R.id.seekbar_distance)).setProgress(5);
		assertEquals("10 Kms.", ((TextView) App.shown(search, R.id.label_distance_val)).getText().toString());
		App.shown(search, R.id.txt_search_nearby).performClick();
		SearchResultActivity results = App.follow(search);
		assertEquals("10", results.getIntent().getStringExtra("distance"));

		// Aundh Heights is 6.7 km away, Green Acres 8.5; Tech Park One (14.7 km) and Riverside Villas (no location) are not
		assertEquals(List.of("Aundh Heights", "Green Acres"), listed((ListView) results.findViewById(R.id.builder_listView)));
	}

	@Test
	public void resultsTurnedWhileLoadingKeepOneListAndMapAndAlertOnce() throws Exception {
		MainActivity main = App.logIn("asha@example.com", "secret1");
		deviceAtPune();
		SearchByLocationActivity search = openSearch(main);
		search.findViewById(R.id.txt_nearby_search).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		App.shown(search, R.id.txt_search_nearby).performClick();
		// The server goes down after the search click but before the results activity is built
		// from the started intent. Calling create and then recreate mimics a screen turn while the
		// load fails, and only one low-connection alert may result across both instances.
		server.setDown(true);
		SearchResultActivity results = Robolectric.buildActivity(SearchResultActivity.class,
				shadowOf(search).getNextStartedActivity()).create().recreate().get(); // turned while the results fail to load
		assertEquals(1, BuildersTest.alertsSaying(main.getString(R.string.low_connection_msg)));

		server.setDown(false);
		// Try Again with the server back lists three projects. Tech Park One is included because
		// the distance seek bar was left untouched, unlike the 10 km search above. Exactly one
		// list fragment and one map fragment must exist after the recreation.
		App.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE); // Try Again
		assertEquals(List.of("Aundh Heights", "Green Acres", "Tech Park One"), listed((ListView) results.findViewById(R.id.builder_listView)));
		assertEquals(1, BuildersTest.fragments(results, ChronologicalFragment.class));
		assertEquals(1, BuildersTest.fragments(results, MapViewFragment.class));
	}

	@Test
	public void withoutAFixTheSearchWaitsAsksToTurnLocationOnOrOffersTheStoredFix() throws Exception {
		SearchByLocationActivity search = openSearch(App.guest());
		search.findViewById(R.id.txt_nearby_search).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View searchButton = App.shown(search, R.id.txt_search_nearby);

		// The guest has no fix yet, so a wait toast is shown and no activity starts.
		searchButton.performClick(); // GPS on, no fix yet
		assertEquals("Please wait, the app is retrieving your location...", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(search).getNextStartedActivity());

		// With both providers off, the "Location Disabled" alert's positive button opens the
		// system location settings.
		locationProviders(false);
		searchButton.performClick();
		AlertDialog alert = latestAlert();
		assertEquals("Location Disabled", shadowOf(alert).getTitle().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(search).getNextStartedActivity().getAction());

		// A fix is stored while the providers are on, and then the providers go off. The
		// "Warning!" alert offers that stored fix, and accepting it starts the results with
		// distance "25".
		locationProviders(true);
		deviceAtPune();
		locationProviders(false);
		searchButton.performClick();
		alert = latestAlert();
		assertEquals("Warning!", shadowOf(alert).getTitle().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent results = shadowOf(search).getNextStartedActivity();
		assertEquals(SearchResultActivity.class.getName(), results.getComponent().getClassName());
		assertEquals("25", results.getStringExtra("distance"));
	}

	/** Picks the row with this text in SelectCityOrAreaActivity's list. */
	private static void pick(SelectCityOrAreaActivity picker, String name, String... rows) throws Exception {
		// The list must show exactly the given rows in order before the click, so indexOf cannot
		// return -1 here. The click passes a null view and id 0.
		ListView list = (ListView) picker.findViewById(R.id.builder_listView);
		App.waitFor(() -> list.getAdapter() != null);
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			shown.add(((com.caldelio.ibuildmart.models.CityOrArea) list.getAdapter().getItem(i)).getCityOrAreaName());
		assertEquals(List.of(rows), shown);
		list.performItemClick(null, shown.indexOf(name), 0);
	}

	@Test
	public void customSearchSendsTheChosenValuesCityAndAreaAndShowsTheResultsAsListAndMap() throws Exception {
		SearchByLocationActivity search = openSearch(App.logIn("ravi@example.com", "secret2"));
		// the custom search is the first page: nothing has 4 bedrooms in 1000 to 1500 sq ft, an empty list and no alert
		App.shown(search, R.id.txt_search_custom).performClick();
		SearchResultActivity none = App.follow(search);
		assertEquals(List.of(), listed((ListView) none.findViewById(R.id.builder_listView)));
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		// the city, then its area
		App.shown(search, R.id.label_search_for_city_or_area).performClick();
		SelectCityOrAreaActivity cities = App.follow(search);
		pick(cities, "Pune", "Bengaluru", "Mumbai", "Pune");
		SelectCityOrAreaActivity areas = App.follow(cities);
		// Picking a city finishes the city picker and opens the area picker. Choosing Baner and
		// pressing up returns to the search form, which then shows "Pune, Baner".
		assertTrue(cities.isFinishing());
		pick(areas, "Baner", "Aundh", "Baner", "Hinjewadi", "Kharadi");
		areas.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		search = App.follow(areas);
		assertEquals("Pune, Baner", ((TextView) App.shown(search, R.id.txt_search_for_city_or_area)).getText().toString());

		((SeekBar) App.shown(search, R.id.seekbar_number_of_bedrooms)).setProgress(3);
		App.shown(search, R.id.txt_search_custom).performClick();
		SearchResultActivity results = App.follow(search);
		assertEquals(List.of("Green Acres"), listed((ListView) results.findViewById(R.id.builder_listView)));

		// again for any area of Pune, up to the largest homes: Riverside Villas has no location
		App.shown(search, R.id.label_search_for_city_or_area).performClick();
		cities = App.follow(search);
		pick(cities, "Pune", "Bengaluru", "Mumbai", "Pune");
		SelectCityOrAreaActivity anyArea = App.follow(cities);
		App.waitFor(() -> ((ListView) anyArea.findViewById(R.id.builder_listView)).getAdapter() != null);
		// Backing out of the area list leaves the city alone as the place filter.
		anyArea.onBackPressed(); // no area picked: any area
		// Setting the second range bar's maximum to 2500 lets Riverside Villas join Green Acres in
		// the results.
		rangeBar(search, 1).setSelectedMaxValue(2500); // super area: no maximum
		App.shown(search, R.id.txt_search_custom).performClick();
		results = App.follow(search);
		assertEquals(List.of("Green Acres", "Riverside Villas"), listed((ListView) results.findViewById(R.id.builder_listView)));

		// the map shows the located one, the other is offered in the no-listings screen; the map type menu
		assertFalse(results.miMapType.isVisible());
		results.findViewById(R.id.img_map).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(results.miMapType.isVisible());
		MapViewFragment map = (MapViewFragment) results.getSupportFragmentManager().findFragmentById(R.id.fl_map_view);
		results.onOptionsItemSelected(results.miSatellite);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMap().getMapType());
		results.onOptionsItemSelected(results.miHybrid);
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMap().getMapType());
		TextView noListings = (TextView) results.findViewById(R.id.txt_no_listings);
		// Only one of the two results is placed on the map, so the link counts 1 and leads to
		// Riverside Villas.
		assertEquals("1 project(s) not on the map: tap to see them", noListings.getText().toString());
		noListings.performClick();
		NoListingsActivity unlocated = App.follow(results);
		assertEquals(List.of("Riverside Villas"), listed((ListView) unlocated.findViewById(R.id.listView)));
	}

	/** The n-th range bar of the custom search form (0: rate, 1: super area). */
	@SuppressWarnings("unchecked")
	private static RangeSeekBar<Integer> rangeBar(SearchByLocationActivity search, int n) {
		ViewGroup form = App.shown(search, R.id.rl_custom_search);
		// Counts n down only on RangeSeekBar children, because the && skips the decrement for any
		// other view. For n = 1, the first bar takes n from 1 to 0 without matching and the second
		// bar matches at 0. Returns null when the form holds fewer than n + 1 bars.
		for (int i = 0; i < form.getChildCount(); i++)
			if (form.getChildAt(i) instanceof RangeSeekBar && n-- == 0)
				return (RangeSeekBar<Integer>) form.getChildAt(i);
		return null;
	}
}
