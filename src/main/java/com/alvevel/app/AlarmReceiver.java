/*
 * Runs when a scheduled alarm fires. It copies the intent's extras into AlarmService's static
 * fields, which AlarmActivity and AlarmScheduler.snoozeCurrent read later. It then posts the alarm
 * notification under id 7777 and starts AlarmService with the same extras. Each step has its own
 * try, so a failure while posting the notification does not stop the service from starting.
 */
package com.alvevel.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * BroadcastReceiver fired by the alarm scheduled through AlarmScheduler.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra(AlarmPlugin.EXTRA_ID, 0);
        String title = intent.getStringExtra(AlarmPlugin.EXTRA_TITLE);
        String body = intent.getStringExtra(AlarmPlugin.EXTRA_BODY);
        String todoId = intent.getStringExtra(AlarmPlugin.EXTRA_TODO_ID);
        int snoozeMin = intent.getIntExtra(AlarmPlugin.EXTRA_SNOOZE_MIN, 10);

        // The statics get defaults for missing strings, while the notification and the service
        // receive the raw extras, which may be null.
        AlarmService.currentId = id;
        AlarmService.currentTitle = title != null ? title : "Reminder";
        AlarmService.currentBody = body != null ? body : "";
        AlarmService.currentTodo = todoId != null ? todoId : "";
        AlarmService.currentSnoozeMin = snoozeMin;

        // Post the alarm notification.
        try {
            AlarmService.ensureChannel(context);
            Notification n = AlarmService.build(
                context, id, title, body, todoId, snoozeMin
            );
            NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 7777 means a new alarm replaces the previous notification, and
            // AlarmActionReceiver cancels it by that same id.
            if (nm != null) nm.notify(7777, n);
        } catch (Throwable ignored) {}

        // Start the alarm service.
        try {
            Intent svc = new Intent(context, AlarmService.class);
            svc.setAction("com.alvevel.app.ALARM_START");
            svc.putExtra(AlarmPlugin.EXTRA_ID, id);
            svc.putExtra(AlarmPlugin.EXTRA_TITLE, title);
            svc.putExtra(AlarmPlugin.EXTRA_BODY, body);
            svc.putExtra(AlarmPlugin.EXTRA_TODO_ID, todoId);
            svc.putExtra(AlarmPlugin.EXTRA_SNOOZE_MIN, snoozeMin);
            // From O on, a background start must be a foreground-service start. From S on, an
            // inexact alarm may not start one; its allow-while-idle window still allows a plain
            // start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    context.startForegroundService(svc);
                } catch (IllegalStateException refused) {
                    context.startService(svc);
                }
            } else {
                context.startService(svc);
            }
        } catch (Throwable ignored) {}
    }
}
