/*
 * Checks that reminders scheduled at startup and pushes broadcast to the app end as posted
 * notifications whose tap opens the expected activity. Alarms and broadcasts start
 * NotificationService; posted takes the recorded start intent, runs the service with it, and reads
 * the notification back from NotificationManager by id. A local notification is checked through
 * its stack of intents, with MainActivity first and ResultNotificationActivity last.
 */
package com.garvavia.gamebershipapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.garvavia.gamebershipapp.listeners.AlarmReceiver;
import com.garvavia.gamebershipapp.listeners.AppBoyReceiver;
import com.garvavia.gamebershipapp.listeners.GizmosActivity;
import com.garvavia.gamebershipapp.notifications.LocalNotification;
import com.garvavia.gamebershipapp.services.NotificationService;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class NotificationTest extends AppTestBase {
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000; the L suffix makes the final
	 * product a long.
	 */
	static final long DAY = 24 * 60 * 60 * 1000L;

	/** Runs the service that the broadcast started, as Android would, and returns its notification. */
	static Notification posted(int id) {
		Application app = RuntimeEnvironment.getApplication();
		// Takes the next service start recorded by the application; it must be
		// NotificationService's.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
		// Creates the service with the recorded intent and delivers one start command (flags 0,
		// startId 1), after which its notification is read.
		Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(id);
	}

	/** The notification shows title and body, and its tap opens GizmosActivity with them. */
	static void assertOpensGizmos(Notification n, String title, String body) {
		assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(body, n.extras.getString(Notification.EXTRA_TEXT));
		// The intent saved inside the content PendingIntent is the one a tap would send.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(GizmosActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(title, tap.getStringExtra("Title"));
		// Building the activity from that intent checks that it starts from these extras without
		// throwing.
		Robolectric.buildActivity(GizmosActivity.class, tap).setup();
	}

	@Test
	public void remindersAndPushesEndInNotificationsThatOpenTheirActivity() throws Exception {
		long now = System.currentTimeMillis();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		List<ScheduledAlarm> alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms();
		assertEquals(3, alarms.size());
		String[] bodies = { "Porque ya no me tocas?", "Te necesitamos T_T.", "Solo saludando." };
		long[] days = { 7, 15, 30 };
		for (int i = 0; i < 3; i++) {
			// Trigger time minus the time taken before setup, over one day, rounded: a trigger 7
			// days plus a few milliseconds of setup later gives 7.00… and rounds to 7.
			assertEquals(days[i], Math.round((alarms.get(i).getTriggerAtMs() - now) / (double) DAY));
			assertEquals(bodies[i], shadowOf(alarms.get(i).operation).getSavedIntent().getStringExtra("Body"));
		}

		// the two-week alarm goes off
		PendingIntent alarm = alarms.get(1).operation;
		// The alarm targets AlarmReceiver, whose broadcast leads to the service that posted then
		// runs.
		assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm).getSavedIntent().getComponent().getClassName());
		alarm.send();
		// Idling delivers the broadcast on the main looper before the service start is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		assertOpensGizmos(posted(1), "Gamebership", "Te necesitamos T_T.");

		// a push from the engagement service
		main.sendBroadcast(new Intent(main, AppBoyReceiver.class).putExtra("Title", "Novedad")
				.putExtra("Body", "Nuevo juego").putExtra("Id", 77));
		shadowOf(Looper.getMainLooper()).idle();
		assertOpensGizmos(posted(77), "Novedad", "Nuevo juego");

		// the local notification opens ResultNotificationActivity over MainActivity
		LocalNotification.Add(main, 9);
		Intent[] stack = shadowOf(shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(9).contentIntent).getSavedIntents();
		// getSavedIntents returns the whole stack: the first entry is the parent under the top
		// activity, the last is the activity the tap shows.
		assertEquals(MainActivity.class.getName(), stack[0].getComponent().getClassName());
		assertEquals(ResultNotificationActivity.class.getName(), stack[stack.length - 1].getComponent().getClassName());
		// ResultNotificationActivity finishes itself during setup, so isFinishing is already true.
		assertTrue(Robolectric.buildActivity(ResultNotificationActivity.class, stack[stack.length - 1]).setup().get()
				.isFinishing());
	}

	@Test
	public void alarmWithoutIdIsPostedUnderMinusOne() {
		Context context = RuntimeEnvironment.getApplication();
		context.sendBroadcast(new Intent(context, AlarmReceiver.class).putExtra("Title", "T").putExtra("Body", "B"));
		shadowOf(Looper.getMainLooper()).idle();
		assertOpensGizmos(posted(-1), "T", "B");
	}
}
