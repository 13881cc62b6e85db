/*
 * Runs the app's startup sequence behind a splash screen, chaining server calls and then routing
 * to the login or main screen. The installed version is compared with the server's current version
 * first. After that come, in order, app info, the social network list and the share templates, and
 * then tips-and-help images when the app id resource is "1". Each step starts only from the
 * previous step's onPostExecute or response listener, so the calls never overlap. The shared
 * message field holds the text for whichever alert ends the chain, and every alert's OK button
 * closes the activity.
 */
package com.caldelio.ibuildmart;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Window;

import com.caldelio.ibuildmart.models.AppInfo;
import com.caldelio.ibuildmart.models.Carousel;
import com.caldelio.ibuildmart.models.ShareTemplate;
import com.caldelio.ibuildmart.models.SocialNetwork;
import com.caldelio.ibuildmart.utilities.AESCrypt;
import com.caldelio.ibuildmart.utilities.LogEvent;
import com.caldelio.ibuildmart.utilities.StorageOperations;
import com.caldelio.rudra.R;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fetch methods and task classes share the url, message and weakRef fields, and they rely on
 * the strict one-after-another order of the chain.
 */
public class Splash extends Activity {

	/**
	 * Keyed by the singleton's KEY and used only to encrypt the app id sent to the app-info
	 * endpoint.
	 */
	private AESCrypt aesCrypt;
	/**
	 * Overwritten by each fetch method. The value is also passed to execute, so a running task
	 * keeps its own copy even after the field changes.
	 */
	private String url;
	/**
	 * Reset to the low-connection text in each task's onPreExecute and replaced by a server "msg"
	 * when one should be shown. It is written on a background thread and read in onPostExecute,
	 * and AsyncTask orders those accesses.
	 */
	private String message;
	/**
	 * Null when the activity was started by an intent without an action. startApp uses it to
	 * choose the next screen.
	 */
	private String action;
	/**
	 * Checked before every dialog so that no alert is shown on an activity that is gone or
	 * finishing.
	 */
	private WeakReference<Splash> weakRef;
	private String TAG = "Splash.java";
	/**
	 * Used only by makeTipsAndHelpApiCall, which fills both from the singleton's Volley queue.
	 */
	private StringRequest request;
	private RequestQueue queue;

	/**
	 * Sets up the splash layout and shared helpers, then starts the first network step.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);

		weakRef = new WeakReference<Splash>(this);

		// Initialize AESCrypt instance
		aesCrypt = new AESCrypt(iBuildMartSingleton.KEY);

		action = getIntent().getAction();

		// The domain must be set here because getAppCurrentVersion reads getDomain right after.
		iBuildMartSingleton.INSTANCE.setAppDomain();

		getAppCurrentVersion();
	}

	/**
	 * First step of the chain. The version task's onPostExecute decides whether to show the update
	 * dialog or go on to fetchAppInfo.
	 */
	private void getAppCurrentVersion() {
		url = new StringBuilder().append(
				iBuildMartSingleton.INSTANCE.getDomain()).append(
				"get_current_app_version").toString();

		new GetCurrentAppVersionAsynTask().execute(url);
	}

	/**
	 * Final step after all fetches succeed. It starts exactly one activity and finishes the splash
	 * so that back does not return here.
	 */
	private void startApp() {
		// An intent with any action goes straight to login, with notificationReceived set to
		// false.
		if (action != null) {
			Intent intent = new Intent(Splash.this, LoginActivity.class);
			intent.putExtra("notificationReceived", false);
			startActivity(intent);
			finish();
		} else if (action == null) {
			// With no action, the stored "LoggedIn" preference (default false) picks MainActivity
			// or LoginActivity, and both get notificationReceived set to true.
			if (iBuildMartSingleton.INSTANCE.getAppPrefs().getBoolean(
					"LoggedIn", false)) {
				Intent intent = new Intent(Splash.this, MainActivity.class);
				intent.putExtra("notificationReceived", true);
				startActivity(intent);
				finish();
			} else {
				Intent intent = new Intent(Splash.this, LoginActivity.class);
				intent.putExtra("notificationReceived", true);
				startActivity(intent);
				finish();
			}
		}
	}

