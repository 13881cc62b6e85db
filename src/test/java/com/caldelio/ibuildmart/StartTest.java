/*
 * Starts the app from Splash under Robolectric and checks what follows: login into Main, the
 * network alert when the backend is absent or a call fails, the update dialog driven by the
 * backend's version, a server message, and starts from a notification. The class does not extend
 * TestBackend, so each test that needs a server starts it and stops it in finally. The test
 * without a server relies on nothing answering. Dialogs are found by waiting for the latest alert
 * to differ from one already seen.
 */
package com.caldelio.ibuildmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.caldelio.ibuildmart.models.AppInfo;
import com.caldelio.ibuildmart.models.Carousel;
import com.caldelio.ibuildmart.utilities.StorageOperations;
import com.caldelio.rudra.R;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

/** J1/J2 start, J14's update dialog: the app started from Splash, with and without its backend. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private static AlertDialog dialogAfter(AlertDialog previous) throws InterruptedException {
		// Passing null waits for any first dialog; passing a dialog waits for a newer one.
		App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void splashRunsItsChainThenLoginOpensMainWithTheUsersName() throws Exception {
		TestBackend.start();
		try {
			MainActivity main = App.logIn("asha@example.com", "secret1");
			assertEquals("Asha Rao", ((TextView) main.findViewById(R.id.txt_user_name)).getText().toString());
			// Matching versions show no dialog at all, not even one dismissed later.
			assertNull("same version: no update dialog", ShadowAlertDialog.getLatestAlertDialog());
			iBuildMartSingleton app = iBuildMartSingleton.INSTANCE;
			assertEquals("Rudra", app.getAppInfo().getAppName());
			assertEquals(3, app.getAppInfo().getCarouselList().size());
			assertEquals(3, app.getTipsAndHelpImageUrls().size());
			assertTrue(iBuildMartSingleton.loggedInAsEmail());
			assertEquals("1", app.getSignedInUserId());
		} finally {
			TestBackend.stop();
		}
	}

	@Test
	public void withoutTheBackendSplashShowsTheNetworkAlert() throws Exception {
		Splash splash = App.start(new Intent(Intent.ACTION_MAIN));
		AlertDialog alert = dialogAfter(null);

		// With no backend, Splash shows the network alert and starts no activity; confirming it
		// finishes Splash.
		assertEquals(splash.getString(R.string.low_connection_msg), message(alert));
		assertNull(shadowOf(splash).getNextStartedActivity());
		App.press(alert, DialogInterface.BUTTON_POSITIVE);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void anotherVersionOffersTheUpdateAndAMissingOneGoesOn() throws Exception {
		Backend server = TestBackend.start();
		try {
			server.setVersion("2.0");
			Splash splash = App.start(new Intent(Intent.ACTION_MAIN));
			AlertDialog update = dialogAfter(null);
			assertEquals(splash.getString(R.string.new_version), shadowOf(update).getTitle().toString());
			// Skip lets Splash continue to login.
			App.press(update, DialogInterface.BUTTON_NEGATIVE); // Skip
			assertTrue(App.follow(splash) instanceof LoginActivity);

			Splash again = App.start(new Intent(Intent.ACTION_MAIN));
			// Passing the earlier update dialog makes the wait pick the second Splash's dialog,
			// not the first one.
			App.press(dialogAfter(update), DialogInterface.BUTTON_POSITIVE); // UPDATE
			Intent store = shadowOf(again).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertEquals("https://play.google.com/store/apps/details?id=com.caldelio.rudra", store.getDataString());
			// Update opens the store page and finishes Splash.
			assertTrue(again.isFinishing());

			// With no version on the server, Splash goes straight to login with no dialog.
			server.setVersion(null);
			assertTrue(App.launch() instanceof LoginActivity);
		} finally {
			TestBackend.stop();
		}
	}

	@Test
	public void aFailedTipsCallShowsTheNetworkAlert() throws Exception {
		MainActivity.weakRef = null; // a new process: MainActivity has not run yet
		RequestQueue queue = iBuildMartSingleton.INSTANCE.getRequestQueue();
		queue.stop(); // the tips call, the last of the chain, waits
		TestBackend.start();
		Splash splash;
		try {
			splash = App.start(new Intent(Intent.ACTION_MAIN));
			File templates = new File(splash.getExternalFilesDir(null), "ShareTemplate/data");
			// The backend is stopped only after the templates file exists, so the held tips call
			// fails once the queue restarts.
			App.waitFor(() -> templates.exists());
		} finally {
			TestBackend.stop();
		}
		queue.start();

		// A failed tips call ends like a missing backend: the network alert and no next activity.
		assertEquals(splash.getString(R.string.low_connection_msg), message(dialogAfter(null)));
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void aSplashLeftBeforeTheVersionCheckShowsNoUpdateDialog() throws Exception {
		Backend server = TestBackend.start();
		try {
			server.setVersion("2.0");
			synchronized (server) { // the server answers only after the user has left
				App.start(new Intent(Intent.ACTION_MAIN)).finish();
			}
			Splash again = App.start(new Intent(Intent.ACTION_MAIN));
			App.press(dialogAfter(null), DialogInterface.BUTTON_NEGATIVE); // Skip
			assertTrue(App.follow(again) instanceof LoginActivity);
			// Only one dialog was shown in all: the first Splash, finished before its answer,
			// showed none.
			assertEquals(1, ShadowDialog.getShownDialogs().size());
		} finally {
			TestBackend.stop();
		}
	}

	@Test
	public void aServerMessageAtStartIsShown() throws Exception {
		// a build whose app the server does not know
		iBuildMartSingleton.PARAM_APP_ID = "app_id=" + iBuildMartSingleton.urlEncode(Backend.encrypt("9"));
		TestBackend.start();
		try {
			Splash splash = App.start(new Intent(Intent.ACTION_MAIN));
			assertTrue(message(dialogAfter(null)).startsWith("This app is not known to the server."));
			assertNull(shadowOf(splash).getNextStartedActivity());
		} finally {
			TestBackend.stop();
		}
	}

	@Test
	public void aStartFromANotificationOpensNotificationsForGuestsAndUsers() throws Exception {
		TestBackend.start();
		try {
			// A start intent with no action stands for one from a notification; a guest's Main
			// opens on NotificationsFragment.
			LoginActivity login = App.follow(App.start(new Intent()));
			login.findViewById(R.id.txt_btn_guest).performClick();
			MainActivity main = App.follow(login);
			assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof NotificationsFragment);

			// After a user login, the same start goes straight to Main, which again opens on
			// notifications.
			App.logIn("ravi@example.com", "secret2");
			main = App.follow(App.start(new Intent()));
			assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof NotificationsFragment);
		} finally {
			TestBackend.stop();
		}
	}

	@Test
	public void appInfoIsReadFromWhatSplashStoredLast() {
		// No backend is used; app info is written and read directly through StorageOperations.
		iBuildMartSingleton app = iBuildMartSingleton.INSTANCE;
		StorageOperations.storeAppInfo(app, appInfo("First"));
		assertEquals("First", app.getAppInfo().getAppName());
		// Splash on a later start, in the same process: setAppDomain, then the new info is stored.
		app.setAppDomain();
		StorageOperations.storeAppInfo(app, appInfo("Second"));
		assertEquals("Second", app.getAppInfo().getAppName());
	}

	private static AppInfo appInfo(String name) {
		// Only the name differs between the two infos, so the name alone shows which one was read.
		return new AppInfo("1", name, "http://about", null, null, "mail@example.com", new ArrayList<Carousel>(),
				null, null, null, null, "key");
	}
}
