/*
 * Shows the signed-in user's own comments on projects as a list, loaded from the server with a
 * token and user id. On screen creation it wires up two overlay dialogs, one to rate and one to
 * edit, and starts ApiCall; that task parses the JSON reply and either fills the list, shows a
 * placeholder, or raises an alert. Each row can open the edit dialog or, in edit mode, a delete
 * prompt. Both start ApiCallDeleteOrUpdateComment, which talks to the main thread through the
 * shared fields deleteComment, positionToUpdate, updatedComment and isButtonClicked, then changes
 * the adapter's list in place.
 */
package com.caldelio.ibuildmart;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldelio.ibuildmart.models.Comment;
import com.caldelio.ibuildmart.utilities.LogEvent;
import com.caldelio.ibuildmart.utilities.StorageOperations;
import com.caldelio.rudra.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCommentsFragment extends Fragment {
	private String TAG = "MyCommentsFragment.java";
	private View mView;
	private ListView listView;
	private ArrayList<Comment> commentList;
	private ProgressBar progressBar;
	private String url;
	private CommentsListAdapter adapter;
	/**
	 * Decides whether rows show the delete icon; set only through refreshAdapter, which redraws
	 * the rows.
	 */
	private boolean isInEditMode;
	/**
	 * Shared by both tasks: each onPreExecute replaces it and each onPostExecute dismisses
	 * whatever it holds at that moment.
	 */
	ProgressDialog pd;
	/**
	 * Text for the next alert. ApiCall starts it at the low-connection string; a "MsgShow" reply
	 * replaces it with the server's text.
	 */
	private String message;
	private RelativeLayout rlDialogRateIt;

	private float rating;
	private TextView txtYourRating;
	private ImageView imgStars[];

	private ImageView imgCancel, imgLike, imgDislike;

	private int likeFlag;

	private SharedPreferences preferences;
	/**
	 * Filled only by a "MsgStickyNote" reply; showPlaceHolder shows these two as the placeholder
	 * heading and description.
	 */
	private String msgTitle;
	private String msgDesc;
	MainActivity activity;
	private Editor editor;
	public RelativeLayout rlDialogEditComment;
	private EditText etComment;
	private TextView txtBtnSubmit;
	/**
	 * Blocks a second submit from the edit dialog until ApiCallDeleteOrUpdateComment.onPostExecute
	 * sets it back to false.
	 */
	private boolean isButtonClicked = false;
	/**
	 * Text saved at submit time, later written into the row at positionToUpdate once the update
	 * reply arrives.
	 */
	String updatedComment;
	int positionToUpdate;
	/**
	 * Picks delete (true) or update (false) for the running ApiCallDeleteOrUpdateComment; set just
	 * before each execute and reset to false when it finishes.
	 */
	private boolean deleteComment = false;


	/**
	 * Finds every view this fragment uses, attaches the dialog handlers, then starts the first
	 * load; all fields read later by the tasks and adapter are set here first.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mView = inflater.inflate(R.layout.activity_list, container, false);

		commentList = new ArrayList<Comment>();

		listView = (ListView) mView.findViewById(R.id.builder_listView);
		progressBar = (ProgressBar) mView.findViewById(R.id.builder_pb);
		// Rows are not clickable themselves; only the icons and buttons inside each row react to
		// taps.
		listView.setDivider(null);
		listView.setClickable(false);
		preferences = getActivity().getSharedPreferences("RudraPreferences",
				Context.MODE_PRIVATE);
		activity = (MainActivity) getActivity();
		rlDialogRateIt = (RelativeLayout) mView
				.findViewById(R.id.dialog_rate_it_container);
		// Any touch on the rate overlay closes it at once and consumes the touch so it does not
		// reach the list below.
		rlDialogRateIt.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				rlDialogRateIt.setVisibility(View.GONE);
				return true;
			}
		});

		ImageView imgSignInClose = (ImageView) mView
				.findViewById(R.id.img_btn_cancel);
		// The close button fades the rate overlay out and hides it only when the animation ends,
		// so the fade stays visible.
		imgSignInClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Animation fadeOutAnim = AnimationUtils.loadAnimation(
						getActivity(), R.anim.fade_out);
				fadeOutAnim.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						rlDialogRateIt.setVisibility(View.GONE);
					}
				});
				rlDialogRateIt.startAnimation(fadeOutAnim);

			}
		});

		txtYourRating = (TextView) mView.findViewById(R.id.txt_rating);

		// Ten star views, looked up in order from img_rate1 to img_rate10.
		imgStars = new ImageView[10];
		imgStars[0] = (ImageView) mView.findViewById(R.id.img_rate1);
		imgStars[1] = (ImageView) mView.findViewById(R.id.img_rate2);
		imgStars[2] = (ImageView) mView.findViewById(R.id.img_rate3);
		imgStars[3] = (ImageView) mView.findViewById(R.id.img_rate4);
		imgStars[4] = (ImageView) mView.findViewById(R.id.img_rate5);
		imgStars[5] = (ImageView) mView.findViewById(R.id.img_rate6);
		imgStars[6] = (ImageView) mView.findViewById(R.id.img_rate7);
		imgStars[7] = (ImageView) mView.findViewById(R.id.img_rate8);
		imgStars[8] = (ImageView) mView.findViewById(R.id.img_rate9);
		imgStars[9] = (ImageView) mView.findViewById(R.id.img_rate10);

		imgCancel = (ImageView) mView.findViewById(R.id.img_cancel);
		imgLike = (ImageView) mView.findViewById(R.id.img_like);
		imgDislike = (ImageView) mView.findViewById(R.id.img_dislike);
		rlDialogEditComment = (RelativeLayout) mView
				.findViewById(R.id.dialog_edit_comment);

		// Consumes every touch on the edit overlay so taps do not fall through to the list rows
		// underneath; only its close and submit buttons act.
		rlDialogEditComment.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		ImageView imgEditCommentClose = (ImageView) mView
				.findViewById(R.id.img_edit_comment_btn_cancel);
		imgEditCommentClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Animation fadeOutAnim = AnimationUtils.loadAnimation(
						getActivity(), R.anim.fade_out);
				fadeOutAnim.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						rlDialogEditComment.setVisibility(View.GONE);
					}
				});
				rlDialogEditComment.startAnimation(fadeOutAnim);
			}
		});
		etComment = (EditText) mView.findViewById(R.id.et_comment);
		txtBtnSubmit = (TextView) mView.findViewById(R.id.txt_submit);

		// Load URL built from the singleton's domain, endpoint, encoded token and signed-in user
		// id; kept in the url field so "Try Again" can reuse it.
		url = iBuildMartSingleton.INSTANCE.getDomain()
				+ iBuildMartSingleton.ENDPOINT_GET_USER_COMMENTS
				+ iBuildMartSingleton.PARAM_TOKEN
				+ iBuildMartSingleton.INSTANCE.getEncodedEncrptedUserToken()
				+ iBuildMartSingleton.PARAM_SEPARATOR
				+ iBuildMartSingleton.PARAM_USER_ID
				+ iBuildMartSingleton.INSTANCE.getSignedInUserId();
		new ApiCall().execute(url);
		return mView;
	}

	/**
	 * Hides the edit overlay at once, with no fade.
	 */
	public void hideEditCommentDialog() {
		rlDialogEditComment.setVisibility(View.GONE);
	}

	public boolean isEditDialogVisible() {
		return rlDialogEditComment.getVisibility() == View.VISIBLE;
	}

	/**
	 * Prepares the shared edit overlay for one row; the submit listener is replaced on each call,
	 * so it always refers to the row that was last opened.
	 */
	private void initializeEditCommentDialog(final Comment info,
			final int position) {
		etComment.setText(info.getUserComment());

		txtBtnSubmit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// While a save is running, further taps only close the dialog and send nothing.
				if (!isButtonClicked) {
					String comment = etComment.getText().toString().trim();
					updatedComment=comment;
					// A comment that is blank after trimming is not sent; an alert asks for text,
					// provided the activity is still alive.
					if (comment.isEmpty()) {

						if (MainActivity.weakRef.get() != null) {
							if (!MainActivity.weakRef.get().isFinishing()) {
								displayErrorAlert("Please enter your comment.");
							}
						}

					} else {
						isButtonClicked = true;
						String url = iBuildMartSingleton.INSTANCE.getDomain()
								+ iBuildMartSingleton.ENDPOINT_SAVE_UPDATE_USER_COMMENT
								+ iBuildMartSingleton.PARAM_TOKEN
								+ iBuildMartSingleton.INSTANCE
										.getEncodedEncrptedUserToken()
								+ iBuildMartSingleton.PARAM_SEPARATOR
								+ iBuildMartSingleton.PARAM_USER_COMMENT
								+ iBuildMartSingleton.urlEncode(comment)
								+ iBuildMartSingleton.PARAM_SEPARATOR
								+ iBuildMartSingleton.PARAM_COMMENT_ID
								+ info.getCommentId();
						deleteComment = false;
						new ApiCallDeleteOrUpdateComment().execute(url, String.valueOf(position));
					}

				}
				// Runs for every tap, sent or not, so the dialog always closes after submit.
				rlDialogEditComment.setVisibility(View.GONE);

				// toggleSoftInput flips the keyboard's current state rather than only hiding it.
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(MainActivity.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, 0);
			}
		});
	}

	/**
	 * Loads the user's comments. Returns true to show the list or placeholder, false to show the
	 * server's message, and null for a network or parse failure and for the "MsgHidden", "Warning"
	 * and "Error" replies, which all leave the chain and reach the final return.
	 */
	private class ApiCall extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(MainActivity.INSTANCE);
			pd.setMessage(getResources()
					.getString(R.string.text_api_progress));
			pd.setCancelable(false);
			pd.show();
			// A reload ("Try Again") starts from no rows; the adapter keeps the list it shows
			commentList = new ArrayList<Comment>();
			// Default alert text, kept unless the reply replaces it.
			message = getString(R.string.low_connection_msg);
		}

		@Override
		protected Boolean doInBackground(String... params) {

			InputStream inputStream = null;

			try {
				LogEvent.log(TAG, "URL: " + params[0]);
				URL url = new URL(params[0]);
				URLConnection urlConnection = url.openConnection();
				urlConnection
						.setConnectTimeout(30000);
				urlConnection
						.setReadTimeout(30000);
				urlConnection.setDoInput(true);

				inputStream = new BufferedInputStream(
						urlConnection.getInputStream());

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream), 8);

				StringBuilder sb = new StringBuilder();

				String line = null;
				// Lines are joined with no separators; that is harmless for JSON, whose line
				// breaks are only whitespace.
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}

				String json = sb.toString();

				JSONObject jObj = new JSONObject(json);

				String response = jObj.getString("res_type");

				// A missing "res_type" key throws JSONException instead, so both cases end as
				// null.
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
						// false makes onPostExecute show this text in an error alert.
						return false;
					} else if (response.equalsIgnoreCase("MsgStickyNote")) {
						msgTitle = jObj.getString("msg_title");
						msgDesc = jObj.getString("msg_desc");
						LogEvent.log(TAG, "MsgShow:" + message);
						return true;
					} else {
						// Any other res_type is taken as data: each element of "user_comment"
						// becomes one Comment, in array order; a missing key in any element throws
						// and the whole load ends as null.
						JSONArray arr = jObj.getJSONArray("user_comment");
						for (int i = 0; i < arr.length(); i++) {
							JSONObject obj = arr.getJSONObject(i);
							commentList
									.add(new Comment(obj.getString("proj_id"),
											obj.getString("proj_name"),
											obj.getString("proj_thumb_url"),
											obj.getString("proj_type"),
											obj.getString("proj_city"),
											obj.getString("proj_area"),
											obj.getString("comment_id"), obj
													.getString("user_comment"),
											obj.getString("commented_on")));
						}
						return true;
					}
				} else {
					return null;
				}

			} catch (JSONException e) {
				// Bad JSON anywhere, including a missing key, ends as null and so brings up the
				// "Try Again" alert.
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Reached by the log-only branches above, which also yield null.
			return null;
		}

		/**
		 * Runs on the main thread: null offers a retry, true shows the rows or the placeholder,
		 * false shows the message.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			pd.dismiss();
			if (result == null) {
				// Alerts are shown only while the activity is still alive and not finishing.
				if (MainActivity.weakRef.get() != null) {
					if (!MainActivity.weakRef.get().isFinishing()) {
						displayNetworkAlert(message);
					}
				}

			} else if (result) {
				// An empty list, whether from a sticky note or an empty array, shows the
				// placeholder instead of the list.
				if (commentList.size() == 0) {
					showPlaceHolder();
				} else {
					listView.setVisibility(View.VISIBLE);
					adapter = new CommentsListAdapter(getActivity(),
							R.layout.cell_comment, commentList);
					listView.setAdapter(adapter);
					// Stores "Yes" under IsEditVisibleForComents and shows the overflow menu;
					// showPlaceHolder stores "No" and hides it.
					editor = preferences.edit();
					editor.putString("IsEditVisibleForComents", "Yes");
					editor.commit();
					activity.showOverflowMenu(true);
				}

			} else {
				if (MainActivity.weakRef.get() != null) {
					if (!MainActivity.weakRef.get().isFinishing()) {
						displayErrorAlert(message);
					}
				}

			}
		}
	}

	/**
	 * Caches the views of one row layout so recycled rows skip the findViewById lookups.
	 */
	private static class ItemViewHolder {
		ImageView imgThumb;
		TextView txtProjectName;
		TextView txtComment;
		TextView txtCommentedOn;
		ImageView imgDeleteIcon;
		ImageView imgEditIcon;
		TextView txtBtnRateIt;

	}

	/**
	 * Binds Comment items to cell_comment rows, keeping its own reference to the list so the
	 * delete/update task can change it directly.
	 */
	private class CommentsListAdapter extends ArrayAdapter<Comment> {
		private ArrayList<Comment> list;
		private int resourceId;
		private LayoutInflater inflator;

		public CommentsListAdapter(Context context, int resourceId,
				ArrayList<Comment> list) {
			super(context, resourceId, list);
			// Holds the commentList of the load that built it, so removals through adapter.list
			// also change that list.
			this.list = list;
			this.resourceId = resourceId;
			inflator = getActivity().getLayoutInflater();
		}

		/**
		 * Returning false for every position makes no row selectable, matching the non-clickable
		 * list.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * Reuses convertView when given, else inflates a row and tags it with a holder. Each call
		 * binds the text and thumbnail and sets fresh listeners that capture this row's Comment
		 * and position.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = convertView;
			final Comment info = list.get(position);
			try {
				if (view == null) {
					ItemViewHolder holder = new ItemViewHolder();
					view = inflator.inflate(resourceId, null);
					holder.imgThumb = (ImageView) view
							.findViewById(R.id.img_thumb);
					holder.imgDeleteIcon = (ImageView) view
							.findViewById(R.id.img_project_delete);
					holder.imgEditIcon = (ImageView) view
							.findViewById(R.id.img_project_edit);
					holder.txtProjectName = (TextView) view
							.findViewById(R.id.txt_project_name);
					holder.txtComment = (TextView) view
							.findViewById(R.id.txt_comment);
					holder.txtCommentedOn = (TextView) view
							.findViewById(R.id.txt_commented_on);
					holder.txtBtnRateIt = (TextView) view
							.findViewById(R.id.txt_rate_it);
					view.setTag(holder);
				}
				final ItemViewHolder holder = (ItemViewHolder) view.getTag();

				// The cached file name carries the version given by the last character of the URL
				String[] arr = info.getThumbUrl().split("/");
				String imageNameWithVersion = arr[arr.length - 1];
				// For a last segment such as "house.png?3": the last char '3' gives "_v3",
				// dropping the last two chars leaves "house.png", and the split gives "house" and
				// "png", so the name is "house_v3.png".
				String version = "_v"
						+ imageNameWithVersion.charAt(imageNameWithVersion
								.length() - 1);
				String[] str = imageNameWithVersion.substring(0,
						imageNameWithVersion.length() - 2).split("\\.");
				String imageName = str[0] + version + "." + str[1];
				String dir = info.getProjectId();
				String subDir = "Thumb";
				// A cached thumbnail under the project id and "Thumb" is decoded and shown;
				// otherwise a download task is started with the target image view.
				if (StorageOperations.isProjectImageAvailable(
						iBuildMartSingleton.INSTANCE, dir, subDir, imageName)) {
					holder.imgThumb
							.setImageBitmap(StorageOperations
									.getBitmapFromProjectImages(
											iBuildMartSingleton.INSTANCE, dir,
											subDir, imageName,
											iBuildMartSingleton.SCREEN_WIDTH,
											iBuildMartSingleton.SCREEN_HEIGHT));
				} else {
					new ThumbnailsDownloadTask(dir, subDir, imageName,
							holder.imgThumb).execute(info.getThumbUrl());
				}
				holder.txtProjectName.setText(info.getProjectName());
				holder.txtComment.setText(info.getUserComment());
				holder.txtCommentedOn.setText(info.getCommentedOn());
				// Deletion is asked for through a confirm alert, and only while the activity is
				// alive.
				holder.imgDeleteIcon.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (MainActivity.weakRef.get() != null) {
							if (!MainActivity.weakRef.get().isFinishing()) {
								displayDeletionAlert(info, position);
							}
						}
					}

				});
				// The row view may be recycled, so visibility is set both ways on every bind.
				if (isInEditMode) {
					holder.imgDeleteIcon.setVisibility(View.VISIBLE);
				} else {

					holder.imgDeleteIcon.setVisibility(View.GONE);
				}

				holder.imgEditIcon.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Saved for the update result, which reads this field instead of its own
						// task position.
						positionToUpdate = position;
						initializeEditCommentDialog(info, position);
						final Animation fadeInAnim = AnimationUtils
								.loadAnimation(getActivity(), R.anim.fade_in);
						// Starts invisible and turns visible when the fade-in begins, so the
						// overlay never flashes fully shown before animating.
						rlDialogEditComment.setVisibility(View.INVISIBLE);
						fadeInAnim.setAnimationListener(new AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
								rlDialogEditComment.setVisibility(View.VISIBLE);

							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
							}
						});
						rlDialogEditComment.startAnimation(fadeInAnim);
					}

				});
				// Opens the rate overlay with the same invisible-then-fade-in steps as the edit
				// overlay.
				holder.txtBtnRateIt.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						final Animation fadeInAnim = AnimationUtils
								.loadAnimation(getActivity(), R.anim.fade_in);
						rlDialogRateIt.setVisibility(View.INVISIBLE);
						fadeInAnim.setAnimationListener(new AnimationListener() {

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
			} catch (Exception e) {
				// Any failure while binding, such as a thumbnail URL without the expected dot or
				// length, is only printed; the row is returned as far as it got bound.
				e.printStackTrace();
			}
			return view;
		}
	}

	/**
	 * "Try Again" reruns the full comment load from the saved url, even when the failed call was a
	 * delete or update; Cancel and back just close the alert.
	 */
	private void displayNetworkAlert(String alert) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setMessage(alert);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});

		dialog.setNegativeButton("Try Again",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						new ApiCall().execute(url);
					}
				});

		dialog.setPositiveButton("Cancel",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		dialog.create().show();
	}

	/**
	 * Plain alert whose OK and cancel both just close it.
	 */
	private void displayErrorAlert(String alert) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setMessage(alert);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});

		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.create().show();
	}

	/**
	 * Called with the new mode; rows are rebound so each delete icon follows the flag.
	 */
	public void refreshAdapter(boolean isInEditMode) {
		this.isInEditMode = isInEditMode;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Only OK sends the delete request; Cancel leaves the list as it is.
	 */
	private void displayDeletionAlert(final Comment info, final int position) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setMessage("Are you sure you want to delete this comment?");

		dialog.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String url = iBuildMartSingleton.INSTANCE.getDomain()
						+ iBuildMartSingleton.ENDPOINT_SAVE_DELETE_USER_COMMENT
						+ iBuildMartSingleton.PARAM_TOKEN
						+ iBuildMartSingleton.INSTANCE
								.getEncodedEncrptedUserToken()
						+ iBuildMartSingleton.PARAM_SEPARATOR
						+ iBuildMartSingleton.PARAM_COMMENT_ID
						+ info.getCommentId();
				// Set before execute so the task's onPostExecute removes the row instead of
				// updating it.
				deleteComment = true;
				new ApiCallDeleteOrUpdateComment().execute(url,
						String.valueOf(position));
			}
		});
		dialog.create().show();
	}

	/**
	 * Sends a delete or update request given as a URL plus a row position. true means done, false
	 * means the server sent a message to show, and null means failure.
	 */
	private class ApiCallDeleteOrUpdateComment extends
			AsyncTask<String, Void, Boolean> {
		/**
		 * Parsed from the second argument in doInBackground and used only for deletes.
		 */
		private int position;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(MainActivity.INSTANCE);
			pd.setMessage(getResources()
					.getString(R.string.text_api_progress));
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {

			InputStream inputStream = null;
			// A non-numeric position throws NumberFormatException here, which the catches below do
			// not handle.
			position = Integer.parseInt(params[1]);

			try {
				LogEvent.log(TAG, "URL: " + params[0]);
				URL url = new URL(params[0]);
				URLConnection urlConnection = url.openConnection();
				urlConnection
						.setConnectTimeout(30000);
				urlConnection
						.setReadTimeout(30000);
				urlConnection.setDoInput(true);

				inputStream = new BufferedInputStream(
						urlConnection.getInputStream());

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream), 8);

				StringBuilder sb = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}

				String json = sb.toString();

				JSONObject jObj = new JSONObject(json);

				String response = jObj.getString("res_type");

				if (response != null && !response.isEmpty()) {

					// Only "MsgStickyNote" and "MsgNoDisplay" count as success.
					if (response.equalsIgnoreCase("MsgStickyNote")) {
						msgTitle = jObj.getString("msg_title");
						msgDesc = jObj.getString("msg_desc");
						LogEvent.log(TAG, "MsgStickyNote:" + message);
						return true;
					}
					else if (response.equalsIgnoreCase("MsgNoDisplay")) {
						LogEvent.log(TAG, "MsgNoDisplay:" + jObj.getString("msg"));
						return true;
					}					
					else if (response.equalsIgnoreCase("Warning")) {
						// "Warning", "Error" and any unlisted res_type leave the chain and reach
						// the final null, as a network failure would.
						LogEvent.log(TAG, "Warning:" + jObj.getString("msg"));
					} else if (response.equalsIgnoreCase("Error")) {
						LogEvent.log(TAG, "Error:" + jObj.getString("msg"));
					} else if (response.equalsIgnoreCase("MsgShow")) {
						LogEvent.log(TAG, "MsgShow:" + jObj.getString("msg"));
						// The server's text is kept so onPostExecute can show it in the error
						// alert.
						message = jObj.getString("msg");
						return false;
					} 
				} else {
					return null;
				}

			} catch (JSONException e) {
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			pd.dismiss();
			// Frees the edit dialog's submit button for the next save, whatever the result.
			isButtonClicked = false;
			// Any answer but a failure changes the row here, on the main thread that draws the list:
			// a delete removes it, an update shows the text saved at submit
			if (result != null) {
				if (deleteComment)
					adapter.list.remove(position);
				else
					adapter.list.get(positionToUpdate).setUserComment(updatedComment);
			}
			// This task never resets message, so the network alert shows the last text it held:
			// the low-connection default or an earlier server message.
			if (result == null) {
				if (MainActivity.weakRef.get() != null) {
					if (!MainActivity.weakRef.get().isFinishing()) {
						displayNetworkAlert(message);
					}
				}

			} else if (!result) {
				if (MainActivity.weakRef.get() != null) {
					if (!MainActivity.weakRef.get().isFinishing()) {
						displayErrorAlert(message);
						adapter.notifyDataSetChanged();
					}
				}

			} else if (result) {
				// Redraws rows after the change; if a delete emptied the list, the placeholder
				// replaces it.
				adapter.notifyDataSetChanged();
				if (adapter.list.size() == 0) {
					showPlaceHolder();
				} 
			}
			// Reset after each run so the next edit submit starts from the update case.
			deleteComment = false;
		}
	}

	/**
	 * Shows the empty-state layout with the last sticky-note title and description, stores "No"
	 * under IsEditVisibleForComents with a synchronous commit, and hides the overflow menu.
	 */
	private void showPlaceHolder() {
		mView.findViewById(R.id.place_holder_layout).setVisibility(
				View.VISIBLE);
		((TextView) mView.findViewById(R.id.place_holder_header))
				.setText(msgTitle);
		((TextView) mView.findViewById(R.id.place_holder_description))
				.setText(msgDesc);
		editor = preferences.edit();
		editor.putString("IsEditVisibleForComents", "No");
		editor.commit();
		activity.showOverflowMenu(false);
	}
}
