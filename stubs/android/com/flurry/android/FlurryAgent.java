/*
 * Stand-in for Flurry Analytics' FlurryAgent. Analytics is an outside service and is not rebuilt:
 * this one sends nothing, keeps the number of open sessions in memory and, when logging is
 * enabled, writes each session start and end to the log at the level it is given.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

	private static int openSessions;
	private static boolean logEnabled, logEvents;
	private static int logLevel = Log.WARN;

	private FlurryAgent() {
	}

	public static synchronized void onStartSession(Context context, String apiKey) {
		openSessions++;
		log("Session started by " + context.getClass().getSimpleName() + ", open sessions: " + openSessions);
	}

	public static synchronized void onEndSession(Context context) {
		if (openSessions > 0)
			openSessions--;
		log("Session ended by " + context.getClass().getSimpleName() + ", open sessions: " + openSessions);
	}

	public static synchronized void setLogEnabled(boolean enabled) {
		logEnabled = enabled;
	}

	public static synchronized void setLogEvents(boolean enabled) {
		logEvents = enabled;
	}

	public static synchronized void setLogLevel(int level) {
		logLevel = level;
	}

	private static void log(String message) {
		if (logEnabled)
			Log.println(logLevel, "FlurryAgent", message);
	}
}