	private void checkAppStatus() {
		// The short URL is used only when both coordinates are exactly 0.0. With latitude 0.0 and
		// longitude 72.8, the long form is built and sends latitude 0.0.
		String check_status_url;
		// Latitude and longitude of 0.0 are left out of the URL
		if (iBuildMartSingleton.INSTANCE.getLatitude() == 0.0
				&& iBuildMartSingleton.INSTANCE.getLongitude() == 0.0)
			check_status_url = new StringBuilder()
					.append(iBuildMartSingleton.INSTANCE.getDomain())
					.append(iBuildMartSingleton.ENDPOINT_CHECK_APP_STATUS)
					.append(iBuildMartSingleton.PARAM_APP_ID)
					.append(iBuildMartSingleton.PARAM_SEPARATOR)
					.append(iBuildMartSingleton.PARAM_USER_ID)
					.append(iBuildMartSingleton.INSTANCE.getSignedInUserId())
					.append(iBuildMartSingleton.PARAM_SEPARATOR)
					.append(iBuildMartSingleton.PARAM_TOKEN)
					.append(iBuildMartSingleton.INSTANCE
							.getEncodedEncrptedUserToken()).toString();
		else
			check_status_url = new StringBuilder()
					.append(iBuildMartSingleton.INSTANCE.getDomain())
					.append(iBuildMartSingleton.ENDPOINT_CHECK_APP_STATUS)
					.append(iBuildMartSingleton.PARAM_APP_ID)
					.append(iBuildMartSingleton.PARAM_SEPARATOR)
					.append(iBuildMartSingleton.PARAM_USER_ID)
					.append(iBuildMartSingleton.INSTANCE.getSignedInUserId())
					.append(iBuildMartSingleton.PARAM_SEPARATOR)
					.append(iBuildMartSingleton.PARAM_CURRENT_LATITUDE)
					.append(iBuildMartSingleton.INSTANCE.getLatitude())
					.append(iBuildMartSingleton.PARAM_SEPARATOR)
					.append(iBuildMartSingleton.PARAM_CURRENT_LONGITUDE)
					.append(iBuildMartSingleton.INSTANCE.getLongitude())
					.append(iBuildMartSingleton.PARAM_SEPARATOR)
					.append(iBuildMartSingleton.PARAM_TOKEN)
					.append(iBuildMartSingleton.INSTANCE
							.getEncodedEncrptedUserToken()).toString();
		// CheckAppStatusTask continues to fetchAppInfo only when the server answers with an
		// unblock action.
		new CheckAppStatusTask().execute(check_status_url);
	}

	/**
	 * The app id resource is encrypted and then URL-encoded, so the cipher output can be placed
	 * safely as the app_id query value.
	 */
	private void fetchAppInfo() {
		// App Id
		url = new StringBuilder()
				.append(iBuildMartSingleton.INSTANCE.getDomain())
				.append(iBuildMartSingleton.ENDPOINT_GET_APP_INFO)
				.append("app_id=")
				.append(iBuildMartSingleton.urlEncode(aesCrypt.encrypt(getResources().getString(
						R.string.app_id)))).toString();

		new AppInfoApiCall().execute(url);
	}

	/**
	 * Runs after app info is stored, and takes no query parameters beyond the endpoint.
	 */
	private void fetchSocialNetwork() {
		url = new StringBuilder()
				.append(iBuildMartSingleton.INSTANCE.getDomain())
				.append(iBuildMartSingleton.ENDPOINT_GET_SOCIAL_NETWORK).toString();

		new SocialNetworkApiCall().execute(url);
	}

	/**
	 * Runs after the social network list is stored. Its success leads to either the tips call or
	 * startApp.
	 */
	private void fetchSocialTemplate() {
		url = new StringBuilder()
				.append(iBuildMartSingleton.INSTANCE.getDomain())
				.append(iBuildMartSingleton.ENDPOINT_GET_TEMPLATE_ENQUIRY_SOCIAL_SHARE)
				.append(iBuildMartSingleton.PARAM_APP_ID).toString();

		new SocialTemplateApiCall().execute(url);
	}

