/*
 * Fetches a list of project summaries from the server and shows it in two switchable panes: a
 * chronological list fragment and a map fragment. onCreate picks the request URL from singleton
 * settings and the app_id resource, then starts ApiCall. ApiCall parses the JSON into
 * projectBasicInfoList on a background thread and returns a three-way Boolean: null for network or
 * ignored failures, false for a server message to show, true for data. onPostExecute then splits
 * projects by their coordinates between the map and a no-listings list kept in the singleton. Tab
 * clicks and the map-type menu depend on that list and on which pane is visible.
 */
package com.caldelio.ibuildmart;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldelio.ibuildmart.models.ProjectBasicInfo;
import com.caldelio.ibuildmart.utilities.AppForegroundToBackground;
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

public class BuilderActivity extends ActionBarActivity {

    /**
     * Log tag passed to LogEvent.log for the request URL and server messages.
     */
    private String TAG = "BuilderActivity.java";
    private MenuItem miStandard;
    private MenuItem miSatellite;
    private MenuItem miHybrid;
    private MenuItem miMapType;
    private FragmentManager fragmentManager;
    private FrameLayout flChronologicalView, flGeographicalView;
    private MapViewFragment geographicalFragment;
    private ChronologicalFragment chronologicalFragment;
    private ImageView imgChronologicalView, imgGeographicalView;
    private ProgressBar progressBar;
    /**
     * Filled by ApiCall.doInBackground and read on the UI thread afterwards; while it is empty,
     * tab clicks do nothing.
     */
    private ArrayList<ProjectBasicInfo> projectBasicInfoList;
    /**
     * Created and shown in onPreExecute, dismissed in onPostExecute.
     */
    ProgressDialog pd;
    /**
     * Text for the network and error alerts: reset to the low-connection string before each
     * request and replaced by the server "msg" only for a MsgShow response.
     */
    private String message;
    /**
     * Kept as a field so the Try Again button can rerun the same request.
     */
    private String url;
    /**
     * Checked before showing any dialog, so no dialog opens on an activity that is gone or
     * finishing.
     */
    private WeakReference<BuilderActivity> weakRef;

    private RelativeLayout rlStickyNote;
    private TextView txtStickyNoteTitle;
    /**
     * msgTitle and msgDesc are set only by a MsgStickyNote response; otherwise showPlaceHolder
     * shows them as null texts.
     */
    private String msgTitle;
    private String msgDesc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(iBuildMartSingleton.INSTANCE.getBuilderActivityTitle());
        setContentView(R.layout.activity_builder);


        //Adding this activity to the parent stacks.
        iBuildMartSingleton.projectParents.push(this.getClass());
        iBuildMartSingleton.noListingsParents.push(this.getClass());

        weakRef = new WeakReference<>(this);
        projectBasicInfoList = new ArrayList<ProjectBasicInfo>();
        progressBar = (ProgressBar)findViewById(R.id.pb);
        flChronologicalView = (FrameLayout)findViewById(R.id.chronological_view);
        flGeographicalView = (FrameLayout)findViewById(R.id.geographical_view);
        imgChronologicalView = (ImageView)findViewById(R.id.img_chronological);
        imgGeographicalView = (ImageView)findViewById(R.id.img_geographical);
        fragmentManager = getSupportFragmentManager();

        // A recreated activity gets back the fragments it had; only a missing one is added here,
        // and the references are kept for onPostExecute and the menu handlers.
        chronologicalFragment = (ChronologicalFragment) fragmentManager.findFragmentById(R.id.chronological_view);
        geographicalFragment = (MapViewFragment) fragmentManager.findFragmentById(R.id.geographical_view);
        if (chronologicalFragment == null) {
            chronologicalFragment = new ChronologicalFragment();
            fragmentManager.beginTransaction().add(R.id.chronological_view, chronologicalFragment).commit();
        }

        if (geographicalFragment == null) {
            geographicalFragment = new MapViewFragment();
            fragmentManager.beginTransaction().add(R.id.geographical_view, geographicalFragment).commit();
        }

