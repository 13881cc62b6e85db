/*
 * Turns taps into one server request at a time: onClick checks the form fields, builds a query
 * from singleton constants with the e-mail, password and social id encrypted by aesCrypt and then
 * URL-encoded, and signIn runs it on ApiCall. ApiCall fetches and parses the JSON reply in the
 * background, keeping the user values in fields that onPostExecute then saves to the app
 * preferences before startMainActivity opens MainActivity. The isButtonClicked flag spans that
 * round trip, so taps made while a request is out are dropped. A failed or refused attempt ends in
 * an alert and leaves the stored preferences untouched.
 */
package com.caldelio.ibuildmart;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.caldelio.ibuildmart.utilities.AESCrypt;
import com.caldelio.ibuildmart.utilities.LogEvent;
import com.caldelio.rudra.R;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import signin.SocialSignIn;

/**
 * Sign in by e-mail, Facebook or Google+, register by e-mail, or go on as a guest. It stays under
 * MainActivity, which finishes it on exit and comes back to it with CLEAR_TOP on sign out.
 */
public class LoginActivity extends Activity implements View.OnClickListener {

	/**
	 * Set in each onCreate to the newest instance; this class never resets it.
	 */
	public static Activity INSTANCE;

	private EditText etLoginEmail, etLoginPassword, etFullName, etRegisterEmail, etRegisterPassword, etConfirmPassword;
	private ProgressBar progressBar;
	private AESCrypt aesCrypt;
	/**
	 * Checked with isFinishing in onPostExecute, since the reply can arrive after the activity has
	 * started to close.
	 */
	private WeakReference<LoginActivity> weakRef;

	private String TAG = "LoginActivity.java";
	/**
	 * Reset to the low connection text before each request and replaced only by a MsgShow reply,
	 * so every failed attempt shows one of the two.
	 */
	private String message;
	/**
	 * Raised by signIn and lowered in onPostExecute; while it is up, onClick ignores every button,
	 * guest and forgot password included.
	 */
	private boolean isButtonClicked = false;

	// authentication_mode of the sign-in in progress: 1 Facebook, 2 Google+, 3 e-mail
	private int authenticationMode;
	/**
	 * Written in doInBackground and read in onPostExecute; AsyncTask runs the two in that order,
	 * so the values are complete when saved.
	 */
	private String userId, token, userFullName, userEmail, userPhotoUrl;
	/**
	 * Stays false when the reply has no first_login key.
	 */
	private boolean firstLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		INSTANCE = this;
		weakRef = new WeakReference<LoginActivity>(this);
		aesCrypt = new AESCrypt(iBuildMartSingleton.KEY);

		progressBar = (ProgressBar) findViewById(R.id.pb_login);
		etLoginEmail = (EditText) findViewById(R.id.et_login_email);
		etLoginPassword = (EditText) findViewById(R.id.et_login_password);
		etFullName = (EditText) findViewById(R.id.et_full_name);
		etRegisterEmail = (EditText) findViewById(R.id.et_register_email);
		etRegisterPassword = (EditText) findViewById(R.id.et_register_password);
		etConfirmPassword = (EditText) findViewById(R.id.et_confirm_password);
		findViewById(R.id.txt_btn_login).setOnClickListener(this);
		findViewById(R.id.txt_forgot_password).setOnClickListener(this);
		findViewById(R.id.txt_btn_register).setOnClickListener(this);
		findViewById(R.id.txt_btn_facebook).setOnClickListener(this);
		findViewById(R.id.txt_btn_google_plus).setOnClickListener(this);
		findViewById(R.id.txt_btn_guest).setOnClickListener(this);

