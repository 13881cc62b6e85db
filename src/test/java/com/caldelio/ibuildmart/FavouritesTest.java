/*
 * Tests cover the Recently Viewed and My Favorites lists, which the drawer opens into
 * MainActivity's frame container. This class starts and stops TestBackend around every test
 * itself, instead of extending it. Helpers find the list inside the container and wait for the
 * next real alert, and another helper checks that rebound rows show their own stars. Failure paths
 * call TestBackend.server.setDown, and on the failed-load alerts the negative button is Try Again.
 */
package com.caldelio.ibuildmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldelio.ibuildmart.models.ProjectBasicInfo;
import com.caldelio.rudra.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** J21 recently viewed and J22 my favourites (list, edit mode, delete), from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

	// each test starts from the seed data (Asha's favourites and recently viewed)
	@Before
	public void startBackend() throws Exception {
		TestBackend.start();
	}

	@After
	public void stopBackend() {
		TestBackend.stop();
	}

	private static ListView list(MainActivity main) {
		// The list is looked up inside the frame container, so the result is the shown fragment's
		// list, or null when no list fragment is shown.
		return (ListView) main.findViewById(R.id.frame_container).findViewById(R.id.builder_listView);
	}

	/** The latest alert after the given one, once it shows (progress dialogs aside). */
	static AlertDialog nextAlert(AlertDialog previous) throws Exception {
		// A ProgressDialog is also an AlertDialog, so it has to be excluded. The identity check
		// against previous keeps the same alert from being returned twice, and a null previous
		// accepts any alert.
		App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != previous
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}


	@Test
	public void recentlyViewedListsTheOpenedProjectsNewestFirst() throws Exception {
		MainActivity main = App.logIn("asha@example.com", "secret1");
		App.drawer(main, "Recently Viewed");
		ListView viewed = list(main);
		assertEquals(List.of("Aundh Heights", "Green Acres"), SearchTest.listed(viewed));
		assertEquals("4 Ratings", ((TextView) BuildersTest.row(viewed, 1).findViewById(R.id.txt_total_ratings)).getText().toString());

		// Position 1 is Green Acres, and opening it moves it to the front of the list.
		viewed.performItemClick(null, 1, 1);
		ProjectActivity project = App.follow(main);
		App.waitFor(() -> "Green Acres".equals(project.getSupportActionBar().getTitle()));
		App.drawer(main, "Recently Viewed");
		assertEquals(List.of("Green Acres", "Aundh Heights"), SearchTest.listed(list(main)));
	}

	/** Binds the rows down and back up, each on the view of the one before, as the list recycles them: each shows its own stars. */
	private static void assertRecycledRowsShowTheirStars(ListView list) {
		int[] ids = { R.id.img_rate_1, R.id.img_rate_2, R.id.img_rate_3, R.id.img_rate_4, R.id.img_rate_5 };
		View row = null;
		// Every position is visited, going up and then back down: with 3 rows the order is 0, 1,
		// 2, 1, 0.
		int last = list.getAdapter().getCount() - 1;
		for (int step = 0; step <= 2 * last; step++) {
			int position = step <= last ? step : 2 * last - step;
			// Each row is bound on the view of the row before, so stars left over from a previous
			// project would fail the check.
			row = list.getAdapter().getView(position, row, list);
			float rating = ((ProjectBasicInfo) list.getAdapter().getItem(position)).getAvgRatings();
			String stars = "", expected = "";
			for (int i = 1; i <= 5; i++) {
				int image = shadowOf(((ImageView) row.findViewById(ids[i - 1])).getDrawable()).getCreatedFromResId();
				stars += image == R.drawable.filled_star_icon ? "*" : image == R.drawable.half_star_icon ? "+" : ".";
				// This follows the same rule as the star images: 4.5 gives "****+" and 3.75 gives
				// "***+.".
				expected += i <= rating ? "*" : i - 1 < rating ? "+" : ".";
			}
			assertEquals(expected, stars);
		}
	}

	@Test
	public void recycledRowsOfBothListsShowTheirOwnProjectsStars() throws Exception {
		MainActivity main = App.logIn("asha@example.com", "secret1");
		App.drawer(main, "Recently Viewed");
		SearchTest.listed(list(main));
		assertRecycledRowsShowTheirStars(list(main));
		// Aundh Heights (3.75) joins the favourites rated above 4
		list(main).performItemClick(null, 0, 0);
		ProjectActivity project = App.follow(main);
		App.waitFor(() -> "Aundh Heights".equals(project.getSupportActionBar().getTitle()));
		// The favourite is added from the project screen's menu, and the test waits for the
		// resulting alert before it opens My Favorites.
		project.onOptionsItemSelected(new RoboMenuItem(R.id.add_to_fav));
		nextAlert(null);
		App.drawer(main, "My Favorites");
		SearchTest.listed(list(main));
		assertRecycledRowsShowTheirStars(list(main));
	}

	@Test
	public void favouritesInEditModeAreDeletedOneByOneUntilTheStickyNote() throws Exception {
		MainActivity main = App.logIn("asha@example.com", "secret1");
		App.drawer(main, "My Favorites");
		ListView favourites = list(main);
		assertEquals(List.of("Green Acres", "Lake View"), SearchTest.listed(favourites));
		// The delete icons stay hidden outside edit mode.
		assertEquals(View.GONE, BuildersTest.row(favourites, 0).findViewById(R.id.img_project_delete).getVisibility());

		// The preference reads "Yes" while there are favourites to edit, and it turns to "No" once
		// the last one is deleted.
		assertEquals("Yes", iBuildMartSingleton.INSTANCE.getAppPrefs().getString("IsEditVisible", ""));
		RoboMenuItem edit = new RoboMenuItem(R.id.edit);
		main.onOptionsItemSelected(edit);
		assertEquals("Done", edit.getTitle());
		// Each pass deletes the current first row, and left is how many favourites remain after
		// that deletion.
		for (int left = 1; left >= 0; left--) {
			View delete = BuildersTest.row(favourites, 0).findViewById(R.id.img_project_delete);
			assertEquals(View.VISIBLE, delete.getVisibility());
			delete.performClick();
			// The positive button confirms the delete.
			App.press(nextAlert(null), DialogInterface.BUTTON_POSITIVE);
			if (left == 1) {
				// The list reloads asynchronously after a delete, so the test waits for exactly
				// one row before reading the names.
				App.waitFor(() -> favourites.getAdapter().getCount() == 1);
				assertEquals(List.of("Lake View"), SearchTest.listed(favourites));
			}
		}
		App.waitFor(() -> main.findViewById(R.id.place_holder_layout).getVisibility() == View.VISIBLE);
		assertEquals("No favourites", ((TextView) main.findViewById(R.id.place_holder_header)).getText().toString());
		assertEquals("No", iBuildMartSingleton.INSTANCE.getAppPrefs().getString("IsEditVisible", ""));
		// Choosing edit again switches the item's title back to "Edit".
		main.onOptionsItemSelected(edit);
		assertEquals("Edit", edit.getTitle());
	}

	@Test
	public void tryAgainAfterAFailedLoadOrDeleteListsEachFavouriteOnce() throws Exception {
		MainActivity main = App.logIn("asha@example.com", "secret1");
		// With the server down, opening the list fails and shows the low connection alert.
		TestBackend.server.setDown(true);
		App.drawer(main, "My Favorites");
		AlertDialog failed = nextAlert(null);
		assertEquals(main.getString(R.string.low_connection_msg), shadowOf(failed).getMessage().toString());
		TestBackend.server.setDown(false);
		App.press(failed, DialogInterface.BUTTON_NEGATIVE); // Try Again
		ListView favourites = list(main);
		assertEquals(List.of("Green Acres", "Lake View"), SearchTest.listed(favourites));

		main.onOptionsItemSelected(new RoboMenuItem(R.id.edit));
		BuildersTest.row(favourites, 0).findViewById(R.id.img_project_delete).performClick();
		AlertDialog confirm = nextAlert(failed);
		// The delete is confirmed while the server is down, so it fails and a new alert follows
		// the confirmation.
		TestBackend.server.setDown(true);
		App.press(confirm, DialogInterface.BUTTON_POSITIVE);
		failed = nextAlert(confirm);
		TestBackend.server.setDown(false);
		// The current adapter is remembered so the test can wait for the reload to set a new one,
		// rather than reading the old rows.
		Object shown = favourites.getAdapter();
		App.press(failed, DialogInterface.BUTTON_NEGATIVE);
		App.waitFor(() -> favourites.getAdapter() != shown);
		// Both favourites are still listed, each once, because the failed delete removed nothing
		// on the server.
		assertEquals(List.of("Green Acres", "Lake View"), SearchTest.listed(favourites));
	}

	@Test
	public void aRowOpensItsProjectAfterAFailedReload() throws Exception {
		MainActivity main = App.logIn("asha@example.com", "secret1");
		App.drawer(main, "My Favorites");
		ListView favourites = list(main);
		SearchTest.listed(favourites);
		main.onOptionsItemSelected(new RoboMenuItem(R.id.edit));
		BuildersTest.row(favourites, 0).findViewById(R.id.img_project_delete).performClick();
		AlertDialog confirm = nextAlert(null);
		TestBackend.server.setDown(true);
		App.press(confirm, DialogInterface.BUTTON_POSITIVE);
		AlertDialog failed = nextAlert(confirm);
		App.press(failed, DialogInterface.BUTTON_NEGATIVE); // Try Again, still without the server
		App.press(nextAlert(failed), DialogInterface.BUTTON_POSITIVE); // Cancel
		// Even after the cancelled reload, tapping the second row still opens Lake View, which
		// passes its name as "title".
		favourites.performItemClick(null, 1, 1);
		assertEquals("Lake View", shadowOf(main).getNextStartedActivity().getStringExtra("title"));
	}

	@Test
	public void aGuestIsAskedToLogInForTheUsersLists() throws Exception {
		MainActivity main = App.guest();
		// Each user list shows the guest alert instead of opening, and the alert is closed with
		// its negative button.
		for (String item : new String[] {"Recently Viewed", "My Favorites"}) {
			App.drawer(main, item);
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("You are using the app as a guest. Please log in to use this feature.", shadowOf(alert).getMessage().toString());
			App.press(alert, DialogInterface.BUTTON_NEGATIVE);
		}
		// No list fragment was put into the container for the guest.
		assertNull(list(main));
	}
}
