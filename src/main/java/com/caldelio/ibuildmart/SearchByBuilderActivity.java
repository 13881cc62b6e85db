/*
 * Shows a grid of builders fetched from the server and opens a builder's page when its hexagon is
 * tapped. onCreate builds the list URL and starts ApiCall, which reads the JSON on a background
 * thread into buildersList and hands null, false or true to onPostExecute. On true,
 * GridCellAdapter is bound over that same list. On null or false, an alert shows the text held in
 * message, and the network alert's retry reruns ApiCall with the stored url. The tapped builder's
 * name and owner id reach BuilderActivity through iBuildMartSingleton rather than through the
 * intent.
 */
package com.caldelio.ibuildmart;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caldelio.ibuildmart.models.Builder;
import com.caldelio.ibuildmart.utilities.HexagonView;
import com.caldelio.ibuildmart.utilities.LogEvent;
import com.caldelio.rudra.R;
import com.caldelio.smartimage.SmartImageView;
import com.flurry.android.FlurryAgent;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchByBuilderActivity extends ActionBarActivity implements
		AdapterView.OnItemClickListener {

	private GridCellAdapter gridAdapter;
	private GridView gridView;
	/**
	 * Filled by doInBackground and read by the adapter and the cell click handlers; the adapter
	 * wraps this same list object, so clearing or appending here changes what the grid shows.
	 */
	private ArrayList<Builder> buildersList;
	/**
	 * Text for the next alert: reset to the low-connection string before each request and replaced
	 * by the server's msg only on a MsgShow response.
	 */
	private String message;
	private String url;
	private ProgressBar progressBar;
	/**
	 * Checked in onPostExecute so that no dialog is built for an activity that is gone or
	 * finishing.
	 */
	private WeakReference<SearchByBuilderActivity> weakRef;

	private String TAG = "SearchByBuilderActivity.java";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Records this activity's class in the builderParents collection shared through
		// iBuildMartSingleton.
		iBuildMartSingleton.builderParents.push(getClass());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.title_search_by_builder);
		setContentView(R.layout.activity_search_by_builder);
		weakRef = new WeakReference<SearchByBuilderActivity>(this);
		buildersList = new ArrayList<Builder>();
		gridView = (GridView) findViewById(R.id.gridView);
		progressBar = (ProgressBar) findViewById(R.id.sbb_pb);

		// The query is the app id parameter, a separator, then the token parameter followed by the
		// singleton's getEncodedEncrptedUserToken value; url is kept in a field so the Try Again
		// button can resend it.
		url = iBuildMartSingleton.INSTANCE.getDomain() + iBuildMartSingleton.ENDPOINT_GET_BUILDER_LIST
				+ iBuildMartSingleton.PARAM_APP_ID
				+ iBuildMartSingleton.PARAM_SEPARATOR
				+ iBuildMartSingleton.PARAM_TOKEN
				+ iBuildMartSingleton.INSTANCE.getEncodedEncrptedUserToken();
		new ApiCall().execute(url);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop, so a Flurry session spans the time the activity is
		// visible.
		FlurryAgent.onStartSession(this, iBuildMartSingleton.INSTANCE
				.getAppInfo().getFlurryApiKey());
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	// Loads the builder list; result is null on network/parse failure or
	// unhandled response types, false when the server asks to show a message.
	private class ApiCall extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
			// A retry after a failure partway through the builders starts the list again.
			buildersList.clear();
			message = getString(R.string.low_connection_msg);
		}

		@Override
		protected Boolean doInBackground(final String... params) {

			// Stays null unless a MsgShow or data response sets it, so an empty res_type and the
			// MsgHidden, Warning and Error types all end in the network alert with the
			// low-connection text.
			Boolean isSuccess = null;
			String jsonString;
			String responseState;
			InputStream is = null;
			JSONObject jObj;
			try {
				LogEvent.log(TAG, "URL: " + params[0]);
				URL url = new URL(params[0]);
				URLConnection urlConnection = url.openConnection();
				// Both limits are 30000 ms; a stalled connect or a read with no data for 30
				// seconds throws an IOException and ends in the null result.
				urlConnection.setConnectTimeout(30000);
				urlConnection.setReadTimeout(30000);
				urlConnection.setDoInput(true);
				is = new BufferedInputStream(urlConnection.getInputStream());

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				// Lines are joined without their line breaks, which JSON parsing does not need
				// between tokens.
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				jsonString = sb.toString();
				jObj = new JSONObject(jsonString);
				// getString throws JSONException when res_type is absent, which also yields null.
				responseState = jObj.getString("res_type");
				if (responseState != null && !responseState.isEmpty()) {
					if (responseState.equalsIgnoreCase("MsgHidden"))
						LogEvent.log(TAG,
								"MsgHidden:" + jObj.getString("msg"));
					else if (responseState.equalsIgnoreCase("Warning"))
						LogEvent.log(TAG, "Warning:" + jObj.getString("msg"));
					else if (responseState.equalsIgnoreCase("Error")) {
						LogEvent.log(TAG, "Error:" + jObj.getString("msg"));
					} else if (responseState.equalsIgnoreCase("MsgShow")) {
						message = jObj.getString("msg");
						isSuccess = false;
						LogEvent.log(TAG, "MsgShow:" + message);
					} else {
						LogEvent.log(TAG, "Data");
						// Every brand_list entry needs all three string keys; one missing key
						// throws JSONException and returns null, leaving the builders read so far
						// in the list until the next onPreExecute.
						JSONArray arr = jObj.getJSONArray("brand_list");
						for (int i = 0; i < arr.length(); i++) {
							JSONObject obj = arr.getJSONObject(i);
							Builder builder = new Builder(obj
									.getString("builder_display_name"), obj
									.getString("builder_logo_url"),
									obj.getString("proj_owner_id"));

							// Appends to the shared list, which onPreExecute empties before each
							// request.
							buildersList.add(builder);
						}

						isSuccess = true;
					}
				}
			} catch (JSONException e) {
				isSuccess = null;
			} catch (UnsupportedEncodingException e) {
				isSuccess = null;
				e.printStackTrace();
			} catch (IOException e) {
				isSuccess = null;
				e.printStackTrace();
			} finally {
				// Runs on success and on every failure path, so the stream opened above is closed
				// either way.
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			return isSuccess;
		}

		@Override
		protected void onPostExecute(final Boolean isSuccess) {
			super.onPostExecute(isSuccess);
			progressBar.setVisibility(View.GONE);
			// An instance recreated since (on rotation) runs its own request; this one's window
			// is gone.
			if (isChangingConfigurations())
				return;
			// null leads to the network alert with a retry button, and false leads to an alert
			// with OK only; both are skipped when the activity is gone or finishing.
			if (isSuccess == null) {
				if (weakRef.get() != null
						&& !weakRef.get().isFinishing()) {
					displayNetworkAlert(message);
				}
			} else if (!isSuccess) {
				if (weakRef.get() != null
						&& !weakRef.get().isFinishing()) {
					displayErrorAlert(message);
				}

			} else {
				// Only the success path changes the grid's visibility.
				gridView.setVisibility(View.VISIBLE);
				// A new adapter is made on each success; since it wraps buildersList itself, the
				// grid shows exactly what this task appended.
				gridAdapter = new GridCellAdapter(SearchByBuilderActivity.this,
						R.layout.cell_builder, buildersList);
				gridView.setAdapter(gridAdapter);
			}
		}
	}

	private void displayNetworkAlert(String message) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(message);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});

		// Try Again starts a fresh ApiCall, whose onPreExecute empties the list and resets message
		// first.
		dialog.setNegativeButton("Try Again",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new ApiCall().execute(url);
					}
				});

		// on pressing cancel button
		dialog.setPositiveButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		dialog.create().show();
	}

	private void displayErrorAlert(String message) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(message);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.create().show();
	}

	/**
	 * Binds each builder to a cell with a logo, a name and a hexagon; tilesData is the same list
	 * given to the superclass, and getCount and clear work on it directly.
	 */
	private class GridCellAdapter extends ArrayAdapter<Builder> {
		private int resource;
		private LayoutInflater inflator;
		private ArrayList<Builder> tilesData;

		public GridCellAdapter(Context context, int resource, ArrayList<Builder> objects) {
			super(context, resource, objects);

			this.resource = resource;
			this.tilesData = objects;
			inflator = getLayoutInflater();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * false for every position keeps GridView item clicks off; taps are caught by each cell's
		 * hexagon listener instead.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public void clear() {
			tilesData.clear();
		}

		@Override
		public int getCount() {
			return tilesData.size();
		}

		@Override
		public View getView(final int position, View cellView, ViewGroup parent) {
			GridViewHolder holder;
			final Builder itemData = getItem(position);

			// A new cell is inflated once and its child views cached in a GridViewHolder tag; a
			// recycled cell reuses those cached views.
			if (cellView == null) {
				holder = new GridViewHolder();
				cellView = inflator.inflate(resource, null);
				holder.gridImage = (SmartImageView) cellView
						.findViewById(R.id.img_builder_logo);
				holder.hView = (HexagonView) cellView
						.findViewById(R.id.hexagon);
				holder.gridText = (TextView) cellView
						.findViewById(R.id.txt_builder_name);
				cellView.setTag(holder);
			} else {
				holder = (GridViewHolder) cellView.getTag();
				// Drops the bitmap left from the cell's previous position before the new logo URL
				// is set.
				holder.gridImage.setImageBitmap(null);
			}
			holder.gridImage.setImageUrl(itemData.getBuilderLogoUrl());
			holder.gridText.setText(itemData.getBuilderDisplayName());

			// A new listener replaces the old one on every bind, so a recycled cell opens the
			// builder at its current position.
			holder.hView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SearchByBuilderActivity.this,
                            BuilderActivity.class);
                    // The intent carries no extras; the title and owner id are set on the
                    // singleton before startActivity.
                    iBuildMartSingleton.INSTANCE.setBuilderActivityTitle(buildersList
                            .get(position).getBuilderDisplayName());
                    iBuildMartSingleton.INSTANCE.setProjectOwnerId(
                    		buildersList.get(position)
							.getAppProjectOwnerId());
                    startActivity(intent);
                    
                }
            });
			return cellView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}

	/**
	 * Caches a cell's child views so getView avoids repeated findViewById calls on recycled cells.
	 */
	private static class GridViewHolder {
		private SmartImageView gridImage;
		private TextView gridText;
		private HexagonView hView;
	}
}
