package com.caldelio.ibuildmart;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.caldelio.rudra.R;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Drives the app as a user does: started from Splash, screens opened by the intents the app starts. */
public final class App {

	/** Runs the main looper until the background calls' results have arrived. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Waits for the activity to start another one and opens it. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity from) throws Exception {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Starts Splash as the system does for this intent: the launcher's ACTION_MAIN, or none from a notification. */
	public static Splash start(Intent intent) {
		// an installed app is signed; Robolectric's package has no certificate until given one
		shadowOf(iBuildMartSingleton.INSTANCE.getPackageManager()).getInternalMutablePackageInfo(
				iBuildMartSingleton.INSTANCE.getPackageName()).signatures = new Signature[] { new Signature("0a0b0c") };
		// a new process: no earlier test's Facebook user, block or share in the statics
		iBuildMartSingleton.FB_USER_PHOTO_URL = null;
		iBuildMartSingleton.FB_USER_PHOTO = null;
		iBuildMartSingleton.BLOCK_APP = iBuildMartSingleton.sharingApp = iBuildMartSingleton.sharingProject = false;
		return Robolectric.buildActivity(Splash.class, intent).setup().get();
	}

	/** Starts the app from the launcher and returns the screen Splash opens. */
	public static <T extends Activity> T launch() throws Exception {
		return follow(start(new Intent(Intent.ACTION_MAIN)));
	}

	/** Starts the app and signs in by e-mail; returns MainActivity. */
	public static MainActivity logIn(String email, String password) throws Exception {
		LoginActivity login = launch();
		((EditText) login.findViewById(R.id.et_login_email)).setText(email);
		((EditText) login.findViewById(R.id.et_login_password)).setText(password);
		login.findViewById(R.id.txt_btn_login).performClick();
		return follow(login);
	}

	/** Starts the app and goes on as a guest; returns MainActivity. */
	public static MainActivity guest() throws Exception {
		LoginActivity login = launch();
		login.findViewById(R.id.txt_btn_guest).performClick();
		return follow(login);
	}

	/** The view with this id that shows on the activity's screen (pager pages repeat ids). */
	@SuppressWarnings("unchecked")
	public static <T extends View> T shown(Activity activity, int id) {
		return (T) shown(activity.getWindow().getDecorView(), id);
	}

	private static View shown(View view, int id) {
		if (view.getId() == id && view.isShown())
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = shown(((ViewGroup) view).getChildAt(i), id);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Taps the drawer item with this label, as a user does. */
	public static void drawer(MainActivity main, String label) {
		ListView list = (ListView) main.findViewById(R.id.list_slidermenu);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.drawer_title)).getText().toString().equals(label)) {
				list.performItemClick(row, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("No drawer item " + label);
	}

	/** Presses a dialog's button (DialogInterface.BUTTON_POSITIVE, ...) and lets its handler run. */
	public static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
