package com.alvevel.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Shared helpers for scheduling exact alarms via AlarmManager.setAlarmClock().
 */
final class AlarmScheduler {

    private AlarmScheduler() {}

    /** Build the PendingIntent for a fire broadcast (shared by schedule/cancel/snooze). */
    static PendingIntent pendingIntent(
        Context ctx,
        int id,
        String title,
        String body,
        String todoId,
        int snoozeMin
    ) {
        Intent i = new Intent(ctx, AlarmReceiver.class);
        i.setAction(AlarmPlugin.ACTION_FIRE);
        i.putExtra(AlarmPlugin.EXTRA_ID, id);
        i.putExtra(AlarmPlugin.EXTRA_TITLE, title);
        i.putExtra(AlarmPlugin.EXTRA_BODY, body);
        i.putExtra(AlarmPlugin.EXTRA_TODO_ID, todoId);
        i.putExtra(AlarmPlugin.EXTRA_SNOOZE_MIN, snoozeMin);
        // UPDATE_CURRENT overwrites the extras of an existing PendingIntent for the same id. From
        // Android 12, one of IMMUTABLE or MUTABLE must be set.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The request code is the alarm id, so each id has its own PendingIntent and cancel needs
        // only the id.
        return PendingIntent.getBroadcast(ctx, id, i, flags);
    }

    /** Schedule a one-shot using setAlarmClock for lock-screen visibility. */
    static void schedule(
        Context ctx,
        int id,
        long triggerAtMillis,
        String title,
        String body,
        String todoId,
        int snoozeMin
    ) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // With no AlarmManager this returns silently, and AlarmPlugin.schedule still reports
        // scheduled.
        if (am == null) return;

        PendingIntent pi = pendingIntent(ctx, id, title, body, todoId, snoozeMin);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                // Exact alarm permission not granted — fall back to inexact so we still fire.
                // The JS layer can prompt the user to grant SCHEDULE_EXACT_ALARM in Settings.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
            } else {
                // Tapping the system's alarm clock entry opens the app; it does not fire the alarm.
                PendingIntent show = PendingIntent.getActivity(
                    ctx, id, new Intent(ctx, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                AlarmManager.AlarmClockInfo info =
                    new AlarmManager.AlarmClockInfo(triggerAtMillis, show);
                am.setAlarmClock(info, pi);
            }
        } catch (Throwable t) {
            // On any failure the alarm is retried as inexact. If that throws too, nothing is
            // scheduled and no error reaches the caller.
            try {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
            } catch (Throwable ignored) {}
        }
    }

    /** Snooze the currently-ringing alarm by reusing the static state stored on the service. */
    static void snoozeCurrent(Context ctx) {
        int snoozeMin = (AlarmService.currentSnoozeMin > 0) ? AlarmService.currentSnoozeMin : 10;
        // 60L keeps the product in long. For example, 10 minutes gives now + 600000 ms.
        long at = System.currentTimeMillis() + (snoozeMin * 60L * 1000L);
        // Reusing currentId replaces the pending alarm for that id, so cancel(id) also cancels the
        // snooze.
        schedule(
            ctx,
            AlarmService.currentId,
            at,
            AlarmService.currentTitle,
            AlarmService.currentBody,
            AlarmService.currentTodo,
            snoozeMin
        );
    }
}
