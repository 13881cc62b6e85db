/*
 * Robolectric tests drive the builder grid and the top rated projects list through the app's own
 * screens, against the stub server that TestBackend runs. Each test logs in or enters as a guest
 * through App, taps a Home tile and follows the started activity, then checks lists, started
 * intents and the map fragment. Three shared helpers support this: row binds a fresh list row,
 * fragments counts the fragments of one type, and alertsSaying counts the alerts that carry one
 * message. The first test turns the server off with server.setDown(true) and turns it back on
 * before its second half.
 */
package com.caldelio.ibuildmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldelio.ibuildmart.models.Builder;
import com.caldelio.rudra.R;
import com.google.android.gms.maps.GoogleMap;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** J19 search by builder and J20 top rated projects: BuilderActivity's list and map. */
@RunWith(RobolectricTestRunner.class)
public class BuildersTest extends TestBackend {

	/** The row of the list's adapter as it shows. */
	static View row(ListView list, int position) {
		// Passing null as the convertView makes the adapter inflate a new row, so the result never
		// depends on a view the ListView recycled, and the row is not attached to the list.
		return list.getAdapter().getView(position, null, list);
	}

	/** How many of the activity's fragments are of this type. */
	static int fragments(FragmentActivity activity, Class<?> type) {
		// isInstance also counts subclasses of the given type.
		int n = 0;
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			n += type.isInstance(f) ? 1 : 0;
		return n;
	}

	/** How many alerts with this message have been shown, once the last background call has ended. */
	static int alertsSaying(String message) throws Exception {
		// Counting waits until the newest dialog is an AlertDialog with this message, so it never
		// runs before the first such alert has appeared.
		App.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& message.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
		// The pause and the idle of the main looper let a late background call finish and show its
		// alert, so a second, duplicate alert is counted too.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		int n = 0;
		// The loop goes over every dialog shown so far, not just the latest one, and
		// String.valueOf turns a null message into "null" rather than throwing.
		for (Dialog d : ShadowDialog.getShownDialogs())
			n += d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())) ? 1 : 0;
		return n;
	}

	@Test
	public void turnedWhileLoadingTheGridAlertsOnceAndTheListKeepsOnePairOfPanes() throws Exception {
		MainActivity main = App.logIn("asha@example.com", "secret1");
		// With the server down, the grid's load fails and shows the low connection alert.
		server.setDown(true);
		main.findViewById(R.id.img_search_by_builder).performClick();
		// recreate destroys the first instance while its load is still pending and builds a new
		// one from its saved state, as turning the screen does.
		Robolectric.buildActivity(SearchByBuilderActivity.class, shadowOf(main).getNextStartedActivity()).create().recreate();
		assertEquals(1, alertsSaying(main.getString(R.string.low_connection_msg))); // by the turned screen only
		server.setDown(false);

		main.findViewById(R.id.img_top_rated_projects).performClick();
		// After the turn, the list must still hold seven rows and exactly one fragment of each
		// pane type, so the restored fragments must not be added a second time.
		BuilderActivity top = Robolectric.buildActivity(BuilderActivity.class, shadowOf(main).getNextStartedActivity()).create().recreate().get();
		assertEquals(7, SearchTest.listed((ListView) top.findViewById(R.id.builder_listView)).size());
		assertEquals(1, fragments(top, ChronologicalFragment.class));
		assertEquals(1, fragments(top, MapViewFragment.class));
	}

	/** Taps the builder's tile in the grid. */
	private static BuilderActivity openBuilder(SearchByBuilderActivity grid, int position) throws Exception {
		GridView tiles = (GridView) grid.findViewById(R.id.gridView);
		// The tile is bound fresh from the adapter, and the click goes to its hexagon view, which
		// carries the tap handler.
		tiles.getAdapter().getView(position, null, tiles).findViewById(R.id.hexagon).performClick();
		return App.follow(grid);
	}

	@Test
	public void builderGridOpensEachBuildersProjectsOrItsStickyNote() throws Exception {
		MainActivity main = App.logIn("asha@example.com", "secret1");
		main.findViewById(R.id.img_search_by_builder).performClick();
		SearchByBuilderActivity grid = App.follow(main);
		GridView tiles = (GridView) grid.findViewById(R.id.gridView);
		// The grid fills asynchronously, so the test polls until the adapter exists and holds all
		// five builders.
		App.waitFor(() -> tiles.getAdapter() != null && tiles.getAdapter().getCount() == 5);
		assertEquals("Green Valley Builders", ((Builder) tiles.getAdapter().getItem(0)).getBuilderDisplayName());

		BuilderActivity builder = openBuilder(grid, 0);
		assertEquals("Green Valley Builders", builder.getSupportActionBar().getTitle());
		ListView list = (ListView) builder.findViewById(R.id.builder_listView);
		assertEquals(List.of("Green Acres", "Aundh Heights"), SearchTest.listed(list));
		// Tapping a row's project image starts ProjectActivity, and the project's id travels as
		// the string extra "ProjectId".
		row(list, 0).findViewById(R.id.img_project).performClick();
		Intent project = shadowOf(builder).getNextStartedActivity();
		assertEquals(ProjectActivity.class.getName(), project.getComponent().getClassName());
		assertEquals("1", project.getStringExtra("ProjectId"));

		// Nova Estates has no projects yet
		BuilderActivity nova = openBuilder(grid, 4);
		App.waitFor(() -> nova.findViewById(R.id.place_holder_layout).getVisibility() == View.VISIBLE);
		assertEquals("No projects yet", ((TextView) nova.findViewById(R.id.place_holder_header)).getText().toString());

		// Up leads to the grid's parent, the main screen (Robolectric records no navigateUpTo)
		assertEquals(MainActivity.class.getName(), grid.getSupportParentActivityIntent().getComponent().getClassName());
	}

	@Test
	public void topRatedProjectsListBestFirstWithTheirVideoAndShowOnTheMap() throws Exception {
		MainActivity main = App.guest();
		main.findViewById(R.id.img_top_rated_projects).performClick();
		BuilderActivity top = App.follow(main);
		assertEquals(main.getString(R.string.title_top_rated_projects), top.getSupportActionBar().getTitle());
		ListView list = (ListView) top.findViewById(R.id.builder_listView);
		// unrated projects are left out
		assertEquals(List.of("Lake View", "Green Acres", "Skyline Towers", "Tech Park One", "Aundh Heights", "Skyline Gardens",
				"Metro Plaza"), SearchTest.listed(list));
		// The first row's promo icon starts VideoActivity with that project's video id in
		// "videoId".
		row(list, 0).findViewById(R.id.img_watch_promo_ad).performClick();
		Intent video = shadowOf(top).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("M7lc1UVf-VE", video.getStringExtra("videoId"));

		top.findViewById(R.id.img_geographical).performClick();
		// Idling runs the pending fragment transaction, so the map fragment can be found right
		// after the tab is tapped.
		shadowOf(Looper.getMainLooper()).idle();
		MapViewFragment map = (MapViewFragment) top.getSupportFragmentManager().findFragmentById(R.id.geographical_view);
		assertNotNull(MapViewFragmentTest.findText(map.getView(), "Metro Plaza"));
		// The no-listings text stays hidden because the map has projects to show.
		assertEquals(View.GONE, map.getView().findViewById(R.id.txt_no_listings).getVisibility());
		// The satellite options item is sent to the activity, which switches the map fragment's
		// map type.
		top.onOptionsItemSelected(new RoboMenuItem(R.id.satellite));
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMap().getMapType());
	}
}
