package com.caldelio.ibuildmart.utilities;

import android.util.Log;

import com.caldelio.rudra.BuildConfig;

/**
 * Debug log: written only in debug builds.
 */
public class LogEvent {

	public static void log(String tag, String msg) {
		if (BuildConfig.DEBUG)
			Log.d(tag, msg);
	}
}
