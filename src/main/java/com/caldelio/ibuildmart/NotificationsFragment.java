/*
 * Builds the notifications request URL from values held by iBuildMartSingleton and starts
 * FetchNotifsTask, which shows a blocking progress dialog, downloads and parses the JSON off the
 * UI thread, then picks one of three screens on the UI thread. The task's Boolean result drives
 * that choice: true fills the list through FavoritesListAdapter, false shows a placeholder with
 * the server's sticky-note title and text, and null shows a retry alert. The fragment's fields are
 * shared state: the background step writes notificationList, msgTitle and msgDesc, and
 * onPostExecute and the adapter read them afterwards.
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
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caldelio.ibuildmart.models.Notification;
import com.caldelio.rudra.R;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationsFragment extends Fragment {

    private ListView listView;
    private View mView;
    /**
     * Each task replaces this with a fresh list in onPreExecute, so a retry starts empty instead
     * of adding to earlier results.
     */
    private ArrayList<Notification> notificationList;
    /**
     * info, view and holder are reassigned by getView for each row, so they hold only the row most
     * recently drawn.
     */
    Notification info;
    String url;
    private FavoritesListAdapter adapter;
    View view;
    ItemViewHolder holder;
    ProgressDialog pd;
    private ProgressBar progressBar;
    /**
     * msgTitle and msgDesc are set only when the server answers with a sticky-note response, and
     * showPlaceHolder reads them.
     */
    public String msgTitle;
    public String msgDesc;
    String urlToSend;
    int pos;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.activity_list, container, false);
        listView = (ListView) mView.findViewById(R.id.builder_listView);
        listView.setDivider(null);
        listView.setClickable(false);

        progressBar = (ProgressBar) mView.findViewById(R.id.builder_pb);

        // The URL is built by joining the domain, endpoint, app id parameter, user id and token in
        // this order, with separators between parameters.
        url = iBuildMartSingleton.INSTANCE.getDomain() + iBuildMartSingleton.ENDPOINT_GET_APP_NOTIFICATIONS
                + iBuildMartSingleton.PARAM_APP_ID + iBuildMartSingleton.PARAM_SEPARATOR
                + iBuildMartSingleton.PARAM_USER_ID + iBuildMartSingleton.INSTANCE.getSignedInUserId()
                + iBuildMartSingleton.PARAM_SEPARATOR +iBuildMartSingleton.PARAM_TOKEN
                + iBuildMartSingleton.INSTANCE.getEncodedEncrptedUserToken();

        new FetchNotifsTask().execute(url);

        return mView;
    }

    private class FetchNotifsTask extends AsyncTask<String, Void, Boolean> {
        String message;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
            pd = new ProgressDialog(MainActivity.INSTANCE);
            pd.setMessage(getResources().getString(R.string.text_api_progress));
            pd.setCancelable(false);

            // The dialog is shown only while the main activity is still alive and not finishing,
            // so no window is added to a finished activity.
            if(MainActivity.weakRef.get() != null && !MainActivity.weakRef.get().isFinishing())
            pd.show();
            // The list is created here on the UI thread before doInBackground appends to it.
            notificationList = new ArrayList<Notification>();

        }


        @Override
        protected Boolean doInBackground(String... params) {
            HttpClient client = new DefaultHttpClient();
            try {
                HttpGet get = new HttpGet(params[0]);
                HttpResponse response = client.execute(get);


                // Any status other than 200 falls through to the null result, which leads to the
                // retry alert.
                if (response.getStatusLine().getStatusCode() == 200) {
                    HttpEntity entity = response.getEntity();

                    String data = EntityUtils.toString(entity);
                    JSONObject resultObject = new JSONObject(data);
                    // The notification array takes priority over a sticky note. For example, one
                    // element with "message" and "sent_on" adds one Notification and returns true.
                    // An empty array also returns true, with an empty list. If either key is
                    // missing, a JSONException is caught and the result is null, even though
                    // earlier elements may already be in the list.
                    if (resultObject.has("app_notification")) {
                        JSONArray array = resultObject.getJSONArray("app_notification");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject inner = array.getJSONObject(i);
                            notificationList.add(new Notification(inner.getString("message"),
                                    inner.getString("sent_on")));
                        }
                        return true;
                    }else if (resultObject.has("res_type") &&
                            resultObject.getString("res_type").equalsIgnoreCase("MsgStickyNote")){
                        msgTitle = resultObject.getString("msg_title");
                        msgDesc = resultObject.getString("msg_desc");
                        return false;
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            } finally {
                // Closes the connection on every outcome, read or not.
                client.getConnectionManager().shutdown();
            }
            // null signals a failed or unrecognised response
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The dialog is dismissed before branching, so it closes on every outcome.
            pd.dismiss();
           // Any exception while updating the views is printed and swallowed.
           try{
            if (result == null) {
                displayNetworkAlert(getResources().getString(R.string.low_connection_msg));
            }

               else if (!result){
                   showPlaceHolder();
               }else if (result){
                   listView.setVisibility(View.VISIBLE);
                   // The adapter shares this notificationList instance rather than a copy.
                   adapter = new FavoritesListAdapter(getActivity(), R.layout.cell_notification, notificationList);
                   listView.setAdapter(adapter);
               }
           }catch (Exception e){
               e.printStackTrace();
           }
            }

        }

    private void displayNetworkAlert(String alert) {
        // Tapping Cancel or dismissing the alert does nothing further, so the screen stays empty.
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage(alert);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface arg0) {
            }
        });
        dialog.setNegativeButton("Try Again", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                // The URL is rebuilt from the singleton, so a retry uses the current user id and
                // token.
                url = iBuildMartSingleton.INSTANCE.getDomain() + iBuildMartSingleton.ENDPOINT_GET_APP_NOTIFICATIONS
                        + iBuildMartSingleton.PARAM_APP_ID + iBuildMartSingleton.PARAM_SEPARATOR
                        + iBuildMartSingleton.PARAM_USER_ID + iBuildMartSingleton.INSTANCE.getSignedInUserId()
                        + iBuildMartSingleton.PARAM_SEPARATOR +iBuildMartSingleton.PARAM_TOKEN
                        + iBuildMartSingleton.INSTANCE.getEncodedEncrptedUserToken();
                new FetchNotifsTask().execute(url);
            }
        });
        dialog.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {

            }
        });
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    private void showPlaceHolder() {
        // The placeholder shows the title and text saved from the sticky-note response.
        mView.findViewById(R.id.place_holder_layout).setVisibility(View.VISIBLE);
        ((TextView) mView.findViewById(R.id.place_holder_header)).setText(msgTitle);
        ((TextView) mView.findViewById(R.id.place_holder_description)).setText(msgDesc);
    }

    /**
     * Rows report themselves as disabled, so only the link spans inside the text respond to taps.
     */
    private class FavoritesListAdapter extends ArrayAdapter<Notification> {
        private LayoutInflater inflator;
        public ArrayList<Notification> list;
        private int resourceId;

        public FavoritesListAdapter(Context context, int resource, ArrayList<Notification> notifications) {
            super(context, resource, notifications);
            this.list = notifications;
            this.resourceId = resource;
            // The inflater comes from the host activity, not from the context argument.
            this.inflator = NotificationsFragment.this.getActivity().getLayoutInflater();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            info = list.get(position);
            view = convertView;

            try {
                // A new row is inflated and tagged with its holder. A recycled row reuses the
                // holder stored in its tag.
                if (view == null) {
                    view = inflator.inflate(this.resourceId, null);
                    holder = new ItemViewHolder();
                    holder.txtAlert = (TextView) view.findViewById(R.id.txt_notify_text);
                    holder.txtTime = (TextView) view.findViewById(R.id.txt_notify_date);
                    view.setTag(holder);
                } else {
                    holder = (ItemViewHolder) view.getTag();
                }



                // Spans are placed at the start and end offsets returned by pullLinks. For
                // example, start 6 and end 20 covers characters 6 to 19 of the alert.
                SpannableStringBuilder sb = new SpannableStringBuilder(info.getAlert());

                ArrayList<LinkInfo> arrayList = AndroidUtils.pullLinks(info.getAlert());

                for (int i = 0; i < arrayList.size(); i++) {
                    pos = i;
                    final String link = arrayList.get(i).getLink();
                    // Each span captures its own final link, so tapping a span opens the URL it
                    // covers.
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            // Connectivity is checked at tap time. When offline, a toast is shown
                            // instead of launching the details screen.
                            if (ConnectivityController.isNetworkAvailable(getActivity())) {
                                // the link tapped is the one opened
                                urlToSend = link;

                                Intent intent = new Intent(getActivity(), CustomerCenterDetails.class);
                                // The details screen receives an empty title and the tapped link.
                                intent.putExtra("title", "");
                                intent.putExtra("URL", urlToSend);
                                startActivity(intent);
                            } else {
                                AndroidUtils.showToast(getActivity(), "Internet connection appears to be offline, or low internet connectivity.");
                            }
                        }
                    };
                    sb.setSpan(clickableSpan, arrayList.get(i).getStart(), arrayList.get(i).getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                Linkify.addLinks(holder.txtAlert, Linkify.WEB_URLS);
                holder.txtAlert.setText(sb);
                holder.txtTime.setText(info.getTime());
                // LinkMovementMethod is what routes touches to the ClickableSpan onClick handlers.
                holder.txtAlert.setMovementMethod(LinkMovementMethod.getInstance());

            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }

        /**
         * Every position returns false, which matches areAllItemsEnabled below.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

    }

    /**
     * Caches the two TextViews of a row so recycled rows skip findViewById.
     */
    private static class ItemViewHolder{
        TextView txtTime;
        TextView txtAlert;
    }

}
