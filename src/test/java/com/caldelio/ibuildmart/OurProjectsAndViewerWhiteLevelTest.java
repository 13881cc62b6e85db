/*
 * Checks two flows of the single-builder build as Robolectric tests against the test backend.
 * First, a signed-in user opens the builder's own projects and sees them listed, switches to the
 * map view, and follows the no-listings link to the one project without a location. Second, a
 * guest opens a photo from the media center, finds it zoomable in the pager next to a video page,
 * and plays the video in a web view.
 */
package com.caldelio.ibuildmart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.caldelio.rudra.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/** Single-builder build: J20 Our projects (list, map, no-listings) and J26 the photo and video viewer. */
@RunWith(RobolectricTestRunner.class)
public class OurProjectsAndViewerWhiteLevelTest extends TestBackend {

	@Test
	public void ourProjectsListTheBuildersProjectsAndOfferTheUnlocatedOne() throws Exception {
		MainActivity main = App.logIn("meera@example.com", "secret3");
		main.findViewById(R.id.img_our_projects).performClick();
		BuilderActivity ours = App.follow(main);
		assertEquals(main.getString(R.string.title_our_projects), ours.getSupportActionBar().getTitle());
		assertEquals(List.of("Skyline Towers", "Skyline Gardens", "Skyline Business Bay"),
				SearchTest.listed((ListView) ours.findViewById(R.id.builder_listView)));

		ours.findViewById(R.id.img_geographical).performClick();
		// Idling the main looper lets the map view's posted work run, so txt_no_listings has its
		// final visibility before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		View noListings = ours.findViewById(R.id.txt_no_listings);
		assertEquals(View.VISIBLE, noListings.getVisibility());
		noListings.performClick();
		NoListingsActivity unlocated = App.follow(ours);
		ListView list = (ListView) unlocated.findViewById(R.id.listView);
		assertEquals(List.of("Skyline Business Bay"), SearchTest.listed(list));
		BuildersTest.row(list, 0).findViewById(R.id.img_project).performClick();
		// The image tap starts the project screen with the project's id as the "ProjectId" extra.
		assertEquals("9", shadowOf(unlocated).getNextStartedActivity().getStringExtra("ProjectId"));
	}

	@Test
	public void viewerShowsEachPhotoZoomableAndPlaysTheVideos() throws Exception {
		MainActivity main = App.guest();
		main.findViewById(R.id.img_media_center).performClick();
		MediaCenterActivity media = App.follow(main);
		ListView list = (ListView) media.findViewById(R.id.media_center_list);
		App.waitFor(() -> list.getChildCount() >= 2);
		// Clicks list position 1, which the viewer then shows as pager item 1.
		list.performItemClick(list.getChildAt(1), 1, 1); // a photo, after the walkthrough video
		ShowVedioAndIamgeActivity viewer = App.follow(media);
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
		assertEquals(1, pager.getCurrentItem());

		Fragment photo = null, video = null;
		// A page whose video button is VISIBLE counts as the video and any other page as the
		// photo; if there are several of either kind, the last one found is kept.
		for (Fragment page : viewer.getSupportFragmentManager().getFragments())
			if (page.getView().findViewById(R.id.you_tube_button).getVisibility() == View.VISIBLE) video = page;
			else photo = page;
		ImageViewTouch image = (ImageViewTouch) photo.getView().findViewById(R.id.image);
		// Waits until the photo's drawable is loaded and is more than one pixel wide.
		App.waitFor(() -> image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() > 1);
		video.getView().findViewById(R.id.you_tube_button).performClick();
		VideoActivity player = App.follow(viewer);
		// The player activity's WebView must have loaded the video's embed URL.
		assertEquals("https://www.youtube.com/embed/M7lc1UVf-VE", shadowOf((WebView) player.findViewById(R.id.video_wv)).getLastLoadedUrl());
	}
}
