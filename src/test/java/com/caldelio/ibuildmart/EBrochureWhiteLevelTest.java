/*
 * A test covers the e-Brochure list, which opens from tile 1 of the Customer care grid. Helpers
 * open the list and wait for its two rows, and they fetch the first row's download-or-view icon
 * and the drawable resource it shows. The test downloads the first brochure with a progress dialog
 * and opens the PDF with ACTION_VIEW. It checks that the file matches the stub server's copy and
 * that the icon has changed to view. It then reopens the list to open the kept copy without a
 * download, and finally checks the toast shown when no PDF viewer can be found.
 */
package com.caldelio.ibuildmart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldelio.rudra.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J32 (single-builder build): Customer care's e-Brochure tile, the list, the download and the PDF. */
@RunWith(RobolectricTestRunner.class)
public class EBrochureWhiteLevelTest extends TestBackend {

	private static EBrochureActivity openBrochures(CustomerCareActivity care) throws Exception {
		((GridView) care.findViewById(R.id.cc_gridView)).getChildAt(1).findViewById(R.id.cc_image).performClick();
		EBrochureActivity brochures = App.follow(care);
		// The rows arrive from the server, and icon reads getChildAt(0), so the test waits until
		// both rows are attached.
		App.waitFor(() -> ((ListView) brochures.findViewById(R.id.builder_listView)).getChildCount() == 2);
		return brochures;
	}

	private static ImageView icon(EBrochureActivity brochures) {
		return (ImageView) ((ListView) brochures.findViewById(R.id.builder_listView)).getChildAt(0).findViewById(R.id.icon_download_or_view);
	}

	private static int iconShown(EBrochureActivity brochures) {
		return shadowOf(icon(brochures).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void downloadsWithProgressOpensThePdfAndThenOpensTheKeptCopyAtOnce() throws Exception {
		MainActivity main = App.logIn("asha@example.com", "secret1");
		main.findViewById(R.id.img_customer_center).performClick();
		CustomerCareActivity care = App.follow(main);
		App.waitFor(() -> ((GridView) care.findViewById(R.id.cc_gridView)).getChildCount() == 6);
		EBrochureActivity brochures = openBrochures(care);
		View row = ((ListView) brochures.findViewById(R.id.builder_listView)).getChildAt(0);
		assertEquals("Skyline Towers", ((TextView) row.findViewById(R.id.txt_project_name2)).getText().toString());
		assertEquals("Mumbai, Thane", ((TextView) row.findViewById(R.id.txt_project_area2)).getText().toString());
		assertEquals(R.drawable.download_icon2, iconShown(brochures));

		icon(brochures).performClick();
		// The download's progress dialog is captured right after the tap, before the wait below,
		// so its final progress can be checked.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		App.waitFor(() -> shadowOf(brochures).peekNextStartedActivity() != null);
		// The viewer starts only once the progress has reached 100.
		assertEquals(100, progress.getProgress());
		Intent pdf = shadowOf(brochures).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, pdf.getAction());
		assertEquals("application/pdf", pdf.getType());
		// The downloaded file must match the stub backend's brochure byte for byte, and that file
		// is read relative to the working directory.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/backend/data/files/brochure.pdf")),
				Files.readAllBytes(new File(pdf.getData().getPath()).toPath()));
		// The icon changes from download to view only after the download has finished.
		App.waitFor(() -> iconShown(brochures) == R.drawable.view_icon2);

		// the kept copy opens without a download, also when the list is opened again
		brochures.finish();
		EBrochureActivity again = openBrochures(care);
		assertEquals(R.drawable.view_icon2, iconShown(again));
		// The test remembers the latest dialog so that a new download dialog would show up as a
		// different object.
		Dialog listProgress = ShadowDialog.getLatestDialog();
		icon(again).performClick();
		// The reopened list starts the viewer on the same file URI as the first download.
		assertEquals(pdf.getData(), shadowOf(again).getNextStartedActivity().getData());
		assertEquals(listProgress, ShadowDialog.getLatestDialog()); // no download

		// From here on, startActivity fails when no activity resolves the intent, so the PDF view
		// intent is not recorded and the app shows a toast instead.
		shadowOf(again.getApplication()).checkActivities(true); // no PDF viewer installed
		icon(again).performClick();
		assertNull(shadowOf(again).getNextStartedActivity());
		assertEquals("No Application Available to View PDF", ShadowToast.getTextOfLatestToast());
	}
}
