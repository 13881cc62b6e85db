/*
 * Drives the signed-in user's comments screen under Robolectric against the test backend. Each
 * test logs in a seeded user, opens the list from the drawer and reads rows through the adapter.
 * The helpers build rows, read the latest AlertDialog's message and tap a row's edit or delete
 * icon. With them the tests edit a comment, refuse a blank edit, delete down to the empty
 * placeholder, retry a delete that failed while the server was down, and delete after the session
 * expired. Every test chooses the action bar's Edit item before deleting, because that is what
 * shows the delete icons.
 */
package com.caldelio.ibuildmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.caldelio.rudra.R;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;

/** J27: the signed-in user's comments from the drawer: list, Edit/Done, edit, delete. */
@RunWith(RobolectricTestRunner.class)
public class MyCommentsTest extends TestBackend {

	/**
	 * Opens the drawer's "My Comments" entry and waits until builder_listView exists and has an
	 * adapter. The view is looked up again after the wait because the lambda's local cannot leave
	 * it. A second call reloads the list, which is how the first test sees what the server kept.
	 */
	private static ListView myComments(MainActivity main) throws Exception {
		App.drawer(main, "My Comments");
		App.waitFor(() -> {
			ListView list = (ListView) main.findViewById(R.id.builder_listView);
			return list != null && list.getAdapter() != null;
		});
		return (ListView) main.findViewById(R.id.builder_listView);
	}

	/**
	 * Builds a fresh row from the adapter with no recycled view. The row therefore reflects the
	 * adapter's current data, even for rows not laid out on screen.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String comment(ListView list, int position) {
		return ((TextView) row(list, position).findViewById(R.id.txt_comment)).getText().toString();
	}

	/**
	 * Returns the message of the most recent AlertDialog as a string, or null when no dialog has
	 * been shown. The waits below compare it with the expected text.
	 */
	private static String alert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** The action bar's Edit item, which leaves the bar when hidden. */
	private static boolean editShown(MainActivity main) {
		View edit = main.findViewById(R.id.edit);
		return edit != null && edit.isShown();
	}

	/**
	 * Taps the row's edit icon, replaces the text in et_comment and taps submit; the caller checks
	 * the outcome.
	 */
	private static void edit(MainActivity main, ListView list, int position, String text) {
		row(list, position).findViewById(R.id.img_project_edit).performClick();
		((EditText) main.findViewById(R.id.et_comment)).setText(text);
		main.findViewById(R.id.txt_submit).performClick();
	}

