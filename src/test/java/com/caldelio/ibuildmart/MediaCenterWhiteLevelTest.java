/*
 * Tests the media center of the single-builder build against the test backend: after sign-in it is
 * opened from Home's tile, then its Media, News and e-Magazine tabs, which share list and WebView
 * ids, are checked with their items and viewer. The lists are paged: scrolling to the last row of
 * a page asks for the next one. The Follow Us menu appears only once the customer centre data has
 * arrived, and its items open the builder's pages. Two tests cut the connection, one by stopping
 * the backend and one by removing the active network, and each restores it afterwards.
 */
package com.caldelio.ibuildmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldelio.rudra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;

/** J30 (single-builder build): Home's Media center tile, its three tabs, the viewer and the follow-us menu. */
@RunWith(RobolectricTestRunner.class)
public class MediaCenterWhiteLevelTest extends TestBackend {

	/**
	 * The tile starts the media center; App.follow returns that started activity.
	 */
	private static MediaCenterActivity openMediaCenter(MainActivity main) throws Exception {
		main.findViewById(R.id.img_media_center).performClick();
		return App.follow(main);
	}

	private static String loadedUrl(View webView) {
		return shadowOf((WebView) webView).getLastLoadedUrl();
	}

	@Test
	public void mediaAndNewsLoadPageByPageAndOpenTheirItems() throws Exception {
		MediaCenterActivity media = openMediaCenter(App.logIn("asha@example.com", "secret1"));
		ListView list = (ListView) media.findViewById(R.id.media_center_list);
		// The first page holds five items.
		App.waitFor(() -> list.getAdapter().getCount() >= 5);
		list.setSelection(4); // scrolled to the end of page 1, the list asks for page 2
		// Page 2 adds two more, for seven in all.
		App.waitFor(() -> list.getAdapter().getCount() == 7);
		// Scrolling back and idling makes children 0 and 1 the first two rows, since getChildAt
		// counts visible children, not adapter positions.
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Skyline Towers walkthrough", ((TextView) list.getChildAt(0).findViewById(R.id.description)).getText().toString());
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.you_tube_button).getVisibility());
		// Only video items show the YouTube button.
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.you_tube_button).getVisibility());

		// The viewer gets the whole list and opens at the clicked position.
		list.performItemClick(null, 4, 4);
		ShowVedioAndIamgeActivity viewer = App.follow(media);
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
		assertEquals(7, pager.getAdapter().getCount());
		assertEquals(4, pager.getCurrentItem());
		// Only the pages attached around position 4 exist as fragments, and the one with a visible
		// button is clicked.
		for (Fragment page : viewer.getSupportFragmentManager().getFragments()) // item 4 is the only video among 3-5
			if (page.getView().findViewById(R.id.you_tube_button).getVisibility() == View.VISIBLE)
				page.getView().findViewById(R.id.you_tube_button).performClick();
		// The started intent carries the video's id.
		assertEquals("M7lc1UVf-VE", shadowOf(viewer).getNextStartedActivity().getStringExtra("videoId"));

		// The News tab reuses the same list id, so the list is looked up again after switching.
		media.findViewById(R.id.news_and_update_tab).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(media.getString(R.string.news_and_update), media.getSupportActionBar().getTitle());
		ListView news = (ListView) media.findViewById(R.id.media_center_list);
		App.waitFor(() -> news.getAdapter().getCount() >= 5);
		news.setSelection(4);
		// News has six items, one of them on page 2.
		App.waitFor(() -> news.getAdapter().getCount() == 6);
		news.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Possession starts", ((TextView) news.getChildAt(0).findViewById(R.id.news_and_update_header)).getText().toString());
		// Built through getView because this row may not be on screen.
		assertEquals(View.GONE, news.getAdapter().getView(2, null, news).findViewById(R.id.read_more).getVisibility()); // no page
		news.getChildAt(0).findViewById(R.id.read_more).performClick();
		CustomerCenterDetails page = App.follow(media);
		// Read more opens a page titled with the item's header.
		assertEquals("Possession starts", page.getTitle().toString());
		assertEquals(TestBackend.domain + "page/app2/tower_a.html", loadedUrl(page.findViewById(R.id.customer_center_details_wv)));
	}

	@Test
	public void eMagazineTabAndFollowUsMenuOpenTheBuildersPages() throws Exception {
		MediaCenterActivity media = openMediaCenter(App.logIn("asha@example.com", "secret1"));
		// Waits until the menu has been built with the Google+ item hidden, the state once the
		// links are known.
		App.waitFor(() -> shadowOf(media).getOptionsMenu().findItem(R.id.google) != null
				&& !shadowOf(media).getOptionsMenu().findItem(R.id.google).isVisible());
		media.findViewById(R.id.emagazing_tab).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(media.getString(R.string.e_Magazine), media.getSupportActionBar().getTitle());
		assertEquals(TestBackend.domain + "page/app2/emagazine.html", loadedUrl(media.findViewById(R.id.customer_center_details_wv)));

		assertTrue(shadowOf(media).getOptionsMenu().findItem(R.id.facebook).isVisible()); // Google+ has no link: hidden
		shadowOf(media).clickMenuItem(R.id.facebook);
		CustomerCenterDetails page = App.follow(media);
		assertEquals("Skyline Homes - Facebook", page.getSupportActionBar().getTitle());
		assertEquals(TestBackend.domain + "page/app2/facebook.html", loadedUrl(page.findViewById(R.id.customer_center_details_wv)));
	}

	@Test
	public void beforeTheCustomerCentreDataArrivesTheTabsWorkAndTheMenuWaits() throws Exception {
		MainActivity main = App.logIn("asha@example.com", "secret1");
		// Stopping the backend makes the requests fail; the finally block starts it again.
		TestBackend.stop();
		MediaCenterActivity media;
		try {
			media = openMediaCenter(main);
			App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			// The failure alert and the placeholder show the same low-connection text.
			assertEquals(media.getString(R.string.low_connection_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			App.waitFor(() -> media.findViewById(R.id.place_holder_layout).getVisibility() == View.VISIBLE);
			assertEquals(media.getString(R.string.low_connection_msg),
					((TextView) media.findViewById(R.id.place_holder_description)).getText().toString());
			Menu menu = shadowOf(media).getOptionsMenu();
			assertFalse(menu.getItem(0).isVisible()); // "Follow Us"

			media.findViewById(R.id.emagazing_tab).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Without the data the e-Magazine tab has no page to load.
			assertNull(loadedUrl(media.findViewById(R.id.customer_center_details_wv)));
		} finally {
			TestBackend.start();
		}
		// With the backend running again, Try Again reloads the data and the menu then turns
		// visible.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // Try Again
		App.waitFor(() -> shadowOf(media).getOptionsMenu().getItem(0).isVisible());
		shadowOf(media).clickMenuItem(R.id.youtube);
		Intent page = shadowOf(media).getNextStartedActivity();
		assertEquals(TestBackend.domain + "page/app2/youtube.html", page.getStringExtra("URL"));
	}

	@Test
	public void aScrollWhileOfflineLeavesTheNextPageToALaterScroll() throws Exception {
		MediaCenterActivity media = openMediaCenter(App.logIn("asha@example.com", "secret1"));
		// The real network info is kept so it can be put back after the offline scroll.
		ConnectivityManager manager = media.getSystemService(ConnectivityManager.class);
		NetworkInfo online = manager.getActiveNetworkInfo();
		ShadowConnectivityManager network = shadowOf(manager);
		for (int tab : new int[] { R.id.media_center_tab, R.id.news_and_update_tab }) {
			media.findViewById(tab).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			ListView list = (ListView) media.findViewById(R.id.media_center_list);
			App.waitFor(() -> list.getAdapter().getCount() == 5);
			// Offline while scrolling to the end; then online, the list scrolls away and back, and
			// growing past five shows page 2 was still requested by the later scroll.
			network.setActiveNetworkInfo(null);
			list.setSelection(4);
			shadowOf(Looper.getMainLooper()).idle();
			network.setActiveNetworkInfo(online);
			list.setSelection(0);
			shadowOf(Looper.getMainLooper()).idle();
			list.setSelection(4);
			App.waitFor(() -> list.getAdapter().getCount() > 5);
		}
	}
}
