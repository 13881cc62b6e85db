/*
 * Robolectric tests that drive the main activity against the backend inherited from TestBackend.
 * Each test signs in or enters as a guest through the App helpers, opens a screen from the
 * navigation drawer, and checks the fragment in the frame container, the views it fills from
 * backend data and the intents it starts. Waits poll a condition through App.waitFor; the local
 * waitFor also moves the main looper clock forward on each poll so delayed work can run. The
 * blocked-app test changes server state and the static iBuildMartSingleton flags, and restores
 * both in a finally block so later tests start unblocked.
 */
package com.caldelio.ibuildmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldelio.rudra.R;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J6-J8 and J10-J14 for the marketplace build: app status, drawer, Home, About, notifications, tips, feedback, rating. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends TestBackend {

	/**
	 * Returns whichever fragment currently fills the frame container, so after a drawer choice it
	 * shows the screen that choice put there.
	 */
	private static Fragment screen(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
	}

	/** Waits until no progress dialog is up. */
	private static void settle() throws InterruptedException {
		// A latest dialog of any other type, a hidden one or none at all ends the wait at once,
		// since instanceof is false for null.
		App.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
	}

	/** As App.waitFor, while the clock runs: images arrive in batches, the menu refreshes on the next frame. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Each poll first moves the main looper clock forward by 25 ms, so callbacks posted with a
		// delay get to run before the condition is checked again.
		App.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			return condition.getAsBoolean();
		});
	}

	private static Intent started(android.app.Activity activity) {
		// Pops the next intent from the shadow's queue, so each call uses up one; a second call
		// after a single click finds none.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void theDrawerShowsTheUserAndOpensEachScreen() throws Exception {
		MainActivity main = App.logIn("asha@example.com", "secret1");
		assertEquals("Asha Rao", ((TextView) main.findViewById(R.id.txt_user_name)).getText().toString());
		ImageView photo = (ImageView) main.findViewById(R.id.img_user_image);
		Drawable placeholder = photo.getDrawable();
		// Compares against the drawable shown before loading, not against null, because the view
		// already holds a placeholder.
		waitFor(() -> photo.getDrawable() != placeholder); // the user's photo, from the backend

		// A LinkedHashMap keeps insertion order, so the drawer is walked in this order and the
		// loop ends back on Home.
		Map<String, Class<?>> screens = new LinkedHashMap<String, Class<?>>();
		screens.put("My Favorites", MyFavoritesFragment.class);
		screens.put("My Comments", MyCommentsFragment.class);
		screens.put("Recently Viewed", RecentlyViewedListingFragment.class);
		screens.put("Mortgage Calculator", MortgageCalculatorFragment.class);
		screens.put("Notifications", NotificationsFragment.class);
		screens.put("Tips and Help", TipsAndHelpFragment.class);
		screens.put("About Rudra", AboutiBuildMartFragment.class);
		screens.put("Send Feedback", SendFeedbackFragment.class);
		screens.put("Change Password", ChangePasswordFragment.class);
		screens.put("Home", HomeFragment.class);
		for (Map.Entry<String, Class<?>> item : screens.entrySet()) {
			App.drawer(main, item.getKey());
			// Waits out any progress dialog the new screen opens while loading, before its class
			// and title are checked.
			settle();
			assertEquals(item.getValue(), screen(main).getClass());
			assertEquals(item.getKey(), main.getSupportActionBar().getTitle().toString());
		}

		// These two drawer items start activities instead of swapping the fragment, so the checks
		// read the started intents.
		App.drawer(main, "Rate this App");
		Intent store = started(main);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.caldelio.rudra", store.getDataString());
		App.drawer(main, "Tell your Friends");
		Intent share = started(main);
		assertEquals(com.caldelio.ibuildmart.share.ShareActivity.class.getName(), share.getComponent().getClassName());
		// The default of false makes the assertion fail if the extra is missing.
		assertTrue(share.getBooleanExtra("sharing_app", false));
	}

	@Test
	public void editAndDoneForFavouritesAndComments() throws Exception {
		MainActivity main = App.logIn("asha@example.com", "secret1");
		for (String label : new String[] { "My Favorites", "My Comments" }) {
			App.drawer(main, label);
			// Both screens use the builder_listView id, so one lookup serves each label.
			ListView list = (ListView) screen(main).getView().findViewById(R.id.builder_listView);
			// Waits for both the adapter and the Edit item in the action bar, which can appear on
			// a later frame than the list.
			waitFor(() -> list.getAdapter() != null && main.findViewById(R.id.edit) != null);
			TextView edit = (TextView) main.findViewById(R.id.edit);
			assertEquals(2, list.getAdapter().getCount());
			assertEquals("Edit", edit.getText().toString());
			edit.performClick();
			assertEquals("Done", edit.getText().toString());
			// The row is built fresh through getView with no recycled view, so it reflects the
			// adapter's current edit state; the label in the message names the failing screen.
			assertEquals(label, View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.img_project_delete).getVisibility());
			edit.performClick();
			assertEquals("Edit", edit.getText().toString());
			assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.img_project_delete).getVisibility());
		}
	}

	@Test
	public void aBlockedAppShowsTheMessageAndCoversTheAppUntilUnblocked() throws Exception {
		String closed = "Rudra is closed for maintenance. Please try again later.";
		// App id "1" is blocked on the test server before sign-in, so the first status check
		// returns this message.
		TestBackend.server.block("1", closed);
		try {
			MainActivity main = App.logIn("ravi@example.com", "secret2");
			App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(closed, shadowOf(alert).getMessage().toString());
			assertEquals(closed, iBuildMartSingleton.APP_BLOCK_MESSAGE);
			App.press(alert, DialogInterface.BUTTON_NEUTRAL);
			// The neutral button leads to ActivityTransparent, which records its running instance
			// in a static field.
			ActivityTransparent cover = App.follow(main);
			assertEquals(cover, ActivityTransparent.activity);

			// still locked: the next start asks again, and the app goes on once unblocked
			TestBackend.server.unblock("1");
			// After unblocking, a fresh launch clears BLOCK_APP and stores ISLOCKED as false; the
			// latest alert is still the same object, so no second dialog appeared.
			App.follow(App.launch());
			App.waitFor(() -> !iBuildMartSingleton.BLOCK_APP);
			assertFalse(iBuildMartSingleton.INSTANCE.getAppPrefs().getBoolean("ISLOCKED", true));
			assertEquals(alert, ShadowAlertDialog.getLatestAlertDialog());

			// unlocked: no more than once a day
			TestBackend.server.block("1", closed);
			// Re-blocked but already unlocked: the loop gives background work about 500 ms (20
			// steps of 25 ms, idling the looper each time), after which the flag must still be
			// false and no new alert shown.
			App.follow(App.launch());
			for (int i = 0; i < 20; i++) {
				Thread.sleep(25);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertFalse(iBuildMartSingleton.BLOCK_APP);
			assertEquals(alert, ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			// Both the server block and the static flag outlive this test, so they are reset even
			// when an assertion fails.
			TestBackend.server.unblock("1");
			iBuildMartSingleton.BLOCK_APP = false;
		}
	}

	@Test
	public void homeCarouselCrossFadesAndOpensTheProjectOrItsVideo() throws Exception {
		LoginActivity login = App.launch();
		login.findViewById(R.id.txt_btn_guest).performClick();
		MainActivity main = App.follow(login);
		View home = screen(main).getView();
		// The carousel cross-fades between these two image views, so each slide appears in one or
		// the other.
		ImageView first = (ImageView) home.findViewById(R.id.carousel_images), second = (ImageView) home.findViewById(R.id.carousel_images2);
		waitFor(() -> first.getDrawable() != null);
		first.performClick();
		Intent project = started(main);
		assertEquals(ProjectActivity.class.getName(), project.getComponent().getClassName());
		assertEquals("Green Acres", project.getStringExtra("title"));
		assertEquals("1", project.getStringExtra("ProjectId"));
		View video = home.findViewById(R.id.carousel_yt_icon);
		assertEquals(View.VISIBLE, video.getVisibility());
		video.performClick();
		VideoActivity player = App.follow(main);
		// The video icon starts VideoActivity, whose WebView loads the embed address of the
		// slide's video.
		assertEquals("https://www.youtube.com/embed/M7lc1UVf-VE", shadowOf((WebView) player.findViewById(R.id.video_wv)).getLastLoadedUrl());

		// Fifteen seconds on the clock brings the next slide; waitFor then keeps stepping until
		// the second view has its image and the first is gone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)); // the next slide fades in
		waitFor(() -> second.getDrawable() != null && first.getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, second.getVisibility());
		second.performClick();
		project = started(main);
		assertEquals("Lake View", project.getStringExtra("title"));
		assertEquals("5", project.getStringExtra("ProjectId"));

		// started() uses up one intent per click, so each tile's check sees only the activity that
		// tile started.
		home.findViewById(R.id.img_search_by_location).performClick();
		assertEquals(SearchByLocationActivity.class.getName(), started(main).getComponent().getClassName());
		home.findViewById(R.id.img_search_by_builder).performClick();
		assertEquals(SearchByBuilderActivity.class.getName(), started(main).getComponent().getClassName());
		home.findViewById(R.id.img_top_rated_projects).performClick();
		assertEquals(BuilderActivity.class.getName(), started(main).getComponent().getClassName());
		// The top-rated tile leaves its title on the singleton and no project owner id before
		// BuilderActivity starts.
		assertEquals(main.getString(R.string.title_top_rated_projects), iBuildMartSingleton.INSTANCE.getBuilderActivityTitle());
		assertNull(iBuildMartSingleton.INSTANCE.getProjectOwnerId());
	}

	@Test
	public void aTouchReachesTheScreenOnce() throws Exception {
		MainActivity main = App.guest();
		View search = screen(main).getView().findViewById(R.id.img_search_by_builder);
		// Single-element array so the listener lambda can change the count.
		int[] at = new int[2], downs = { 0 };
		search.getLocationOnScreen(at);
		// The listener counts only ACTION_DOWN and returns false, so normal touch handling still
		// goes on.
		search.setOnTouchListener((v, event) -> {
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				downs[0]++;
			return false;
		});
		// The down event goes through the activity at one pixel inside the tile's top-left corner;
		// a count of exactly one means it reached the view once, not twice.
		main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 1, at[1] + 1, 0));
		assertEquals(1, downs[0]);
	}

	/**
	 * Reads the last URL the shadow recorded for the WebView with this id.
	 */
	private static String loaded(android.app.Activity activity, int webView) {
		return shadowOf((WebView) activity.findViewById(webView)).getLastLoadedUrl();
	}

	@Test
	public void aboutShowsThePageTheVersionAndOpensTermsAndPrivacy() throws Exception {
		LoginActivity login = App.launch();
		login.findViewById(R.id.txt_btn_guest).performClick();
		MainActivity main = App.follow(login);
		App.drawer(main, "About Rudra");
		assertEquals(TestBackend.domain + "page/app1/about.html", loaded(main, R.id.webview_about_ibuildmart));
		assertEquals("1.0", ((TextView) main.findViewById(R.id.txt_version)).getText().toString());
		main.findViewById(R.id.txt_terms_conditions).performClick();
		TermsAndConditionsActivity terms = App.follow(main);
		// Terms and privacy share the webview_pp_tnc layout and differ only in page and title.
		assertEquals(TestBackend.domain + "page/app1/terms.html", loaded(terms, R.id.webview_pp_tnc));
		main.findViewById(R.id.txt_privacy_policy).performClick();
		PrivacyPolicyActivity privacy = App.follow(main);
		assertEquals(TestBackend.domain + "page/app1/privacy.html", loaded(privacy, R.id.webview_pp_tnc));
		assertEquals(main.getString(R.string.text_privacy_policy), privacy.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void notificationsListTheServersMessagesAndATappedLinkOpensItsPage() throws Exception {
		MainActivity main = App.logIn("asha@example.com", "secret1");
		App.drawer(main, "Notifications");
		ListView list = (ListView) screen(main).getView().findViewById(R.id.builder_listView);
		App.waitFor(() -> list.getAdapter() != null);
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		TextView text = (TextView) row.findViewById(R.id.txt_notify_text);
		String link = TestBackend.domain + "page/app1/offers.html";
		// The row shows the message followed by its link, and the date as day, month name and
		// year.
		assertEquals("Festival offers on new homes: " + link, text.getText().toString());
		assertEquals("2 May 2024", ((TextView) row.findViewById(R.id.txt_notify_date)).getText().toString());

		Spanned message = (Spanned) text.getText();
		// Calls the first clickable span directly, as a tap on the link would.
		message.getSpans(0, message.length(), ClickableSpan.class)[0].onClick(text); // the tap on the link
		CustomerCenterDetails page = App.follow(main);
		// The link is passed on as the URL extra and is also what the page's WebView loads.
		assertEquals(link, page.getIntent().getStringExtra("URL"));
		assertEquals(link, loaded(page, R.id.customer_center_details_wv));
	}

	@Test
	public void tipsAndHelpPagesThroughTheTipsImages() throws Exception {
		MainActivity main = App.logIn("asha@example.com", "secret1");
		App.drawer(main, "Tips and Help");
		ViewPager pager = (ViewPager) screen(main).getView().findViewById(R.id.tips_and_help_pager);
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		// The pager's fragments are tagged "android:switcher:<pager id>:<position>", so position
		// 2, the third tip, is found by that tag once idling has created it.
		Fragment page = screen(main).getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.tips_and_help_pager + ":2");
		ImageView image = (ImageView) page.getView().findViewById(R.id.image);
		waitFor(() -> image.getDrawable() != null); // the third tip's image, from the backend
	}

	@Test
	public void aWideTipTurnsWithTheChangeAngleButton() throws Exception {
		MainActivity main = App.logIn("asha@example.com", "secret1");
		App.drawer(main, "Tips and Help");
		((ViewPager) screen(main).getView().findViewById(R.id.tips_and_help_pager)).setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		View page = screen(main).getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.tips_and_help_pager + ":2").getView();
		ImageView image = (ImageView) page.findViewById(R.id.image);
		View turn = page.findViewById(R.id.img_change_angle);
		// The button is shown only after the image has loaded and found to be wider than tall.
		waitFor(() -> turn.getVisibility() == View.VISIBLE); // the tip's image is wider than tall
		int width = image.getDrawable().getIntrinsicWidth();
		turn.performClick();
		// A 90-degree turn swaps the dimensions, so the new height equals the old width.
		assertEquals(width, image.getDrawable().getIntrinsicHeight()); // shown turned by 90 degrees
	}

	@Test
	public void sendFeedbackAsksForTextThenThanks() throws Exception {
		MainActivity main = App.logIn("asha@example.com", "secret1");
		App.drawer(main, "Send Feedback");
		View form = screen(main).getView();
		// An empty submission only shows this prompt.
		form.findViewById(R.id.txt_submit_feed).performClick();
		assertEquals("Please enter your feedback.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		((EditText) form.findViewById(R.id.et_feedback)).setText("  Please list homes in Nashik.  ");
		form.findViewById(R.id.txt_submit_feed).performClick();
		// The field is cleared once the feedback has been sent.
		App.waitFor(() -> ((EditText) form.findViewById(R.id.et_feedback)).getText().length() == 0);
		assertEquals("Thank you for your feedback.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		JSONObject sent = TestBackend.server.records("feedback").get(0);
		// The server receives the text trimmed, with the signed-in user's id.
		assertEquals("Please list homes in Nashik.", sent.getString("user_feedback"));
		assertEquals("1", sent.getString("user_id"));
	}

	@Test
	public void theCustomerCenterShowsTheServersMessage() throws Exception {
		MainActivity main = App.logIn("asha@example.com", "secret1");
		main.startActivity(new Intent(main, CustomerCenterActivity.class));
		CustomerCenterActivity center = App.follow(main);
		settle();
		// ProgressDialog extends AlertDialog, so the latest alert can be the progress one; the
		// wait skips past it to the real message.
		App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("Customer care is not offered in this app.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		App.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
		// The neutral button closes the screen.
		assertTrue(center.isFinishing());
	}
}
