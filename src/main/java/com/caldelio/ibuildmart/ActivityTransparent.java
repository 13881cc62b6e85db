package com.caldelio.ibuildmart;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

/**
 * Laid over the app while it is blocked (MainActivity's block alert opens it): a transparent
 * screen that shows nothing and takes every touch. Back or leaving the app from MainActivity
 * closes it.
 */
public class ActivityTransparent extends Activity {

	public static Activity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (activity == this)
			activity = null;
	}
}
