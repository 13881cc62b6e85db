/*
 * Shows a customer-care grid of six image tiles once the customer-center record has been fetched
 * from the server. onCreateView builds the request URL and the tile list, then starts ApiCall.
 * ApiCall downloads and parses the JSON on a background thread into this fragment's string fields.
 * Back on the UI thread it either shows an alert, or hands the social links to the host activity
 * and attaches GridCellAdapter. The tile click listeners read those same fields later, so they act
 * on the most recent successful parse, and dialogs are only shown while CustomerCareActivity's
 * static weakRef points at a live, non-finishing activity.
 */
package com.caldelio.ibuildmart;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.caldelio.ibuildmart.utilities.LogEvent;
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

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCustomerCare extends Fragment {

    /**
     * Host activity, set in onAttach. It receives the social links after each successful load.
     */
    private OnSocialLinksRetrievedListener mCallback;
    private GridView gridView;
    /**
     * A new dialog is created by every ApiCall in onPreExecute and dismissed in its onPostExecute.
     */
    private ProgressDialog pd;
    private GridCellAdapter gridAdapter;
    /**
     * dummy holds six tile labels, but only its size reaches the grid because getView picks each
     * tile's content by position. socials collects the names of the networks present in the latest
     * response, in the fixed order Facebook through Instagram.
     */
    private ArrayList<String> dummy, socials;
    /**
     * Filled from the response. A field keeps its previous value (null before the first load) when
     * its key is absent or JSON null. message holds the text for whichever alert onPostExecute
     * shows next.
     */
    private String magazine_link, portal_link, number, email_to, nriQueryEmail, nriFaq, facebook, twitter, google, youtube, pinterest, flickr, instagram, message, url;
    private String TAG = "FragmentCustomerCare.java";


    // Container Activity must implement this interface
    public interface OnSocialLinksRetrievedListener {
        public void OnSocialLinksRetrieved(String facebook, String twitter, String google, String youtube, String pinterest,
                                           String flickr, String instagram);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast targets CustomerCareActivity itself, so any other host fails here with the
            // rethrown message even if it implements the listener.
            mCallback = (CustomerCareActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnSocialLinksRetrievedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_care, container, false);

        gridView = (GridView) view.findViewById(R.id.cc_gridView);

        //Customer Care API
        url = iBuildMartSingleton.INSTANCE.getDomain() + iBuildMartSingleton.ENDPOINT_GET_CUSTOMER_CENTER + iBuildMartSingleton.PARAM_APP_ID +
                iBuildMartSingleton.PARAM_SEPARATOR + iBuildMartSingleton.PARAM_TOKEN +
                iBuildMartSingleton.INSTANCE.getEncodedEncrptedUserToken();

        //List of tiles
        dummy = new ArrayList<String>();
        dummy.add("ServiceRequest");
        dummy.add("CustomerPortal");
        dummy.add("TalkToUs");
        dummy.add("EmailUs");
        dummy.add("e-Brochure");
        dummy.add("e-Magazine");

        // The request is asynchronous, so the grid has no adapter until a successful
        // onPostExecute. url is kept in a field so the retry button can reuse it.
        new ApiCall().execute(url);

        return view;
    }

    /**
     * Shown for a null result: no connection, an unreadable response or an unhandled res_type.
     * "Try Again" starts a fresh ApiCall with the same url. Cancel and dismissal do nothing, which
     * leaves the grid empty.
     */
    private void displayNetworkAlert(String str) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage(str);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
        dialog.setNegativeButton("Try Again", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new ApiCall().execute(url);

            }
        });
        dialog.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int arg1) {

            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Shown for the server's own MsgShow text. OK only closes it and offers no retry.
     */
    private void displayErrorAlert(String str) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage(str);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int arg1) {

            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * The Boolean result has three states. null means a connection, read or parse failure, or an
     * unhandled res_type. false means the server sent MsgShow. true means the fields were filled.
     */
    private class ApiCall extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(getActivity());
            pd.setMessage(getResources().getString(R.string.text_api_progress));
            pd.setCancelable(false);

            // A dialog needs a live window, so it is shown only while the host activity exists and
            // is not finishing.
            if (CustomerCareActivity.weakRef.get() != null && !CustomerCareActivity.weakRef.get().isFinishing()) {
                pd.show();
            }

            // The default text is reset on every run, so a retry that fails without a new MsgShow
            // shows the connection message again.
            message = getString(R.string.low_connection_msg);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            InputStream is = null;

            LogEvent.log(TAG, "URL: " + params[0]);

            try {
                URL url = new URL(params[0]);

                URLConnection conn = url.openConnection();
                // Both the connect and read limits are 30 seconds. A timeout surfaces as an
                // IOException and yields null.
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setDoInput(true);

                //getting the response
                is = new BufferedInputStream(conn.getInputStream());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Log.e("JSON Parser", "Error parsing data " + e.toString());
                // Returning here needs no cleanup, because the stream was never opened.
                return null;
            } catch (IOException e) {
                Log.e("JSON Parser", "Error parsing data " + e.toString());
                e.printStackTrace();
                return null;
            }

            // reading the response
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8);
                StringBuilder sb = new StringBuilder();

                String line = null;
                // readLine drops line breaks, so the lines are joined with no separator. JSON does
                // not need those breaks to parse.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                final String json = sb.toString();

                //Converting string to json object
                JSONObject jObj = new JSONObject(json);

                // Response type
                String resType = jObj.getString("res_type");
                // getString throws JSONException when res_type is missing, and the catch below
                // turns that into null. An empty res_type falls through to the final return null.
                if (resType != null && !resType.isEmpty()) {
                    // MsgHidden, Warning and Error only log and then leave this chain, reaching
                    // return null, so the user sees the connection alert. For example,
                    // {"res_type":"Warning","msg":"x"} logs "Warning:x" and produces the Try Again
                    // dialog.
                    if (resType.equalsIgnoreCase("MsgHidden")) {
                        LogEvent.log(TAG, "MsgHidden:" + jObj.getString("msg"));
                    } else if (resType.equalsIgnoreCase("Warning")) {
                        LogEvent.log(TAG, "Warning:" + jObj.getString("msg"));
                    } else if (resType.equalsIgnoreCase("Error")) {
                        LogEvent.log(TAG, "Error:" + jObj.getString("msg"));
                    } else if (resType.equalsIgnoreCase("MsgShow")) {
                        // This is the only branch that replaces the default message.
                        message = jObj.getString("msg");
                        LogEvent.log(TAG, "MsgShow:" + message);
                        return false;
                    } else {
                        //success
                        LogEvent.log(TAG, "Data");
                        // Any other non-empty res_type counts as success. A missing or empty
                        // customer_center array makes this line throw JSONException, so the result
                        // is null.
                        JSONObject custCenter = jObj.getJSONArray("customer_center").getJSONObject(0);

                        // isNull is true both for an absent key and for JSON null, and in either
                        // case the field is left untouched. Present values are trimmed of
                        // surrounding whitespace.
                        if (!custCenter.isNull("customer_care_number")) {
                            number = custCenter.getString("customer_care_number").trim();
                            Log.i("number", number);
                        }

                        if (!custCenter.isNull("customer_care_email")) {
                            email_to = custCenter.getString("customer_care_email").trim();
                            Log.i("email", email_to);
                        }
                        if (!custCenter.isNull("customer_portal_link")) {
                            portal_link = custCenter.getString("customer_portal_link").trim();
                            Log.i("portal_link", portal_link);
                        }

                        if (!custCenter.isNull("nri_query_email")) {
                            nriQueryEmail = custCenter.getString("nri_query_email").trim();
                            Log.i("nri_query_email", nriQueryEmail);
                        }
                        if (!custCenter.isNull("nri_faq_url")) {
                            nriFaq = custCenter.getString("nri_faq_url").trim();
                            Log.i("nri_faq_url", nriFaq);
                        }

                        if (!custCenter.isNull("emagazine_link")) {
                            magazine_link = custCenter.getString("emagazine_link").trim();
                            Log.i("magazine_link", magazine_link);
                        }

                        //Retrieve Social Links
                        JSONObject socialObj = custCenter.getJSONObject("follow_us");

                        // A new list is built on each success, so names do not pile up across
                        // retries.
                        socials = new ArrayList<String>();

                        if (!socialObj.isNull("Facebook")) {
                            facebook = socialObj.getString("Facebook").trim();
                            Log.i("facebook", facebook);
                            socials.add("Facebook");
                        }

                        if (!socialObj.isNull("Twitter")) {
                            twitter = socialObj.getString("Twitter").trim();
                            Log.i("twitter", twitter);
                            socials.add("Twitter");
                        }

                        if (!socialObj.isNull("Google+")) {
                            google = socialObj.getString("Google+").trim();
                            Log.i("google", google);
                            socials.add("Google+");
                        }

                        if (!socialObj.isNull("Youtube")) {
                            youtube = socialObj.getString("Youtube").trim();
                            Log.i("youtube", youtube);
                            socials.add("Youtube");
                        }

                        if (!socialObj.isNull("Pinterest")) {
                            pinterest = socialObj.getString("Pinterest").trim();
                            Log.i("pinterest", pinterest);
                            socials.add("Pinterest");
                        }

                        if (!socialObj.isNull("Flickr")) {
                            flickr = socialObj.getString("Flickr").trim();
                            Log.i("flickr", flickr);
                            socials.add("Flickr");
                        }

                        if (!socialObj.isNull("Instagram")) {
                            instagram = socialObj.getString("Instagram").trim();
                            Log.i("instagram", instagram);
                            socials.add("Instagram");
                        }

                        // Returning from inside the try still runs the finally block, which closes
                        // the stream.
                        return true;
                    }
                }
            } catch (JSONException e) {
                Log.e("JSON Parser", "Error parsing data " + e.toString());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Log.e("JSON Parser", "Error parsing data " + e.toString());
            } catch (IOException e) {
                Log.e("JSON Parser", "Error parsing data " + e.toString());
                e.printStackTrace();
            } finally {
                // The stream is closed on every path through the second try, whether it returns,
                // throws or falls through.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Reached after any caught exception, and for the MsgHidden, Warning, Error or empty
            // res_type cases.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Detached (left or rotated) while loading: its activity, dialog window and views are gone.
            if (getActivity() == null)
                return;

            // pd is created in every onPreExecute even when it is not shown, and it is dismissed
            // before branching so no outcome leaves it on screen.
            pd.dismiss();

            // Assign data and set adapter
            if (result == null) {
                // Uses the same liveness check as the progress dialog, so nothing is shown on a
                // finishing activity.
                if (CustomerCareActivity.weakRef.get() != null && !CustomerCareActivity.weakRef.get().isFinishing()) {
                    displayNetworkAlert(message);
                }
            } else if (!result) {
                if (CustomerCareActivity.weakRef.get() != null && !CustomerCareActivity.weakRef.get().isFinishing()) {
                    displayErrorAlert(message);
                }
            } else {
                // Networks missing from the response arrive as null, or as a value kept from an
                // earlier load.
                mCallback.OnSocialLinksRetrieved(facebook, twitter, google, youtube, pinterest, flickr, instagram);

                gridView.setVisibility(View.VISIBLE);
                // The adapter is rebuilt on every success from the same dummy list.
                gridAdapter = new GridCellAdapter(getActivity(), R.layout.cell_cc, dummy);
                gridView.setAdapter(gridAdapter);
            }
        }
    }

    /**
     * Adapter for the fixed tiles. Its entries set only the count, while getView chooses the
     * images and actions by position.
     */
    private class GridCellAdapter extends ArrayAdapter<String> {
        private ArrayList<String> tilesData;
        private int resource;
        private LayoutInflater inflator;

        public GridCellAdapter(Context context, int resource, ArrayList<String> objects) {
            super(context, resource, objects);

            this.resource = resource;
            tilesData = objects;
            inflator = getActivity().getLayoutInflater();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Reporting every item as disabled turns off grid item clicks. Taps are handled
            // instead by the listeners getView attaches to each image.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public void clear() {
            // tilesData is the very list passed in, which is the fragment's dummy, so this empties
            // the tile list itself and getCount then returns 0.
            tilesData.clear();
        }

        @Override
        public int getCount() {
            // Counts the backing list directly instead of the superclass's copy.
            return tilesData.size();
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            GridViewHolder holder = null;

            // Holder pattern. A new row is inflated with a null parent and tagged with its holder.
            // A recycled row has its old bitmap cleared, and the switch below then sets its image
            // and replaces its listener.
            if (row == null) {
                holder = new GridViewHolder();
                row = inflator.inflate(resource, null);

                holder.gridImage = (ImageView) row.findViewById(R.id.cc_image);

                row.setTag(holder);
            } else {
                holder = (GridViewHolder) row.getTag();
                holder.gridImage.setImageBitmap(null);
            }

            // Only the position decides the tile: 0 site visit, 1 e-Brochure, 2 talk, 3 email, 4
            // NRI FAQ, 5 NRI email. The label strings are never read.
            switch (position) {
                case 0: //Request Site Visit
                    holder.gridImage.setImageResource(R.drawable.request_for_site_visit);
                    holder.gridImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Guests get the shared guest alert instead of the request screen.
                            if (!iBuildMartSingleton.loggedIn()) {
                                iBuildMartSingleton.displayGuestAlert(getActivity());
                            } else {
                                Intent intent = new Intent(getActivity(), SiteVisitRequestActivity.class);
                                startActivity(intent);
                            }
                        }
                    });
                    break;

                case 1: //e-Brochure
                    holder.gridImage.setImageResource(R.drawable.e_brochure);
                    holder.gridImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getActivity(), EBrochureActivity.class);
                            startActivity(intent);
                        }
                    });
                    break;

                case 2: //Talk to Us
                    holder.gridImage.setImageResource(R.drawable.talk_to_us);
                    holder.gridImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            TelephonyManager manager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                            // Dialing is offered only when a SIM reports ready. ACTION_DIAL opens
                            // the dialer with the number filled in, and the user still places the
                            // call.
                            if (manager != null && manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                                callIntent.setData(Uri.parse("tel:" + number));
                                startActivity(callIntent);
                            } else {
                                new AlertDialog.Builder(getActivity()).setTitle("No SIM Found").setMessage("Please insert the SIM").setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                }).show();
                            }
                        }
                    });
                    break;

                case 3: // Email Us
                    holder.gridImage.setImageResource(R.drawable.email_us);
                    holder.gridImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!iBuildMartSingleton.loggedIn()) {
                                iBuildMartSingleton.displayGuestAlert(getActivity());
                            } else {
                                final Intent intent = new Intent(Intent.ACTION_VIEW);
                                // Builds a mailto URI with the subject "Require Support", an empty
                                // body and the server-provided recipient, and hands it to whatever
                                // app handles mail.
                                final Uri data = Uri.parse("mailto:?subject=Require Support&body=&to=" + email_to);
                                intent.setData(data);
                                startActivity(intent);
                            }
                        }
                    });
                    break;

                case 4: // NRI FAQs
                    holder.gridImage.setImageResource(R.drawable.nri_faq);
                    holder.gridImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A tap does nothing until a load has supplied nri_faq_url.
                            if (nriFaq != null) {
                                Intent intent = new Intent(getActivity(), CustomerCenterDetails.class);
                                intent.putExtra("title", "NRIs FAQs");
                                intent.putExtra("URL", nriFaq);
                                startActivity(intent);
                            }
                        }
                    });
                    break;

                case 5: // NRI Email
                    holder.gridImage.setImageResource(R.drawable.nri_email);
                    holder.gridImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Same login gate and mail intent as Email Us, but addressed to
                            // nri_query_email.
                            if (!iBuildMartSingleton.loggedIn()) {
                                iBuildMartSingleton.displayGuestAlert(getActivity());
                            } else {
                                final Intent intent = new Intent(Intent.ACTION_VIEW);
                                final Uri data = Uri.parse("mailto:?subject=Require Support&body=&to=" + nriQueryEmail);
                                intent.setData(data);
                                startActivity(intent);
                            }
                        }
                    });
                    break;
            }

            return row;
        }
    }

    // The portal and e-magazine links have no tile here; FragmentMore shows them.
    public String getPortalLink() {
        // Null until a successful load supplies customer_portal_link.
        return portal_link;
    }

    public String getMagazineLink() {
        // Null until a successful load supplies emagazine_link.
        return magazine_link;
    }

    /**
     * Caches the tile's ImageView so recycled rows skip findViewById.
     */
    private static class GridViewHolder {
        private ImageView gridImage;
    }
}
