/*
 * Copies the Title, Body and Id extras of the incoming broadcast onto an explicit intent and
 * starts NotificationService with it.
 */
package com.garvavia.gamebershipapp.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvavia.gamebershipapp.services.NotificationService;

/**
 * Intent received on the local timer for notification; forwards it to the
 * NotificationService.
 */
public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		final Intent myIntent = new Intent(context, NotificationService.class);
		myIntent.putExtra("Title", intent.getStringExtra("Title"));
		myIntent.putExtra("Body", intent.getStringExtra("Body"));
		// A broadcast without an Id extra is forwarded with Id -1.
		myIntent.putExtra("Id", intent.getIntExtra("Id", -1));
		context.startService(myIntent);
	}
}