		// A signed-in user goes straight on
		if (iBuildMartSingleton.INSTANCE.getAppPrefs().getBoolean("LoggedIn", false))
			startMainActivity(false);
	}

	@Override
	public void onClick(View v) {
		if (isButtonClicked)
			return;

		String email, password;
		switch (v.getId()) {
		case R.id.txt_btn_login:
			// The e-mail is trimmed but the password is not, so spaces typed in a password are
			// sent as part of it.
			email = etLoginEmail.getText().toString().trim();
			password = etLoginPassword.getText().toString();
			if (!SiteVisitRequestActivity.isValidEmailAddress(email))
				displayAlert("Please enter a valid e-mail address.");
			else if (password.isEmpty())
				displayAlert("Please enter your password.");
			else
				signIn(3, iBuildMartSingleton.ENDPOINT_USER_LOGIN + iBuildMartSingleton.PARAM_APP_ID
						+ iBuildMartSingleton.PARAM_SEPARATOR
						+ iBuildMartSingleton.PARAM_USER_EMAIL + iBuildMartSingleton.urlEncode(aesCrypt.encrypt(email))
						+ iBuildMartSingleton.PARAM_SEPARATOR
						+ iBuildMartSingleton.PARAM_AUTHENTICATION_KEY + iBuildMartSingleton.urlEncode(aesCrypt.encrypt(password)));
			break;

		case R.id.txt_forgot_password:
			// Reads the sign-in e-mail field, not the registration one.
			email = etLoginEmail.getText().toString().trim();
			if (!SiteVisitRequestActivity.isValidEmailAddress(email)) {
				displayAlert("Please enter a valid e-mail address.");
			} else {
				// ResetPasswordActivity reads the e-mail from the singleton
				iBuildMartSingleton.INSTANCE.setEmail(email);
				startActivity(new Intent(this, ResetPasswordActivity.class));
			}
			break;

		case R.id.txt_btn_register:
			// The name is only URL-encoded, while the e-mail and password are encrypted first.
			String name = etFullName.getText().toString().trim();
			email = etRegisterEmail.getText().toString().trim();
			password = etRegisterPassword.getText().toString();
			// The checks run in order and only the first failure is shown: an empty name with a
			// bad e-mail reports just the name. The confirmation is compared with the raw,
			// untrimmed texts.
			if (name.isEmpty())
				displayAlert("Please enter your full name.");
			else if (!SiteVisitRequestActivity.isValidEmailAddress(email))
				displayAlert("Please enter a valid e-mail address.");
			else if (password.isEmpty())
				displayAlert("Please enter your password.");
			else if (!password.equals(etConfirmPassword.getText().toString()))
				displayAlert("Your password did not match.");
			else
				signIn(3, iBuildMartSingleton.ENDPOINT_USER_REGISTRATION + iBuildMartSingleton.PARAM_APP_ID
						+ iBuildMartSingleton.PARAM_SEPARATOR
						+ iBuildMartSingleton.PARAM_FULL_NAME + iBuildMartSingleton.urlEncode(name)
						+ iBuildMartSingleton.PARAM_SEPARATOR
						+ iBuildMartSingleton.PARAM_USER_EMAIL + iBuildMartSingleton.urlEncode(aesCrypt.encrypt(email))
						+ iBuildMartSingleton.PARAM_SEPARATOR
						+ iBuildMartSingleton.PARAM_AUTHENTICATION_KEY + iBuildMartSingleton.urlEncode(aesCrypt.encrypt(password)));
			break;

		case R.id.txt_btn_facebook:
			// The profile picture is the Graph address, which answers {"data":{"url":...}}
			socialSignIn(1, "Facebook", iBuildMartSingleton.INSTANCE.getDomain() + "graph/%s/picture?redirect=false");
			break;

		case R.id.txt_btn_google_plus:
			// Same path as the first social button; only the mode, provider name and photo format
			// differ.
			socialSignIn(2, "Google+", "");
			break;

		case R.id.txt_btn_guest:
			// A guest writes nothing to the preferences and starts MainActivity without sharing.
			startMainActivity(false);
			break;
		}
	}

	/**
	 * The busy flag and the request start only once onSignedIn is called, so the buttons stay live
	 * during the provider's own sign-in.
	 */
	private void socialSignIn(final int mode, String provider, String photoUrlFormat) {
		SocialSignIn.signIn(this, provider, photoUrlFormat, new SocialSignIn.Listener() {
			@Override
			public void onSignedIn(SocialSignIn.Identity identity) {
				// The mode goes as a plain integer, social id and e-mail encrypted, name and photo
				// URL only URL-encoded.
				signIn(mode, iBuildMartSingleton.ENDPOINT_SOCIAL_LOGIN + iBuildMartSingleton.PARAM_APP_ID
						+ iBuildMartSingleton.PARAM_SEPARATOR
						+ iBuildMartSingleton.PARAM_AUTHENTICATION_MODE + mode
						+ iBuildMartSingleton.PARAM_SEPARATOR
						+ iBuildMartSingleton.PARAM_SOCIAL_ID + iBuildMartSingleton.urlEncode(aesCrypt.encrypt(identity.socialId))
						+ iBuildMartSingleton.PARAM_SEPARATOR
						+ iBuildMartSingleton.PARAM_FULL_NAME + iBuildMartSingleton.urlEncode(identity.name)
						+ iBuildMartSingleton.PARAM_SEPARATOR
						+ iBuildMartSingleton.PARAM_USER_EMAIL + iBuildMartSingleton.urlEncode(aesCrypt.encrypt(identity.email))
						+ iBuildMartSingleton.PARAM_SEPARATOR
						+ iBuildMartSingleton.PARAM_USER_PHOTO_URL + iBuildMartSingleton.urlEncode(identity.photoUrl));
			}
		});
	}

	/**
	 * The flag is raised before execute so a second tap during the request is dropped, and the
	 * mode is kept for onPostExecute to save.
	 */
	private void signIn(int mode, String endpointAndParams) {
		isButtonClicked = true;
		authenticationMode = mode;
		new ApiCall().execute(iBuildMartSingleton.INSTANCE.getDomain() + endpointAndParams);
	}

	private void startMainActivity(boolean share) {
		// Reads the mode from the preferences, not the field, so after a sign-in it sees the value
		// just committed and at start-up the stored one.
		SharedPreferences prefs = iBuildMartSingleton.INSTANCE.getAppPrefs();
		if (prefs.getInt("authentication_mode", 0) == 1)
			iBuildMartSingleton.FB_USER_PHOTO_URL = prefs.getString("user_photo_url", null);

		Intent intent = new Intent(LoginActivity.this, MainActivity.class);
		// Passes on the notification flag of the intent that opened this screen, false when
		// absent.
		intent.putExtra("notificationReceived", getIntent().getBooleanExtra("notificationReceived", false));
		intent.putExtra("share", share);
		startActivity(intent);
	}

	/**
	 * The result has three states: true for a user, false for a MsgShow reply, null for every
	 * other failure; false and null both end in an alert with message.
	 */
	private class ApiCall extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
			message = getString(R.string.low_connection_msg);
		}

		/**
		 * With no '?' in the URL, indexOf gives -1, so the logged part is the empty string.
		 */
		@Override
		protected Boolean doInBackground(String... args) {
			// The URL carries the e-mail and password, so only the endpoint is logged
			LogEvent.log(TAG, "URL: " + args[0].substring(0, args[0].indexOf('?') + 1));

			try {
				// readJson throws IOException on an HTTP error status, and a body that is no JSON
				// object throws JSONException; both give null.
				JSONObject jObj = new JSONObject(GetMediaCenterAsynTask.readJson(args[0]));
				String res_type = jObj.getString("res_type");

				// These replies are only logged and fall through to the final null, so the user
				// sees the low connection text.
				if (res_type.equalsIgnoreCase("MsgHidden") || res_type.equalsIgnoreCase("Warning")
						|| res_type.equalsIgnoreCase("Error")) {
					LogEvent.log(TAG, res_type + ":" + jObj.getString("msg"));
				}
				else if (res_type.equalsIgnoreCase("MsgShow")) {
					message = jObj.getString("msg");
					return false;
				}
				else {
					// Any other res_type counts as success. A missing key among the five read with
					// getString throws, so a reply without user_photo_url fails the whole attempt.
					JSONObject userInfo = jObj.getJSONArray("user_info").getJSONObject(0);
					userId = userInfo.getString("user_id");
					token = userInfo.getString("token");
					userFullName = userInfo.getString("full_name");
					userEmail = userInfo.getString("email");
					userPhotoUrl = userInfo.getString("user_photo_url");
					firstLogin = userInfo.optBoolean("first_login", false);
					return true;
				}
			} catch (JSONException e) {
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			// Reached only from the MsgHidden, Warning or Error branch.
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Lowered whatever the result, so the buttons work again after a failure.
			isButtonClicked = false;
			progressBar.setVisibility(View.GONE);

			if (result == null || !result) {
				// A dialog needs a live window, so none is shown on a finishing activity.
				if (weakRef.get() != null && !weakRef.get().isFinishing())
					displayAlert(message);
				return;
			}

			// The singleton's getters read the user from these preferences
			iBuildMartSingleton.INSTANCE.getAppPrefs().edit()
					.putBoolean("LoggedIn", true)
					.putInt("authentication_mode", authenticationMode)
					.putString("user_id", userId)
					.putString("token", token)
					.putString("full_name", userFullName)
					.putString("email", userEmail)
					.putString("user_photo_url", userPhotoUrl)
					.commit();

			// After a first social sign-in MainActivity shares the app on that network
			startMainActivity(firstLogin && authenticationMode != 3);
		}
	}

	/**
	 * The OK button has no listener, so it only closes the dialog.
	 */
	private void displayAlert(String alert) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(LoginActivity.this);
		dialog.setMessage(alert);
		dialog.setPositiveButton("OK", null);
		dialog.create().show();
	}
}
