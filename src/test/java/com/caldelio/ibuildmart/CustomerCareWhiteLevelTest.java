/*
 * Tests cover Home's Customer care screen. The helpers are openCustomerCare, which taps the tile
 * and waits for six grid tiles; tap, which taps a tile's image and returns the intent it started
 * or null; and alertText, which dismisses the latest alert and returns its message. The tests
 * check each tile's target for a logged-in user, the missing-SIM case, the partners and More tabs,
 * and the follow-us menu. They also check the guest refusals, recovery with Try Again after the
 * server was stopped, the follow-us item without the cached app info file, and the partners sticky
 * note. Tests that stop the server or remove partners restart it in a finally block, so later
 * tests still reach a server.
 */
package com.caldelio.ibuildmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldelio.rudra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J31 (single-builder build): Home's Customer care tile, its grid, Our Partners and More tabs and the follow-us menu. */
@RunWith(RobolectricTestRunner.class)
public class CustomerCareWhiteLevelTest extends TestBackend {

	private static final String GUEST_ALERT = "You are using the app as a guest. Please log in to use this feature.";

	private static CustomerCareActivity openCustomerCare(MainActivity main) throws Exception {
		main.findViewById(R.id.img_customer_center).performClick();
		CustomerCareActivity care = App.follow(main);
		// getChildAt only sees views that are attached, so the test waits until all six tiles are
		// laid out before any tap.
		App.waitFor(() -> ((GridView) care.findViewById(R.id.cc_gridView)).getChildCount() == 6);
		return care;
	}

	/** Taps a grid tile; returns what it started, or null. */
	private static Intent tap(CustomerCareActivity care, int tile) {
		((GridView) care.findViewById(R.id.cc_gridView)).getChildAt(tile).findViewById(R.id.cc_image).performClick();
		// getNextStartedActivity removes and returns the next recorded intent, or null when the
		// tap started nothing, for example when it showed an alert instead.
		return shadowOf(care).getNextStartedActivity();
	}

