/*
 * Lets the user edit a prefilled message, then either post it as a tweet or to their Facebook
 * feed, or log out of the chosen network. onCreate reads the text and two network flags from the
 * launching Intent. onClick starts the network work on a background thread and finishes the
 * activity at once. Background work reports back only by posting runnables to the main-thread
 * Handler, which show centered custom toasts. Twitter tokens are kept in the "TwitterCredentials"
 * preferences and Facebook tokens in "Facebook_Key", and logout removes the pair for the current
 * network.
 */
package com.caldelio.ibuildmart.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.caldelio.ibuildmart.iBuildMartSingleton;
import com.caldelio.ibuildmart.twitter.TwitterUtils;
import com.caldelio.rudra.R;
import com.facebook.android.Facebook;
import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.net.MalformedURLException;

public class PostFeedDataActivity extends Activity implements OnClickListener {

	private Button post_btn, logout_btn;
	private EditText edittextBox;
	private SharedPreferences twitterprefs;
	private SharedPreferences facebookprefs;
	private InputMethodManager inputManager;
	private boolean ShowFacebook;
	private Facebook facebook;
	private boolean showTwitter;
	/**
	 * This Handler is created while the activity is constructed on the main thread. Runnables
	 * posted from worker threads therefore run on the UI thread, where toasts can be shown.
	 */
	private final Handler handler = new Handler();

