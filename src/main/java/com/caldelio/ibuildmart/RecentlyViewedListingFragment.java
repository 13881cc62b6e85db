/*
 * Shows the signed-in user's recently viewed projects as a list. When the view is created, it
 * builds a request URL from the app singleton and runs ApiCall, which downloads and parses a JSON
 * reply off the main thread. The result of ApiCall decides what appears: a connection alert with a
 * retry, a server message alert, a placeholder showing the server's sticky note, or the list.
 * RecentlyViewedListAdapter fills each row from a ProjectBasicInfo and either loads the thumbnail
 * from storage or starts a download; tapping a row opens ProjectActivity. The task and the UI code
 * share the list, the progress dialog and the message texts through fields.
 */
package com.caldelio.ibuildmart;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

public class RecentlyViewedListingFragment extends Fragment{

    /**
     * Tag passed to LogEvent.log for every log line of this class.
     */
    private String TAG = RecentlyViewedListingFragment.class.getSimpleName()+".java";
    private View mView;
    /**
     * url is kept so the "Try Again" button can repeat the same request; message holds the text
     * that the alert dialogs show.
     */
    private String url, message;
    /**
     * Filled on the background thread, replaced in onPreExecute, and read by the adapter and the
     * click listener, which all use this same list instance.
     */
    private ArrayList<ProjectBasicInfo> recentlyViewedList;
    private ListView listView;
    private ProgressBar progressBar;
    /**
     * Created in onPreExecute and dismissed in onPostExecute; each ApiCall makes its own dialog.
     */
    private ProgressDialog pd;
    private RecentlyViewedListAdapter adapter;
    /**
     * Set only from a "MsgStickyNote" reply and read by showPlaceHolder; they stay null if no such
     * reply has come.
     */
    public String msgTitle, msgDesc;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.activity_list, container,false);

        recentlyViewedList = new ArrayList<>();
        listView = (ListView) mView.findViewById(R.id.builder_listView);
        progressBar = (ProgressBar) mView.findViewById(R.id.builder_pb);
        listView.setDivider(null);

        // Example shape: domain + recently-viewed endpoint + token parameter + encoded token +
        // separator + user id parameter + user id.
        url = iBuildMartSingleton.INSTANCE.getDomain()+iBuildMartSingleton.ENDPOINT_GET_RECENTLY_VIEWED_LISTING+
                iBuildMartSingleton.PARAM_TOKEN+iBuildMartSingleton.INSTANCE.getEncodedEncrptedUserToken()+
                iBuildMartSingleton.PARAM_SEPARATOR+iBuildMartSingleton.PARAM_USER_ID+iBuildMartSingleton.INSTANCE.getSignedInUserId();

        // The request runs each time the view is created, so a recreated view fetches the list
        // again.
        new ApiCall().execute(url);

        return mView;
    }

    /**
     * The Boolean result has three states: null means the request, the parse or the reply type
     * gave nothing usable; false means the server sent a message to show; true means the list
     * (possibly empty) or a sticky note is ready.
     */
    private class ApiCall extends AsyncTask<String, Void, Boolean>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user waits until onPostExecute dismisses it.
            pd = new ProgressDialog(MainActivity.INSTANCE);
            pd.setMessage(getResources().getString(R.string.text_api_progress));
            pd.setCancelable(false);
            pd.show();
            // A reload ("Try Again") starts from no rows, not from those of a reply that failed midway
            recentlyViewedList = new ArrayList<>();
            // Default text for the null result, which displayNetworkAlert shows unless a reply
            // replaces it.
            message = getString(R.string.low_connection_msg);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            InputStream inputStream = null;
            LogEvent.log(TAG, "URL: "+params[0]);

            try {
                URLConnection urlc = new URL(params[0]).openConnection();
                // Both connecting and each read wait up to 30,000 ms before an IOException ends
                // the call with a null result.
                urlc.setConnectTimeout(30000);
                urlc.setReadTimeout(30000);
                urlc.setDoInput(true);
                inputStream = new BufferedInputStream(urlc.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 8);
                StringBuilder builder = new StringBuilder();
                String line;
                // Line breaks are dropped when joining, which does not change how JSON outside
                // string values parses.
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                String json = builder.toString();
                JSONObject jObj = new JSONObject(json);

                // getString throws JSONException when "res_type" is absent, which leads to the
                // null result.
                String resType = jObj.getString("res_type");
                if(!(resType == null || resType.isEmpty())) {

                    // "MsgHidden", "Warning" and "Error" only log the message and then leave the
                    // chain, so they reach the final return null and show the connection alert.
                    if (resType.equalsIgnoreCase("MsgHidden")) {
                        LogEvent.log(TAG, "MsgHidden:"+jObj.getString("msg"));

                    } else if (resType.equalsIgnoreCase("Warning")) {
                        LogEvent.log(TAG, "Warning:"+jObj.getString("msg"));

                    } else if (resType.equalsIgnoreCase("Error")) {
                        LogEvent.log(TAG, "Error:"+jObj.getString("msg"));

                    } else if (resType.equalsIgnoreCase("MsgShow")) {
                        // The server's text replaces the default message and is shown by
                        // displayErrorAlert.
                        message = jObj.getString("msg");
                        LogEvent.log(TAG, "MsgShow:"+message);
                        return false;

                    } else if (resType.equalsIgnoreCase("MsgStickyNote")) {
                        // Returns true with the list still empty, so onPostExecute calls
                        // showPlaceHolder with this title and description.
                        msgTitle = jObj.getString("msg_title");
                        msgDesc = jObj.getString("msg_desc");
                        LogEvent.log(TAG, "MsgShow:"+message);
                        return true;

                    } else {
                        // Any other res_type is read as a listing; a missing
                        // "recently_viewed_listing" array throws and gives the null result.
                        JSONArray sub_project_info_arr = jObj.getJSONArray("recently_viewed_listing");

                        for (int i = 0; i < sub_project_info_arr.length(); i++) {
                            JSONObject jSubProject = sub_project_info_arr.getJSONObject(i);

                            // Each field is read as a string. A missing key throws partway
                            // through, leaving earlier rows in the list, but the result is null,
                            // so they are never shown.
                            recentlyViewedList.add(new ProjectBasicInfo(jSubProject.getString("proj_id"), jSubProject.getString("proj_name"), jSubProject.getString("thumb_url"),
                                    jSubProject.getString("proj_type"), jSubProject.getString("proj_city"), jSubProject.getString("proj_area"), jSubProject.getString("avg_rating"), jSubProject.getString("total_ratings")));
                        }
                        return true;
                    }
                }
            } catch (JSONException e) {
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }  finally {
                // Runs on every path, including early returns, so the stream is closed once it has
                // been opened.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached after any caught exception or an empty or log-only res_type.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean response) {
            super.onPostExecute(response);
            // Dismissed before any alert or list is shown, whatever the result.
            pd.dismiss();

            if(response == null) {

                // Alerts are built on getActivity(), and showing a dialog for a finishing or
                // collected activity would fail, so the alert is skipped then.
                if (MainActivity.weakRef.get() != null && MainActivity.weakRef.get().isFinishing() == false) {
                    displayNetworkAlert(message);
                }

            } else if(response == false) {

                if (MainActivity.weakRef.get() != null && MainActivity.weakRef.get().isFinishing() == false) {
                    displayErrorAlert(message);
                }

            } else {

                // True with no rows comes from a sticky note or an empty array; both show the
                // placeholder.
                if (recentlyViewedList.size() == 0) {
                    showPlaceHolder();

                } else {
                    listView.setVisibility(View.VISIBLE);
                    // The adapter gets the same list object, so the row positions match the
                    // indexes used by the click listener.
                    adapter = new RecentlyViewedListAdapter(getActivity(), R.layout.cell_favorites, recentlyViewedList);
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            Intent intent = new Intent(getActivity(), ProjectActivity.class);
                            intent.putExtra("title", recentlyViewedList.get(position).getProjectName());
                            intent.putExtra("ProjectId", recentlyViewedList.get(position).getProjectId());
                            startActivity(intent);
                        }
                    });
                }
            }
        }
    }

    /**
     * Caches one row's view lookups in the row's tag, so recycled rows skip the findViewById
     * calls.
     */
    private static class ItemViewHolder {
        ImageView imgThumb;
        TextView txtProjectName;
        TextView txtProjectArea;
        TextView txtProjectType;
        ImageView imgDeleteIcon;
        TextView txtTotalRatings;
        /**
         * Five star views, filled left to right from the average rating.
         */
        ImageView[] imgRate;
    }

    private class RecentlyViewedListAdapter extends ArrayAdapter<ProjectBasicInfo> {
        private LayoutInflater inflator;
        private ArrayList<ProjectBasicInfo> list;
        private int resourceId;

        /**
         * The list is passed to ArrayAdapter for the count and kept here for getView, so both read
         * one instance.
         */
        public RecentlyViewedListAdapter(Context context, int resourceId, ArrayList<ProjectBasicInfo> list){
            super(context, resourceId, list);
            this.list = list;
            this.resourceId = resourceId;
            inflator = getActivity().getLayoutInflater();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ProjectBasicInfo item = list.get(position);

            try {
                // A row view is inflated only when none is offered for recycling; otherwise the
                // existing holder is reused.
                if (convertView == null) {
                    ItemViewHolder holder = new ItemViewHolder();
                    convertView = inflator.inflate(resourceId, null);

                    holder.imgThumb = (ImageView) convertView.findViewById(R.id.img_thumb);
                    holder.imgDeleteIcon = (ImageView) convertView.findViewById(R.id.img_project_delete);
                    holder.txtProjectName = (TextView) convertView.findViewById(R.id.txt_project_name);
                    holder.txtProjectType = (TextView) convertView.findViewById(R.id.txt_project_type);
                    holder.txtProjectArea = (TextView) convertView.findViewById(R.id.txt_project_area);
                    holder.txtTotalRatings = (TextView) convertView.findViewById(R.id.txt_total_ratings);
                    holder.imgRate = new ImageView[5];
                    holder.imgRate[0] = (ImageView) convertView.findViewById(R.id.img_rate_1);
                    holder.imgRate[1] = (ImageView) convertView.findViewById(R.id.img_rate_2);
                    holder.imgRate[2] = (ImageView) convertView.findViewById(R.id.img_rate_3);
                    holder.imgRate[3] = (ImageView) convertView.findViewById(R.id.img_rate_4);
                    holder.imgRate[4] = (ImageView) convertView.findViewById(R.id.img_rate_5);

                    convertView.setTag(holder);
                }

                ItemViewHolder holder = (ItemViewHolder) convertView.getTag();
                // Turn "name.ext_N" from the thumbnail URL into the cached file name "name_vN.ext"
                String[] arr = item.getThumbUrl().split("/");
                // Example: thumbnail URL ".../abc.jpg_3" gives "abc.jpg_3", then version "_v3",
                // then "abc.jpg" after dropping two characters, then "abc" and "jpg", then
                // "abc_v3.jpg". Only the last character is taken as the version, and only the
                // first two dot parts are used.
                String imgNameLastVersion = arr[arr.length-1];
                String version = "_v"+imgNameLastVersion.charAt(imgNameLastVersion.length()-1);
                imgNameLastVersion = imgNameLastVersion.substring(0,(imgNameLastVersion.length()-2));
                String[] arr1 = imgNameLastVersion.split("\\.");
                imgNameLastVersion = arr1[0]+version+"."+arr1[1];

                // A stored copy is decoded at screen size; otherwise the download task is given
                // the name and the ImageView to fill.
                if(StorageOperations.isProjectImageAvailable(iBuildMartSingleton.INSTANCE, item.getProjectId(), "Thumb", imgNameLastVersion)) {
                    holder.imgThumb.setImageBitmap(StorageOperations.getBitmapFromProjectImages(iBuildMartSingleton.INSTANCE, item.getProjectId(), "Thumb", imgNameLastVersion, iBuildMartSingleton.SCREEN_WIDTH, iBuildMartSingleton.SCREEN_HEIGHT));
                } else {
                    new ThumbnailsDownloadTask(item.getProjectId(), "Thumb", imgNameLastVersion, holder.imgThumb).execute(item.getThumbUrl());
                }

                holder.txtProjectName.setText(item.getProjectName());
                holder.txtProjectType.setText(item.getProjectType());

                holder.txtProjectArea.setText(item.getProjectCity() + ", "  + item.getProjectArea());
                // This list hides the layout's delete icon for every row.
                holder.imgDeleteIcon.setVisibility(View.GONE);

                // A count of zero shows "Not Yet Rated" instead of "0 Ratings".
                if(item.getTotalRatings() != 0) {
                    holder.txtTotalRatings.setText(item.getTotalRatings() + " Ratings");
                } else {
                    holder.txtTotalRatings.setText("Not Yet Rated");
                }

                /**
                 * The loop fills only whole stars, so a rating like 3.5 would show 3 stars.
                 * The if statement below adds the half star for the remaining fraction.
                 */
                float avgRatings = item.getAvgRatings();
                int i;
                // A recycled row still shows the stars of its earlier project
                for (ImageView star : holder.imgRate)
                    star.setImageResource(R.drawable.rating_star_empty);

                // Example 4.2: i runs 0 to 3 while i <= 3.2, filling four stars, then stops at 4;
                // since 4.2 > 4, star index 4 becomes half. For 5.0 the loop fills all five and
                // ends at i = 5, where the half-star check is false.
                for(i=0; i<=(avgRatings-1); ++i) {
                    holder.imgRate[i].setImageResource(R.drawable.filled_star_icon);
                }
                if(avgRatings>i) {
                    holder.imgRate[i].setImageResource(R.drawable.half_star_icon);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Shown for the null result; "Try Again" starts a fresh ApiCall, whose onPreExecute clears the
     * list and resets the message.
     */
    private void displayNetworkAlert(String msg) {              //network connection problem is  displayed
        AlertDialog.Builder alertDialog  =new AlertDialog.Builder(getActivity());
        alertDialog.setMessage(msg);
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        alertDialog.setNegativeButton("Try Again",new DialogInterface.OnClickListener()             //Repeats the request
        {
            public void onClick(DialogInterface dialog,int which)
            {
                // Reuses the url built in onCreateView, so the retry uses the same token and user
                // id.
                new ApiCall().execute(url);
            }
        });
        alertDialog.setPositiveButton("Cancel",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Shown for the false result with the server's message; "OK" only closes the dialog.
     */
    private void displayErrorAlert(String msg) {              //message from the server is displayed
        AlertDialog.Builder alertDialog  =new AlertDialog.Builder(getActivity());
        alertDialog.setMessage(msg);
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        alertDialog.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Uses msgTitle and msgDesc as last set by a sticky note reply, so an empty listing without
     * one leaves the header and description unset.
     */
    private void showPlaceHolder() {
        View placeHolder = mView.findViewById(R.id.place_holder_layout);
        placeHolder.setVisibility(View.VISIBLE);

        TextView placeHolderHeader = (TextView) mView.findViewById(R.id.place_holder_header);
        placeHolderHeader.setText(msgTitle);
        TextView placeHolderDescription = (TextView) mView.findViewById(R.id.place_holder_description);
        placeHolderDescription.setText(msgDesc);
    }
}
