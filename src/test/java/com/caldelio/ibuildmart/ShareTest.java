/*
 * Drives the app's share screens end to end under Robolectric. Each test signs in through the App
 * helpers, opens a share screen, taps a network, and hands back through receiveResult the result
 * the other app would give. Other apps exist only as packages and intent filters in the shadow
 * package manager, and Facebook also as a content provider. What the app records is read back from
 * the test backend's server, polled until the expected number of records for that user exists, so
 * assertions wait for the app's asynchronous calls instead of racing them.
 */
package com.caldelio.ibuildmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.caldelio.ibuildmart.share.PostMassage;
import com.caldelio.ibuildmart.share.PrepareRequestTokenActivity;
import com.caldelio.ibuildmart.share.ShareActivity;
import com.caldelio.rudra.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/**
 * J15: Tell your friends and the project share through ShareActivity, and MainActivity's share after a
 * first social sign-in. Robolectric is the host: the other apps are installed packages whose results the
 * test hands back, as those apps would.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest extends TestBackend {

	/**
	 * Every install below goes through this shadow, so the app's own package and intent queries
	 * resolve to the fake apps registered here.
	 */
	private static ShadowPackageManager packages() {
		return shadowOf(iBuildMartSingleton.INSTANCE.getPackageManager());
	}

	/** An installed app with an activity for this action (and MIME type). */
	private static void install(String packageName, String activity, String action, String type) throws Exception {
		// The PackageInfo gets an ApplicationInfo with the same package name, so lookups by
		// package name see the app as installed.
		PackageInfo app = new PackageInfo();
		app.packageName = packageName;
		app.applicationInfo = new ApplicationInfo();
		app.applicationInfo.packageName = packageName;
		packages().installPackage(app);
		// The package alone has no activities; the component and then a filter on it are
		// registered so intent resolution for this action finds the activity.
		ComponentName component = new ComponentName(packageName, activity);
		packages().addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(action);
		// Android adds CATEGORY_DEFAULT to implicit intents passed to startActivity, so a filter
		// without this category would never match them.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// A null type, as for the Facebook platform activity, leaves the filter with no data type.
		if (type != null)
			filter.addDataType(type);
		packages().addIntentFilterForActivity(component, filter);
	}

	/** The Facebook app's protocol versions, as its content provider answers the SDK. */
	public static class FacebookVersions extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A one-column cursor with a single row is the whole answer to the version query,
			// whatever uri, projection or selection is asked for.
			MatrixCursor versions = new MatrixCursor(new String[] { "version" });
			versions.addRow(new Object[] { 20130618 });
			return versions;
		}

		/**
		 * Returning true marks the provider as loaded; only query gives a real answer, and the
		 * other operations return null or zero.
		 */
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * The Facebook app on an emulator running this debuggable build (where the SDK checks no signature):
	 * its platform activity, which the SDK's share dialog starts, and its versions provider.
	 */
	private static void installFacebook() throws Exception {
		// Both changes are process-wide, to the shadow Build and the shared application info, so
		// they stay in force for the rest of the test, including later calls to tellYourFriends.
		ShadowBuild.setBrand("generic");
		iBuildMartSingleton.INSTANCE.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		install("com.facebook.katana", "com.facebook.katana.PlatformActivity", "com.facebook.platform.PLATFORM_ACTIVITY", null);
		// Registering under this authority sends the SDK's version lookup to FacebookVersions.
		ShadowContentResolver.registerProviderInternal("com.facebook.katana.provider.PlatformProvider", new FacebookVersions());
	}

	/** What Facebook's share dialog hands back: "post" when the user posted, "cancel" when not. */
	private static Intent facebookResult(String gesture) {
		// The share screen's result carries this extra. In
		// eachNetworkRecordsItsIdAndAMissingAppNone, "cancel" must leave no record even though the
		// result code is RESULT_OK.
		return new Intent().putExtra("com.facebook.platform.extra.COMPLETION_GESTURE", gesture);
	}

	/**
	 * Each call starts a new ShareActivity from the drawer. A screen that has received a result
	 * finishes, so it cannot be reused.
	 */
	private static ShareActivity tellYourFriends(MainActivity main) throws Exception {
		App.drawer(main, "Tell your Friends");
		return App.follow(main);
	}

	/** Taps a network and returns the intent it hands to the other app. */
	private static Intent tap(Activity share, int network) {
		// getNextStartedActivity consumes the intent, so a second tap on the same screen returns
		// that tap's intent. The WhatsApp retry depends on this.
		share.findViewById(network).performClick();
		return shadowOf(share).getNextStartedActivity();
	}

	/** The networks the user's shares of this kind were recorded with, once there are so many. */
	private static List<String> recorded(String kind, String userId, int count) throws Exception {
		// The list is cleared on each poll so earlier passes leave no duplicates. Ids keep the
		// server's record order, so the assertions also check the order of the shares.
		List<String> ids = new ArrayList<String>();
		App.waitFor(() -> {
			ids.clear();
			for (JSONObject record : TestBackend.server.records(kind))
				if (record.optString("user_id").equals(userId))
					ids.add(record.optString("networks_id"));
			// The wait ends only on an exact count; one extra record keeps it polling.
			return ids.size() == count;
		});
		return ids;
	}

	private static String toast() {
		// Returns null when no toast has shown yet. Otherwise it reads the text of the latest
		// toast's view, which must be a TextView for the cast to succeed.
		return ShadowToast.getLatestToast() == null ? null : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
	}

	@Test
	public void tellYourFriendsByEmailIsRecordedForTheUserButNotWhenCancelled() throws Exception {
		MainActivity main = App.logIn("ravi@example.com", "secret2");
		ShareActivity share = tellYourFriends(main);
		assertEquals("Share this App", ((TextView) share.findViewById(R.id.share_title_tv)).getText().toString());
		// a share cancelled in the other app is not recorded
		shadowOf(share).receiveResult(tap(share, R.id.rl_googleplus), Activity.RESULT_CANCELED, null);
		// A cancelled result still finishes the share screen; it just adds no record.
		assertTrue(share.isFinishing());

		// The first screen has finished, so a new one is opened for the email share.
		share = tellYourFriends(main);
		Intent mail = tap(share, R.id.rl_email);
		assertEquals("mailto", mail.getData().getScheme());
		assertTrue(mail.getDataString().contains("subject=Try the Rudra app&body=I use Rudra to find new homes."));
		// the mail app reports the mail sent
		shadowOf(share).receiveResult(mail, Activity.RESULT_OK, null);

		// Email is recorded as network id "3", once, for the signed-in user "2".
		assertEquals(List.of("3"), recorded("tell_a_friend", "2", 1));
		assertTrue(share.isFinishing());
	}

	@Test
	public void eachNetworkRecordsItsIdAndAMissingAppNone() throws Exception {
		MainActivity main = App.logIn("meera@example.com", "secret3");

		ShareActivity share = tellYourFriends(main);
		// SMS goes out as an sms: URI with the text in the sms_body extra.
		Intent sms = tap(share, R.id.rl_sms);
		assertEquals("sms", sms.getData().getScheme());
		assertEquals("Find your next home with the Rudra app!\nhttps://play.google.com/store/apps/details?id=com.caldelio.rudra",
				sms.getStringExtra("sms_body"));
		shadowOf(share).receiveResult(sms, Activity.RESULT_OK, null);

		// Without WhatsApp its store page opens and nothing is shared
		share = tellYourFriends(main);
		Intent store = tap(share, R.id.rl_whatsapp);
		assertEquals("market://details?id=com.whatsapp", store.getDataString());
		// The same tap that opens the store page also shows this toast.
		assertEquals("WhatsApp not Installed", ShadowToast.getTextOfLatestToast());
		// The screen is still open because no result was handed back, so after installing WhatsApp
		// with a text/plain SEND filter the same screen is tapped again and now targets the app's
		// package.
		install("com.whatsapp", "com.whatsapp.ContactPicker", Intent.ACTION_SEND, "text/plain");
		Intent whatsApp = tap(share, R.id.rl_whatsapp);
		assertEquals("com.whatsapp", whatsApp.getPackage());
		shadowOf(share).receiveResult(whatsApp, Activity.RESULT_OK, null);

		share = tellYourFriends(main);
		Intent plus = tap(share, R.id.rl_googleplus);
		assertEquals("I use Rudra to find new homes. \nhttps://play.google.com/store/apps/details?id=com.caldelio.rudra",
				plus.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(share).receiveResult(plus, Activity.RESULT_OK, null);

		installFacebook();
		share = tellYourFriends(main);
		Intent facebook = tap(share, R.id.rl_facebook);
		assertEquals("com.facebook.katana", facebook.getPackage());
		assertEquals("I use Rudra to find new homes.", facebook.getStringExtra("com.facebook.platform.extra.DESCRIPTION"));
		// Facebook answers RESULT_OK in both cases; only the completion gesture tells a post from
		// a cancel.
		shadowOf(share).receiveResult(facebook, Activity.RESULT_OK, facebookResult("cancel"));
		share = tellYourFriends(main);
		facebook = tap(share, R.id.rl_facebook);
		shadowOf(share).receiveResult(facebook, Activity.RESULT_OK, facebookResult("post"));

		// With Twitter installed, the tap goes straight to its post activity instead of the OAuth
		// sign-in used when the app is missing.
		install("com.twitter.android", "com.twitter.android.PostActivity", Intent.ACTION_SEND, "text/plain");
		share = tellYourFriends(main);
		Intent tweet = tap(share, R.id.rl_twitter);
		assertEquals("com.twitter.android.PostActivity", tweet.getComponent().getClassName());
		assertEquals("Find your next home with Rudra https://play.google.com/store/apps/details?id=com.caldelio.rudra",
				tweet.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(share).receiveResult(tweet, Activity.RESULT_OK, null);

		// SMS, WhatsApp, Google+, Facebook once posted (not when cancelled), Twitter
		assertEquals(List.of("4", "5", "6", "1", "2"), recorded("tell_a_friend", "3", 5));
	}

	@Test
	public void twitterWithoutItsAppSignsInByOAuthThenTweets() throws Exception {
		MainActivity main = App.logIn("john@example.com", "secret4");
		ShareActivity share = tellYourFriends(main);
		share.findViewById(R.id.rl_twitter).performClick();
		// Without the Twitter app, the sign-in activity is started asynchronously, so the test
		// waits for the started intent.
		App.waitFor(() -> shadowOf(share).peekNextStartedActivity() != null);
		// Started activities are only recorded, not run, so the recorded intent is replayed into a
		// PrepareRequestTokenActivity that Robolectric builds and sets up.
		ActivityController<PrepareRequestTokenActivity> signIn = Robolectric.buildActivity(PrepareRequestTokenActivity.class,
				shadowOf(share).getNextStartedActivity()).setup();
		// The browser opens Twitter's authorize page; the user allows the app, and the page sends the
		// browser on to the app's callback
		App.waitFor(() -> shadowOf(signIn.get()).peekNextStartedActivity() != null);
		// The authorize URL is fetched over HTTP with redirects off, so the Location header naming
		// the app's callback can be read instead of followed.
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(signIn.get()).getNextStartedActivity().getDataString()).openConnection();
		page.setInstanceFollowRedirects(false);
		Uri callback = Uri.parse(page.getHeaderField("Location"));
		assertEquals("x-oauthflow-twitter://callback", callback.getScheme() + "://" + callback.getHost());
		// The callback reaches the same sign-in activity as a new intent, which finishes sign-in
		// and starts the post screen.
		signIn.newIntent(new Intent(Intent.ACTION_VIEW, callback));

		PostMassage post = App.follow(signIn.get());
		String text = ((EditText) post.findViewById(R.id.postText)).getText().toString();
		assertEquals("Find your next home with Rudra https://play.google.com/store/apps/details?id=com.caldelio.rudra", text);
		// Posting records a tell_a_friend share with Twitter's id "2" and sends the edited text as
		// the tweet's status.
		post.findViewById(R.id.btn_post).performClick();
		assertEquals(List.of("2"), recorded("tell_a_friend", "4", 1));
		assertEquals(text, TestBackend.server.records("tweet").get(0).getString("status"));
		App.waitFor(() -> "Tweet sent!".equals(toast()));

		// Signed in now, the next Twitter share opens the post screen at once; the same status is refused
		ShareActivity again = tellYourFriends(main);
		again.findViewById(R.id.rl_twitter).performClick();
		App.waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
		post = App.follow(again);
		post.findViewById(R.id.btn_post).performClick();
		// The refused status leaves the tweet count at one and adds no second tell_a_friend
		// record.
		App.waitFor(() -> "Sorry! status is duplicate".equals(toast()));
		assertEquals(1, TestBackend.server.records("tweet").size());
		assertEquals(List.of("2"), recorded("tell_a_friend", "4", 1));
	}

	@Test
	public void projectShareIsRecordedForTheProject() throws Exception {
		MainActivity main = App.logIn("asha@example.com", "secret1");
		main.findViewById(R.id.img_top_rated_projects).performClick();
		BuilderActivity builder = App.follow(main);
		// The builder list fills from the backend asynchronously, so the test waits for a
		// non-empty adapter before using its first row.
		App.waitFor(() -> {
			ListView list = (ListView) builder.findViewById(R.id.builder_listView);
			return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
		});
		ListView list = (ListView) builder.findViewById(R.id.builder_listView);
		// getView builds the first row outside the list's layout, so its project image can be
		// clicked directly.
		list.getAdapter().getView(0, null, list).findViewById(R.id.img_project).performClick();
		ProjectActivity project = App.follow(builder);
		String projectId = project.getIntent().getStringExtra("ProjectId");
		// Sharing starts only once the singleton's project details belong to the clicked project.
		App.waitFor(() -> iBuildMartSingleton.INSTANCE.getProjectDetailInfo() != null
				&& projectId.equals(iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getProjectId()));

		shadowOf(project).clickMenuItem(R.id.share_project);
		ShareActivity share = App.follow(project);
		assertEquals("Share this Project", ((TextView) share.findViewById(R.id.share_title_tv)).getText().toString());
		Intent plus = tap(share, R.id.rl_googleplus);
		assertTrue(plus.getStringExtra(Intent.EXTRA_TEXT).startsWith(project.getIntent().getStringExtra("title") + " in "));
		shadowOf(share).receiveResult(plus, Activity.RESULT_OK, null);

		// A project share is recorded as project_share with Google+'s id "6" and the project's id,
		// and user "1" gets no tell_a_friend record.
		assertEquals(List.of("6"), recorded("project_share", "1", 1));
		assertEquals(projectId, TestBackend.server.records("project_share").get(0).getString("proj_id"));
		assertEquals(0, TestBackend.server.records("tell_a_friend").stream().filter(r -> r.optString("user_id").equals("1")).count());
	}

	/** A social sign-in of an account the backend does not know yet: its provider's picker, then Main. */
	private static MainActivity signInFirstTime(int provider, String name, String email) throws Exception {
		LoginActivity login = App.launch();
		login.findViewById(provider).performClick();
		// The provider button opens a dialog whose first two children are the name and email
		// fields; confirming it signs in the account.
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		LinearLayout form = (LinearLayout) shadowOf(picker).getView();
		((EditText) form.getChildAt(0)).setText(name);
		((EditText) form.getChildAt(1)).setText(email);
		App.press(picker, DialogInterface.BUTTON_POSITIVE);
		return App.follow(login);
	}

	@Test
	public void firstGooglePlusSignInSharesTheAppOnGooglePlus() throws Exception {
		MainActivity main = signInFirstTime(R.id.txt_btn_google_plus, "Kiran Patil", "kiran@example.com");
		// After a first sign-in, the main activity starts the share on its own; the test answers
		// it as the other app would.
		Intent plus = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, plus.getAction());
		assertTrue(plus.getStringExtra(Intent.EXTRA_TEXT).startsWith("I use Rudra to find new homes. \n"));
		shadowOf(main).receiveResult(plus, Activity.RESULT_OK, null);
		// The new account's id is not fixed in advance, so it is read from the singleton after
		// sign-in.
		assertEquals(List.of("6"), recorded("tell_a_friend", iBuildMartSingleton.INSTANCE.getSignedInUserId(), 1));
	}

	@Test
	public void firstFacebookSignInSharesTheAppOnFacebook() throws Exception {
		// Facebook is installed before sign-in, so the main activity's share is sent to its
		// platform activity.
		installFacebook();
		MainActivity main = signInFirstTime(R.id.txt_btn_facebook, "Lata Menon", "lata@example.com");
		Intent dialog = shadowOf(main).getNextStartedActivity();
		assertEquals("com.facebook.katana", dialog.getPackage());
		shadowOf(main).receiveResult(dialog, Activity.RESULT_OK, facebookResult("post"));
		assertEquals(List.of("1"), recorded("tell_a_friend", iBuildMartSingleton.INSTANCE.getSignedInUserId(), 1));
	}
}
