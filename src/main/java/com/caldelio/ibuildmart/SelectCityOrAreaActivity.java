/*
 * Lists cities or areas fetched from a server, chosen by the "selectCity" intent extra, and stores
 * the user's pick in iBuildMartSingleton. onCreate builds the request URL and starts ApiCall. Its
 * background step parses the JSON into cityList, and its post-execute step shows a retry or error
 * dialog or binds CityListAdapter to the list. Picking a city opens a new instance of this
 * activity in area mode and finishes the current one, while picking an area only records it. The
 * shared fields cityList, message and url are written by the task and read by the UI callbacks.
 */
package com.caldelio.ibuildmart;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caldelio.ibuildmart.models.CityOrArea;
import com.caldelio.ibuildmart.utilities.LogEvent;
import com.caldelio.rudra.R;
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

public class SelectCityOrAreaActivity extends ActionBarActivity implements
		OnItemClickListener {

	private String TAG = "SelectCity.java";
	/**
	 * Lets onPostExecute check that the activity still exists and is not finishing before it shows
	 * a dialog.
	 */
	private WeakReference<SelectCityOrAreaActivity> weakRef;
	private ListView listView;
	private CityListAdapter adapter;
	private ArrayList<CityOrArea> cityList;
	private String message, url;
	private ProgressBar progressBar;
	/**
	 * someItemClicked records whether any row was tapped; together with selectCity it decides
	 * whether leaving this screen clears the stored area.
	 */
	private boolean selectCity = false, someItemClicked = false;;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_list);
		weakRef = new WeakReference<SelectCityOrAreaActivity>(this);
		cityList = new ArrayList<CityOrArea>();
		listView = (ListView) findViewById(R.id.builder_listView);
		progressBar = (ProgressBar) findViewById(R.id.builder_pb);

		listView.setDivider(null);
		// A missing extra means false, so the screen opens in area mode.
		selectCity = getIntent().getBooleanExtra("selectCity", false);
		// City mode sends only the token; area mode also appends the stored city name,
		// URL-encoded, so the server returns the areas of that city.
		if (selectCity) 
			url = iBuildMartSingleton.INSTANCE.getDomain() +
			iBuildMartSingleton.ENDPOINT_GET_CITIES + iBuildMartSingleton.PARAM_TOKEN
			+ iBuildMartSingleton.INSTANCE.getEncodedEncrptedUserToken();
		
		else
			url = iBuildMartSingleton.INSTANCE.getDomain() + 
			iBuildMartSingleton.ENDPOINT_GET_AREAS + iBuildMartSingleton.PARAM_TOKEN
			+ iBuildMartSingleton.INSTANCE.getEncodedEncrptedUserToken() + iBuildMartSingleton.PARAM_SEPARATOR
			+ iBuildMartSingleton.PARAM_CITY_NAME + iBuildMartSingleton.urlEncode(iBuildMartSingleton.INSTANCE.getCity());

		// The request runs off the main thread; cityList is filled in doInBackground and bound in
		// onPostExecute.
		new ApiCall().execute(url);
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, iBuildMartSingleton.INSTANCE.getAppInfo().getFlurryApiKey());
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}


	/*
	 * Handle action bar button click
	 * @see
	 * android.support.v4.app.FragmentActivity#onOptionsItemSelected(android
	 * .view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			
			// Leaving area mode without tapping a row resets the stored area to an empty string.
			if( !(selectCity) && !(someItemClicked))
				iBuildMartSingleton.INSTANCE.setArea("");
			
			// navigate to the activity that opened the city/area selection

			Intent parentIntent = new Intent(this, iBuildMartSingleton.selectCityOrAreaParents.pop());
			// CLEAR_TOP brings an existing parent instance to the front and drops the activities
			// above it instead of stacking a new copy.
			parentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			parentIntent.putExtra("selectCity", true);
			startActivity(parentIntent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}



	/**
	 * "Try Again" reruns ApiCall with the same url, while Cancel or a dismissal leaves the
	 * activity open with an empty list.
	 */
	private void displayNetworkAlert(String alert) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(alert);
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});

		dialog.setNegativeButton("Try Again", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				new ApiCall().execute(url);
			}
		});

		dialog.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {

			}
		});
		dialog.create().show();
	}

	/**
	 * Both OK and cancelling close the activity, because this dialog carries a server message
	 * rather than a connection failure.
	 */
	private void displayErrorAlert(String alert) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(alert);
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});

		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				finish();
			}
		});
		dialog.create().show();
	}
	
	

	private class ApiCall extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
			// message starts as the low-connection text, so every null result shows it unless
			// MsgShow overwrote it first.
			message = getString(R.string.low_connection_msg);
		}

		// null: request failed or no usable data, false: server message to show, true: list loaded
		@Override
		protected Boolean doInBackground(String... params) {
			InputStream is = null;
			LogEvent.log(TAG,"URL: "+params[0]);
			try
			{
				URL url = new URL(params[0]);
				URLConnection urlConnection = (url
						.openConnection());
				// Connect and read time out after 30 seconds each; a timeout raises IOException
				// and ends with null.
				urlConnection.setConnectTimeout(1000 * 30);
				urlConnection.setReadTimeout(1000 * 30);
				urlConnection.setDoInput(true);
				is = new BufferedInputStream(
						urlConnection.getInputStream());
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is), 8);
				StringBuilder builder = new StringBuilder();
				String line = null;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                String json = builder.toString();
                JSONObject jObj = new JSONObject(json);
                // A missing res_type makes getString throw JSONException, which yields null.
                String status = jObj.getString("res_type");
                if (status!=null && !status.isEmpty()) {
        			// MsgHidden, Warning and Error are only logged; returning null leaves message
        			// at its default, so the user sees the retry dialog.
        			if (status.equalsIgnoreCase("MsgHidden")) {
        				LogEvent.log(TAG,"MsgHidden:"+jObj.getString("msg"));
        				return null;
        			}
        			else if (status.equalsIgnoreCase("Warning")) {
        				LogEvent.log(TAG,"Warning:"+jObj.getString("msg"));
        				return null;
        			}
        			else if (status.equalsIgnoreCase("Error")) {
        				LogEvent.log(TAG,"Error:"+jObj.getString("msg"));
        				return null;
        			}
        			else if (status.equalsIgnoreCase("MsgShow")) {
        				// The server text replaces message, and false makes onPostExecute show the
        				// error alert that closes the activity.
        				message = jObj.getString("msg");
        				LogEvent.log(TAG,"MsgShow:"+message);
        				return false;
        			}
        			
        			// Any other res_type counts as success. The "cities" key wins when present,
        			// otherwise "areas" is read; if both are missing, getJSONArray throws and the
        			// result is null.
        			JSONArray arr;
        			if (jObj.has("cities"))
        				arr = jObj.getJSONArray("cities");
        			else
        				arr = jObj.getJSONArray("areas");
        			// Each entry is cast to String and starts unselected. In city mode, an entry
        			// equal to the stored city is checked, so if that city is the third entry,
        			// index 2 shows the check icon.
        			for (int i = 0; i < arr.length(); i++)
        			{
        				cityList.add(new CityOrArea((String)arr.get(i),false));
        				if (jObj.has("cities") && iBuildMartSingleton.INSTANCE.getCity().equals(arr.get(i)))
        					cityList.get(i).setSelected();
        			}
        			return true;
                }
                // An empty res_type also ends as null.
                return null;
			
			}
			catch (JSONException e) {
                return null;
            }
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				// The finally block closes the stream on every path, including the early returns.
				if (is!=null)
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			progressBar.setVisibility(View.GONE);
			if (result==null)
			{
				// Dialogs are skipped when the activity is gone or finishing.
				if (weakRef.get()!=null && !weakRef.get().isFinishing())
					displayNetworkAlert(message);
			}
			else if (!result)
			{
				if (weakRef.get()!=null && !weakRef.get().isFinishing())
					displayErrorAlert(message);
			}
			else {
				// The list becomes visible and clickable only after a successful load.
				listView.setVisibility(View.VISIBLE);
				adapter =new CityListAdapter(SelectCityOrAreaActivity.this, R.layout.cell_simple, cityList);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(SelectCityOrAreaActivity.this);
			}
		}
	}
	/**
	 * Caches the two child views of a row so getView avoids repeated findViewById calls.
	 */
	private static class ItemViewHolder {
		ImageView imgCheckIcon;
		TextView txtCityOrAreaName;
		
	}
	private class CityListAdapter extends ArrayAdapter<CityOrArea> {

		private ArrayList<CityOrArea> list;
		private int resourceId;
		private LayoutInflater inflator;

		public CityListAdapter(Context context, int resourceId,
				ArrayList<CityOrArea> list) {
			super(context, resourceId, list);
			this.list = list;
			this.resourceId = resourceId;
			// Uses the enclosing activity's inflater.
			inflator = getLayoutInflater();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder;
			CityOrArea info = list.get(position);
			try
			{
			// A row is inflated only when no recycled view is offered, and its holder is stored as
			// the view's tag.
			if (convertView == null) {
				holder = new ItemViewHolder();
				convertView = inflator.inflate(this.resourceId, null);
				holder.imgCheckIcon = (ImageView) convertView.findViewById(R.id.img_selected_icon);
				holder.txtCityOrAreaName = (TextView) convertView.findViewById(R.id.txt_city_or_area_name);
				convertView.setTag(holder);
			}
			holder = (ItemViewHolder) convertView.getTag();
			// Visibility is set in both branches because a recycled row keeps the state of the
			// item it showed before.
			if (info.isSelected())
			{
				holder.imgCheckIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.imgCheckIcon.setVisibility(View.GONE);
			}
			holder.txtCityOrAreaName.setText(info.getCityOrAreaName());
			}
			catch(Exception e) {
				// Any exception is printed, and the possibly unfilled row is still returned.
				e.printStackTrace();
			}
			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Setting this flag stops Up and Back from clearing the area just chosen.
		someItemClicked = true;

		/*
		 * Marking the selected item as true(Selected Item); all others as false (Not Selected)
		 */
		for (int i = 0; i < cityList.size(); i++)
		{
			// Clearing every item before marking one keeps at most one item checked.
			cityList.get(i).setUnSelected();
		}
		cityList.get(position).setSelected();
		adapter.notifyDataSetChanged();
		
		// Picking a city stores it and opens a new area-mode instance, which builds its URL from
		// that city; finishing this one means Back from areas does not return here. Picking an
		// area stores it and keeps the list open.
		if (selectCity)
		{
			Intent intent = new Intent(SelectCityOrAreaActivity.this,SelectCityOrAreaActivity.class);
			intent.putExtra("selectCity", false);
			iBuildMartSingleton.INSTANCE.setCity(cityList.get(position).getCityOrAreaName());
			startActivity(intent);
			finish();
		}
		else
			iBuildMartSingleton.INSTANCE.setArea(cityList.get(position).getCityOrAreaName());
	}
	
	@Override
	public void onBackPressed() {
		// After the default back handling, the same rule as Up clears the area if none was picked
		// in area mode.
		super.onBackPressed();
		
		if( !(selectCity) && !(someItemClicked))
			iBuildMartSingleton.INSTANCE.setArea("");
		
	}
	
	
}
