/*
 * A test checks that the top rated list's recycled rows show their own project's stars. It binds
 * rows into a view that is passed along from row to row, then reads each star image's drawable
 * resource. It turns those into a string of "*" for full, "+" for half and "." for empty, and
 * compares that with the string the project's average rating should give.
 */
package com.caldelio.ibuildmart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.caldelio.ibuildmart.models.ProjectBasicInfo;
import com.caldelio.rudra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The chronological project list (ChronologicalFragment) where it is used: Home's Top rated projects. */
@RunWith(RobolectricTestRunner.class)
public class ChronologicalListTest extends TestBackend {

	/**
	 * These are the ids of the five star images in the left-curve row layout.
	 */
	private static final int[] LEFT_STARS = { R.id.img_lc_rate01, R.id.img_lc_rate02, R.id.img_lc_rate03, R.id.img_lc_rate04, R.id.img_lc_rate05 };

	/** The stars a row shows, such as "**+.." for 2.5, or "" when its ratings are hidden. */
	private static String stars(View row) {
		// The loop walks from the rating view up to the row, and any view on that path that is not
		// VISIBLE means the ratings are hidden.
		for (View view = row.findViewById(R.id.rating); view != row; view = (View) view.getParent())
			if (view.getVisibility() != View.VISIBLE)
				return "";
		String stars = "";
		for (int id : LEFT_STARS) {
			// getCreatedFromResId gives the resource the drawable was created from, and any image
			// other than the two star drawables counts as empty.
			int image = shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
			stars += image == R.drawable.filled_star_icon ? "*" : image == R.drawable.half_star_icon ? "+" : ".";
		}
		return stars;
	}

	/**
	 * A rating of 0 means the row hides its stars. Otherwise star i is full when i <= rating and
	 * half when i - 1 < rating: 3.75 gives "***+.".
	 */
	private static String expected(float rating) {
		if (rating == 0)
			return "";
		String stars = "";
		for (int i = 1; i <= 5; i++)
			stars += i <= rating ? "*" : i - 1 < rating ? "+" : ".";
		return stars;
	}

	@Test
	public void recycledRowsShowTheirOwnProjectsRatings() throws Exception {
		LoginActivity login = App.launch();
		login.findViewById(R.id.txt_btn_guest).performClick();
		MainActivity main = App.follow(login);
		main.findViewById(R.id.img_top_rated_projects).performClick();
		BuilderActivity builder = App.follow(main);
		App.waitFor(() -> {
			ListView list = (ListView) builder.findViewById(R.id.builder_listView);
			// More than four rows means positions 0, 2 and 4 all exist for the walk below.
			return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 4;
		});
		ListView list = (ListView) builder.findViewById(R.id.builder_listView);
		ListAdapter adapter = list.getAdapter();

		// Scrolling down and back up, the list hands each left-curve row the view of the one before
		View row = null;
		// last is the highest even position. With 7 rows, (7-1)/2*2 = 6, and with 8 rows, 7/2*2 =
		// 6.
		int last = (adapter.getCount() - 1) / 2 * 2;
		for (int step = 0; step <= last * 2; step += 2) {
			// Only even positions are visited, going up and then back down: with last = 6 the
			// order is 0, 2, 4, 6, 4, 2, 0.
			int position = step <= last ? step : 2 * last - step;
			// The previous row goes in as the convertView, so a rebind that leaves old star images
			// in place would show up as wrong stars.
			row = adapter.getView(position, row, list);
			ProjectBasicInfo project = (ProjectBasicInfo) adapter.getItem(position);
			// The project's name is the assertion message, which points to the row that failed.
			assertEquals(project.getProjectName(), expected(project.getAvgRatings()), stars(row));
		}
	}
}
