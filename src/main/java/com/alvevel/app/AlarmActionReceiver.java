package com.alvevel.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm action broadcasts (Dismiss / Snooze).
 * Records the user action + todo id in static fields that the Capacitor AlarmPlugin
 * hands to the JS side, so it can run the actual dismiss/snooze logic.
 */
public class AlarmActionReceiver extends BroadcastReceiver {

    /**
     * A null pendingAction means nothing is waiting. consumePendingAction in AlarmPlugin reads and
     * clears all three fields. They live only as long as the process.
     */
    static String pendingAction;      // "dismiss" | "snooze"
    static String pendingTodoId;
    static int pendingId;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        int id = intent.getIntExtra(AlarmPlugin.EXTRA_ID, 0);
        String todoId = intent.getStringExtra(AlarmPlugin.EXTRA_TODO_ID);

        // Stop the ringing service and clear the notification
        AlarmService.stop(context);
        try {
            NotificationManager nm = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            // 7777 must match the notification id that AlarmReceiver posts with.
            if (nm != null) nm.cancel(7777);
        } catch (Throwable ignored) {}

        // Any other action, including a null one, counts as a dismiss.
        if ("com.alvevel.app.ALARM_SNOOZE".equals(action)) {
            pendingAction = "snooze";
            // Reschedule the same alarm at now + snooze min
            try {
                // Reads the alarm from AlarmService's static fields, not from this intent's
                // extras.
                AlarmScheduler.snoozeCurrent(context);
            } catch (Throwable ignored) {}
        } else {
            pendingAction = "dismiss";
        }
        pendingTodoId = todoId;
        pendingId = id;

        // Close any system-dialog chrome
        try {
            Intent close = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            context.sendBroadcast(close);
        } catch (Throwable ignored) {}
    }
}
