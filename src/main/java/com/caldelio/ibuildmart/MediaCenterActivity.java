/*
 * Shows a media center screen with three tabs and a menu of social links, fed by one network
 * request. onCreate builds the request URL and, when a network is available, starts ApiCall.
 * ApiCall parses the reply on a background thread and publishes a CustomerCenter into
 * mCustomerCenter. Its onPostExecute then either refreshes the options menu or shows an alert,
 * whose retry button starts a new ApiCall. Tab clicks go through setFragment, which swaps the
 * fragment in frame_layout and calls setSelectedTab to update the tab images. Menu choices read
 * links from mCustomerCenter and hand them to CustomerCenterDetails, together with an app name
 * read from a serialized AppInfo file.
 */
package com.caldelio.ibuildmart;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.caldelio.ibuildmart.models.AppInfo;
import com.caldelio.ibuildmart.utilities.LogEvent;
import com.caldelio.rudra.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaCenterActivity extends ActionBarActivity implements View.OnClickListener {

    public static final String TAG = MediaCenterActivity.class.getName();

    /**
     * Index 0 to 2 of the tab shown as selected, or -1 before the first selection, so
     * setSelectedTab knows there is no earlier tab image to reset.
     */
    private int mCurrentSelectedTab = -1;
    /**
     * Written by ApiCall on its background thread and read on the UI thread; volatile makes the
     * finished object visible to the UI thread once it is assigned. It is null until a data reply
     * has been parsed.
     */
    private volatile CustomerCenter mCustomerCenter;
    /**
     * url is kept so the retry button in displayNetworkAlert can resend the same request. message
     * holds the alert text: the low-connection string set in onCreate, unless a MsgShow reply has
     * replaced it.
     */
    private String url, message;
    /**
     * The most recent request; it is replaced on every retry so onDestroy cancels the one still
     * running.
     */
    private ApiCall mApiCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_center);

        // The URL joins, in this order, the domain, the customer-center endpoint, the app id
        // parameter, the separator, the token parameter name and the encoded user token.
        url = iBuildMartSingleton.INSTANCE.getDomain()
                + iBuildMartSingleton.ENDPOINT_GET_CUSTOMER_CENTER + iBuildMartSingleton.PARAM_APP_ID
                + iBuildMartSingleton.PARAM_SEPARATOR + iBuildMartSingleton.PARAM_TOKEN
                + iBuildMartSingleton.INSTANCE.getEncodedEncrptedUserToken();
        // With no network the request is never sent, so the data stays null and the menu keeps
        // every social item hidden.
        if (ConnectivityController.isNetworkAvailable(this)) {
            mApiCall = new ApiCall();
            mApiCall.execute(url);
        }

        getSupportActionBar().setTitle(getResources().getString(R.string.media_center));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        findViewById(R.id.media_center_tab).setOnClickListener(this);
        findViewById(R.id.news_and_update_tab).setOnClickListener(this);
        findViewById(R.id.emagazing_tab).setOnClickListener(this);

        // Opens the first tab at start, which also gives the first tab its selected image.
        setFragment(findViewById(R.id.media_center_tab));
        // Default text for displayNetworkAlert. onPostExecute runs on the UI thread after onCreate
        // has returned, so this is set before any alert reads it.
        message = getString(R.string.low_connection_msg);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A request still running would show its alert on this destroyed screen.
        if (mApiCall != null)
            mApiCall.cancel(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Every social item is inflated here; onPrepareOptionsMenu then decides which of them stay
        // visible.
        getMenuInflater().inflate(R.menu.follow_us, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Until the data arrives the whole menu is hidden. After that, each social item whose link is
        // null or empty is hidden, so tapping a visible item always has a link to open.
        if (mCustomerCenter != null && mCustomerCenter.getFollowUs() != null) {
            if (mCustomerCenter.getFollowUs().getFacebook() == null
                    || mCustomerCenter.getFollowUs().getFacebook().equals("")) {
                menu.findItem(R.id.facebook).setVisible(false);
            }

            if (mCustomerCenter.getFollowUs().getTwitter() == null || mCustomerCenter.getFollowUs().getTwitter().equals("")) {
                menu.findItem(R.id.twitter).setVisible(false);
            }

            if (mCustomerCenter.getFollowUs().getGooglePlus() == null
                    || mCustomerCenter.getFollowUs().getGooglePlus().equals("")) {
                menu.findItem(R.id.google).setVisible(false);
            }

            if (mCustomerCenter.getFollowUs().getYoutube() == null || mCustomerCenter.getFollowUs().getYoutube().equals("")) {
                menu.findItem(R.id.youtube).setVisible(false);
            }

            if (mCustomerCenter.getFollowUs().getPinterest() == null
                    || mCustomerCenter.getFollowUs().getPinterest().equals("")) {
                menu.findItem(R.id.pinterest).setVisible(false);
            }

            if (mCustomerCenter.getFollowUs().getFlickr() == null || mCustomerCenter.getFollowUs().getFlickr().equals("")) {
                menu.findItem(R.id.flickr).setVisible(false);
            }

            if (mCustomerCenter.getFollowUs().getInstagram() == null
                    || mCustomerCenter.getFollowUs().getInstagram().equals("")) {
                menu.findItem(R.id.instagram).setVisible(false);
            }

            return super.onPrepareOptionsMenu(menu);
        } else {
            for (int i = 0; i < menu.size(); i++) menu.getItem(i).setVisible(false);
            return super.onPrepareOptionsMenu(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The up arrow enabled in onCreate closes this screen.
        case android.R.id.home:
            finish();
            break;

        case R.id.facebook:
            // Each social case passes the stored link and a fixed label; CustomerCenterDetails
            // receives the label as its SOCIAL extra.
            openSocialAction(mCustomerCenter.getFollowUs().getFacebook(), "Facebook");
            break;

        case R.id.twitter:
            openSocialAction(mCustomerCenter.getFollowUs().getTwitter(), "Twitter");
            break;

        case R.id.google:
            openSocialAction(mCustomerCenter.getFollowUs().getGooglePlus(), "Google");
            break;

        case R.id.youtube:
            openSocialAction(mCustomerCenter.getFollowUs().getYoutube(), "Youtube");
            break;

        case R.id.pinterest:
            openSocialAction(mCustomerCenter.getFollowUs().getPinterest(), "Pinterest");
            break;

        case R.id.flickr:
            openSocialAction(mCustomerCenter.getFollowUs().getFlickr(), "Flickr");
            break;

        case R.id.instagram:
            openSocialAction(mCustomerCenter.getFollowUs().getInstagram(), "Instagram");
            break;
        default:
            return super.onOptionsItemSelected(item);
        }
        // Every handled item reports true, so the event is not passed on.
        return true;
    }

    @Override
    public void onClick(View v) {
        // Each tab view is registered with this listener in onCreate, so the clicked view's id
        // picks the tab.
        setFragment(v);
    }

    /**
     * Builds a new fragment for the tab whose id matches v, sets the action bar title and tab
     * images, then replaces whatever fragment frame_layout holds. Tapping the tab that is already
     * selected still builds and shows a fresh fragment. A view with any other id leaves fragment
     * null, so nothing changes.
     */
    private void setFragment(View v) {
        Fragment fragment = null;
        switch (v.getId()) {
        case R.id.media_center_tab:
            fragment = new MediaCenterFragment();
            getSupportActionBar().setTitle(getResources().getString(R.string.media_center));
            setSelectedTab(0);
            break;

        case R.id.news_and_update_tab:
            fragment = new NewsAndUpdateFragment();
            getSupportActionBar().setTitle(getResources().getString(R.string.news_and_update));
            setSelectedTab(1);
            break;

        // If this tab is opened before ApiCall has finished, the fragment gets a null link, and a
        // later data reply does not update that fragment.
        case R.id.emagazing_tab:
            fragment = new EMagazineFragment();
            Bundle bundle = new Bundle();
            // The e-magazine fragment reads its link from the "url" argument, taken from the data
            // loaded by ApiCall (none while that data has not arrived).
            bundle.putString("url", mCustomerCenter != null ? mCustomerCenter.getEmagazineLink() : null);
            fragment.setArguments(bundle);
            getSupportActionBar().setTitle(getResources().getString(R.string.e_Magazine));
            setSelectedTab(2);
            break;
        }
        if (null != fragment) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.frame_layout, fragment).commit();
        }

    }

    /**
     * Starts CustomerCenterDetails with the link under URL, the app name under APP_Name (null if
     * the AppInfo file could not be read) and the network label under SOCIAL.
     */
    private void openSocialAction(String media, String social) {
        Intent in = new Intent(this, CustomerCenterDetails.class);
        in.putExtra("URL", media);
        in.putExtra("APP_Name", getAppName());
        in.putExtra("SOCIAL", social);
        startActivity(in);
    }

    // Reads the app name from the serialized AppInfo stored in the external files directory.
    private String getAppName() {
        // The file read is <external files directory>/AppInfo/data, and it is read again on every
        // social tap.
        File cacheDir = getExternalFilesDir(null);
        File shareAppInfo = new File(cacheDir.getAbsolutePath() + "/" + "AppInfo");
        File file = new File(shareAppInfo.getAbsolutePath() + "/data");
        AppInfo appInfo = null;
        try {

            // Any read or class failure is printed and leaves appInfo null, so the method returns
            // null instead of throwing.
            ObjectInputStream in = openAppInfoStream(new FileInputStream(file));
            appInfo = (AppInfo) in.readObject();
            in.close();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return appInfo != null ? appInfo.getAppName() : null;
    }

    // Restricts the classes that may be read to the app's own types and core java.lang / java.util types.
    private static ObjectInputStream openAppInfoStream(InputStream in) throws IOException {
        // This is the package prefix including the trailing dot, e.g. "com.caldelio.ibuildmart.",
        // so sibling packages with a longer name do not match.
        final String appPackage = MediaCenterActivity.class.getName().substring(0,
                MediaCenterActivity.class.getName().lastIndexOf('.') + 1);
        // Overrides resolveClass so each class named in the stream is checked before it is loaded.
        // A rejected name throws InvalidClassException, an IOException subtype, which getAppName
        // catches.
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                String element = name;
                // Array names start with one '[' per dimension, so these are stripped to reach the
                // element type. For example, "[[Ljava.lang.String;" becomes "Ljava.lang.String;",
                // and the next step turns that into "java.lang.String".
                while (element.startsWith("[")) {
                    element = element.substring(1);
                }
                if (element.startsWith("L") && element.endsWith(";")) {
                    element = element.substring(1, element.length() - 1);
                }
                // A one-letter element left after stripping '[' is a primitive array, such as "[I"
                // becoming "I". Comparing name with element stops a bare one-letter class name
                // from passing that way. Anything else must be in the app's package, java.lang or
                // java.util, so for example "org.json.JSONObject" is rejected.
                boolean allowed = (element.length() == 1 && !name.equals(element))
                        || element.startsWith(appPackage)
                        || element.startsWith("java.lang.")
                        || element.startsWith("java.util.");
                if (!allowed) {
                    throw new InvalidClassException(name, "Unexpected class in AppInfo data");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * The three arrays are parallel and indexed by tab number: 0 is media center, 1 is news and
     * updates, 2 is e-magazine. selectingTab must be in that range. Moving from tab 0 to 2 gives
     * tab 0 its unselected image and tab 2 its selected one, then stores 2. Reselecting the
     * current tab resets it and then selects it again, so it stays selected.
     */
    private void setSelectedTab(int selectingTab) {
        int[] ids = new int[] { R.id.media_center_text_image_view, R.id.news_and_update_image_view,
                R.id.emagazing_image_view };

        int[] selectedImageIds = new int[] { R.drawable.media_centre_tab_selected,
                R.drawable.news_and_updates_tab_selected, R.drawable.e_magazine_tab_selected };

        int[] unselectedImageIds = new int[] { R.drawable.media_centre_tab_unselected,
                R.drawable.news_and_updates_tab_unselected, R.drawable.e_magazine_tab_unselected };

        if (mCurrentSelectedTab != -1) {
            ((ImageView) findViewById(ids[mCurrentSelectedTab]))
                    .setBackgroundResource(unselectedImageIds[mCurrentSelectedTab]);
        }
        ((ImageView) findViewById(ids[selectingTab])).setBackgroundResource(selectedImageIds[selectingTab]);
        mCurrentSelectedTab = selectingTab;
    }

    /**
     * Fetches and parses the customer-center JSON, and onPostExecute reads one of three results.
     * Null means a failure, a hidden, warning or error reply, or an empty res_type, and it shows
     * the retry alert. False means a MsgShow reply, whose text is shown in an OK alert. True means
     * mCustomerCenter now holds the parsed data.
     */
    private class ApiCall extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            InputStream in = null;
            LogEvent.log(TAG, "URL: " + params[0]);
            try {
                URLConnection urlConnection = new URL(params[0]).openConnection();
                // Connecting and reading each wait at most 30000 ms, that is 30 seconds; a timeout
                // surfaces as an IOException and so gives a null result.
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);
                urlConnection.setDoInput(true);
                in = new BufferedInputStream(urlConnection.getInputStream());

                // Lines are appended without their line breaks; JSONObject still parses the text,
                // since breaks between tokens are only whitespace.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in), 8);
                StringBuilder sb = new StringBuilder();
                while (true) {
                    String line = reader.readLine();
                    if (line != null) {
                        sb.append(line);
                    } else {
                        // Reached at end of stream, once the whole body has been read, which is
                        // then parsed at once. A body that is not a JSON object, or has no
                        // res_type, throws JSONException and ends as null.
                        String json = sb.toString();
                        JSONObject jObj = new JSONObject(json);
                        String response = jObj.getString("res_type");
                        if (response != null && !response.isEmpty()) {
                            // These three reply types only log the server text and return null.
                            // The user therefore sees the connection alert with its retry button,
                            // not the server text.
                            if (response.equalsIgnoreCase("MsgHidden")) {
                                LogEvent.log(TAG, "MsgHidden:" + jObj.getString("msg"));
                                return null;
                            } else if (response.equalsIgnoreCase("Warning")) {
                                LogEvent.log(TAG, "Warning:" + jObj.getString("msg"));
                                return null;
                            } else if (response.equalsIgnoreCase("Error")) {
                                LogEvent.log(TAG, "Error:" + jObj.getString("msg"));
                                return null;
                            } else if (response.equalsIgnoreCase("MsgShow")) {
                                // The server text becomes the alert text that displayErrorAlert
                                // shows.
                                message = jObj.getString("msg");
                                LogEvent.log(TAG, "MsgShow:" + message);
                                return false;
                            } else {
                                LogEvent.log(TAG, "Data");
                                // Built here on the background thread and assigned to mCustomerCenter
                                // only when complete, so menu and tab actions never see it half
                                // filled.
                                CustomerCenter center = new CustomerCenter();
                                // Only the first element of customer_center is used; an empty
                                // array throws JSONException, so the result is null.
                                JSONObject custCenter = jObj.getJSONArray("customer_center").getJSONObject(0);
                                // isNull is true for a missing key or a JSON null, so such fields
                                // stay unset on the model; values that are present are trimmed.
                                if (!custCenter.isNull("customer_care_number")) {
                                    String number = custCenter.getString("customer_care_number").trim();
                                    Log.i("number", number);
                                    center.setCustomerCareNumber(number);
                                }

                                if (!custCenter.isNull("customer_care_email")) {
                                    String email_to = custCenter.getString("customer_care_email").trim();
                                    Log.i("email", email_to);
                                    center.setCustomerCareEmail(email_to);
                                }

                                if (!custCenter.isNull("customer_portal_link")) {
                                    String portal_link = custCenter.getString("customer_portal_link").trim();
                                    Log.i("portal_link", portal_link);
                                    center.setCustomerPortalLink(portal_link);
                                }

                                if (!custCenter.isNull("emagazine_link")) {
                                    String magazine_link = custCenter.getString("emagazine_link").trim();
                                    Log.i("magazine_link", magazine_link);
                                    center.setEmagazineLink(magazine_link);
                                }

                                // follow_us is required: if it is missing, getJSONObject throws
                                // and the whole reply is treated as failed, even though the fields
                                // above were read.
                                JSONObject socialObj = custCenter.getJSONObject("follow_us");
                                FollowUs followUs = new FollowUs();

                                // Trimming turns a value of only spaces into an empty string,
                                // which onPrepareOptionsMenu treats the same as a missing link.
                                if (!socialObj.isNull("Facebook")) {
                                    String facebook = socialObj.getString("Facebook").trim();
                                    Log.i("facebook", facebook);
                                    followUs.setFacebook(facebook);
                                }
                                if (!socialObj.isNull("Twitter")) {
                                    String twitter = socialObj.getString("Twitter").trim();
                                    Log.i("twitter", twitter);
                                    followUs.setTwitter(twitter);
                                }
                                // The JSON key is "Google+", while the menu item and the label use
                                // google and Google.
                                if (!socialObj.isNull("Google+")) {
                                    String google = socialObj.getString("Google+").trim();
                                    Log.i("google", google);
                                    followUs.setGooglePlus(google);
                                }
                                if (!socialObj.isNull("Youtube")) {
                                    String youtube = socialObj.getString("Youtube").trim();
                                    Log.i("youtube", youtube);
                                    followUs.setYoutube(youtube);
                                }
                                if (!socialObj.isNull("Pinterest")) {
                                    String pinterest = socialObj.getString("Pinterest").trim();
                                    Log.i("pinterest", pinterest);
                                    followUs.setPinterest(pinterest);
                                }
                                if (!socialObj.isNull("Flickr")) {
                                    String flickr = socialObj.getString("Flickr").trim();
                                    Log.i("flickr", flickr);
                                    followUs.setFlickr(flickr);
                                }
                                if (!socialObj.isNull("Instagram")) {
                                    String instagram = socialObj.getString("Instagram").trim();
                                    Log.i("instagram", instagram);
                                    followUs.setInstagram(instagram);
                                }
                                center.setFollowUs(followUs);
                                mCustomerCenter = center;
                                return true;
                            }
                        }
                        // A res_type that is present but empty ends here as null.
                        return null;
                    }
                }
            } catch (JSONException e) {
                Log.e("JSON Parser", "Error parsing data " + e.toString());
                return null;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Log.e("JSON Parser", "Error parsing data " + e.toString());
                return null;
            } catch (IOException e) {
                Log.e("JSON Parser", "Error parsing data " + e.toString());
                e.printStackTrace();
                return null;
            } finally {
                // The finally block closes the stream on every return path, including the early
                // returns inside the loop.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Runs on the UI thread, and does not run at all once onDestroy has cancelled the
            // task.
            if (result == null)
                displayNetworkAlert(message);
            else if (!result) {
                displayErrorAlert(message);
            } else if (mCustomerCenter.getFollowUs() != null) {
                // Makes the system call onPrepareOptionsMenu again, so the items that have links
                // appear.
                invalidateOptionsMenu();
            }
        }
    }

    /**
     * Shows the text with a retry choice. Try Again builds a new ApiCall, since a task instance
     * runs only once, and stores it so onDestroy cancels it. Cancel and the back key only close
     * the dialog.
     */
    private void displayNetworkAlert(String alert) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(alert);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        dialog.setNegativeButton("Try Again", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mApiCall = new ApiCall();
                mApiCall.execute(url);
            }
        });
        dialog.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.create().show();
    }

    /**
     * Shows a server message with a single OK button that only closes the dialog; no retry is
     * offered.
     */
    private void displayErrorAlert(String alert) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(alert);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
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
}
