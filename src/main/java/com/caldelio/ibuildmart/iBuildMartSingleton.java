/*
 * Holds process-wide state for the app. onCreate publishes the instance in INSTANCE, records
 * screen metrics, prepares the encrypted app_id pair and reads the backend domain; the rest of the
 * app reaches the lazily built Volley queue and image cache, the Facebook client, stored app info
 * and the user's preferences through it. Request URLs are built by concatenating getDomain(), an
 * endpoint ending in "?", and "name=value" pairs joined by "&". checkAppStatus and the two sharing
 * calls send such URLs through ApiCallTask, which GETs them on a background thread and parses the
 * reply as JSON. The static stacks and flags are shared between activities for the life of the
 * process.
 */
package com.caldelio.ibuildmart;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.caldelio.ibuildmart.models.AppInfo;
import com.caldelio.ibuildmart.models.ProjectBasicInfo;
import com.caldelio.ibuildmart.models.ProjectDetailInfo;
import com.caldelio.ibuildmart.models.ShareTemplate;
import com.caldelio.ibuildmart.models.SocialNetwork;
import com.caldelio.ibuildmart.utilities.AESCrypt;
import com.caldelio.ibuildmart.utilities.LogEvent;
import com.caldelio.ibuildmart.utilities.StorageOperations;
import com.caldelio.rudra.R;
import com.facebook.android.Facebook;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Stack;

import org.json.JSONObject;

/**
 * The application: shared state, preferences and the backend's endpoint and parameter names.
 */
public class iBuildMartSingleton extends Application {

	/**
	 * Set at the start of onCreate, which runs before any activity, so static helpers such as
	 * loggedIn() can read it afterwards.
	 */
	public static iBuildMartSingleton INSTANCE;

	private static final String TAG = "iBuildMartSingleton.java";

	/** AES key of the request parameters, shared with the backend. */
	public static final String KEY = "r8Vq2LmX5tPz9KdW";

	/**
	 * Filled from the display metrics in onCreate; scale is the density factor, so 2.0 means one
	 * dp is two pixels.
	 */
	public static int SCREEN_WIDTH, SCREEN_HEIGHT;
	public static float scale;
	/** Text zoom (percent) of the app's web views. */
	public static int TEXT_ZOOM = 100;

	/** Set by checkAppStatus(). */
	public static boolean BLOCK_APP;
	/**
	 * Message of the last blocked reply from checkAppStatus; an unblocking reply clears BLOCK_APP
	 * but leaves this as it was.
	 */
	public static String APP_BLOCK_MESSAGE;

	/** Graph URL of a Facebook user's picture (null unless signed in with Facebook) and the picture. */
	public static String FB_USER_PHOTO_URL;
	public static Bitmap FB_USER_PHOTO;

	/** Which kind of share ShareActivity is running. */
	public static boolean sharingApp, sharingProject;

	/** Back-navigation parents: an activity pushes its class, the next one pops it. */
	public static Stack<Class<?>> builderParents = new Stack<Class<?>>();
	/**
	 * Each stack is separate, so a push on one is popped only from the same one.
	 */
	public static Stack<Class<?>> projectParents = new Stack<Class<?>>();
	public static Stack<Class<?>> noListingsParents = new Stack<Class<?>>();
	public static Stack<Class<?>> videoParents = new Stack<Class<?>>();
	public static Stack<Class<?>> selectCityOrAreaParents = new Stack<Class<?>>();

	public enum ViewType {
		STANDARD, SATELLITE, HYBRID
	}

	/**
	 * Set by setAppDomain, so it is null until onCreate has run.
	 */
	private String domain;
	/**
	 * requestQueue and imageLoader are created on first use, and the image loader sends its
	 * requests through this same queue.
	 */
	private RequestQueue requestQueue;
	private ImageLoader imageLoader;
	private Facebook mfacebook;
	// Splash stores these to files; they are read back when not in memory.
	private AppInfo appInfo;
	private ShareTemplate shareTemplate;
	/**
	 * Only a setter exists here; setAppDomain clears it together with appInfo and shareTemplate.
	 */
	private ArrayList<SocialNetwork> socialNetworkArray;
	private ArrayList<String> tipsAndHelpImageUrls;
	/**
	 * Start as empty strings, not null.
	 */
	private String city = "", area = "";
	/**
	 * A latitude and longitude of exactly 0.0 together are what checkAppStatus treats as no known
	 * location.
	 */
	private double latitude, longitude;
	private String builderActivityTitle, projectOwnerId;
	/**
	 * Starts as an empty list, so getNoListings() gives an empty list, not null, until a caller
	 * sets otherwise.
	 */
	private ArrayList<ProjectBasicInfo> noListings = new ArrayList<ProjectBasicInfo>();
	private ProjectDetailInfo projectDetailInfo;

