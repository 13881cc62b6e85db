/*
 * Shows the terms-and-conditions page in a WebView, loading the URL held in the singleton's app
 * info, with an up button and a title on the action bar. A Flurry analytics session is started in
 * onStart with the app-info API key and ended in onStop, so each visible period is one session.
 */
package com.caldelio.ibuildmart;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.webkit.WebView;

import com.caldelio.rudra.R;
import com.flurry.android.FlurryAgent;

public class TermsAndConditionsActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.text_terms_conditions);

        setContentView(R.layout.activity_pp_tnc);

        WebView webviewTermsConditions = (WebView) findViewById(R.id.webview_pp_tnc);
        // A transparent background lets the layout's own background show behind the page.
        webviewTermsConditions.setBackgroundColor(Color.TRANSPARENT);
        webviewTermsConditions.loadUrl(iBuildMartSingleton.INSTANCE.getAppInfo().getTermsAndConditions());
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(TermsAndConditionsActivity.this, iBuildMartSingleton.INSTANCE.getAppInfo().getFlurryApiKey());
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(TermsAndConditionsActivity.this);
    }
}
