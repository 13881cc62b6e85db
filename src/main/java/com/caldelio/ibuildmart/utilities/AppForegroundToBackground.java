package com.caldelio.ibuildmart.utilities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;

/**
 * Tells whether the whole app, not just one screen, has left the foreground, and keeps that as
 * the "in_background" flag of the given preferences.
 */
public class AppForegroundToBackground {

	public static boolean isApplicationBroughtToBackground(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (manager.getRunningAppProcesses() != null)
			for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses())
				if (info.pid == Process.myPid())
					return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		return false;
	}

	public static void setFlagIFAppGoneToBackGround(SharedPreferences preferences, boolean inBackground) {
		preferences.edit().putBoolean("in_background", inBackground).commit();
	}
}
