/*
 * Takes a prefilled message from the launching Intent, lets the user edit it, and then either
 * posts it as a tweet or to the Facebook feed, or logs out of the network the screen was opened
 * for. Posting and the Facebook logout run on background threads while the activity finishes
 * immediately. Results come back through the main-thread Handler as centered custom toasts. After
 * a successful tweet it also reports a pending app or project share to the singleton, using that
 * class's static sharing flags. Credentials are kept in the "TwitterCredentials" and
 * "Facebook_Key" preferences.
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

public class PostMassage extends Activity implements OnClickListener {
	private Button post_btn, logout_btn;
	private EditText edittextBox;
	private SharedPreferences twitterprefs;
	private SharedPreferences facebookprefs;
	private InputMethodManager inputManager;
	private boolean ShowFacebook;
	private Facebook facebook;
	private boolean showTwitter;
	/**
	 * Bound to the main thread's Looper because the activity is created there; worker threads post
	 * their toast runnables through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Queued after the tweet is sent and any pending share has been reported.
	 */
	final Runnable mUpdateTwitterNotification = new Runnable() {
		public void run() {
			Toast toast = new Toast(PostMassage.this);
			toast.setGravity(Gravity.CENTER, 0, 0);
			TextView tv = new TextView(PostMassage.this);
			tv.setHeight(50);
			tv.setGravity(Gravity.CENTER);
			tv.setPadding(3, 2, 5, 2);
			tv.setBackgroundDrawable(getResources().getDrawable(R.drawable.toast_shape));
			tv.setTextColor(Color.WHITE);
			tv.setText("Tweet sent!");
			toast.setView(tv);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.show();
		}

	};
	/**
	 * Queued for any exception in the tweet thread, including one thrown by the share-reporting
	 * calls that follow the tweet.
	 */
	final Runnable mupdateTwitterErrorNotification = new Runnable() {
		public void run() {
			Toast toast = new Toast(PostMassage.this);
			toast.setGravity(Gravity.CENTER, 0, 0);
			TextView tv = new TextView(PostMassage.this);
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
		if(intent!=null)
		{
			// A missing "WallText" extra leaves the box empty; setSelection then places the cursor
			// at the end of whatever text is there.
			edittextBox.setText(intent.getStringExtra("WallText"));
			edittextBox.setSelection(edittextBox.getText().toString().length());
			// Both flags default to false. showTwitter routes Post, and ShowFacebook routes
			// logout.
			showTwitter=intent.getBooleanExtra("TwitterShare", false);
			ShowFacebook=intent.getBooleanExtra("FacebookShare", false);
		}
		
		// facebook is looked up only for Facebook shares and stays null otherwise.
		if (ShowFacebook) {
			facebook = iBuildMartSingleton.INSTANCE.getMfacebook();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hides the keyboard whenever the screen is paused, since the activity can finish while
		// the keyboard is showing.
		inputManager.hideSoftInputFromWindow(edittextBox.getWindowToken(), 0);
	}
	@Override
	protected void onStart() {
		super.onStart();
		// The Flurry session runs from onStart to onStop and is keyed from the singleton's app
		// info.
		FlurryAgent.onStartSession(this, iBuildMartSingleton.INSTANCE.getAppInfo().getFlurryApiKey());
	}
	public void sendTweet() {
		// Runs the Twitter request off the main thread. The message is read from the box when the
		// thread runs, which can be after finish() has been called.
		Thread t = new Thread() {
			public void run() {
				try {
					TwitterUtils.sendTweet(twitterprefs, edittextBox.getText()
							.toString());
					// ShareActivity has finished; the share it was opened for is recorded here
					if (iBuildMartSingleton.sharingApp) {
						// Each flag is reset before its API call, so one share is reported once.
						// If both flags are set, sharingApp is handled first and sharingProject
						// stays set. Either call receives the value 2.
						iBuildMartSingleton.sharingApp = false;
						iBuildMartSingleton.INSTANCE.makeAPICallToAddTellAFriend(2);
					} else if (iBuildMartSingleton.sharingProject) {
						iBuildMartSingleton.sharingProject = false;
						iBuildMartSingleton.INSTANCE.makeAPICallToAddSocialSharingData(2);
					}
					handler.post(mUpdateTwitterNotification);
				} catch (Exception ex) {
					Log.i("Error While Posting",ex.toString());
					handler.post(mupdateTwitterErrorNotification);
				}
			}
		};

		t.start();
	}
	@Override
	protected void onStop() {
		super.onStop();
		inputManager.hideSoftInputFromWindow(edittextBox.getWindowToken(), 0);
		// Ends the Flurry session opened in onStart.
		FlurryAgent.onEndSession(this);
	}
	public void onClick(View v) {
		switch (v.getId()) {
		// Post sends the text to Twitter when showTwitter is set and to Facebook otherwise. It
		// then hides the keyboard and closes the screen without waiting for the result.
		case R.id.btn_post:
			if (showTwitter) {
				sendTweet();

			} else {
				FacebookAsyncTask facebooktask = new FacebookAsyncTask(
						edittextBox.getText().toString());
				new Thread(facebooktask).start();
			}
			inputManager.hideSoftInputFromWindow(edittextBox.getWindowToken(), 0);
			finish();
			break;
		case R.id.btn_logout:
			inputManager.hideSoftInputFromWindow(edittextBox.getWindowToken(), 0);
			// For Facebook, the stored token and expiry are removed first, then the SDK logout
			// runs on its own thread. Otherwise, the stored Twitter OAuth token and secret are
			// removed.
			if (ShowFacebook) {
				clearCredentials();
				new Thread(logoutRunnable).start();
			} 
			else {
				clearTwitterCredentials();
			}
			finish();
			break;
		}

	}

	/**
	 * Kept off the main thread because the SDK logout can make a network request; both checked
	 * exceptions are only printed.
	 */
	Runnable logoutRunnable = new Runnable() {
		public void run() {
			try {
				facebook.logout(PostMassage.this);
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
		// commit() is synchronous, so the removal is stored before logoutRunnable starts.
		edit.commit();

	}

	/**
	 * Runs on the main thread through ErrorDialog. true shows the Facebook success text, and false
	 * shows the duplicate-message text.
	 */
	private void ShowErrorDialog(Boolean posted) {
		
		if(posted)
		{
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
		}
		else
		{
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
		// commit() stores the removal synchronously, before onClick calls finish().
		edit.commit();
	}
	
	@Override
	public void onBackPressed() {
		inputManager.hideSoftInputFromWindow(edittextBox.getWindowToken(), 0);
		finish();
	}

	/**
	 * Wraps the post result so the Facebook worker thread can hand it to ShowErrorDialog through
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
		 * Sends the text as "message" to the user's feed. Success is a substring test: a reply
		 * containing "id" anywhere shows the success toast, while a reply such as "error" shows
		 * the duplicate toast. Exceptions, including a null reply, are only printed and show no
		 * toast.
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
				} 
				else {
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
