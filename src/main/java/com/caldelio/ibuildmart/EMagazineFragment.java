package com.caldelio.ibuildmart;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.caldelio.rudra.R;

/**
 * The e-Magazine tab of the media centre: shows the page given in the "url" argument.
 */
public class EMagazineFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.customer_center_details, container, false);
		final ProgressBar bar = (ProgressBar) view.findViewById(R.id.progressBar);
		WebView wv = (WebView) view.findViewById(R.id.customer_center_details_wv);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links load inside this WebView instead of opening an external browser.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				bar.setVisibility(View.GONE);
			}
		});
		// The link is optional in the customer centre reply; without it the tab stays empty.
		String url = getArguments().getString("url");
		if (url != null) {
			bar.setVisibility(View.VISIBLE);
			wv.loadUrl(url);
		} else {
			bar.setVisibility(View.GONE);
		}
		return view;
	}
}
