/*
 * Shows the results of a project search as a list and as a map, with one of the two visible at a
 * time. onCreate builds the request URL from the intent's "distance" extra and the singleton's
 * token and location, then starts ApiCall. ApiCall fetches and parses the JSON off the main thread
 * into projectBasicInfoList. When it finishes, it passes the whole list to the list fragment and
 * the projects with coordinates to the map fragment. A failed or refused request instead opens a
 * dialog whose text is in the shared message field. Separately, onConnected polls the location
 * client and centres mMap on the device's position once.
 */
package com.caldelio.ibuildmart;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.caldelio.ibuildmart.models.ProjectBasicInfo;
import com.caldelio.ibuildmart.utilities.LogEvent;
import com.caldelio.rudra.R;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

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

public class SearchResultActivity extends ActionBarActivity implements GooglePlayServicesClient.ConnectionCallbacks,
                                                                        GooglePlayServicesClient.OnConnectionFailedListener{

    /**
     * Tag passed to LogEvent.log for every log line written by ApiCall.
     */
    private String TAG = "SearchResultActivity.java";

    /**
     * Raw "distance" intent extra; whether it is null selects the nearby search or the custom
     * search in onCreate.
     */
    private String distance;
    private FragmentManager fragmentManager;
    private FrameLayout flMapView, flGridView;
    private ImageView imgMapView, imgListView;
    private ChronologicalFragment gridViewFragment;
    private MapViewFragment mapViewFragment;
    private ProgressBar progressBar;

    /**
     * Filled by ApiCall.doInBackground on a worker thread and read only after that finishes, in
     * onPostExecute and in the map runnables of onConnected.
     */
    private ArrayList<ProjectBasicInfo> projectBasicInfoList;

    private GoogleMap mMap;

    /**
     * Menu items kept from onCreateOptionsMenu so onOptionsItemSelected and onPrepareOptionsMenu
     * can change their icons and visibility; they are null until the menu is first inflated.
     */
    MenuItem miStandard, miSatellite, miHybrid, miMapType;
    private Location mCurrentLocation;
    private LocationClient mLocationClient;
    /**
     * Request code given to startResolutionForResult in onConnectionFailed, so the resolving
     * activity's result can be told apart from other results.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    /**
     * Set to false after the first camera move and marker pass in onConnected, so that work runs
     * at most once per activity instance.
     */
    private boolean isFirstTime = true;
    private Handler mHandler = new Handler();
    /**
     * Shared between the polling thread in onConnected and the runnables it posts to mHandler; it
     * keeps the loop running until a posted runnable has seen a location.
     */
    boolean processDelayed = false;
   /**
    * url is kept so the "Try Again" button can repeat the same request. message holds the text for
    * whichever dialog onPostExecute opens.
    */
   private String url,message;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_search_results);
        setContentView(R.layout.activity_search_result);
        // Records this class on the singleton's projectParents and noListingsParents stacks every
        // time the activity is created.
        iBuildMartSingleton.projectParents.push(getClass());
        iBuildMartSingleton.noListingsParents.push(getClass());

        // Static handle that ApiCall.onPostExecute checks before opening a dialog, so no dialog is
        // shown once this activity is finishing or has been recreated.
        weakRef = new WeakReference<SearchResultActivity>(this);
        progressBar = (ProgressBar) findViewById(R.id.pb_search);
        projectBasicInfoList = new ArrayList<ProjectBasicInfo>();
        flMapView = (FrameLayout) findViewById(R.id.fl_map_view);
        flGridView = (FrameLayout) findViewById(R.id.fl_grid_view);
        imgMapView = (ImageView) findViewById(R.id.img_map);
        imgListView = (ImageView) findViewById(R.id.img_list);
        fragmentManager = getSupportFragmentManager();

        // A recreated activity gets back the fragments it had; only a missing one is created and
        // added here, one to each frame.
        gridViewFragment = (ChronologicalFragment) fragmentManager.findFragmentById(R.id.fl_grid_view);
        mapViewFragment = (MapViewFragment) fragmentManager.findFragmentById(R.id.fl_map_view);
        if (gridViewFragment == null) {
            gridViewFragment = new ChronologicalFragment();
            fragmentManager.beginTransaction().add(R.id.fl_grid_view, gridViewFragment).commit();
        }
        if (mapViewFragment == null) {
            mapViewFragment = new MapViewFragment();
            fragmentManager.beginTransaction().add(R.id.fl_map_view, mapViewFragment).commit();
        }


        // The two image buttons switch between the frames and swap their selected/normal icons.
        // invalidateOptionsMenu makes onPrepareOptionsMenu run again, so the map-type menu follows
        // the visible frame.
        imgMapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flMapView.setVisibility(View.VISIBLE);
                flGridView.setVisibility(View.GONE);
                imgMapView.setImageResource(R.drawable.map_view_selected);
                imgListView.setImageResource(R.drawable.list_view_normal);
                invalidateOptionsMenu();

            }
        });

        imgListView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flMapView.setVisibility(View.GONE);
                flGridView.setVisibility(View.VISIBLE);
                imgMapView.setImageResource(R.drawable.map_view_normal);
                imgListView.setImageResource(R.drawable.list_view_selected);
                invalidateOptionsMenu();
            }
        });
        distance = getIntent().getStringExtra("distance");
        // A distance extra means a nearby search around the singleton's latitude and longitude.
        // For example, distance "5" ends the URL with PARAM_DISTANCE followed by 5. Without the
        // extra, the token and the custom search's "filters" go to the custom-search endpoint.
        if (distance != null) {

            url = iBuildMartSingleton.INSTANCE.getDomain() +
                    iBuildMartSingleton.ENDPOINT_GET_PBI_BY_LOC_NEARBY +
                    iBuildMartSingleton.PARAM_TOKEN + iBuildMartSingleton.INSTANCE.getEncodedEncrptedUserToken() +
                    iBuildMartSingleton.PARAM_SEPARATOR + iBuildMartSingleton.PARAM_CURRENT_LATITUDE + iBuildMartSingleton.INSTANCE.getLatitude() +
                    iBuildMartSingleton.PARAM_SEPARATOR + iBuildMartSingleton.PARAM_CURRENT_LONGITUDE + iBuildMartSingleton.INSTANCE.getLongitude() +
                    iBuildMartSingleton.PARAM_SEPARATOR + iBuildMartSingleton.PARAM_DISTANCE + distance;
        } else {
            url = iBuildMartSingleton.INSTANCE.getDomain()
                    + iBuildMartSingleton.ENDPOINT_GET_PBI_BY_CUSTOM_SEARCH
                    + iBuildMartSingleton.PARAM_TOKEN + iBuildMartSingleton.INSTANCE.getEncodedEncrptedUserToken()
                    + getIntent().getStringExtra("filters");

        }
        // The request runs once per creation; the only other caller is the "Try Again" button in
        // displayNetworkAlert.
        new ApiCall().execute(url);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Opens a Flurry session with the key from the singleton's app info; onStop closes it, so
        // the two calls stay paired with the visible lifetime.
        FlurryAgent.onStartSession(this,iBuildMartSingleton.INSTANCE.getAppInfo().getFlurryApiKey());
    }

    @Override
    protected void onStop() {
        super.onStop();

        /**
         * To end flurry session.
         */
        FlurryAgent.onEndSession(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_map_type, menu);
        miStandard = menu.findItem(R.id.standard);
        miSatellite = menu.findItem(R.id.satellite);
        miHybrid = menu.findItem(R.id.hybrid);
        miMapType = menu.findItem(R.id.map_type);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // All three map-type icons are reset to normal first, so only the item just chosen shows
        // the selected icon. Items outside the switch, such as Up, go to the superclass, whose
        // result is returned.
        boolean retVal = true;
        miStandard.setIcon(R.drawable.standard_view_normal);
        miSatellite.setIcon(R.drawable.satellite_view_normal);
        miHybrid.setIcon(R.drawable.hybrid_view_normal);
        switch (item.getItemId()) {
            case R.id.standard:

                mapViewFragment.setMapType(iBuildMartSingleton.ViewType.STANDARD);
                item.setIcon(R.drawable.standard_view_selected);
                break;
            case R.id.satellite:
                mapViewFragment.setMapType(iBuildMartSingleton.ViewType.SATELLITE);
                item.setIcon(R.drawable.satellite_view_selected);
                break;
            case R.id.hybrid:
                mapViewFragment.setMapType(iBuildMartSingleton.ViewType.HYBRID);
                item.setIcon(R.drawable.hybrid_view_selected);
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The map-type menu is shown only while the map frame is visible and hidden while the list
        // is shown. This depends on miMapType already being set by onCreateOptionsMenu.
        boolean retVal = false;
        if (flMapView.getVisibility() == View.VISIBLE) {
            retVal = true;
        }
        miMapType.setVisible(retVal);
        return super.onPrepareOptionsMenu(menu);
    }

    private class ApiCall extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // message starts as the low-connection text and is overwritten only by a MsgShow
            // response. Every other failure therefore shows that default text.
            progressBar.setVisibility(View.VISIBLE);
            // A retry after a failure partway through the items starts the list again.
            projectBasicInfoList.clear();

            message = getString(R.string.low_connection_msg);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            InputStream inputStream = null;
            JSONObject jObj = null;
            String json = "";
            String resType;
            JSONArray listProjBasicInfo = null;
            // Keep the user token out of the log
            int tokenStart = params[0].indexOf(iBuildMartSingleton.PARAM_TOKEN);
            LogEvent.log(TAG,"URL: "+(tokenStart >= 0 ? params[0].substring(0, tokenStart) : params[0]));
            try {
                URL url = new URL(params[0]);
               URLConnection con = url.openConnection();
                // Connecting and reading may each take up to 30000 ms (30 s) before an IOException
                // ends the task with null.
                con.setConnectTimeout(30000);
                con.setReadTimeout(30000);
				con.setDoInput(true);
				inputStream = new BufferedInputStream(con.getInputStream());

                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 8);
                    StringBuilder sb = new StringBuilder();

                    String line = null;
                    // readLine drops line breaks, so the body is joined into one string; JSON does
                    // not need the breaks.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    json = sb.toString();
                    jObj = new JSONObject(json);
                resType = jObj.getString("res_type");

                // Any res_type other than the four named ones is treated as success, and
                // "proj_basic_info" must then be present.
                if (resType != null && !resType.isEmpty()) {
                    if (resType.equalsIgnoreCase("MsgHidden")) {
                        LogEvent.log(TAG,"MsgHidden:" + jObj.getString("msg"));
                    } else if (resType.equalsIgnoreCase("Warning")) {
                        LogEvent.log(TAG,"Warning:" + jObj.getString("msg"));
                    } else if (resType.equalsIgnoreCase("Error")) {
                        LogEvent.log(TAG,"Error:" + jObj.getString("msg"));
                    } else if (resType.equalsIgnoreCase("MsgShow")) {
                        message = jObj.getString("msg");
                        LogEvent.log(TAG,"MsgShow:" + message);
                        return false;
                    } else {
                        listProjBasicInfo = jObj.getJSONArray("proj_basic_info");
                        for (int i = 0; i < listProjBasicInfo.length(); i++) {
                            JSONObject jsonObj = listProjBasicInfo.getJSONObject(i);
                            // Custom-search items may lack "distance", so it defaults to 0.0;
                            // every other field uses getString, and a missing one throws
                            // JSONException, which ends the task with null.
                            double distance = 0.0;
                            if (jsonObj.has("distance")) {
                                distance = jsonObj.getDouble("distance");
                            }

                            projectBasicInfoList.add(new ProjectBasicInfo(jsonObj.getString("proj_id"), jsonObj.getString("proj_name"),
                                    jsonObj.getString("thumb_url"), jsonObj.getString("proj_type"), jsonObj.getString("proj_city"), jsonObj.getString("proj_area"),
                                    jsonObj.getString("latitude"), jsonObj.getString("longitude"), jsonObj.getString("walkthrough"), distance));
                        }
                        return true;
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
            progressBar.setVisibility(View.GONE);
            // An instance recreated since (on rotation) runs its own request; this one's window
            // and fragments are gone.
            if (weakRef.get() != SearchResultActivity.this)
                return;
            if (result == null) {

                if ((weakRef.get()!=null) && !weakRef.get().isFinishing())
                displayNetworkAlert(message);
            } else if (result) {

                ArrayList<ProjectBasicInfo> listings = new ArrayList<ProjectBasicInfo>();
                ArrayList<ProjectBasicInfo> noListings = new ArrayList<ProjectBasicInfo>();
                // A project goes to noListings only when both its latitude and longitude are the
                // text "null". For example, items with ("null","null") and ("19.0","72.8") give
                // one noListings and one listing, so hasNoListingsBtn is true.
                for (int i = 0; i < projectBasicInfoList.size(); i++) {
                    if (projectBasicInfoList.get(i).getLatitude().equals("null") && projectBasicInfoList.get(i).getLongitude().equals("null")) {
                        noListings.add(projectBasicInfoList.get(i));
                    } else {
                        listings.add(projectBasicInfoList.get(i));
                    }
                }
                // The projects without coordinates are stored in the singleton. The list fragment
                // gets every project, and the map gets only those with coordinates plus a flag for
                // whether noListings is non-empty.
                iBuildMartSingleton.INSTANCE.setNoListings(noListings);

                gridViewFragment.loadData(projectBasicInfoList);
                boolean hasNoListingsBtn = noListings.size() != 0;
                mapViewFragment.setMarkers(listings, hasNoListingsBtn);
            } else {

                // A false result shows the server's MsgShow text with only an OK button, since
                // retrying would repeat the same answer.
                if ((weakRef.get()!=null) && !weakRef.get().isFinishing())
                displayErrorAlert(message);
            }
        }
    }


    /**
     * Opened for a null result, using either the low-connection text or the last message. "Try
     * Again" starts a new ApiCall on the same url, and Cancel or dismissing does nothing.
     */
    private void displayNetworkAlert(final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        builder.setNegativeButton("Try Again", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new ApiCall().execute(url);
            }
        });
        builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }
    /**
     * Shows a server-supplied message; OK and cancel only close the dialog.
     */
    private void displayErrorAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    @Override
    public void onDisconnected() {
        // Shown when the location client's connection drops.
        Toast.makeText(this, "Disconnected. Please re-connect.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        /*
        * Google Play services can resolve some errors it detects.
        * If the error has a resolution, try sending an Intent to
        * start a Google Play services activity that can resolve
        * error.
        */
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
                /*
                 * Thrown if Google Play services canceled the original
                 * PendingIntent
                 */
            } catch (IntentSender.SendIntentException e) {
                // Log the error
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Location reads run on a new thread, and every map change is posted through mHandler so
        // it runs on the main thread.
        new Thread(new Runnable() {
            public void run() {
                mCurrentLocation = null;
                mCurrentLocation = mLocationClient.getLastLocation();
                        // With no cached location, this path polls and then returns at the end.
                        // The direct post further down runs only when a location was available at
                        // once.
                        if (mCurrentLocation == null) {

                            // Poll until a location is available and the map has been updated with it
                            while ((mLocationClient.isConnected()
                                    && (mCurrentLocation = mLocationClient.getLastLocation()) == null)
                                    || processDelayed) {
                                // The loop keeps going while the client is connected and has no
                                // location, or while processDelayed is still true. A posted
                                // runnable clears the flag once a location exists, so the loop
                                // ends on a later one-second pass.
                                processDelayed = true;
                                try {
                                    Thread.sleep(1000);
                                    mHandler.post(new Runnable() {
                                        @Override public void run () {
                                            if (mCurrentLocation != null) {
                                                processDelayed = false;
                                                if (isFirstTime) {

                                                    // The camera jumps to the location at zoom 10, then
                                                    // animates to zoom 15 over 2000 ms. Each project's
                                                    // latitude and longitude strings are parsed into a
                                                    // marker.
                                                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                                            new LatLng(mCurrentLocation.getLatitude(),
                                                                    mCurrentLocation.getLongitude()), 10));
                                                    mMap.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
                                                    for (int i = 0; i < projectBasicInfoList.size(); i++) {

                                                        mMap.addMarker(new MarkerOptions()
                                                                .position(new LatLng(Double.parseDouble(projectBasicInfoList.get(i).getLatitude()),
                                                                        Double.parseDouble(projectBasicInfoList.get(i).getLongitude())))
                                                                .title("My Location"));
                                                    }
                                                    isFirstTime = false;
                                                }
                                            }

                                        }
                                    });
                                } catch (Exception e) {
                                }
                            }
                            // Ends the thread so the direct post below does not run a second time.
                            return;
                        }

                        // A location was available at once, so a single runnable is posted.
                        // isFirstTime still stops it if the camera was already moved.
                        mHandler.post(new Runnable() {
                            @Override public void run () {
                                if (isFirstTime) {

                                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                            new LatLng(mCurrentLocation.getLatitude(),
                                                    mCurrentLocation.getLongitude()), 10));
                                    mMap.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
                                    for (int i = 0; i < projectBasicInfoList.size(); i++) {

                                        mMap.addMarker(new MarkerOptions()
                                                .position(new LatLng(Double.parseDouble(projectBasicInfoList.get(i).getLatitude()),
                                                        Double.parseDouble(projectBasicInfoList.get(i).getLongitude())))
                                                .title("My Location"));
                                    }
                                    isFirstTime = false;
                                }
                            }
                        });
                    }

                })
        .

 start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pushed on every resume, so returning to this screen several times pushes this class onto
        // videoParents once per return.
        iBuildMartSingleton.videoParents.push(getClass());
    }

    /**
     * Set in onCreate and read by ApiCall.onPostExecute; a task of an instance that was recreated
     * finds the new instance here and shows no dialog.
     */
    public static WeakReference<SearchResultActivity> weakRef;

    /**
     * Returns true only when an active network exists and reports both connected and available. A
     * null result from getActiveNetworkInfo, meaning no default network, gives false.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable()) {
            return true;
        }
        return false;
    }
}
