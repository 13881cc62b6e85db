/*
 * Tests cover the guest Home screen of the single-builder build. They check the drawer's exact
 * items, the project carousel with its video icon, the next slide after time passes, and the three
 * section tiles. They also check that Notifications shows its sticky note when there are no
 * messages. Each test enters as a guest through the login screen. started removes and returns the
 * next recorded intent, so a tap that starts nothing is seen as null.
 */
package com.caldelio.ibuildmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldelio.rudra.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J9 and J11's sticky note in the single-builder build (app id 2): its Home, drawer and empty notifications. */
@RunWith(RobolectricTestRunner.class)
public class HomeWhiteLevelTest extends TestBackend {

	private static MainActivity asGuest() throws Exception {
		LoginActivity login = App.launch();
		login.findViewById(R.id.txt_btn_guest).performClick();
		return App.follow(login);
	}

	private static Intent started(MainActivity main) {
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void homeShowsTheBuildersCarouselAndItsThreeSections() throws Exception {
		MainActivity main = asGuest();
		assertNull("no tips and help in this build", iBuildMartSingleton.INSTANCE.getTipsAndHelpImageUrls());
		ListView drawer = (ListView) main.findViewById(R.id.list_slidermenu);
		StringBuilder items = new StringBuilder();
		// The titles are joined with ';' so a single assertion checks the count, the order and the
		// text of every item.
		for (int i = 0; i < drawer.getAdapter().getCount(); i++)
			items.append(((NavDrawerItem) drawer.getAdapter().getItem(i)).getTitle()).append(';');
		assertEquals("Home;My Favorites;My Comments;Recently Viewed;Mortgage Calculator;Notifications;About Skyline Homes;"
				+ "Send Feedback;Rate this App;Tell your Friends;Login/Register;", items.toString());

		View home = main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView();
		ImageView first = (ImageView) home.findViewById(R.id.carousel_images), second = (ImageView) home.findViewById(R.id.carousel_images2);
		View video = home.findViewById(R.id.carousel_yt_icon);
		// The carousel image loads asynchronously, so the test waits for a drawable before tapping
		// it.
		App.waitFor(() -> first.getDrawable() != null);
		first.performClick();
		Intent project = started(main);
		assertEquals(ProjectActivity.class.getName(), project.getComponent().getClassName());
		// The first slide is project 7, which has a video, so the video icon starts one too.
		assertEquals("7", project.getStringExtra("ProjectId"));
		video.performClick();
		assertEquals("M7lc1UVf-VE", started(main).getStringExtra("videoId"));

		// the next slide, a project without a video, fades in and the video icon out
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		App.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			return second.getDrawable() != null && video.getVisibility() == View.GONE;
		});
		second.performClick();
		assertEquals("Skyline Gardens", started(main).getStringExtra("title"));
		video.performClick();
		// On a slide without a video, tapping the icon starts nothing.
		assertNull(started(main));

		home.findViewById(R.id.img_our_projects).performClick();
		assertEquals(BuilderActivity.class.getName(), started(main).getComponent().getClassName());
		// The Our projects tile stores its title in the singleton, from where BuilderActivity is
		// started with it.
		assertEquals(main.getString(R.string.title_our_projects), iBuildMartSingleton.INSTANCE.getBuilderActivityTitle());
		home.findViewById(R.id.img_media_center).performClick();
		assertEquals(MediaCenterActivity.class.getName(), started(main).getComponent().getClassName());
		home.findViewById(R.id.img_customer_center).performClick();
		assertEquals(CustomerCareActivity.class.getName(), started(main).getComponent().getClassName());
	}

	@Test
	public void notificationsWithoutMessagesShowTheStickyNote() throws Exception {
		MainActivity main = asGuest();
		App.drawer(main, "Notifications");
		View list = main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView();
		// The notifications arrive asynchronously, so the test waits for the sticky note to become
		// visible.
		App.waitFor(() -> list.findViewById(R.id.place_holder_layout).getVisibility() == View.VISIBLE);
		assertEquals("No notifications", ((TextView) list.findViewById(R.id.place_holder_header)).getText().toString());
		assertEquals("News about new projects and offers will appear here.",
				((TextView) list.findViewById(R.id.place_holder_description)).getText().toString());
		// The list may be either GONE or INVISIBLE, as long as it is not shown.
		assertTrue(list.findViewById(R.id.builder_listView).getVisibility() != View.VISIBLE);
	}
}
