/*
 * Offers to share either the app or a project through Facebook, Twitter, SMS, email, WhatsApp or
 * Google+. onCreate builds the share texts from the ShareTemplate held by iBuildMartSingleton,
 * filling placeholders such as {app_name} and, for a project, values from the intent extras.
 * onClick starts an app for the chosen channel, mostly with startActivityForResult and a
 * per-channel request code. onActivityResult turns that code into socialNetworkId, reports a
 * finished share to the singleton, clears the static sharingApp or sharingProject flag and closes
 * the screen. Without the Twitter app, a chain of Runnables on two Handlers hands the tweet to a
 * sign-in or posting screen instead.
 */
package com.caldelio.ibuildmart.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caldelio.ibuildmart.iBuildMartSingleton;
import com.caldelio.ibuildmart.models.ShareTemplate;
import com.caldelio.ibuildmart.twitter.TwitterUtils;
import com.caldelio.ibuildmart.utilities.StorageOperations;
import com.caldelio.rudra.R;
import com.facebook.UiLifecycleHelper;
import com.facebook.android.Facebook;
import com.facebook.widget.FacebookDialog;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.plus.PlusShare;

import java.io.File;
import java.util.List;

import twitter4j.Twitter;

public class ShareActivity extends Activity implements
		View.OnClickListener
{
	
	/**
	 * Runs only twitterSettings; created in onCreate on the main thread, so its Runnables run on
	 * the UI thread.
	 */
	Handler twitterHandler;
	Twitter mtwitter;
	Facebook facebook;
	
	/**
	 * Request codes double as channel ids: onActivityResult copies them into socialNetworkId,
	 * which is passed to the singleton's API calls, while a Facebook post is reported as 1.
	 */
	private static final int MAIL_CODE = 3;
	private static final int TWITTER_CODE = 2;
	private static final int SMS_CODE = 4;
	private static final int WHATS_APP_CODE = 5;
	private static final int GOOGLE_CODE = 6;
	/**
	 * Set in onActivityResult from the request code; any other code leaves it unchanged, 0 before
	 * any result.
	 */
	int socialNetworkId;
	
	/**
	 * Used as the email body, the WhatsApp and Google+ text and the Facebook description.
	 */
	private String genericText;

	String ADD_TELL_A_FRIEND_URL;
	/**
	 * Points at the most recently created ShareActivity, assigned at the start of onCreate.
	 */
	public static ShareActivity INSTANCE;

	/**
	 * Kept so that a later Facebook tap can hand the creation state to UiLifecycleHelper.onCreate.
	 */
	private Bundle mSavedInstanceState;
	/**
	 * Created anew on each Facebook tap in postShareWithFacebook, not in onCreate.
	 */
	private UiLifecycleHelper uiHelper;
	
	/**
	 * Holds stored Twitter credentials; TwitterUtils.isAuthenticated reads it to choose between
	 * signing in and posting.
	 */
	private SharedPreferences prefs;
	private RelativeLayout shareFacebook, shareTwitter, shareSMS, shareEmail,
			shareWhatsApp, shareGooglePlus;
	private String mShareLink;
	/**
	 * Filled once in onCreate from the template; genericLink is used as the template gives it,
	 * with no placeholders replaced.
	 */
	private String smsTextLink, twitterTextLink, emailSubject, genericLink;
	Handler handler;
	
	/**
	 * Chooses only which template onCreate uses; the channel branches in onClick and
	 * onActivityResult test the static iBuildMartSingleton flags instead.
	 */
	private boolean sharingApp = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		INSTANCE = this;
		setContentView(R.layout.layout_share);
		mSavedInstanceState = savedInstanceState;
		
		// Only the static project flag changes the title; otherwise the layout's own text stays.
		if(iBuildMartSingleton.sharingProject)
			((TextView)findViewById(R.id.share_title_tv)).setText("Share this Project");
		
		// Two Handlers are made: twitterHandler starts the Twitter chain and handler runs its
		// second step.
		twitterHandler = new Handler();
		
		shareFacebook = (RelativeLayout) findViewById(R.id.rl_facebook);
		shareFacebook.setOnClickListener(this);
		shareTwitter = (RelativeLayout) findViewById(R.id.rl_twitter);
		shareTwitter.setOnClickListener(this);
		shareSMS = (RelativeLayout) findViewById(R.id.rl_sms);
		shareSMS.setOnClickListener(this);
		shareEmail = (RelativeLayout) findViewById(R.id.rl_email);
		shareEmail.setOnClickListener(this);
		shareWhatsApp = (RelativeLayout) findViewById(R.id.rl_whatsapp);
		shareWhatsApp.setOnClickListener(this);
		shareGooglePlus = (RelativeLayout) findViewById(R.id.rl_googleplus);
		shareGooglePlus.setOnClickListener(this);
		handler = new Handler();
		
		// Mode 0 is MODE_PRIVATE.
		prefs = getSharedPreferences("TwitterCredentials", 0);
		
		// A missing extra means false, so the project template and project extras are used.
		sharingApp = getIntent().getBooleanExtra("sharing_app", false);
		
		ShareTemplate shareTemplate = iBuildMartSingleton.INSTANCE.getShareTemplate();
		String appName = iBuildMartSingleton.INSTANCE.getAppInfo().getAppName();
		if(sharingApp)
		{
			smsTextLink = shareTemplate.shareApp.smsTextLink;
			// Puts a line break after the first "!": "Get it! now" splits to ["Get it", " now"]
			// and becomes "Get it!\n now". Text after a second "!" is dropped, and the template
			// needs non-empty text after its first "!", or splitString[1] does not exist.
			String []splitString = smsTextLink.split("!");
			smsTextLink = splitString[0] + "!" + "\n" + splitString[1];
			emailSubject = shareTemplate.shareApp.emailSubject;
			genericText = shareTemplate.shareApp.genericText;
			genericLink = shareTemplate.shareApp.genericLink;
			twitterTextLink = shareTemplate.shareApp.twitterTextLink;
			
			// replaceAll treats "$" and "\" in the replacement specially, so the name is not
			// inserted literally when it contains them.
			smsTextLink = smsTextLink.replaceAll("\\{app_name\\}", appName);
			emailSubject = emailSubject.replaceAll("\\{app_name\\}", appName);
			genericText = genericText.replaceAll("\\{app_name\\}", appName);
			twitterTextLink = twitterTextLink.replaceAll("\\{app_name\\}", appName);
		}
		else {
			// Project details come from the launching intent and are substituted into all four
			// texts, one placeholder at a time.
			String projName = getIntent().getStringExtra("projName");
			String area = getIntent().getStringExtra("area");
			String city = getIntent().getStringExtra("city");
			String builderName = getIntent().getStringExtra("builderName");
			smsTextLink = shareTemplate.shareProject.smsTextLink;
			emailSubject = shareTemplate.shareProject.emailSubject;
			genericText = shareTemplate.shareProject.genericText;
			genericLink = shareTemplate.shareProject.genericLink;
			twitterTextLink = shareTemplate.shareProject.twitterTextLink;
			
			smsTextLink = smsTextLink.replaceAll("\\{app_name\\}", appName);
			emailSubject = emailSubject.replaceAll("\\{app_name\\}", appName);
			genericText = genericText.replaceAll("\\{app_name\\}", appName);
			twitterTextLink = twitterTextLink.replaceAll("\\{app_name\\}", appName);
			
			smsTextLink = smsTextLink.replaceAll("\\{proj_name\\}", projName);
			emailSubject = emailSubject.replaceAll("\\{proj_name\\}", projName);
			genericText = genericText.replaceAll("\\{proj_name\\}", projName);
			twitterTextLink = twitterTextLink.replaceAll("\\{proj_name\\}", projName);
			
			smsTextLink = smsTextLink.replaceAll("\\{area\\}", area);
			emailSubject = emailSubject.replaceAll("\\{area\\}", area);
			genericText = genericText.replaceAll("\\{area\\}", area);
			twitterTextLink = twitterTextLink.replaceAll("\\{area\\}", area);
			
			smsTextLink = smsTextLink.replaceAll("\\{city\\}", city);
			emailSubject = emailSubject.replaceAll("\\{city\\}", city);
			genericText = genericText.replaceAll("\\{city\\}", city);
			twitterTextLink = twitterTextLink.replaceAll("\\{city\\}", city);
			
			smsTextLink = smsTextLink.replaceAll("\\{builder_name\\}", builderName);
			emailSubject = emailSubject.replaceAll("\\{builder_name\\}", builderName);
			genericText = genericText.replaceAll("\\{builder_name\\}", builderName);
			twitterTextLink = twitterTextLink.replaceAll("\\{builder_name\\}", builderName);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Opens an analytics session for the visible lifetime, paired with onEndSession in onStop.
		FlurryAgent.onStartSession(this, iBuildMartSingleton.INSTANCE.getAppInfo().getFlurryApiKey());
	}
	

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onClick(View v)
	{
		// Every channel except Facebook first checks isOnline and shows a toast when offline.
		int id = v.getId();
		if (id == R.id.rl_facebook)
		{
			// Facebook is tried without a connectivity check.
			postShareWithFacebook(mSavedInstanceState);
		}
		else if (id == R.id.rl_twitter)
		{
			if(isOnline())
			{
				File imageFile = null;
				// An image is attached only for a project whose About list has at least one entry.
				if(iBuildMartSingleton.sharingProject && 
				   iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getAboutBackgroundList()!=null &&
				   iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getAboutBackgroundList().size()>0){
					
					String image = iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getAboutBackgroundList().get(0);
					
					String[] arr = image.split("/");
					String imageNameWithVersion = arr[arr.length-1];
					int index = imageNameWithVersion.lastIndexOf("?");
					String version = "_v"+imageNameWithVersion.substring(index+1,imageNameWithVersion.length());
					String imageName = imageNameWithVersion.substring(0,index);
					String []str = imageName.split("\\.");
					imageName = arr[arr.length-2] + "_" + str[0] + version + "." + str[1];
					
					String dir = iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getProjectId();
					String subDir = "About";		
					
					// The cached copy is used only when StorageOperations reports it present, at
					// externalFilesDir/ProjectImages/<projectId>/About/<imageName>; otherwise
					// imageFile stays null and the tweet is text only.
					if(StorageOperations.isProjectImageAvailable(iBuildMartSingleton.INSTANCE, dir, subDir, imageName))
					{
						File cacheDir = getExternalFilesDir(null);
						File projectImagesDir = new File(cacheDir.getAbsolutePath()+"/ProjectImages");
						File projectImageIdDir = new File(projectImagesDir.getAbsolutePath()+"/"+dir);
						File projectImageIdSubDir = new File(projectImageIdDir.getAbsolutePath()+"/"+subDir);
						imageFile = new File(projectImageIdSubDir.getAbsoluteFile()+"/"+imageName);
					}
					
				}
				PackageManager pm = getPackageManager();
				boolean installed;
				try 
				{
					// Throws NameNotFoundException when the Twitter app is not installed, which
					// sets installed to false.
					pm.getPackageInfo("com.twitter.android", PackageManager.GET_ACTIVITIES);
					installed = true;
				} 
				catch (PackageManager.NameNotFoundException e) 
				{
					installed = false;
					e.printStackTrace();
				}
				
				if(installed)
				{
					final Intent tweetIntent = new Intent(Intent.ACTION_SEND);
					tweetIntent.putExtra(Intent.EXTRA_TEXT, twitterTextLink);
					// With neither static flag set, the intent gets no MIME type.
					if(iBuildMartSingleton.sharingApp)
						tweetIntent.setType("text/plain");
					else if(iBuildMartSingleton.sharingProject)
					{
						if(imageFile!=null)
						{
							tweetIntent.setType("image/jpeg");
							tweetIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
						}
						else
							tweetIntent.setType("text/plain");
					}

					final PackageManager packManager = getPackageManager();
					final List<ResolveInfo> resolvedInfoList = packManager.queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);

					boolean resolved = false;
					// Pins the intent to the first activity whose package starts with
					// com.twitter.android, so no chooser appears.
					for(final ResolveInfo resolveInfo: resolvedInfoList){
						if(resolveInfo.activityInfo.packageName.startsWith("com.twitter.android")){
							tweetIntent.setClassName(
									resolveInfo.activityInfo.packageName, 
									resolveInfo.activityInfo.name );
							resolved = true;
							break;
						}
					}
					// When no such activity resolves, the tap does nothing and shows nothing.
					if(resolved){
						startActivityForResult(tweetIntent, TWITTER_CODE);
					}
				}
				else
				{
					// Without the Twitter app the tweet goes through Twitter's API: signed in
					// first when no access token is stored, then posted from PostMassage
					twitterHandler.post(twitterSettings);
				}
			}
			else
				Toast.makeText(getApplicationContext(), "Please check your network connection", Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.rl_email)
		{
			if(isOnline())
			{
				if(iBuildMartSingleton.sharingApp)
				{
					// The same mailto URI is built whether sharing the app or a project; with
					// neither flag set the tap does nothing.
					final Intent emailIntent = new Intent(
							android.content.Intent.ACTION_VIEW);
					final Uri data = Uri.parse("mailto:?subject=" + emailSubject + "&body="
							+ genericText + " \n" + genericLink);
					emailIntent.setData(data);
					startActivityForResult(emailIntent, MAIL_CODE);
				}
				else if(iBuildMartSingleton.sharingProject)
				{
					final Intent emailIntent = new Intent(
							android.content.Intent.ACTION_VIEW);
					final Uri data = Uri.parse("mailto:?subject=" + emailSubject + "&body="
							+ genericText + " \n" + genericLink);
					emailIntent.setData(data);
					startActivityForResult(emailIntent, MAIL_CODE);
				}
			}
			else
				Toast.makeText(getApplicationContext(), "Please check your network connection", Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.rl_sms)
		{
			if(isOnline())
			{
				try
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// "sms:" has no recipient, so the messaging app asks for one; the text goes in
					// the "sms_body" extra.
					intent.setData(Uri.parse("sms:"));
					intent.putExtra("sms_body", smsTextLink);
					startActivityForResult(intent, SMS_CODE);
				} catch (ActivityNotFoundException e)
				{
					e.printStackTrace();
					Toast.makeText(this, "No Activity found to perform this action.",
							Toast.LENGTH_LONG).show();
				}
			}
			else
				Toast.makeText(getApplicationContext(), "Please check your network connection", Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.rl_whatsapp)
		{
			if(isOnline())
			{
				try
				{
					// getPackageInfo throws when WhatsApp is missing; the catch takes any
					// Exception, including a failed start, and opens WhatsApp's store page
					// instead.
					getPackageManager().getPackageInfo("com.whatsapp", 0);
					Intent sendIntent = new Intent("android.intent.action.SEND");
					sendIntent.setType("text/plain");
					sendIntent.setPackage("com.whatsapp");
					sendIntent.putExtra(Intent.EXTRA_TEXT, genericText + " "
							+ "\n" + genericLink);
					startActivityForResult(sendIntent,WHATS_APP_CODE);
				} catch (Exception e)
				{
					Toast.makeText(this, "WhatsApp not Installed", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=com.whatsapp"));
					startActivity(intent);
				}
			}
			else
				Toast.makeText(getApplicationContext(), "Please check your network connection", Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.rl_googleplus)
		{
			if(isOnline())
			{
				// A project without About images is shared as text, as the app is
				if(iBuildMartSingleton.sharingApp || iBuildMartSingleton.sharingProject
						&& (iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getAboutBackgroundList() == null
						|| iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getAboutBackgroundList().size() == 0))
				{
					Intent shareIntent = new PlusShare.Builder(this).setType("text/plain")
							.setText(genericText + " " + "\n" + genericLink)
							.getIntent();
					 
					startActivityForResult(shareIntent, GOOGLE_CODE);
				}
				else if(iBuildMartSingleton.sharingProject)
				{
					// The branch above took a project without About images, so there is one here.
					String image = iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getAboutBackgroundList().get(0);
					
					// Derives the file name exactly as the Twitter branch does, with the same
					// input rules.
					String[] arr = image.split("/");
					String imageNameWithVersion = arr[arr.length-1];
					int index = imageNameWithVersion.lastIndexOf("?");
					String version = "_v"+imageNameWithVersion.substring(index+1,imageNameWithVersion.length());
					String imageName = imageNameWithVersion.substring(0,index);
					String []str = imageName.split("\\.");
					imageName = arr[arr.length-2] + "_" + str[0] + version + "." + str[1];
					
					String dir = iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getProjectId();
					String subDir = "About";		
					
					if(StorageOperations.isProjectImageAvailable(iBuildMartSingleton.INSTANCE, dir, subDir, imageName))
					{
						File cacheDir = getExternalFilesDir(null);
						File projectImagesDir = new File(cacheDir.getAbsolutePath()+"/ProjectImages");
						File projectImageIdDir = new File(projectImagesDir.getAbsolutePath()+"/"+dir);
						File projectImageIdSubDir = new File(projectImageIdDir.getAbsolutePath()+"/"+subDir);
						File imageFile = new File(projectImageIdSubDir.getAbsoluteFile()+"/"+imageName);
						
						Intent shareIntent = new PlusShare.Builder(this).setType("text/plain")
								.setText(genericText + " " + "\n" + genericLink)
								.setStream(Uri.fromFile(imageFile))
								.getIntent();
						
						startActivityForResult(shareIntent, GOOGLE_CODE);
					}
					else
					{
						// When the image is not cached, the project is shared as text alone.
						Intent shareIntent = new PlusShare.Builder(this).setType("text/plain")
								.setText(genericText + " " + "\n" + genericLink)
								.getIntent();
						
						startActivityForResult(shareIntent, GOOGLE_CODE);
					}
				}
			}
			else
				Toast.makeText(getApplicationContext(), "Please check your network connection", Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any non-null result is checked as a Facebook native dialog result; "post" means the user
		// posted, and it is recorded with id 1 and its flag cleared. finish() does not return, so
		// the blocks below still run.
		if (data != null)
		{
			final String completionGesture = FacebookDialog
					.getNativeDialogCompletionGesture(data.getExtras());
			if ("post".equals(completionGesture))
			{
				if(iBuildMartSingleton.sharingApp)
				{
					iBuildMartSingleton.sharingApp = false;
					iBuildMartSingleton.INSTANCE.makeAPICallToAddTellAFriend(1);
				}
				else if(iBuildMartSingleton.sharingProject)
				{
					iBuildMartSingleton.sharingProject = false;
					iBuildMartSingleton.INSTANCE.makeAPICallToAddSocialSharingData(1);
					Log.i("MainActivity", "facebook login done");
				}
			}
			finish();
		}
		// A completed Google+ share is recorded here and its flag cleared, so the general block
		// below does nothing more for it.
		if (requestCode == GOOGLE_CODE && resultCode == RESULT_OK)
        {
			if(iBuildMartSingleton.sharingApp)
			{
				iBuildMartSingleton.sharingApp = false;
				iBuildMartSingleton.INSTANCE.makeAPICallToAddTellAFriend(GOOGLE_CODE);
			}
			else if(iBuildMartSingleton.sharingProject)
			{
				iBuildMartSingleton.sharingProject = false;
				iBuildMartSingleton.INSTANCE.makeAPICallToAddSocialSharingData(GOOGLE_CODE);
				Log.i("MainActivity", "facebook login done");
			}
			finish();
        }
		if(requestCode == TWITTER_CODE)
		{
			socialNetworkId = TWITTER_CODE;
		}
		if(requestCode == MAIL_CODE)
		{
			socialNetworkId = MAIL_CODE;
		}
		if(requestCode == SMS_CODE)
		{
			socialNetworkId = SMS_CODE;
		}
		if(requestCode == WHATS_APP_CODE)
		{
			socialNetworkId = WHATS_APP_CODE;
		}
		if(requestCode == GOOGLE_CODE)
		{
			socialNetworkId = GOOGLE_CODE;
		}
		// This runs for every result and clears the flag, unless an earlier block already did. A
		// share by mail, SMS, WhatsApp or Twitter is recorded only when the other app reports it
		// done, not when it was cancelled.
		if(iBuildMartSingleton.sharingApp)
		{
			iBuildMartSingleton.sharingApp = false;
			if(resultCode == RESULT_OK)
				iBuildMartSingleton.INSTANCE.makeAPICallToAddTellAFriend(socialNetworkId);
		}
		else if(iBuildMartSingleton.sharingProject)
		{
			iBuildMartSingleton.sharingProject = false;
			if(resultCode == RESULT_OK)
				iBuildMartSingleton.INSTANCE.makeAPICallToAddSocialSharingData(socialNetworkId);
		}
		// Every result closes the screen, whatever the channel or outcome.
		finish();
	}

	public boolean isOnline() 
	{
		// Returns true only when an active network exists, is connected and is available; null
		// means no default network.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo i = cm.getActiveNetworkInfo();
		if (i == null) 
		{
			return false;
		}
	   if (!i.isConnected())
	   {
		   return false;
	   }
	   if (!i.isAvailable())
	   {
		   return false;
	   }
	   return true;
	}

	/**
	 * for sharing share text via facebook
	 * 
	 */
	private void postShareWithFacebook(final Bundle savedInstanceState)
	{
		// The helper gets no session callback, and its onCreate receives the state saved when this
		// activity was created.
		this.uiHelper = new UiLifecycleHelper(ShareActivity.this, null);
		this.uiHelper.onCreate(savedInstanceState);
		Log.i("Blank", "Share via FB");
		postToFacebook();
	}

	/**
	 * Call if Facebook sharing is available, this will present the dialog (from
	 * Facebook Android SDK) to the user
	 */
	private void postToFacebook()
	{
		// When the native Facebook share dialog cannot be shown, nothing happens and the user gets
		// no message.
		if (FacebookDialog.canPresentShareDialog(getApplicationContext(),
				FacebookDialog.ShareDialogFeature.SHARE_DIALOG))
		{
			// The picture URL comes from the "pictureUrl" extra; the link and description are the
			// generic template texts.
			String pictureLink = getIntent().getStringExtra("pictureUrl");
			// Set link, description and picture
			final FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(
					ShareActivity.this)
					.setLink(genericLink)
					.setDescription(genericText)
					.setPicture(pictureLink)
					.build();
			
			// present() returns the pending call, which uiHelper tracks so the dialog's result can
			// be matched later.
			this.uiHelper.trackPendingDialogCall(shareDialog.present());
			
		}
	}
	
	/**
	 * Chooses the next step from stored credentials and posts it to handler, so it runs in a later
	 * main-thread message.
	 */
	Runnable twitterSettings = new Runnable() {

		@Override
		public void run()
		{
			Boolean isTwitterAuth = TwitterUtils.isAuthenticated(prefs);
			if (isTwitterAuth)
			{
				handler.post(twitterAuthenticated);
			}
			else
			{
				handler.post(twitterAuthenticate);
			}
	
		}
	};
	
	/**
	 * Opens PostMassage with the tweet text and flags for Twitter alone, then closes this screen;
	 * nothing comes back to onActivityResult, so no share is recorded here.
	 */
	Runnable twitterAuthenticated = new Runnable() {

		@Override
		public void run()
		{
			final Intent i = new Intent(ShareActivity.this, PostMassage.class);
			i.putExtra("WallText", twitterTextLink);
			i.putExtra("TwitterShare", true);
			i.putExtra("FacebookShare", false);
			startActivity(i);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			finish();
		}
	};
	
	/**
	 * Sends the same extras to PrepareRequestTokenActivity to sign in first, then closes this
	 * screen.
	 */
	Runnable twitterAuthenticate = new Runnable() {

		@Override
		public void run()
		{
			final Intent i = new Intent(ShareActivity.this, PrepareRequestTokenActivity.class);
			i.putExtra("WallText", twitterTextLink);
			i.putExtra("TwitterShare", true);
			i.putExtra("FacebookShare", false);
			startActivity(i);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			finish();
		}
	};
	
	
}
