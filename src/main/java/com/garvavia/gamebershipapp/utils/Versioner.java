/*
 * Runs a one-time migration when constructed. It compares the "Version" stored in PrefFile with
 * the installed versionCode, runs the steps for older versions, and then records the current code.
 * A fresh install reads 0, so both steps run.
 */
package com.garvavia.gamebershipapp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.garvavia.gamebershipapp.managers.SessionManager;

import java.io.File;

public class Versioner {

	private static final String TAG = "Versioner";
	public static final String PREFERENCES = "PrefFile";

	public Versioner(Context context) {
		int version = 0;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES,
				Context.MODE_PRIVATE);
		version = prefs.getInt("Version", 0);
		int currentVersion = getVersion(context);
		// Nothing runs when the stored version is equal or higher, or when getVersion fails and
		// returns 0.
		if (version < currentVersion) {
			LOG.i(TAG, "" + currentVersion);
			if (version < 7) {
				SessionManager.getInstance().EndSession(context);
			}
			if (version < 12) {
				String completePath = Environment.getExternalStorageDirectory()
						+ "/Gamebership/intalledGames";
				File file = new File(completePath);
				if (file.exists())// Si existe lo borramos para que se
									// actualice
				{
					LOG.i(TAG, "Remove last apk");
					file.delete();				
				}
			}

			SharedPreferences.Editor save = prefs.edit();
			save.putInt("Version", currentVersion);
			// apply saves in the background, but the in-memory preferences are updated at once.
			save.apply();
		}
	}

	/**
	 * Returns 0 if the package lookup fails.
	 */
	public int getVersion(Context context) {
		int version = 0;
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			version = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;

	}
}
