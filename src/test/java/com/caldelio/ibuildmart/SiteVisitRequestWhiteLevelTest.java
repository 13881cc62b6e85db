/*
 * Exercises the activity behind the first customer care tile: a site visit form, a service request
 * form and a customer portal tab. The open helper logs in, opens customer care, waits for its grid
 * and taps the first tile. Fields are filled by setting EditText text directly. Each submit clears
 * earlier dialogs and waits for the next non-progress alert, whose message is returned. Sent
 * requests are checked against the test backend's site_visit and service_request records, and tab
 * switches are checked by view visibility.
 */
package com.caldelio.ibuildmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.caldelio.rudra.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J29 (single-builder build): Customer care's Request Site Visit tile: site visit, service request, customer portal. */
@RunWith(RobolectricTestRunner.class)
public class SiteVisitRequestWhiteLevelTest extends TestBackend {

	private static SiteVisitRequestActivity open() throws Exception {
		MainActivity main = App.logIn("asha@example.com", "secret1");
		main.findViewById(R.id.img_customer_center).performClick();
		CustomerCareActivity care = App.follow(main);
		// The grid fills asynchronously, so the test waits until it has at least one child before
		// clicking the first tile's image.
		App.waitFor(() -> {
			GridView grid = (GridView) care.findViewById(R.id.cc_gridView);
			return grid != null && grid.getChildCount() > 0;
		});
		((GridView) care.findViewById(R.id.cc_gridView)).getChildAt(0).findViewById(R.id.cc_image).performClick();
		return App.follow(care);
	}

	private static void type(SiteVisitRequestActivity activity, int field, String text) {
		((EditText) activity.findViewById(field)).setText(text);
	}

	private static String field(SiteVisitRequestActivity activity, int field) {
		return ((EditText) activity.findViewById(field)).getText().toString();
	}

	private static String alert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Progress dialogs are skipped, so a spinner shown while submitting is not taken as the
		// answer. A null result means no message dialog has appeared yet.
		return dialog == null || dialog instanceof ProgressDialog ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	private static String submitted(SiteVisitRequestActivity activity, int button) throws Exception {
		// Resetting first hides the alert from any earlier submit, so the wait ends only on this
		// submit's answer.
		ShadowAlertDialog.reset();
		activity.findViewById(button).performClick();
		App.waitFor(() -> alert() != null);
		return alert();
	}

	@Test
	public void aSiteVisitRequestIsSentAndTheFormCleared() throws Exception {
		SiteVisitRequestActivity request = open();
		assertEquals("Service Request", request.getTitle().toString());
		type(request, R.id.svr_full_name, "Asha Rao");
		type(request, R.id.svr_contact_number, "9820012345");
		type(request, R.id.svr_message, "Saturday morning, please.");

		assertEquals("Thank you, Asha Rao. We will call you on 9820012345 to fix your site visit.", submitted(request, R.id.svr_btn_submit));
		// The last site_visit record is this request, however many records the backend already
		// held.
		JSONObject sent = TestBackend.server.records("site_visit").get(TestBackend.server.records("site_visit").size() - 1);
		assertEquals("2", sent.getString("app_id"));
		assertEquals("Saturday morning, please.", sent.getString("message"));
		// After a successful request the form fields are cleared.
		assertEquals("", field(request, R.id.svr_full_name));
		assertEquals("", field(request, R.id.svr_message));

		// The portal tab shows the customer portal page
		request.findViewById(R.id.txt_customer_portal_request).performClick();
		assertEquals(View.VISIBLE, request.findViewById(R.id.fl_customer_portal).getVisibility());
		assertEquals(View.GONE, request.findViewById(R.id.fl_site_visit_request).getVisibility());
		assertEquals("http://customer-portal.example/", shadowOf((WebView) request.findViewById(R.id.webView_portal)).getLastLoadedUrl());
	}

	@Test
	public void incompleteFormsAndABadEmailAreRefusedThenAServiceRequestIsSent() throws Exception {
		SiteVisitRequestActivity request = open();
		// The count is taken first, so the refused submits can be shown to add no site visit
		// record.
		int visits = TestBackend.server.records("site_visit").size();
		type(request, R.id.svr_full_name, "Asha Rao");
		type(request, R.id.svr_message, "Any weekday.");
		// With the contact number empty, the site visit is refused.
		assertEquals("Please fill in all the details.", submitted(request, R.id.svr_btn_submit));

		request.findViewById(R.id.txt_service_request).performClick();
		assertEquals(View.VISIBLE, request.findViewById(R.id.fl_service_request).getVisibility());
		type(request, R.id.sr_full_name, "Asha Rao");
		type(request, R.id.sr_registration_number, "REG-42");
		// With the unit number and email still empty, the service request is refused.
		assertEquals("Please fill in all the details.", submitted(request, R.id.sr_btn_submit));
		type(request, R.id.sr_unit_number, "A-1203");
		type(request, R.id.sr_email_address, "asha@example");
		// An address with no dot after the @ is refused as invalid.
		assertEquals("Please enter a valid e-mail address.", submitted(request, R.id.sr_btn_submit));
		type(request, R.id.sr_email_address, "asha@example.com");
		((CheckBox) request.findViewById(R.id.cb_payment_receipt)).setChecked(true);
		// Other asks for its text
		((CheckBox) request.findViewById(R.id.cb_other)).setChecked(true);
		assertEquals(View.VISIBLE, request.findViewById(R.id.sr_other_message).getVisibility());
		// Checking Other without filling its text is still refused, and nothing has reached either
		// record list.
		assertEquals("Please fill in all the details.", submitted(request, R.id.sr_btn_submit));
		assertEquals(visits, TestBackend.server.records("site_visit").size());
		assertEquals(0, TestBackend.server.records("service_request").size());

		type(request, R.id.sr_other_message, "Parking allotment letter");
		assertEquals("Your service request for unit A-1203 is registered as SR-1.", submitted(request, R.id.sr_btn_submit));
		JSONObject sent = TestBackend.server.records("service_request").get(0);
		assertEquals("asha@example.com", sent.getString("email_address"));
		// Only payment receipt and Other are checked, so the five flags read 0 1 0 0 1 in the
		// order wl, pr, dl, erp, other.
		assertEquals("0 1 0 0 1", sent.getString("flag_wl") + " " + sent.getString("flag_pr") + " " + sent.getString("flag_dl") + " "
				+ sent.getString("flag_erp") + " " + sent.getString("flag_other"));
		assertEquals("Parking allotment letter", sent.getString("other_message"));
		// After success the form resets: the unit is cleared, Other is unchecked and its text
		// field is hidden again.
		assertEquals("", field(request, R.id.sr_unit_number));
		assertFalse(((CheckBox) request.findViewById(R.id.cb_other)).isChecked());
		assertEquals(View.GONE, request.findViewById(R.id.sr_other_message).getVisibility());
	}

	@Test
	public void theServiceRequestTabTakesOverFromThePortalTab() throws Exception {
		SiteVisitRequestActivity request = open();
		request.findViewById(R.id.txt_customer_portal_request).performClick();
		request.findViewById(R.id.txt_service_request).performClick();
		assertEquals(View.VISIBLE, request.findViewById(R.id.fl_service_request).getVisibility());
		assertEquals(View.GONE, request.findViewById(R.id.fl_customer_portal).getVisibility());
		// The inactive portal tab's text turns gray when the service request tab takes over.
		assertEquals(Color.GRAY, ((TextView) request.findViewById(R.id.txt_customer_portal_request)).getCurrentTextColor());
	}
}
