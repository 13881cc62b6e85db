/*
 * Shows the projects that offer an e-brochure PDF, downloads a chosen brochure and opens it in an
 * external PDF viewer. onCreate builds the listing URL and runs ApiCall, which parses the JSON
 * response off the main thread and fills projectBasicInfoList. Its onPostExecute then either shows
 * an alert, a placeholder, or an EBrochureListAdapter list. Tapping a row's icon calls
 * downloadeBrochure, which opens the file if it is already stored and otherwise runs DownloadFile.
 * The activity fields file and destinationFileName carry the temporary and final paths between
 * these steps, so each new download overwrites them.
 */
package com.caldelio.ibuildmart;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.caldelio.ibuildmart.models.ProjectBasicInfo;
import com.caldelio.ibuildmart.utilities.LogEvent;
import com.caldelio.ibuildmart.utilities.StorageOperations;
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

public class EBrochureActivity extends ActionBarActivity {

	/**
	 * Shared with ApiCall; only its onPostExecute makes the list visible and sets its adapter.
	 */
	private ListView listView;
	/**
	 * msgTitle and msgDesc are set only by a MsgStickyNote response and are read by
	 * showPlaceHolder.
	 */
	private String msgTitle;
	private String msgDesc;
	/**
	 * Text for the next alert. Each task's onPreExecute resets it to the low-connection string,
	 * and only a MsgShow response replaces it with server text.
	 */
	private String message;
	/**
	 * Progress dialog for ApiCall only; DownloadFile shows its own dialog through a field of the
	 * same name.
	 */
	private ProgressDialog pd;
	private EBrochureListAdapter adapter;
	private String url;
	/**
	 * Used before showing dialogs, so no dialog opens once the activity is finishing.
	 */
	private WeakReference<EBrochureActivity> weakRef;
	private ArrayList<ProjectBasicInfo> projectBasicInfoList;
	private String TAG="EBrochureActivity.java";
	private String eBrochureLinkUrl;
	/**
	 * file is the download target in the public Downloads folder. destinationFileName is where a
	 * finished download is renamed to, and its existence marks a brochure as downloaded. ApiCall's
	 * loop also reassigns both fields for each project.
	 */
	private File file;
	private String fileName;
	private File destinationFileName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_list);
		
		setTitle("e-Brochure");
		weakRef = new WeakReference<EBrochureActivity>(this);
		projectBasicInfoList = new ArrayList<>();
		listView = (ListView)findViewById(R.id.builder_listView);
		listView.setDivider(null);
		// The app id and token parameters are joined by the separator; the token comes from the
		// singleton already encoded.
		url = iBuildMartSingleton.INSTANCE.getDomain() + iBuildMartSingleton.ENDPOINT_GET_EBROCHURE+iBuildMartSingleton.PARAM_APP_ID+iBuildMartSingleton.PARAM_SEPARATOR+iBuildMartSingleton.PARAM_TOKEN+iBuildMartSingleton.INSTANCE.getEncodedEncrptedUserToken();
		// The listing is fetched on every creation. A failure can re-run it only through the Try
		// Again button in displayNetworkAlert.
		new ApiCall().execute(url);
		
	}


/*Flurry Agent*/
@Override
protected void onStart() {
	
	super.onStart();
	// Starts an analytics session with verbose logging; onStop ends the same session, so the calls
	// stay paired with the activity's visible lifetime.
	FlurryAgent.onStartSession(this, iBuildMartSingleton.INSTANCE.getAppInfo().getFlurryApiKey());
	FlurryAgent.setLogEnabled(true);
	FlurryAgent.setLogEvents(true);
	FlurryAgent.setLogLevel(Log.VERBOSE);
}