	/**
	 * Asserts the confirmation text before pressing the positive button, so a missing or different
	 * confirmation fails here.
	 */
	private static void delete(ListView list, int position) {
		row(list, position).findViewById(R.id.img_project_delete).performClick();
		assertEquals("Are you sure you want to delete this comment?", alert());
		App.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void myCommentsAreListedEditedAndDeleted() throws Exception {
		MainActivity main = App.logIn("asha@example.com", "secret1");
		ListView list = myComments(main);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Green Acres", ((TextView) row(list, 0).findViewById(R.id.txt_project_name)).getText().toString());
		assertEquals("Visited the sample flat, well finished.", comment(list, 0));
		assertEquals("17 Feb 2024", ((TextView) row(list, 0).findViewById(R.id.txt_commented_on)).getText().toString());

		// Opening the editor on its own first shows that it is pre-filled with the row's current
		// text.
		row(list, 0).findViewById(R.id.img_project_edit).performClick();
		assertEquals("Visited the sample flat, well finished.", ((EditText) main.findViewById(R.id.et_comment)).getText().toString());
		edit(main, list, 0, "The sample flat was even better on a second visit.");
		App.waitFor(() -> "Your comment has been updated.".equals(alert()));
		assertEquals("The sample flat was even better on a second visit.", comment(list, 0));

		// Edit shows the delete icons, Done hides them
		assertTrue(editShown(main));
		// Before the Edit menu item is chosen the delete icons are GONE; choosing it makes row 1's
		// icon VISIBLE.
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.img_project_delete).getVisibility());
		shadowOf(main).clickMenuItem(R.id.edit);
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.img_project_delete).getVisibility());
		delete(list, 1);
		App.waitFor(() -> list.getAdapter().getCount() == 1);

		// What the server now holds
		ListView again = myComments(main);
		assertEquals(1, again.getAdapter().getCount());
		assertEquals("The sample flat was even better on a second visit.", comment(again, 0));
	}

	@Test
	public void anEmptyEditIsRefusedAndTheLastDeleteLeavesThePlaceholder() throws Exception {
		MainActivity main = App.logIn("ravi@example.com", "secret2");
		ListView list = myComments(main);
		assertEquals(3, list.getAdapter().getCount());

		// Text made only of spaces counts as empty: the alert appears, the edit panel ends GONE
		// and row 0 keeps its old text.
		edit(main, list, 0, "   ");
		assertEquals("Please enter your comment.", alert());
		assertEquals(View.GONE, main.findViewById(R.id.dialog_edit_comment).getVisibility());
		assertEquals("Good layouts and plenty of light.", comment(list, 0));

		shadowOf(main).clickMenuItem(R.id.edit);
		// Deleting index 2 and then index 0 of three rows leaves the row that was at index 1.
		delete(list, 2);
		App.waitFor(() -> list.getAdapter().getCount() == 2);
		delete(list, 0);
		App.waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("Builder answered all our questions.", comment(list, 0));
		// The placeholder stays hidden while one row remains and appears only when the count
		// reaches 0. At that point the Edit item is gone as well.
		assertEquals(View.GONE, main.findViewById(R.id.place_holder_layout).getVisibility());
		delete(list, 0);
		App.waitFor(() -> list.getAdapter().getCount() == 0);
		assertEquals(View.VISIBLE, main.findViewById(R.id.place_holder_layout).getVisibility());
		assertEquals("No comments", ((TextView) main.findViewById(R.id.place_holder_header)).getText().toString());
		assertFalse(editShown(main));
	}

	@Test
	public void tryAgainAfterAFailedDeleteListsEachCommentOnce() throws Exception {
		MainActivity main = App.logIn("meera@example.com", "secret3");
		ListView list = myComments(main);
		shadowOf(main).clickMenuItem(R.id.edit);
		// With the server down the delete fails and the low-connection alert is shown; the server
		// is brought back before Try Again is pressed.
		TestBackend.server.setDown(true);
		delete(list, 0);
		App.waitFor(() -> main.getString(R.string.low_connection_msg).equals(alert()));
		TestBackend.server.setDown(false);
		// The adapter instance is kept so the wait below ends only once Try Again installs a new
		// one. The count of 3 shows that the failed delete removed nothing and the reload added no
		// duplicates.
		Object shown = list.getAdapter();
		App.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE); // Try Again
		App.waitFor(() -> list.getAdapter() != shown);
		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	public void aDeleteInAnExpiredSessionShowsTheServersMessageAndLeavesTheOtherRows() throws Exception {
		MainActivity main = App.logIn("john@example.com", "secret4");
		ListView list = myComments(main);
		assertEquals(3, list.getAdapter().getCount());
		// The same account signs in on another device: this session's token expires
		new URL(TestBackend.domain + "user_login?" + iBuildMartSingleton.PARAM_APP_ID
				+ "&user_email=" + iBuildMartSingleton.urlEncode(Backend.encrypt("john@example.com"))
				+ "&authentication_key=" + iBuildMartSingleton.urlEncode(Backend.encrypt("secret4"))).openStream().close();

		shadowOf(main).clickMenuItem(R.id.edit);
		delete(list, 0);
		App.waitFor(() -> "Your session has expired. Please log in again.".equals(alert()));
		// Row 0, the one the delete targeted, is still listed after the expired-session message,
		// next to row 1.
		assertEquals("Price is fair for Baner.", comment(list, 0));
		assertEquals("Tower A looks ready.", comment(list, 1));
	}
}
