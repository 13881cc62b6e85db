/*
 * Shows one tab of a project's detail screen, choosing the content from the screen type in the
 * fragment arguments and filling it from the project details held by iBuildMartSingleton.
 * newInstance stores the index and type, onCreate reads them back, and onCreateView inflates a
 * shared layout and calls one display method, which inflates the matching ViewStub. Image tabs
 * derive a cache file name from the image URL and show the stored copy if StorageOperations has
 * it; otherwise ImageDownloadTask downloads it, saves it and then shows it. The reviews tab sends
 * comments, ratings and like choices as GET requests through AsyncTasks and loads the review list
 * page by page as the user scrolls, with each task writing back into this fragment's fields on the
 * UI thread.
 */
package com.caldelio.ibuildmart;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldelio.ibuildmart.models.Reviewer;
import com.caldelio.ibuildmart.utilities.LogEvent;
import com.caldelio.ibuildmart.utilities.StorageOperations;
import com.caldelio.rudra.R;
import com.caldelio.smartimage.SmartImageView;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one tab. The view fields below are bound only by the display method for that
 * tab, so fields belonging to other tab types stay null in this instance.
 */
public class ScreenFragment extends Fragment {

	private View view;
	private String TAG = "ScreenFragment.java";
	/**
	 * Restored in onCreate from the name that newInstance stored, so it must match a
	 * ProjectActivity.ScreenType constant or valueOf throws.
	 */
	private ProjectActivity.ScreenType screenType;
	/**
	 * Absolute tab position. The image tabs subtract their group's ProjectActivity start index
	 * from it to get a position in the matching project list.
	 */
	private int screenIndex;
	/**
	 * Set when a comment post starts and cleared whenever any ApiCall finishes, so Post taps are
	 * ignored while a request is in flight.
	 */
	private boolean isButtonClicked = false;
	/**
	 * The last request URL built by any of the request builders. The Try Again button in
	 * displayNetworkAlert reruns ApiCall with whatever this holds when it is tapped.
	 */
	private String url;
	/**
	 * Alert text used after ApiCall. It is reset to the low connection string before each request
	 * and replaced by the server's msg on a MsgShow reply.
	 */
	private String message;
	/**
	 * Filled from a MsgStickyNote reply, together with msgDesc, and shown by showPlaceHolder.
	 */
	public String msgTitle;
	public String msgDesc;
	/**
	 * A new dialog is created for each ApiCall and dismissed when that call finishes.
	 */
	ProgressDialog pd;

	private EditText etComment;
	/**
	 * Page number of the reviews request, starting at 1. ApiCall overwrites it with 200 when a
	 * sticky note answers page 1 and with 100 when one answers a later page, so onPostExecute can
	 * tell these cases apart.
	 */
	int page_no_count = 1;
	/**
	 * The server's next_page text. The scroll listener asks for another page only when it equals
	 * "True", ignoring case.
	 */
	private String nextPage;
	/**
	 * Backing list handed to the adapter. It is created for page 1 and appended to afterwards, and
	 * a posted comment is inserted at position 0.
	 */
	private ArrayList<Reviewer> reviewerList;
	ReviewsListAdapter adapter;
	protected boolean loadingMore = false;
	private String proj_id;

	private ImageViewTouch imgPhoto;
	private TextView txtImageDesciption;
	/**
	 * North direction of the layout plan, as text. The literal "null" means no compass; any other
	 * value is parsed as degrees for the compass overlay.
	 */
	private String rotationDegreesString;

	private ImageView imgChangeAngle;
	/**
	 * True while the rotated landscapeBitmap is on screen; the change-angle button flips it.
	 */
	private boolean angleChanged = false;
	/**
	 * True when the shown bitmap is wider than it is tall. Only then is a rotated copy built and
	 * the change-angle button shown.
	 */
	private boolean allowChangeAngle = false;

	private ImageView imgCardinalDirectionButton;
	private ImageView imgCardinalDirection;
	/**
	 * Tracks whether the compass overlay is showing. On a cache miss it also tells
	 * ImageDownloadTask to show and rotate the compass once the image arrives.
	 */
	private boolean cardinalDirectionVisible = false;

	private ImageView imgShortNote;
	private RelativeLayout rlShortNote;
	private TextView txtShortNote;
	/**
	 * Tracks whether the floor plan's note panel is open; the note icon and a tap on the panel
	 * both change it.
	 */
	private boolean shortNoteVisible = false;

	//Rating View
	private float rating;
	/**
	 * Shows the user's own rating as a number, or "Not yet Rated" when the rating is 0.
	 */
	private TextView txtYourRating;
	/**
	 * Ten half-star images. Star j (counting from 0) is tagged j + 1 and the rating is tag / 2, so
	 * ratings run from 0.5 to 5 in halves.
	 */
	private ImageView[] imgStars;

	/**
	 * 1 for like and -1 for dislike; any other value shows neither icon as selected. The value is
	 * sent to the server unchanged.
	 */
	private int likeFlag;
	//Like , Dislike
	private ImageView imgLike;
	private ImageView imgDislike;

	/**
	 * Trimmed text of the last posted comment, kept so onPostExecute can add it to the list once
	 * the server accepts it.
	 */
	String comment;
	/**
	 * True between a Post tap and the reply. It tells ApiCall.onPostExecute that a MsgNoDisplay
	 * reply answers a comment post and not a page load.
	 */
	boolean postingStatus;
	/**
	 * portraitbitmap is the image as decoded from storage; landscapeBitmap is the same image
	 * turned 90 degrees, built only when the image is wider than tall.
	 */
	private Bitmap landscapeBitmap = null, portraitbitmap = null;
	/**
	 * Spinner of the reviews list, hidden when any ApiCall finishes.
	 */
	private ProgressBar progressBar;
	ProgressBar photosProgressBar;
	ProgressBar aboutProgressBar;
	/**
	 * Static, so it holds the rate-it panel of whichever reviews tab ran displayReviews last.
	 */
	public static RelativeLayout rlDialogRateIt;

	RelativeLayout rl_sticky;
	TextView tv_sticky;
	private ListView reviewsListView;

	/**
	 * Puts the index and the type's name into the arguments, where onCreate reads them back; the
	 * framework keeps the arguments when it recreates the fragment.
	 */
	public static ScreenFragment newInstance(int screenIndex,
											 ProjectActivity.ScreenType screenType) {
		ScreenFragment f = new ScreenFragment();

		Bundle args = new Bundle();
		args.putInt("ScreenIndex", screenIndex);
		args.putString("screenType", screenType.toString());

		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		screenIndex = getArguments().getInt("ScreenIndex");

		String screenTypeName = getArguments().getString("screenType");
		// valueOf throws IllegalArgumentException for a name that is not a ScreenType constant.
		screenType = ProjectActivity.ScreenType.valueOf(screenTypeName);

		// No comment post is pending when the fragment starts.
		postingStatus = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Every tab type shares this layout, and each display method inflates only its own
		// ViewStub inside it. showPlaceHolder later looks up views from this same root.
		view = inflater.inflate(R.layout.fragment_project_screens, container,
				false);

		// A screen type with no case here returns the layout with none of its stubs inflated.
		switch (screenType) {
		case ABOUT:
			displayAbout(view);
			break;
		case HIGHLIGHTS:
			displayHighlights(view);
			break;
		case SPECIFICATIONS:
			displaySpecifications(view);
			break;
			case LAYOUT_PLAN:
			displayLayoutPlan(view);
			break;
			case FLOOR_PLAN:
			displayFloorPlan(view);
			break;
			case PHOTOS:
			displayPhotos(view);
			break;
			case DEVELOPMENT:
			displayDevelopment(view);
			break;
			case REVIEWS:
			displayReviews(view);
			break;
			case PRICE_LIST:
			displayPriceList(view);
			break;
		default:
			break;
		}

		return view;
	}

	// Drops the query part so the user token doesn't reach the log
	private static String withoutQuery(String link) {
		if (link == null)
			return null;
		// For example, "a/b?t=1" gives "a/b", and a link with no "?" is returned unchanged.
		int queryStart = link.indexOf('?');
		return queryStart < 0 ? link : link.substring(0, queryStart);
	}

	/**
	 * Builds the like request from the token, the signed-in user, the project id and the current
	 * likeFlag, stores it in url, and sends it with ApiCallUpdateUserLike. The click handler has
	 * already changed the icons, and the task restores them if the request fails.
	 */
	private void updateLikeAtServer(){
		url = iBuildMartSingleton.INSTANCE.getDomain()
				+ iBuildMartSingleton.ENDPOINT_SAVE_USER_LIKE
				+ iBuildMartSingleton.PARAM_TOKEN
				+ iBuildMartSingleton.INSTANCE.getEncodedEncrptedUserToken()
				+ iBuildMartSingleton.PARAM_SEPARATOR
				+ iBuildMartSingleton.PARAM_USER_ID
				+ iBuildMartSingleton.INSTANCE.getSignedInUserId()
				+ iBuildMartSingleton.PARAM_SEPARATOR
				+ iBuildMartSingleton.PARAM_PROJ_ID
				+ iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getProjectId()
				+ iBuildMartSingleton.PARAM_SEPARATOR
				+ iBuildMartSingleton.PARAM_LIKE_FLAG
				+ likeFlag;

		new ApiCallUpdateUserLike().execute(url);
	}