	/**
	 * Reads the server's current Android version from JSON shaped as Platform → Android → version.
	 */
	private class GetCurrentAppVersionAsynTask extends
			AsyncTask<String, Void, String> {

		private static final String PLATFORM = "Platform";
		private static final String ANDROID = "Android";
		private static final String VERSION = "version";

		@Override
		protected String doInBackground(String... params) {
			// Stays null on any failure (non-200 status, I/O error or missing key), and
			// onPostExecute treats null as "skip the check".
			String version = null;
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(params[0]);
			try {
				HttpResponse response = client.execute(get);

				// Any status other than 200 skips parsing, so the task returns null.
				if (response.getStatusLine().getStatusCode() == 200) {
					HttpEntity entity = response.getEntity();
					String data = EntityUtils.toString(entity);
					try {
						JSONObject jObjectData = new JSONObject(data);
						JSONObject jObject = jObjectData
								.getJSONObject(PLATFORM);
						JSONObject jObjectAndroid = jObject
								.getJSONObject(ANDROID);
						version = jObjectAndroid.getString(VERSION);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return version;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// When the version is unknown, the chain continues without asking the user.
			if (result != null) {
				try {
					// This is an exact string comparison. A server value of "1.2" against an
					// installed "1.2.0" counts as different and shows the update dialog. If the
					// installed version name cannot be read, the exception is only printed and
					// nothing further runs.
					if (!result.equals(AndroidUtils.getAppVersionName(Splash.this))) {
						// The dialog needs a live window, so it is skipped if the activity is
						// finishing.
						if (weakRef.get() != null && !weakRef.get().isFinishing())
							showDialogForAppVersion(Splash.this,
									getResources().getString(R.string.new_version),
									getResources().getString(
											R.string.message_new_version_app));
					} else
						fetchAppInfo();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				}
			} else {
				fetchAppInfo();
			}
		}
	}

	/**
	 * Asks the server whether this user and app are allowed to continue.
	 */
	private class CheckAppStatusTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set before the request so that a failure with no server message still shows the
			// low-connection text.
			message = getResources().getString(R.string.low_connection_msg);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Stays null unless res_type is "MsgHidden" and action is "Unblock", in which case it
			// becomes true. Any other answer keeps it null.
			Boolean flag = null;
			try {
				LogEvent.log(TAG, "URL: " + iBuildMartSingleton.ENDPOINT_CHECK_APP_STATUS);
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(params[0]);
				HttpResponse response = client.execute(get);

				if (response.getStatusLine().getStatusCode() == 200) {
					HttpEntity entity = response.getEntity();
					String data = EntityUtils.toString(entity);
					JSONObject jObject = new JSONObject(data);
					// For "MsgShow" the server text replaces message but flag stays null. So
					// res_type "MsgShow" with msg "X" ends in displayNetworkAlert("X").
					if (jObject.getString("res_type")
							.equalsIgnoreCase("MsgShow"))
						message = jObject.getString("msg");
					else if (jObject.getString("res_type")
							.equalsIgnoreCase("MsgHidden")) {
						message = jObject.getString("msg");
						String action = jObject
								.getString("action");
						if (action.equalsIgnoreCase("Unblock"))
							flag = true;
					}
				}
			} catch (Exception e) {
				// Every failure, including a missing JSON key, is printed and leaves flag null.
				e.printStackTrace();
			}
			return flag;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// A null result shows message, which holds either the low-connection text or the
			// server text set above.
			if (result == null) {
				if (weakRef.get() != null && !weakRef.get().isFinishing())
					displayNetworkAlert(message);
			} else {
				if (result == false) {
					Log.i("App Status Result", "Blocked");
					if (weakRef.get() != null && !weakRef.get().isFinishing())
						displayErrorAlert(message);
				} else {
					Log.i("App Status Result", "Unblocked");
					fetchAppInfo();
				}
			}
		}
	}

	/**
	 * Downloads the app's configuration, caches the logo image and stores an AppInfo object.
	 */
	private class AppInfoApiCall extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			message = getString(R.string.low_connection_msg);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			InputStream stream = null;
			try {
				LogEvent.log(TAG, "URL: " + params[0]);
				// Timeouts are 30 seconds for both connect and read. If they expire, an
				// IOException makes the task return null.
				URL url = new URL(params[0]);
				URLConnection httpConnection = url.openConnection();
				httpConnection
						.setConnectTimeout(30000);
				httpConnection
						.setReadTimeout(30000);
				httpConnection.setDoInput(true);
				stream = new BufferedInputStream(httpConnection
						.getInputStream());

				// readLine drops line breaks, so the JSON lines are joined with nothing between
				// them. That is harmless for JSON whitespace.
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(stream), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				String json = sb.toString();

				JSONObject jObj = new JSONObject(json);
				String response = jObj
						.getString("res_type");
				// An empty res_type skips every branch and ends in null, so the network alert is
				// shown.
				if (response != null && !response.isEmpty()) {
					// The "MsgHidden", "Warning" and "Error" branches only log. They then fall out
					// of the if chain and return null, which shows the low-connection alert.
					if (response.equalsIgnoreCase("MsgHidden"))
						LogEvent.log(TAG, "MsgHidden:"
								+ jObj.getString("msg"));
					else if (response.equalsIgnoreCase("Warning"))
						LogEvent.log(TAG, "Warning:"
								+ jObj.getString("msg"));
					else if (response.equalsIgnoreCase("Error"))
						LogEvent.log(TAG, "Error:"
								+ jObj.getString("msg"));
					else if (response.equalsIgnoreCase("MsgShow")) {
						message = jObj.getString("msg");
						LogEvent.log(TAG, "MsgShow:" + message);
						return false;
					} else {
						LogEvent.log(TAG, "Data Retrieved");

						JSONArray responseJsonArray = jObj
								.getJSONArray("app_info");
						// Only the first element of app_info is read. An empty array throws
						// JSONException, which yields null.
						JSONObject jObject = responseJsonArray.getJSONObject(0);

						JSONArray carouselJsonArray = jObject
								.getJSONArray("carousel");
						ArrayList<Carousel> carouselArray = new ArrayList<>();
						for (int i = 0; i < carouselJsonArray.length(); i++) {
							// A missing or JSON-null walkthrough becomes the literal text "null",
							// not a Java null.
							String walkThroughTemp = "null";
							JSONObject carouselJsonObject = carouselJsonArray
									.getJSONObject(i);
							if (!carouselJsonObject
									.isNull("walkthrough"))
								walkThroughTemp = carouselJsonObject
										.getString("walkthrough");

							carouselArray
									.add(new Carousel(
											carouselJsonObject
													.getString("image_url"),
											walkThroughTemp,
											carouselJsonObject
													.getString("proj_name"),
											carouselJsonObject
													.getString("proj_id")));
						}

						// These optional fields stay null when the key is absent or JSON null. The
						// required fields below are read with getString and throw when missing.
						String privacyPolicyTemp = null;
						String termsCondtionsTemp = null;

						if (!jObject
								.isNull("privacy_policy"))
							privacyPolicyTemp = jObject
									.getString("privacy_policy");

						if (!jObject
								.isNull("terms_conditions"))
							termsCondtionsTemp = jObject
									.getString("terms_conditions");

						String appLogoUrlTemp = null;
						String bundleIdTemp = null;
						String parseApplicationIdTemp = null;
						String parseClientKeyTemp = null;
						String flurryApiKeyAndroidTemp = null;

						if (!jObject
								.isNull("app_logo_url"))
							appLogoUrlTemp = jObject
									.getString("app_logo_url");

						if (!jObject
								.isNull("bundle_id"))
							bundleIdTemp = jObject
									.getString("bundle_id");

						if (!jObject
								.isNull("parse_application_id"))
							parseApplicationIdTemp = jObject
									.getString("parse_application_id");

						if (!jObject
								.isNull("parse_client_key"))
							parseClientKeyTemp = jObject
									.getString("parse_client_key");

						if (!jObject
								.isNull("flurry_api_key_android"))
							flurryApiKeyAndroidTemp = jObject
									.getString("flurry_api_key_android");

						// The logo is cached under a fixed folder in shared external storage,
						// created on first use.
						File root = new File(Environment
								.getExternalStorageDirectory(),
								"Android/data/com.caldelio.rudra/files/appInfo");

						if (!root.exists()) {
							root.mkdirs();
						}

						// The file name comes from the app id resource, so an app id of "7" gives
						// "7_app_logo.png".
						String fileNameWithExtension = getResources().getString(R.string.app_id) + "_app_logo.png";
						File file = new File(root, fileNameWithExtension);

						// The logo is downloaded only when no file exists yet. A later change to
						// app_logo_url does not replace a cached logo.
						if (!file.exists()) {
							// A null logo URL makes downloadImageUrl's own catch log the failure,
							// and the AppInfo is still built and stored.
							downloadImageUrl(appLogoUrlTemp, file);
						}

						// app_id, app_name, about_us and support_email are required. If any is
						// missing, the JSONException handler returns null.
						AppInfo appInfoObj = new AppInfo(
								jObject.getString("app_id"),
								jObject.getString("app_name"),
								jObject.getString("about_us"),
								privacyPolicyTemp,
								termsCondtionsTemp,
								jObject.getString("support_email"),
								carouselArray,
								appLogoUrlTemp,
								bundleIdTemp,
								parseApplicationIdTemp,
								parseClientKeyTemp,
								flurryApiKeyAndroidTemp
						);
						// AppInfo is stored before true is returned, so later steps and screens
						// can read it.
						StorageOperations.storeAppInfo(iBuildMartSingleton.INSTANCE,
								appInfoObj);
						return true;
					}
				}
			} catch (JSONException e) {
				// Parse errors are logged and fall through to the final null, which shows the
				// network alert.
				LogEvent.log("JSON Parser",
						"Error parsing data " + e.toString());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The stream is closed on every path, including the early returns inside the try.
				if (stream != null) {

					try {
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			}
			// Reached by every failure and by the log-only res_type branches.
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result == null) {
				if (weakRef.get() != null && !weakRef.get().isFinishing())
					displayNetworkAlert(message);
			} else {
				// false comes only from "MsgShow", so the server's msg is shown with " while
				// getting app info" appended.
				if (result == false) {
					if (weakRef.get() != null && !weakRef.get().isFinishing())
						displayErrorAlert(message + " while getting app info");
				} else
					fetchSocialNetwork();
			}
		}
	}

