package com.caldelio.ibuildmart.twitter;

import android.content.SharedPreferences;

import com.caldelio.ibuildmart.iBuildMartSingleton;
import com.caldelio.rudra.R;

import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Twitter through twitter4j, with the user's access token kept in the "TwitterCredentials"
 * preferences.
 */
public class TwitterUtils {

	/**
	 * The app's consumer keys, and the Twitter API's OAuth and REST addresses, all under one
	 * setting: the backend's "twitter/" path.
	 */
	public static Configuration getConfiguration() {
		String twitterUrl = iBuildMartSingleton.INSTANCE.getDomain() + "twitter/";
		return new ConfigurationBuilder()
				.setOAuthConsumerKey(iBuildMartSingleton.INSTANCE.getString(R.string.twitter_consumer_key))
				.setOAuthConsumerSecret(iBuildMartSingleton.INSTANCE.getString(R.string.twitter_consumer_secret))
				.setOAuthRequestTokenURL(twitterUrl + "oauth/request_token")
				.setOAuthAuthorizationURL(twitterUrl + "oauth/authorize")
				.setOAuthAccessTokenURL(twitterUrl + "oauth/access_token")
				.setRestBaseURL(twitterUrl)
				.build();
	}

	public static boolean isAuthenticated(SharedPreferences prefs) {
		return !prefs.getString("oauth_token", "").isEmpty() && !prefs.getString("oauth_token_secret", "").isEmpty();
	}

	/** Posts the status; throws when Twitter refuses it or cannot be reached. */
	public static void sendTweet(SharedPreferences prefs, String msg) throws Exception {
		AccessToken accessToken = new AccessToken(prefs.getString("oauth_token", ""), prefs.getString("oauth_token_secret", ""));
		new TwitterFactory(getConfiguration()).getInstance(accessToken).updateStatus(msg);
	}
}
