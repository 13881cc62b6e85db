/*
 * Shows one real-estate project, loaded by the project id in the launching intent, as a swipeable
 * pager of pages plus an options menu of contact, brochure, directions, favourite and share
 * actions. ApiCall downloads and parses the project JSON off the main thread and stores a
 * ProjectDetailInfo in the singleton. It also fills the static start indices that
 * ScreenAdapter.getItem and setPageSelected both use to map a page position to a section, so the
 * adapter is installed only after those indices exist. The menu handlers, onPrepareOptionsMenu and
 * the overlay dialogs all read the project info back from the singleton. Brochures are fetched by
 * DownloadFile into a temporary file and renamed into a per-app folder once complete.
 */
package com.caldelio.ibuildmart;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.caldelio.ibuildmart.models.ProjectDetailInfo;
import com.caldelio.ibuildmart.models.ShareTemplate;
import com.caldelio.ibuildmart.share.ShareActivity;
import com.caldelio.ibuildmart.utilities.AppForegroundToBackground;
import com.caldelio.ibuildmart.utilities.ImageViewTouchViewPager;
import com.caldelio.ibuildmart.utilities.LogEvent;
import com.caldelio.rudra.R;
import com.flurry.android.FlurryAgent;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectActivity extends ActionBarActivity {

	/**
	 * Log tag passed to LogEvent.log by the network tasks.
	 */
	private String TAG = "ProjectActivity.java";

	/**
	 * Progress dialog of the project-detail request only; ApiCallAddToFavorite and DownloadFile
	 * each declare their own pd that hides this one inside them.
	 */
	private ProgressDialog pd;
	private ProgressBar progressBar;

	private LinearLayout llProjectTopNavBar;
	private ImageView imgBtnAboutBg;
	private TextView txtBtnAbout;
	private ImageView imgBtnHighlightsBg;
	private TextView txtBtnHighlights;
	private ImageView imgBtnSpecificationsBg;
	private TextView txtBtnSpecifications;

	private ImageViewTouchViewPager pager;
	private RelativeLayout rlPageIndicator;
	private ScreenAdapter adapter;
	/**
	 * Side length in pixels of each page-indicator dot, fixed in onCreate from the screen size
	 * class and used by createPageIndicator.
	 */
	private int INDICATOR_SIZE;

	private LinearLayout llProjectBottomNavBar;
	private ImageView imgAbout;
	private ImageView imgLayoutPlan;
	private ImageView imgFloorPlan;
	private ImageView imgPhotos;
	private ImageView imgDevelopment;
	private ImageView imgReviews;
	private ImageView imgPriceList;

	/**
	 * Number of pager pages in each image section; left at 0 when the section has no data, and set
	 * by calculateViewPagerSize.
	 */
	private int layoutPlanTabSize = 0;
	private int floorPlanTabSize = 0;
	private int photosTabSize = 0;
	private int developmentTabSize = 0;
	private int priceListSize = 0;

	/**
	 * First pager position of each section, written by calculateViewPagerSize. They are public
	 * static so the static ScreenAdapter can read them, which also means every instance of this
	 * activity shares them. Until a response arrives they are all 0, so the bottom icons then jump
	 * to page 0.
	 */
	public static int startIndex4LayoutPlanTab = 0;
	public static int startIndex4FloorPlanTab = 0;
	public static int startIndex4PhotosTab = 0;
	public static int startIndex4DevelopmentTab = 0;
	public static int startIndex4ReviewTab = 0;
	public static int startIndex4PriceListTab = 0;

	/**
	 * Count of bottom-bar icons still shown; onPostExecute subtracts one for every empty section,
	 * and setPageSelected uses it to decide whether About and Price List must swap places.
	 */
	private int totalTabs = 7;

	/**
	 * Dots of the section currently shown; rebuilt by createPageIndicator and lit by
	 * setPageIndicator, which therefore needs createPageIndicator to have run first.
	 */
	private ImageView[] imageViewArray;

	/**
	 * Current brochure download, kept in a field so the Back key handler in DownloadFile.onKey can
	 * cancel it.
	 */
	private DownloadFile df;
	/**
	 * Temporary download target in the public Downloads folder; it becomes destinationFileName
	 * only after a complete download.
	 */
	private File file;
	/**
	 * Final brochure location under the app's e-brochure folder; its existence is what switches
	 * the menu item between download and view.
	 */
	private File destinationFileName;

	/**
	 * URL of the latest detail or add-to-favourite request; the Try Again buttons resend whatever
	 * this holds when they are tapped.
	 */
	private String url;

	/**
	 * Text shown by the failure alerts: preset to the low-connection string in onPreExecute and
	 * replaced by the server's msg on a MsgShow reply.
	 */
	private String message;

	/**
	 * True when the matching list in the response is null or empty; set by calculateViewPagerSize
	 * and used to hide bottom icons and skip sections in setPageSelected.
	 */
	private boolean layoutPlanHidden;
	private boolean floorPlanHidden;
	private boolean photosHidden;
	private boolean developmentHidden;
	private boolean priceListHidden;

	/**
	 * First entry of the project's brochure list, also reused by the download retry button.
	 */
	private String eBrochureLinkUrl;

	private ShareTemplate shareTemplate;

	private LocationFragment locationFragment;

	/**
	 * Static handle on the live activity; the background tasks and alert helpers check that it is
	 * non-null and not finishing before they show a dialog.
	 */
	public static WeakReference<ProjectActivity> weakRef;

	private RelativeLayout rlDialogList;
	private TextView txtDialogTitle;
	private TextView txtBtnSubmit;
	/**
	 * Rows currently shown in the shared list overlay; the item and submit handlers installed by
	 * showListDialog read numbers and addresses from it by index.
	 */
	private ArrayList<String> list;
	private ListAdapter listAdapter;
	private ListView listView;
	private View viewMargin;

	private ProjectDetailInfo projectDetailInfo;

	/**
	 * Menu items cached in onCreateOptionsMenu so onPrepareOptionsMenu can hide or retitle them.
	 */
	private MenuItem miAddToFavorite;
	private MenuItem miMakeACall;
	private MenuItem miSendSMS;
	private MenuItem miLoanEnquiry;
	private MenuItem miSendEmail;
	private MenuItem miDownloadEbrochure;

	/**
	 * Private preferences opened in onCreate; ApiCallAddToFavorite writes an IsEditVisible flag
	 * through editor.
	 */
	private SharedPreferences.Editor editor;
	private SharedPreferences preferences;

	/**
	 * Loan-enquiry overlay with separate call and email lists, each backed by a copy of the
	 * singleton's loan lists.
	 */
	private RelativeLayout rlDialogLoan;
	private ListView lv_loan_call, lv_loan_email;
	ArrayList<String> list_loan_call, list_loan_email;
	private ListAdapter loanCallAdapter, loanEmailAdapter;

	/**
	 * Together with onStart, keeps the shared in_background flag in the APP_STATUS preferences: it
	 * is set here when the whole app leaves the foreground and cleared when any screen starts
	 * again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		boolean isGoneToBackGround = AppForegroundToBackground.isApplicationBroughtToBackground(ProjectActivity.this);
		if (isGoneToBackGround) {
			SharedPreferences pref = getSharedPreferences("APP_STATUS", 0);
			AppForegroundToBackground.setFlagIFAppGoneToBackGround(pref, true);
		}
	}

	/**
	 * The block flag is checked on every resume, so a blocked app shows the alert again each time
	 * this screen returns, and its OK button finishes the activity.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (iBuildMartSingleton.BLOCK_APP) {
			displayAppBlockAlert(iBuildMartSingleton.APP_BLOCK_MESSAGE);
		}
	}

	/**
	 * Opens the analytics session that onStop closes, with verbose logging on, then clears the
	 * background flag if onPause had set it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, iBuildMartSingleton.INSTANCE.getAppInfo().getFlurryApiKey());
		FlurryAgent.setLogEnabled(true);
		FlurryAgent.setLogEvents(true);
		FlurryAgent.setLogLevel(Log.VERBOSE);

		boolean isGoneToBackGround = getSharedPreferences("APP_STATUS", 0).getBoolean("in_background", false);

		if (isGoneToBackGround) {
			SharedPreferences pref = getSharedPreferences("APP_STATUS", 0);
			AppForegroundToBackground.setFlagIFAppGoneToBackGround(pref, false);
		}
	}

	/**
	 * Order matters here: the layout is set before any findViewById, and weakRef is assigned
	 * before ApiCall starts because its onPostExecute checks it. The task's result is delivered on
	 * the main thread after onCreate returns, so every view found below already exists when
	 * onPostExecute uses it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		shareTemplate = iBuildMartSingleton.INSTANCE.getShareTemplate();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The title starts as the intent's title extra with a leading space; onPostExecute
		// replaces it with the project name once the response arrives.
		getSupportActionBar().setTitle(" " + getIntent().getStringExtra("title"));

		setContentView(R.layout.activity_project);

		// Keeps the window from resizing or panning when a keyboard opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

		// Attaching the location fragment to get the user's current location.
		locationFragment = new LocationFragment();
		getSupportFragmentManager().beginTransaction().add(locationFragment, "LocationFragment").commit();

		preferences = getSharedPreferences("RudraPreferences", MODE_PRIVATE);

		// Dots are 10 density units on small and normal screens and 15 otherwise; adding 0.5
		// before the int cast rounds, so a scale of 1.5 gives 10 * 1.5 + 0.5 = 15.5, i.e. 15
		// pixels.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL
				|| (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			INDICATOR_SIZE = (int) (10 * iBuildMartSingleton.scale + 0.5f);
		} else {
			INDICATOR_SIZE = (int) (15 * iBuildMartSingleton.scale + 0.5f);
		}

		weakRef = new WeakReference<ProjectActivity>(this);

		progressBar = (ProgressBar) findViewById(R.id.project_pb);
		pager = (ImageViewTouchViewPager) findViewById(R.id.pager);
		// ViewPager raises any limit below 1 to 1, so the pages next to the current one are still
		// kept alive.
		pager.setOffscreenPageLimit(0);
		// On finger down the pager asks its parents not to intercept the gesture, so horizontal
		// swipes reach it; returning false lets the pager itself still process the event.
		pager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					if (v instanceof ViewGroup) {
						((ViewGroup) v).requestDisallowInterceptTouchEvent(true);
					}
					break;
				}
				return false;
			}
		});
		rlPageIndicator = (RelativeLayout) findViewById(R.id.rl_page_indicator);

		// Get project details from the service.
		final String USER_ID = iBuildMartSingleton.INSTANCE.getSignedInUserId();
		// Query built from the domain, detail endpoint, encoded token, user id and the intent's
		// ProjectId, joined with the singleton's parameter constants; it is kept in url so
		// displayNetworkAlert can resend it.
		url = iBuildMartSingleton.INSTANCE.getDomain() + iBuildMartSingleton.ENDPOINT_GET_PROJECT_DETAIL + iBuildMartSingleton.PARAM_TOKEN
				+ iBuildMartSingleton.INSTANCE.getEncodedEncrptedUserToken() + iBuildMartSingleton.PARAM_SEPARATOR + iBuildMartSingleton.PARAM_USER_ID + USER_ID
				+ iBuildMartSingleton.PARAM_SEPARATOR + iBuildMartSingleton.PARAM_PROJ_ID + getIntent().getStringExtra("ProjectId");
		LogEvent.log("Project URL", url);
		ApiCall apiCall = new ApiCall();
		apiCall.execute(url);

		llProjectTopNavBar = (LinearLayout) findViewById(R.id.project_top_nav_bar);

		imgBtnAboutBg = (ImageView) findViewById(R.id.img_about_bg);
		txtBtnAbout = (TextView) findViewById(R.id.txt_about);
		// The three top-bar buttons go to the fixed pages 0, 1 and 2, which always exist whatever
		// the response holds.
		txtBtnAbout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pager.setCurrentItem(0, true);
			}
		});

		imgBtnHighlightsBg = (ImageView) findViewById(R.id.img_highlights_bg);
		txtBtnHighlights = (TextView) findViewById(R.id.txt_highlights);
		txtBtnHighlights.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pager.setCurrentItem(1, true);
			}
		});

		imgBtnSpecificationsBg = (ImageView) findViewById(R.id.img_specifications_bg);
		txtBtnSpecifications = (TextView) findViewById(R.id.txt_specifications);
		txtBtnSpecifications.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pager.setCurrentItem(2, true);
			}
		});

		llProjectBottomNavBar = (LinearLayout) findViewById(R.id.project_bottom_nav_bar);
		imgAbout = (ImageView) findViewById(R.id.img_about);
		imgAbout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pager.setCurrentItem(0, true);
			}
		});

		// The bottom icons read the static start index at click time, so they land on the first
		// page of their section once ApiCall has set the indices.
		imgLayoutPlan = (ImageView) findViewById(R.id.img_layout_plan);
		imgLayoutPlan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pager.setCurrentItem(ProjectActivity.startIndex4LayoutPlanTab, true);
			}
		});

		imgFloorPlan = (ImageView) findViewById(R.id.img_floor_plan);
		imgFloorPlan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pager.setCurrentItem(ProjectActivity.startIndex4FloorPlanTab, true);
			}
		});

		imgPhotos = (ImageView) findViewById(R.id.img_photos);
		imgPhotos.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pager.setCurrentItem(ProjectActivity.startIndex4PhotosTab, true);
			}
		});

		imgDevelopment = (ImageView) findViewById(R.id.img_development);
		imgDevelopment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pager.setCurrentItem(ProjectActivity.startIndex4DevelopmentTab, true);
			}
		});

		imgReviews = (ImageView) findViewById(R.id.img_reviews);
		imgReviews.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pager.setCurrentItem(ProjectActivity.startIndex4ReviewTab, true);
			}
		});

		imgPriceList = (ImageView) findViewById(R.id.img_price_list);
		imgPriceList.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pager.setCurrentItem(ProjectActivity.startIndex4PriceListTab, true);
			}
		});

		// Only selection matters: every icon, tab and dot update happens in setPageSelected.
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

		rlDialogList = (RelativeLayout) findViewById(R.id.dialog_list);
		// Any touch on the dimmed overlay, starting with the first down event, fades it out;
		// returning true consumes the touch so nothing underneath receives it.
		rlDialogList.setOnTouchListener(new View.OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {

				Animation fadeOutAnim = AnimationUtils.loadAnimation(ProjectActivity.this, R.anim.fade_out);
				fadeOutAnim.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// The fade animation only changes how the view is drawn, so the overlay is
						// made GONE when it ends or it would remain in place and keep catching
						// touches.
						rlDialogList.setVisibility(View.GONE);
					}
				});
				rlDialogList.startAnimation(fadeOutAnim);
				return true;
			}
		});
		
		// Same dismiss-on-touch behaviour as the list overlay, applied to the loan-enquiry
		// overlay.
		rlDialogLoan = (RelativeLayout) findViewById(R.id.loan_dialog_main);

		rlDialogLoan.setOnTouchListener(new View.OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {

				Animation fadeOutAnim = AnimationUtils.loadAnimation(ProjectActivity.this, R.anim.fade_out);
				fadeOutAnim.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						rlDialogLoan.setVisibility(View.GONE);
					}
				});
				rlDialogLoan.startAnimation(fadeOutAnim);
				return true;
			}
		});
		
		lv_loan_call = (ListView) findViewById(R.id.loan_list_call);
		lv_loan_email = (ListView) findViewById(R.id.loan_list_email);
		
		ImageView imgDialogClose = (ImageView) findViewById(R.id.img_dialog_btn_cancel);

		imgDialogClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		txtDialogTitle = (TextView) findViewById(R.id.dialog_title);
		txtBtnSubmit = (TextView) findViewById(R.id.txt_submit_all);
		viewMargin = (View) findViewById(R.id.view_margin);
		listView = (ListView) findViewById(R.id.list);
		// Starts as an empty list so the first clear() in showListDialog has an object to work on.
		list = new ArrayList<String>();

	}

	/**
	 * Back closes the first visible overlay in a fixed order: the list dialog, the loan dialog,
	 * then the rating dialog held in ScreenFragment's static field, which is null until a fragment
	 * has created it. Only when none is showing does the activity go back.
	 */
	@Override
	public void onBackPressed() {
		if (rlDialogList.getVisibility() == View.VISIBLE) {
			rlDialogList.setVisibility(View.GONE);
		} else if (rlDialogLoan.getVisibility() == View.VISIBLE) {
			rlDialogLoan.setVisibility(View.GONE);
		} else if (ScreenFragment.rlDialogRateIt != null && ScreenFragment.rlDialogRateIt.getVisibility() == View.VISIBLE) {
			ScreenFragment.rlDialogRateIt.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Ends the analytics session opened in onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);

		// The items are looked up once here so later onPrepareOptionsMenu calls can toggle them
		// without searching the menu again.
		miAddToFavorite = menu.findItem(R.id.add_to_fav);
		miMakeACall = menu.findItem(R.id.make_a_call);
		miSendSMS = menu.findItem(R.id.send_sms);
		miLoanEnquiry = menu.findItem(R.id.loan_enquiry);
		miSendEmail = menu.findItem(R.id.send_enquiry);
		miDownloadEbrochure = menu.findItem(R.id.download_ebrochure);

		return super.onCreateOptionsMenu(menu);
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {

		// The up arrow simply finishes this activity and returns to whatever screen launched it.
		case android.R.id.home:
			finish();
			return true;

		case R.id.make_a_call:

			// One number opens the dialer straight away; ACTION_DIAL only pre-fills the dialer and
			// never places the call itself. Any other count opens the list overlay, so an empty
			// list shows an overlay with no rows.
			if (iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getProjectEnquiryCallList() != null) {
				if (iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getProjectEnquiryCallList().size() == 1) {
					Intent callintent = new Intent(android.content.Intent.ACTION_DIAL);
					callintent.setData(Uri.parse("tel:" + iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getProjectEnquiryCallList().get(0)));
					startActivity(callintent);
				} else {
					showListDialog(Choice.CALL);
				}
			}

			return true;

		case R.id.send_sms:
			showListDialog(Choice.SMS);
			return true;

		case R.id.loan_enquiry:
			// The loan overlay opens when at least one of the two loan lists exists; each list is
			// filled below only when it has entries.
			if (iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getLoanEnquiryCallList() != null || iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getLoanEnquiryEmailList() != null ) {
				Animation fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
				// Made INVISIBLE before the fade starts so it is laid out but not drawn;
				// onAnimationStart then shows it, avoiding a one-frame flash at full opacity.
				rlDialogLoan.setVisibility(View.INVISIBLE);
				fadeInAnim.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						rlDialogLoan.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {

					}
				});
				rlDialogLoan.startAnimation(fadeInAnim);
				
				if (iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getLoanEnquiryCallList() != null
						&& iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getLoanEnquiryCallList().size() > 0) {
					// Call rows are added only on devices with telephony, so tablets without a
					// phone see just the email list.
					if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
						
						// The adapter gets a copy, while the click handler reads the singleton's
						// list by the same index; both keep the same order, so row n dials entry
						// n.
						list_loan_call = (ArrayList<String>) iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getLoanEnquiryCallList().clone();

						loanCallAdapter = new ListAdapter(this, R.layout.cell_call, list_loan_call, Choice.CALL);
						lv_loan_call.setAdapter(loanCallAdapter);
						lv_loan_call.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
								Intent callintent = new Intent(android.content.Intent.ACTION_DIAL);
								callintent.setData(Uri.parse("tel:" + iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getLoanEnquiryCallList().get(index)));
								startActivity(callintent);
							}
						});
					}
				}
				
				if (iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getLoanEnquiryEmailList() != null && iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getLoanEnquiryEmailList().size() > 0) {
					
					list_loan_email = (ArrayList<String>) iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getLoanEnquiryEmailList().clone();

					loanEmailAdapter = new ListAdapter(this, R.layout.cell_call, list_loan_email, Choice.EMAIL);
					lv_loan_email.setAdapter(loanEmailAdapter);
					lv_loan_email.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
							// Each tapped address gets a mailto URI built from the loan template's
							// subject and body, with no placeholder replacement.
							String recepient = iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getLoanEnquiryEmailList().get(index);
							String subject = shareTemplate.loanEnquiry.emailSubject;
							String loan_text = shareTemplate.loanEnquiry.emailBody;
							Intent intent = new Intent(Intent.ACTION_VIEW);
							Uri data = Uri.parse("mailto:?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(loan_text) + "&to=" + recepient);
							intent.setData(data);
							startActivity(intent);
						}
					});
					
				}
			}
			return true;
			
		case R.id.send_enquiry:
			// One address composes the email directly, any other count opens the list overlay. The
			// body has {proj_name} and {app_name} replaced and the subject only {proj_name}.
			if (iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getProjectEnquiryEmailList() != null) {
				if (iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getProjectEnquiryEmailList().size() == 1) {
					String projName = iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getProjectName();
					String appName = iBuildMartSingleton.INSTANCE.getAppInfo().getAppName();
					String recepient = iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getProjectEnquiryEmailList().get(0);
					String enquiryText = shareTemplate.projectEnquiry.emailBody;
					enquiryText = enquiryText.replace("{proj_name}", projName).replace("{app_name}", appName);
					String enquirySubject = shareTemplate.projectEnquiry.emailSubject;
					enquirySubject = enquirySubject.replace("{proj_name}", projName);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					Uri data = Uri.parse("mailto:?subject=" + Uri.encode(enquirySubject) + "&body=" + Uri.encode(enquiryText) + "&to=" + recepient);
					intent.setData(data);
					startActivity(intent);
				} else {
					showListDialog(Choice.EMAIL);
				}
			}
			return true;

		case R.id.download_ebrochure:
			downloadeBrochure();
			return true;

		// With both location providers off, the location fragment shows its alert and asks for a
		// fix; otherwise a maps URL routes from the user's stored position to the project's
		// coordinates.
		case R.id.get_directions:
			if (locationFragment.isNetworkProviderAndGPSBothDisabled()) {
				locationFragment.showLocationAlert();
				locationFragment.getLocation();
			} else {
				Intent intentDir = new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse("http://maps.google.com/?saddr=" + iBuildMartSingleton.INSTANCE.getLatitude() + "," + iBuildMartSingleton.INSTANCE.getLongitude() + "&daddr=" + iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getLattitude() + "," + iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getLongitude()));
				startActivity(intentDir);
			}

			return true;

		case R.id.add_to_fav:
			// Only logged-in users can add favourites; guests see the guest alert, and only if
			// this activity is alive and not finishing.
			if (iBuildMartSingleton.loggedIn()) {
				// Overwrites url so that the Try Again button of displayFavoriteNetworkAlert resends this
				// favourite request.
				url = iBuildMartSingleton.INSTANCE.getDomain() + iBuildMartSingleton.ENDPOINT_SAVE_ADD_USER_FAVORITE + iBuildMartSingleton.PARAM_TOKEN
						+ iBuildMartSingleton.INSTANCE.getEncodedEncrptedUserToken() + iBuildMartSingleton.PARAM_SEPARATOR + iBuildMartSingleton.PARAM_USER_ID
						+ iBuildMartSingleton.INSTANCE.getSignedInUserId() + iBuildMartSingleton.PARAM_SEPARATOR + iBuildMartSingleton.PARAM_PROJ_ID
						+ getIntent().getStringExtra("ProjectId");
				ApiCallAddToFavorite apiCallAddToFavorite = new ApiCallAddToFavorite();
				apiCallAddToFavorite.execute(url);
			} else {
				if (weakRef.get() != null && !weakRef.get().isFinishing()) {
					iBuildMartSingleton.displayGuestAlert(this);
				}
			}
			return true;

		case R.id.share_project:
			// The singleton flags tell the share flow that a project, not the app, is being
			// shared, alongside the sharing_app extra.
			iBuildMartSingleton.sharingProject = true;
			iBuildMartSingleton.sharingApp = false;
			final ProjectDetailInfo info = iBuildMartSingleton.INSTANCE.getProjectDetailInfo();
			String projName = info.getProjectName();
			String area = info.getProjectArea();
			String city = info.getProjectCity();
			String builderName = info.getBuilderDisplayName();
			Intent shareIntent = new Intent(ProjectActivity.this, ShareActivity.class);
			shareIntent.putExtra("sharing_app", false);
			shareIntent.putExtra("projName", projName);
			shareIntent.putExtra("area", area);
			shareIntent.putExtra("city", city);
			// Needs at least one about-background URL, since the first one is sent as the share
			// picture.
			shareIntent.putExtra("pictureUrl", info.getAboutBackgroundList().get(0));
			shareIntent.putExtra("builderName", builderName);
			ProjectActivity.this.startActivity(shareIntent);
			ProjectActivity.this.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			return true;

		default:
			return super.onOptionsItemSelected(menuItem);
		}
	}

	/**
	 * Only asks the runtime to collect garbage, twice, after the default handling.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		System.gc();
		Runtime.getRuntime().gc();
	}

	/**
	 * Runs on every menu preparation, including after the invalidateOptionsMenu calls in the task
	 * callbacks. It only changes items when project info is present in the singleton, and the Edit
	 * item is always hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem editItem = menu.findItem(R.id.edit);
		editItem.setVisible(false);

		if (iBuildMartSingleton.INSTANCE.getProjectDetailInfo() != null) {
			if (iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getAddedToFavFlag() != null && iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getAddedToFavFlag().equals("null") == false) {
				// A flag of "1" means the project is already a favourite, so Add to Favourite is
				// hidden; any other value shows it. A null flag or the string "null" leaves the
				// item as it was.
				boolean addedToFav = (iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getAddedToFavFlag().equals("1") ? false : true);
				miAddToFavorite.setVisible(addedToFav);
			}

			// Each contact item is hidden when its list is null; an empty but present list keeps
			// the item visible.
			if (iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getProjectEnquiryCallList() == null) {
				miMakeACall.setVisible(false);
			}

			if (iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getLoanEnquiryCallList() == null && iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getLoanEnquiryEmailList() == null) {
				miLoanEnquiry.setVisible(false);
			}
			
			if (iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getProjectEnquirySMSList() == null) {
				miSendSMS.setVisible(false);
			}

			if (iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getProjectEnquiryEmailList() == null) {
				miSendEmail.setVisible(false);
			}

			if (iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getEBrochureList() == null) {
				miDownloadEbrochure.setVisible(false);
			}
			if (iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getEBrochureList() != null) {
				// Derives the local brochure name the same way downloadeBrochure does, and the two
				// must stay in step. The last URL segment is taken as name.ext plus one separator
				// and a one-character version. For a URL ending in 77/plan.pdf_2: version "_v2",
				// drop two chars to get "plan.pdf", split at dots, then prefix the parent segment,
				// giving 77_plan_v2.pdf.
				eBrochureLinkUrl = iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getEBrochureList().get(0);
				String[] link = eBrochureLinkUrl.split("/");
				String fileNameWithVersion = link[link.length - 1];
				String version = "_v" + fileNameWithVersion.charAt(fileNameWithVersion.length() - 1);
				String nameWithoutVersion = fileNameWithVersion.substring(0, fileNameWithVersion.length() - 2);
				String[] nameParts = nameWithoutVersion.split("\\.");
				String fileName = link[link.length - 2] + "_" + nameParts[0] + version + "." + nameParts[1];
				// Download target in the public Downloads folder, while root is the app's own
				// e-brochure folder on external storage; mkdir creates only the last directory, so
				// its parents must already exist.
				file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
				
				File root = new File(Environment.getExternalStorageDirectory(), "Android/data/com.caldelio.rudra/files/e-Broucher");
				if (!root.exists()) {
					root.mkdir();
				}
				destinationFileName = new File(root, fileName);
				// An existing final file switches the item to View; otherwise it offers Download.
				if (destinationFileName.exists()) {
					miDownloadEbrochure.setTitle(R.string.text_view_ebrochure);
					miDownloadEbrochure.setIcon(R.drawable.view_icon);
				} else {
					miDownloadEbrochure.setTitle(R.string.text_download_ebrochure);
					miDownloadEbrochure.setIcon(R.drawable.download_icon);
				}
			}

			if (iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getLoanEnquiryCallList() == null && iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getLoanEnquiryEmailList() == null) {
				miLoanEnquiry.setVisible(false);
			}
		}

		// Without telephony, call and SMS are hidden whatever the project data says.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
			miMakeACall.setVisible(false);
			miSendSMS.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Rebuilds the same file names as onPrepareOptionsMenu from the first brochure URL. An
	 * existing final file is opened directly with the PDF viewer; otherwise DownloadFile fetches
	 * it to file and renames it when complete.
	 */
	private void downloadeBrochure() {
		eBrochureLinkUrl = iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getEBrochureList().get(0);
		String[] link = eBrochureLinkUrl.split("/");
		String fileNameWithVersion = link[link.length - 1];
		String version = "_v" + fileNameWithVersion.charAt(fileNameWithVersion.length() - 1);
		String nameWithoutVersion = fileNameWithVersion.substring(0, fileNameWithVersion.length() - 2);
		String[] nameParts = nameWithoutVersion.split("\\.");
		String fileName = link[link.length - 2] + "_" + nameParts[0] + version + "." + nameParts[1];
		file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
		File root = new File(Environment.getExternalStorageDirectory(), "Android/data/com.caldelio.rudra/files/e-Broucher");
		if (!root.exists()) {
			root.mkdir();
		}
		destinationFileName = new File(root, fileName);

		if (destinationFileName.exists()) {
			Uri path = Uri.fromFile(destinationFileName);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(path, "application/pdf");
			// A missing PDF viewer is reported with a toast instead of letting
			// ActivityNotFoundException end the activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
			}
		} else {
			df = new DownloadFile();
			df.execute(eBrochureLinkUrl);
		}
	}

	/**
	 * Fills the one shared list overlay for the chosen action, then fades it in and installs item
	 * and submit handlers that capture the choice. The matching singleton list must be non-null.
	 * The submit button and its margin show only for EMAIL and SMS, which support sending to every
	 * entry at once.
	 */
	private void showListDialog(final Choice choice) {

		switch (choice) {

		case CALL:
			txtBtnSubmit.setVisibility(View.GONE);
			viewMargin.setVisibility(View.GONE);
			txtDialogTitle.setText(R.string.text_make_a_call);
			// The old list is cleared and then replaced by a copy of the singleton's list, so the
			// handlers below read the freshly assigned list field.
			list.clear();
			list = (ArrayList<String>) iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getProjectEnquiryCallList().clone();
			listAdapter = new ListAdapter(this, R.layout.cell_call, list, Choice.CALL);
			listView.setAdapter(listAdapter);
			break;

		case EMAIL:
			txtBtnSubmit.setVisibility(View.VISIBLE);
			viewMargin.setVisibility(View.VISIBLE);
			txtDialogTitle.setText(R.string.text_send_enquiry);
			txtBtnSubmit.setText(R.string.text_send_email_to_all);
			list.clear();
			list = (ArrayList<String>) iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getProjectEnquiryEmailList().clone();
			listAdapter = new ListAdapter(this, R.layout.cell_call, list, Choice.EMAIL);
			listView.setAdapter(listAdapter);
			break;

		case SMS:
			txtBtnSubmit.setVisibility(View.VISIBLE);
			viewMargin.setVisibility(View.VISIBLE);
			txtDialogTitle.setText(R.string.text_send_sms);
			txtBtnSubmit.setText(R.string.text_send_sms_to_all);
			list.clear();
			list = (ArrayList<String>) iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getProjectEnquirySMSList().clone();
			listAdapter = new ListAdapter(this, R.layout.cell_call, list, Choice.SMS);
			listView.setAdapter(listAdapter);
			break;
			
		case LOAN_CALL:
			txtBtnSubmit.setVisibility(View.GONE);
			viewMargin.setVisibility(View.GONE);
			txtDialogTitle.setText(R.string.text_make_a_call);
			list.clear();
			list = (ArrayList<String>) iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getLoanEnquiryCallList().clone();
			listAdapter = new ListAdapter(this, R.layout.cell_call, list, Choice.LOAN_CALL);
			listView.setAdapter(listAdapter);
			break;

		default:
			break;
		}

		Animation fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		// Same INVISIBLE-then-VISIBLE sequence as the loan overlay, so the overlay appears
		// together with the first animation frame.
		rlDialogList.setVisibility(View.INVISIBLE);
		fadeInAnim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				rlDialogList.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}
		});
		rlDialogList.startAnimation(fadeInAnim);

		// The item handler reads the list field when tapped, so it sees the entries set by this
		// call.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
				// Hides the overlay at once without fading, before handing off to the dialer, mail
				// or SMS app.
				rlDialogList.setVisibility(View.GONE);
				ShareTemplate shareTemplate = iBuildMartSingleton.INSTANCE.getShareTemplate();
				String recepient;
				String projectname, enquiry_text;

				switch (choice) {

				case CALL:
				case LOAN_CALL:
					Intent callintent = new Intent(android.content.Intent.ACTION_DIAL);
					callintent.setData(Uri.parse("tel:" + list.get(index)));
					startActivity(callintent);
					break;

				case EMAIL:
					projectname = iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getProjectName();
					String appName = iBuildMartSingleton.INSTANCE.getAppInfo().getAppName();
					 recepient = list.get(index);
					 String enquirySubject = shareTemplate.projectEnquiry.emailSubject;
					 String enquiryText = shareTemplate.projectEnquiry.emailBody.replaceAll("\\{proj_name\\}", projectname)
					 .replaceAll("\\{app_name\\}", appName);
					enquirySubject = enquirySubject.replaceAll("\\{proj_name\\}", projectname);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					Uri data = Uri.parse("mailto:?subject=" + Uri.encode(enquirySubject) + "&body=" + Uri.encode(enquiryText) + "&to=" + recepient);
					intent.setData(data);
					startActivity(intent);
					break;

				case SMS:
					enquiry_text = shareTemplate.projectEnquiry.smsText;
					projectname = iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getProjectName();
					String appName1 = iBuildMartSingleton.INSTANCE.getAppInfo().getAppName();
					// The SMS template uses upper-case {PROJ_NAME} and {APP_NAME} placeholders,
					// unlike the lower-case ones in the email template.
					enquiry_text = enquiry_text.replace("{PROJ_NAME}",projectname).replace("{APP_NAME}",appName1);
					Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + list.get(index)));
					sendIntent.putExtra("sms_body", enquiry_text);
					startActivity(sendIntent);
					break;
				}
			}
		});
		
		// Submit sends one email or one SMS to every entry. For CALL and LOAN_CALL the button is
		// hidden, so those cases do nothing.
		txtBtnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				rlDialogList.setVisibility(View.GONE);
				ShareTemplate shareTemplate = iBuildMartSingleton.INSTANCE.getShareTemplate();
				String smsText;
				String projectname;
				

				switch (choice) {
				case CALL:
				case LOAN_CALL:
					break;
					
				case EMAIL:
					// The recipients come from the list's toString: for ["a@x", "b@y"] it is
					// "[a@x, b@y]"; removing brackets and splitting on commas gives "a@x" and "
					// b@y", rejoined with ", " as "a@x,  b@y".
					ArrayList<String> emails = (ArrayList<String>) list.clone();
					String emailsText = emails.toString();
					emailsText = emailsText.replace("[", "");
					emailsText = emailsText.replace("]", "");
					String[] emailParts = emailsText.split(",");
					String allEmails = "";
					for (int i = 0; i < emailParts.length; i++) {
						if (i == 0) {
							allEmails += emailParts[i];
						}
						else {
							allEmails+= ", " + emailParts[i];
						}
					}

					projectname = iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getProjectName();
					String appName = iBuildMartSingleton.INSTANCE.getAppInfo().getAppName();
					String enquirySubject = shareTemplate.projectEnquiry.emailSubject;
					String enquiryText = shareTemplate.projectEnquiry.emailBody;
					enquiryText = enquiryText.replaceAll("\\{proj_name\\}", projectname);
					enquiryText = enquiryText.replaceAll("\\{app_name\\}", appName);
					enquirySubject = enquirySubject.replace("{proj_name}", projectname);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					Uri data = Uri.parse("mailto:?subject=" + Uri.encode(enquirySubject) + "&body=" + Uri.encode(enquiryText) + "&to=" + allEmails);
					intent.setData(data);
					startActivity(intent);
					break;

				case SMS:
					smsText = shareTemplate.projectEnquiry.smsText;
					projectname = iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getProjectName();
					String appName1 = iBuildMartSingleton.INSTANCE.getAppInfo().getAppName();
					smsText = smsText.replace("{PROJ_NAME}",projectname);
					smsText = smsText.replace("{APP_NAME}",appName1);
					// The SMS URI gets the list text without brackets, e.g. "sms:111, 222" for two
					// numbers.
					ArrayList<String> numbers = (ArrayList<String>) list.clone();
					String allNumbers = numbers.toString();
					allNumbers = allNumbers.replace("[", "");
					allNumbers = allNumbers.replace("]", "");
					Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + allNumbers));
					sendIntent.putExtra("sms_body", smsText);
					startActivity(sendIntent);
					break;
				}
			}
		});

	}

	/**
	 * Resets every tab and icon to its normal image, then highlights the one for the page's range.
	 * Pages 0 to 2 show the top bar and hide the dots; image sections hide the top bar and show
	 * dots. A range is checked only when its section is not hidden, and the last branch treats
	 * anything after the review page as the price list.
	 */
	private void setPageSelected(int page) {

		txtBtnAbout.setTextColor(Color.GRAY);
		txtBtnHighlights.setTextColor(Color.GRAY);
		txtBtnSpecifications.setTextColor(Color.GRAY);

		imgBtnAboutBg.setImageResource(R.drawable.about_normal);
		imgBtnHighlightsBg.setImageResource(R.drawable.highlights_normal);
		imgBtnSpecificationsBg.setImageBitmap(null);

		imgAbout.setImageResource(R.drawable.about_tab_normal);
		imgLayoutPlan.setImageResource(R.drawable.layout_tab_normal);
		imgFloorPlan.setImageResource(R.drawable.floor_plan_tab_normal);
		imgPhotos.setImageResource(R.drawable.photos_tab_normal);
		imgDevelopment.setImageResource(R.drawable.development_tab_normal);
		imgReviews.setImageResource(R.drawable.reviews_tab_normal);
		imgPriceList.setImageResource(R.drawable.price_tab_normal);

		// The About bottom icon stays selected on all three fixed info pages, since they share one
		// bottom tab.
		if (page == 0) {
			// About
			rlPageIndicator.setVisibility(View.GONE);

			llProjectTopNavBar.setVisibility(View.VISIBLE);

			imgBtnAboutBg.setImageResource(R.drawable.about_selected);
			txtBtnAbout.setTextColor(getResources().getColor(R.color.blue_forget_password));

			imgAbout.setImageResource(R.drawable.about_tab_selected);
		} else if (page == 1) {
			// Highlights
			rlPageIndicator.setVisibility(View.GONE);

			llProjectTopNavBar.setVisibility(View.VISIBLE);

			imgBtnHighlightsBg.setImageResource(R.drawable.highlights_selected);
			txtBtnHighlights.setTextColor(getResources().getColor(R.color.blue_forget_password));

			imgAbout.setImageResource(R.drawable.about_tab_selected);
		} else if (page == 2) {
			// Specifications
			rlPageIndicator.setVisibility(View.GONE);

			llProjectTopNavBar.setVisibility(View.VISIBLE);

			imgBtnSpecificationsBg.setImageResource(R.drawable.specifications_selected);
			txtBtnSpecifications.setTextColor(getResources().getColor(R.color.blue_forget_password));

			imgAbout.setImageResource(R.drawable.about_tab_selected);
		} else if (page >= 3 && page < ProjectActivity.startIndex4FloorPlanTab && layoutPlanHidden == false) {

			// Dots are rebuilt only on a section's first or last page, the only pages a swipe or
			// icon tap can enter from. With layout pages 3 to 4, landing on 3 or 4 builds two dots
			// and lights dot page minus 3.
			if (page == 3 || page == ProjectActivity.startIndex4FloorPlanTab - 1) {
				rlPageIndicator.setVisibility(View.VISIBLE);
				createPageIndicator(layoutPlanTabSize);
			}
			setPageIndicator(page - 3);

			llProjectTopNavBar.setVisibility(View.GONE);
			imgLayoutPlan.setImageResource(R.drawable.layout_tab_selected);
			// With all seven icons shown, About and Price List take turns: the layout-plan section
			// shows About and hides Price List, and the review page does the reverse.
			if (totalTabs > 6) {
				imgAbout.setVisibility(View.VISIBLE);
				imgPriceList.setVisibility(View.GONE);
			}
		} else if (page >= ProjectActivity.startIndex4FloorPlanTab && page < ProjectActivity.startIndex4PhotosTab && floorPlanHidden == false) {

			if (page == ProjectActivity.startIndex4FloorPlanTab || page == ProjectActivity.startIndex4PhotosTab - 1) {
				rlPageIndicator.setVisibility(View.VISIBLE);
				createPageIndicator(floorPlanTabSize);
			}
			setPageIndicator(page - ProjectActivity.startIndex4FloorPlanTab);

			llProjectTopNavBar.setVisibility(View.GONE);
			imgFloorPlan.setImageResource(R.drawable.floor_plan_tab_selected);
		} else if (page >= ProjectActivity.startIndex4PhotosTab && page < ProjectActivity.startIndex4DevelopmentTab && photosHidden == false) {

			if (page == ProjectActivity.startIndex4PhotosTab || page == ProjectActivity.startIndex4DevelopmentTab - 1) {
				rlPageIndicator.setVisibility(View.VISIBLE);
				createPageIndicator(photosTabSize);
			}
			setPageIndicator(page - ProjectActivity.startIndex4PhotosTab);

			llProjectTopNavBar.setVisibility(View.GONE);
			imgPhotos.setImageResource(R.drawable.photos_tab_selected);
		} else if (page >= ProjectActivity.startIndex4DevelopmentTab && page < ProjectActivity.startIndex4ReviewTab && developmentHidden == false) {

			if (page == ProjectActivity.startIndex4DevelopmentTab || page == ProjectActivity.startIndex4ReviewTab - 1) {
				rlPageIndicator.setVisibility(View.VISIBLE);
				createPageIndicator(developmentTabSize);
			}
			setPageIndicator(page - ProjectActivity.startIndex4DevelopmentTab);

			llProjectTopNavBar.setVisibility(View.GONE);
			imgDevelopment.setImageResource(R.drawable.development_tab_selected);
		} else if (page == ProjectActivity.startIndex4ReviewTab) {
			rlPageIndicator.setVisibility(View.GONE);
			llProjectTopNavBar.setVisibility(View.GONE);
			imgReviews.setImageResource(R.drawable.reviews_tab_selected);
			// Reverse of the layout-plan swap: Price List becomes reachable from the review page.
			if (totalTabs > 6) {
				imgPriceList.setVisibility(View.VISIBLE);
				imgAbout.setVisibility(View.GONE);
			}
		} else if (priceListHidden == false) {

			// The price section has no upper bound and no last-page rebuild, so its dots are built
			// only when landing exactly on its start.
			if (page == ProjectActivity.startIndex4PriceListTab) {
				rlPageIndicator.setVisibility(View.VISIBLE);
				createPageIndicator(priceListSize);
			}
			setPageIndicator(page - ProjectActivity.startIndex4PriceListTab);

			llProjectTopNavBar.setVisibility(View.GONE);
			imgPriceList.setImageResource(R.drawable.price_tab_selected);
		}
	}

	/**
	 * Replaces the indicator with `size` square ImageViews of INDICATOR_SIZE pixels in a
	 * horizontal row centred in rlPageIndicator; size 0 gives an empty row.
	 */
	private void createPageIndicator(int size) {

		imageViewArray = null;

		rlPageIndicator.removeAllViews();
		LinearLayout linearLayout = new LinearLayout(getApplicationContext());
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);

		// The array is sized to match the new dots so setPageIndicator can loop over exactly them.
		imageViewArray = new ImageView[size];

		for (int i = 0; i < size; i++) {
			LayoutParams par = new LayoutParams(INDICATOR_SIZE, INDICATOR_SIZE);
			imageViewArray[i] = new ImageView(getApplicationContext());
			linearLayout.addView(imageViewArray[i], par);
		}
		rlPageIndicator.addView(linearLayout, params);
	}

	/**
	 * Sets all dots to the normal image and then lights the one at index, which must be below the
	 * dot count.
	 */
	private void setPageIndicator(int index) {
		for (int i = 0; i < imageViewArray.length; i++) {
			imageViewArray[i].setImageResource(R.drawable.slider_normal);
		}
		// The index is relative to the section start, e.g. page 6 in a floor section starting at 5
		// lights dot 1.
		imageViewArray[index].setImageResource(R.drawable.slider_highlighted);
	}

	/**
	 * Loads the project detail. The background step fills the singleton and the page layout; the
	 * result tells onPostExecute which path to take.
	 */
	private class ApiCall extends AsyncTask<String, Void, Boolean> {

		/**
		 * Total pager page count, written by calculateViewPagerSize in the background and read by
		 * onPostExecute to build the adapter.
		 */
		private int size = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// A non-cancelable dialog blocks the screen until onPostExecute dismisses it.
			pd = new ProgressDialog(ProjectActivity.this);
			pd.setMessage(getResources().getString(R.string.text_api_progress));
			pd.setCancelable(false);
			pd.show();

			// Default failure text, kept unless the server returns a MsgShow message.
			message = getString(R.string.low_connection_msg);
		}

		/**
		 * Returns true when the project was parsed and stored, false for a MsgShow reply whose msg
		 * is in message, and null for network or JSON failures. MsgHidden, Warning and Error
		 * replies are only logged and also reach the final null.
		 */
		@Override
		protected Boolean doInBackground(String... urls) {
			InputStream in = null;

			LogEvent.log(TAG, "URL: " + urls[0]);
			try {
				URL url = new URL(urls[0]);
				URLConnection urlConnection = url.openConnection();
				// Connect and read each give up after 30 seconds, which ends in the IOException
				// path and a null result.
				urlConnection.setConnectTimeout(30 * 1000);
				urlConnection.setReadTimeout(30 * 1000);
				urlConnection.setDoInput(true);
				in = new BufferedInputStream(urlConnection.getInputStream());

				// readLine drops line breaks, so the lines are joined without newlines before
				// parsing; JSON does not need them.
				BufferedReader reader = new BufferedReader(new InputStreamReader(in), 8);
				StringBuilder sb = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				String json = sb.toString();

				JSONObject jObj = new JSONObject(json);
				// A missing res_type makes getString throw, which ends as null and the network
				// alert.
				String response = jObj.getString("res_type");
				if (response != null && !response.isEmpty()) {
					if (response.equalsIgnoreCase("MsgHidden")) {
						LogEvent.log(TAG, "MsgHidden:" + jObj.getString("msg"));
					} else if (response.equalsIgnoreCase("Warning")) {
						LogEvent.log(TAG, "Warning:" + jObj.getString("msg"));
					} else if (response.equalsIgnoreCase("Error")) {
						LogEvent.log(TAG, "Error:" + jObj.getString("msg"));
					} else if (response.equalsIgnoreCase("MsgShow")) {
						message = jObj.getString("msg");
						LogEvent.log(TAG, "MsgShow:" + message);
						return false;
					} else {
						// Only the first entry of project_info is used.
						JSONArray arr = jObj.getJSONArray("project_info");
						JSONObject obj = arr.getJSONObject(0);

						String proj_id = null;
						// Scalar fields are optional: a missing key leaves the value null in
						// ProjectDetailInfo.
						if (obj.has("proj_id")) {
							proj_id = obj.getString("proj_id");
						}

						String proj_name = null;
						if (obj.has("proj_name")) {
							proj_name = obj.getString("proj_name");
						}

						String builder_display_name = null;
						if (obj.has("builder_display_name")) {
							builder_display_name = obj.getString("builder_display_name");
						}

						String proj_type = null;
						if (obj.has("proj_type")) {
							proj_type = obj.getString("proj_type");
						}

						String proj_city = null;
						if (obj.has("proj_city")) {
							proj_city = obj.getString("proj_city");
						}

						String proj_area = null;
						if (obj.has("proj_area")) {
							proj_area = obj.getString("proj_area");
						}

						String lat = null;
						if (obj.has("proj_latitude")) {
							lat = obj.getString("proj_latitude");
						}

						String lon = null;
						if (obj.has("proj_longitude")) {
							lon = obj.getString("proj_longitude");
						}

						String added_to_fav_flag = null;
						if (obj.has("added_to_fav_flag")) {
							added_to_fav_flag = obj.getString("added_to_fav_flag");
						}

						String layout_plan_north_direction = null;
						if (obj.has("layout_plan_north_direction")) {
							layout_plan_north_direction = obj.getString("layout_plan_north_direction");
						}

						ArrayList<String> thumb = null;
						if (obj.has("thumb")) {
							thumb = new ArrayList<String>();
							JSONArray arrThumb = obj.getJSONArray("thumb");
							for (int j = 0; j < arrThumb.length(); j++) {
								thumb.add(arrThumb.getString(j));
							}
						}

						ArrayList<String> desc = null;
						if (obj.has("description")) {
							desc = new ArrayList<String>();
							JSONArray arrDesc = obj.getJSONArray("description");
							for (int j = 0; j < arrDesc.length(); j++) {
								desc.add(arrDesc.getString(j));
							}
						}

						ArrayList<String> facts = null;
						if (obj.has("facts")) {
							facts = new ArrayList<String>();
							JSONArray arrFacts = obj.getJSONArray("facts");
							for (int j = 0; j < arrFacts.length(); j++) {
								facts.add(arrFacts.getString(j));
							}
						}

						ArrayList<String> highlights = null;
						if (obj.has("highlights")) {
							highlights = new ArrayList<String>();
							JSONArray arrHighlights = obj.getJSONArray("highlights");
							for (int j = 0; j < arrHighlights.length(); j++) {
								highlights.add(arrHighlights.getString(j));
							}
						}

						ArrayList<String> specifications = null;
						if (obj.has("specifications")) {
							specifications = new ArrayList<String>();
							JSONArray arrSpecifications = obj.getJSONArray("specifications");
							for (int j = 0; j < arrSpecifications.length(); j++) {
								specifications.add(arrSpecifications.getString(j));
							}
						}

						ArrayList<String> aboutBackground = null;
						if (obj.has("about_background")) {
							aboutBackground = new ArrayList<String>();
							JSONArray arrAboutBackground = obj.getJSONArray("about_background");
							for (int j = 0; j < arrAboutBackground.length(); j++) {
								aboutBackground.add(arrAboutBackground.getString(j));
							}
						}

						ArrayList<String> projectLayoutPlan = null;
						if (obj.has("project_layout_plan")) {
							projectLayoutPlan = new ArrayList<String>();
							JSONArray arrProjectLayoutPlan = obj.getJSONArray("project_layout_plan");
							for (int j = 0; j < arrProjectLayoutPlan.length(); j++) {
								projectLayoutPlan.add(arrProjectLayoutPlan.getString(j));
							}
						}

						// Each entry is a two-element array: element 0 goes into the main list and
						// element 1 into the parallel ...String list, so index n of both lists
						// describes the same page.
						ArrayList<String> projectFloorPlans = null;
						ArrayList<String> projectFloorPlansString = null;
						if (obj.has("project_floor_plans")) {
							projectFloorPlans = new ArrayList<String>();
							projectFloorPlansString = new ArrayList<String>();
							JSONArray arrProjectFloorPlans = obj.getJSONArray("project_floor_plans");
							for (int j = 0; j < arrProjectFloorPlans.length(); j++) {
								JSONArray floorPlanEntry = arrProjectFloorPlans.getJSONArray(j);
								projectFloorPlans.add(floorPlanEntry.getString(0));
								projectFloorPlansString.add(floorPlanEntry.getString(1));
							}
						}

						ArrayList<String> projectShowcase = null;
						ArrayList<String> projectShowcaseString = null;
						if (obj.has("project_showcase")) {
							projectShowcase = new ArrayList<String>();
							projectShowcaseString = new ArrayList<String>();
							JSONArray arrProjectShowcase = obj.getJSONArray("project_showcase");
							for (int j = 0; j < arrProjectShowcase.length(); j++) {
								JSONArray showcaseEntry = arrProjectShowcase.getJSONArray(j);
								projectShowcase.add(showcaseEntry.getString(0));
								projectShowcaseString.add(showcaseEntry.getString(1));
							}
						}

						ArrayList<String> developmentProgress = null;
						ArrayList<String> developmentProgressString = null;
						if (obj.has("development_progress")) {
							developmentProgress = new ArrayList<String>();
							developmentProgressString = new ArrayList<String>();
							JSONArray arrDevelopmentProgress = obj.getJSONArray("development_progress");
							for (int j = 0; j < arrDevelopmentProgress.length(); j++) {
								JSONArray developmentProgressEntry = arrDevelopmentProgress.getJSONArray(j);
								developmentProgress.add(developmentProgressEntry.getString(0));
								developmentProgressString.add(developmentProgressEntry.getString(1));
							}
						}

						ArrayList<String> eBrochure = null;
						if (obj.has("e-brochure")) {
							eBrochure = new ArrayList<String>();
							JSONArray arrEBrochure = obj.getJSONArray("e-brochure");
							for (int j = 0; j < arrEBrochure.length(); j++) {
								eBrochure.add(arrEBrochure.getString(j));
							}
						}

						ArrayList<String> priceList = null;
						ArrayList<String> priceListString = null;
						if (obj.has("price_list")) {
							priceList = new ArrayList<String>();
							priceListString = new ArrayList<String>();
							JSONArray arrPriceList = obj.getJSONArray("price_list");
							for (int j = 0; j < arrPriceList.length(); j++) {
								JSONArray priceListEntry = arrPriceList.getJSONArray(j);
								priceList.add(priceListEntry.getString(0));
								priceListString.add(priceListEntry.getString(1));
							}
						}

						ArrayList<String> projectEnquiryCall = null;
						if (obj.has("project_enquiry_Call")) {
							projectEnquiryCall = new ArrayList<String>();
							JSONArray arrProjectEnquiryCall = obj.getJSONArray("project_enquiry_Call");
							for (int j = 0; j < arrProjectEnquiryCall.length(); j++) {
								projectEnquiryCall.add(arrProjectEnquiryCall.getString(j));
							}
						}

						ArrayList<String> projectEnquirySMS = null;
						if (obj.has("project_enquiry_SMS")) {
							projectEnquirySMS = new ArrayList<String>();
							JSONArray arrProjectEnquirySMS = obj.getJSONArray("project_enquiry_SMS");
							for (int j = 0; j < arrProjectEnquirySMS.length(); j++) {
								projectEnquirySMS.add(arrProjectEnquirySMS.getString(j));
							}
						}

						ArrayList<String> projectEnquiryEmail = null;
						if (obj.has("project_enquiry_Email")) {
							projectEnquiryEmail = new ArrayList<String>();
							JSONArray arrProjectEnquiryEmail = obj.getJSONArray("project_enquiry_Email");
							for (int j = 0; j < arrProjectEnquiryEmail.length(); j++) {
								projectEnquiryEmail.add(arrProjectEnquiryEmail.getString(j));
							}
						}

						ArrayList<String> loanEnquiryCall = null;
						ArrayList<String> loanEnquiryEmail = null;
						// isNull is true for both a JSON null and a missing key, so Call or Email
						// stays null in either case, and the menu logic treats null as no loan
						// contact.
						if(obj.has("loan_enquiry")) {
							JSONObject inner = obj.getJSONObject("loan_enquiry");
							if(!inner.isNull("Call")) {
								JSONArray arrLoanEnquiryCall = inner.getJSONArray("Call");
								loanEnquiryCall = new ArrayList<String>();
								for (int j = 0; j < arrLoanEnquiryCall.length(); j++) {
									loanEnquiryCall.add(arrLoanEnquiryCall.getString(j));
								}
							}
							if(!inner.isNull("Email")) {
								JSONArray arrLoanEnquiryEmail = inner.getJSONArray("Email");
								loanEnquiryEmail = new ArrayList<String>();
								for (int j = 0; j < arrLoanEnquiryEmail.length(); j++) {
									loanEnquiryEmail.add(arrLoanEnquiryEmail.getString(j));
								}
							}
						}
						
						// Ratings default to "0" when the blocks are absent; inside
						// user_rating_likes both keys are required, and a missing one throws
						// JSONException.
						String userRating = "0";
						String userLikeFlag = "0";
						if(obj.has("user_rating_likes")) {
							JSONObject ob = obj.getJSONObject("user_rating_likes");
							userRating = ob.getString("user_rating");
							userLikeFlag = ob.getString("user_like_flag");
						}
						String projAvgRatings = "0";
						String projTotalLikes = "0";
						String projTotalDislikes = "0";
						String projTotalReviews = "0";
						String projTotalRatings = "0";
						if(obj.has("project_rating_likes")) {
							JSONObject ob = obj.getJSONObject("project_rating_likes");
							projAvgRatings = ob.getString("avg_rating");
							projTotalLikes = ob.getString("total_likes");
							projTotalDislikes = ob.getString("total_dislikes");
							
							// Review and rating totals are optional and keep their "0" defaults
							// when null or absent.
							if(!ob.isNull("total_reviews")) {
								projTotalReviews = ob.getString("total_reviews");
							}
							if(!ob.isNull("total_ratings")) {
								projTotalRatings = ob.getString("total_ratings");
							}
						}

						projectDetailInfo = new ProjectDetailInfo(proj_id, proj_name, builder_display_name, proj_type, proj_city, proj_area, lat, lon, added_to_fav_flag, layout_plan_north_direction, thumb, desc, facts, highlights, specifications, aboutBackground, projectLayoutPlan, projectFloorPlans, projectFloorPlansString, projectShowcase, projectShowcaseString, developmentProgress, developmentProgressString, eBrochure, priceList, priceListString, projectEnquiryCall, projectEnquirySMS, projectEnquiryEmail, loanEnquiryCall, loanEnquiryEmail,userRating,userLikeFlag,projAvgRatings,projTotalLikes,projTotalDislikes,projTotalReviews,projTotalRatings);
						// Stored in the singleton, where the menu handlers, fragments and share
						// flow read it.
						iBuildMartSingleton.INSTANCE.setProjectDetailInfo(projectDetailInfo);
						// Must run before true is returned, because onPostExecute builds the
						// adapter from size and ScreenAdapter maps positions through the start
						// indices set here.
						calculateViewPagerSize();
						return true;
					}
				}
			} catch (JSONException e) {
				// A parse failure returns null, so onPostExecute shows the retryable network
				// alert.
				return null;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				// The stream is closed on every path, including the returns above.
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		/**
		 * Sets each section's page count from its list length, or marks the section hidden when
		 * the list is null or empty, then derives size and the start index of every section.
		 */
		private void calculateViewPagerSize() {
			ProjectDetailInfo info = iBuildMartSingleton.INSTANCE.getProjectDetailInfo();
			if (info.getProjectLayoutPlanList() == null || info.getProjectLayoutPlanList().size() == 0) {
				layoutPlanHidden = true;
			} else {
				layoutPlanTabSize = info.getProjectLayoutPlanList().size();
			}

			if (info.getProjectFloorPlansList() == null || info.getProjectFloorPlansList().size() == 0) {
				floorPlanHidden = true;
			} else {
				floorPlanTabSize = info.getProjectFloorPlansList().size();
			}

			if (info.getProjectShowcaseList() == null || info.getProjectShowcaseList().size() == 0) {
				photosHidden = true;
			} else {
				photosTabSize = info.getProjectShowcaseList().size();
			}

			if (info.getDevelopmentProgressList() == null || info.getDevelopmentProgressList().size() == 0) {
				developmentHidden = true;
			} else {
				developmentTabSize = info.getDevelopmentProgressList().size();
			}

			if (info.getPriceList() == null || info.getPriceList().size() == 0) {
				priceListHidden = true;
			} else {
				priceListSize = info.getPriceList().size();
			}

			// Calculate view pager size
			size = 4 + layoutPlanTabSize + floorPlanTabSize + photosTabSize + developmentTabSize + priceListSize;

			// Sections follow each other in a fixed order: layout, floor, photos, development, one
			// review page, then prices. With layout 2, floor 3, photos 0, development 1 and prices
			// 2, the starts are 3, 5, 8, 8, 9 and 10, and size is 4 + 2 + 3 + 0 + 1 + 2 = 12, i.e.
			// positions 0 to 11. The fixed 4 counts the three info pages plus review.
			startIndex4LayoutPlanTab = 3;
			startIndex4FloorPlanTab = layoutPlanTabSize + 3;
			startIndex4PhotosTab = ProjectActivity.startIndex4FloorPlanTab + floorPlanTabSize;
			startIndex4DevelopmentTab = ProjectActivity.startIndex4PhotosTab + photosTabSize;
			startIndex4ReviewTab = ProjectActivity.startIndex4DevelopmentTab + developmentTabSize;
			startIndex4PriceListTab = ProjectActivity.startIndex4ReviewTab + 1;
		}

		/**
		 * Runs on the main thread: a null result offers retry or leave, false shows the server
		 * message and leaves, and true configures the tabs, title, menu and pager.
		 */
		protected void onPostExecute(Boolean result) {

			super.onPostExecute(result);
			pd.dismiss();

			if (result == null) {
				if (weakRef.get() != null && !weakRef.get().isFinishing()) {
					displayNetworkAlert(message);
				}
			} else if (result == false) {
				if (weakRef.get() != null && !weakRef.get().isFinishing()) {
					displayErrorAlert(message);
				}
			} else {

				// Each empty section removes its bottom icon and one from totalTabs.
				if (layoutPlanHidden) {
					totalTabs--;
					imgLayoutPlan.setVisibility(View.GONE);
				}
				if (floorPlanHidden) {
					totalTabs--;
					imgFloorPlan.setVisibility(View.GONE);
				}
				if (photosHidden) {
					totalTabs--;
					imgPhotos.setVisibility(View.GONE);
				}
				if (developmentHidden) {
					totalTabs--;
					imgDevelopment.setVisibility(View.GONE);
				}
				if (priceListHidden) {
					totalTabs--;
					imgPriceList.setVisibility(View.GONE);
				} else if (totalTabs < 7) {
					// Without the seven-icon swap, Price List keeps its icon beside About.
					imgPriceList.setVisibility(View.VISIBLE);
				}

				// Below six icons the bar's weight sum is set to the icon count so the remaining
				// icons fill it; e.g. three empty sections leave 4.
				if (totalTabs < 6) {
					llProjectBottomNavBar.setWeightSum(totalTabs);
				}

				if (iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getProjectName() != null) {
					getSupportActionBar().setTitle(iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getProjectName());
				}

				// Re-runs onPrepareOptionsMenu now that project info exists, so items are hidden
				// or retitled for this project.
				invalidateOptionsMenu();
				// The adapter is created only now, after the start indices are set, because
				// getItem maps positions through them.
				adapter = new ScreenAdapter(getSupportFragmentManager(), size);
				pager.setAdapter(adapter);
				pager.setSelected(true);
			}

		}
	}

	/**
	 * Posts the add-to-favourite request and reports the outcome, using its own progress dialog.
	 */
	private class ApiCallAddToFavorite extends AsyncTask<String, Void, Boolean> {

		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pd = new ProgressDialog(ProjectActivity.this);
			pd.setMessage(getResources().getString(R.string.text_api_progress));
			pd.setCancelable(false);
			pd.show();
		}

		/**
		 * MsgHidden returns true, MsgShow stores msg and returns false, and Warning, Error or any
		 * failure return null.
		 */
		@Override
		protected Boolean doInBackground(String... urls) {
			InputStream in = null;

			LogEvent.log(TAG, "URL: " + urls[0]);
			try {
				URL url = new URL(urls[0]);
				URLConnection urlConnection = url.openConnection();
				urlConnection.setConnectTimeout(30 * 1000);
				urlConnection.setReadTimeout(30 * 1000);
				urlConnection.setDoInput(true);
				in = new BufferedInputStream(urlConnection.getInputStream());

				BufferedReader reader = new BufferedReader(new InputStreamReader(in), 8);
				StringBuilder sb = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				String json = sb.toString();

				JSONObject jObj = new JSONObject(json);
				String response = jObj.getString("res_type");
				if (response != null && !response.isEmpty()) {
					if (response.equalsIgnoreCase("MsgHidden")) {
						LogEvent.log(TAG, "MsgHidden:" + jObj.getString("msg"));
						return true;
					} else if (response.equalsIgnoreCase("Warning")) {
						LogEvent.log(TAG, "Warning:" + jObj.getString("msg"));
					} else if (response.equalsIgnoreCase("Error")) {
						LogEvent.log(TAG, "Error:" + jObj.getString("msg"));
					} else if (response.equalsIgnoreCase("MsgShow")) {
						LogEvent.log(TAG, "MsgShow:" + jObj.getString("msg"));
						message = jObj.getString("msg");
						return false;
					}
				}
			} catch (JSONException e) {
				return null;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		/**
		 * null offers a retry through displayFavoriteNetworkAlert. false shows the message, then marks
		 * the project as favourite in the singleton, stores IsEditVisible as Yes and refreshes the
		 * menu so Add to Favourite disappears.
		 */
		protected void onPostExecute(Boolean result) {

			super.onPostExecute(result);
			pd.dismiss();

			if (result == null) {
				if (weakRef.get() != null && !weakRef.get().isFinishing()) {
					displayFavoriteNetworkAlert(message);
				}
			} else if (result == false) {
				if (weakRef.get() != null && !weakRef.get().isFinishing()) {
					displayFavoriteErrorAlert(message);
				}

				iBuildMartSingleton.INSTANCE.getProjectDetailInfo().setAddedToFavFlag();
				editor = preferences.edit();
				editor.putString("IsEditVisible", "Yes");
				editor.commit();
				invalidateOptionsMenu();
			}

		}
	}

	/**
	 * Static, so it reaches the section boundaries only through the static start indices; size is
	 * fixed when the adapter is built in ApiCall.onPostExecute.
	 */
	private static class ScreenAdapter extends FragmentPagerAdapter {

		private int size;

		public ScreenAdapter(FragmentManager fm, int size) {
			super(fm);
			this.size = size;
		}

		/**
		 * Maps a position to its section with the same ranges as setPageSelected, so both must
		 * change together; e.g. with a review start of 9, position 9 is REVIEWS and 10 or 11 are
		 * PRICE_LIST.
		 */
		@Override
		public Fragment getItem(int position) {
			ScreenType screenType;
			if (position == 0) {
				screenType = ScreenType.ABOUT;
			} else if (position == 1) {
				screenType = ScreenType.HIGHLIGHTS;
			} else if (position == 2) {
				screenType = ScreenType.SPECIFICATIONS;
			} else if (position >= 3 && position < ProjectActivity.startIndex4FloorPlanTab) {
				screenType = ScreenType.LAYOUT_PLAN;
			} else if (position >= ProjectActivity.startIndex4FloorPlanTab && position < ProjectActivity.startIndex4PhotosTab) {
				screenType = ScreenType.FLOOR_PLAN;
			} else if (position >= ProjectActivity.startIndex4PhotosTab && position < ProjectActivity.startIndex4DevelopmentTab) {
				screenType = ScreenType.PHOTOS;
			} else if (position >= ProjectActivity.startIndex4DevelopmentTab && position < ProjectActivity.startIndex4ReviewTab) {
				screenType = ScreenType.DEVELOPMENT;
			} else if (position == ProjectActivity.startIndex4ReviewTab) {
				screenType = ScreenType.REVIEWS;
			} else {
				screenType = ScreenType.PRICE_LIST;
			}
			return ScreenFragment.newInstance(position, screenType);
		}

		@Override
		public int getCount() {
			return size;
		}
	    /**
	     * After the base class detaches the fragment, it is also removed in a separate
	     * transaction, so returning to that page builds a new fragment through getItem instead of
	     * reattaching the old one.
	     */
	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	        super.destroyItem(container, position, object);
	        if(position <= getCount()) {
	            FragmentManager manager = ((Fragment) object).getFragmentManager();
	            FragmentTransaction trans = manager.beginTransaction();
	            trans.remove((Fragment) object);
	            trans.commit();
	        }
	    }
	}

	/**
	 * Section kind handed to ScreenFragment.newInstance for each pager position.
	 */
	public enum ScreenType {
		ABOUT, HIGHLIGHTS, SPECIFICATIONS, LAYOUT_PLAN, FLOOR_PLAN, PHOTOS, DEVELOPMENT, REVIEWS, PRICE_LIST
	}

	public enum Photos {
		LAYOUT_PLAN, FLOOR_PLAN, PHOTOS, DEVELOPMENT, TIPS_AND_HELP
	}

	/**
	 * Chooses which list fills the overlay, which handler acts on a tap and which icon ListAdapter
	 * shows per row.
	 */
	public enum Choice {
		CALL, EMAIL, SMS, LOAN_CALL
	}

	/**
	 * Rows show the text and one icon picked by the choice given when the adapter is built.
	 */
	private class ListAdapter extends ArrayAdapter<String> {

		private ArrayList<String> list;
		private int resourceId;
		private LayoutInflater inflator;
		private Choice choice;

		public ListAdapter(Context context, int resource, ArrayList<String> objects, Choice choice) {
			super(context, resource, objects);
			list = objects;
			resourceId = resource;
			// Uses the activity's layout inflater.
			inflator = getLayoutInflater();
			this.choice = choice;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder;
			String info = list.get(position);

			try {
				// New rows inflate the cell layout and cache their views in a holder; recycled
				// rows reuse the holder from the tag.
				if (convertView == null) {
					holder = new ItemViewHolder();
					convertView = inflator.inflate(resourceId, null);

					holder.txt = (TextView) convertView.findViewById(R.id.cell_text);
					holder.imgCall = (ImageView) convertView.findViewById(R.id.cell_image_call);
					holder.imgSMS = (ImageView) convertView.findViewById(R.id.cell_image_sms);
					holder.imgEnquiry = (ImageView) convertView.findViewById(R.id.cell_image_enquiry);
					holder.imgLoanCall = (ImageView) convertView.findViewById(R.id.cell_image_loan_call);
					convertView.setTag(holder);
				}
				holder = (ItemViewHolder) convertView.getTag();
				holder.txt.setText(info);
				
				// All icons are hidden first so a recycled row never keeps an icon from an earlier
				// choice.
				holder.imgCall.setVisibility(View.GONE);
				holder.imgSMS.setVisibility(View.GONE);
				holder.imgEnquiry.setVisibility(View.GONE);
				holder.imgLoanCall.setVisibility(View.GONE);	

				switch (choice) {

				case CALL:
					holder.imgCall.setVisibility(View.VISIBLE);
					break;

				case SMS:
					holder.imgSMS.setVisibility(View.VISIBLE);
					break;

				case EMAIL:
					holder.imgEnquiry.setVisibility(View.VISIBLE);
					break;
					
				case LOAN_CALL:
					holder.imgLoanCall.setVisibility(View.VISIBLE);
					
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}
	}

	private static class ItemViewHolder {
		TextView txt;
		ImageView imgCall;
		ImageView imgSMS;
		ImageView imgEnquiry;
		ImageView imgLoanCall;
	}

	/**
	 * Downloads the brochure to the temporary file while a horizontal progress dialog shows the
	 * percentage; the Back key on that dialog cancels the task through onKey.
	 */
	private class DownloadFile extends AsyncTask<String, String, Boolean> implements OnKeyListener {
		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Resets the failure text so the retry alert shows the low-connection message.
			message = getString(R.string.low_connection_msg);

			super.onPreExecute();
			pd = new ProgressDialog(ProjectActivity.this);
			pd.setMessage("Downloading file. Please wait...");
			pd.setIndeterminate(false);
			pd.setMax(100);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setCancelable(false);
			pd.show();
			// The key listener is attached after show, and it receives keys for as long as the
			// dialog is open.
			pd.setOnKeyListener(this);
		}

		@Override
		protected Boolean doInBackground(String... f_url) {
			int count;
			try {
				URL url = new URL(f_url[0]);
				URLConnection conection = url.openConnection();
				conection.setConnectTimeout(30 * 1000);
				// Connect gives up after 30 seconds, but the read timeout is 300 seconds to allow
				// for large files.
				conection.setReadTimeout(300 * 1000);
				conection.setDoInput(true);
				conection.connect();

				// The length and the bytes come from this one connection, with its timeouts.
				int lenghtOfFile = conection.getContentLength();
				Log.i("PDF FILE", "Lenght of file: " + lenghtOfFile);

				InputStream input = new BufferedInputStream(conection.getInputStream(), 8192);
				OutputStream output = null;
				try {
					// Bytes go to the temporary file, so the final location never holds a partial
					// download.
					output = new FileOutputStream(file);
					byte data[] = new byte[1024];

					long total = 0;

					while ((count = input.read(data)) != -1) {
						total += count;
						// total is a long, so total * 100 does not overflow for large files; e.g.
						// 524288 of 2097152 bytes gives 25.
						publishProgress("" + (int) ((total * 100) / lenghtOfFile));
						output.write(data, 0, count);
					}

					output.flush();
				} finally {
					// Closed on a failed read or write as well.
					if (output != null)
						output.close();
					input.close();
				}

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		protected void onProgressUpdate(String... progress) {
			super.onProgressUpdate(progress);
			pd.setProgress(Integer.parseInt(progress[0]));
			Log.i("DOWNLOADING PDF", progress[0]);
		}

		/**
		 * On success the menu is refreshed, the temporary file is renamed to the final location
		 * and opened with a PDF viewer; on failure a retry alert appears if the activity is still
		 * alive.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			pd.dismiss();

			if (result) {
				invalidateOptionsMenu();
				// The rename happens only after a full download, so the final file's existence
				// reliably signals a complete brochure.
				file.renameTo(destinationFileName);
				Uri path = Uri.fromFile(destinationFileName);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(path, "application/pdf");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(ProjectActivity.this, "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
				}
			} else {
				if (weakRef.get() != null && !weakRef.get().isFinishing()) {
					displayDownloadNetworkAlert(message);
				}
			}
		}

		/**
		 * After cancel, AsyncTask calls this instead of onPostExecute once the background work
		 * ends, and the partial temporary file is deleted.
		 */
		@Override
		protected void onCancelled() {

			super.onCancelled();

			if (file.exists()) {
				file.delete();
			}
			Log.i("main Activity", "Asyn task Cancled");
		}

		/**
		 * Back cancels the current download without interrupting its thread and closes the dialog;
		 * returning true consumes the key so the dialog's default Back handling does not run.
		 */
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			boolean status = false;
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				df.cancel(false);
				pd.dismiss();
				Log.i("main Activity", "true");
				status = true;
			}
			return status;
		}
	}

	/**
	 * Shown when the detail request fails: Try Again runs a new ApiCall with url, while Cancel or
	 * cancelling the dialog finishes the activity, since the screen has nothing to show.
	 */
	private void displayNetworkAlert(String alert) {

		Builder dialog = new Builder(this);
		dialog.setMessage(alert);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		dialog.setNegativeButton("Try Again", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				ApiCall apiCall = new ApiCall();
				apiCall.execute(url);
			}
		});
		dialog.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		dialog.create().show();
	}

	/**
	 * Shows the server's message; OK or cancelling finishes the activity because no project data
	 * was loaded.
	 */
	private void displayErrorAlert(String alert) {

		Builder dialog = new Builder(this);
		dialog.setMessage(alert);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		dialog.create().show();
	}

	/**
	 * Retry alert for a failed favourite request: Try Again resends url in a new
	 * ApiCallAddToFavorite, and Cancel keeps the user on this screen.
	 */
	private void displayFavoriteNetworkAlert(String alert) {

		Builder dialog = new Builder(this);
		dialog.setMessage(alert);
		dialog.setNegativeButton("Try Again", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				ApiCallAddToFavorite apiCallAddToFavorite = new ApiCallAddToFavorite();
				apiCallAddToFavorite.execute(url);
			}
		});
		dialog.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		dialog.create().show();
	}

	/**
	 * Shows the server's favourite message with an OK button that only closes the alert.
	 */
	private void displayFavoriteErrorAlert(String alert) {

		Builder dialog = new Builder(this);
		dialog.setMessage(alert);
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		dialog.create().show();
	}

	/**
	 * Retry alert for a failed brochure download; Try Again stores the new task in df so Back can
	 * still cancel it.
	 */
	private void displayDownloadNetworkAlert(String alert) {

		Builder dialog = new Builder(this);
		dialog.setMessage(alert);
		dialog.setNegativeButton("Try Again", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				df = new DownloadFile();
				df.execute(eBrochureLinkUrl);
			}
		});
		dialog.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		dialog.create().show();
	}

	/**
	 * Displays a warning that GPS and network location are both disabled.
	 */
	public void showLocationWarning() {

		// OK opens maps directions from the last stored user position to the project, and Settings
		// opens the system location settings.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Warning!");
		alert.setMessage("Your GPS and Mobile Network Location both are disabled, please turn them on or tap \"OK\" to let the app use your previously stored location.");

		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {

			}
		});

		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {

				Intent intentDir = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/?saddr=" + iBuildMartSingleton.INSTANCE.getLatitude() + "," + iBuildMartSingleton.INSTANCE.getLongitude() + "&daddr=" + iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getLattitude() + "," + iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getLongitude()));
				startActivity(intentDir);
			}
		});

		alert.setNegativeButton("Settings", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
				dialog.dismiss();
			}
		});

		alert.create().show();
	}

	/**
	 * Shown only while the activity is alive and not finishing; OK finishes it.
	 */
	private void displayAppBlockAlert(String alert) {
		if (weakRef.get() != null && !weakRef.get().isFinishing()) {
			Builder dialog = new Builder(this);
			dialog.setMessage(alert);
			dialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			dialog.create().show();
		}
	}
}
