package com.caldelio.ibuildmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import com.caldelio.rudra.R;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** E-mail sign-in against the stand-in backend (seed user asha@example.com / secret1). */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@BeforeClass
	public static void startBackend() throws Exception {
		TestBackend.start();
	}

	@AfterClass
	public static void stopBackend() {
		TestBackend.stop();
	}

	private static LoginActivity signIn(String email, String password) {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		((EditText) activity.findViewById(R.id.et_login_email)).setText(email);
		((EditText) activity.findViewById(R.id.et_login_password)).setText(password);
		activity.findViewById(R.id.txt_btn_login).performClick();
		return activity;
	}

	/** Runs the main looper until the background call's result has arrived. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void emailSignInStoresTheUserAndOpensMain() throws Exception {
		LoginActivity activity = signIn("asha@example.com", "secret1");
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

		Intent main = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertFalse(main.getBooleanExtra("share", true));
		SharedPreferences prefs = iBuildMartSingleton.INSTANCE.getAppPrefs();
		assertTrue(prefs.getBoolean("LoggedIn", false));
		assertTrue(iBuildMartSingleton.loggedInAsEmail());
		assertEquals("1", iBuildMartSingleton.INSTANCE.getUserId_2());
		assertEquals("Asha Rao", iBuildMartSingleton.INSTANCE.getUserFullName());
		assertFalse(prefs.getString("token", "").isEmpty());
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() throws Exception {
		LoginActivity activity = signIn("asha@example.com", "wrong");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		assertEquals("Invalid e-mail or password.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(iBuildMartSingleton.loggedIn());
	}
}
