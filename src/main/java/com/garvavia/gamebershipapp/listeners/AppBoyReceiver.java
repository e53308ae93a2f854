/*
 * Forwards a received broadcast to NotificationService. It copies the Title and Body strings and
 * the Id integer onto a new explicit intent and starts the service; an absent Id becomes -1.
 */
package com.garvavia.gamebershipapp.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvavia.gamebershipapp.services.NotificationService;

public class AppBoyReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		final Intent myIntent = new Intent(context, NotificationService.class);
		myIntent.putExtra("Title", intent.getStringExtra("Title"));
		myIntent.putExtra("Body", intent.getStringExtra("Body"));
		myIntent.putExtra("Id", intent.getIntExtra("Id", -1));
		context.startService(myIntent);
	}
}
