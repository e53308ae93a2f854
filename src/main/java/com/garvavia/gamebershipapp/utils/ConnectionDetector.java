/*
 * Checks the active network and keeps the answer, so isOffline can report it later without a
 * Context.
 */
package com.garvavia.gamebershipapp.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionDetector {
	/**
	 * Starts true, so isOffline answers false until the first check.
	 */
	private static boolean m_connected = true;

	public static boolean isConnectingToInternet(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		// False both when there is no active network and when one exists but is not connected.
		m_connected = networkInfo != null && networkInfo.isConnected();
		return m_connected;
	}

	/** The opposite of the last answer of isConnectingToInternet. */
	public static boolean isOffline() {
		return !m_connected;
	}
}
