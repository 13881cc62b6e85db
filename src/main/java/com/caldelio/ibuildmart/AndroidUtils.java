package com.caldelio.ibuildmart;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Patterns;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small helpers: the installed version, the links in a text, toasts.
 */
public class AndroidUtils {

	public static String getAppVersionName(Context context) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	}

	/** A web address written with its scheme, whatever its host; else one Patterns.WEB_URL knows by its top-level domain. */
	private static final Pattern WEB_URL = Pattern.compile("(?i)\\b(?:https?|rtsp)://\\S*[^\\s.,;:!?'\")]|" + Patterns.WEB_URL.pattern());

	/** The e-mail addresses and web URLs in the text, with their offsets, in that order. */
	public static ArrayList<LinkInfo> pullLinks(String text) {
		ArrayList<LinkInfo> links = new ArrayList<LinkInfo>();
		Matcher email = Patterns.EMAIL_ADDRESS.matcher(text);
		while (email.find())
			links.add(new LinkInfo(email.group(), email.start(), email.end(), true));
		Matcher web = WEB_URL.matcher(text);
		search: while (web.find()) {
			// The domain of an e-mail address is no web link of its own.
			for (LinkInfo link : links)
				if (link.isEmailAddresss() && web.start() < link.getEnd() && link.getStart() < web.end())
					continue search;
			links.add(new LinkInfo(web.group(), web.start(), web.end(), false));
		}
		return links;
	}

	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
