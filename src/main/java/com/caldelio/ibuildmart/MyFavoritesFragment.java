/*
 * Fetches the signed-in user's favorite projects from the server, lists them with thumbnails and
 * star ratings, and lets the user remove one after confirming. onCreateView builds the request URL
 * and starts ApiCall, which reads and parses the JSON off the main thread; its onPostExecute then
 * shows the list, a placeholder, or an alert. A row's delete icon leads to displayDeletionAlert
 * and then ApiCallDeleteFavorite, which removes that row from the adapter's list on success. Both
 * tasks write the shared fields pd, message, msgTitle and msgDesc, and they toggle the
 * "IsEditVisible" preference and the activity's overflow menu.
 */
package com.caldelio.ibuildmart;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caldelio.ibuildmart.models.ProjectBasicInfo;
import com.caldelio.ibuildmart.utilities.LogEvent;
import com.caldelio.ibuildmart.utilities.StorageOperations;
import com.caldelio.rudra.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFavoritesFragment extends Fragment {

	/**
	 * Replaced with a new list each time ApiCall starts, and filled on the background thread; it
	 * is read only after onPostExecute runs.
	 */
	private ArrayList<ProjectBasicInfo> favoriteList;
	private ListView listView;
	private ProgressBar progressBar;
	private View mView;
	private ProgressDialog pd;
	private String TAG = "MyFavoritesFragment.java";
	/**
	 * url is kept so "Try Again" can repeat the same request; message holds the text for the next
	 * alert.
	 */
	private String url, message;
	/**
	 * Decides whether each row's delete icon is visible; it is changed only through
	 * refreshAdapter.
	 */
	private boolean isInEditMode;
	private SharedPreferences preferences;
	private FavoritesListAdapter adapter;
	MainActivity activity;
	private SharedPreferences.Editor editor;
	/**
	 * Set from a MsgStickyNote response and shown as the placeholder's header and description.
	 */
	public String msgTitle, msgDesc;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mView = inflater.inflate(R.layout.activity_list, container, false);
		favoriteList = new ArrayList<ProjectBasicInfo>();
		listView = (ListView) mView.findViewById(R.id.builder_listView);
		progressBar = (ProgressBar) mView.findViewById(R.id.builder_pb);
		listView.setDivider(null);
		// This preference file holds the "IsEditVisible" flag, written as "Yes" or "No" depending
		// on whether any favorites are listed.
		preferences = getActivity().getSharedPreferences(
				"RudraPreferences", Context.MODE_PRIVATE);
		// The cast requires the host activity to be a MainActivity, or it throws
		// ClassCastException.
		activity = (MainActivity) getActivity();
		// The URL is the domain, the endpoint, then the token and user id parameters joined by the
		// separator. The fetch starts on every view creation.
		url = iBuildMartSingleton.INSTANCE.getDomain()
				+ iBuildMartSingleton.ENDPOINT_GET_USER_FAVORITES
				+ iBuildMartSingleton.PARAM_TOKEN
				+ iBuildMartSingleton.INSTANCE.getEncodedEncrptedUserToken()
				+ iBuildMartSingleton.PARAM_SEPARATOR
				+ iBuildMartSingleton.PARAM_USER_ID
				+ iBuildMartSingleton.INSTANCE.getSignedInUserId();
		new ApiCall().execute(url);
		return mView;
	}

	/**
	 * The result has three states. null means an I/O or JSON failure, or a res_type that is only
	 * logged, and it leads to the retry alert. false means a MsgShow message and leads to the OK
	 * alert. true means the list (which may be empty) or a sticky note was received.
	 */
	private class ApiCall extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Not cancelable, so the user waits until onPostExecute dismisses it, whatever the
			// outcome.
			pd = new ProgressDialog(MainActivity.INSTANCE);
			pd.setMessage(getResources().getString(R.string.text_api_progress));
			pd.setCancelable(false);
			pd.show();
			// A reload ("Try Again") starts from no rows; the adapter keeps the list it shows
			favoriteList = new ArrayList<ProjectBasicInfo>();
			// The default alert text; only a MsgShow response replaces it with the server's
			// message.
			message = getString(R.string.low_connection_msg);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean success = false;
			InputStream in = null;
			LogEvent.log(TAG, "URL: " + params[0]); // print url..
			try {
				URL url = new URL(params[0]);
				URLConnection urlConnection = url.openConnection();
				// A connect or read timeout throws an IOException, which the catch below turns
				// into null.
				urlConnection.setConnectTimeout(30000);
				urlConnection.setReadTimeout(30000);
				urlConnection.setDoInput(true);

				// grab inputstream from api
				in = new BufferedInputStream(urlConnection.getInputStream());

				// Lines are appended without separators, which is harmless for JSON, where line
				// breaks are only whitespace.
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				String json = sb.toString();
				JSONObject jObj = new JSONObject(json);
				// getString throws JSONException if "res_type" is missing, so such a response also
				// ends as null.
				String response = jObj.getString("res_type");
				if (response != null && !response.isEmpty()) {
					if (response
							.equalsIgnoreCase("MsgHidden")) {
						LogEvent.log(TAG, "MsgHidden:" + jObj.getString("msg"));
					} else if (response
							.equalsIgnoreCase("Warning")) {
						LogEvent.log(TAG, "Warning:" + jObj.getString("msg"));
					} else if (response
							.equalsIgnoreCase("Error")) {
						LogEvent.log(TAG, "Error:" + jObj.getString("msg"));
					} else if (response
							.equalsIgnoreCase("MsgShow")) {
						message = jObj.getString("msg");
						LogEvent.log(TAG, "MsgShow:" + message);
						// Returns false so that onPostExecute shows the server's message with a
						// single OK button.
						return success;
					} else if (response
							.equalsIgnoreCase("MsgStickyNote")) {
						msgTitle = jObj.getString("msg_title");
						msgDesc = jObj.getString("msg_desc");
						LogEvent.log(TAG, "MsgShow:" + message);
						// Returns true with favoriteList still empty, so onPostExecute shows the
						// placeholder with this title and description.
						success = true;
						return success;
					} else {
						// Any other res_type is treated as data. A missing array or a missing key
						// in any entry throws JSONException, so the whole load returns null.
						JSONArray arr = jObj.getJSONArray("user_favorite");
						for (int i = 0; i < arr.length(); i++) {
							JSONObject obj = arr.getJSONObject(i);
							favoriteList.add(new ProjectBasicInfo(obj
									.getString("proj_id"), obj
									.getString("proj_name"), obj
									.getString("thumb_url"), obj
									.getString("proj_type"), obj
									.getString("proj_city"), obj
									.getString("proj_area"), obj
									.getString("avg_rating"), obj
									.getString("total_ratings")));
						}
						success = true;
						return success;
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
				// Runs on every return path, including the early returns inside the try.
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}
			// hidden messages, warnings, errors and empty responses are treated as network failures
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The progress dialog is dismissed before any branch, so it never stays open.
			pd.dismiss();
			if (result == null) {
				// Skips the alert when the activity is gone or closing, because an AlertDialog
				// needs a live window.
				if(MainActivity.weakRef.get() == null || MainActivity.weakRef.get().isFinishing()){
					return;
				}
				displayNetworkAlert(message);
			} else if (!result) {
				if(MainActivity.weakRef.get() == null || MainActivity.weakRef.get().isFinishing()){
					return;
				}
				displayErrorAlert(message);
			} else if (result){
				// An empty array or a sticky-note response gives zero rows, and in that case the
				// placeholder is shown instead of the list.
				if (favoriteList.size() == 0) {
					showPlaceHolder();
				} else {
					listView.setVisibility(View.VISIBLE);
					// The adapter keeps this same list instance. Later removals through
					// adapter.list therefore also change favoriteList, until a reload starts a
					// new one; rows are read from the adapter's list.
					adapter = new FavoritesListAdapter(
							getActivity(), R.layout.cell_favorites,
							favoriteList);
					listView.setAdapter(adapter);
					listView
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								public void onItemClick(
										AdapterView<?> parent,
										View view,
										int position,
										long id) {
									Intent intent = new Intent(
											getActivity(),
											ProjectActivity.class);
									intent.putExtra(
											"title",
											adapter.list.get(
													position)
													.getProjectName());
									intent.putExtra(
											"ProjectId",
											adapter.list.get(
													position)
													.getProjectId());
									startActivity(intent);
								}
							});
					// Edit controls are enabled only when at least one favorite is listed;
					// showPlaceHolder reverses this.
					editor = preferences.edit();
					editor.putString("IsEditVisible", "Yes");
					editor.commit();
					activity.showOverflowMenu(true);
				}
			}
		}
	}

	/**
	 * Used for null results. "Try Again" reruns ApiCall with the stored url, which starts from a
	 * new empty list; "Cancel" leaves the screen as it is.
	 */
	private void displayNetworkAlert(String alert) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setMessage(alert);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
						// do nothing
					}
				});
		dialog.create().show();
	}

	/**
	 * Used for false results: it shows the server's message with only an OK button and does not
	 * retry.
	 */
	private void displayErrorAlert(String alert) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setMessage(alert);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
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

	private class FavoritesListAdapter extends ArrayAdapter<ProjectBasicInfo> {

		public ArrayList<ProjectBasicInfo> list;
		private int resourceId;
		private LayoutInflater inflator;

		public FavoritesListAdapter(Context context, int resource,
				ArrayList<ProjectBasicInfo> list) {
			super(context, resource, list);
			this.list = list;
			this.resourceId = resource;
			// Inflates through the fragment's activity; the context argument is passed only to the
			// superclass.
			inflator = getActivity().getLayoutInflater();
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// Kept final so the delete listener below captures this row's project.
			final ProjectBasicInfo info = list.get(position);
			try {
				// A new row inflates the layout once and caches its views in an ItemViewHolder
				// stored as the tag. Recycled rows skip this step and reuse the holder.
				if (convertView == null) {
					final ItemViewHolder holder = new ItemViewHolder();
					convertView = inflator.inflate(resourceId, null);
					holder.imgThumb = (ImageView) convertView
							.findViewById(R.id.img_thumb);
					holder.imgDeleteIcon = (ImageView) convertView
							.findViewById(R.id.img_project_delete);
					holder.txtProjectName = (TextView) convertView
							.findViewById(R.id.txt_project_name);
					holder.txtProjectType = (TextView) convertView
							.findViewById(R.id.txt_project_type);
					holder.txtProjectArea = (TextView) convertView
							.findViewById(R.id.txt_project_area);
					holder.txtTotalRatings = (TextView) convertView
							.findViewById(R.id.txt_total_ratings);
					holder.imgRate = new ImageView[5];
					holder.imgRate[0] = (ImageView) convertView
							.findViewById(R.id.img_rate_1);
					holder.imgRate[1] = (ImageView) convertView
							.findViewById(R.id.img_rate_2);
					holder.imgRate[2] = (ImageView) convertView
							.findViewById(R.id.img_rate_3);
					holder.imgRate[3] = (ImageView) convertView
							.findViewById(R.id.img_rate_4);
					holder.imgRate[4] = (ImageView) convertView
							.findViewById(R.id.img_rate_5);
					convertView.setTag(holder);
				}

				ItemViewHolder holder = (ItemViewHolder) convertView.getTag();
				// The local file name is derived from the last URL segment. For example,
				// "house.jpg_3" gives version "_v3", is cut to "house.jpg", is split into "house"
				// and "jpg", and becomes "house_v3.jpg". A name without a dot makes index 1 throw,
				// and the catch below then leaves the rest of the row unfilled.
				String thumbImgarray[] = info.getThumbUrl().split("/");
				String thumbImgName = thumbImgarray[thumbImgarray.length - 1];// get
																				// thumbImage
																				// name
				String version = "_v"
						+ thumbImgName.charAt(thumbImgName.length() - 1);
				String newThumbimgName = thumbImgName.substring(0,
						thumbImgName.length() - 2); // removes the two-character
													// version suffix from the name
				thumbImgarray = newThumbimgName.split("\\.");
				thumbImgName = thumbImgarray[0] + version + "."
						+ thumbImgarray[1]; // creates new name
				// If a stored copy exists under the project id and the "Thumb" folder, it is
				// decoded and shown. Otherwise ThumbnailsDownloadTask gets the same id, folder,
				// derived name and this row's ImageView, along with the original URL.
				if (StorageOperations.isProjectImageAvailable(
						iBuildMartSingleton.INSTANCE, info.getProjectId(),
						"Thumb", thumbImgName)) {
					holder.imgThumb.setImageBitmap(StorageOperations
							.getBitmapFromProjectImages(
									iBuildMartSingleton.INSTANCE,
									info.getProjectId(), "Thumb", thumbImgName,
									iBuildMartSingleton.SCREEN_WIDTH,
									iBuildMartSingleton.SCREEN_HEIGHT));
				} else {
					new ThumbnailsDownloadTask(info.getProjectId(), "Thumb",
							thumbImgName, holder.imgThumb)
							.execute(info.getThumbUrl());
				}
				holder.txtProjectName.setText(info.getProjectName());
				holder.txtProjectType.setText(info.getProjectType());
				holder.txtProjectArea.setText(info.getProjectCity() + ", "
						+ info.getProjectArea());
				// The listener is set again on every bind so a recycled row deletes its current
				// project and position, not the one it showed before.
				holder.imgDeleteIcon.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(MainActivity.weakRef.get() == null || MainActivity.weakRef.get().isFinishing()){
							return;
						}
						displayDeletionAlert(info, position);
					}
				});
				// Visibility is set on every bind because recycled rows keep their last state;
				// refreshAdapter forces this rebind.
				if (isInEditMode) {
					holder.imgDeleteIcon.setVisibility(View.VISIBLE);
				} else {
					holder.imgDeleteIcon.setVisibility(View.GONE);
				}
				if (info.getTotalRatings() != 0) {
					holder.txtTotalRatings.setText(info.getTotalRatings()
							+ " Ratings");
				} else {
					holder.txtTotalRatings.setText("Not Yet Rated");
				}
				// For example, 3.5 fills stars 0 to 2 (the loop runs while i <= 2.5) and then puts
				// a half star at index 3. A rating of 4.0 fills four stars and adds no half star,
				// since 4 > 4 is false.
				float ratings = info.getAvgRatings();
				// A recycled row still shows the stars of its earlier project
				for (ImageView star : holder.imgRate)
					star.setImageResource(R.drawable.rating_star_empty);
				int i = 0;
				while (i <= (ratings - 1)) {
					holder.imgRate[i]
							.setImageResource(R.drawable.filled_star_icon);
					i++;
				}
				if (ratings > i) {
					holder.imgRate[i]
							.setImageResource(R.drawable.half_star_icon);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

	/**
	 * Static, so each holder keeps no reference to the fragment.
	 */
	private static class ItemViewHolder {
		ImageView imgThumb, imgDeleteIcon;
		ImageView[] imgRate;
		TextView txtProjectName, txtProjectType, txtProjectArea,
				txtTotalRatings;
	}

	/**
	 * Before the first successful load the adapter is null, so only the flag is stored, and it
	 * takes effect when rows are first bound.
	 */
	public void refreshAdapter(boolean isInEditMode) {
		this.isInEditMode = isInEditMode;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Nothing is sent until OK is pressed; Cancel leaves the list unchanged.
	 */
	private void displayDeletionAlert(final ProjectBasicInfo info,
			final int position) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setMessage("Are you sure you want to remove this project from your favorite list?");
		dialog.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				});
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The same URL pattern as the load request, with the project id appended
						// as one more parameter.
						String url = iBuildMartSingleton.INSTANCE.getDomain()
								+ iBuildMartSingleton.ENDPOINT_SAVE_DELETE_USER_FAVORITE
								+ iBuildMartSingleton.PARAM_TOKEN
								+ iBuildMartSingleton.INSTANCE
										.getEncodedEncrptedUserToken()
								+ iBuildMartSingleton.PARAM_SEPARATOR
								+ iBuildMartSingleton.PARAM_USER_ID
								+ iBuildMartSingleton.INSTANCE.getSignedInUserId()
								+ iBuildMartSingleton.PARAM_SEPARATOR
								+ iBuildMartSingleton.PARAM_PROJ_ID
								+ info.getProjectId();
						// The position goes in as a String because the task's parameter type is
						// String, and doInBackground parses it back.
						new ApiCallDeleteFavorite().execute(url, String.valueOf(position));
					}

				});
		dialog.create().show();

	}

	/**
	 * Uses the same null, false and true result rules as ApiCall, but here success means the
	 * server reported MsgNoDisplay or MsgStickyNote.
	 */
	private class ApiCallDeleteFavorite extends AsyncTask<String, Void, Boolean> {
		/**
		 * Set in doInBackground and read in onPostExecute, which AsyncTask runs after the
		 * background step finishes.
		 */
		private int position;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(MainActivity.INSTANCE);
			pd.setMessage(getResources().getString(R.string.text_api_progress));
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean success = false;
			InputStream in = null;
			position = Integer.parseInt(params[1]);
			LogEvent.log(TAG, "URL: " + params[0]); // print url..
			try {
				URL url = new URL(params[0]);
				URLConnection urlConnection = url.openConnection();
				urlConnection.setConnectTimeout(30000);
				urlConnection.setReadTimeout(30000);
				urlConnection.setDoInput(true);

				// grab inputstream from api
				in = new BufferedInputStream(urlConnection.getInputStream());

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				String json = sb.toString();
				JSONObject jObj = new JSONObject(json);
				String response = jObj.getString("res_type");
				if (response != null && !response.isEmpty()) {
					// MsgNoDisplay counts as a successful removal; its message is only logged.
					if (response
							.equalsIgnoreCase("MsgNoDisplay")) {
						// MsgNoDisplay
						LogEvent.log(TAG,
								"MsgNoDisplay:" + jObj.getString("msg"));
						success = true;
						return success;
					} else if (response
							.equalsIgnoreCase("Warning")) {
						LogEvent.log(TAG, "Warning:" + jObj.getString("msg"));
					} else if (response
							.equalsIgnoreCase("Error")) {
						LogEvent.log(TAG, "Error:" + jObj.getString("msg"));
					}
					else if (response
							.equalsIgnoreCase("MsgShow")) {
						LogEvent.log(TAG, "MsgShow:" + jObj.getString("msg"));
						message = jObj.getString("msg");
						return success;
					} else if (response
							.equalsIgnoreCase("MsgStickyNote")) {
						LogEvent.log(TAG, "MsgStickyNote:" + message);
						msgTitle = jObj.getString("msg_title");
						msgDesc = jObj.getString("msg_desc");
						success = true;
						return success;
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
			// warnings, errors, unknown and empty responses are treated as network failures
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			pd.dismiss();
			if (result == null) {
				if(MainActivity.weakRef.get() == null || MainActivity.weakRef.get().isFinishing()){
					return;
				}
				displayNetworkAlert(message);
			} else if (!result) {
				if(MainActivity.weakRef.get() == null || MainActivity.weakRef.get().isFinishing()){
					return;
				}
				displayErrorAlert(message);
			} else if (result) {
				// Removes the row on the main thread that draws the list, and redraws. When the
				// last favorite is gone, the placeholder replaces the list and edit controls are
				// turned off.
				adapter.list.remove(position);
				adapter.notifyDataSetChanged();
				if (adapter.list.size() == 0) {
					showPlaceHolder();
				}
			}
		}
	}

	/**
	 * Shows the placeholder layout with the last sticky-note texts, records "IsEditVisible" as
	 * "No", and hides the overflow menu. It is used both when a load finds no favorites and when
	 * the last favorite is deleted.
	 */
	private void showPlaceHolder() {
		mView.findViewById(R.id.place_holder_layout).setVisibility(View.VISIBLE);
		((TextView) mView.findViewById(R.id.place_holder_header))
				.setText(msgTitle);
		((TextView) mView.findViewById(R.id.place_holder_description))
				.setText(msgDesc);
		editor = preferences.edit();
		editor.putString("IsEditVisible", "No");
		editor.commit();
		activity.showOverflowMenu(false);
	}
}
