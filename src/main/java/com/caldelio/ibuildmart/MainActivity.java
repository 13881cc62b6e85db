/*
 * Runs the app's main screen: a navigation drawer whose entries are built from resource arrays and
 * the login state, and a content frame whose fragment displayView swaps by matching the tapped
 * entry's label text. onCreate runs the app-status check at most once a day unless the app is
 * flagged locked, builds the drawer, loads the user's photo and shows a first fragment. When
 * launched with the share extra, it also starts a Facebook or Google+ share whose outcome
 * onActivityResult reports to the singleton. Other classes reach the activity through the static
 * INSTANCE and weakRef to show the block or network alerts, and weakRef stops dialogs from opening
 * on a finishing activity. Edit-mode state is shared among displayView, the options menu and the
 * favorites or comments fragment.
 */
package com.caldelio.ibuildmart;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldelio.ibuildmart.models.ShareTemplate;
import com.caldelio.ibuildmart.share.ShareActivity;
import com.caldelio.ibuildmart.utilities.LogEvent;
import com.caldelio.rudra.R;
import com.caldelio.smartimage.SmartImageView;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.plus.PlusShare;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The LocationClient is built with this activity as its context, connection callback and failure
 * listener, so the Play Services callbacks below arrive here.
 */
public class MainActivity extends ActionBarActivity implements View.OnClickListener, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

	private SmartImageView imgUserImage;
	private TextView tv_brand, txtUserName;
	/**
	 * Set in onCreate and used as the context for the exit prompt in onBackPressed.
	 */
	public static MainActivity INSTANCE;
	/**
	 * Checked before each dialog: a cleared reference or a finishing activity means the dialog is
	 * skipped.
	 */
	public static WeakReference<MainActivity> weakRef;
	private ImageLoader imageLoader;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	/**
	 * mTitle is the title of the fragment on screen, which the action bar shows again when the
	 * drawer closes.
	 */
	private CharSequence mDrawerTitle, mTitle;
	private String userFullName, userPhotoUrl;
	private ActionBarDrawerToggle mDrawerToggle;
	private RelativeLayout mDrawerView;
	private Menu menu;
	/**
	 * Toggled by the edit menu item; most displayView branches reset it to false when a fragment
	 * is chosen.
	 */
	private boolean isInEditMode;
	/**
	 * retrievedLocationRecently is cleared in onCreate and set in onConnected; retrievedAPIPath is
	 * only cleared here.
	 */
	public boolean retrievedLocationRecently, retrievedAPIPath;
	/**
	 * Position passed to displayView; onBackPressed treats 0 as Home and 2 as the comments screen.
	 */
	private int currentPosition;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	/**
	 * Today's date as yyyy/MM/dd, compared with the DATE preference to limit the status check to
	 * once a day.
	 */
	private String dateToCheck;
	String editVisibility, editVisibilityForComments;
	private MyFavoritesFragment myFavoritesFragment;
	private MyCommentsFragment commentsFragment;
	/**
	 * showEdit decides whether onPrepareOptionsMenu shows the edit item; commentsFragmentVisible
	 * routes edit toggles to the comments fragment instead of the favorites one.
	 */
	private boolean showEdit, commentsFragmentVisible;
	/**
	 * Only assigned in the My Comments branch of displayView, where it holds the
	 * MyCommentsFragment that onBackPressed casts at position 2.
	 */
	private Fragment inflatedFragment;
	/**
	 * Set after the block alert's OK; the No button of the exit prompt then reopens
	 * ActivityTransparent.
	 */
	private boolean isfinished;
	private AlertDialog.Builder dialog;
	private LocationClient mLocationClient;
	private LocationManager mLocationManager;
	private Location mLocation;
	private boolean isGPSEnabled = false;		//flag for GPS status
	private boolean isNetworkEnabled = false;	//flag for network status
	private ProgressDialog mPDialog;
	/**
	 * mShareText, mShareLink and mEmailSubject are filled by getShareData from the singleton's
	 * share template.
	 */
	private String mShareText;
	private String mShareLink;
	private String mEmailSubject;
	/**
	 * Created only on the Facebook share path; postToFacebook depends on it existing.
	 */
	private UiLifecycleHelper uiHelper;
	private ArrayList<NavDrawerItem> navDrawerItems;
	private android.content.res.TypedArray navMenuIcons;
	private String[] navMenuTitles;
	private NavDrawerListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature has to be requested before setContentView, so this order is required.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setSupportProgressBarVisibility(true);
		setContentView(R.layout.activity_main);
		INSTANCE = this;
		// Mode 0 is MODE_PRIVATE; the editor is kept and reused below to save the DATE key.
		preferences = getSharedPreferences("RudraPreferences",0);
		editor = preferences.edit();

		// #########################################
		// Check if app is locked
		// #########################################

		SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy/MM/dd");
		Date now = new Date();
		dateToCheck = sdFormat.format(now);
		Boolean islocked = preferences.getBoolean("ISLOCKED", false);

		// The status check runs when DATE was never saved, when it is not today, or when ISLOCKED
		// is true; saving today's date afterwards skips the check on later launches the same day
		// unless the app is locked.
		if(preferences.getString("DATE", null) == null ||
				!preferences.getString("DATE", "").equals(dateToCheck) || 
				islocked) {
			iBuildMartSingleton.INSTANCE.checkAppStatus();
			editor.putString("DATE", dateToCheck);
			editor.commit();
		}

		// Connection is asynchronous and starts in onStart; location is read later in onConnected.
		mLocationClient = new LocationClient(this, this, this);

		// Logs the base64 SHA-1 hash of each signing certificate through LogEvent; both exceptions
		// are caught, so a failure only skips the logging.
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);

			for (Signature signature : info.signatures) {
				MessageDigest md;

				md = MessageDigest.getInstance("SHA");

				md.update(signature.toByteArray());

				LogEvent.log("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
		}

		weakRef = new WeakReference<MainActivity>(MainActivity.this);
		imageLoader = iBuildMartSingleton.INSTANCE.getImageLoader();
		userFullName = iBuildMartSingleton.INSTANCE.getUserFullName();
		userPhotoUrl = iBuildMartSingleton.INSTANCE.getUserPhotoUrl();
		// Both titles start as the activity's label until displayView calls setTitle.
		mTitle = mDrawerTitle = getTitle();

		// load slide menu items
		navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);

		// nav drawer icons from resources
		navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerView = (RelativeLayout) findViewById(R.id.sliding_drawer);
		imgUserImage = (SmartImageView) findViewById(R.id.img_user_image);
		tv_brand = (TextView) findViewById(R.id.tv_brand_name);

		String name = "<html><body><font color=#ffffff>Powered by S</font><font color=#ff0000 >a</font><font color=#ffffff>mplesoft</font></body></html>";
		tv_brand.setText(Html.fromHtml(name));

		// A Facebook photo URL in the singleton sends the picture through
		// FetchFacebookUserProfilePicTask; otherwise Volley loads userPhotoUrl and the bitmap is
		// cropped by getCroppedBitmap before display.
		if (iBuildMartSingleton.FB_USER_PHOTO_URL != null) {
			new FetchFacebookUserProfilePicTask().execute();
		} else {
			imageLoader.get(userPhotoUrl, new ImageLoader.ImageListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
				}

				@Override
				public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
					Bitmap bitmap = response.getBitmap();
					// Volley's ImageLoader can call onResponse with a null bitmap while a load is
					// still in flight, so only a real bitmap is shown.
					if (bitmap != null && imgUserImage != null) {
						imgUserImage.setImageBitmap(iBuildMartSingleton.getCroppedBitmap(bitmap));
					}
				}
			});
		}

		boolean blockApp = iBuildMartSingleton.BLOCK_APP;

		txtUserName = (TextView) findViewById(R.id.txt_user_name);
		txtUserName.setText(userFullName);
		mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
		navDrawerItems = new ArrayList<NavDrawerItem>();

		// adding nav drawer items to array
		// Home
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[0], navMenuIcons.getResourceId(0, -1)));
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[1], navMenuIcons.getResourceId(1, -1)));
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[2], navMenuIcons.getResourceId(2, -1)));
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[3], navMenuIcons.getResourceId(3, -1)));
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[4], navMenuIcons.getResourceId(4, -1)));
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[5], navMenuIcons.getResourceId(5, -1)));
		// Extra item and drawer lock only for app id "1"
		if(getResources().getString(R.string.app_id).equalsIgnoreCase("1")){
			navDrawerItems.add(new NavDrawerItem(navMenuTitles[6], navMenuIcons.getResourceId(6, -1))); 
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
		}
		// Index 6 is skipped unless the app id is "1", so later items move up one position.
		// About is labelled with the app's name, the label SlideMenuClickListener and displayView compare.
		navDrawerItems.add(new NavDrawerItem("About " + iBuildMartSingleton.INSTANCE.getAppInfo().getAppName(), navMenuIcons.getResourceId(7, -1)));
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[8], navMenuIcons.getResourceId(8, -1)));
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[9], navMenuIcons.getResourceId(9, -1)));
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[10], navMenuIcons.getResourceId(10, -1)));
		// Change Password
		if (iBuildMartSingleton.loggedInAsEmail()) {
			navDrawerItems.add(new NavDrawerItem(navMenuTitles[11], navMenuIcons.getResourceId(11, -1)));
		}
		// Sign Out/ Login
		if(iBuildMartSingleton.loggedIn()) {
			navDrawerItems.add(new NavDrawerItem(navMenuTitles[12], navMenuIcons.getResourceId(12, -1)));
		} else {
			navDrawerItems.add(new NavDrawerItem(navMenuTitles[13], navMenuIcons.getResourceId(13, -1)));
		}

		// Recycle the typed array
		navMenuIcons.recycle();

		// The listener reads each row's label text, so behaviour follows labels, not positions.
		mDrawerList.setOnItemClickListener(new SlideMenuClickListener());
		// setting the nav drawer list adapter
		adapter = new NavDrawerListAdapter(getApplicationContext(), navDrawerItems);
		mDrawerList.setAdapter(adapter);


		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// The toggle lets the home icon open and close the drawer. The title switches between the
		// app name and mTitle, and invalidateOptionsMenu makes onPrepareOptionsMenu run again.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.app_name, R.string.app_name) {

			@Override
			public void onDrawerClosed(View view) {
				getSupportActionBar().setTitle(mTitle);
				invalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				getSupportActionBar().setTitle(iBuildMartSingleton.INSTANCE.getAppInfo().getAppName());
				invalidateOptionsMenu();
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		retrievedAPIPath = false; retrievedLocationRecently = false;

		// #########################################
		// Set Fragment
		// #########################################

		if (getIntent().getBooleanExtra("notificationReceived", false)) {
			displayView(5, "Notifications");
		} else if (savedInstanceState == null) {
			displayView(0, "Home");
		}

		// Must run before the share branch, which reads mShareText and mShareLink.
		getShareData();
		if (getIntent().getBooleanExtra("share", false)) {
			// authentication_mode 1 leads to the Facebook share and 2 to Google+; the default 9
			// matches neither, so no share starts.
			if (iBuildMartSingleton.INSTANCE.getAppPrefs().getInt("authentication_mode", 9) == 1) {
				postShareWithFacebook(savedInstanceState);
			} else if (iBuildMartSingleton.INSTANCE.getAppPrefs().getInt("authentication_mode", 9) == 2) {
				Intent shareIntent = new PlusShare.Builder(this)
				.setType("text/plain")
				.setText(mShareText + " " + "\n" + mShareLink)
				.setContentUrl(Uri.parse("https://developers.google.com/+/"))
				.getIntent();

				// Request code 6 is what onActivityResult matches to report a completed Google+
				// share.
				startActivityForResult(shareIntent, 6);
			}
		}
	}

	// Share via Facebook
	private void postShareWithFacebook(Bundle savedInstanceState) {

		// The helper receives a null session callback; its onCreate has to run before
		// postToFacebook tracks the dialog call.
		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);
		Log.i("Blank", "Share via FB");
		postToFacebook();
	}

	private void postToFacebook() {

		// When the Facebook share dialog cannot be presented, nothing is shown and no share is
		// recorded.
		if (FacebookDialog.canPresentShareDialog(getApplicationContext(), 
				FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
			FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this)
			.setLink(mShareLink)
			.setDescription(mShareText)
			.build();
			// Tracking the pending call lets the helper deliver the dialog's result back through
			// the activity.
			uiHelper.trackPendingDialogCall(shareDialog.present());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with the disconnect in onStop; onConnected fires later, once Play Services
		// answers.
		mLocationClient.connect();

		// Each Flurry session opened here with the app's API key is ended in onStop.
		FlurryAgent.onStartSession(this, iBuildMartSingleton.INSTANCE.getAppInfo().getFlurryApiKey());

	}

	@Override
	protected void onStop() {
		mLocationClient.disconnect();

		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Stored so showOverflowMenu can change the group later; the field stays null until the
		// menu is created.
		this.menu = menu;
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Flips edit mode and the item's label between Edit and Done, then pushes the new mode to
		// whichever list fragment is on screen.
		case R.id.edit:
			if(!isInEditMode){
				isInEditMode = true;
				item.setTitle("Done");
			}else{
				isInEditMode = false;
				item.setTitle("Edit");
			}
			if(commentsFragmentVisible){
				commentsFragment.refreshAdapter(isInEditMode);
			}else{
				myFavoritesFragment.refreshAdapter(isInEditMode);
			}
			break;

		default:
			break;
		}

		// The drawer toggle handles the home icon first; other items fall through to the
		// superclass.
		return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// The item with id menu is hidden on every pass. The edit item follows showEdit and is
		// relabelled Done when edit mode is on, because invalidation rebuilds it with its default
		// title.
		menu.findItem(R.id.menu).setVisible(false);
		menu.findItem(R.id.edit).setVisible(showEdit);
		if(showEdit && isInEditMode){
			menu.findItem(R.id.edit).setTitle("Done");
		}
		return super.onPrepareOptionsMenu(menu);

	}

	/**
	 * Diplaying fragment view for selected nav drawer list item
	 * */
	public void displayView(int position, String title) {
		currentPosition = position;
		// update the main content by replacing fragments
		Fragment fragment = null;

		if (title.equals("Home")) {
			// App id "1" gets HomeFragment and other ids get HomeFragment4WhiteLevel.
			if(getResources().getString(R.string.app_id).equals("1")){
				fragment = new HomeFragment();
			}else{
				fragment = new HomeFragment4WhiteLevel();
			}
			showEdit = false;
			isInEditMode = false;
			invalidateOptionsMenu();
		} else if (title.equals("My Favorites")) {
			commentsFragmentVisible = false;
			fragment = new MyFavoritesFragment();
			myFavoritesFragment = (MyFavoritesFragment) fragment;
			// IsEditVisible "Yes" shows the edit item and "No" hides it. Any other value,
			// including the empty default, leaves showEdit and isInEditMode as they were. Only the
			// "Yes" case refreshes the menu.
			editVisibility = preferences.getString("IsEditVisible", "");

			if(editVisibility.equals("No")){
				showEdit = false;
				isInEditMode = false;

			}else if(editVisibility.equals("Yes")){
				showEdit = true;
				isInEditMode = false;
				invalidateOptionsMenu();
			}

		} else if (title.equals("My Comments")) {

			commentsFragmentVisible = true;
			fragment = new MyCommentsFragment();
			commentsFragment = (MyCommentsFragment) fragment;
			inflatedFragment = fragment;
			// Same Yes/No rule as favorites, read from the comments key; only "Yes" refreshes the
			// menu.
			editVisibilityForComments = preferences.getString("IsEditVisibleForComents", "");

			if(editVisibilityForComments.equals("Yes")){
				showEdit = true;
				isInEditMode = false;
				invalidateOptionsMenu();
			}if(editVisibilityForComments.equals("No")){
				showEdit = false;
				isInEditMode = false;
			}

		} else if (title.equals("Recently Viewed")) {
			fragment = new RecentlyViewedListingFragment();
			showEdit = false;
			isInEditMode = false;
			invalidateOptionsMenu();
		} else if (title.equals("Mortgage Calculator")) {
			fragment = new MortgageCalculatorFragment();
			showEdit = false;
			isInEditMode = false;
			invalidateOptionsMenu();
		} else if (title.equals("Notifications")) {
			fragment = new NotificationsFragment();
			showEdit = false;
			isInEditMode = false;
			invalidateOptionsMenu();
		} else if(title.equals("About "+ iBuildMartSingleton.INSTANCE.getAppInfo().getAppName())){
			if(iBuildMartSingleton.INSTANCE.getAppInfo()!= null){
				fragment = new AboutiBuildMartFragment();
			}
			showEdit = false;
			isInEditMode = false;
			invalidateOptionsMenu();
		} 
		else if(title.equals("Send Feedback")){
			fragment = new SendFeedbackFragment();
			showEdit = false;
			isInEditMode = false;
			invalidateOptionsMenu();
		}
		else if(title.equals("Change Password")){
			fragment = new ChangePasswordFragment();
			showEdit = false;
			isInEditMode = false;
			invalidateOptionsMenu();
		}
		else if(title.equals("Tips and Help")){
			fragment = new TipsAndHelpFragment();
			showEdit = false;
			isInEditMode = false;
			invalidateOptionsMenu();
		}
		if (fragment != null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			// The transaction replaces whatever the content frame held; the drawer highlight,
			// title and drawer state change only when a fragment was chosen.
			fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
			// update selected item and title, then close the drawer
			mDrawerList.setItemChecked(position, true);
			mDrawerList.setSelection(position);
			setTitle(title);
			mDrawerLayout.closeDrawer(mDrawerView);
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		// Storing the title lets onDrawerClosed put it back after the drawer showed the app name.
		mTitle = title;
		getSupportActionBar().setTitle(mTitle);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the drawer indicator with the restored open or closed state.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LogEvent.log("Config", "Configuration Changed");
		// Passes the configuration change to the drawer toggle so its indicator matches the new
		// configuration.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		// On Home, back asks for confirmation. Yes finishes LoginActivity, ActivityTransparent and
		// this activity. No reopens ActivityTransparent when the block alert has already set
		// isfinished.
		if(currentPosition == 0) {
			if (weakRef.get() == null || weakRef.get().isFinishing()) return;

			AlertDialog.Builder prompt = new AlertDialog.Builder(INSTANCE);
			prompt.setMessage(("Do you really want to exit from the app ?"));
			prompt.setNegativeButton("No", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (isfinished) {
						startActivity(new Intent(MainActivity.this, ActivityTransparent.class));
					}
				}
			});

			prompt.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if(LoginActivity.INSTANCE != null){
						LoginActivity.INSTANCE.finish();
					}
					if(ActivityTransparent.activity != null){
						ActivityTransparent.activity.finish();
					}
					finish();
				}
			});
			prompt.setCancelable(false);
			prompt.show();
		}

		// Position 2 is taken to be the comments screen: back closes its edit dialog when one is
		// open, and otherwise returns to Home. Any other non-zero position also returns to Home.
		if(currentPosition == 2 && ((MyCommentsFragment) inflatedFragment).isEditDialogVisible()){
			( (MyCommentsFragment) inflatedFragment).hideEditCommentDialog();
		}else if(currentPosition == 2 && !((MyCommentsFragment) inflatedFragment).isEditDialogVisible()){
			displayView(0, "Home");	
		}else if ((currentPosition != 0))
		{
			// go to home
			displayView(0, "Home");
		}

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		switch (id) {
		// The search-by-location view is the only id handled; it opens SearchByLocationActivity.
		case R.id.img_search_by_location:
			Intent intent = new Intent(this, SearchByLocationActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	// To show sign out confirmation
	private void displaySignOutConfirmationAlert(String alert) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(alert);
		dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {	
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Confirming sign-out clears the Facebook photo URL and every app preference, then
				// opens LoginActivity with CLEAR_TOP and flag false. Cancel only dismisses the
				// dialog.
				iBuildMartSingleton.FB_USER_PHOTO_URL = null;
				SharedPreferences.Editor pref = iBuildMartSingleton.INSTANCE.getAppPrefs().edit();
				pref.clear();
				pref.commit();
				Intent loginIntent = new Intent(MainActivity.this,LoginActivity.class);
				loginIntent.putExtra("flag", false);
				loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(loginIntent);
			}
		});

		dialog.create().show();
	}

	/**
	 * Slide menu item click listener
	 * */
	private class SlideMenuClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The label is read from child 1 of the row's RelativeLayout, so the row layout must
			// keep its title TextView at that index.
			TextView tv = ((TextView) ((RelativeLayout)view).getChildAt(1));
			String listItem = tv.getText().toString();
			if(listItem.equals("Home")) {
				// display view for selected nav drawer item
				displayView(position, listItem);
			}
			else if(listItem.equals("My Favorites")) {
				// Guests who tap favorites, comments, recently viewed or feedback get the guest
				// alert instead of the screen.
				if(iBuildMartSingleton.loggedIn()){
					displayView(position, listItem);
				} else {
					if (weakRef.get() == null || weakRef.get().isFinishing()) return;
					iBuildMartSingleton.displayGuestAlert(MainActivity.this);
				}
			}
			else if(listItem.equals("My Comments")) {
				if(iBuildMartSingleton.loggedIn()){
					displayView(position, listItem);
				} else {
					if (weakRef.get() == null || weakRef.get().isFinishing()) return;
					iBuildMartSingleton.displayGuestAlert(MainActivity.this);
				}
			}
			else if(listItem.equals("Recently Viewed")) {
				if(iBuildMartSingleton.loggedIn()){
					displayView(position, listItem);
				} else {
					if (weakRef.get() == null || weakRef.get().isFinishing()) return;
					iBuildMartSingleton.displayGuestAlert(MainActivity.this);
				}
			}
			else if (listItem.equals("Mortgage Calculator")) {
				// display view for selected nav drawer item
				displayView(position, listItem);
			}
			else if (listItem.equals("Notifications")) {
				// display view for selected nav drawer item
				displayView(position, listItem);
			}
			else if (listItem.equals("Tips and Help")) {
				// display view for selected nav drawer item
				displayView(position, listItem);
			}
			else if (listItem.equals("About " + iBuildMartSingleton.INSTANCE.getAppInfo().getAppName())) {
				// display view for selected nav drawer item
				displayView(position, listItem);
			}
			else if (listItem.equals("Send Feedback")) {
				// display view for selected nav drawer item
				if(iBuildMartSingleton.loggedIn()) {
					displayView(position, listItem);
				}
				else {
					if (weakRef.get() == null || weakRef.get().isFinishing()) return;
					iBuildMartSingleton.displayGuestAlert(MainActivity.this);
				}
			}
			else if (listItem.equals("Rate this App")) {
				// open the store page
				Intent rate = new Intent(Intent.ACTION_VIEW);
				// Opens the store page with ACTION_VIEW and closes the drawer before leaving.
				rate.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.caldelio.rudra"));
				mDrawerLayout.closeDrawer(mDrawerView);
				startActivity(rate);
			}
			else if (listItem.equals("Tell your Friends")) {
				// The singleton flags and the sharing_app extra both mark this as an app share
				// rather than a project share for ShareActivity.
				iBuildMartSingleton.sharingApp = true;
				iBuildMartSingleton.sharingProject = false;
				Intent shareIntent=new Intent(MainActivity.this, ShareActivity.class);
				shareIntent.putExtra("sharing_app", true);
				startActivity(shareIntent);
				overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
				mDrawerLayout.closeDrawer(mDrawerView);
			}
			else if (listItem.equals("Change Password")) {
				// display view for selected nav drawer item
				displayView(position, listItem);
			}
			else if(listItem.equals("Login/Register")){
				// Starts login and finishes this activity, so the drawer is rebuilt when
				// MainActivity is created again.
				if(!iBuildMartSingleton.loggedIn()){
					Intent loginIntent = new Intent(MainActivity.this,LoginActivity.class);
					loginIntent.putExtra("flag", false);
					loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(loginIntent);
					finish();
				}
			}
			else if(listItem.equals("Sign Out")) {
				// Shows the sign-out confirmation and closes the drawer; the actual sign-out
				// happens in the dialog's OK handler.
				if (weakRef.get() == null || weakRef.get().isFinishing()) return;
				// display signout confirmation dialog
				String alert = "Do you really want to Sign Out?";
				displaySignOutConfirmationAlert(alert);
				mDrawerLayout.closeDrawer(mDrawerView);
			}
		}
	}


	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
	}

	@Override
	public void onConnected(Bundle arg0) {
		// Set before the provider checks, so it becomes true even when no location is obtained.
		retrievedLocationRecently = true;
		try {
			mLocationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
			isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			// The last location is read only when GPS or the network provider is enabled; a null
			// location leaves the singleton's coordinates unchanged.
			if (isGPSEnabled || isNetworkEnabled)
			{
				mLocation = mLocationClient.getLastLocation();

				if(mLocation != null){
					iBuildMartSingleton.INSTANCE.setLatitude(mLocation.getLatitude());
					iBuildMartSingleton.INSTANCE.setLongitude(mLocation.getLongitude());
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDisconnected() {
	}

	/**
	 * The block alert cannot be cancelled; OK opens ActivityTransparent and sets isfinished, which
	 * the exit prompt's No button checks.
	 */
	public void displayAppBlockAlert(String alert) {
		if (weakRef.get() == null || weakRef.get().isFinishing()) return;

		dialog  = new AlertDialog.Builder(this);
		dialog.setMessage(alert);
		dialog.setNeutralButton("OK", 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				startActivity(new Intent(MainActivity.this, ActivityTransparent.class));
				isfinished = true;
			}
		});
		dialog.setCancelable(false);
		dialog.create().show();
	}

	/**
	 * Network alert with Try Again and Cancel buttons; both handlers return without further
	 * action, so the dialog simply closes.
	 */
	public void displayNetworkAlert(String alert) {
		if (weakRef.get() == null || weakRef.get().isFinishing()) return;
		AlertDialog.Builder  builder  = new AlertDialog.Builder(this);
		builder.setMessage(alert); 
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		builder.setNegativeButton("Try Again",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				return;
			}
		});
		builder.setPositiveButton("Cancel",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		builder.create().show();
	}

	private void getShareData() {

		ShareTemplate shareTemplate = iBuildMartSingleton.INSTANCE.getShareTemplate();
		String appName = iBuildMartSingleton.INSTANCE.getAppInfo().getAppName();
		// Takes the segment after the first '!', so "Try it!abc" gives "abc"; a link with no '!'
		// makes index 1 throw.
		mShareLink= shareTemplate.shareApp.smsTextLink.split("!")[1];
		mEmailSubject = shareTemplate.shareApp.emailSubject;
		mShareText = shareTemplate.shareApp.genericText;
		// replaceAll takes a regex, so the braces are escaped; every {app_name} token becomes the
		// app's name.
		mEmailSubject = mEmailSubject.replaceAll("\\{app_name\\}", appName);
		mShareText = mShareText.replaceAll("\\{app_name\\}", appName);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A Facebook "post" gesture is checked first, whatever the request code, and reports share
		// type 1. A result for request 6 with RESULT_OK reports type 6.
		if (data != null && "post".equals(FacebookDialog.getNativeDialogCompletionGesture(data.getExtras()))) {
			iBuildMartSingleton.INSTANCE.makeAPICallToAddTellAFriend(1);//facebook
			Log.i("MainActivity","facebook login done");
		} else if (requestCode == 6 && resultCode == RESULT_OK) {
			iBuildMartSingleton.INSTANCE.makeAPICallToAddTellAFriend(6);//Google plus
			Log.i("MainActivity", "google login done");
		} 
	}
	
	/**
	 * A dialog with only an OK button and no message; SharePost shows it when its task returns
	 * null.
	 */
	public void displayAlert() { 
    	(new AlertDialog.Builder(this))
    	.setCancelable(true)
    	.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int whichButton) {
    	        dialog.cancel();
    	    }
    	})
    	.show();
	}

	/**
	 * Show or hide the menu items
	 * @param showMenu
	 */
	public void showOverflowMenu(boolean showMenu){
		// Calls made before onCreateOptionsMenu find menu null and do nothing.
		if(menu != null){
			menu.setGroupVisible(R.id.main_menu_group, showMenu);
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	    boolean ret = false;

	    // Focus is captured before dispatch, so the keyboard check depends on the field that was
	    // focused when the touch began.
	    View view = getCurrentFocus();

	    ret = super.dispatchTouchEvent(ev);

	    if (view instanceof EditText) {
	        // Focus is read again after dispatch, because the touch may have moved it.
	        View w = getCurrentFocus();

	        int scrcoords[] = new int[2];
	        w.getLocationOnScreen(scrcoords);
	        // Converts the raw screen coordinate into the parent's space, where getLeft and
	        // getRight apply. For example, a field at screen x 100 with left 20 and a touch at raw
	        // x 90 gives x = 10, which is below 20, so the touch is outside the field.
	        float x = ev.getRawX() + w.getLeft() - scrcoords[0];
	        float y = ev.getRawY() + w.getTop() - scrcoords[1];

	        // hide the keyboard when the touch ends outside the focused field
	        if (ev.getAction() == MotionEvent.ACTION_UP && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom()) ) { 
	            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	            imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
	        }
	    }


	    return ret;
	}

	/**
	 * Makes two requests. The GET of FB_USER_PHOTO_URL returns JSON whose data.url holds the
	 * picture location, and that URL is then downloaded and decoded. Any failure returns null,
	 * which leaves the current picture unchanged.
	 */
	private class FetchFacebookUserProfilePicTask extends AsyncTask<String, Void, Bitmap> {
		
		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap = null;
			HttpURLConnection conn = null;
			try {
				if (iBuildMartSingleton.FB_USER_PHOTO_URL != null) {
					HttpClient client = new DefaultHttpClient();
					HttpGet get = new HttpGet(iBuildMartSingleton.FB_USER_PHOTO_URL);
					HttpResponse response = client.execute(get);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						HttpEntity entity = response.getEntity();
						String data = EntityUtils.toString(entity);
						String ACTUAL_PHOTO_URL = new JSONObject(data).getJSONObject("data").getString("url");
						conn= (HttpURLConnection) new URL(ACTUAL_PHOTO_URL).openConnection();  
						conn.connect();  
						InputStream input = conn.getInputStream();  
						bitmap=BitmapFactory.decodeStream(input);
					}
				}
			} catch (Exception e) {

				e.printStackTrace();
			} finally {
				// The connection is closed in finally, so it is released on both success and
				// failure.
				if (conn != null)
					conn.disconnect();
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {   	    
			super.onPostExecute(result);
			if (result != null) {
				// Caches the picture in the singleton as FB_USER_PHOTO and shows it uncropped,
				// unlike the Volley path.
				iBuildMartSingleton.FB_USER_PHOTO = result;
				imgUserImage.setImageBitmap(result);
			}
		}


	}
	/******************************************AsyncTask******************************************/
	private class SharePost extends AsyncTask<String, Void, Boolean> {

		private JSONObject jsono;
		String message;
		String result_type;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// mPDialog is an activity field, so onPostExecute dismisses the dialog created here.
			mPDialog = new ProgressDialog(MainActivity.this);
			mPDialog.setMessage("Please wait...");
			mPDialog.setCancelable(false);
			mPDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... urls) {
			try {
				Log.i("Login", urls[0]);
				HttpGet httppost = new HttpGet(urls[0]);		
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient.execute(httppost);

				int status = response.getStatusLine().getStatusCode();

				if (status == 200) {
					HttpEntity entity = response.getEntity();
					String data = EntityUtils.toString(entity);

					jsono = new JSONObject(data);

					Log.e("jsono", String.valueOf(jsono));

					if (jsono.getString("res_type").equalsIgnoreCase("Data") ) {
						result_type = "Data";
						return true;

					} else if (jsono.getString("res_type").equalsIgnoreCase("MsgShow") ) {
						result_type = "MsgShow";
						message = jsono.getString("msg");
						return false;

					} else if (jsono.getString("res_type").equalsIgnoreCase("MsgStickyNote") ) {
						result_type = "MsgStickyNote";
						message = jsono.getString("msg");
						return false;

					} else if (jsono.getString("res_type").equalsIgnoreCase("Blocked") ) {
						// Blocked sets message but not result_type.
						message = jsono.getString("msg");
						Log.i("Login.java", "Blocked:" + message);
						return false;

					} else if (jsono.getString("res_type").equalsIgnoreCase("MsgHidden")) {
						result_type = "MsgHidden";
						return false;

					} else if (jsono.getString("res_type").equalsIgnoreCase("Warning") ) {
						result_type = "Warning";
						return false;

					} else if (jsono.getString("res_type").equalsIgnoreCase("Error") ) {
						result_type = "Error";
						return false;

					} 
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached on a non-200 status, an unrecognised res_type or an exception.
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			mPDialog.dismiss();
			// null shows the plain OK dialog. false shows message only when one was read: MsgShow,
			// MsgStickyNote and Blocked set it, while MsgHidden, Warning and Error show nothing.
			if (result == null) {
				displayAlert();
			} else if (result == false) {
				if (message != null) {
					// The builder is wrapped in the platform dialog theme before showing the
					// non-cancelable message box.
					ContextThemeWrapper ctw = new ContextThemeWrapper( MainActivity.this, android.R.style.Theme_Dialog);
					AlertDialog.Builder alertBox = new AlertDialog.Builder(ctw);
					alertBox.setMessage(message);
					alertBox.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					}).show();
				}

			}
		}
	}
}
