/*
 * Drives the project screen end to end under Robolectric. It opens a project from Home's top rated
 * list, walks the pager's pages and checks their web content and the images cached on storage. It
 * triggers each option-menu action and checks the intent that action starts. It also exercises the
 * reviews page's paging, posting, rating and liking, both as a signed-in user and as a guest.
 * Unlike the other test classes it does not extend TestBackend; instead it starts and stops the
 * backend around each test itself. Helpers idle the main looper before reading views, so posted UI
 * work has already run.
 */
package com.caldelio.ibuildmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.caldelio.ibuildmart.utilities.StorageOperations;
import com.caldelio.rudra.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** J23-J25: the project screen, its pages and actions, and its reviews. */
@RunWith(RobolectricTestRunner.class)
public class ProjectTest {

	// each test starts from the seed data
	@Before
	public void startBackend() throws Exception {
		TestBackend.start();
	}

	@After
	public void stopBackend() {
		TestBackend.stop();
	}

	/** Opens the project at this row of Home's top rated projects, as a user taps its picture. */
	static ProjectActivity openTopRated(MainActivity main, int row) throws Exception {
		main.findViewById(R.id.img_top_rated_projects).performClick();
		BuilderActivity top = App.follow(main);
		ListView list = (ListView) top.findViewById(R.id.builder_listView);
		// SearchTest.listed is called here only to wait for the list's adapter; its names are
		// discarded.
		SearchTest.listed(list);
		// Even rows tap img_project and odd rows img_project2, so row 1 (Green Acres) and row 3
		// (Tech Park One) both tap img_project2.
		BuildersTest.row(list, row).findViewById(row % 2 == 0 ? R.id.img_project : R.id.img_project2).performClick();
		ProjectActivity project = App.follow(top);
		ViewPager pager = (ViewPager) project.findViewById(R.id.pager);
		// The pager's adapter is awaited before returning, so callers can read pages at once.
		App.waitFor(() -> pager.getAdapter() != null);
		return project;
	}

