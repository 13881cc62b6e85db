/*
 * Hosts a two-page location search with tab views above a NonSwipeableViewPager, each page being a
 * SearchFragment made for its position. A LocationFragment with no view is added under the tag
 * LocationFragment on first creation and looked up by that tag after recreation. When a page
 * reports a search, onSearchTapped checks that fragment's provider state and the latitude stored
 * in iBuildMartSingleton before opening SearchResultActivity with the chosen distance.
 */
package com.caldelio.ibuildmart;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.caldelio.ibuildmart.utilities.NonSwipeableViewPager;
import com.caldelio.rudra.R;
import com.flurry.android.FlurryAgent;

public class SearchByLocationActivity extends ActionBarActivity implements
		SearchFragment.OnSearchTappedListener {

	private TextView txtTabNearBySearch;
	private TextView txtTabCustomSearch;
	private NonSwipeableViewPager pager;
	private SearchAdapter adapter;
	private ImageView imgNearBySearchBg;
	private ImageView imgCustomSearchBg;

	private LocationFragment locationFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.title_search_by_location);
		setContentView(R.layout.activity_search_by_loaction);
		
		if (savedInstanceState == null) {
			locationFragment = new LocationFragment();
			getSupportFragmentManager().beginTransaction()
					.add(locationFragment, "LocationFragment")
					.commit();
		} else {
			// After recreation the fragment manager has already restored the fragment, so adding a
			// new one here would leave two copies.
			locationFragment = (LocationFragment) getSupportFragmentManager()
					.findFragmentByTag("LocationFragment");
		}

		// Records this activity's class in the selectCityOrAreaParents collection shared through
		// iBuildMartSingleton.
		iBuildMartSingleton.selectCityOrAreaParents.push(getClass());
		txtTabNearBySearch = (TextView) findViewById(R.id.txt_nearby_search);
		txtTabCustomSearch = (TextView) findViewById(R.id.txt_custom_search);

		imgNearBySearchBg = (ImageView) findViewById(R.id.img_nearby_search_bg);
		imgCustomSearchBg = (ImageView) findViewById(R.id.img_custom_search_bg);

		pager = (NonSwipeableViewPager) findViewById(R.id.pager_search);
		// page 1 is the nearby search, page 0 the custom search
		txtTabNearBySearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(1, true);
			}
		});

		txtTabCustomSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(0, true);
			}
		});
		// Tab highlighting follows the pager, so both tab taps and any other page change go
		// through setPageSelected.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				setPageSelected(arg0);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		adapter = new SearchAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
		pager.setSelected(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent
				.onStartSession(this, iBuildMartSingleton.INSTANCE.getAppInfo()
						.getFlurryApiKey());
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Resets both tabs to gray text and normal images, then highlights only the given page; a
	 * number other than 0 or 1 leaves both tabs plain.
	 */
	protected void setPageSelected(int pageNumber) {
		txtTabNearBySearch.setTextColor(Color.GRAY);
		txtTabCustomSearch.setTextColor(Color.GRAY);
		imgNearBySearchBg.setImageResource(R.drawable.about_normal);
		imgCustomSearchBg.setImageResource(R.drawable.highlights_normal);
		switch (pageNumber) {
		case 1:
			imgNearBySearchBg.setImageResource(R.drawable.about_selected);
			txtTabNearBySearch
					.setTextColor(getResources().getColor(R.color.blue_forget_password));
			break;

		case 0:
			imgCustomSearchBg.setImageResource(R.drawable.highlights_selected);
			txtTabCustomSearch
					.setTextColor(getResources().getColor(R.color.blue_forget_password));
			break;
		}
	}

	/**
	 * getItem builds a new SearchFragment for a position whenever the pager needs that page's
	 * fragment, and the state adapter restores its saved state.
	 */
	class SearchAdapter extends FragmentStatePagerAdapter {

		public SearchAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(final int pos) {
			return SearchFragment.newInstance(pos);
		}

		@Override
		public int getCount() {
			return 2;
		}
	}
	
	/**
	 * Four outcomes: providers off with no stored latitude shows the location alert; providers off
	 * with a stored latitude shows the warning; providers on with no latitude yet shows a toast;
	 * otherwise the search starts at once.
	 */
	@Override
	public void onSearchTapped(String distance) {
		if(locationFragment.isNetworkProviderAndGPSBothDisabled()){
			// A latitude of 0 is treated as no location stored, so with both providers off there
			// is nothing to fall back on.
			if (iBuildMartSingleton.INSTANCE.getLatitude() == 0){
				locationFragment.showLocationAlert();
				
			} else {
				showLocationWarning(distance);
			}
		} else {
			if (iBuildMartSingleton.INSTANCE.getLatitude() == 0){
				// No search is started here; the user taps search again once a latitude has been
				// stored.
				Toast.makeText(this, "Please wait, the app is retrieving your location...", Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent(SearchByLocationActivity.this,
						SearchResultActivity.class);
				intent.putExtra("distance", distance);
				startActivity(intent);
			}
		}
	}
	
	/**
	 * OK runs the search with the previously stored location and the same distance, and Settings
	 * opens the system location settings instead.
	 */
	public void showLocationWarning(final String distance){
		AlertDialog.Builder alert = new AlertDialog.Builder(
				SearchByLocationActivity.this);
		alert.setTitle("Warning!");
		alert.setMessage("Your GPS and Mobile Network Location both are disabled, please turn them on or tap \"OK\" to let the app use your previously stored location.");
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		alert.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						Intent intent = new Intent(SearchByLocationActivity.this,
								SearchResultActivity.class);
						intent.putExtra("distance", distance);
						startActivity(intent);
					}
				});

		alert.setNegativeButton("Settings",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						Intent intent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
						dialog.dismiss();
					}
				});
		alert.create().show();
	}

}
