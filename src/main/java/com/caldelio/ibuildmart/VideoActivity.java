package com.caldelio.ibuildmart;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.caldelio.rudra.R;

/**
 * Plays the YouTube video of the extra "videoId" in YouTube's embedded player.
 */
public class VideoActivity extends Activity {

	private WebView wv;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);

		wv = (WebView) findViewById(R.id.video_wv);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebChromeClient(new WebChromeClient());
		wv.loadUrl("https://www.youtube.com/embed/" + getIntent().getStringExtra("videoId"));
	}

	@Override
	protected void onDestroy() {
		// Stops the playback with the screen
		wv.destroy();
		super.onDestroy();
	}
}