	// Endpoints: appended to getDomain(), each followed directly by its first "name=value" pair.
	public static final String ENDPOINT_CHECK_APP_STATUS = "check_app_status?";
	public static final String ENDPOINT_GET_APP_INFO = "get_app_info?";
	public static final String ENDPOINT_GET_SOCIAL_NETWORK = "get_social_network?";
	public static final String ENDPOINT_GET_TEMPLATE_ENQUIRY_SOCIAL_SHARE = "get_template_enquiry_social_share?";
	public static final String ENDPOINT_GET_TIPS_AND_HELP = "get_tips_and_help?";
	public static final String ENDPOINT_USER_LOGIN = "user_login?";
	public static final String ENDPOINT_USER_REGISTRATION = "user_registration?";
	public static final String ENDPOINT_SOCIAL_LOGIN = "social_login?";
	public static final String ENDPOINT_CHANGE_PASSWORD = "change_password?";
	public static final String ENDPOINT_RESET_USER_PASSWORD = "reset_user_password?";
	public static final String ENDPOINT_SAVE_ADD_USER_FEEDBACK = "save_add_user_feedback?";
	public static final String ENDPOINT_GET_APP_NOTIFICATIONS = "get_app_notifications?";
	public static final String ENDPOINT_GET_CITIES = "get_cities?";
	public static final String ENDPOINT_GET_AREAS = "get_areas?";
	public static final String ENDPOINT_GET_BUILDER_LIST = "get_builder_list?";
	public static final String ENDPOINT_GET_PBI_BY_BUILDER = "get_pbi_by_builder?";
	public static final String ENDPOINT_GET_PBI_BY_TOP_RATED = "get_pbi_by_top_rated?";
	public static final String ENDPOINT_GET_PBI_BY_APP = "get_pbi_by_app?";
	public static final String ENDPOINT_GET_PBI_BY_LOC_NEARBY = "get_pbi_by_loc_nearby?";
	public static final String ENDPOINT_GET_PBI_BY_CUSTOM_SEARCH = "get_pbi_by_custom_search?";
	public static final String ENDPOINT_GET_RECENTLY_VIEWED_LISTING = "get_recently_viewed_listing?";
	public static final String ENDPOINT_GET_USER_FAVORITES = "get_user_favorites?";
	public static final String ENDPOINT_SAVE_ADD_USER_FAVORITE = "save_add_user_favorite?";
	public static final String ENDPOINT_SAVE_DELETE_USER_FAVORITE = "save_delete_user_favorite?";
	public static final String ENDPOINT_GET_PROJECT_DETAIL = "get_project_detail?";
	public static final String ENDPOINT_GET_PROJECT_REVIEWS = "get_project_reviews?";
	public static final String ENDPOINT_SAVE_ADD_USER_COMMENT = "save_add_user_comment?";
	public static final String ENDPOINT_SAVE_USER_LIKE = "save_user_like?";
	public static final String ENDPOINT_SAVE_USER_RATING = "save_user_rating?";
	public static final String ENDPOINT_GET_USER_COMMENTS = "get_user_comments?";
	public static final String ENDPOINT_SAVE_UPDATE_USER_COMMENT = "save_update_user_comment?";
	public static final String ENDPOINT_SAVE_DELETE_USER_COMMENT = "save_delete_user_comment?";
	public static final String ENDPOINT_SUBMIT_SITE_VISIT_REQUEST = "submit_site_visit_request?";
	public static final String ENDPOINT_SUBMIT_SERVICE_REQUEST = "submit_service_request?";
	public static final String ENDPOINT_SAVE_ADD_TELL_A_FRIEND = "save_add_tell_a_friend?";
	public static final String ENDPOINT_SAVE_ADD_SOCIAL_SHARING_DATA = "save_add_social_sharing_data?";
	public static final String ENDPOINT_GET_CUSTOMER_CENTER = "get_customer_center?";
	public static final String ENDPOINT_GET_PARTNER = "get_partner?";
	public static final String ENDPOINT_GET_EBROCHURE = "get_ebrochure?";
	/**
	 * Used like the ENDPOINT_ names: appended to the domain and followed directly by the first
	 * pair.
	 */
	public static final String GET_MEDIA_IMAGE_AND_VIDEO = "get_media_image_and_video?";

