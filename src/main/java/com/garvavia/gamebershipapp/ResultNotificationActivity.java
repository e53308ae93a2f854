package com.garvavia.gamebershipapp;

import android.app.Activity;
import android.os.Bundle;

/**
 * Target of LocalNotification's notification: it closes at once, leaving MainActivity (its parent)
 * on screen.
 */
public class ResultNotificationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Finishing before any layout is set means this activity draws nothing.
		finish();
	}
}