	/**
	 * Same request pattern as updateLikeAtServer. The rating is appended as a float, so 3.5 is
	 * sent as "3.5" and a cleared rating as "0.0".
	 */
	private void updateRatingAtServer() {
		url = iBuildMartSingleton.INSTANCE.getDomain()
				+ iBuildMartSingleton.ENDPOINT_SAVE_USER_RATING
				+ iBuildMartSingleton.PARAM_TOKEN
				+ iBuildMartSingleton.INSTANCE.getEncodedEncrptedUserToken()
				+ iBuildMartSingleton.PARAM_SEPARATOR
				+ iBuildMartSingleton.PARAM_USER_ID
				+ iBuildMartSingleton.INSTANCE.getSignedInUserId()
				+ iBuildMartSingleton.PARAM_SEPARATOR
				+ iBuildMartSingleton.PARAM_PROJ_ID
				+ iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getProjectId()
				+ iBuildMartSingleton.PARAM_SEPARATOR
				+ iBuildMartSingleton.PARAM_USER_RATING
				+ rating;

		new ApiCallUpdateUserRating().execute(url);
	}

	/**
	 * Sends the like request in the background. The result is true only for a MsgHidden reply; any
	 * other reply, an unreadable body or a network error gives null.
	 */
	private class ApiCallUpdateUserLike extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {

			InputStream input = null;

			LogEvent.log(TAG, "URL: " + withoutQuery(params[0]));

