/*
 * Shows a three-tab customer care screen, with each tab's fragment placed in its own frame layout
 * and switched by toggling visibility. The customer care fragment is added at creation, the
 * partners and more fragments on their first tap, and the more tab opens only for logged-in users.
 * Social links reach the activity through a callback from the customer care fragment, are stored
 * in fields and decide which follow-us menu items stay visible. Picking an item starts a detail
 * activity with the link, the label and an app name read from a serialized file, while a Flurry
 * session runs from onStart to onStop.
 */
package com.caldelio.ibuildmart;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.caldelio.ibuildmart.models.AppInfo;
import com.caldelio.rudra.R;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.lang.ref.WeakReference;

public class CustomerCareActivity extends ActionBarActivity implements
		FragmentCustomerCare.OnSocialLinksRetrievedListener {
	private FrameLayout flCustomerCare, flOurPartners, flMore;
	private ImageView imgCustomerCare, imgOurPartners, imgMore;
	private FragmentManager fragmentManager;
	private FragmentCustomerCare customerCareFragment;
	private FragmentOurPartners ourPartnersFragment;
	private FragmentMore moreFragment;
	/**
	 * Social links stay null until OnSocialLinksRetrieved runs; a null or empty link hides its
	 * menu item.
	 */
	private String facebook, twitter, google, youtube, pinterest, flickr,
			instagram;
	/**
	 * Cached in onCreateOptionsMenu so onPrepareOptionsMenu can hide items without looking them up
	 * again.
	 */
	private MenuItem miFacebook, miTwitter, miGoogle, miYouTube, miPinterest,
			miFlickr, miInstagram;

	/**
	 * Static handle to the most recently created instance, replaced on each onCreate; being weak,
	 * it does not keep a finished activity alive, so callers must check get() for null.
	 */
	public static WeakReference<CustomerCareActivity> weakRef = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_customer_care);
		weakRef = new WeakReference<CustomerCareActivity>(this);

		setTitle("Customer Care");

		flCustomerCare = (FrameLayout) findViewById(R.id.fl_customer_care);
		flOurPartners = (FrameLayout) findViewById(R.id.fl_our_partner);
		flMore = (FrameLayout) findViewById(R.id.fl_more);

		imgCustomerCare = (ImageView) findViewById(R.id.img_customer_care);
		imgOurPartners = (ImageView) findViewById(R.id.img_our_partners);
		imgMore = (ImageView) findViewById(R.id.img_more);

		fragmentManager = getSupportFragmentManager();
		if (customerCareFragment == null) {
			customerCareFragment = new FragmentCustomerCare();
			// The first tab's content is attached at startup because that tab is the one shown
			// when the screen opens.
			fragmentManager.beginTransaction()
					.add(R.id.fl_customer_care, customerCareFragment).commit();
		}
		// Each tab listener shows its own container, hides the other two and swaps the tab images;
		// fragments are never removed, so their state survives switching tabs.
		imgCustomerCare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTitle("Customer Care");

				flCustomerCare.setVisibility(View.VISIBLE);
				flOurPartners.setVisibility(View.GONE);
				flMore.setVisibility(View.GONE);

				imgCustomerCare.setImageResource(R.drawable.customer_care_tab_selected);
				imgOurPartners.setImageResource(R.drawable.our_partners_tab_unselected);
				imgMore.setImageResource(R.drawable.more_tab_unselected);
			}
		});

		imgOurPartners.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Created on the first tap only; later taps just change visibility, so the
				// fragment is not added twice.
				if (ourPartnersFragment == null) {
					ourPartnersFragment = new FragmentOurPartners();
					fragmentManager
							.beginTransaction()
							.add(R.id.fl_our_partner, ourPartnersFragment)
							.commit();
				}

				setTitle("Our Partners");

				flCustomerCare.setVisibility(View.GONE);
				flOurPartners.setVisibility(View.VISIBLE);
				flMore.setVisibility(View.GONE);

				imgCustomerCare.setImageResource(R.drawable.customer_care_tab_unselected);
				imgOurPartners.setImageResource(R.drawable.our_partners_tab_selected);
				imgMore.setImageResource(R.drawable.more_tab_unselected);
			}
		});

		imgMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A guest gets only the alert, and the visible tab and title stay as they were.
				if (!iBuildMartSingleton.loggedIn()) {
					iBuildMartSingleton
							.displayGuestAlert(CustomerCareActivity.this);
				} else {
					if (moreFragment == null) {
						moreFragment = new FragmentMore();
						fragmentManager
								.beginTransaction()
								.add(R.id.fl_more, moreFragment)
								.commit();
					}

					setTitle("More...");

					flCustomerCare.setVisibility(View.GONE);
					flOurPartners.setVisibility(View.GONE);
					flMore.setVisibility(View.VISIBLE);

					imgCustomerCare
							.setImageResource(R.drawable.customer_care_tab_unselected);
					imgOurPartners
							.setImageResource(R.drawable.our_partners_tab_unselected);
					imgMore.setImageResource(R.drawable.more_tab_selected);
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.follow_us, menu);

		miFacebook = menu.findItem(R.id.facebook);
		miTwitter = menu.findItem(R.id.twitter);
		miGoogle = menu.findItem(R.id.google);
		miYouTube = menu.findItem(R.id.youtube);
		miPinterest = menu.findItem(R.id.pinterest);
		miFlickr = menu.findItem(R.id.flickr);
		miInstagram = menu.findItem(R.id.instagram);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// This method only hides items and never makes one visible; for example, facebook equal to
		// "" hides the Facebook item on the next menu refresh.
		if (facebook == null || facebook.equals(""))
			miFacebook.setVisible(false);
		if (twitter == null || twitter.equals(""))
			miTwitter.setVisible(false);
		if (google == null || google.equals(""))
			miGoogle.setVisible(false);
		if (youtube == null || youtube.equals(""))
			miYouTube.setVisible(false);
		if (pinterest == null || pinterest.equals(""))
			miPinterest.setVisible(false);
		if (flickr == null || flickr.equals(""))
			miFlickr.setVisible(false);
		if (instagram == null || instagram.equals(""))
			miInstagram.setVisible(false);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for items handled here; unknown ids take the result from the superclass.
		boolean result = true;
		String SOCIAL;
		switch (item.getItemId()) {
		case android.R.id.home:
			// The up button closes this activity instead of navigating to a declared parent.
			finish();
			break;
		case R.id.facebook:
			SOCIAL = "Facebook";
			openSocialAction(facebook, SOCIAL);
			break;
		case R.id.twitter:
			SOCIAL = "Twitter";
			openSocialAction(twitter, SOCIAL);
			break;
		case R.id.google:
			SOCIAL = "Google";
			openSocialAction(google, SOCIAL);
			break;
		case R.id.youtube:
			SOCIAL = "Youtube";
			openSocialAction(youtube, SOCIAL);
			break;
		case R.id.pinterest:
			SOCIAL = "Pinterest";
			openSocialAction(pinterest, SOCIAL);
			break;
		case R.id.flickr:
			SOCIAL = "Flickr";
			openSocialAction(flickr, SOCIAL);
			break;
		case R.id.instagram:
			SOCIAL = "Instagram";
			openSocialAction(instagram, SOCIAL);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Passes the link under "URL", the app name under "APP_Name" and the label under "SOCIAL"; the
	 * app name is null when the cached file cannot be read.
	 */
	private void openSocialAction(String media, String social) {
		Intent in = new Intent(CustomerCareActivity.this,
				CustomerCenterDetails.class);
		in.putExtra("URL", media);
		in.putExtra("APP_Name", getAppName());
		in.putExtra("SOCIAL", social);
		startActivity(in);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The Flurry key comes from the singleton's app info, and each start here is paired with
		// onEndSession in onStop.
		FlurryAgent.onStartSession(this, iBuildMartSingleton.INSTANCE
				.getAppInfo().getFlurryApiKey());
		FlurryAgent.setLogEnabled(true);
		FlurryAgent.setLogEvents(true);
		FlurryAgent.setLogLevel(Log.VERBOSE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Called by the customer care fragment; invalidateOptionsMenu makes the framework run
	 * onPrepareOptionsMenu again, which hides the items whose new links are empty.
	 */
	@Override
	public void OnSocialLinksRetrieved(String facebook, String twitter,
			String google, String youtube, String pinterest, String flickr,
			String instagram) {
		this.facebook = facebook;
		this.twitter = twitter;
		this.google = google;
		this.youtube = youtube;
		this.pinterest = pinterest;
		this.flickr = flickr;
		this.instagram = instagram;

		invalidateOptionsMenu();
	}
	
	/**
	 * Reads the file at <external files dir>/AppInfo/data and deserializes one AppInfo object from
	 * it; each failure is only printed, leaving info null so the method returns null.
	 */
	private String getAppName() {
		File cacheDir = getExternalFilesDir(null);
		File shareAppInfo = new File(cacheDir.getAbsolutePath() + "/"
				+ "AppInfo");
		File file = new File(shareAppInfo.getAbsolutePath() + "/data");

		AppInfo info = null;
		ObjectInputStream inputStream = null;
		try {
			inputStream = new ObjectInputStream(new FileInputStream(file));
			info = (AppInfo) inputStream.readObject();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			// Closing in finally releases the file even when reading or casting fails partway.
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return info != null ? info.getAppName() : null;
	}
}