	/**
	 * Posted by sendTweet only when TwitterUtils.sendTweet returns without throwing.
	 */
	final Runnable mUpdateTwitterNotification = new Runnable() {
		public void run() {
			Toast toast = new Toast(PostFeedDataActivity.this);
			toast.setGravity(Gravity.CENTER, 0, 0);
			TextView tv = new TextView(PostFeedDataActivity.this);
			tv.setHeight(50);
			tv.setGravity(Gravity.CENTER);
			tv.setPadding(3, 2, 5, 2);
			tv.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.toast_shape));
			tv.setTextColor(Color.WHITE);
			tv.setText("Tweet sent!");
			toast.setView(tv);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.show();
		}

	};
	/**
	 * Posted for every exception in the tweet thread, whatever its cause.
	 */
	final Runnable mupdateTwitterErrorNotification = new Runnable() {
		public void run() {
			Toast toast = new Toast(PostFeedDataActivity.this);
			toast.setGravity(Gravity.CENTER, 0, 0);
			TextView tv = new TextView(PostFeedDataActivity.this);
			tv.setHeight(50);
			tv.setGravity(Gravity.CENTER);
			tv.setPadding(3, 2, 5, 2);
			tv.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.toast_shape));
			tv.setTextColor(Color.WHITE);
			tv.setText("Sorry! status is duplicate");
			toast.setView(tv);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.show();
		}

	};

	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session is keyed from the singleton's app info and is closed again in
		// onStop.
		FlurryAgent.onStartSession(this, iBuildMartSingleton.INSTANCE
				.getAppInfo().getFlurryApiKey());
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		// Hides the keyboard as the screen leaves. inputManager and edittextBox are set in
		// onCreate, which runs before onStop.
		inputManager.hideSoftInputFromWindow(edittextBox.getWindowToken(), 0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_post_massage);

		twitterprefs = getSharedPreferences("TwitterCredentials", 0);
		facebookprefs = getSharedPreferences("Facebook_Key", 0);

		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		post_btn = (Button) findViewById(R.id.btn_post);
		post_btn.setText("Post");
		post_btn.setTextColor(Color.WHITE);
		post_btn.setOnClickListener(this);
		logout_btn = (Button) findViewById(R.id.btn_logout);
		logout_btn.setOnClickListener(this);
		edittextBox = (EditText) findViewById(R.id.postText);

		Intent intent = getIntent();
		if (intent != null) {
			edittextBox
					.setText(intent.getStringExtra("WallText"));
			// Puts the cursor after the prefilled text. A missing "WallText" extra leaves the box
			// empty, with the cursor at 0.
			edittextBox.setSelection(edittextBox.getText().toString().length());
			// Both flags default to false. showTwitter decides where Post sends the text, and
			// ShowFacebook decides which credentials logout removes.
			showTwitter = intent.getBooleanExtra("TwitterShare",
					false);
			ShowFacebook = intent.getBooleanExtra("FacebookShare",
					false);
		}

		// The Facebook client is fetched only for Facebook shares; otherwise facebook stays null.
		if (ShowFacebook) {
			facebook = iBuildMartSingleton.INSTANCE.getMfacebook();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		inputManager.hideSoftInputFromWindow(edittextBox.getWindowToken(), 0);
	}

	public void sendTweet() {
		// The network call runs off the main thread. The text is read from the box when the thread
		// runs, which can be after onClick has already called finish().
		Thread t = new Thread() {
			public void run() {
				try {
					TwitterUtils.sendTweet(twitterprefs, edittextBox.getText()
							.toString());
					handler.post(mUpdateTwitterNotification);
				} catch (Exception ex) {
					Log.i("Error While Posting", ex.toString());
					handler.post(mupdateTwitterErrorNotification);
				}
			}
		};

		t.start();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		// Post starts the send and closes the screen without waiting; the outcome appears later as
		// a toast.
		case R.id.btn_post:
			if (showTwitter) {
				sendTweet();

			} else {
				FacebookAsyncTask facebooktask = new FacebookAsyncTask(
						edittextBox.getText().toString());
				new Thread(facebooktask).start();
			}
			inputManager.hideSoftInputFromWindow(edittextBox.getWindowToken(),
					0);
			finish();
			break;
		case R.id.btn_logout:
			inputManager.hideSoftInputFromWindow(edittextBox.getWindowToken(),
					0);
			// For Facebook, the stored token and expiry are removed before the SDK logout starts
			// on its own thread. For Twitter, the stored OAuth token and secret are removed.
			if (ShowFacebook) {
				clearCredentials();
				new Thread(logoutRunnable).start();
			} else {
				clearTwitterCredentials();
			}
			finish();
			break;
		}

	}

	/**
	 * Runs on a worker thread because the SDK logout can make a network request; both checked
	 * exceptions are only printed.
	 */
	Runnable logoutRunnable = new Runnable() {
		public void run() {
			try {
				facebook.logout(PostFeedDataActivity.this);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};

	private void clearCredentials() {
		Editor edit = facebookprefs.edit();
		edit.remove("access_token");
		edit.remove("access_expires");
		// commit() writes synchronously, so the token is gone from preferences before
		// logoutRunnable starts.
		edit.commit();

	}

	/**
	 * Reached on the main thread through ErrorDialog. true shows the Facebook success text, and
	 * false shows the duplicate-message text.
	 */
	private void ShowErrorDialog(Boolean posted) {

		if (posted) {
			Toast toast = new Toast(this);
			toast.setGravity(Gravity.CENTER, 0, 0);
			TextView tv = new TextView(this);
			tv.setHeight(50);
			tv.setGravity(Gravity.CENTER);
			tv.setPadding(3, 2, 5, 2);
			tv.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.toast_shape));
			tv.setTextColor(Color.WHITE);
			tv.setText("Posted Succesfully on Facebook");
			toast.setView(tv);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.show();
		} else {
			Toast toast = new Toast(this);
			toast.setGravity(Gravity.CENTER, 0, 0);
			TextView tv = new TextView(this);
			tv.setHeight(50);
			tv.setGravity(Gravity.CENTER);
			tv.setPadding(3, 2, 5, 2);
			tv.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.toast_shape));
			tv.setTextColor(Color.WHITE);
			tv.setText("Sorry! Duplicate status message");
			toast.setView(tv);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.show();
		}

	}

	private void clearTwitterCredentials() {
		Editor edit = twitterprefs.edit();
		edit.remove("oauth_token");
		edit.remove("oauth_token_secret");
		edit.commit();
	}

	@Override
	public void onBackPressed() {
		inputManager.hideSoftInputFromWindow(edittextBox.getWindowToken(), 0);
		finish();
	}

	/**
	 * Carries the Facebook post result from the worker thread to ShowErrorDialog by way of
	 * handler.
	 */
	private class ErrorDialog implements Runnable {
		Boolean posted;

		public ErrorDialog(Boolean posted) {
			this.posted = posted;
		}

		public void run() {
			ShowErrorDialog(posted);
		}
	}

	private class FacebookAsyncTask implements Runnable {
		String masg;

		public FacebookAsyncTask(String msg) {
			masg = msg;

		}

		/**
		 * Posts the text as "message" to the user's feed. A reply containing the substring "id"
		 * anywhere shows the success toast, and a reply such as "error" shows the duplicate toast.
		 * Exceptions, including a null reply, are only printed and show no toast.
		 */
		public void run() {
			Bundle bundle = new Bundle();
			bundle.putString("message", masg);
			try {
				String id = facebook.request("me/feed", bundle, "POST");

				if (id.contains("id")) {
					Log.i("Responce", id);
					ErrorDialog errorAlerDialog = new ErrorDialog(true);
					handler.post(errorAlerDialog);
				} else {
					Log.i("Responce", id);
					ErrorDialog errorAlertDialog = new ErrorDialog(false);
					handler.post(errorAlertDialog);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

}
