package com.caldelio.ibuildmart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.caldelio.rudra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J1/J2: the app started from Splash, with and without its backend. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashRunsItsChainThenLoginOpensMainWithTheUsersName() throws Exception {
		TestBackend.start();
		try {
			MainActivity main = App.logIn("asha@example.com", "secret1");
			assertEquals("Asha Rao", ((TextView) main.findViewById(R.id.txt_user_name)).getText().toString());
		} finally {
			TestBackend.stop();
		}
	}

	@Test
	public void withoutTheBackendSplashShowsTheNetworkAlert() throws Exception {
		Splash splash = Robolectric.buildActivity(Splash.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		assertEquals(splash.getString(R.string.low_connection_msg),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
	}
}