@Override
protected void onStop() {
	
	super.onStop();
	FlurryAgent.onEndSession(this);
}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean isItemProcessed;
		// The home item is the up arrow enabled in onCreate, and tapping it just closes this
		// screen; every other item goes to the default handling.
		switch (item.getItemId()) {

		case android.R.id.home:
			finish();
			isItemProcessed = true;
			break;

		default: 
			isItemProcessed = super.onOptionsItemSelected(item);
			break;
		}
		return isItemProcessed;
	}


	/*Displays the Network Error Alert Dialog*/
	private void displayNetworkAlert(String alert)
	{

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(alert);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			/*Executes when the user cancels the alert. Just Dismisses the dialog*/
			@Override
			public void onCancel(DialogInterface arg0) {


			}
		});

		// Try Again re-runs ApiCall with the same url. It adds to the existing
		// projectBasicInfoList rather than replacing it.
		dialog.setNegativeButton("Try Again",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				//Calls the ApiCall AsyncTask again with the URL as parameter.
				new ApiCall().execute(url);
			}
		});

		// Cancel has no action of its own; pressing it only closes the dialog.
		dialog.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

			}
		});

		AlertDialog alertDialog = dialog.create();
		alertDialog.show();

	}

	/*Displays the Error Dialog*/
	private void displayErrorAlert(String alert)
	{

		// Used for MsgShow responses and has only an OK button, so the user cannot retry from it.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(alert);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			/*Executes when the user cancels the alert. Just Dismisses the dialog*/
			@Override
			public void onCancel(DialogInterface arg0) {


			}
		});

	

		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

			}
		});

		AlertDialog alertDialog = dialog.create();
		alertDialog.show();

	}
	
	
	/*Download EBrochure File*/
	private void downloadeBrochure(ProjectBasicInfo info)
	{
		// Also stores the link in the activity so DownloadFile's caller and this method agree on
		// the URL.
		eBrochureLinkUrl = info.projectEBrochure;
		
		/* Gets the pdf file name for naming the downloaded e-Brochure*/
		String urlParts[] = eBrochureLinkUrl.split("/");
		// The last path segment is treated as a name whose final character is a version. For a
		// link ending in 45/plan.pdf_3, the version is "_v3", dropping two characters leaves
		// "plan.pdf", and the stored name becomes "45_plan_v3.pdf". With more dots, only the first
		// two pieces survive.
		String pdfNameWithVersion = urlParts[urlParts.length-1];
		String version = "_v"+pdfNameWithVersion.charAt(pdfNameWithVersion.length()-1);
		String pdfName = pdfNameWithVersion.substring(0, pdfNameWithVersion.length()-2);
		String nameParts[] = pdfName.split("\\.");
		// The stripped name must contain a dot, or nameParts[1] is out of range.
		pdfName = urlParts[urlParts.length-2]+"_"+nameParts[0]+version+"."+nameParts[1];
		fileName=pdfName;
		
		// The temporary download is written here and moved to destinationFileName only after a
		// successful download.
		file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), pdfName);

			File root = new File(Environment.getExternalStorageDirectory(), "Android/data/com.caldelio.rudra/files/e-Broucher");
			if (!root.exists()) {
				// mkdir creates only the last directory level, so the folders above e-Broucher
				// must already exist for the brochure to be stored.
				root.mkdir();
			}
			destinationFileName = new File(root, fileName);

		// A stored copy is opened directly with no network call. The viewer receives a file Uri
		// typed as application/pdf, and a Toast is shown if no app can handle it.
		if(destinationFileName.exists())
		{
			Uri path = Uri.fromFile(destinationFileName);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(path, "application/pdf");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
			 try {
				 startActivity(intent);
				 }
				 catch(ActivityNotFoundException e) {
				     // No Application Available to View PDF
				     Toast.makeText(EBrochureActivity.this, "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
				   }
			 
		}else
		{
			// The new task is kept in df so that the back key in its progress dialog can cancel
			// it.
			df = new DownloadFile(info); 
			df.execute(eBrochureLinkUrl);
			
		}

	}
	
	/*Displays the Network Error Alert Dialog*/
	private void displayDownloadNetworkAlert(String alert)
	{

		// Shown when DownloadFile fails. Unlike displayNetworkAlert it offers no retry; the user
		// taps the icon again instead.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(alert);
	

		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

			}
		});

		AlertDialog alertDialog = dialog.create();
		alertDialog.show();

	}
	

	/**
	 * Reached when the listing succeeds but yields no projects. Only a MsgStickyNote response
	 * fills the two texts; an empty data array leaves them null.
	 */
	private void showPlaceHolder(){

		findViewById(R.id.place_holder_layout).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.place_holder_header)).setText(msgTitle);
		((TextView)findViewById(R.id.place_holder_description)).setText(msgDesc);
	}

	/*AsyncTask that fetches the projects having an e-Brochure*/
	private class ApiCall extends AsyncTask<String, Void, Boolean>
	{

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			// Not cancelable, so the user waits until onPostExecute dismisses it.
			pd = new ProgressDialog(EBrochureActivity.this);
			pd.setMessage(getResources().getString(R.string.text_api_progress));
			pd.setCancelable(false);

			if(weakRef.get() != null && !weakRef.get().isFinishing()){
				pd.show();
			}

			// Default text for the null result, which covers both network failures and the hidden,
			// warning and error responses.
			message = getString(R.string.low_connection_msg);
		}


		@Override
		protected Boolean doInBackground(String... params) {

			InputStream inputStream = null;
			StringBuilder stringBuilder = new StringBuilder();

			LogEvent.log(TAG, "URL: "+params[0]);
			try{

				URL url = new URL(params[0]);
				URLConnection urlConnection = url.openConnection();
				urlConnection.setConnectTimeout(30000);
				urlConnection.setReadTimeout(30000);
				urlConnection.setDoInput(true);
				inputStream = new BufferedInputStream(urlConnection.getInputStream());

				// readLine strips the line breaks, so the lines are simply concatenated back into
				// one JSON string.
				BufferedReader bfReader = new BufferedReader(new InputStreamReader(inputStream), 8);

				String line;
				while ((line = bfReader.readLine()) != null) {
					stringBuilder.append(line);
				}

				String response = stringBuilder.toString();

				// Every getString here throws JSONException if the key is missing. That ends the
				// parse in the catch below and results in null, which shows the network alert.
				JSONObject jObj = new JSONObject(response);
				String resType = jObj.getString("res_type");

				// getString never returns null, so an empty res_type is the case that skips every
				// branch and ends at the final return null.
				if(resType != null && !resType.isEmpty()){

					// MsgHidden, Warning and Error are only logged; the user sees the generic
					// low-connection alert.
					if(resType.equalsIgnoreCase("MsgHidden")){

						LogEvent.log(TAG, "MsgHidden:"+jObj.getString("msg"));

						return null;
					}else if(resType.equalsIgnoreCase("Warning")){

						LogEvent.log(TAG, "Warning:"+jObj.getString("msg"));

						return null;
					}else if(resType.equalsIgnoreCase("Error")){

						LogEvent.log(TAG, "Error:"+jObj.getString("msg"));

						return null;
					}else if(resType.equalsIgnoreCase("MsgShow")){

						// MsgShow returns false, so onPostExecute shows this server text in the
						// OK-only error dialog.
						message = jObj.getString("msg");

						LogEvent.log(TAG, "MsgShow:"+message);


						return false;
					}else if(resType.equalsIgnoreCase("MsgStickyNote")){

						// MsgStickyNote returns true with an empty list, which makes onPostExecute
						// show the placeholder with these texts.
						msgTitle = jObj.getString("msg_title");
						msgDesc = jObj.getString("msg_desc");

						LogEvent.log(TAG, "MsgStickyNote:"+msgTitle+msgDesc);

						return true;

					}else{

						LogEvent.log(TAG, "Data");

						// Any other res_type value is treated as data and must contain the
						// proj_basic_info array.
						JSONArray projBasicInfoArray = jObj.getJSONArray("proj_basic_info");
						for(int i=0;i<projBasicInfoArray.length();i++){

							
							JSONObject projBasicInfoJsonObj =  projBasicInfoArray.getJSONObject(i);

							// Ratings default to "0" when the key is absent or JSON null; all
							// other fields are required.
							String avgRating = "0", totalRatings = "0";
							
							if(projBasicInfoJsonObj.has("avg_rating") && !projBasicInfoJsonObj.isNull("avg_rating")){

								avgRating = projBasicInfoJsonObj.getString("avg_rating");
							}

							if(projBasicInfoJsonObj.has("total_ratings") && !projBasicInfoJsonObj.isNull("total_ratings")){

								totalRatings = projBasicInfoJsonObj.getString("total_ratings");
							}
							
							ProjectBasicInfo projectBasicInfo = new ProjectBasicInfo(projBasicInfoJsonObj.getString("proj_id"), projBasicInfoJsonObj.getString("proj_name"), projBasicInfoJsonObj.getString("thumb_url"), projBasicInfoJsonObj.getString("proj_type"),
									projBasicInfoJsonObj.getString("proj_city"), projBasicInfoJsonObj.getString("proj_area"), projBasicInfoJsonObj.getString("latitude"), projBasicInfoJsonObj.getString("longitude"), projBasicInfoJsonObj.getString("walkthrough"), avgRating, totalRatings);
							
							projectBasicInfo.projectEBrochure = projBasicInfoJsonObj.getString("proj_ebrochure");
							
							String eBrochureLinkUrl = projBasicInfoJsonObj.getString("proj_ebrochure");
							
							/* Gets the pdf file name for naming the downloaded e-Brochure*/
							String urlParts[] = eBrochureLinkUrl.split("/");
							// Same naming rule as in downloadeBrochure, so a file stored by an
							// earlier download is recognised here by its exact name.
							String pdfNameWithVersion = urlParts[urlParts.length-1];
							String version = "_v"+pdfNameWithVersion.charAt(pdfNameWithVersion.length()-1);
							String pdfName = pdfNameWithVersion.substring(0, pdfNameWithVersion.length()-2);
							String nameParts[] = pdfName.split("\\.");
							pdfName = urlParts[urlParts.length-2]+"_"+nameParts[0]+version+"."+nameParts[1];
							File root =null;
							
							file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), pdfName);

								 root = new File(Environment.getExternalStorageDirectory(), "Android/data/com.caldelio.rudra/files/e-Broucher");
								if (!root.exists()) {
									root.mkdir();
								}
								destinationFileName = new File(root, pdfName);
							
							// The flag chooses the view or download icon in the adapter.
							if(destinationFileName.exists())
								projectBasicInfo.projectEBrochureDownloaded = true;
							else 
								projectBasicInfo.projectEBrochureDownloaded = false;
							
							

							projectBasicInfoList.add(projectBasicInfo);

						}

						// True even for an empty array, which leads to the placeholder.
						return true;
					}
				}
			} catch (JSONException e) {
				// All three catches fall through to the final return null, which onPostExecute
				// turns into the retryable network alert.
				Log.e("JSON Parser", "Error parsing data " + e.toString());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();

				Log.e("JSON Parser", "Error parsing data " + e.toString());
			} catch (IOException e) {
				Log.e("JSON Parser", "Error parsing data " + e.toString());
				e.printStackTrace();
			}finally{

				// Closing the buffered stream also closes the connection's stream.
				if(inputStream != null){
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

			// Dismissed before branching, so the dialog closes on every outcome.
			pd.dismiss();

			if(result == null){

				if(weakRef.get() != null && !weakRef.get().isFinishing()){
					displayNetworkAlert(message);
				}

			}else if(!result){

				// false means a server-provided MsgShow text, shown without retry.
				if(weakRef.get() != null && !weakRef.get().isFinishing()){
					displayErrorAlert(message);
				}

			}else{

				// Covers both MsgStickyNote and an empty data array.
				if(projectBasicInfoList.size() == 0){

					showPlaceHolder();
				}else{

					listView.setVisibility(View.VISIBLE);
					// The adapter holds the same list, so DownloadFile's notifyDataSetChanged
					// redraws rows from the updated flags.
					adapter = new EBrochureListAdapter(EBrochureActivity.this, R.layout.cell_ebrochure, projectBasicInfoList);
					listView.setAdapter(adapter);
				}
			}
		}
	}
	
	/*Downloads the e-Brochure in a background Thread.*/
	private DownloadFile df;

	private class DownloadFile extends AsyncTask<String, String, Boolean> implements DialogInterface.OnKeyListener {
		/**
		 * Separate from the activity's pd so the listing dialog and download dialog do not share
		 * state.
		 */
		ProgressDialog pd;
		
		ProjectBasicInfo info;
		// This download's temporary file; the activity's field moves on to the next download's.
		File partFile = file;
		public DownloadFile(ProjectBasicInfo info) {
			
			this.info = info;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Prepares the generic failure text shown by onPostExecute when the download fails.
			message = getString(R.string.low_connection_msg);
			super.onPreExecute();
			pd = new ProgressDialog(EBrochureActivity.this);
			pd.setMessage("Downloading file. Please wait...");
			pd.setIndeterminate(false);
			// A horizontal bar from 0 to 100, matching the percentages sent by doInBackground.
			pd.setMax(100);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setCancelable(false);


			pd.show();
			// The dialog is not cancelable, so the back key reaches onKey, and that is the only
			// way to stop a download.
			pd.setOnKeyListener(this);

		}

		@Override
		protected Boolean doInBackground(String... params) {

			try {
				URL url = new URL(params[0]);
				URLConnection urlConnection = url.openConnection();
				urlConnection.setConnectTimeout(30000); /* in Milliseconds */
				// The read timeout is ten times that of the listing call, allowing long gaps while
				// a large PDF streams.
				urlConnection.setReadTimeout(300000); /*in Milliseconds*/
				urlConnection.setDoInput(true);
				urlConnection.connect();

				// The server-reported size is the divisor for the progress percentage.
				int lenghtOfFile = urlConnection.getContentLength();
				Log.i("PDF FILE","Lenght of file: " + lenghtOfFile);

				/* input stream to read file, from the connection with its timeouts - with 8k buffer */
				InputStream input = new BufferedInputStream(urlConnection.getInputStream(), 8192);
				OutputStream output = null;
				try {
					/* Output stream to write file */
					output = new FileOutputStream(file);

					// Reads up to 1 KB per pass from an 8 KB buffered stream and writes exactly
					// count bytes so that a short last read is not padded.
					byte data[] = new byte[1024];

					long total = 0;
					int count;

					while ((count = input.read(data)) != -1) {
						total += count;
						// total is a long, so total * 100 cannot overflow for large files. For
						// example, 524288 bytes of 2097152 gives 25.
						String progress = ""+(int) ((total * 100) / lenghtOfFile);
						/*publishing the progress....*/
						publishProgress(progress);

						output.write(data, 0, count);
					}

					output.flush();
				} finally {
					/*closing streams, also after a failed read or write */
					if (output != null)
						output.close();
					input.close();
				}

			} catch (Exception e) {
				// Any failure, including connect, read, write or the percentage arithmetic, ends
				// as false and shows displayDownloadNetworkAlert.
				Log.e("Error: ", e.getMessage());
				return false;
			}

			return true;

		}

		@Override
		protected void onProgressUpdate(String... progress) {
			super.onProgressUpdate(progress);
			// Runs on the main thread with the percentage string from publishProgress.
			pd.setProgress(Integer.parseInt(progress[0]));
			Log.i("DOWNLOADING PDF",progress[0]);
			
		}

		@Override
		protected void onPostExecute(Boolean result) {

			super.onPostExecute(result);
			pd.dismiss();
			// Runs only when the task was not cancelled; after a cancel, onCancelled runs instead.
			if(result){
				
				info.projectEBrochureDownloaded = true;
				// Switches this row's icon from download to view.
				adapter.notifyDataSetChanged();
				/*renaming pdf file*/
				file.renameTo(destinationFileName);

				// Opens the renamed copy the same way downloadeBrochure opens an existing one.
				Uri path = Uri.fromFile(destinationFileName);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(path, "application/pdf");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
				 try {
					 startActivity(intent);
					 }
					 catch(ActivityNotFoundException e) {
					     // No Application Available to View PDF
					     Toast.makeText(EBrochureActivity.this, "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
					   }

			}else{

				if(weakRef.get() != null && !weakRef.get().isFinishing()){
					displayDownloadNetworkAlert(message);
				}
			}


		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			
			// cancel(false) lets doInBackground run to the end and then calls this instead of
			// onPostExecute. Deleting partFile keeps the partial file from being renamed or later
			// reported as downloaded.
			if(partFile.exists())
				partFile.delete();
			Log.i("main Activity","Asyn task Cancled");
		}

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			boolean handled = false;
			// Back is handled here because the dialog itself is not cancelable; other keys return
			// false and keep their default handling.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				handled = true;
				// Cancels whichever task df holds, which is the one most recently started by
				// downloadeBrochure.
				df.cancel(false);
				
				pd.dismiss();
				Log.i("main Activity",""+handled);

			}
			return handled;
		}
	
	}
	
	

	private class EBrochureListAdapter extends ArrayAdapter<ProjectBasicInfo>{

		/**
		 * The adapter keeps its own reference to the list passed in, so rows come from the same
		 * list the activity fills.
		 */
		private LayoutInflater inflator;
		private int resourceId;
		public ArrayList<ProjectBasicInfo> list;

		public EBrochureListAdapter(Context context, int resource, ArrayList<ProjectBasicInfo> list) {

			super(context, resource, list);

			this.list = list;
			resourceId = resource;
			inflator = getLayoutInflater();
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ProjectBasicInfo info = list.get(position);

			try{
				// A view holder is created only for new rows; recycled rows reuse the child views
				// stored in their tag.
				if (null == convertView) {

					ItemViewHolder itemViewHolder = new ItemViewHolder();
					convertView = inflator.inflate(resourceId, null);
					itemViewHolder.imgThumb = (ImageView)convertView.findViewById(R.id.img_thumb2);	
					itemViewHolder.imgDownloadOrView = (ImageView)convertView.findViewById(R.id.icon_download_or_view);
					itemViewHolder.txtProjectName = (TextView)convertView.findViewById(R.id.txt_project_name2);
					itemViewHolder.txtProjectType = (TextView)convertView.findViewById(R.id.txt_project_type2);
					itemViewHolder.txtProjectArea = (TextView)convertView.findViewById(R.id.txt_project_area2);
					convertView.setTag(itemViewHolder);
				}

				ItemViewHolder itemViewHolder = (ItemViewHolder) convertView.getTag();

				/*Thumbnail*/
				String urlParts[] = info.getThumbUrl().split("/");
				// Cached thumbnails are named like brochures but without the parent folder. For
				// thumb.jpg_2 the name is "thumb_v2.jpg", stored under the project id in the
				// "Thumb" folder.
				String imageNameWithVersion = urlParts[urlParts.length-1];
				String version = "_v"+imageNameWithVersion.charAt(imageNameWithVersion.length()-1);
				String nameParts[] = imageNameWithVersion.substring(0, imageNameWithVersion.length()-2).split("\\.");
				String imageName = nameParts[0]+version+"."+nameParts[1];
				String dir = info.getProjectId();
				String subDir = "Thumb";

				// A cached thumbnail is decoded from storage with the screen size passed in.
				if(StorageOperations.isProjectImageAvailable(iBuildMartSingleton.INSTANCE, dir, subDir, imageName)){
					Bitmap thumbBitmap = StorageOperations.getBitmapFromProjectImages(iBuildMartSingleton.INSTANCE, dir, subDir, imageName, iBuildMartSingleton.SCREEN_WIDTH, iBuildMartSingleton.SCREEN_HEIGHT);
					itemViewHolder.imgThumb.setImageBitmap(thumbBitmap);
				}else{
					// Otherwise ThumbnailsDownloadTask gets the same folder, sub-folder and name
					// along with this row's image view and the thumbnail URL.
					new ThumbnailsDownloadTask(dir, subDir, imageName, itemViewHolder.imgThumb).execute(info.getThumbUrl());
				}			    

				/* Project Name */
				itemViewHolder.txtProjectName.setText(info.getProjectName());

				/*Texts*/
				String projectCity = info.getProjectCity();
				String projectLocality = info.getProjectArea();
				String projectType = info.getProjectType();

				itemViewHolder.txtProjectType.setText(projectType);
				// The area line is shown as city, then locality, separated by a comma.
				itemViewHolder.txtProjectArea.setText(projectCity+", "+projectLocality);				

				if( info.projectEBrochureDownloaded)
					itemViewHolder.imgDownloadOrView.setImageResource(R.drawable.view_icon2);
				else
					itemViewHolder.imgDownloadOrView.setImageResource(R.drawable.download_icon2);

				// A new listener is set on every bind, so a recycled row always acts on its
				// current project.
				itemViewHolder.imgDownloadOrView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						downloadeBrochure(info);
					}
				});

			}catch(Exception e){
				// A malformed thumbnail URL or another error here is only printed. The row is
				// returned as far as it was bound, and the list does not crash.
				e.printStackTrace();
			}

			return convertView;
		}

	}

	/**
	 * Static and without outer references; it holds only the child views of one row layout.
	 */
	private static class ItemViewHolder{

		ImageView imgThumb, imgDownloadOrView;
		TextView txtProjectName, txtProjectType, txtProjectArea;
	}
}