	// Parameters: each name ends with "=" and takes its value right after it.
	public static final String PARAM_SEPARATOR = "&";
	/** The whole pair "app_id=<encrypted app id>", filled at start. */
	public static String PARAM_APP_ID;
	/**
	 * Example: getDomain() + ENDPOINT_GET_PROJECT_DETAIL + PARAM_APP_ID + PARAM_SEPARATOR +
	 * PARAM_PROJ_ID + id gives "<domain>get_project_detail?app_id=...&proj_id=<id>". Values are
	 * appended as given, so a caller must encode any value that needs it.
	 */
	public static final String PARAM_TOKEN = "token=";
	public static final String PARAM_USER_ID = "user_id=";
	public static final String PARAM_PROJ_ID = "proj_id=";
	public static final String PARAM_PAGE_NO = "page_no=";
	public static final String PARAM_CURRENT_LATITUDE = "current_latitude=";
	public static final String PARAM_CURRENT_LONGITUDE = "current_longitude=";
	public static final String PARAM_DISTANCE = "distance=";
	public static final String PARAM_CITY_NAME = "city_name=";
	public static final String PARAM_AREA_NAME = "area_name=";
	public static final String PARAM_MIN_RATE = "min_rate=";
	public static final String PARAM_MAX_RATE = "max_rate=";
	public static final String PARAM_MIN_AREA = "min_area=";
	public static final String PARAM_MAX_AREA = "max_area=";
	public static final String PARAM_BEDROOMS = "bedrooms=";
	public static final String PARAM_POSSESSION = "possession=";
	public static final String PARAM_RESIDENTIAL = "residential=";
	public static final String PARAM_PROJECT_OWNER_ID = "project_owner_id=";
	public static final String PARAM_LIKE_FLAG = "like_flag=";
	public static final String PARAM_USER_RATING = "user_rating=";
	public static final String PARAM_USER_COMMENT = "user_comment=";
	public static final String PARAM_COMMENT_ID = "comment_id=";
	public static final String PARAM_USER_FEEDBACK = "user_feedback=";
	public static final String PARAM_USER_EMAIL = "user_email=";
	public static final String PARAM_FULL_NAME = "full_name=";
	public static final String PARAM_AUTHENTICATION_KEY = "authentication_key=";
	public static final String PARAM_OLD_AUTHENTICATION_KEY = "old_authentication_key=";
	public static final String PARAM_NEW_AUTHENTICATION_KEY = "new_authentication_key=";
	public static final String PARAM_AUTHENTICATION_MODE = "authentication_mode=";
	public static final String PARAM_SOCIAL_ID = "social_id=";
	public static final String PARAM_USER_PHOTO_URL = "user_photo_url=";
	public static final String PARAM_NETWORKS_ID = "networks_id=";
	public static final String PARAM_PHONE_NUMBER = "phone_number=";
	public static final String PARAM_MESSAGE = "message=";
	public static final String PARAM_EMAIL_ADDRESS = "email_address=";
	public static final String PARAM_REGISTRATION_NUMBER = "registration_number=";
	public static final String PARAM_UNIT_NUMBER = "unit_number=";
	public static final String PARAM_FLAG_WL = "flag_wl=";
	public static final String PARAM_FLAG_PR = "flag_pr=";
	public static final String PARAM_FLAG_DL = "flag_dl=";
	public static final String PARAM_FLAG_ERP = "flag_erp=";
	public static final String PARAM_FLAG_OTHER = "flag_other=";
	public static final String PARAM_OTHER_MESSAGE = "other_message=";

	@Override
	public void onCreate() {
		super.onCreate();
		// Published first so that anything called later in onCreate, and every caller of the
		// static helpers, can reach the instance.
		INSTANCE = this;

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		SCREEN_WIDTH = metrics.widthPixels;
		SCREEN_HEIGHT = metrics.heightPixels;
		scale = metrics.density;

		// Initializes the Universal Image Loader singleton with default settings; this is a
		// different loader from the Volley ImageLoader that getImageLoader() returns.
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(
				ImageLoaderConfiguration.createDefault(this));

		// The app id is AES-encrypted with KEY and then URL-encoded, since the cipher text may
		// hold characters that would otherwise break the query string.
		PARAM_APP_ID = "app_id=" + urlEncode(new AESCrypt(KEY).encrypt(getString(R.string.app_id)));
		// A process restarted on a later screen does not pass through Splash.
		setAppDomain();
	}