	/** The page the pager shows. */
	static View page(ProjectActivity project) {
		// Idles the main looper so that a page switch caused by a click has taken effect. It then
		// returns the view of the ScreenFragment whose "ScreenIndex" argument equals the pager's
		// current item, or null when no such fragment is attached.
		shadowOf(Looper.getMainLooper()).idle();
		int current = ((ViewPager) project.findViewById(R.id.pager)).getCurrentItem();
		for (Fragment f : project.getSupportFragmentManager().getFragments())
			if (f instanceof ScreenFragment && f.getArguments().getInt("ScreenIndex") == current)
				return f.getView();
		return null;
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private static boolean cached(String subDir, String name) {
		// Asks StorageOperations whether the named image is stored under that sub-directory for id
		// "1", the same id that appears in the page/1/ URLs asserted below.
		return StorageOperations.isProjectImageAvailable(iBuildMartSingleton.INSTANCE, "1", subDir, name);
	}

	@Test
	public void projectScreenShowsEveryPageWithItsImagesCachedOnStorage() throws Exception {
		MainActivity main = App.logIn("asha@example.com", "secret1");
		ProjectActivity project = openTopRated(main, 1);
		assertEquals("Green Acres", project.getSupportActionBar().getTitle());
		// About, Highlights, Specifications, 2 layout plans, 2 floor plans, 3 photos, 2 development, Reviews, 2 prices
		assertEquals(15, ((ViewPager) project.findViewById(R.id.pager)).getAdapter().getCount());

		View about = page(project);
		assertEquals("About Green Acres", text(about, R.id.txt_description));
		// The About page loads its description from the backend. Its image is then awaited on
		// storage rather than on screen.
		assertEquals(TestBackend.domain + "page/1/description.html",
				shadowOf((WebView) about.findViewById(R.id.webview_description)).getLastLoadedUrl());
		App.waitFor(() -> cached("About", "1_about_v1.png"));

		// Highlights and Specifications share one WebView id, so only the loaded URL tells the two
		// pages apart.
		project.findViewById(R.id.txt_highlights).performClick();
		assertEquals(TestBackend.domain + "page/1/highlights.html",
				shadowOf((WebView) page(project).findViewById(R.id.webview_highlights_specifications)).getLastLoadedUrl());
		project.findViewById(R.id.txt_specifications).performClick();
		assertEquals(TestBackend.domain + "page/1/specifications.html",
				shadowOf((WebView) page(project).findViewById(R.id.webview_highlights_specifications)).getLastLoadedUrl());

		project.findViewById(R.id.img_layout_plan).performClick();
		View layout = page(project);
		App.waitFor(() -> cached("LayoutPlan", "1_layout1_v1.png"));
		// The direction icon appears only after loading, so its visibility is awaited before its
		// 45 degree rotation is checked.
		App.waitFor(() -> layout.findViewById(R.id.img_cardinal_direction).getVisibility() == View.VISIBLE);
		assertEquals(45f, layout.findViewById(R.id.img_cardinal_direction).getRotation(), 0f);

		project.findViewById(R.id.img_floor_plan).performClick();
		View floor = page(project);
		// The short note text is read only after its icon has been tapped.
		floor.findViewById(R.id.img_short_note_icon).performClick();
		assertEquals("2 BHK, 1050 sq ft", text(floor, R.id.txt_short_note));
		App.waitFor(() -> cached("FloorPlan", "1_floor1_v1.png"));

		project.findViewById(R.id.img_photos).performClick();
		assertEquals("Entrance", text(page(project), R.id.txt_image_description));
		App.waitFor(() -> cached("Photos", "1_photo1_v1.png"));
		project.findViewById(R.id.img_development).performClick();
		assertEquals("Foundation, March 2024", text(page(project), R.id.txt_image_description));
		App.waitFor(() -> cached("Development", "1_progress1_v1.png"));
		project.findViewById(R.id.img_price_list).performClick();
		assertEquals("2 BHK from 85 lakh", text(page(project), R.id.txt_image_description));
		App.waitFor(() -> cached("PriceList", "1_price1_v1.png"));
		project.finish();

		// Tech Park One has no layout, floor or development pages: their icons go, Price keeps its own
		ProjectActivity techPark = openTopRated(main, 3);
		assertEquals("Tech Park One", techPark.getSupportActionBar().getTitle());
		// A project without layout, floor or development pages hides those icons: layout plan is
		// GONE, while price list stays VISIBLE and still opens its own page.
		assertEquals(View.GONE, techPark.findViewById(R.id.img_layout_plan).getVisibility());
		assertEquals(View.VISIBLE, techPark.findViewById(R.id.img_price_list).getVisibility());
		techPark.findViewById(R.id.img_price_list).performClick();
		assertEquals("Office floors from 3 crore", text(page(techPark), R.id.txt_image_description));
	}

	/** Chooses the item of the project menu. */
	private static void choose(ProjectActivity project, int item) {
		// Calls onOptionsItemSelected directly with a RoboMenuItem for the id instead of going
		// through the menu. It then idles the main looper so any list overlay or started activity
		// is in place before the caller checks.
		project.onOptionsItemSelected(new RoboMenuItem(item));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the row of the list in the project's list overlay. */
	private static Intent tapRow(ProjectActivity project, int listId, int row) {
		// Clicks a freshly built row at that position and returns the next started activity's
		// intent. Taking the intent also removes it from the shadow's queue, so each call reads
		// the intent of its own tap.
		ListView list = (ListView) project.findViewById(listId);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		return shadowOf(project).getNextStartedActivity();
	}

	@Test
	public void projectActionsCallMessageMailLoanBrochureDirectionsAndFavourite() throws Exception {
		// Telephony is declared as a system feature before the project opens; the test then
		// expects the SMS item to be visible.
		shadowOf(iBuildMartSingleton.INSTANCE.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		MainActivity main = App.logIn("ravi@example.com", "secret2");
		// The fix set here, 18.5204303,73.8567, is what the directions URL below carries as its
		// saddr.
		SearchTest.deviceAtPune();
		ProjectActivity project = openTopRated(main, 1); // Green Acres
		Menu menu = shadowOf(project).getOptionsMenu();
		assertTrue(menu.findItem(R.id.send_sms).isVisible());
		assertTrue(menu.findItem(R.id.add_to_fav).isVisible());

		// With two phone numbers a list overlay is shown, and tapping row 1 dials the second
		// number.
		choose(project, R.id.make_a_call); // two numbers
		assertEquals(View.VISIBLE, project.findViewById(R.id.dialog_list).getVisibility());
		assertEquals("tel:+912012345602", tapRow(project, R.id.list, 1).getDataString());
		choose(project, R.id.send_sms);
		assertEquals(project.getString(R.string.text_send_sms), ((TextView) project.findViewById(R.id.dialog_title)).getText().toString());
		Intent sms = tapRow(project, R.id.list, 0);
		assertEquals("sms:+919812345601", sms.getDataString());
		assertEquals("Please call me about Green Acres, seen on Rudra.", sms.getStringExtra("sms_body"));
		// With a single address no list is shown and the mail intent starts directly.
		choose(project, R.id.send_enquiry); // one address
		assertEquals("mailto:?subject=" + Uri.encode("Enquiry about Green Acres") + "&body="
				+ Uri.encode("Hello, I found Green Acres on Rudra and would like to know more.")
				+ "&to=sales@greenacres.example", shadowOf(project).getNextStartedActivity().getDataString());
		choose(project, R.id.loan_enquiry);
		assertEquals("tel:+912012345699", tapRow(project, R.id.loan_list_call, 0).getDataString());
		assertEquals("mailto:?subject=" + Uri.encode("Home loan enquiry") + "&body="
				+ Uri.encode("Hello, I would like a home loan offer for a home I found in your app.")
				+ "&to=loans@greenacres.example", tapRow(project, R.id.loan_list_email, 0).getDataString());
		choose(project, R.id.get_directions);
		assertEquals("http://maps.google.com/?saddr=18.5204303,73.8567&daddr=18.559,73.7868", shadowOf(project).getNextStartedActivity().getDataString());

		choose(project, R.id.download_ebrochure);
		// Peeks without consuming until the brochure download has started the viewer, then takes
		// that intent. After the download the menu title switches to the view wording.
		App.waitFor(() -> shadowOf(project).peekNextStartedActivity() != null);
		Intent pdf = shadowOf(project).getNextStartedActivity();
		assertEquals("application/pdf", pdf.getType());
		assertTrue(new File(pdf.getData().getPath()).length() > 0);
		assertEquals(project.getString(R.string.text_view_ebrochure), menu.findItem(R.id.download_ebrochure).getTitle().toString());

		choose(project, R.id.add_to_fav);
		AlertDialog added = FavouritesTest.nextAlert(null);
		assertEquals("Green Acres has been added to your favourites.", shadowOf(added).getMessage().toString());
		// Once the project has been added, the add-to-favourites item is hidden.
		assertFalse(menu.findItem(R.id.add_to_fav).isVisible());
	}

	private static void scrollToTheEnd(ListView list) throws Exception {
		// Scrolls by the list's height ten times, then sleeps briefly and idles the main looper.
		// This gives any page load started by reaching the end a chance to run.
		for (int i = 0; i < 10; i++)
			list.scrollListBy(list.getHeight());
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp") // a phone's screen, with room for the list under the reviews page's header
	public void reviewsPageToTheirEndAndTakeTheUsersCommentRatingAndLike() throws Exception {
		MainActivity main = App.logIn("ravi@example.com", "secret2");
		ProjectActivity project = openTopRated(main, 1); // Green Acres
		project.findViewById(R.id.img_reviews).performClick();
		View reviews = page(project);
		assertEquals("7 Reviews", text(reviews, R.id.reviews_tv_total));
		assertEquals("4 Ratings", text(reviews, R.id.reviews_tv_total_ratings));
		assertEquals("12", text(reviews, R.id.txt_like_count));
		ListView list = (ListView) reviews.findViewById(R.id.list_project_reviews);
		// The first page brings 5 of the 7 reviews. Scrolling to its end loads the other 2;
		// scrolling again leaves the count at 7 because the second page was the last.
		App.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
		scrollToTheEnd(list); // of the first page
		App.waitFor(() -> list.getAdapter().getCount() == 7);
		scrollToTheEnd(list); // the second page was the last: no third is asked for
		assertEquals(7, list.getAdapter().getCount());
		// The newest dialog still being a ProgressDialog shows that no alert came after the last
		// load.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); // and no alert after it

		EditText comment = (EditText) reviews.findViewById(R.id.et_comment);
		// A comment of spaces only is refused with an alert. Real text then adds a row at position
		// 0 with the poster's name and "Just Now", raising the count from 7 to 8.
		comment.setText("  ");
		reviews.findViewById(R.id.txt_post).performClick();
		assertEquals("Please enter your comment.", shadowOf(FavouritesTest.nextAlert(null)).getMessage().toString());
		comment.setText("Good schools nearby");
		reviews.findViewById(R.id.txt_post).performClick();
		App.waitFor(() -> list.getAdapter().getCount() == 8);
		View posted = list.getAdapter().getView(0, null, list);
		assertEquals("Ravi Kulkarni: Good schools nearby, Just Now", text(posted, R.id.txt_reviewer_name) + ": "
				+ text(posted, R.id.txt_reviewer_comment) + ", " + text(posted, R.id.txt_reviewed_time));

		reviews.findViewById(R.id.txt_rate_it).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, reviews.findViewById(R.id.dialog_rate_it_container).getVisibility());
		// The rate10 image sets the rating shown as "5.0".
		reviews.findViewById(R.id.img_rate10).performClick();
		assertEquals("5.0", text(reviews, R.id.txt_rating));
		reviews.findViewById(R.id.img_like).performClick();

		// the server has them: the project opened again
		project = openTopRated(main, 1);
		project.findViewById(R.id.img_reviews).performClick();
		reviews = page(project);
		assertEquals("8 Reviews, 5 Ratings, 13 likes, mine 5.0", text(reviews, R.id.reviews_tv_total) + ", "
				+ text(reviews, R.id.reviews_tv_total_ratings) + ", " + text(reviews, R.id.txt_like_count) + " likes, mine " + text(reviews, R.id.txt_rating));
	}

	private static void assertGuestAlert() {
		// Checks that the latest alert carries the guest message and presses its negative button.
		// The next guarded action then starts with no alert open.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("You are using the app as a guest. Please log in to use this feature.", shadowOf(alert).getMessage().toString());
		App.press(alert, DialogInterface.BUTTON_NEGATIVE);
	}

	@Test
	public void aGuestIsAskedToLogInToAddAFavouriteCommentOrRate() throws Exception {
		ProjectActivity project = openTopRated(App.guest(), 1);
		choose(project, R.id.add_to_fav);
		assertGuestAlert();
		project.findViewById(R.id.img_reviews).performClick();
		View reviews = page(project);
		((EditText) reviews.findViewById(R.id.et_comment)).setText("Nice");
		reviews.findViewById(R.id.txt_post).performClick();
		assertGuestAlert();
		reviews.findViewById(R.id.txt_rate_it).performClick();
		assertGuestAlert();
		// For a guest the rate panel is never opened: it stays GONE after the prompt.
		assertEquals(View.GONE, reviews.findViewById(R.id.dialog_rate_it_container).getVisibility());
	}
}
