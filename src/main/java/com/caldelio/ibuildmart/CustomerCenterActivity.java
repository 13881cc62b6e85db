/*
 * Shows a customer-center screen whose tiles for call, portal, magazine, follow-us and email
 * appear only for the contact details a server sends back. onCreate builds the request URL from
 * singleton values, starts FetchContactDetailsTask and binds the views. The task shows a progress
 * dialog, parses the JSON on a worker thread into this activity's fields and the socials list,
 * then in onPostExecute reveals the tiles and wires their listeners. Tile clicks come back through
 * onOpaqueAreaClicked, which dials, opens CustomerCenterDetails with a link, shows the follow-us
 * overlay or starts a mail view. A failed or refused fetch ends in an alert whose OK closes the
 * screen.
 */
package com.caldelio.ibuildmart;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldelio.ibuildmart.utilities.AppForegroundToBackground;
import com.caldelio.ibuildmart.utilities.OpaqueAreaClickListener;
import com.caldelio.ibuildmart.utilities.PolygonImageView;
import com.caldelio.rudra.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CustomerCenterActivity extends ActionBarActivity implements OpaqueAreaClickListener {
    /**
     * Each tile is a left and a right PolygonImageView half plus a label; both halves send clicks
     * to onOpaqueAreaClicked and are shown or hidden together.
     */
    PolygonImageView call, call_right, portal, portal_right, magazine, magazine_right, follow_us, follow_us_right, email, email_right;
    /**
     * Filled by the background fetch; a value left null means the server sent nothing for that
     * entry, and its tile is then hidden.
     */
    String number, url, portal_link, magazine_link, email_to, facebook, twitter, google, youtube, pinterest, flickr, instagram;
    TextView tv_call, tv_portal, tv_magazine, tv_follow, tv_email;
    ImageView iv_talk;
    ProgressDialog pd;
    /**
     * Network names in the fixed order doInBackground checks them, not the server's order; the
     * follow-us list shows them in this order and a tapped position is mapped back to its link
     * field by name.
     */
    ArrayList<String> socials;
    RelativeLayout rl_customer;
    ListView list;
    /**
     * Static so displayAppBlockAlert can test that this screen still exists and is not finishing
     * before it builds a dialog.
     */
    public static WeakReference<CustomerCenterActivity> weakRef;
    private String msgTitle;
    private String msgDesc;
    ProgressBar pb;
    /**
     * Kept so onDestroy can cancel a fetch that is still running.
     */
    AsyncTask<String, Void, Boolean> fetchTask;

    @Override
    protected void onPause() {
        super.onPause();
        // The flag is set only when AppForegroundToBackground judges the whole app to be leaving
        // the foreground, not on every move to another screen of the app.
        boolean isInBackground = AppForegroundToBackground.isApplicationBroughtToBackground(this);
        if (isInBackground) {
            SharedPreferences preferences = getSharedPreferences("APP_STATUS", Context.MODE_PRIVATE);
            AppForegroundToBackground.setFlagIFAppGoneToBackGround(preferences, true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        SharedPreferences preferences = getSharedPreferences("APP_STATUS", Context.MODE_PRIVATE);
        // Reads false when the flag was never written; when it is set, starting this screen clears
        // the mark left by onPause.
        boolean in_background = preferences.getBoolean("in_background", false);
        if (in_background) {
            preferences = getSharedPreferences("APP_STATUS", Context.MODE_PRIVATE);
            AppForegroundToBackground.setFlagIFAppGoneToBackGround(preferences, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (iBuildMartSingleton.BLOCK_APP) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.customer_center);
        weakRef = new WeakReference<CustomerCenterActivity>(this);
        setTitle(" Customer Center");
        pb=(ProgressBar)findViewById(R.id.customer_pb);
        // The request URL is the domain, the customer-center endpoint, then the app-id and token
        // parameters joined by the separator, with the encoded user token appended last, all by
        // plain concatenation.
        url = iBuildMartSingleton.INSTANCE.getDomain() + iBuildMartSingleton.ENDPOINT_GET_CUSTOMER_CENTER + iBuildMartSingleton.PARAM_APP_ID + iBuildMartSingleton.PARAM_SEPARATOR + iBuildMartSingleton.PARAM_TOKEN + iBuildMartSingleton.INSTANCE.getEncodedEncrptedUserToken();
        socials = new ArrayList<String>();
        // execute runs onPreExecute at once, so the progress dialog is up before the views are
        // bound; onPostExecute is posted to the main thread and cannot run until onCreate returns,
        // so the view fields below are set by then.
        fetchTask = new FetchContactDetailsTask().execute(url);
        iv_talk = (ImageView) findViewById(R.id.customer_iv_talk);
        call = (PolygonImageView) findViewById(R.id.iv_call_us);
        call_right = (PolygonImageView) findViewById(R.id.iv_call_us_right);
        tv_call = (TextView) findViewById(R.id.call_us_tv);
        portal = (PolygonImageView) findViewById(R.id.iv_customer_portal);
        portal_right = (PolygonImageView) findViewById(R.id.iv_customer_portal_right);
        tv_portal = (TextView) findViewById(R.id.cust_tv);
        magazine = (PolygonImageView) findViewById(R.id.iv_magazine);
        magazine_right = (PolygonImageView) findViewById(R.id.iv_magazine_right);
        tv_magazine = (TextView) findViewById(R.id.mag_tv);
        follow_us = (PolygonImageView) findViewById(R.id.iv_news_events);
        follow_us_right = (PolygonImageView) findViewById(R.id.iv_news_events_right);
        tv_follow = (TextView) findViewById(R.id.news_tv);
        email = (PolygonImageView) findViewById(R.id.iv_email_us);
        email_right = (PolygonImageView) findViewById(R.id.iv_email_us_right);
        tv_email = (TextView) findViewById(R.id.email_tv);
        rl_customer = (RelativeLayout) findViewById(R.id.customer_rl);
        list = (ListView) findViewById(R.id.cust_list);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A fetch still running would dismiss, show and fill the windows of this destroyed screen.
        fetchTask.cancel(true);
        // pd is set by this point, because execute in onCreate runs onPreExecute before it
        // returns.
        pd.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home/up finishes this screen and returns true to mark the item handled; any other item
        // goes to the superclass.
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public void onBackPressed() {
        // Back first closes the follow-us overlay; only a back press with the overlay not visible
        // leaves the screen.
        if (rl_customer.getVisibility() == View.VISIBLE) {
            rl_customer.setVisibility(View.GONE);
        } else
            super.onBackPressed();
    }


    @Override
    public void onOpaqueAreaClicked(View view) {
        // Clicks arrive only from tiles that got a listener in onPostExecute, which happens only
        // when the matching value was non-null, so number and email_to are set when their cases
        // run.
        switch (view.getId()) {
            case R.id.iv_call_us:
            case R.id.iv_call_us_right:

                final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(this.TELEPHONY_SERVICE);

                // A call is placed only when the SIM reports ready, otherwise an alert asks for
                // one; ACTION_CALL dials at once, with no confirm step in the dialer.
                if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                    if (telephonyManager != null) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + number));
                        startActivity(callIntent);
                    }
                } else {
                    new AlertDialog.Builder(CustomerCenterActivity.this)
                            .setTitle("No SIM Found")
                            .setMessage("Please insert the SIM")
                            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }

                break;
            case R.id.iv_customer_portal:
            case R.id.iv_customer_portal_right:
                if (portal_link != null) {
                    Intent in = new Intent(CustomerCenterActivity.this, CustomerCenterDetails.class);
                    in.putExtra("URL", portal_link);
                    startActivity(in);
                }
                break;
            case R.id.iv_magazine:
            case R.id.iv_magazine_right:
                if (magazine_link != null) {
                    Intent in = new Intent(CustomerCenterActivity.this, CustomerCenterDetails.class);
                    in.putExtra("URL", magazine_link);
                    startActivity(in);
                }
                break;
            case R.id.iv_news_events:
            case R.id.iv_news_events_right:
                // Shows the overlay that holds the follow-us list; back, a tap on the overlay or
                // picking a network closes it again.
                rl_customer.setVisibility(View.VISIBLE);
                break;
            case R.id.iv_email_us:
            case R.id.iv_email_us_right:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The mailto URI has an empty recipient part, a fixed subject, an empty body and
                // the support address in the to parameter; ACTION_VIEW lets the user pick a mail
                // app.
                Uri data=Uri.parse("mailto:?subject=Require Support&body="+"&to="+email_to);
                intent.setData(data);
                startActivity(intent);
                break;
        }

    }

    /**
     * Returns a three-way result: true when res_type is Data and the contact fields were parsed;
     * false for a server message type, with result_type and message set; null for a non-200
     * status, an unknown res_type or any exception while fetching or parsing.
     */
    private class FetchContactDetailsTask extends AsyncTask<String, Void, Boolean> {
        String result_type, message;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(CustomerCenterActivity.this);
            pd.setMessage(getResources().getString(R.string.text_api_progress));
            // Not cancelable, so the user waits for the fetch; onPostExecute or onDestroy
            // dismisses it.
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean is_success;
            try {
                // Runs on a worker thread and writes straight into the activity's fields and
                // socials, which onPostExecute reads on the UI thread after this returns.
                HttpClient httpclient = new DefaultHttpClient();
                HttpGet request = new HttpGet(params[0]);
                HttpResponse response = httpclient.execute(request);
                // Any status other than 200 skips parsing and yields null, which ends in the
                // low-connection alert.
                if (response.getStatusLine().getStatusCode() == 200) {
                    HttpEntity entity = response.getEntity();
                    String data = EntityUtils.toString(entity);
                    JSONObject resultObject = new JSONObject(data);
                    if (resultObject.getString("res_type").equals("Data")) {
                        result_type = "Data";
                        // Only the first element of customer_center is read; an empty array
                        // throws, and the catch turns that into null.
                        JSONObject object = resultObject.getJSONArray("customer_center").getJSONObject(0);

                        // isNull is true both for an absent key and for a JSON null, so either
                        // case leaves the field null and hides its tile; values are trimmed, so "
                        // x " is stored as "x".
                        if (!object.isNull("customer_care_number")) {
                            number = object.getString("customer_care_number").trim();
                        }
                        if (!object.isNull("customer_care_email")) {
                            email_to = object.getString("customer_care_email").trim();
                        }
                        if (!object.isNull("customer_portal_link")) {
                            portal_link = object.getString("customer_portal_link").trim();
                        }
                        if (!object.isNull("emagazine_link")) {
                            magazine_link = object.getString("emagazine_link").trim();
                        }
                        // Without a follow_us object the contact tiles still show and the
                        // follow-us tile stays hidden.
                        if (!object.isNull("follow_us")) {
                            // Each network found adds its name to socials and keeps its link in
                            // its own field; a follow_us object with none of these keys leaves
                            // socials empty.
                            if (!object.getJSONObject("follow_us").isNull("Facebook")) {
                                facebook = object.getJSONObject("follow_us").getString("Facebook").trim();
                                socials.add("Facebook");
                            }
                            if (!object.getJSONObject("follow_us").isNull("Twitter")) {
                                twitter = object.getJSONObject("follow_us").getString("Twitter").trim();
                                socials.add("Twitter");
                            }
                            if (!object.getJSONObject("follow_us").isNull("Google+")) {
                                google = object.getJSONObject("follow_us").getString("Google+").trim();
                                socials.add("Google+");
                            }
                            if (!object.getJSONObject("follow_us").isNull("Youtube")) {
                                youtube = object.getJSONObject("follow_us").getString("Youtube").trim();
                                socials.add("Youtube");
                            }
                            if (!object.getJSONObject("follow_us").isNull("Pinterest")) {
                                pinterest = object.getJSONObject("follow_us").getString("Pinterest").trim();
                                socials.add("Pinterest");
                            }
                            if (!object.getJSONObject("follow_us").isNull("Flickr")) {
                                flickr = object.getJSONObject("follow_us").getString("Flickr").trim();
                                socials.add("Flickr");
                            }
                            if (!object.getJSONObject("follow_us").isNull("Instagram")) {
                                instagram = object.getJSONObject("follow_us").getString("Instagram").trim();
                                socials.add("Instagram");
                            }
                        }
                        is_success = true;
                    } else if (resultObject.getString("res_type").equals("MsgShow")) {
                        result_type = "MsgShow";
                        message = resultObject.getString("msg");
                        is_success = false;
                    } else if (resultObject.getString("res_type").equals("MsgStickyNote")) {
                        result_type = "MsgStickyNote";
                        message = resultObject.getString("msg");
                        is_success = false;
                    } else if (resultObject.getString("res_type").equals("MsgHidden")) {
                        result_type = "MsgHidden";
                        message = resultObject.getString("msg");
                        is_success = false;
                    } else if (resultObject.getString("res_type").equals("Warning")) {
                        result_type = "Warning";
                        message = resultObject.getString("msg");
                        is_success = false;
                    } else if (resultObject.getString("res_type").equals("Error")) {
                        result_type = "Error";
                        message = resultObject.getString("msg");
                        is_success = false;

                    } else
                        is_success = null;
                } else
                    is_success = null;


            } catch (Exception e) {
                // Network, JSON and missing-key errors all end here; a message type that has no
                // msg field also lands here and gives null.
                e.printStackTrace();
                is_success = null;
            }
            return is_success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Dismissed first, so the tiles or the alert show without the progress dialog over
            // them.
            pd.dismiss();
            // On null or false the tiles stay in their layout state and get no click listeners, and an
            // alert tells why: the server's message, or the low-connection text for a failure or a
            // hidden message.
            if (result != null) {
                if (result) {
                    iv_talk.setVisibility(View.VISIBLE);
                    // Each tile follows the same rule: visible with both click listeners when its
                    // value is non-null, gone otherwise.
                    if (number != null) {
                        call.setVisibility(View.VISIBLE);
                        call_right.setVisibility(View.VISIBLE);
                        tv_call.setVisibility(View.VISIBLE);
                        tv_call.setText(number);
                        call.setOnOpaqueAreaClickListener(CustomerCenterActivity.this);
                        call_right.setOnOpaqueAreaClickListener(CustomerCenterActivity.this);
                    } else {
                        call.setVisibility(View.GONE);
                        call_right.setVisibility(View.GONE);
                        tv_call.setVisibility(View.GONE);
                    }
                    if (portal_link != null) {
                        portal.setVisibility(View.VISIBLE);
                        portal_right.setVisibility(View.VISIBLE);
                        tv_portal.setVisibility(View.VISIBLE);
                        portal.setOnOpaqueAreaClickListener(CustomerCenterActivity.this);
                        portal_right.setOnOpaqueAreaClickListener(CustomerCenterActivity.this);
                    } else {
                        portal.setVisibility(View.GONE);
                        portal_right.setVisibility(View.GONE);
                        tv_portal.setVisibility(View.GONE);
                    }
                    if (magazine_link != null) {
                        magazine.setVisibility(View.VISIBLE);
                        magazine_right.setVisibility(View.VISIBLE);
                        tv_magazine.setVisibility(View.VISIBLE);
                        magazine.setOnOpaqueAreaClickListener(CustomerCenterActivity.this);
                        magazine_right.setOnOpaqueAreaClickListener(CustomerCenterActivity.this);
                    } else {
                        magazine.setVisibility(View.GONE);
                        magazine_right.setVisibility(View.GONE);
                        tv_magazine.setVisibility(View.GONE);
                    }
                    // Follow-us needs at least one network; with none this block is skipped and
                    // the tile and overlay keep their layout state with no listener.
                    if (socials.size() > 0) {
                        follow_us.setVisibility(View.VISIBLE);
                        follow_us_right.setVisibility(View.VISIBLE);
                        tv_follow.setVisibility(View.VISIBLE);
                        follow_us.setOnOpaqueAreaClickListener(CustomerCenterActivity.this);
                        follow_us_right.setOnOpaqueAreaClickListener(CustomerCenterActivity.this);
                        // A tap on the overlay itself closes it.
                        rl_customer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                rl_customer.setVisibility(View.GONE);

                            }
                        });
                        // Each name in socials becomes one follow_us_list row, in socials order.
                        list.setAdapter(new ArrayAdapter(CustomerCenterActivity.this, R.layout.follow_us_list, socials));
                        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The row's name picks the link field, so with only Twitter and
                                // Youtube present, position 1 is "Youtube" and opens youtube; the
                                // overlay closes after any pick.
                                if (socials.get(position).equalsIgnoreCase("Facebook")) {
                                    openSocialAction(facebook);
                                } else if (socials.get(position).equalsIgnoreCase("Twitter")) {
                                    openSocialAction(twitter);
                                } else if (socials.get(position).equalsIgnoreCase("Google+")) {
                                    openSocialAction(google);
                                } else if (socials.get(position).equalsIgnoreCase("Youtube")) {
                                    openSocialAction(youtube);
                                } else if (socials.get(position).equalsIgnoreCase("Pinterest")) {
                                    openSocialAction(pinterest);
                                } else if (socials.get(position).equalsIgnoreCase("Flickr")) {
                                    openSocialAction(flickr);
                                } else if (socials.get(position).equalsIgnoreCase("Instagram")) {
                                    openSocialAction(instagram);
                                }
                                rl_customer.setVisibility(View.GONE);

                            }
                        });
                    }
                    if (email_to != null) {
                        email.setVisibility(View.VISIBLE);
                        email_right.setVisibility(View.VISIBLE);
                        tv_email.setVisibility(View.VISIBLE);
                        email.setOnOpaqueAreaClickListener(CustomerCenterActivity.this);
                        email_right.setOnOpaqueAreaClickListener(CustomerCenterActivity.this);
                    } else {
                        email.setVisibility(View.GONE);
                        email_right.setVisibility(View.GONE);
                        tv_email.setVisibility(View.GONE);
                    }
                } else
                    displayAppBlockAlert("MsgHidden".equals(result_type) ? getString(R.string.low_connection_msg) : message);
            } else
                displayAppBlockAlert(getString(R.string.low_connection_msg));

        }
    }

    /**
     * Opens the given link in CustomerCenterDetails through the "URL" extra, the same path the
     * portal and magazine tiles use.
     */
    private void openSocialAction(String media) {
        Intent in = new Intent(this, CustomerCenterDetails.class);
        in.putExtra("URL", media);
        startActivity(in);
    }

    private void displayAppBlockAlert(String alert) {
        // The alert is built only while the screen held by weakRef exists and is not finishing, so
        // no dialog is attached to a closing window; its OK finishes this screen.
        if (weakRef.get() != null && !weakRef.get().isFinishing()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(alert);
            dialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                   finish();
                }
            });
            dialog.create().show();
        }
    }
}