	/**
	 * Reads the backend's base URL. Splash calls it on every start before it stores new app info,
	 * share templates and social networks, so the copies in memory are dropped here and read back
	 * from what Splash stores.
	 */
	public void setAppDomain() {
		// With the three cached objects dropped, getAppInfo and getShareTemplate reload theirs
		// from storage on their next call.
		domain = getString(R.string.app_domain);
		appInfo = null;
		shareTemplate = null;
		socialNetworkArray = null;
	}

	/** The backend's base URL, ending with "/". */
	public String getDomain() {
		return domain;
	}

	public SharedPreferences getAppPrefs() {
		// Mode 0 is MODE_PRIVATE, and every preference helper below reads this one file.
		return getSharedPreferences("RudraPreferences", 0);
	}

	// The signed-in user, as LoginActivity stores it; a guest has empty values.

	public String getSignedInUserId() {
		// An empty string when no user is stored, and that empty value is what a guest sends as
		// user_id.
		return getAppPrefs().getString("user_id", "");
	}

	public String getEncodedEncrptedUserToken() {
		// The stored token is encrypted and URL-encoded again on each call, and an empty token
		// from a guest goes through the same steps.
		return urlEncode(new AESCrypt(KEY).encrypt(getAppPrefs().getString("token", "")));
	}

	public String getUserFullName() {
		// Gives "Guest" when no name is stored.
		return getAppPrefs().getString("full_name", "Guest");
	}

	public String getUserPhotoUrl() {
		return getAppPrefs().getString("user_photo_url", "");
	}

	/** The account's e-mail; LoginActivity sets it before opening ResetPasswordActivity. */
	public String getEmail() {
		return getAppPrefs().getString("email", "");
	}

	public void setEmail(String email) {
		// commit() writes on the calling thread and returns whether it succeeded; that result is
		// not used here.
		getAppPrefs().edit().putString("email", email).commit();
	}

	public static boolean loggedIn() {
		// Goes through INSTANCE, so it cannot run before onCreate has set it.
		return INSTANCE.getAppPrefs().getBoolean("LoggedIn", false);
	}

	public static boolean loggedInAsEmail() {
		// Only authentication_mode 3 counts here; a missing value reads as 9 and so never matches.
		return loggedIn() && INSTANCE.getAppPrefs().getInt("authentication_mode", 9) == 3;
	}