			JSONObject jObj;
			try {
				URL url = new URL(params[0]);
				URLConnection connection = url.openConnection();

				connection
						.setConnectTimeout(30000);
				// Both the connect wait and the read wait are capped at 30 seconds. A timeout
				// surfaces as an IOException and so as a null result.
				connection.setReadTimeout(30000);
				connection.setDoInput(true);

				// Connect to the network
				input = new BufferedInputStream(connection.getInputStream());

				// Get response from server
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						input), 8);
				// Lines are joined without their line breaks, which does not change the JSON,
				// because a break between tokens is only whitespace.
				StringBuilder strBuilder = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null) {
					strBuilder.append(line);
				}

				String json = strBuilder.toString();
				jObj = new JSONObject(json);

				// getString throws JSONException when res_type is missing; the catch below turns
				// that into null, the same result as an empty value.
				String resType = jObj.getString("res_type");
				if (resType == null || resType.isEmpty()) {
					return null;
				}

				if (resType.equalsIgnoreCase("MsgHidden")) {
					LogEvent.log(TAG, "MsgHidden:" + jObj.getString("msg"));
					return true;
				} else if (resType.equalsIgnoreCase("Warning")) {
					LogEvent.log(TAG, "Warning:" + jObj.getString("msg"));
					return null;
				} else if (resType.equalsIgnoreCase("Error")) {
					LogEvent.log(TAG, "Error:" + jObj.getString("msg"));
					return null;
				}

				// Any res_type not listed above counts as a failure.
				return null;
			} catch (JSONException e) {
				return null;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				// close connection
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// On failure the choice is rolled back to the flag last confirmed, read from the
			// shared project details, and both icons are redrawn to match it.
			if (result == null) {
				likeFlag = iBuildMartSingleton.INSTANCE.getProjectDetailInfo()
						.getUserLikeFlag();
				if (likeFlag == -1) {
					imgDislike.setImageResource(R.drawable.dislike_icon_selected);
					imgLike.setImageResource(R.drawable.like_icon_unselected);
				} else if (likeFlag == 1) {
					imgLike.setImageResource(R.drawable.like_icon_selected);
					imgDislike.setImageResource(R.drawable.dislike_icon_unselected);
				} else {
					imgLike.setImageResource(R.drawable.like_icon_unselected);
					imgDislike.setImageResource(R.drawable.dislike_icon_unselected);
				}
			}else{
				// On success the new flag is saved in the shared project details, so later
				// rollbacks return to it.
				iBuildMartSingleton.INSTANCE.getProjectDetailInfo().setUserLikeFlag(likeFlag);
			}
		}
	}

	/**
	 * Same request flow as ApiCallUpdateUserLike, except that a MsgShow reply is also recognised
	 * and gives false, which onPostExecute handles the same way as true.
	 */
	private class ApiCallUpdateUserRating extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {

			InputStream input = null;

			LogEvent.log(TAG, "URL: " + withoutQuery(params[0]));

			JSONObject jObj;
			try {
				URL url = new URL(params[0]);
				URLConnection connection = url.openConnection();

				connection
						.setConnectTimeout(30000);
				connection.setReadTimeout(30000);
				connection.setDoInput(true);

				// Connect to the network
				input = new BufferedInputStream(connection.getInputStream());

				// Get response from server
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						input), 8);
				StringBuilder strBuilder = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null) {
					strBuilder.append(line);
				}

				String json = strBuilder.toString();
				jObj = new JSONObject(json);

				String resType = jObj.getString("res_type");
				if (resType == null || resType.isEmpty()) {
					return null;
				}

				if (resType.equalsIgnoreCase("MsgHidden")) {
					LogEvent.log(TAG, "MsgHidden:" + jObj.getString("msg"));
					return true;
				} else if (resType.equalsIgnoreCase("Warning")) {
					LogEvent.log(TAG, "Warning:" + jObj.getString("msg"));
					return null;
				} else if (resType.equalsIgnoreCase("Error")) {
					LogEvent.log(TAG, "Error:" + jObj.getString("msg"));
					return null;
				}else if(resType.equalsIgnoreCase("MsgShow")){
					LogEvent.log(TAG, "MsgShow:" + jObj.getString("msg"));
					return false;
				}

				return null;
			} catch (JSONException e) {
				return null;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				// close connection
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result == null) {
				// On failure the displayed rating goes back to the stored one and the text and
				// stars are redrawn from it.
				rating = iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getUserRating();

				String rateString = "";
				if(rating == 0)
					rateString = "Not yet Rated";
				else rateString = String.valueOf(rating);

				txtYourRating.setText(rateString);

				for(int j = 0 ; j < 10 ;j++){
					// Star j is filled while j < rating * 2. A stored rating of 3.5 fills stars 0
					// to 6, which is seven half stars.
					if(j < rating * 2){
						imgStars[j].setImageResource(R.drawable.rating_star_filled);
					}else{
						imgStars[j].setImageResource(R.drawable.rating_star_empty);
					}
				}
			}else{
				// A true or false result stores the new rating in the shared project details.
				iBuildMartSingleton.INSTANCE.getProjectDetailInfo().setUserRating(rating);
			}
		}
	}

	/**
	 * Runs one reviews request, either a page of reviews or a comment post, behind a modal
	 * progress dialog. doInBackground returns true with the page's reviews in pageReviewers; false
	 * for a MsgShow, MsgNoDisplay or MsgStickyNote reply; and null for a warning, an error, an
	 * unreadable body or a network failure. onPostExecute chooses the screen update from that
	 * result together with postingStatus, msg_type and page_no_count.
	 */
	private class ApiCall extends AsyncTask<String, Void, Boolean> {
		/**
		 * Set only by a MsgNoDisplay reply. It separates an accepted post from other message
		 * replies.
		 */
		String msg_type = "";
		// The page's reviews, added to reviewerList on the UI thread, where the adapter reads it.
		ArrayList<Reviewer> pageReviewers = new ArrayList<Reviewer>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The dialog cannot be cancelled, so the user waits for the reply; onPostExecute
			// dismisses it.
			pd = new ProgressDialog(getActivity());
			pd.setMessage(getResources().getString(R.string.text_api_progress));
			pd.setCancelable(false);
			pd.show();

			// Default alert text for a failed request, replaced when a MsgShow reply carries its
			// own msg.
			message = getString(R.string.low_connection_msg);
		}

		@Override
		protected Boolean doInBackground(String... params) {

			InputStream input = null;

			LogEvent.log(TAG, "URL: " + withoutQuery(params[0]));

			JSONObject jObj;
			try {
				URL url = new URL(params[0]);
				URLConnection connection = url.openConnection();

				connection
						.setConnectTimeout(30000);
				connection.setReadTimeout(30000);
				connection.setDoInput(true);

				// Connect to the network
				input = new BufferedInputStream(connection.getInputStream());

				// Get response from server
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						input), 8);
				StringBuilder strBuilder = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null) {
					strBuilder.append(line);
				}

				String json = strBuilder.toString();
				jObj = new JSONObject(json);

				String resType = jObj.getString("res_type");
				if (resType == null || resType.isEmpty()) {
					return null;
				}

				// Message replies end the request before any review data is read, so none of them
				// change reviewerList.
				if (resType.equalsIgnoreCase("MsgShow")) {
					message = jObj.getString("msg");
					LogEvent.log(TAG, "MsgShow:" + message);
					return false;
				} else if (resType.equalsIgnoreCase("MsgNoDisplay")){
					msg_type = "MsgNoDisplay";
					LogEvent.log(TAG, "MsgNoDisplay:" + jObj.getString("msg"));
					return false;
				}else if (resType.equalsIgnoreCase("MsgStickyNote")) {
					msgTitle = jObj.getString("msg_title");
					msgDesc = jObj.getString("msg_desc");
					LogEvent.log(TAG, "MsgStickyNote:" + message);
					/**
					 * 100 marks a sticky note received for a later page,
					 * 200 marks a sticky note received for the first page.
					 */
					
					if(page_no_count != 1){
						page_no_count = 100;
					}
					else if(page_no_count == 1){
						page_no_count = 200;
					}
					// Returning false makes onPostExecute show the placeholder when the note
					// answered page 1 (200) and stay silent when it answered a later page (100).
					return false;
				} else if (resType.equalsIgnoreCase("Warning")) {
					LogEvent.log(TAG, "Warning:" + jObj.getString("msg"));
					return null;
				} else if (resType.equalsIgnoreCase("Error")) {
					LogEvent.log(TAG, "Error:" + jObj.getString("msg"));
					return null;
				}

				LogEvent.log(TAG, "Data Parsing..");

				// project_review, next_page and proj_id must all be present. A missing key throws
				// JSONException, the request ends as null, and the network alert is shown.
				JSONArray arr = jObj.getJSONArray("project_review");
				nextPage = jObj.getString("next_page");
				proj_id = jObj.getString("proj_id");
				
				LogEvent.log(TAG, "nextPage: " + nextPage);
				
				// Only the first page starts a new list. Later pages are appended in onPostExecute to
				// the list the adapter already holds, so the adapter never needs to be replaced.
				if(page_no_count == 1){
					reviewerList = new ArrayList<Reviewer>();
				}
				

				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj = arr.getJSONObject(i);

					// Every entry needs all five keys; one missing key fails the whole page with a
					// JSONException.
					pageReviewers.add(new Reviewer(obj.getString("user_id"), obj
							.getString("user_name"), obj
							.getString("photo_url"), obj
							.getString("user_comment"), obj
							.getString("commented_on")));
				}

				LogEvent.log(TAG, "Data Successfully Parsed..");
				// pageReviewers now holds this page's rows; they reach reviewerList only in
				// onPostExecute.
				return true;

			} catch (JSONException e) {
				return null;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				// close connection
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// These three steps run for every outcome: the dialog closes, Post is enabled again
			// and the list spinner is hidden before the result is examined.
			pd.dismiss();
			isButtonClicked = false;
			progressBar.setVisibility(View.GONE);

			if (result == null) {
				
				// The alert is skipped when the hosting activity is gone or finishing, so no
				// dialog is built for a closing activity.
				if (ProjectActivity.weakRef.get() == null || ProjectActivity.weakRef.get().isFinishing())
					return;
				displayNetworkAlert(message);
				
				return;
			}

			if (result == false) {

				// The comment box is cleared for every message reply, whether or not the reply
				// answers a post.
				etComment.setText("");

				// A MsgNoDisplay reply while a post is pending counts as an accepted comment. The
				// comment is added at the top of the list with the signed-in user's name and photo
				// and "Just Now", and the list is not reloaded from the server.
				if(postingStatus == true && msg_type.equalsIgnoreCase("MsgNoDisplay")){
					postingStatus = false;

					// The list can still be null here when page 1 ended in a sticky note, because
					// reviewerList is created only for a page that parses.
					if(reviewerList == null)
						reviewerList = new ArrayList<Reviewer>();

					reviewerList
							.add(0,
									new Reviewer(iBuildMartSingleton.INSTANCE.getSignedInUserId(),
											iBuildMartSingleton.INSTANCE.getUserFullName(),
											iBuildMartSingleton.INSTANCE.getUserPhotoUrl(), comment,
											"Just Now"));
					// The adapter wraps reviewerList itself, so notifyDataSetChanged picks up the
					// inserted row.
					if(adapter == null){
						adapter = new ReviewsListAdapter(iBuildMartSingleton.INSTANCE,
								R.layout.cell_review,
								reviewerList);
					}
					adapter.notifyDataSetChanged();

					reviewsListView.setVisibility(View.VISIBLE);
					
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
						      Context.INPUT_METHOD_SERVICE);
					// toggleSoftInput switches the soft keyboard between shown and hidden.
					imm.toggleSoftInput(0,0);

					reviewsListView.setAdapter(adapter);
					// The sticky note placeholder left by an empty first page is hidden now that
					// the list has an entry.
					view.findViewById(R.id.place_holder_layout).setVisibility(View.GONE);

					// Writes "Yes" under IsEditVisibleForComents in the RudraPreferences file;
					// commit writes synchronously.
					SharedPreferences preferences = getActivity().getSharedPreferences("RudraPreferences", 0);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("IsEditVisibleForComents", "Yes");
					editor.commit();

				} else if(page_no_count == 200) {
					// Page 1 was answered with a sticky note, so its title and description are
					// shown in place of the list.
					showPlaceHolder();
				} else {
					// A sticky note for a later page and a MsgNoDisplay reply that does not answer
					// a post end quietly. A MsgShow reply shows its text in an OK alert.
					if (ProjectActivity.weakRef.get() == null || ProjectActivity.weakRef.get().isFinishing() || page_no_count == 100
							|| msg_type.equalsIgnoreCase("MsgNoDisplay"))
						return;
					displayErrorAlert(message);
				}
				return;
			}

			// Reached only for a true result. For page 1 the list was just created in
			// doInBackground; later pages extend the list the adapter already holds.
			reviewerList.addAll(pageReviewers);
			reviewsListView.setVisibility(View.VISIBLE);

			// Page 1 creates the adapter and the scroll listener once. Later pages only refresh
			// the list and release loadingMore.
			if(page_no_count == 1){
				adapter = new ReviewsListAdapter(iBuildMartSingleton.INSTANCE,R.layout.cell_review,reviewerList);
				reviewsListView.setAdapter(adapter);

				reviewsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
										 int visibleItemCount, int totalItemCount) {

						// The last row is visible when first plus count reaches the total. For
						// example, rows 15 to 19 of 20 give 15 + 5 = 20.
						int lastItem = firstVisibleItem + visibleItemCount;
						if(lastItem == totalItemCount){
							// loadingMore is set before the request so repeated scroll events
							// cannot start a second request for the same page. It is cleared
							// when a later page arrives successfully, or when its failure alert is cancelled.
							if(nextPage.equalsIgnoreCase("True") && loadingMore == false){
								loadingMore = true;
								loadNextPageOfReviews();
							}
						}
					}
				});
			}
			else{
				adapter.notifyDataSetChanged();
				loadingMore = false;
			}

		}
	}

	/**
	 * Offers Try Again, which reruns ApiCall on the current url, and Cancel. Leaving the dialog
	 * either way clears the comment box and, if a next page was loading, steps page_no_count back.
	 */
	private void displayNetworkAlert(String alert) {
		if (ProjectActivity.weakRef.get() == null || ProjectActivity.weakRef.get().isFinishing())
			return;

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

		alertDialog.setMessage(alert);

		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				etComment.setText("");
				// A failed next page is asked for again at the next scroll to the end.
				if (loadingMore) {
					loadingMore = false;
					// Undoes the increment made by loadNextPageOfReviews. A failed page 3 sets the
					// counter back to 2, so the next call increments it to 3 again.
					page_no_count--;
				}
			}
		});

		alertDialog.setNegativeButton("Try Again", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Try Again leaves loadingMore set, so a retried next page is released by the
				// success branch of onPostExecute.
				new ApiCall().execute(url);
			}
		});

		// This button is labelled Cancel and repeats the onCancel handling, because a button click
		// dismisses the dialog without calling the cancel listener.
		alertDialog.setPositiveButton("Cancel", new DialogInterface
				.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				etComment.setText("");
				if (loadingMore) {
					loadingMore = false;
					page_no_count--;
				}
			}
		});

		alertDialog.create().show();
	}

	/**
	 * Shows a message with a single OK button that only closes the dialog; nothing is retried.
	 */
	private void displayErrorAlert(String alert) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

		alertDialog.setMessage(alert);

		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

			}
		});

		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		alertDialog.create().show();
	}

	private void hidePhotosProgressBar() {
		// The null check covers tabs that never inflated the photos stub, because
		// ImageDownloadTask calls both hide methods after every download.
		if (photosProgressBar != null)
			photosProgressBar.setVisibility(View.GONE);
	}
	
	private void hideAboutProgressBar() {
		// Null on every tab except About, for the same reason as in hidePhotosProgressBar.
		if (aboutProgressBar != null)
			aboutProgressBar.setVisibility(View.GONE);
	}

	private void displayAbout(View view) {
		// Fills the About tab. The facts and description pages load into transparent web views
		// from the first entry of their lists, and the background picture comes from the cache or
		// a download. Any exception in the block, such as an empty list or a URL the naming steps
		// cannot split, is printed and leaves the tab partly filled.
		try {
		ViewStub stub = (ViewStub) view.findViewById(R.id.stub_about);
		View viewAbout = stub.inflate();

		aboutProgressBar = (ProgressBar)viewAbout.findViewById(R.id.pb_img_about_project);
		ImageView imgAboutProject = (ImageView) viewAbout
				.findViewById(R.id.img_about_project);

		WebView webviewFacts = (WebView) viewAbout
				.findViewById(R.id.webview_facts);
		// A fully transparent background lets the layout behind show through the page.
		webviewFacts.setBackgroundColor(0x00000000);
		
		// get(0) on an empty list throws IndexOutOfBoundsException, which the outer catch absorbs.
		if(iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getFactsList() != null && iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getFactsList().get(0) != null)
		webviewFacts.loadUrl(iBuildMartSingleton.INSTANCE.getProjectDetailInfo()
				.getFactsList().get(0));
		webviewFacts.getSettings().setTextZoom(iBuildMartSingleton.TEXT_ZOOM);

		WebView webviewDescription = (WebView) viewAbout
				.findViewById(R.id.webview_description);
		webviewDescription.setBackgroundColor(0x00000000);
		
		if(iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getDescriptionList() != null && iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getDescriptionList().get(0) != null)
		webviewDescription.loadUrl(iBuildMartSingleton.INSTANCE
				.getProjectDetailInfo().getDescriptionList().get(0));
		webviewDescription.getSettings().setTextZoom(iBuildMartSingleton.TEXT_ZOOM);

		// Without a background URL the picture is left out and the rest of the tab is still
		// filled.
		if(iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getAboutBackgroundList() != null && iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getAboutBackgroundList().size() != 0) {
		
		String backgroundUrl = iBuildMartSingleton.INSTANCE.getProjectDetailInfo()
				.getAboutBackgroundList().get(0);

		// The cache file name is built from the last two path segments and the query, which serves
		// as a version. For example, ".../abc/plan.jpg?3" becomes "abc_plan_v3.jpg". The last
		// segment must contain "?" and a "."; otherwise substring or nameParts[1] throws.
		String urlParts[] = backgroundUrl.split("/");
		String imageNameWithVersion = urlParts[urlParts.length - 1];
		int index = imageNameWithVersion.lastIndexOf("?");
		String version = "_v" + imageNameWithVersion.substring(index + 1, imageNameWithVersion.length());
		String nameWithoutVersion = imageNameWithVersion.substring(0, index);
		String[] nameParts = nameWithoutVersion.split("\\.");

		String IMAGENAME = urlParts[urlParts.length - 2] + "_" + nameParts[0] + version + "." + nameParts[1];
		// The project id and the subDir "About" are passed with the file name to
		// StorageOperations, for both the lookup and the save.
		String dir = iBuildMartSingleton.INSTANCE.getProjectDetailInfo()
				.getProjectId();
		String subDir = "About";

		// On a cache hit the stored file is decoded with the screen size passed in and shown at
		// once. On a miss the image is downloaded, saved and then shown by ImageDownloadTask.
		if (StorageOperations.isProjectImageAvailable(
				iBuildMartSingleton.INSTANCE, dir, subDir, IMAGENAME)) {

			aboutProgressBar.setVisibility(View.GONE);
			Bitmap bitmap = StorageOperations.getBitmapFromProjectImages(
					iBuildMartSingleton.INSTANCE, dir, subDir, IMAGENAME,
					iBuildMartSingleton.SCREEN_WIDTH,
					iBuildMartSingleton.SCREEN_HEIGHT);
			imgAboutProject.setImageBitmap(bitmap);

		} else {
			new ImageDownloadTask(dir, subDir, IMAGENAME, imgAboutProject)
					.execute(iBuildMartSingleton.INSTANCE.getProjectDetailInfo()
							.getAboutBackgroundList().get(0));
		}
		}

		

		// Looked up from the root view passed in, not from the inflated About stub.
		TextView txtAboutLabel = (TextView) view
				.findViewById(R.id.txt_description);
		if(iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getProjectName() != null)
			txtAboutLabel.setText("About "
				+ iBuildMartSingleton.INSTANCE.getProjectDetailInfo()
						.getProjectName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shares one stub and web view id with displaySpecifications; only the source list differs.
	 * Only the first URL is loaded, and a null list leaves the page empty.
	 */
	private void displayHighlights(View view) {
		ViewStub stub = (ViewStub) view
				.findViewById(R.id.stub_highlights_specifications);
		View viewHighlights = stub.inflate();

		WebView webView = (WebView) viewHighlights
				.findViewById(R.id.webview_highlights_specifications);
		webView.setBackgroundColor(0x00000000);
		webView.getSettings().setTextZoom(iBuildMartSingleton.TEXT_ZOOM);
		if( iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getHighlightsList() != null)
			webView.loadUrl(iBuildMartSingleton.INSTANCE.getProjectDetailInfo()
				.getHighlightsList().get(0));
	}

	private void displaySpecifications(View view) {
		// Same as displayHighlights, but it loads the first specifications URL.
		ViewStub stub = (ViewStub) view
				.findViewById(R.id.stub_highlights_specifications);
		View viewSpecifications = stub.inflate();

		WebView webView = (WebView) viewSpecifications
				.findViewById(R.id.webview_highlights_specifications);
		webView.setBackgroundColor(0x00000000);
		webView.getSettings().setTextZoom(iBuildMartSingleton.TEXT_ZOOM);
		if( iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getSpecificationsList() != null)
			webView.loadUrl(iBuildMartSingleton.INSTANCE.getProjectDetailInfo()
				.getSpecificationsList().get(0));
	}

    /*
    Layout plan fragment
     */
	private void displayLayoutPlan(View view) {
		// Layout plan tab. The image for this index is shown from the cache or downloaded, with a
		// compass overlay rotated by the plan's north direction.
		ViewStub stub = (ViewStub) view.findViewById(R.id.stub_project_photos);
		View viewProjectPhotos = stub.inflate();

		// Must run first: it binds the image and control views used below and hides all optional
		// controls.
		initializePhotosFragment(viewProjectPhotos);
		rotationDegreesString = iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getLayoutPlanNorthDirection();

		// allowChangeAngle still holds the result measured for an earlier view of this fragment,
		// if there was one; in a new fragment it is false.
		if(allowChangeAngle)
			imgChangeAngle.setVisibility(View.VISIBLE);
		
		// The list position is screenIndex minus the group's start index. For example, index 7
		// with a start of 5 picks entry 2.
		String backgroundUrl = iBuildMartSingleton.INSTANCE.getProjectDetailInfo()
				.getProjectLayoutPlanList().get(screenIndex - ProjectActivity.startIndex4LayoutPlanTab);

		// Same cache-name derivation as in displayAbout, with the subDir "LayoutPlan".
		String urlParts[] = backgroundUrl.split("/");
		String imageNameWithVersion = urlParts[urlParts.length - 1];
		int index = imageNameWithVersion.lastIndexOf("?");
		String version = "_v" + imageNameWithVersion.substring(index + 1, imageNameWithVersion.length());
		String nameWithoutVersion = imageNameWithVersion.substring(0, index);
		String[] nameParts = nameWithoutVersion.split("\\.");

		String IMAGENAME = urlParts[urlParts.length - 2] + "_" + nameParts[0] + version + "." + nameParts[1];
		String dir = iBuildMartSingleton.INSTANCE.getProjectDetailInfo()
				.getProjectId();
		String subDir = "LayoutPlan";

		if (StorageOperations.isProjectImageAvailable(
				iBuildMartSingleton.INSTANCE, dir, subDir, IMAGENAME)) {
			portraitbitmap = StorageOperations.getBitmapFromProjectImages(
					iBuildMartSingleton.INSTANCE, dir, subDir, IMAGENAME,
					iBuildMartSingleton.SCREEN_WIDTH,
					iBuildMartSingleton.SCREEN_HEIGHT);
			
			// A failed decode returns here, leaving the progress bar showing and the controls
			// hidden.
			if(portraitbitmap == null)
				return;
			
			photosProgressBar.setVisibility(View.GONE);
			imgPhoto.setImageBitmap(portraitbitmap);

			// Compared as text: only the exact string "null" hides the compass. Any other text
			// must parse as a float, or parseFloat throws.
			if (rotationDegreesString.equals("null") == false) {
				cardinalDirectionVisible = true;
				imgCardinalDirection.setVisibility(View.VISIBLE);
				imgCardinalDirection.setRotation(Float.parseFloat(rotationDegreesString));
				imgCardinalDirectionButton.setVisibility(View.VISIBLE);
				imgCardinalDirectionButton.setImageResource(R.drawable.cardinal_directions_on);
			}

			// Width greater than height, for example 1200 x 800, enables rotation; a square image
			// does not.
			allowChangeAngle = portraitbitmap.getHeight() < portraitbitmap.getWidth();

			if(allowChangeAngle){

				imgChangeAngle.setVisibility(View.VISIBLE);

				Matrix matrix = new Matrix();
				matrix.postRotate(90);

				Bitmap scaledBitmap = Bitmap.createScaledBitmap(portraitbitmap, portraitbitmap.getWidth(),portraitbitmap.getHeight(), true);

				// Rotating by 90 degrees swaps the sides, so a 1200 x 800 picture becomes 800 x
				// 1200 in landscapeBitmap.
				landscapeBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);

			}

		} else {

			// On a miss only the flag is set here. ImageDownloadTask shows and rotates the compass
			// once the image is saved and read back.
			if (rotationDegreesString.equals("null") == false) {
				cardinalDirectionVisible = true;
			}

			new ImageDownloadTask(dir, subDir, IMAGENAME,
					imgPhoto).execute(iBuildMartSingleton.INSTANCE
					.getProjectDetailInfo().getProjectLayoutPlanList()
					.get(screenIndex - ProjectActivity.startIndex4LayoutPlanTab));
		}
	}

    /*
    Floor plan fragment
     */
	private void displayFloorPlan(View view) {
		// Floor plan tab. It works like the layout plan tab without a compass, and adds an
		// optional short note behind a toggle icon.
		ViewStub stub = (ViewStub) view.findViewById(R.id.stub_project_photos);
		View viewProjectPhotos = stub.inflate();

		initializePhotosFragment(viewProjectPhotos);

		if(allowChangeAngle)
			imgChangeAngle.setVisibility(View.VISIBLE);

		String shortNote = iBuildMartSingleton.INSTANCE
				.getProjectDetailInfo().getProjectFloorPlansStringList()
				.get(screenIndex - ProjectActivity.startIndex4FloorPlanTab);


		// A null or empty note leaves the note icon hidden, as initializePhotosFragment left it.
		if (shortNote != null &&  shortNote.equals("") == false) {
			imgShortNote.setVisibility(View.VISIBLE);
			txtShortNote.setText(shortNote);
		}

		String backgroundUrl = iBuildMartSingleton.INSTANCE.getProjectDetailInfo()
				.getProjectFloorPlansList().get(screenIndex - ProjectActivity.startIndex4FloorPlanTab);

		// Same cache-name derivation as in displayAbout, with the subDir "FloorPlan".
		String urlParts[] = backgroundUrl.split("/");
		String imageNameWithVersion = urlParts[urlParts.length - 1];
		int index = imageNameWithVersion.lastIndexOf("?");
		String version = "_v" + imageNameWithVersion.substring(index + 1, imageNameWithVersion.length());
		String nameWithoutVersion = imageNameWithVersion.substring(0, index);
		String[] nameParts = nameWithoutVersion.split("\\.");

		String IMAGENAME = urlParts[urlParts.length - 2] + "_" + nameParts[0] + version + "." + nameParts[1];
		String dir = iBuildMartSingleton.INSTANCE.getProjectDetailInfo()
				.getProjectId();
		String subDir = "FloorPlan";

		if (StorageOperations.isProjectImageAvailable(
				iBuildMartSingleton.INSTANCE, dir, subDir, IMAGENAME)) {
			portraitbitmap = StorageOperations.getBitmapFromProjectImages(
					iBuildMartSingleton.INSTANCE, dir, subDir, IMAGENAME,
					iBuildMartSingleton.SCREEN_WIDTH,
					iBuildMartSingleton.SCREEN_HEIGHT);

			if(portraitbitmap == null)
				return;

			photosProgressBar.setVisibility(View.GONE);
			imgPhoto.setImageBitmap(portraitbitmap);

			// A wide image gets a rotated copy and the change-angle button, the same as on the
			// layout plan tab.
			allowChangeAngle = portraitbitmap.getHeight() < portraitbitmap.getWidth();

			if(allowChangeAngle){

				imgChangeAngle.setVisibility(View.VISIBLE);

				Matrix matrix = new Matrix();
				matrix.postRotate(90);

				Bitmap scaledBitmap = Bitmap.createScaledBitmap(portraitbitmap, portraitbitmap.getWidth(),portraitbitmap.getHeight(), true);

				landscapeBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);

			}

		} else {
			new ImageDownloadTask(dir, subDir, IMAGENAME,
					imgPhoto).execute(iBuildMartSingleton.INSTANCE
					.getProjectDetailInfo().getProjectFloorPlansList()
					.get(screenIndex - ProjectActivity.startIndex4FloorPlanTab));
		}
	}

    /*
    Photos fragment
     */
	private void displayPhotos(View view) {
		// Photos tab: a showcase image with an optional caption from the showcase text list at the
		// same position.
		ViewStub stub = (ViewStub) view.findViewById(R.id.stub_project_photos);
		View viewProjectPhotos = stub.inflate();

		initializePhotosFragment(viewProjectPhotos);

		if(allowChangeAngle)
			imgChangeAngle.setVisibility(View.VISIBLE);

		String desc = iBuildMartSingleton.INSTANCE.getProjectDetailInfo()
				.getProjectShowcaseStringList()
				.get(screenIndex - ProjectActivity.startIndex4PhotosTab);

		// A null or empty caption stays hidden.
		if (desc != null && desc.equals("") == false) {
			txtImageDesciption.setVisibility(View.VISIBLE);
			txtImageDesciption.setText(desc);
		}

		String backgroundUrl = iBuildMartSingleton.INSTANCE.getProjectDetailInfo()
				.getProjectShowcaseList().get(screenIndex - ProjectActivity.startIndex4PhotosTab);

		// Same cache-name derivation as in displayAbout, with the subDir "Photos".
		String urlParts[] = backgroundUrl.split("/");
		String imageNameWithVersion = urlParts[urlParts.length - 1];
		int index = imageNameWithVersion.lastIndexOf("?");
		String version = "_v" + imageNameWithVersion.substring(index + 1, imageNameWithVersion.length());
		String nameWithoutVersion = imageNameWithVersion.substring(0, index);
		String[] nameParts = nameWithoutVersion.split("\\.");

		String IMAGENAME = urlParts[urlParts.length - 2] + "_" + nameParts[0] + version + "." + nameParts[1];
		String dir = iBuildMartSingleton.INSTANCE.getProjectDetailInfo()
				.getProjectId();
		String subDir = "Photos";

		if (StorageOperations.isProjectImageAvailable(
				iBuildMartSingleton.INSTANCE, dir, subDir, IMAGENAME)) {
			portraitbitmap = StorageOperations.getBitmapFromProjectImages(
					iBuildMartSingleton.INSTANCE, dir, subDir, IMAGENAME,
					iBuildMartSingleton.SCREEN_WIDTH,
					iBuildMartSingleton.SCREEN_HEIGHT);

			if(portraitbitmap == null)
				return;

			photosProgressBar.setVisibility(View.GONE);
			imgPhoto.setImageBitmap(portraitbitmap);

			allowChangeAngle = portraitbitmap.getHeight() < portraitbitmap.getWidth();

			if(allowChangeAngle){

				imgChangeAngle.setVisibility(View.VISIBLE);

				Matrix matrix = new Matrix();
				matrix.postRotate(90);

				Bitmap scaledBitmap = Bitmap.createScaledBitmap(portraitbitmap, portraitbitmap.getWidth(),portraitbitmap.getHeight(), true);

				landscapeBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);

			}

		} else {
			new ImageDownloadTask(dir, subDir, IMAGENAME,
					imgPhoto).execute(iBuildMartSingleton.INSTANCE
					.getProjectDetailInfo().getProjectShowcaseList()
					.get(screenIndex - ProjectActivity.startIndex4PhotosTab));
		}
	}

    /*
    Development fragment
     */
	private void displayDevelopment(View view) {
		// Development tab, built the same way as the Photos tab but from the development progress
		// lists and the subDir "Development".
		ViewStub stub = (ViewStub) view.findViewById(R.id.stub_project_photos);
		View viewProjectPhotos = stub.inflate();

		initializePhotosFragment(viewProjectPhotos);

		if(allowChangeAngle)
			imgChangeAngle.setVisibility(View.VISIBLE);

		String desc = iBuildMartSingleton.INSTANCE.getProjectDetailInfo()
				.getDevelopmentProgressStringList()
				.get(screenIndex - ProjectActivity.startIndex4DevelopmentTab);

		if (desc != null && desc.equals("") == false) {
			txtImageDesciption.setVisibility(View.VISIBLE);
			txtImageDesciption.setText(desc);
		}

		String backgroundUrl = iBuildMartSingleton.INSTANCE.getProjectDetailInfo()
				.getDevelopmentProgressList().get(screenIndex - ProjectActivity.startIndex4DevelopmentTab);

		String urlParts[] = backgroundUrl.split("/");
		String imageNameWithVersion = urlParts[urlParts.length - 1];
		int index = imageNameWithVersion.lastIndexOf("?");
		String version = "_v" + imageNameWithVersion.substring(index + 1, imageNameWithVersion.length());
		String nameWithoutVersion = imageNameWithVersion.substring(0, index);
		String[] nameParts = nameWithoutVersion.split("\\.");

		String IMAGENAME = urlParts[urlParts.length - 2] + "_" + nameParts[0] + version + "." + nameParts[1];
		String dir = iBuildMartSingleton.INSTANCE.getProjectDetailInfo()
				.getProjectId();
		String subDir = "Development";

		if (StorageOperations.isProjectImageAvailable(
				iBuildMartSingleton.INSTANCE, dir, subDir, IMAGENAME)) {
			portraitbitmap = StorageOperations.getBitmapFromProjectImages(
					iBuildMartSingleton.INSTANCE, dir, subDir, IMAGENAME,
					iBuildMartSingleton.SCREEN_WIDTH,
					iBuildMartSingleton.SCREEN_HEIGHT);

			if(portraitbitmap == null)
				return;

			photosProgressBar.setVisibility(View.GONE);
			imgPhoto.setImageBitmap(portraitbitmap);

			allowChangeAngle = portraitbitmap.getHeight() < portraitbitmap.getWidth();

			if(allowChangeAngle){

				imgChangeAngle.setVisibility(View.VISIBLE);

				Matrix matrix = new Matrix();
				matrix.postRotate(90);

				Bitmap scaledBitmap = Bitmap.createScaledBitmap(portraitbitmap, portraitbitmap.getWidth(),portraitbitmap.getHeight(), true);

				landscapeBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);

			}

		} else {
			new ImageDownloadTask(dir, subDir, IMAGENAME,
					imgPhoto).execute(iBuildMartSingleton.INSTANCE
					.getProjectDetailInfo().getDevelopmentProgressList()
					.get(screenIndex - ProjectActivity.startIndex4DevelopmentTab));
		}
	}

    /*
    Reviews fragment
     */
	private void displayReviews(View view) {
		// Builds the reviews tab: comment posting, the rate-it panel with ten half stars, like and
		// dislike, the project summary with its average stars, and finally the request for page 1
		// of the reviews.
		ViewStub stub = (ViewStub) view.findViewById(R.id.stub_reviews);
		View viewReviews = stub.inflate();
	 
		etComment = (EditText) viewReviews.findViewById(R.id.et_comment);
		
		TextView txtBtnPost = (TextView)viewReviews.findViewById(R.id.txt_post);
		txtBtnPost.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A guest gets the sign-in prompt instead of a request.
				if(iBuildMartSingleton.loggedIn() == false){
					if (ProjectActivity.weakRef.get() == null || ProjectActivity.weakRef.get().isFinishing())
						return;
					iBuildMartSingleton.displayGuestAlert(getActivity());

					return;
				}
				
				// Ignored while an earlier post or page request is still running, because
				// isButtonClicked is cleared only when an ApiCall finishes.
				if (isButtonClicked == false) {
						
					comment = etComment.getText().toString().trim();
					// Text made only of whitespace counts as empty after trim.
					if (comment.isEmpty()) {
						if (ProjectActivity.weakRef.get() == null || ProjectActivity.weakRef.get().isFinishing())
							return;
						displayErrorAlert("Please enter your comment.");
						return;
					}
					
					isButtonClicked = true;

					// Only the comment is URL-encoded; the other parts are appended as they are.
					url = iBuildMartSingleton.INSTANCE.getDomain()
							+ iBuildMartSingleton.ENDPOINT_SAVE_ADD_USER_COMMENT
							+ iBuildMartSingleton.PARAM_TOKEN
							+ iBuildMartSingleton.INSTANCE
									.getEncodedEncrptedUserToken()
							+ iBuildMartSingleton.PARAM_SEPARATOR
							+ iBuildMartSingleton.PARAM_USER_ID
							+ iBuildMartSingleton.INSTANCE.getSignedInUserId()
							+ iBuildMartSingleton.PARAM_SEPARATOR
							+ iBuildMartSingleton.PARAM_PROJ_ID
							+ iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getProjectId()
							+ iBuildMartSingleton.PARAM_SEPARATOR
							+ iBuildMartSingleton.PARAM_USER_COMMENT
							+ iBuildMartSingleton.urlEncode(comment);
					
					// Set before the request so that onPostExecute can recognise a MsgNoDisplay
					// reply as this post being accepted.
					postingStatus = true;
					new ApiCall().execute(url);
				}
			}
		});
		
		rlDialogRateIt = (RelativeLayout)viewReviews.findViewById(R.id.dialog_rate_it_container);
		// Any touch on the panel fades it out and returns true, so the touch goes no further. Each
		// touch event, whether down, move or up, starts the fade again.
		rlDialogRateIt.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Animation fadeOutAnim = AnimationUtils.loadAnimation(iBuildMartSingleton.INSTANCE, R.anim.fade_out);
				fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						// The panel is hidden only when the fade ends, so it stays visible while
						// the fade runs.
						rlDialogRateIt.setVisibility(View.GONE);
					}
				});
				rlDialogRateIt.startAnimation(fadeOutAnim);
				return true;
			}
		});
		
		TextView txtBtnRateIt = (TextView)viewReviews.findViewById(R.id.txt_rate_it);
		
		txtBtnRateIt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(iBuildMartSingleton.loggedIn() == false){
					if (ProjectActivity.weakRef.get() == null || ProjectActivity.weakRef.get().isFinishing())
						return;
					iBuildMartSingleton.displayGuestAlert(getActivity());
					
					return;
				}
				
				Animation fadeInAnim = AnimationUtils.loadAnimation(iBuildMartSingleton.INSTANCE, R.anim.fade_in);
				// The panel stays invisible until onAnimationStart makes it visible as the fade-in
				// begins.
				rlDialogRateIt.setVisibility(View.INVISIBLE);
				fadeInAnim.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						rlDialogRateIt.setVisibility(View.VISIBLE);
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
					}
				});
				rlDialogRateIt.startAnimation(fadeInAnim);
				
											  
			}
		});
		
		txtYourRating = (TextView)viewReviews.findViewById(R.id.txt_rating);

		// The stored rating from the project details; 0 means the user has not rated the project.
		rating = iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getUserRating();

		String rateString = "";
		if(rating == 0)
			rateString = "Not yet Rated";
		else rateString = String.valueOf(rating);

		txtYourRating.setText(rateString);
 		
		imgStars = new ImageView[10];
		imgStars[0] = (ImageView)viewReviews.findViewById(R.id.img_rate1);
		imgStars[1] = (ImageView)viewReviews.findViewById(R.id.img_rate2);
		imgStars[2] = (ImageView)viewReviews.findViewById(R.id.img_rate3);
		imgStars[3] = (ImageView)viewReviews.findViewById(R.id.img_rate4);
		imgStars[4] = (ImageView)viewReviews.findViewById(R.id.img_rate5);
		imgStars[5] = (ImageView)viewReviews.findViewById(R.id.img_rate6);
		imgStars[6] = (ImageView)viewReviews.findViewById(R.id.img_rate7);
		imgStars[7] = (ImageView)viewReviews.findViewById(R.id.img_rate8);
		imgStars[8] = (ImageView)viewReviews.findViewById(R.id.img_rate9);
		imgStars[9] = (ImageView)viewReviews.findViewById(R.id.img_rate10);
		
		// Fills the first rating * 2 stars. For example, a stored 2.5 fills stars 0 to 4.
		for(int j = 0 ; j < rating * 2 ;j++){
			imgStars[j].setImageResource(R.drawable.rating_star_filled);
		}
		
		for (int j = 0; j < 10; j++) {
			// Tags 1 to 10 let the shared click logic below read which star was tapped.
			imgStars[j].setTag(j + 1);
		}
		
		for (int j = 0; j < 10; j++) {
			imgStars[j].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int tag = (Integer) v.getTag();

					// Tag 7 gives 3.5, shown as "3.5"; stars 1 to 7 are filled and 8 to 10
					// emptied.
					rating = tag / 2.0f;
					txtYourRating.setText(String.valueOf(rating));

					for (int k = 1; k <= 10; k++) {
						if (k <= tag) {
							imgStars[k - 1]
									.setImageResource(R.drawable.rating_star_filled);
						} else {
							imgStars[k - 1]
									.setImageResource(R.drawable.rating_star_empty);
						}
					}
					
					// update rating at server
					updateRatingAtServer();

				}
			});
		}

		
		ImageView imgCancel = (ImageView)viewReviews.findViewById(R.id.img_cancel);
		imgCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Cancel clears the rating to 0.0 and sends that to the server as the new rating.
				rating = 0.0f;
				txtYourRating.setText("Not yet Rated");
				
				for(int k = 0 ; k < 10 ;k++){
					imgStars[k].setImageResource(R.drawable.rating_star_empty);
				}
				
				// update rating at server
				updateRatingAtServer();
			}
		});

		imgLike = (ImageView)viewReviews.findViewById(R.id.img_like);
		imgDislike = (ImageView)viewReviews.findViewById(R.id.img_dislike);

		// The stored flag sets the starting icons; -1, 1 and any other value each get their own
		// pair.
		likeFlag = iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getUserLikeFlag();
		if(likeFlag == -1){
			imgDislike.setImageResource(R.drawable.dislike_icon_selected);
			imgLike.setImageResource(R.drawable.like_icon_unselected);
		}else if(likeFlag == 1){
			imgDislike.setImageResource(R.drawable.dislike_icon_unselected);
			imgLike.setImageResource(R.drawable.like_icon_selected);
		}else {
			imgLike.setImageResource(R.drawable.like_icon_unselected);
			imgDislike.setImageResource(R.drawable.dislike_icon_unselected);
		}

		imgLike.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The icons switch before the request is sent, and ApiCallUpdateUserLike restores
				// the saved flag if the request fails. Tapping Like again resends 1; nothing here
				// sets the flag back to 0.
				likeFlag = 1;
				imgDislike.setImageResource(R.drawable.dislike_icon_unselected);
				imgLike.setImageResource(R.drawable.like_icon_selected);
				// update like at server
				updateLikeAtServer();
			}
		});
		
		imgDislike.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				likeFlag = -1;
				imgLike.setImageResource(R.drawable.like_icon_unselected);
				imgDislike.setImageResource(R.drawable.dislike_icon_selected);
				// update like at server
				updateLikeAtServer();
			}
		});


		TextView tv_total_reviews = (TextView)viewReviews.findViewById(R.id.reviews_tv_total);
		// The total is compared as text, and "0" shows an empty label instead of "0 Reviews".
		if(iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getTotalReviews().equals("0")){
			tv_total_reviews.setText("");
		}else{
			tv_total_reviews.setText(iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getTotalReviews() + " Reviews");
		}

		TextView tv_total_ratings = (TextView)viewReviews.findViewById(R.id.reviews_tv_total_ratings);
		if(iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getTotalRatings().equals("0")){
			tv_total_ratings.setText("");
		}else{
			tv_total_ratings.setText(iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getTotalRatings() + " Ratings");
		}

		progressBar = (ProgressBar)viewReviews.findViewById(R.id.project_reviews_pb);



		reviewsListView = (ListView)viewReviews.findViewById(R.id.list_project_reviews);

		rl_sticky = (RelativeLayout)viewReviews.findViewById(R.id.review_rl_sticky_note);
		tv_sticky = (TextView)viewReviews.findViewById(R.id.review_txt_sticky_note);
		

		ImageView imgProjectThumb = (ImageView)viewReviews.findViewById(R.id.img_project_thumb);
		// The thumbnail uses the same cache naming as the other images, under the subDir "Thumb".
		String backgroundUrl = iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getThumbList().get(0);

		String urlParts[] = backgroundUrl.split("/");
		String imageNameWithVersion = urlParts[urlParts.length - 1];
		int index = imageNameWithVersion.lastIndexOf("?");
		String version = "_v" + imageNameWithVersion.substring(index + 1, imageNameWithVersion.length());
		String nameWithoutVersion = imageNameWithVersion.substring(0, index);
		String[] nameParts = nameWithoutVersion.split("\\.");

		String IMAGENAME = urlParts[urlParts.length - 2] + "_" + nameParts[0] + version + "." + nameParts[1];
		String dir = iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getProjectId();
		String subDir = "Thumb";

		if (StorageOperations.isProjectImageAvailable(iBuildMartSingleton.INSTANCE, dir, subDir, IMAGENAME)) {
			Bitmap bitmap = StorageOperations.getBitmapFromProjectImages(iBuildMartSingleton.INSTANCE, dir, subDir, IMAGENAME, iBuildMartSingleton.SCREEN_WIDTH, iBuildMartSingleton.SCREEN_HEIGHT);
			imgProjectThumb.setImageBitmap(bitmap);
		} else {
			new ImageDownloadTask(dir, subDir, IMAGENAME, imgProjectThumb).execute(iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getThumbList().get(0));
		}

		TextView txtProjectName = (TextView)viewReviews.findViewById(R.id.txt_project_name);
		txtProjectName.setText(iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getProjectName());

		TextView txtProjectType = (TextView)viewReviews.findViewById(R.id.txt_project_type);
		txtProjectType.setText(iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getProjectType());


		TextView txtProjectArea = (TextView)viewReviews.findViewById(R.id.txt_project_area);
		txtProjectArea.setText(iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getProjectCity() + ", " + iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getProjectArea());

		TextView txtLikeCount = (TextView)viewReviews.findViewById(R.id.txt_like_count);
		txtLikeCount.setText(iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getTotalLikes());

		TextView txtDislikeCount = (TextView)viewReviews.findViewById(R.id.txt_dislike_count);
		txtDislikeCount.setText(iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getTotalDislikes());

		// Five summary stars for the average rating, separate from the ten half stars of the
		// user's own rating.
		ImageView[]imgRate = new ImageView[5];
		imgRate[0] = (ImageView)viewReviews.findViewById(R.id.img_rate01);
		imgRate[1] = (ImageView)viewReviews.findViewById(R.id.img_rate02);
		imgRate[2] = (ImageView)viewReviews.findViewById(R.id.img_rate03);
		imgRate[3] = (ImageView)viewReviews.findViewById(R.id.img_rate04);
		imgRate[4] = (ImageView)viewReviews.findViewById(R.id.img_rate05);

		float avgRatings = iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getAvgRatings();
		int i = 0;

		// Fills a whole star for each full point, then one half star for any remainder. 3.4 fills
		// stars 0 to 2 and half-fills star 3; 3.0 fills stars 0 to 2 only.
		for(i = 0 ; i <= avgRatings - 1;i++){
			imgRate[i].setImageResource(R.drawable.filled_star_icon);
		}

		if(avgRatings > i){
			imgRate[i].setImageResource(R.drawable.half_star_icon);
		}

		// Reset so that ApiCall treats the reply as the first page and creates a new list and
		// adapter.
		page_no_count = 1;
				url = iBuildMartSingleton.INSTANCE.getDomain()
						+ iBuildMartSingleton.ENDPOINT_GET_PROJECT_REVIEWS
						+ iBuildMartSingleton.PARAM_TOKEN
						+ iBuildMartSingleton.INSTANCE.getEncodedEncrptedUserToken()
						+ iBuildMartSingleton.PARAM_SEPARATOR + iBuildMartSingleton.PARAM_PAGE_NO
						+ page_no_count + iBuildMartSingleton.PARAM_SEPARATOR + iBuildMartSingleton.PARAM_PROJ_ID
						+ iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getProjectId();

				new ApiCall().execute(url);
	}

	/**
	 * Requests the page after page_no_count and is called from the scroll listener with
	 * loadingMore already set. If the request fails, the alert's cancel handling decrements the
	 * counter again.
	 */
	private void loadNextPageOfReviews(){

		page_no_count++ ;
		url = iBuildMartSingleton.INSTANCE.getDomain()
				+ iBuildMartSingleton.ENDPOINT_GET_PROJECT_REVIEWS
				+ iBuildMartSingleton.PARAM_TOKEN
				+ iBuildMartSingleton.INSTANCE.getEncodedEncrptedUserToken()
				+ iBuildMartSingleton.PARAM_SEPARATOR + iBuildMartSingleton.PARAM_PAGE_NO
				+ page_no_count + iBuildMartSingleton.PARAM_SEPARATOR + iBuildMartSingleton.PARAM_PROJ_ID
				+ iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getProjectId();

		// ApiCall's progress dialog blocks the screen while the next page loads, just as it does
		// for page 1.
		new ApiCall().execute(url);
	}

    /*
    Price fragment
     */
	private void displayPriceList(View view) {
		// Price list tab, built the same way as the Photos tab from the price lists and the subDir
		// "PriceList".
		ViewStub stub = (ViewStub) view.findViewById(R.id.stub_project_photos);
		View viewProjectPhotos = stub.inflate();

		initializePhotosFragment(viewProjectPhotos);

		if(allowChangeAngle)
			imgChangeAngle.setVisibility(View.VISIBLE);

		String desc = iBuildMartSingleton.INSTANCE.getProjectDetailInfo()
				.getPriceListStringList()
				.get(screenIndex - ProjectActivity.startIndex4PriceListTab);

		if (desc != null && desc.equals("") == false) {
			txtImageDesciption.setVisibility(View.VISIBLE);
			txtImageDesciption.setText(desc);
		}

		String backgroundUrl = iBuildMartSingleton.INSTANCE.getProjectDetailInfo()
				.getPriceList().get(screenIndex - ProjectActivity.startIndex4PriceListTab);

		// Same cache-name derivation as in displayAbout.
		String urlParts[] = backgroundUrl.split("/");
		String imageNameWithVersion = urlParts[urlParts.length - 1];
		int index = imageNameWithVersion.lastIndexOf("?");
		String version = "_v" + imageNameWithVersion.substring(index + 1, imageNameWithVersion.length());
		String nameWithoutVersion = imageNameWithVersion.substring(0, index);
		String[] nameParts = nameWithoutVersion.split("\\.");

		String IMAGENAME = urlParts[urlParts.length - 2] + "_" + nameParts[0] + version + "." + nameParts[1];
		String dir = iBuildMartSingleton.INSTANCE.getProjectDetailInfo()
				.getProjectId();
		String subDir = "PriceList";

		if (StorageOperations.isProjectImageAvailable(
				iBuildMartSingleton.INSTANCE, dir, subDir, IMAGENAME)) {
			portraitbitmap = StorageOperations.getBitmapFromProjectImages(
					iBuildMartSingleton.INSTANCE, dir, subDir, IMAGENAME,
					iBuildMartSingleton.SCREEN_WIDTH,
					iBuildMartSingleton.SCREEN_HEIGHT);

			if(portraitbitmap == null)
				return;

			photosProgressBar.setVisibility(View.GONE);
			imgPhoto.setImageBitmap(portraitbitmap);

			allowChangeAngle = portraitbitmap.getHeight() < portraitbitmap.getWidth();

			if(allowChangeAngle){

				imgChangeAngle.setVisibility(View.VISIBLE);

				Matrix matrix = new Matrix();
				matrix.postRotate(90);

				Bitmap scaledBitmap = Bitmap.createScaledBitmap(portraitbitmap, portraitbitmap.getWidth(),portraitbitmap.getHeight(), true);

				landscapeBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);

			}

		} else {
			new ImageDownloadTask(dir, subDir, IMAGENAME,
					imgPhoto).execute(iBuildMartSingleton.INSTANCE
					.getProjectDetailInfo().getPriceList()
					.get(screenIndex - ProjectActivity.startIndex4PriceListTab));
		}
	}

	/**
	 * Binds the image viewer and its overlay controls from the inflated photos stub, wires their
	 * toggles and hides every optional control. The calling display method then shows what its
	 * data allows.
	 */
	private void initializePhotosFragment(View viewProjectPhotos){
		photosProgressBar = (ProgressBar)viewProjectPhotos.findViewById(R.id.photos_pb);
		imgPhoto = (ImageViewTouch)viewProjectPhotos.findViewById(R.id.image);
		txtImageDesciption = ((TextView) viewProjectPhotos
				.findViewById(R.id.txt_image_description));
		imgChangeAngle = (ImageView)viewProjectPhotos.findViewById(R.id.img_change_angle);
		imgCardinalDirectionButton = (ImageView)viewProjectPhotos.findViewById(R.id.img_cardinal_direction_icon);
		imgCardinalDirection = (ImageView)viewProjectPhotos.findViewById(R.id.img_cardinal_direction);
		imgShortNote = (ImageView)viewProjectPhotos.findViewById(R.id.img_short_note_icon);
		rlShortNote = (RelativeLayout)viewProjectPhotos.findViewById(R.id.rl_short_note);
		txtShortNote = (TextView)viewProjectPhotos.findViewById(R.id.txt_short_note);
		
		// Consumes taps on the note text so they don't reach the note container
		txtShortNote.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		imgChangeAngle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Switches between the stored image and its rotated copy. The button is shown only
				// where landscapeBitmap was built for a wide image.
				if (angleChanged == false) {
					angleChanged = true;
					imgChangeAngle.setImageResource(R.drawable.landscape_to_portrait);
					imgPhoto.setImageBitmap(landscapeBitmap);

				} else {
					angleChanged = false;
					imgChangeAngle.setImageResource(R.drawable.portrait_to_landscape);
					imgPhoto.setImageBitmap(portraitbitmap);
				}
			}
		});
		
		imgCardinalDirectionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The compass button switches the overlay and its own icon together, so the two
				// always match.
				if(cardinalDirectionVisible == false){
					cardinalDirectionVisible = true;
					imgCardinalDirection.setVisibility(View.VISIBLE);
					imgCardinalDirectionButton.setImageResource(R.drawable.cardinal_directions_on);
				}else{
					cardinalDirectionVisible = false;
					imgCardinalDirection.setVisibility(View.GONE);
					imgCardinalDirectionButton.setImageResource(R.drawable.cardinal_directions_off);
				}
			}
		});
		

		imgShortNote.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(shortNoteVisible == false){
					shortNoteVisible = true;
					imgShortNote.setImageResource(R.drawable.short_note_icon_selected);
					rlShortNote.setVisibility(View.VISIBLE);
				}else{
					shortNoteVisible = false;
					imgShortNote.setImageResource(R.drawable.short_note_icon_normal);
					rlShortNote.setVisibility(View.GONE);
				}
			}
		});
		
		// Tapping the open note panel closes it and resets the icon; taps on the note text itself
		// are taken by the listener above.
		rlShortNote.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					shortNoteVisible = false;
					imgShortNote.setImageResource(R.drawable.short_note_icon_normal);
					rlShortNote.setVisibility(View.GONE);
				
			}
		});

		// Hidden after the listeners are set, so each tab starts with no optional controls and
		// turns on only what its data supports.
		txtImageDesciption.setVisibility(View.GONE);
		imgChangeAngle.setVisibility(View.GONE);
		imgCardinalDirectionButton.setVisibility(View.GONE);
		imgCardinalDirection.setVisibility(View.GONE);
		imgShortNote.setVisibility(View.GONE);
	}

	/**
	 * Holds a review row's child views so that a recycled row skips findViewById.
	 */
	private static class ItemViewHolder {
		SmartImageView imgReviewer;
		TextView txtReviewerName;
		TextView txtReviewerComment;
		TextView txtReviewedTime;
	}

	/**
	 * Reads rows from the list passed to the constructor, which is reviewerList itself, so rows
	 * added to reviewerList appear after notifyDataSetChanged.
	 */
	private class ReviewsListAdapter extends ArrayAdapter<Reviewer> {

		private LayoutInflater inflator;
		private ArrayList<Reviewer> list;
		private int resourceId;

		public ReviewsListAdapter(Context context, int resource,
				ArrayList<Reviewer> list) {
			super(context, resource, list);

			this.list = list;
			this.resourceId = resource;

			inflator = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Returning false here and in isEnabled makes every row unselectable and unclickable.
		 */
		public boolean areAllItemsEnabled() {
			return false;
		}

		public boolean isEnabled(int position) {
			return false;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			final Reviewer info = this.list.get(position);

			try {
				if (convertView == null) {
					ItemViewHolder holder = new ItemViewHolder();

					// Inflated with no parent, and the holder is attached as the tag for reuse.
					convertView = inflator.inflate(resourceId, null);

					holder.imgReviewer = (SmartImageView) convertView
							.findViewById(R.id.img_reviewer);
					holder.txtReviewerName = (TextView) convertView
							.findViewById(R.id.txt_reviewer_name);
					holder.txtReviewerComment = (TextView) convertView
							.findViewById(R.id.txt_reviewer_comment);
					holder.txtReviewedTime = (TextView) convertView
							.findViewById(R.id.txt_reviewed_time);

					convertView.setTag(holder);
				}

				ItemViewHolder holder = (ItemViewHolder) convertView.getTag();

				final ImageView imgUserImage = holder.imgReviewer;

				final ImageLoader imageLoader = iBuildMartSingleton.INSTANCE.getImageLoader();

				// The row shows the default picture first, until this reviewer's photo arrives.
				holder.imgReviewer.setImageResource(R.drawable.guest_user);

				if(info.getPhotoUrl() != null){
					// Volley's ImageLoader can call onResponse straight away with a null bitmap
					// when the image is not cached, and again once it loads; the null check skips
					// that first call.
					imageLoader.get(info.getPhotoUrl(),
							new ImageLoader.ImageListener() {

								@Override
								public void onErrorResponse(
										VolleyError error) {
								}

								@Override
								public void onResponse(
										ImageLoader.ImageContainer response,
										boolean isImmediate) {
									Bitmap bitmap = response.getBitmap();
									if (bitmap == null) {
										return;
									}

									if (imgUserImage != null)
										imgUserImage
												.setImageBitmap(iBuildMartSingleton.getCroppedBitmap(bitmap));

								}
							});
				}


				holder.txtReviewerName.setText(info.getUserName());

				holder.txtReviewerComment.setText(info.getUserComment());

				holder.txtReviewedTime.setText(info.getCommentedOn());

			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

	/**
	 * Downloads one image on a background thread and saves it through StorageOperations. On the UI
	 * thread it then reads the image back from storage, scaled to the screen, and shows it in the
	 * given view. The result is true when a bitmap was decoded and false otherwise; on false the
	 * view is left as it was and its spinner keeps showing.
	 */
	private class ImageDownloadTask extends AsyncTask<String, Void, Boolean> {

		private String dir;
		private String subDir;
		private String imageName;
		private ImageView img;

		public ImageDownloadTask(String dir, String subDir, String imageName,
				ImageView img) {
			this.dir = dir;
			this.subDir = subDir;
			this.imageName = imageName;
			this.img = img;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			LogEvent.log(TAG, "Ready to download Images...");

			String myUrl = params[0];
			LogEvent.log(TAG, myUrl);

			Bitmap bmp = getBitmapFromURL(myUrl);
			Boolean status;

			if (bmp != null) {
				// onPostExecute shows the saved file, not this bitmap, so without the application
				// instance the bitmap is recycled and nothing is saved.
				if (iBuildMartSingleton.INSTANCE != null) {
					StorageOperations.saveImageIntoProjectImages(iBuildMartSingleton.INSTANCE, dir, subDir, imageName, bmp);
				} else {
					bmp.recycle();
				}
				status = true;
			} else {
				status = false;
			}

			return status;
		}

		private Bitmap getBitmapFromURL(String link) {
			Bitmap bmp = null;

			// Only IOException is caught. A malformed link is caught too, because
			// MalformedURLException extends IOException.
			try {
				URL url = new URL(link);
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				// decodeStream returns null when the body is not an image, which gives a false
				// result.
				bmp = BitmapFactory.decodeStream(input);

			} catch (IOException e) {
				e.printStackTrace();
				LogEvent.log("getBmpFromUrl error: ", String.valueOf(e.getMessage()));
			}

			return bmp;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			LogEvent.log(TAG, "ImageDownloadTask onPostExecute()...");
			if (result == null) {
				LogEvent.log(TAG, "Result is null...");
			} else if (result != null && result == true) {
				if (img != null) {
					LogEvent.log(TAG, "setting bitmap...");
					
					// The image is read back from storage instead of using the downloaded bitmap,
					// so it goes through the same screen-size decode as a cache hit. Every
					// finished download, including the About background and the reviews thumbnail,
					// replaces portraitbitmap, which the change-angle button uses.
					portraitbitmap = StorageOperations.getBitmapFromProjectImages(
							iBuildMartSingleton.INSTANCE, dir, subDir, imageName, iBuildMartSingleton.SCREEN_WIDTH,
							iBuildMartSingleton.SCREEN_HEIGHT);
					
					if(portraitbitmap != null){
						// Both spinners are hidden, and the null checks skip the one this tab
						// never created.
						hidePhotosProgressBar();
						hideAboutProgressBar();
						img.setImageBitmap(portraitbitmap);
						
						// Only displayLayoutPlan and the compass button set this flag, so only the
						// layout plan tab rotates the compass here.
						if (cardinalDirectionVisible == true) {
							imgCardinalDirection.setVisibility(View.VISIBLE);
							imgCardinalDirection.setRotation(Float.parseFloat(rotationDegreesString));
							imgCardinalDirectionButton.setVisibility(View.VISIBLE);
							imgCardinalDirectionButton.setImageResource(R.drawable.cardinal_directions_on);
						}
						
						allowChangeAngle = portraitbitmap.getHeight() < portraitbitmap.getWidth();
						
						if(allowChangeAngle){
				
							// Null on the About and reviews tabs, which do not call
							// initializePhotosFragment.
							if (imgChangeAngle != null) {
								imgChangeAngle.setVisibility(View.VISIBLE);
							}
				
							Matrix matrix = new Matrix();
							matrix.postRotate(90);
				
							Bitmap scaledBitmap = Bitmap.createScaledBitmap(portraitbitmap, portraitbitmap.getWidth(),portraitbitmap.getHeight(), true);
				
							landscapeBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
				
						}
					}
				}
			} else if (result != null && result == false) {
				LogEvent.log(TAG, "Result is false...");
			}
		}

	}

	/*
	Shows the placeholder with the sticky note title and description.
	 */

	private void showPlaceHolder(){
		// Reads msgTitle and msgDesc from the last MsgStickyNote reply. The placeholder sits in
		// the root layout and is hidden again when a posted comment is added.
		View place_holder = view.findViewById(R.id.place_holder_layout);
		place_holder.setVisibility(View.VISIBLE);

		((TextView)view.findViewById(R.id.place_holder_header)).setText(msgTitle);
		((TextView)view.findViewById(R.id.place_holder_description)).setText(msgDesc);
	}

}
