package com.caldelio.ibuildmart.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.caldelio.ibuildmart.twitter.TwitterUtils;
import com.caldelio.ibuildmart.utilities.LogEvent;
import com.caldelio.rudra.R;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitter sign-in by OAuth: gets a request token, opens Twitter's authorization page, and on the
 * callback (declared with launchMode singleTask, so it arrives in onNewIntent) exchanges it for
 * the access token kept in "TwitterCredentials". Then goes on to PostMassage with the extras it
 * was given (WallText, TwitterShare, FacebookShare).
 */
public class PrepareRequestTokenActivity extends Activity {

	private static final String TAG = "PrepareRequestTokenActivity.java";
	private static final String CALLBACK_URL = "x-oauthflow-twitter://callback";

	private Twitter twitter;
	private RequestToken requestToken;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		twitter = new TwitterFactory(TwitterUtils.getConfiguration()).getInstance();
		new OAuthRequestTokenTask().execute();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Uri uri = intent.getData();
		if (uri != null && uri.toString().startsWith(CALLBACK_URL))
			new RetrieveAccessTokenTask().execute(uri.getQueryParameter("oauth_verifier"));
	}

	private void displayFailure() {
		Toast.makeText(getApplicationContext(), "Could not sign in to Twitter", Toast.LENGTH_LONG).show();
		finish();
	}

	private class OAuthRequestTokenTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			try {
				requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
				// RequestToken.getAuthorizationURL() would read twitter4j's global settings, not ours
				return twitter.getConfiguration().getOAuthAuthorizationURL() + "?oauth_token=" + requestToken.getToken();
			} catch (TwitterException e) {
				LogEvent.log(TAG, "Request token: " + e.getMessage());
				return null;
			}
		}

		@Override
		protected void onPostExecute(String authorizationUrl) {
			if (authorizationUrl == null)
				displayFailure();
			else
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(authorizationUrl)));
		}
	}

	private class RetrieveAccessTokenTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... verifier) {
			try {
				AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier[0]);
				getSharedPreferences("TwitterCredentials", 0).edit()
						.putString("oauth_token", accessToken.getToken())
						.putString("oauth_token_secret", accessToken.getTokenSecret())
						.commit();
				return true;
			} catch (Exception e) {
				// Also a refused authorization, which calls back with no verifier
				LogEvent.log(TAG, "Access token: " + e.getMessage());
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!result) {
				displayFailure();
				return;
			}
			Intent i = new Intent(PrepareRequestTokenActivity.this, PostMassage.class);
			i.putExtras(getIntent());
			startActivity(i);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			finish();
		}
	}
}
