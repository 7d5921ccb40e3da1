/*
 * Exposes the native alarm pieces to JavaScript through Capacitor. schedule checks the call and
 * passes it to AlarmScheduler, while cancel rebuilds the same PendingIntent to remove the alarm
 * and sends a stop to AlarmService. consumePendingAction reads and clears the static action left
 * by AlarmActivity or AlarmActionReceiver, so JS gets each action once. The remaining methods
 * report or open the Android 12+ exact-alarm and Android 14+ full-screen-intent permissions, and
 * report granted on older versions. The ACTION_FIRE and EXTRA_ constants are the keys the alarm
 * components share on their intents.
 */
package com.alvevel.app;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor Alarm plugin used by the JS layer to schedule full-screen alarms.
 *
 * Methods:
 *   schedule({ id, at, title, body, todoId, snoozeMin })  → schedules a one-shot
 *   cancel({ id })                                         → cancels a previously scheduled alarm
 *   consumePendingAction()                                 → returns the action the user just took
 *                                                           from the fullscreen alarm UI (if any)
 *   canScheduleExact()                                     → { granted: bool } — Android 12+ check
 *   openExactAlarmSettings()                               → opens the system Settings screen
 *                                                           where users grant the exact-alarm permission
 *   canUseFullScreenIntent()                               → { granted: bool } — Android 14+ check
 *                                                           (auto-granted on 13 and below)
 *   openFullScreenIntentSettings()                         → opens system Settings for the
 *                                                           USE_FULL_SCREEN_INTENT permission
 */
@CapacitorPlugin(name = "Alarm")
public class AlarmPlugin extends Plugin {

    /** Intent action of the alarm fire broadcast. */
    static final String ACTION_FIRE = "com.alvevel.app.ALARM_FIRE";
    /** Extras bundled onto the alarm PendingIntent. */
    static final String EXTRA_ID = "alarm_id";
    /**
     * These keys are written by AlarmScheduler and AlarmActivity and read by AlarmReceiver, so
     * renaming one breaks the hand-off between them.
     */
    static final String EXTRA_TITLE = "alarm_title";
    static final String EXTRA_BODY = "alarm_body";
    static final String EXTRA_TODO_ID = "alarm_todo_id";
    static final String EXTRA_SNOOZE_MIN = "alarm_snooze_min";

    @PluginMethod
    public void schedule(PluginCall call) {
        // id is also the PendingIntent request code, so scheduling the same id again replaces the
        // earlier alarm; at is wall-clock epoch milliseconds, because AlarmScheduler uses
        // RTC_WAKEUP.
        Integer id = call.getInt("id");
        Long at = call.getLong("at");
        if (id == null || at == null) {
            call.reject("id and at are required");
            return;
        }
        String title = call.getString("title", "Reminder");
        String body = call.getString("body", "");
        String todoId = call.getString("todoId", "");
        // Absent snoozeMin means 10; the null check below also keeps 10 if the lookup still yields
        // null.
        Integer snoozeMin = call.getInt("snoozeMin", 10);

        Context ctx = getContext();
        try {
            AlarmScheduler.schedule(ctx, id, at, title, body, todoId, snoozeMin != null ? snoozeMin : 10);
            JSObject out = new JSObject();
            out.put("scheduled", true);
            out.put("id", id);
            call.resolve(out);
        } catch (Throwable t) {
            // Any thrown failure becomes a rejection carrying its message, or a generic text when
            // the message is null.
            call.reject(t.getMessage() != null ? t.getMessage() : "Failed to schedule alarm");
        }
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        Integer id = call.getInt("id");
        if (id == null) {
            call.reject("id is required");
            return;
        }
        Context ctx = getContext();
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            // Only the id, target class and action have to match: AlarmManager.cancel compares
            // PendingIntents by request code and Intent.filterEquals, which ignores extras, so the
            // blank extras here still find the scheduled alarm.
            PendingIntent pi = AlarmScheduler.pendingIntent(ctx, id, "", "", "", 10);
            am.cancel(pi);
        }
        // Also stop the service in case it's currently ringing this id.
        Intent stop = new Intent(ctx, AlarmService.class);
        // Sent whether or not an alarm is ringing, and it carries no id extra.
        stop.setAction("com.alvevel.app.ALARM_STOP");
        ctx.startService(stop);
        // Resolves with no payload whether or not a matching alarm existed.
        call.resolve();
    }

    /**
     * Returns the user action (dismiss / snooze / none) captured from the
     * fullscreen alarm UI.
     */
    @PluginMethod
    public void consumePendingAction(PluginCall call) {
        JSObject out = new JSObject();
        // One-shot read: the fields are cleared after copying, so a second call before the next
        // action returns an empty action.
        if (AlarmActionReceiver.pendingAction != null) {
            out.put("action", AlarmActionReceiver.pendingAction);
            out.put("todoId", AlarmActionReceiver.pendingTodoId != null ? AlarmActionReceiver.pendingTodoId : "");
            out.put("id", AlarmActionReceiver.pendingId);
            // Reset so we don't re-fire
            AlarmActionReceiver.pendingAction = null;
            AlarmActionReceiver.pendingTodoId = null;
            AlarmActionReceiver.pendingId = 0;
        } else {
            out.put("action", "");
        }
        call.resolve(out);
    }

    @PluginMethod
    public void canScheduleExact(PluginCall call) {
        AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        boolean granted = true;
        // Below Android 12, exact alarms need no grant, so granted stays true; it also stays true
        // when AlarmManager is unavailable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && am != null) {
            granted = am.canScheduleExactAlarms();
        }
        JSObject out = new JSObject();
        out.put("granted", granted);
        call.resolve(out);
    }

    @PluginMethod
    public void openExactAlarmSettings(PluginCall call) {
        Context ctx = getContext();
        try {
            // On older versions nothing is opened, but the call still resolves.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Intent i = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:" + ctx.getPackageName()));
                // NEW_TASK is needed to start an Activity from a context that may not be an
                // Activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
            }
            call.resolve();
        } catch (Throwable t) {
            call.reject(t.getMessage() != null ? t.getMessage() : "Could not open settings");
        }
    }

    @PluginMethod
    public void canUseFullScreenIntent(PluginCall call) {
        Context ctx = getContext();
        boolean granted = true;
        // canUseFullScreenIntent exists only from API 34, so older versions report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { // Android 14+
            NotificationManager nm = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) granted = nm.canUseFullScreenIntent();
        }
        JSObject out = new JSObject();
        out.put("granted", granted);
        call.resolve(out);
    }

    @PluginMethod
    public void openFullScreenIntentSettings(PluginCall call) {
        Context ctx = getContext();
        try {
            // Like openExactAlarmSettings: below API 34 it resolves without opening anything.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                Intent i = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse("package:" + ctx.getPackageName()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
            }
            call.resolve();
        } catch (Throwable t) {
            call.reject(t.getMessage() != null ? t.getMessage() : "Could not open settings");
        }
    }
}
