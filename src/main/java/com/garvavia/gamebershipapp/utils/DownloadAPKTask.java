/*
 * On a background thread, builds the APK address from VersionUpdater.URL and streams the file into
 * the install folder on external storage. On success, it passes the package name to
 * ApkManager.Install on the main thread. A failed download is logged, and nothing is installed.
 */
package com.garvavia.gamebershipapp.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.garvavia.gamebershipapp.managers.ApkManager;
import com.garvavia.gamebershipapp.managers.DownloadApkManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the app's APK of the given version from the version server to
 * Gamebership/<package>.apk and opens the installer on it.
 */
public class DownloadAPKTask extends AsyncTask<Void, Void, Boolean> {

	private static final String TAG = "DownloadAPKTask";
	private Context m_context;
	private int m_version;

	public DownloadAPKTask(Context context, int version) {
		m_context = context;
		m_version = version;
	}

	public void Install() {
		execute();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Every CURRENT in the address becomes "<version>.apk"; version 12 gives "12.apk".
		String url = VersionUpdater.URL.replace("CURRENT", m_version + ".apk");
		File dir = new File(Environment.getExternalStorageDirectory(), DownloadApkManager.INSTALATION_PATH);
		// The result is not checked. If the folder can't be made, opening the output file fails
		// and the task returns false.
		dir.mkdirs();
		try {
			InputStream in = new URL(url).openStream();
			// Named after this app's package, the same name onPostExecute passes to
			// ApkManager.Install.
			FileOutputStream out = new FileOutputStream(new File(dir, m_context.getPackageName() + ".apk"));
			byte[] buffer = new byte[8192];
			int read;
			// Copies in 8 KB chunks until read returns -1 at the end of the stream.
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
			out.close();
			in.close();
			return true;
		} catch (Exception e) {
			LOG.e(TAG, e.toString());
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean downloaded) {
		if (downloaded)
			new ApkManager(m_context).Install(m_context.getPackageName());
	}
}
