/*
 * Posts an immediate notification and schedules reminder alarms. Add shows a fixed notification
 * that opens ResultNotificationActivity with its parent activities on the back stack.
 * SetRememberPush schedules three reminders through SetAlarm. Each one is a broadcast to
 * AlarmReceiver that carries the title, body and alarm id as extras.
 */
package com.garvavia.gamebershipapp.notifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.garvavia.gamebershipapp.R;
import com.garvavia.gamebershipapp.ResultNotificationActivity;
import com.garvavia.gamebershipapp.listeners.AlarmReceiver;
import com.garvavia.gamebershipapp.utils.LOG;

import java.util.Calendar;

public class LocalNotification {

    private static final String TAG = "LocalNotifications";
    /**
     * Alarm ids double as PendingIntent request codes, so each id gets its own alarm.
     */
    public static final int ALARM_WEEK = 0;
    public static final int ALARM_2WEEKS = 1;
    public static final int ALARM_MONTH = 2;
    public static final int ALARM_5EXPIRE = 3;
    public static final int ALARM_1EXPIRE = 4;
    public static final int ALARM_EXPIRE = 5;

    public static void Add (Context pContext, int pHour){
        NotificationCompat.Builder builder = new NotificationCompat.Builder(pContext);
        builder.setContentTitle("New mail from " + "someone@mail.example");
        builder.setContentText("Subject");
        builder.setSmallIcon(R.drawable.ic_push_notification);
        Intent resultIntent = new Intent(pContext, ResultNotificationActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(pContext);
        stackBuilder.addParentStack(ResultNotificationActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) pContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // pHour is the notification id, so a second Add with the same value replaces the shown
        // notification instead of adding another.
        mNotificationManager.notify(pHour, builder.build());

        LOG.i(TAG, "Notification registered");
    }

    public static void SetRememberPush(Context m_context){
        // Offsets accumulate on the same calendar: 7, 15 and 30 days from now
        Calendar Calendar_Object = Calendar.getInstance();
        Calendar_Object.add(Calendar.DATE, 7);
        SetAlarm(m_context, ALARM_WEEK, Calendar_Object, "Gamebership", "Porque ya no me tocas?");
        Calendar_Object.add(Calendar.DATE, 8);
        SetAlarm(m_context, ALARM_2WEEKS, Calendar_Object, "Gamebership", "Te necesitamos T_T.");
        Calendar_Object.add(Calendar.DATE, 15);
        SetAlarm(m_context, ALARM_MONTH, Calendar_Object, "Gamebership", "Solo saludando.");
    }


    /**
     * An id that is already scheduled matches the same PendingIntent, and AlarmManager.set then
     * replaces the earlier alarm. Rerunning SetRememberPush therefore restarts the three reminders
     * rather than duplicating them.
     */
    static void SetAlarm (Context pContext, int pAlarmId, Calendar Calendar_Object, String pTitle, String pBody){
        Intent myIntent = new Intent(pContext, AlarmReceiver.class);
        myIntent.putExtra("Title", pTitle);
        myIntent.putExtra("Body", pBody);
        myIntent.putExtra("Id", pAlarmId);
        // With flags 0, an existing matching PendingIntent is reused as it is and keeps the extras
        // it was first created with.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(pContext, pAlarmId, myIntent, 0);
        AlarmManager alarmManager = (AlarmManager) pContext.getSystemService(Context.ALARM_SERVICE);

        // RTC uses wall-clock time and does not wake the device, so an alarm that falls due while
        // the device sleeps is delivered when it next wakes.
        alarmManager.set(AlarmManager.RTC, Calendar_Object.getTimeInMillis(), pendingIntent);
        LOG.i(TAG, "Alarm registered");
    }
}