	private static String alertText() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// The alert is dismissed so it doesn't stay open over later taps, and its message is still
		// read from the shadow afterwards.
		alert.dismiss();
		return shadowOf(alert).getMessage().toString();
	}

	@Test
	public void gridPartnersMoreAndFollowUsOpenWhatTheyName() throws Exception {
		CustomerCareActivity care = openCustomerCare(App.logIn("asha@example.com", "secret1"));
		assertEquals(SiteVisitRequestActivity.class.getName(), tap(care, 0).getComponent().getClassName());
		assertEquals(EBrochureActivity.class.getName(), tap(care, 1).getComponent().getClassName());
		// The phone tile dials through ACTION_DIAL with a tel: URI, so no call starts without the
		// user.
		Intent call = tap(care, 2);
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:+912240001234", call.getDataString());
		// Both mail tiles build a mailto URI with the "Require Support" subject and an empty body,
		// and they differ only in the address.
		assertEquals("mailto:?subject=Require Support&body=&to=care@skyline.example", tap(care, 3).getDataString());
		Intent faq = tap(care, 4);
		assertEquals("NRIs FAQs", faq.getStringExtra("title"));
		// The FAQ tile passes a page title and a URL under the test server's domain.
		assertEquals(TestBackend.domain + "page/app2/nri_faq.html", faq.getStringExtra("URL"));
		assertEquals("mailto:?subject=Require Support&body=&to=nri@skyline.example", tap(care, 5).getDataString());
		// Once the SIM reads as absent, the phone tile starts nothing and asks for a SIM instead.
		shadowOf(care.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		assertNull(tap(care, 2));
		assertEquals("Please insert the SIM", alertText());

		care.findViewById(R.id.img_our_partners).performClick();
		// The partners list loads from the server, so the test waits for both the list view and
		// its adapter.
		App.waitFor(() -> care.findViewById(R.id.lv_banking_partner) != null
				&& ((ListView) care.findViewById(R.id.lv_banking_partner)).getAdapter() != null);
		assertEquals("Our Partners", care.getTitle().toString());
		assertEquals(3, ((ListView) care.findViewById(R.id.lv_banking_partner)).getAdapter().getCount());
		// Tapping the group tab hides the banking frame and shows the group list, which has its
		// own adapter.
		care.findViewById(R.id.txt_group_partner).performClick();
		assertEquals(View.GONE, care.findViewById(R.id.fl_banking_partner).getVisibility());
		assertEquals(View.VISIBLE, care.findViewById(R.id.fl_group_partner).getVisibility());
		assertEquals(2, ((ListView) care.findViewById(R.id.lv_group_partner)).getAdapter().getCount());

		care.findViewById(R.id.img_more).performClick();
		// Idling lets the work the More tab posts to the main looper run before the title is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("More...", care.getTitle().toString());
		care.findViewById(R.id.txt_customer_portal).performClick();
		assertEquals(TestBackend.domain + "page/app2/portal.html", shadowOf(care).getNextStartedActivity().getStringExtra("URL"));

		// getOptionsMenu returns the menu the activity built, and each item's visibility comes
		// from there.
		Menu menu = shadowOf(care).getOptionsMenu();
		assertFalse(menu.findItem(R.id.google).isVisible()); // no Google+ link
		assertTrue(menu.findItem(R.id.youtube).isVisible());
		shadowOf(care).clickMenuItem(R.id.youtube);
		Intent social = shadowOf(care).getNextStartedActivity();
		assertEquals(TestBackend.domain + "page/app2/youtube.html", social.getStringExtra("URL"));
		// The app name extra is present here because the cached app info file exists, unlike in
		// the test that deletes it.
		assertEquals("Skyline Homes", social.getStringExtra("APP_Name"));
	}

	@Test
	public void guestsAreAskedToLogInForSiteVisitMailAndMore() throws Exception {
		LoginActivity login = App.launch();
		login.findViewById(R.id.txt_btn_guest).performClick();
		CustomerCareActivity care = openCustomerCare(App.follow(login));
		// Tiles 0, 3 and 5 are the site visit, the support mail and the NRI mail, and each shows
		// the guest alert instead of starting anything.
		for (int tile : new int[] { 0, 3, 5 }) {
			assertNull(tap(care, tile));
			assertEquals(GUEST_ALERT, alertText());
		}
		care.findViewById(R.id.img_more).performClick();
		assertEquals(GUEST_ALERT, alertText());
		// For a guest, the More frame stays hidden after its alert.
		assertEquals(View.GONE, care.findViewById(R.id.fl_more).getVisibility());
		// The e-Brochure tile stays open to guests.
		assertEquals(EBrochureActivity.class.getName(), tap(care, 1).getComponent().getClassName());
	}

	@Test
	public void withoutTheServerTryAgainLoadsTheGrid() throws Exception {
		MainActivity main = App.logIn("asha@example.com", "secret1");
		// The server is stopped before the tile is tapped, so the grid's first load fails.
		TestBackend.stop();
		CustomerCareActivity care;
		try {
			main.findViewById(R.id.img_customer_center).performClick();
			care = App.follow(main);
			App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertEquals(care.getString(R.string.low_connection_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertEquals(View.GONE, care.findViewById(R.id.cc_gridView).getVisibility());
		} finally {
			TestBackend.start();
		}
		// The negative button is Try Again, and with the server back the reload fills all six
		// tiles.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // Try Again
		App.waitFor(() -> ((GridView) care.findViewById(R.id.cc_gridView)).getChildCount() == 6);
	}

	@Test
	public void aFollowUsItemOpensItsPageWithoutTheCachedAppInfo() throws Exception {
		CustomerCareActivity care = openCustomerCare(App.logIn("asha@example.com", "secret1"));
		// assertTrue makes sure the cached file existed and is now gone, so the menu tap below
		// really runs without it.
		assertTrue(new File(care.getExternalFilesDir(null), "AppInfo/data").delete());
		shadowOf(care).clickMenuItem(R.id.youtube);
		Intent social = shadowOf(care).getNextStartedActivity();
		assertEquals(TestBackend.domain + "page/app2/youtube.html", social.getStringExtra("URL"));
		// Without the cached file the URL is still passed, but the app name is absent.
		assertNull(social.getStringExtra("APP_Name"));
	}

	@Test
	public void ourPartnersShowTheServersStickyNote() throws Exception {
		CustomerCareActivity care = openCustomerCare(App.logIn("asha@example.com", "secret1"));
		// The test removes the partners the server holds under "2", so the partners tab gets an
		// empty answer.
		TestBackend.server.removePartners("2");
		try {
			care.findViewById(R.id.img_our_partners).performClick();
			App.waitFor(() -> care.findViewById(R.id.place_holder_layout) != null
					&& care.findViewById(R.id.place_holder_layout).getVisibility() == View.VISIBLE);
			assertEquals("No partners yet", ((TextView) care.findViewById(R.id.place_holder_header)).getText().toString());
			assertEquals("Our banking, channel and group partners will appear here.",
					((TextView) care.findViewById(R.id.place_holder_description)).getText().toString());
		} finally {
			// Stopping and starting the server again keeps the removed partners from carrying over
			// into later tests.
			TestBackend.stop();
			TestBackend.start();
		}
	}
}
