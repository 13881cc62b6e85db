package com.caldelio.ibuildmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** J19 search by builder and J20 top rated projects: BuilderActivity's list and map. */
@RunWith(RobolectricTestRunner.class)
public class BuildersTest extends TestBackend {

	/** The row of the list's adapter as it shows. */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** Taps the builder's tile in the grid. */
	private static BuilderActivity openBuilder(SearchByBuilderActivity grid, int position) throws Exception {
		GridView tiles = (GridView) grid.findViewById(R.id.gridView);
		tiles.getAdapter().getView(position, null, tiles).findViewById(R.id.hexagon).performClick();
		return App.follow(grid);
	}

	@Test
	public void builderGridOpensEachBuildersProjectsOrItsStickyNote() throws Exception {
		MainActivity main = App.logIn("asha@example.com", "secret1");
		main.findViewById(R.id.img_search_by_builder).performClick();
		SearchByBuilderActivity grid = App.follow(main);
		GridView tiles = (GridView) grid.findViewById(R.id.gridView);
		App.waitFor(() -> tiles.getAdapter() != null && tiles.getAdapter().getCount() == 5);
		assertEquals("Green Valley Builders", ((Builder) tiles.getAdapter().getItem(0)).getBuilderDisplayName());

		BuilderActivity builder = openBuilder(grid, 0);
		assertEquals("Green Valley Builders", builder.getSupportActionBar().getTitle());
		ListView list = (ListView) builder.findViewById(R.id.builder_listView);
		assertEquals(List.of("Green Acres", "Aundh Heights"), SearchTest.listed(list));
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
		row(list, 0).findViewById(R.id.img_watch_promo_ad).performClick();
		Intent video = shadowOf(top).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("M7lc1UVf-VE", video.getStringExtra("videoId"));

		top.findViewById(R.id.img_geographical).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		MapViewFragment map = (MapViewFragment) top.getSupportFragmentManager().findFragmentById(R.id.geographical_view);
		assertNotNull(MapViewFragmentTest.findText(map.getView(), "Metro Plaza"));
		assertEquals(View.GONE, map.getView().findViewById(R.id.txt_no_listings).getVisibility());
		top.onOptionsItemSelected(new RoboMenuItem(R.id.satellite));
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMap().getMapType());
	}
}
