/*
 * Robolectric tests that log in against the in-process backend that TestBackend starts. They walk
 * from the main screen to each screen that shows a web page and compare the WebView's last loaded
 * URL with TestBackend.domain plus a page path. App's helpers chain the steps: logIn gives the
 * MainActivity, each follow call takes the activity opened from the one passed in, and waitFor
 * polls until a condition holds.
 */
package com.caldelio.ibuildmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldelio.rudra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J33 (single-builder build): the in-app web page (CustomerCenterDetails) and About's Terms & Conditions. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesWhiteLevelTest extends TestBackend {

	/**
	 * Reads the Robolectric shadow's record, since the test WebView loads nothing; the cast fails
	 * if the view is not a WebView.
	 */
	private static String loadedUrl(View webView) {
		return shadowOf((WebView) webView).getLastLoadedUrl();
	}

	@Test
	public void webPageShowsItsLinkUnderItsTitleAndKeepsLinksInside() throws Exception {
		MainActivity main = App.logIn("asha@example.com", "secret1");
		main.findViewById(R.id.img_customer_center).performClick();
		CustomerCareActivity care = App.follow(main);
		// Waits for all six tiles, because clicking child 4 before the adapter has filled the grid
		// would hit a missing child.
		App.waitFor(() -> ((GridView) care.findViewById(R.id.cc_gridView)).getChildCount() == 6);
		((GridView) care.findViewById(R.id.cc_gridView)).getChildAt(4).findViewById(R.id.cc_image).performClick(); // NRI FAQs
		CustomerCenterDetails page = App.follow(care);
		assertEquals("NRIs FAQs", page.getTitle().toString());
		WebView web = (WebView) page.findViewById(R.id.customer_center_details_wv);
		assertEquals(TestBackend.domain + "page/app2/nri_faq.html", loadedUrl(web));
		assertTrue(web.getSettings().getJavaScriptEnabled());
		// a link tapped in the page opens in the same view
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, TestBackend.domain + "page/app2/portal.html"));
		assertEquals(TestBackend.domain + "page/app2/portal.html", loadedUrl(web));
		// Reporting the load as finished is what the progress bar check below relies on.
		shadowOf(web).getWebViewClient().onPageFinished(web, TestBackend.domain + "page/app2/portal.html");
		assertEquals(View.GONE, page.findViewById(R.id.progressBar).getVisibility());

		shadowOf(care).clickMenuItem(R.id.twitter);
		CustomerCenterDetails social = App.follow(care);
		assertEquals("Skyline Homes - Twitter", social.getSupportActionBar().getTitle());
		assertEquals(TestBackend.domain + "page/app2/twitter.html", loadedUrl(social.findViewById(R.id.customer_center_details_wv)));
		// android.R.id.home is the action bar's up button, which should finish the screen.
		shadowOf(social).clickMenuItem(android.R.id.home);
		assertTrue(social.isFinishing());
	}

	@Test
	public void aboutOffersTheTermsThisAppHasAndNoPrivacyPolicy() throws Exception {
		MainActivity main = App.logIn("asha@example.com", "secret1");
		ListView drawer = (ListView) main.findViewById(R.id.list_slidermenu);
		// Builds each row from the adapter rather than reading the ListView's children, which may
		// not be laid out yet; the matching row is clicked with its index as both position and id.
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			View row = drawer.getAdapter().getView(i, null, drawer);
			if (((TextView) row.findViewById(R.id.drawer_title)).getText().toString().equals("About Skyline Homes"))
				drawer.performItemClick(row, i, i);
		}
		// Runs the work the item click posted to the main thread, so the About content exists
		// before its views are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, main.findViewById(R.id.txt_privacy_policy).getVisibility()); // the app has none
		main.findViewById(R.id.txt_terms_conditions).performClick();
		TermsAndConditionsActivity terms = App.follow(main);
		assertEquals(terms.getString(R.string.text_terms_conditions), terms.getSupportActionBar().getTitle());
		assertEquals(TestBackend.domain + "page/app2/terms.html", loadedUrl(terms.findViewById(R.id.webview_pp_tnc)));
	}
}
