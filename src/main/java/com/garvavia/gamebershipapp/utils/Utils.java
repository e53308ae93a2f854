package com.garvavia.gamebershipapp.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {

	/**
	 * Parses the backend's date-time text, e.g. "2026-12-13 04:05:13" (UTC); null when it can't.
	 */
	public static Date GetDate(String text) {
		// A new format per call, since SimpleDateFormat is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		// Parsing in UTC makes the result independent of the device's time zone.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return format.parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	/** The installed versionCode of the package, or -1 when it isn't installed. */
	public static int GetPackageVersionCode(Context context, String packageName) {
		try {
			// Flags 0 fetch only the basic package info, which holds versionCode.
			return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}
}
