/*
 * Builds the About screen. It inflates the layout, shows an app logo read as a PNG from external
 * storage, and loads the about-us address from the shared app info into a transparent WebView. It
 * also displays the installed version name. The terms and privacy entries appear only when the app
 * info holds a value for them, and each opens its own activity.
 */
package com.caldelio.ibuildmart;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldelio.rudra.R;

import java.io.File;

public class AboutiBuildMartFragment extends Fragment {

	/**
	 * Set only in onCreateView. It keeps the last package info fetched for the version text.
	 */
	private PackageInfo pInfo;
	@Override
    public View onCreateView(final LayoutInflater inflater,final ViewGroup container,final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_about_ibuildmart, container, false);
        
        final ImageView imageView = (ImageView) view.findViewById(R.id.app_logo);
        // The logo file name is the app_id string plus "_app_logo.png". For example, app_id "abc"
        // gives abc_app_logo.png inside the appInfo folder under external storage.
        File imgFile = new File(new File(Environment.getExternalStorageDirectory(), "Android/data/com.caldelio.rudra/files/appInfo"), getResources().getString(R.string.app_id)+"_app_logo.png");
        Uri imgUri=Uri.fromFile(imgFile);
        imageView.setImageURI(imgUri);
        WebView webviewAboutiBuildMart = (WebView) view.findViewById(R.id.webview_about_ibuildmart);
        webviewAboutiBuildMart.setBackgroundColor(Color.TRANSPARENT);
        // The about-us string from the singleton's app info is passed to the WebView unchanged.
        // The transparent background set just above lets the fragment's layout show behind the
        // page.
        webviewAboutiBuildMart.loadUrl(iBuildMartSingleton.INSTANCE.getAppInfo().getAboutUs());
        webviewAboutiBuildMart.getSettings().setTextZoom(iBuildMartSingleton.TEXT_ZOOM);
        final TextView txtBtnTermsAndConditions = (TextView) view.findViewById(R.id.txt_terms_conditions);
        // A null value hides both the text and its separator, so no empty row or stray divider
        // remains. Otherwise the text becomes a button.
        if(iBuildMartSingleton.INSTANCE.getAppInfo().getTermsAndConditions() == null){
            //Hide the terms and condition layout
            txtBtnTermsAndConditions.setVisibility(View.GONE);
            (view.findViewById(R.id.about_app_horizontal_separator3)).setVisibility(View.GONE);
        }else {
            txtBtnTermsAndConditions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent termsCondActivity = new Intent(AboutiBuildMartFragment.this.getActivity(), TermsAndConditionsActivity.class);
                    AboutiBuildMartFragment.this.startActivity(termsCondActivity);
                }
            });
        }
        final TextView txtBtnPrivacyPolicy = (TextView) view.findViewById(R.id.txt_privacy_policy);
        // Same pattern as terms: both the text and separator 4 are hidden when there is no privacy
        // policy.
        if(iBuildMartSingleton.INSTANCE.getAppInfo().getPrivacyPolicy() == null){
            //Hide privacy policy layout
            txtBtnPrivacyPolicy.setVisibility(View.GONE);
            (view.findViewById(R.id.about_app_horizontal_separator4)).setVisibility(View.GONE);
        }else {
            txtBtnPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent privacyPolicyActivity = new Intent(AboutiBuildMartFragment.this.getActivity(), PrivacyPolicyActivity.class);
                    AboutiBuildMartFragment.this.startActivity(privacyPolicyActivity);
                }
            });
        }
        final TextView txtVersion = (TextView) view.findViewById(R.id.txt_version);
        try {
			// Flags 0 requests only basic package info, which is enough for versionName. If the
			// lookup throws, the version text keeps whatever the layout gave it.
			pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			txtVersion.setText(pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			 e.printStackTrace();
		}
     
        return view;
        
    }

}