	/** Tells a guest that the feature needs an account, offering the login screen. */
	public static void displayGuestAlert(final Context context) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage("You are using the app as a guest. Please log in to use this feature.");
		dialog.setNegativeButton("Cancel", null);
		dialog.setPositiveButton("Login", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// LoginActivity receives flag false, and CLEAR_TOP ends the activities above an
				// existing LoginActivity in the task rather than stacking another one.
				Intent loginIntent = new Intent(context, LoginActivity.class);
				loginIntent.putExtra("flag", false);
				loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(loginIntent);
			}
		});
		dialog.create().show();
	}

	public RequestQueue getRequestQueue() {
		// Created on the first call and reused for every later request.
		if (requestQueue == null)
			requestQueue = Volley.newRequestQueue(this);
		return requestQueue;
	}

	public ImageLoader getImageLoader() {
		if (imageLoader == null) {
			// sizeOf counts bytes, so maxMemory()/8 caps the cache at an eighth of the heap limit;
			// with a 64 MB limit it holds 8 MB of bitmaps and evicts the least recently used
			// first.
			final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
					(int) (Runtime.getRuntime().maxMemory() / 8)) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					return bitmap.getByteCount();
				}
			};
			// Volley's ImageLoader checks this cache before queuing a request and stores each
			// decoded bitmap in it, under the key Volley passes in.
			imageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
				public Bitmap getBitmap(String url) {
					return cache.get(url);
				}

				public void putBitmap(String url, Bitmap bitmap) {
					cache.put(url, bitmap);
				}
			});
		}
		return imageLoader;
	}

	public Facebook getMfacebook() {
		// Built once, from the facebook_app_id resource.
		if (mfacebook == null)
			mfacebook = new Facebook(getString(R.string.facebook_app_id));
		return mfacebook;
	}

	public AppInfo getAppInfo() {
		// Returns whatever the restore left in the field, which is still null if it set nothing.
		if (appInfo == null)
			StorageOperations.restoreAppInfo(this);
		return appInfo;
	}

	public void setAppInfo(AppInfo appInfo) {
		this.appInfo = appInfo;
	}

	public ShareTemplate getShareTemplate() {
		// Same pattern as getAppInfo: null is returned if the restore sets nothing.
		if (shareTemplate == null)
			StorageOperations.restoreShareTemplate(this);
		return shareTemplate;
	}

	public void setShareTemplate(ShareTemplate shareTemplate) {
		this.shareTemplate = shareTemplate;
	}

	public void setSocialNetworkArray(ArrayList<SocialNetwork> socialNetworkArray) {
		this.socialNetworkArray = socialNetworkArray;
	}

	public ArrayList<String> getTipsAndHelpImageUrls() {
		// Null until a caller sets the list.
		return tipsAndHelpImageUrls;
	}

	public void setTipsAndHelpImageUrls(ArrayList<String> tipsAndHelpImageUrls) {
		this.tipsAndHelpImageUrls = tipsAndHelpImageUrls;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getBuilderActivityTitle() {
		return builderActivityTitle;
	}

	public void setBuilderActivityTitle(String builderActivityTitle) {
		this.builderActivityTitle = builderActivityTitle;
	}

	/** The builder whose projects BuilderActivity lists; null lists the top rated projects. */
	public String getProjectOwnerId() {
		return projectOwnerId;
	}

	public void setProjectOwnerId(String projectOwnerId) {
		this.projectOwnerId = projectOwnerId;
	}

	public ArrayList<ProjectBasicInfo> getNoListings() {
		return noListings;
	}

	public void setNoListings(ArrayList<ProjectBasicInfo> noListings) {
		this.noListings = noListings;
	}

	public ProjectDetailInfo getProjectDetailInfo() {
		return projectDetailInfo;
	}

	public void setProjectDetailInfo(ProjectDetailInfo projectDetailInfo) {
		this.projectDetailInfo = projectDetailInfo;
	}

	/**
	 * Asks the backend whether the app is blocked, as Splash's CheckAppStatusTask does. Blocked:
	 * BLOCK_APP, APP_BLOCK_MESSAGE and ISLOCKED are set and MainActivity shows the message.
	 * Unblocked: both flags are cleared. No answer changes nothing.
	 */
	public void checkAppStatus() {
		// Example with a location:
		// "<domain>check_app_status?app_id=...&user_id=42&current_latitude=12.9&current_longitude=77.6&token=...".
		// Without a location, the two location pairs are skipped and user_id is followed directly
		// by token.
		StringBuilder url = new StringBuilder().append(getDomain())
				.append(ENDPOINT_CHECK_APP_STATUS).append(PARAM_APP_ID)
				.append(PARAM_SEPARATOR).append(PARAM_USER_ID).append(getSignedInUserId())
				.append(PARAM_SEPARATOR);
		// Latitude and longitude of 0.0 are left out of the URL
		if (getLatitude() != 0.0 || getLongitude() != 0.0)
			url.append(PARAM_CURRENT_LATITUDE).append(getLatitude()).append(PARAM_SEPARATOR)
					.append(PARAM_CURRENT_LONGITUDE).append(getLongitude()).append(PARAM_SEPARATOR);
		// The token pair goes last and has no trailing separator, because every earlier pair
		// already ends with one.
		url.append(PARAM_TOKEN).append(getEncodedEncrptedUserToken());

		// The anonymous subclass adds onPostExecute, which runs on the main thread and so may show
		// an alert.
		new ApiCallTask() {
			@Override
			protected void onPostExecute(JSONObject result) {
				// Only a "MsgHidden" reply carries a block decision; any other reply, or a failed
				// call giving null, returns before either flag changes.
				if (result == null || !result.optString("res_type").equalsIgnoreCase("MsgHidden"))
					return;
				// Any action other than "Unblock", compared ignoring case, blocks the app; a
				// missing action reads as "" and so blocks too.
				BLOCK_APP = !result.optString("action").equalsIgnoreCase("Unblock");
				// Stored in the preferences so that the state outlives the process.
				getAppPrefs().edit().putBoolean("ISLOCKED", BLOCK_APP).commit();
				if (BLOCK_APP) {
					APP_BLOCK_MESSAGE = result.optString("msg");
					// When MainActivity is not running no alert is shown, but BLOCK_APP and the
					// message stay set.
					if (MainActivity.INSTANCE != null)
						MainActivity.INSTANCE.displayAppBlockAlert(APP_BLOCK_MESSAGE);
				}
			}
		}.execute(url.toString());
	}

	/** Records on the backend that the user shared the app on a network (1..6). */
	public void makeAPICallToAddTellAFriend(int networkId) {
		// The reply is parsed and logged by ApiCallTask, but nothing here reads it.
		new ApiCallTask().execute(getDomain() + ENDPOINT_SAVE_ADD_TELL_A_FRIEND + PARAM_APP_ID
				+ PARAM_SEPARATOR + PARAM_USER_ID + getSignedInUserId() + PARAM_SEPARATOR + PARAM_TOKEN
				+ getEncodedEncrptedUserToken() + PARAM_SEPARATOR + PARAM_NETWORKS_ID + networkId);
	}

	/** Records on the backend that the user shared the current project on a network (1..6). */
	public void makeAPICallToAddSocialSharingData(int networkId) {
		// projectDetailInfo must be set before this call, since its project id is read here.
		new ApiCallTask().execute(getDomain() + ENDPOINT_SAVE_ADD_SOCIAL_SHARING_DATA + PARAM_APP_ID
				+ PARAM_SEPARATOR + PARAM_USER_ID + getSignedInUserId() + PARAM_SEPARATOR + PARAM_TOKEN
				+ getEncodedEncrptedUserToken() + PARAM_SEPARATOR + PARAM_PROJ_ID
				+ getProjectDetailInfo().getProjectId() + PARAM_SEPARATOR + PARAM_NETWORKS_ID + networkId);
	}

	/** GETs params[0] and answers its JSON reply, or null when there is none. */
	private static class ApiCallTask extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			InputStream stream = null;
			try {
				// Only the part before '?' is logged, so the encrypted parameters stay out of the
				// log. A URL without '?' makes indexOf give -1, substring throws, and the catch
				// turns that into a null result.
				LogEvent.log(TAG, "URL: " + params[0].substring(0, params[0].indexOf('?')));
				URLConnection httpConnection = new URL(params[0]).openConnection();
				// Both timeouts are 30 s; a timeout throws, and the call yields null.
				httpConnection.setConnectTimeout(30000);
				httpConnection.setReadTimeout(30000);
				stream = new BufferedInputStream(httpConnection.getInputStream());
				// Lines are joined without their line breaks, which JSON parsing does not need
				// between tokens.
				BufferedReader reader = new BufferedReader(new InputStreamReader(stream), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				// A reply that is not a JSON object throws a JSONException, which is caught below
				// and handled like any other failed call.
				JSONObject jObj = new JSONObject(sb.toString());
				LogEvent.log(TAG, jObj.optString("res_type") + ":" + jObj.optString("msg"));
				return jObj;
			} catch (Exception e) {
				LogEvent.log(TAG, "API call failed: " + e);
				return null;
			} finally {
				// An error on closing is ignored, because the result has already been decided.
				try {
					if (stream != null)
						stream.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public static String urlEncode(String value) {
		try {
			// Every Java platform must support UTF-8, so the checked exception is not expected and
			// is rethrown unchecked.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** An amount with grouped digits and no decimals, e.g. 360000 gives "360,000". */
	public static String formatText(double amount) {
		// DecimalFormat rounds HALF_EVEN by default, so 2.5 gives "2" and 3.5 gives "4"; the
		// grouping character follows the default locale.
		return new DecimalFormat("#,##0").format(amount);
	}

	/** The largest centred circle of the bitmap, transparent outside. */
	public static Bitmap getCroppedBitmap(Bitmap bitmap) {
		// Example: a 200x100 bitmap gives a 100x100 output, and the bitmap is drawn at (-50, 0) so
		// its centre lands on the circle's centre.
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The opaque circle is drawn first; SRC_IN then keeps the bitmap's pixels only where the
		// circle is, leaving everything else transparent.
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
		return output;
	}
}
