/*
 * Runs the alarm path under Robolectric: AlarmScheduler schedules, the test sends the scheduled
 * PendingIntent itself, AlarmReceiver posts notification 7777 and starts AlarmService, and the
 * notification's actions reach AlarmActionReceiver. Each send is followed by idling the main
 * looper, since the broadcast runs there and the notification only exists afterwards. Results are
 * read from the static state in AlarmService and AlarmActionReceiver and from the shadows of
 * AlarmManager, NotificationManager and the application.
 */
package com.alvevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

/** The alarm as Android runs it: the fire broadcast, the ringing service, the notification's actions. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final ShadowNotificationManager notifications =
        shadowOf(app.getSystemService(NotificationManager.class));

    /** Schedules alarm 4 and sends the broadcast of its PendingIntent, as AlarmManager does. */
    private Notification fire(int snoozeMin) throws Exception {
        AlarmScheduler.schedule(app, 4, System.currentTimeMillis() + 60_000L, "Wake", "Stand up", "t4", snoozeMin);
        // getNextScheduledAlarm removes the alarm from the shadow's list, so later checks see only
        // alarms scheduled after this point.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        return notifications.getNotification(7777);
    }

    /** Presses an action of the notification and returns when it was pressed. */
    private long press(Notification n, int action) throws Exception {
        long now = System.currentTimeMillis();
        // The actions are in the order build() adds them: 0 is Snooze, 1 is Dismiss.
        n.actions[action].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        return now;
    }

    private void assertSnoozed(long pressed, int minutes) {
        // With pressed at T and 15 minutes, the trigger time less 900000 ms must lie between T and
        // now; this also removes that alarm from the list.
        long at = alarms.getNextScheduledAlarm().getTriggerAtMs() - minutes * 60_000L;
        assertTrue(at >= pressed && at <= System.currentTimeMillis());
    }

    @Test
    public void theFiredAlarmPostsItsNotificationAndStartsTheRinging() throws Exception {
        Notification n = fire(15);
        assertEquals("Wake", AlarmService.currentTitle);
        assertEquals("t4", AlarmService.currentTodo);
        assertEquals(15, AlarmService.currentSnoozeMin);
        assertEquals(Notification.CATEGORY_ALARM, n.category);
        assertEquals(AlarmActivity.class.getName(),
            shadowOf(n.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Snooze", n.actions[0].title);
        assertEquals("Dismiss", n.actions[1].title);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), start.getComponent().getClassName());
        assertEquals("com.alvevel.app.ALARM_START", start.getAction());
    }

    @Test
    public void aRefusedForegroundStartStillStartsTheRinging() {
        // Throws on startForegroundService the way Android refuses a foreground start. Other calls
        // reach app, so the receiver's plain start is recorded by the application's shadow.
        Context refusing = new ContextWrapper(app) {
            @Override
            public ComponentName startForegroundService(Intent service) {
                throw new ForegroundServiceStartNotAllowedException("inexact alarm");
            }
        };
        new AlarmReceiver().onReceive(refusing, new Intent(AlarmPlugin.ACTION_FIRE).putExtra(AlarmPlugin.EXTRA_ID, 8));
        assertEquals("com.alvevel.app.ALARM_START", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void theServiceRingsInTheForegroundUntilStopped() {
        // Registers media info for the default alarm sound so the shadow player can load it;
        // otherwise the service swallows the failure and the player never plays.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
            new ShadowMediaPlayer.MediaInfo());
        Intent start = new Intent(app, AlarmService.class).setAction("com.alvevel.app.ALARM_START");
        ServiceController<AlarmService> service =
            Robolectric.buildService(AlarmService.class, start).create().startCommand(0, 1);
        AlarmService ringing = service.get();
        assertEquals(7777, shadowOf(ringing).getLastForegroundNotificationId());
        MediaPlayer player = ringing.player;
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());

        // A second start with the same intent must keep the first player, through the null check
        // in onStartCommand.
        service.startCommand(0, 2);
        assertSame(player, ringing.player);

        // ALARM_STOP only makes the service stop itself; destroy() then runs onDestroy, which
        // releases the player into the END state.
        service.withIntent(new Intent(start).setAction("com.alvevel.app.ALARM_STOP")).startCommand(0, 3);
        assertTrue(shadowOf(ringing).isStoppedBySelf());
        service.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void notificationActionsStopTheRingingAndLeaveTheAction() throws Exception {
        assertSnoozed(press(fire(15), 0), 15);
        assertEquals("snooze", AlarmActionReceiver.pendingAction);
        assertEquals("t4", AlarmActionReceiver.pendingTodoId);
        assertEquals(4, AlarmActionReceiver.pendingId);
        // Snooze must cancel notification 7777 and stop the service, not just reschedule.
        assertNull(notifications.getNotification(7777));
        assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // The snooze alarm and the second fire's alarm were both taken off the list already, so an
        // empty list after Dismiss shows it scheduled nothing.
        press(fire(15), 1);
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals("dismiss", AlarmActionReceiver.pendingAction);
        assertNull(notifications.getNotification(7777));
    }

    @Test
    public void anAlarmWithNoSnoozeValueSnoozesTenMinutes() throws Exception {
        // An intent with an id but no snooze minutes is expected to snooze ten minutes, the same
        // default onStartCommand reads for EXTRA_SNOOZE_MIN.
        Intent fire = new Intent(app, AlarmReceiver.class).setAction(AlarmPlugin.ACTION_FIRE);
        app.sendBroadcast(fire.putExtra(AlarmPlugin.EXTRA_ID, 9));
        shadowOf(Looper.getMainLooper()).idle();
        assertSnoozed(press(notifications.getNotification(7777), 0), 10);
    }
}
