/*
 * Drives account flows end to end through the App helpers: each test launches from Splash, fills
 * form fields, taps buttons and follows the activities the app starts, then checks alert texts,
 * the drawer's user name and item list, and the fragment on screen. Alert checks rely on
 * ShadowAlertDialog's latest dialog, which carries over between steps, so each helper notes the
 * dialog shown before its tap and waits for a different one. Sign-out goes through the drawer's
 * confirmation and returns the Login screen, letting a test log in again in the same run.
 */
package com.caldelio.ibuildmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldelio.rudra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J2-J5: log in, register, social sign-in, guest; reset and change password; sign out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends TestBackend {

	/**
	 * A missing id fails with a NullPointerException, since findViewById then returns null.
	 */
	private static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	/** Taps the view and waits for the alert it brings (a new one), returning its text. */
	private static String alertAfterTap(View button) throws InterruptedException {
		// A dialog left from an earlier step would satisfy the wait at once, so the wait is for a
		// different latest dialog.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		button.performClick();
		// ProgressDialog extends AlertDialog, so a spinner shown during the call is skipped and
		// the wait lasts until the message alert.
		App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Unlike alertAfterTap, any new dialog counts here, progress dialogs included.
	 */
	private static String drawerAlert(MainActivity main, String label) throws InterruptedException {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		App.drawer(main, label);
		App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Each title is followed by a semicolon, so tests can check the list's tail with endsWith.
	 */
	private static String drawerItems(MainActivity main) {
		ListView list = (ListView) main.findViewById(R.id.list_slidermenu);
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			items.append(((NavDrawerItem) list.getAdapter().getItem(i)).getTitle()).append(';');
		return items.toString();
	}

	private static String userName(MainActivity main) {
		return ((TextView) main.findViewById(R.id.txt_user_name)).getText().toString();
	}

	/**
	 * The fragment in the content frame, which tests compare by class to tell which screen shows.
	 */
	private static Fragment screen(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
	}

	/** Signs out through the drawer's confirmation and returns the Login screen it opens. */
	private static LoginActivity signOut(MainActivity main) throws Exception {
		assertEquals("Do you really want to Sign Out?", drawerAlert(main, "Sign Out"));
		App.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// Peeking leaves the intent in place for App.follow to take next.
		Intent login = shadowOf(main).peekNextStartedActivity();
		// Masks out the other flags, so only the CLEAR_TOP bit is checked.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The session must already be over when Login is opened.
		assertFalse(iBuildMartSingleton.loggedIn());
		return App.follow(main);
	}

	private static MainActivity logInOn(LoginActivity login, String email, String password) throws Exception {
		type(login.getWindow().getDecorView(), R.id.et_login_email, email);
		type(login.getWindow().getDecorView(), R.id.et_login_password, password);
		login.findViewById(R.id.txt_btn_login).performClick();
		return App.follow(login);
	}

	@Test
	public void aGuestIsAskedToLogInAndReachesLoginFromTheDrawer() throws Exception {
		LoginActivity login = App.launch();
		// The guest button reaches the main screen with no account.
		login.findViewById(R.id.txt_btn_guest).performClick();
		MainActivity main = App.follow(login);
		assertEquals("Guest", userName(main));
		// A guest's drawer ends with Login/Register in place of the account items.
		assertTrue(drawerItems(main).endsWith("Tell your Friends;Login/Register;"));

		String guestAlert = "You are using the app as a guest. Please log in to use this feature.";
		for (String label : new String[] { "My Favorites", "My Comments", "Recently Viewed", "Send Feedback" }) {
			// Each members-only item shows the same alert and leaves the home screen in place; the
			// label names the failing item.
			assertEquals(label, guestAlert, drawerAlert(main, label));
			assertTrue(screen(main) instanceof HomeFragment);
		}
		App.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE); // Login
		// getNextStartedActivity consumes the intent, so the next check sees only the one the
		// drawer item starts.
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		App.drawer(main, "Login/Register");
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Leaving through the drawer also finishes the main screen.
		assertTrue(main.isFinishing());
	}

	@Test
	public void registerSignOutAndLogInAgain() throws Exception {
		LoginActivity login = App.launch();
		View form = login.getWindow().getDecorView();
		type(form, R.id.et_full_name, "Nina Das");
		type(form, R.id.et_register_email, "nina@example.com");
		type(form, R.id.et_register_password, "nina123");
		type(form, R.id.et_confirm_password, "nina124");
		// A mismatched confirmation is refused before the account is created.
		assertEquals("Your password did not match.", alertAfterTap(login.findViewById(R.id.txt_btn_register)));
		type(form, R.id.et_confirm_password, "nina123");
		login.findViewById(R.id.txt_btn_register).performClick();
		MainActivity main = App.follow(login);
		assertEquals("Nina Das", userName(main));
		assertTrue(drawerItems(main).endsWith("Tell your Friends;Change Password;Sign Out;"));

		// After signing out, a second registration with the same address but another name is
		// refused.
		login = signOut(main);
		type(form = login.getWindow().getDecorView(), R.id.et_full_name, "Nina D");
		type(form, R.id.et_register_email, "nina@example.com");
		type(form, R.id.et_register_password, "x");
		type(form, R.id.et_confirm_password, "x");
		assertEquals("This e-mail address is already registered.", alertAfterTap(login.findViewById(R.id.txt_btn_register)));
		type(form, R.id.et_login_email, "nina@example");
		// An address without a top-level domain is rejected on login.
		assertEquals("Please enter a valid e-mail address.", alertAfterTap(login.findViewById(R.id.txt_btn_login)));
		type(form, R.id.et_login_email, "nina@example.com");
		type(form, R.id.et_login_password, "wrong");
		assertEquals("Invalid e-mail or password.", alertAfterTap(login.findViewById(R.id.txt_btn_login)));
		// A failed login opens no screen and leaves the user signed out.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(iBuildMartSingleton.loggedIn());

		// The original password still works and the drawer shows the name from the first
		// registration, so the refused attempt changed nothing.
		assertEquals("Nina Das", userName(logInOn(login, "nina@example.com", "nina123")));
	}

	/** Signs in through the sign-in stand-in's account dialog. */
	private static MainActivity socialSignIn(LoginActivity login, int button, String name, String email) throws Exception {
		login.findViewById(button).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's view holds two fields, name first and e-mail second.
		ViewGroup fields = (ViewGroup) shadowOf(picker).getView();
		((EditText) fields.getChildAt(0)).setText(name);
		((EditText) fields.getChildAt(1)).setText(email);
		App.press(picker, DialogInterface.BUTTON_POSITIVE);
		return App.follow(login);
	}

	@Test
	public void facebookAndGooglePlusSignInShowTheAccount() throws Exception {
		MainActivity main = socialSignIn(App.launch(), R.id.txt_btn_facebook, "Omar Farooq", "omar@example.com");
		assertTrue(main.getIntent().getBooleanExtra("share", false)); // first sign-in: MainActivity shares the app
		// The first sign-in button stores mode 1; the second, below, stores 2.
		assertEquals(1, iBuildMartSingleton.INSTANCE.getAppPrefs().getInt("authentication_mode", 0));
		assertEquals("Omar Farooq", userName(main));
		assertTrue(drawerItems(main).endsWith("Tell your Friends;Sign Out;"));
		// the drawer's photo comes through the Graph picture address
		App.waitFor(() -> iBuildMartSingleton.FB_USER_PHOTO != null);
		assertSame(iBuildMartSingleton.FB_USER_PHOTO,
				((BitmapDrawable) ((ImageView) main.findViewById(R.id.img_user_image)).getDrawable()).getBitmap());

		LoginActivity login = signOut(main);
		// Signing out clears the stored photo address.
		assertNull(iBuildMartSingleton.FB_USER_PHOTO_URL);
		main = socialSignIn(login, R.id.txt_btn_facebook, "Omar Farooq", "omar@example.com");
		// A default of true makes the check pass only when the extra is present and false.
		assertFalse("known account: no share", main.getIntent().getBooleanExtra("share", true));

		main = socialSignIn(signOut(main), R.id.txt_btn_google_plus, "Lata Iyer", "lata@example.com");
		assertEquals(2, iBuildMartSingleton.INSTANCE.getAppPrefs().getInt("authentication_mode", 0));
		assertEquals("Lata Iyer", userName(main));
		// An account from the second button gets no Change Password item, and no photo address is
		// set.
		assertFalse(drawerItems(main).contains("Change Password"));
		assertNull(iBuildMartSingleton.FB_USER_PHOTO_URL);
	}

	@Test
	public void resetPasswordFromLogin() throws Exception {
		LoginActivity login = App.launch();
		// The address typed on Login is the one reset, as the final login with the new password
		// shows.
		type(login.getWindow().getDecorView(), R.id.et_login_email, "john@example.com");
		login.findViewById(R.id.txt_forgot_password).performClick();
		ResetPasswordActivity reset = App.follow(login);
		View form = reset.getWindow().getDecorView();
		type(form, R.id.et_new_password, "fresh4");
		type(form, R.id.et_confirm_new_password, "fresh5");
		assertEquals("Your password did not match.", alertAfterTap(reset.findViewById(R.id.txt_btn_reset_password)));
		type(form, R.id.et_confirm_new_password, "fresh4");
		assertEquals("Your password has been reset. Please log in with your new password.",
				alertAfterTap(reset.findViewById(R.id.txt_btn_reset_password)));
		// Confirming the success alert finishes the reset screen, which has started Login.
		App.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(reset.isFinishing());
		login = App.follow(reset);
		assertEquals("John Dsouza", userName(logInOn(login, "john@example.com", "fresh4")));
	}

	@Test
	public void resetForAnUnknownAddressShowsTheServersReason() throws Exception {
		LoginActivity login = App.launch();
		type(login.getWindow().getDecorView(), R.id.et_login_email, "nobody@example.com");
		login.findViewById(R.id.txt_forgot_password).performClick();
		ResetPasswordActivity reset = App.follow(login);
		type(reset.getWindow().getDecorView(), R.id.et_new_password, "abc");
		type(reset.getWindow().getDecorView(), R.id.et_confirm_new_password, "abc");
		// The server's reason is shown, the new password field is emptied and the screen stays
		// open.
		assertEquals("No account is registered with this e-mail address.",
				alertAfterTap(reset.findViewById(R.id.txt_btn_reset_password)));
		assertEquals("", ((EditText) reset.findViewById(R.id.et_new_password)).getText().toString());
		assertFalse(reset.isFinishing());
	}

	@Test
	public void changePasswordFromTheDrawer() throws Exception {
		MainActivity main = App.logIn("meera@example.com", "secret3");
		// Change Password shows as a fragment inside the main screen, not as a new activity.
		App.drawer(main, "Change Password");
		View form = screen(main).getView();
		assertTrue(screen(main) instanceof ChangePasswordFragment);
		type(form, R.id.et_current_password, "secret3");
		type(form, R.id.et_new_password, "better3");
		type(form, R.id.et_confirm_password, "better4");
		assertEquals("Your password did not match.", alertAfterTap(form.findViewById(R.id.txt_submit_pwd)));

		type(form, R.id.et_current_password, "secret9");
		type(form, R.id.et_confirm_password, "better3");
		// A wrong current password is refused and the new password field is emptied.
		assertEquals("Your old password is not correct.", alertAfterTap(form.findViewById(R.id.txt_submit_pwd)));
		assertEquals("", ((EditText) form.findViewById(R.id.et_new_password)).getText().toString());

		type(form, R.id.et_current_password, "secret3");
		type(form, R.id.et_new_password, "better3");
		type(form, R.id.et_confirm_password, "better3");
		assertEquals("Your password has been changed.", alertAfterTap(form.findViewById(R.id.txt_submit_pwd)));
		// Success, once confirmed, returns to the home screen.
		App.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(screen(main) instanceof HomeFragment);

		// After signing out, the new password logs the same account in.
		assertEquals("Meera Shah", userName(logInOn(signOut(main), "meera@example.com", "better3")));
	}

	@Test
	public void anEmptyPasswordFieldKeepsTheUserOnChangePassword() throws Exception {
		MainActivity main = App.logIn("ravi@example.com", "secret2");
		App.drawer(main, "Change Password");
		View form = screen(main).getView();
		// Submitting the empty form asks for the current password, and confirming keeps the
		// change-password screen open.
		assertEquals("Please enter your current password.", alertAfterTap(form.findViewById(R.id.txt_submit_pwd)));
		App.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(screen(main) instanceof ChangePasswordFragment);
	}
}