	/**
	 * Downloads the list of social networks and stores it for later screens.
	 */
	private class SocialNetworkApiCall extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			message = getString(R.string.low_connection_msg);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			InputStream stream = null;
			try {
				LogEvent.log(TAG, "URL: " + params[0]);
				URL url = new URL(params[0]);
				URLConnection httpConnection = url.openConnection();
				httpConnection
						.setConnectTimeout(30000);
				httpConnection
						.setReadTimeout(30000);
				httpConnection.setDoInput(true);
				stream = new BufferedInputStream(httpConnection
						.getInputStream());

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(stream), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				String json = sb.toString();

				JSONObject jObj = new JSONObject(json);
				String response = jObj
						.getString("res_type");
				if (response != null && !response.isEmpty()) {
					if (response.equalsIgnoreCase("MsgHidden"))
						LogEvent.log(TAG, "MsgHidden:"
								+ jObj.getString("msg"));
					else if (response.equalsIgnoreCase("Warning"))
						LogEvent.log(TAG, "Warning:"
								+ jObj.getString("msg"));
					else if (response.equalsIgnoreCase("Error"))
						LogEvent.log(TAG, "Error:"
								+ jObj.getString("msg"));
					else if (response.equalsIgnoreCase("MsgShow")) {
						message = jObj.getString("msg");
						LogEvent.log(TAG, "MsgShow:" + message);
						return false;
					} else {
						LogEvent.log(TAG, "Social Network Retrieved");

						// Each element needs networks_id and networks_name. A single missing key
						// fails the whole step with null.
						JSONArray responseJsonArray = jObj
								.getJSONArray("social_network");

						ArrayList<SocialNetwork> socialNetworkList = new ArrayList<>();
						for (int i = 0; i < responseJsonArray.length(); i++) {
							JSONObject socialNetworkJsonObject = responseJsonArray
									.getJSONObject(i);
							socialNetworkList
									.add(new SocialNetwork(
											socialNetworkJsonObject
													.getString("networks_id"),
											socialNetworkJsonObject
													.getString("networks_name")));
						}
						// An empty array still stores an empty list and counts as success.
						StorageOperations.storeSocialNetworkList(
								iBuildMartSingleton.INSTANCE, socialNetworkList);
						return true;
					}
				}
			} catch (JSONException e) {
				LogEvent.log("JSON Parser",
						"Error parsing data " + e.toString());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (stream != null) {

					try {
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result == null) {
				if (weakRef.get() != null && !weakRef.get().isFinishing())
					displayNetworkAlert(message);
			} else {
				if (result == false) {
					if (weakRef.get() != null && !weakRef.get().isFinishing())
						displayErrorAlert(message + " while getting app info");
				} else
					fetchSocialTemplate();
			}
		}
	}

