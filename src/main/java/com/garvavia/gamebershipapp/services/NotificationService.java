/*
 * Builds and posts one notification from the Title, Body and Id extras of the starting intent,
 * then stops that start. The tap intent carries all the original extras on to GizmosActivity.
 */
package com.garvavia.gamebershipapp.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.garvavia.gamebershipapp.R;
import com.garvavia.gamebershipapp.listeners.GizmosActivity;
import com.garvavia.gamebershipapp.utils.LOG;

/**
 * Posts the notification that AlarmReceiver or AppBoyReceiver hands on (Title, Body, Id); its tap
 * opens GizmosActivity with the same extras.
 */
public class NotificationService extends Service {
	private static final String TAG = "NotificationService";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String title = intent.getStringExtra("Title");
		String body = intent.getStringExtra("Body");
		// -1 when no Id extra is given. The same value is both the notification id and the
		// PendingIntent request code, so a later notification with the same Id replaces this one.
		int id = intent.getIntExtra("Id", -1);

		Intent clickIntent = new Intent(this, GizmosActivity.class);
		// Every extra of the incoming intent goes on, so GizmosActivity sees what the sender put
		// in.
		clickIntent.putExtras(intent);
		// Needed because the activity is started from a service, outside any activity task.
		clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setContentTitle(title);
		builder.setContentText(body);
		builder.setSmallIcon(R.drawable.ic_push_notification);
		builder.setAutoCancel(true);
		// With FLAG_UPDATE_CURRENT and request code id, a second notification with the same id
		// reuses the PendingIntent, and its extras replace the old ones.
		builder.setContentIntent(PendingIntent.getActivity(this, id, clickIntent,
				PendingIntent.FLAG_UPDATE_CURRENT));
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(id, builder.build());
		LOG.i(TAG, "Notification " + id + " " + title);

		// stopSelf(startId) stops the service only if no later start has arrived since.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
