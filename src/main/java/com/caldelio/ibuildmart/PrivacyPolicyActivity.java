/*
 * Shows the privacy policy page from the shared app info in a web view, with an up button and
 * title in the action bar. It also opens a Flurry analytics session while the screen is visible,
 * keyed by the app info's API key.
 */
package com.caldelio.ibuildmart;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.webkit.WebView;

import com.caldelio.rudra.R;
import com.flurry.android.FlurryAgent;

public class PrivacyPolicyActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.text_privacy_policy);

        setContentView(R.layout.activity_pp_tnc);

        WebView webviewPrivacyPolicy = (WebView) findViewById(R.id.webview_pp_tnc);
        // A transparent background lets the layout's own background show behind the page.
        webviewPrivacyPolicy.setBackgroundColor(Color.TRANSPARENT);
        webviewPrivacyPolicy.loadUrl(iBuildMartSingleton.INSTANCE.getAppInfo().getPrivacyPolicy());
    }

    @Override
    protected void onStart() {

        super.onStart();
        // Starts the session here and ends it in onStop, so each visible period forms one session.
        FlurryAgent.onStartSession(this, iBuildMartSingleton.INSTANCE.getAppInfo().getFlurryApiKey());
    }

    @Override
    protected void onStop() {

        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