	/**
	 * Downloads the text templates for enquiries and sharing and stores them as one ShareTemplate.
	 */
	private class SocialTemplateApiCall extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			message = getString(R.string.low_connection_msg);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			InputStream stream = null;
			try {
				LogEvent.log(TAG, "URL: " + params[0]);
				URL url = new URL(params[0]);
				URLConnection httpConnection = url.openConnection();
				httpConnection
						.setConnectTimeout(30000);
				httpConnection
						.setReadTimeout(30000);
				httpConnection.setDoInput(true);
				stream = new BufferedInputStream(httpConnection
						.getInputStream());

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(stream), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				String json = sb.toString();

				JSONObject jObj = new JSONObject(json);
				String response = jObj
						.getString("res_type");
				if (response != null && !response.isEmpty()) {
					if (response.equalsIgnoreCase("MsgHidden"))
						LogEvent.log(TAG, "MsgHidden:"
								+ jObj.getString("msg"));
					else if (response.equalsIgnoreCase("Warning"))
						LogEvent.log(TAG, "Warning:"
								+ jObj.getString("msg"));
					else if (response.equalsIgnoreCase("Error"))
						LogEvent.log(TAG, "Error:"
								+ jObj.getString("msg"));
					else if (response.equalsIgnoreCase("MsgShow")) {
						message = jObj.getString("msg");
						LogEvent.log(TAG, "MsgShow:" + message);
						return false;
					} else {
						LogEvent.log(TAG, "Data Retrieved");

						// Only the first template element is used. The four nested objects below
						// are all required, and any missing key or object yields null and the
						// network alert.
						JSONObject jObject = jObj
								.getJSONArray("template")
								.getJSONObject(0);

						JSONObject projectEnquiryJsonObject = jObject
								.getJSONObject("proj_enquiry");
						ShareTemplate.ProjectEnquiry projectEnquiryObj = new ShareTemplate.ProjectEnquiry(
								projectEnquiryJsonObject
										.getString("email_subject"),
								projectEnquiryJsonObject
										.getString("email_body"),
								projectEnquiryJsonObject
										.getString("sms_text"));

						JSONObject loanEnquiryJsonObject = jObject
								.getJSONObject("loan_enquiry");
						ShareTemplate.LoanEnquiry loanEnquiryObj = new ShareTemplate.LoanEnquiry(
								loanEnquiryJsonObject
										.getString("email_subject"),
								loanEnquiryJsonObject
										.getString("email_body"));

						JSONObject shareAppJsonObject = jObject
								.getJSONObject("share_app");
						ShareTemplate.ShareApp shareAppObj = new ShareTemplate.ShareApp(
								shareAppJsonObject
										.getString("sms_text_link"),
								shareAppJsonObject
										.getString("email_subject"),
								shareAppJsonObject
										.getString("generic_text"),
								shareAppJsonObject
										.getString("generic_link"),
								shareAppJsonObject
										.getString("twitter_text_link"));

						JSONObject shareProjJsonObject = jObject
								.getJSONObject("share_proj");
						ShareTemplate.ShareProject shareProjObj = new ShareTemplate.ShareProject(
								shareProjJsonObject
										.getString("sms_text_link"),
								shareProjJsonObject
										.getString("email_subject"),
								shareProjJsonObject
										.getString("generic_text"),
								shareProjJsonObject
										.getString("generic_link"),
								shareProjJsonObject
										.getString("twitter_text_link"));

						// All four parts must parse before anything is stored, so a partial
						// template is never saved.
						ShareTemplate shareTemplateObj = new ShareTemplate(
								projectEnquiryObj, loanEnquiryObj, shareAppObj,
								shareProjObj);
						StorageOperations.storeShareTemplate(
								iBuildMartSingleton.INSTANCE, shareTemplateObj);
						return true;
					}
				}
			} catch (JSONException e) {
				LogEvent.log("JSON Parser",
						"Error parsing data " + e.toString());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (stream != null) {

					try {
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result == null) {
				if (weakRef.get() != null && !weakRef.get().isFinishing())
					displayNetworkAlert(message);
			} else {
				if (result == false) {
					if (weakRef.get() != null && !weakRef.get().isFinishing())
						displayErrorAlert(message + " while getting app info");
				} else {
					// Only an app id resource equal to "1" takes the extra tips step. Any other id
					// finishes the chain right away.
					if (getResources().getString(R.string.app_id)
							.equalsIgnoreCase("1"))
						makeTipsAndHelpApiCall();
					else {
						startApp();
					}
				}
			}
		}
	}