        //Chronological view tab on click listener.
        imgChronologicalView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Switching only works once at least one project has loaded; invalidateOptionsMenu
                // makes onPrepareOptionsMenu run again, so the map-type item follows the visible
                // pane.
                if(projectBasicInfoList.size()!=0) {
                    flChronologicalView.setVisibility(View.VISIBLE);
                    flGeographicalView.setVisibility(View.GONE);
                    imgChronologicalView.setImageResource(R.drawable.chronological_tab_selected);
                    imgGeographicalView.setImageResource(R.drawable.geographical_tab_normal);
                    invalidateOptionsMenu();
                }
            }
        });

        //Geographical view tab on click listener.
        imgGeographicalView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(projectBasicInfoList.size()!=0) {
                    flChronologicalView.setVisibility(View.GONE);
                    flGeographicalView.setVisibility(View.VISIBLE);
                    imgChronologicalView.setImageResource(R.drawable.chronological_tab_normal);
                    imgGeographicalView.setImageResource(R.drawable.geographical_tab_selected);
                    invalidateOptionsMenu();
                }
            }
        });

        // An app_id of "1" chooses between the builder endpoint and the top-rated endpoint; any
        // other value uses the per-app endpoint. With "1", a non-null project owner id selects the
        // builder endpoint and is appended after the separator.
        if(getResources().getString(R.string.app_id).equals("1")){
            if(iBuildMartSingleton.INSTANCE.getProjectOwnerId()!=null){
                //Get Project Basic Info By Builder.
                url = iBuildMartSingleton.INSTANCE.getDomain() +
                        iBuildMartSingleton.ENDPOINT_GET_PBI_BY_BUILDER +
                        iBuildMartSingleton.PARAM_TOKEN + iBuildMartSingleton.INSTANCE.getEncodedEncrptedUserToken()
                        + iBuildMartSingleton.PARAM_SEPARATOR + iBuildMartSingleton.PARAM_PROJECT_OWNER_ID
                        + iBuildMartSingleton.INSTANCE.getProjectOwnerId();
            }
            else {
                //Get Project Basic Info By Top Rated.
                url = iBuildMartSingleton.INSTANCE.getDomain() +
                        iBuildMartSingleton.ENDPOINT_GET_PBI_BY_TOP_RATED +
                        iBuildMartSingleton.PARAM_TOKEN + iBuildMartSingleton.INSTANCE.getEncodedEncrptedUserToken();
            }
        }
        else {
            //Get Project Basic Info By APP.
            url = iBuildMartSingleton.INSTANCE.getDomain() +
                    iBuildMartSingleton.ENDPOINT_GET_PBI_BY_APP +
                    iBuildMartSingleton.PARAM_APP_ID +
                    iBuildMartSingleton.PARAM_SEPARATOR +
                    iBuildMartSingleton.PARAM_TOKEN +
                    iBuildMartSingleton.INSTANCE.getEncodedEncrptedUserToken();
        }

        // Starts the first fetch; the result is handled in ApiCall.onPostExecute.
        new ApiCall().execute(url);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // If leaving this activity sends the whole app to the background, a flag is saved in the
        // APP_STATUS preferences; onStart clears it.
        boolean goneToBackground = AppForegroundToBackground.isApplicationBroughtToBackground(this);
        if(goneToBackground){
            AppForegroundToBackground.setFlagIFAppGoneToBackGround(
                    getSharedPreferences("APP_STATUS", Context.MODE_PRIVATE), true);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts an analytics session with the key from the singleton app info; onStop ends it.
        FlurryAgent.onStartSession(this, iBuildMartSingleton.INSTANCE.getAppInfo().getFlurryApiKey());
        boolean isAppGoneToBack = getSharedPreferences("APP_STATUS", Context.MODE_PRIVATE)
                .getBoolean("in_background", false);

        // On return to the foreground the "in_background" flag is reset, so it only marks the time
        // spent in the background.
        if (isAppGoneToBack) {
            SharedPreferences sharedPreferences = getSharedPreferences("APP_STATUS", Context.MODE_PRIVATE);
            AppForegroundToBackground.setFlagIFAppGoneToBackGround(sharedPreferences, false);
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_map_type, menu);
        // Menu items are cached so onOptionsItemSelected can swap icons and onPrepareOptionsMenu
        // can hide the map-type item.
        miStandard = menu.findItem(R.id.standard);
        miSatellite = menu.findItem(R.id.satellite);
        miHybrid = menu.findItem(R.id.hybrid);
        miMapType = menu.findItem(R.id.map_type);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean onOptionsItemSelected = false;
        switch (item.getItemId()) {
            // Home (up) just finishes this activity and returns to whatever is below it.
            case android.R.id.home: {
                onOptionsItemSelected = true;
                finish();
            }
            break;
            case R.id.standard: {
                // Each map-type case sets the fragment's map type and marks only the chosen icon
                // as selected. These cases leave the return value false.
                geographicalFragment.setMapType(iBuildMartSingleton.ViewType.STANDARD);
                miStandard.setIcon(R.drawable.standard_view_selected);
                miSatellite.setIcon(R.drawable.satellite_view_normal);
                miHybrid.setIcon(R.drawable.hybrid_view_normal);
            }
            break;
            case R.id.satellite: {
                geographicalFragment.setMapType(iBuildMartSingleton.ViewType.SATELLITE);
                miStandard.setIcon(R.drawable.standard_view_normal);
                miSatellite.setIcon(R.drawable.satellite_view_selected);
                miHybrid.setIcon(R.drawable.hybrid_view_normal);
            }
            break;
            case R.id.hybrid: {
                geographicalFragment.setMapType(iBuildMartSingleton.ViewType.HYBRID);
                miStandard.setIcon(R.drawable.standard_view_normal);
                miSatellite.setIcon(R.drawable.satellite_view_normal);
                miHybrid.setIcon(R.drawable.hybrid_view_selected);
            }
            break;
            default: {
                onOptionsItemSelected = super.onOptionsItemSelected(item);
            }
            break;
        }

        return onOptionsItemSelected;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The map-type item is shown only while the geographical pane is visible; the first time,
        // it follows the layout's default visibility.
        boolean visible = flGeographicalView.getVisibility() == View.VISIBLE;
        miMapType.setVisible(visible);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The block flag is checked on every resume, so a block set while the activity was paused
        // still shows the alert.
        if (iBuildMartSingleton.BLOCK_APP ) {
            displayAppBlockAlert(iBuildMartSingleton.APP_BLOCK_MESSAGE);
        }
    }

    /**
     * Alert dialog displayed if internet connection is not available
     *
     * @param message message to be displayed on the dialog
     */
    private void displayNetworkAlert(String message) {
        // Backing out of the dialog and the "Cancel" button both finish the activity; only "Try
        // Again" stays on this screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        builder.setNegativeButton("Try Again", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //this code will be executed on try again button clicked

                //EXECUTE ASYNCTASK TO RECALL THE API
                new ApiCall().execute(url);
            }
        });

        builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                //this code will be executed on cancel button clicked
                finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Alert dialog displayed if an error occurs on server side
     *
     * @param message message to be displayed on the dialog
     */
    private void displayErrorAlert(String message) {
        // Every way out of this dialog (OK or cancel) finishes the activity, so a server error
        // message ends the screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                //this code will be executed on OK button clicked
                finish();
            }

        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Alert dialog displayed if app is blocked
     *
     * @param message message to be displayed on the dialog
     */
    private void displayAppBlockAlert(String message) {
        // Shown only while the activity is alive and not finishing; OK finishes it.
        if( weakRef.get() != null && !weakRef.get().isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message);
            builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //this code will be executed on OK button clicked
                    finish();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    //Method to show placeholder when there are not data received.
    private void showPlaceHolder(){
        // Used when the fetch succeeded but produced no projects; the texts come from a
        // MsgStickyNote response if there was one.
        findViewById(R.id.place_holder_layout).setVisibility(View.VISIBLE);
        TextView txtHeader = (TextView)findViewById(R.id.place_holder_header);
        txtHeader.setText(msgTitle);
        TextView txtDescription = (TextView)findViewById(R.id.place_holder_description);
        txtDescription.setText(msgDesc);
    }


    /**
     * AsyncTask to call the API
     */
    private class ApiCall extends AsyncTask<String, Void, Boolean> {
        /**
         * The progress dialog cannot be cancelled, so the user waits until onPostExecute dismisses
         * it. The default message is set first so that every null result shows the low-connection
         * text.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new ProgressDialog(BuilderActivity.this);
            pd.setMessage(getResources().getString(R.string.text_api_progress));
            pd.setCancelable(false);
            pd.show();
            message = getString(R.string.low_connection_msg);
            // A retry after a failure partway through the projects starts the list again.
            projectBasicInfoList.clear();
        }

        @Override
        protected Boolean doInBackground(String... param) {
            InputStream is = null;
            JSONObject jObj = null;
            String json = "";
            LogEvent.log(TAG, "URL: " + param[0]);
            try {
                URL url = new URL(param[0]);
                URLConnection connection = url.openConnection();
                // Connecting and reading are each limited to 30 seconds; a timeout raises an
                // IOException, which returns null.
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setDoInput(true);
                //declare  InputStream
                is = new BufferedInputStream(connection.getInputStream());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            try {
                // Lines are joined without separators, which does not change the JSON structure.
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        is), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                json = sb.toString();
                jObj = new JSONObject(json);
                // A missing "res_type" throws JSONException, which is caught below and gives null.
                String type = jObj.getString("res_type");
                if (type == null || type.isEmpty()) {
                    return null;
                }
                //Discarding MsgHidden, Warning and Error messages; displaying message to user for MsgShow.
                if (type.equalsIgnoreCase("MsgHidden")) {
                    LogEvent.log(TAG, "MsgHidden:" + jObj.getString("msg"));
                    return null;
                } else if (type.equalsIgnoreCase("Warning")) {
                    LogEvent.log(TAG, "Warning:" + jObj.getString("msg"));
                    return null;
                } else if (type.equalsIgnoreCase("Error")) {
                    LogEvent.log(TAG, "Error:" + jObj.getString("msg"));
                    return null;
                } else if (type.equalsIgnoreCase("MsgShow")) {
                    // The server text replaces the default, and false makes onPostExecute show it
                    // in the error alert, which finishes the activity.
                    message = jObj.getString("msg");
                    LogEvent.log(TAG, "MsgShow:" + message);
                    return false;
                }
                else if(type.equalsIgnoreCase("MsgStickyNote")){
                    // Returns true without adding projects; if the list is still empty,
                    // onPostExecute shows the placeholder with this title and description.
                    msgTitle = jObj.getString("msg_title");
                    msgDesc = jObj.getString("msg_desc");
                    LogEvent.log(TAG, "MsgStickyNote:" + message);
                    return true;
                }
                // Any other res_type is treated as data and must carry "proj_basic_info". Each
                // element needs all the listed string fields; a missing one throws and the task
                // returns null, and the projects added earlier are cleared before a retry.
                JSONArray jsonArray = jObj.getJSONArray("proj_basic_info");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // Ratings default to "0" when the key is absent or set to JSON null, so
                    // unrated projects still load.
                    String avgRating = "0", totalRatings = "0";
                    if(jsonObject.has("avg_rating") && !jsonObject.isNull("avg_rating")){
                        avgRating = jsonObject.getString("avg_rating");
                    }
                    if(jsonObject.has("total_ratings") && !jsonObject.isNull("total_ratings")){
                        totalRatings = jsonObject.getString("total_ratings");
                    }
                    ProjectBasicInfo projectBasicInfo = new ProjectBasicInfo(
                            jsonObject.getString("proj_id"),
                            jsonObject.getString("proj_name"),
                            jsonObject.getString("thumb_url"),
                            jsonObject.getString("proj_type"),
                            jsonObject.getString("proj_city"),
                            jsonObject.getString("proj_area"),
                            jsonObject.getString("latitude"),
                            jsonObject.getString("longitude"),
                            jsonObject.getString("walkthrough"),
                            avgRating,
                            totalRatings
                            );
                    projectBasicInfoList.add(projectBasicInfo);
                }
                return true;
            } catch (IOException | JSONException e) {
                if(e instanceof JSONException)
                    Log.e("JSON Parser", "Error parsing data " + e.toString());
                else
                    e.printStackTrace();
            } finally {
                // Runs on every path after the stream opens, including the early returns above, so
                // the connection stream is always closed.
                if (is != null) {
                    try {
                        is.close();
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
            // An instance recreated since (on rotation) runs its own request; this one's window
            // and fragments are gone.
            if (isChangingConfigurations())
                return;
            // null leads to the retryable network alert, false to the error alert that finishes,
            // and true to the data display.
            if (result == null) {
                if(weakRef.get() != null && !weakRef.get().isFinishing()) {
                    displayNetworkAlert(message);
                }
            } else if (!result) {
                if(weakRef.get() != null && !weakRef.get().isFinishing()) {
                    displayErrorAlert(message);
                }
            } else {
                if(projectBasicInfoList.size()!=0) {
                    ArrayList<ProjectBasicInfo> listingsList = new ArrayList<>();
                    ArrayList<ProjectBasicInfo> noListingsList = new ArrayList<>();
                    for (int i = 0; i < projectBasicInfoList.size(); i++) {
                        // Coordinates are compared as exact strings, and both must be "0.000000"
                        // for a project to count as having no location. For example, lat
                        // "0.000000" with lng "77.100000" goes to the map, and so would "0" and
                        // "0".
                        if (projectBasicInfoList.get(i).getLatitude().equals("0.000000")
                                && projectBasicInfoList.get(i).getLongitude().equals("0.000000")) {

                            noListingsList.add(projectBasicInfoList.get(i));
                        } else {
                            listingsList.add(projectBasicInfoList.get(i));
                        }
                    }

                    // The chronological pane gets every project, the map gets only those with a
                    // location, and the map is told whether any unlocated projects exist. The
                    // unlocated ones are kept in the singleton.
                    iBuildMartSingleton.INSTANCE.setNoListings(noListingsList);
                    chronologicalFragment.loadData(projectBasicInfoList);
                    boolean isNoListingsAvail;
                    isNoListingsAvail = (noListingsList.size() != 0) ? true : false;
                    geographicalFragment.setMarkers(listingsList, isNoListingsAvail);
                }
                else{
                    // No projects: the placeholder is shown and the chronological tab icon is set
                    // to its unselected image.
                    showPlaceHolder();
                    imgChronologicalView.setImageResource(R.drawable.chronological_tab_normal);
                }
            }
        }
    }
}
