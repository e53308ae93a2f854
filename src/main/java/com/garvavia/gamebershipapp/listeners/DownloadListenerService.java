/*
 * Handles the system DownloadManager completion broadcast. It ends the Flurry timed event named
 * Login and asks ApkManager to install the finished download; broadcasts with any other action are
 * ignored.
 */
package com.garvavia.gamebershipapp.listeners;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.flurry.android.FlurryAgent;
import com.garvavia.gamebershipapp.managers.ApkManager;
import com.garvavia.gamebershipapp.utils.LOG;

public class DownloadListenerService extends BroadcastReceiver {
	String TAG = "DownloadListener";

	@Override
	public void onReceive(final Context context, final Intent intent) {
		LOG.i(TAG, "DownloadListenerSErvice");
		final String action = intent.getAction();
		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
			LOG.i(TAG, "DownloadFinish");
			// The download id defaults to 0 when the extra is missing and is passed unchanged to
			// RemoteInstall.
			final Long dwnId = intent.getLongExtra(
					DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			FlurryAgent.endTimedEvent("Login");

			final ApkManager am = new ApkManager(context);
			am.RemoteInstall(dwnId);

		}
	}

}