	/**
	 * Optional last step, done through Volley instead of AsyncTask. Its listeners run on the main
	 * thread, so they can show dialogs and start activities directly.
	 */
	private void makeTipsAndHelpApiCall() {
		queue = iBuildMartSingleton.INSTANCE.getRequestQueue();
		String url = new StringBuilder()
				.append(iBuildMartSingleton.INSTANCE.getDomain())
				.append(iBuildMartSingleton.ENDPOINT_GET_TIPS_AND_HELP)
				.append(iBuildMartSingleton.PARAM_TOKEN)
				.append(iBuildMartSingleton.INSTANCE
						.getEncodedEncrptedUserToken()).append(iBuildMartSingleton.PARAM_SEPARATOR)
				.append(iBuildMartSingleton.PARAM_APP_ID).toString();
		// Only the endpoint constant is logged, not the built URL that carries the user token.
		LogEvent.log(TAG, "URL: " + iBuildMartSingleton.ENDPOINT_GET_TIPS_AND_HELP);
		// Preset so that every failure path below shows the low-connection text unless the server
		// sends a message to show.
		message = getString(R.string.low_connection_msg);
		request = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						try {
							JSONObject jObject = new JSONObject(response);
							String resType = jObject
									.getString("res_type");
							// "MsgHidden", "Warning" and "Error" each log the server text but show
							// the generic low-connection alert.
							if (resType.equalsIgnoreCase("MsgHidden")) {
								LogEvent.log(TAG, "MsgHidden:"
										+ jObject
												.getString("msg"));
								if (weakRef.get() != null
										&& !weakRef.get()
												.isFinishing())
									displayNetworkAlert(message);
							} else if (resType
									.equalsIgnoreCase("Warning")) {
								LogEvent.log(TAG, "Warning:"
										+ jObject
												.getString("msg"));
								if (weakRef.get() != null
										&& !weakRef.get()
												.isFinishing())
									displayNetworkAlert(message);
							} else if (resType
									.equalsIgnoreCase("Error")) {
								LogEvent.log(TAG, "Error:"
										+ jObject
												.getString("msg"));
								if (weakRef.get() != null
										&& !weakRef.get()
												.isFinishing())
									displayNetworkAlert(message);
							} else if (resType
									.equalsIgnoreCase("MsgShow")) {
								// Only "MsgShow" surfaces the server's own text, through the error
								// alert.
								message = jObject
										.getString("msg");
								LogEvent.log(TAG, "MsgShow:" + message);
								if (weakRef.get() != null
										&& !weakRef.get()
												.isFinishing())
									displayErrorAlert(message);
							} else {
								// Any other res_type is data: an array of image URL strings handed
								// to the singleton before the app starts.
								JSONArray jsonArray = jObject
										.getJSONArray("tips_and_help");
								ArrayList<String> imageUrls = new ArrayList<String>();
								for (int i = 0; i < jsonArray.length(); i++) {
									imageUrls
											.add(jsonArray.getString(i));
								}
								iBuildMartSingleton.INSTANCE
										.setTipsAndHelpImageUrls(imageUrls);
								startApp();
							}
						} catch (JSONException e) {
							// Malformed JSON or a missing key ends the chain with the network
							// alert.
							e.printStackTrace();
							if (weakRef.get() != null
									&& !weakRef.get().isFinishing())
								displayNetworkAlert(message);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Volley transport or HTTP errors end the chain the same way.
						if (weakRef.get() != null
								&& !weakRef.get().isFinishing())
							displayNetworkAlert(message);
					}
				});
		queue.add(request);
	}

	/**
	 * Shows message with a single OK button that finishes the activity. The parameter shadows the
	 * field of the same name.
	 */
	private void displayNetworkAlert(String message) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(Splash.this);
		dialog.setMessage(message);
		// The cancel listener does nothing, so dismissing with back leaves the splash open with no
		// further step running.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		dialog.create().show();
	}

	/**
	 * Behaves the same as displayNetworkAlert and is kept for server-reported messages.
	 */
	private void displayErrorAlert(String message) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(Splash.this);
		dialog.setMessage(message);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
			}
		});
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		dialog.create().show();
	}

	/**
	 * Runs on the AppInfoApiCall background thread and copies the image at urlImageTemp into file.
	 */
	private void downloadImageUrl(String urlImageTemp, File file) {
		InputStream input = null;
		OutputStream output = null;
		try {
			// When storage is not mounted, nothing is written and the file stays absent, so a
			// later launch tries the download again.
			if (isExternalStorageWritable()) {
				URL urlImage = new URL(urlImageTemp);
				URLConnection urlConnectionImage = urlImage.openConnection();
				urlConnectionImage.setConnectTimeout(30000);
				urlConnectionImage.setReadTimeout(300000);
				urlConnectionImage.setDoInput(true);
				urlConnectionImage.connect();
				urlConnectionImage.getContentLength();

				// download the file
				input = new BufferedInputStream(
						urlImage.openStream(), 8192);

				// Output stream
				output = new FileOutputStream(file);

				// The image is copied in 1 KB chunks until read returns -1 at end of stream.
				byte data[] = new byte[1024];

				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					total += count;

					// writing data to file
					output.write(data, 0, count);
				}
			}
		} catch (Exception e) {
			// Any failure, including a null or malformed URL, is only logged, and app-info loading
			// continues.
			LogEvent.log(TAG, "file not download");
		} finally {
			// Output is closed before input. If closing output throws, input is not closed in this
			// block.
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/* Checks if external storage is available for read and write */
	private boolean isExternalStorageWritable() {
		// Only MEDIA_MOUNTED counts as writable, so a read-only mount returns false.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * Shown when the server version differs from the installed one. The user must either update or
	 * skip.
	 */
	private void showDialogForAppVersion(final Context context, String title,
			String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		// With cancel disabled, back cannot dismiss the dialog, so the chain only continues
		// through one of the two buttons.
		builder.setCancelable(false);

		builder.setPositiveButton("UPDATE", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Opens the app's store page, then finishes the splash so the chain stops here.
				Intent i = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=com.caldelio.rudra"));
				context.startActivity(i);
				((Activity) context).finish();
				dialog.dismiss();
			}
		});

		builder.setNegativeButton("Skip", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Skip continues the chain exactly as if the versions had matched.
				fetchAppInfo();

				dialog.cancel();
			}
		});

		final AlertDialog alert = builder.create();
		alert.show();
	}
}
