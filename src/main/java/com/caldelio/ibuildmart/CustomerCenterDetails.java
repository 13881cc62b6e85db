/*
 * Loads the link passed in the "URL" extra into a WebView and keeps every navigation inside it.
 * The title comes from the "title" extra when given, otherwise from the app name and social extras
 * and then from the loaded page. Flurry analytics sessions run from onStart to onStop, and each
 * resume checks the singleton's block flag and may show an alert whose OK finishes the screen.
 */
package com.caldelio.ibuildmart;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.caldelio.rudra.R;
import com.flurry.android.FlurryAgent;

import java.lang.ref.WeakReference;

public class CustomerCenterDetails extends ActionBarActivity{

   /**
    * A title given as an extra fixes the screen title and stops page titles from replacing it.
    */
   private String URL,title;
    private ProgressBar bar;
    private WebView wv;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_center_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        weakRef = new WeakReference<CustomerCenterDetails>(this);

        // CustomerCenterActivity puts only "URL", so these come back null when opened from there.
        String APP_Name = getIntent().getExtras().getString("APP_Name");
        String social = getIntent().getExtras().getString("SOCIAL");

        bar = (ProgressBar)findViewById(R.id.progressBar);
        title=getIntent().getStringExtra("title");

            // The bar is shown only here and hidden when the first page finishes, so later
            // navigations show no bar.
            bar.setVisibility(View.VISIBLE);

        if(title!=null)
            setTitle(title);
        else
            getSupportActionBar().setTitle(APP_Name + " - " + social);

        wv = (WebView)findViewById(R.id.customer_center_details_wv);

        wv.getSettings().setJavaScriptEnabled(true);

        wv.setWebViewClient(new OurViewClient());

        URL = getIntent().getExtras().getString("URL");
        if(!URL.startsWith("http://") && !URL.startsWith("https://")){
            URL="https://"+URL;
        }
        wv.loadUrl(URL);

    }


    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch(item.getItemId())
        {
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

    protected void onStart() {
        super.onStart();
        // The session uses the API key from the singleton's app info and ends in onStop.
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

    protected void onPostResume() {
        super.onPostResume();
        // The resumed instance is the live one again once a newer one has finished.
        weakRef = new WeakReference<CustomerCenterDetails>(this);
        // When the singleton's block flag is set, the alert shows its block message and OK closes
        // this screen.
        if(iBuildMartSingleton.BLOCK_APP){
            displayAppBlockAlert(iBuildMartSingleton.APP_BLOCK_MESSAGE);
        }
    }

    public class OurViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link is loaded in this WebView instead of being handed to another app;
            // returning true tells the WebView the app handled it.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {

            super.onLoadResource(view, url);

            // Checked on each resource load, so the page title shows before loading ends.
            if((wv.getTitle() != null) && (title==null)){
                setTitle(" " + wv.getTitle());
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if((wv.getTitle() != null) && (title==null)){
                setTitle(" " + wv.getTitle());
            }
            bar.setVisibility(View.GONE);

        }


    }

    /**
     * Static; set in onCreate and again in onPostResume, so displayAppBlockAlert checks the
     * instance currently in front.
     */
    public static WeakReference<CustomerCenterDetails> weakRef;

    private void displayAppBlockAlert(String alert) {

        if(weakRef.get() != null && !weakRef.get().isFinishing()) {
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
