package com.garvavia.gamebershipapp.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.garvavia.gamebershipapp.server.ServerWrapper;
import com.garvavia.gamebershipapp.utils.LOG;
import com.garvavia.gamebershipapp.utils.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the game that was launched and when. Started again when the user comes back, it reports
 * the play time with GAME_MOVE and forgets the game. The start is given in the server's clock
 * once CONF has told it.
 */
public class GameTimeHandler extends Service {
	private static final String TAG = "GameTimeHandler";
	private static String m_packName = null;
	private static long m_startTime = 0;
	/**
	 * Server time minus device time in ms. It is 0 until SetCurrentTime parses a date, so until
	 * then the device clock is sent as is.
	 */
	private static long m_serverOffset = 0;

	public static void StartGame(String packName) {
		m_packName = packName;
		m_startTime = System.currentTimeMillis();
	}

	public static void SetCurrentTime(String systemDateTime) {
		Date serverDate = Utils.GetDate(systemDateTime);
		if (serverDate != null)
			m_serverOffset = serverDate.getTime() - System.currentTimeMillis();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (m_packName != null) {
			JSONObject json = new JSONObject();
			try {
				json.put("identifier", m_packName);
				// startTime is in the server's clock. seconds is truncated, so 90 500 ms gives 90.
				json.put("startTime", m_startTime + m_serverOffset);
				json.put("seconds", (System.currentTimeMillis() - m_startTime) / 1000);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			LOG.i(TAG, "Game time " + json.toString());
			// Clearing the game first means a later start without StartGame reports nothing twice.
			m_packName = null;
			new ServerWrapper(this).ServerRequest(ServerWrapper.ServerCall.GAME_MOVE, json);
		}
		// The service is not restarted after being killed, so a lost report is not retried.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
