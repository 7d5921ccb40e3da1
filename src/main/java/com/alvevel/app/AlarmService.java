package com.alvevel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;

/**
 * Foreground service that rings the current alarm until it is stopped. It also holds the state of
 * the alarm that rings now, and builds the alarm notification.
 */
public class AlarmService extends Service {

    static final String CHANNEL_ID = "alarms";

    /** The alarm that rings now, set by AlarmReceiver. stop() leaves them as they are. */
    static int currentId;
    static String currentTitle;
    static String currentBody;
    static String currentTodo;
    static int currentSnoozeMin;

    MediaPlayer player;

    static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            nm.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "Alarms", NotificationManager.IMPORTANCE_HIGH));
        }
    }

    static Notification build(
        Context ctx,
        int id,
        String title,
        String body,
        String todoId,
        int snoozeMin
    ) {
        Intent screen = new Intent(ctx, AlarmActivity.class);
        screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent open = PendingIntent.getActivity(ctx, id, screen,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(ctx, CHANNEL_ID)
            : new Notification.Builder(ctx).setPriority(Notification.PRIORITY_MAX);
        return b.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(title != null ? title : "Reminder")
            .setContentText(body)
            .setCategory(Notification.CATEGORY_ALARM)
            .setOngoing(true)
            .setFullScreenIntent(open, true)
            .setContentIntent(open)
            .addAction(0, "Snooze", action(ctx, "com.alvevel.app.ALARM_SNOOZE", id, todoId))
            .addAction(0, "Dismiss", action(ctx, "com.alvevel.app.ALARM_DISMISS", id, todoId))
            .build();
    }

    private static PendingIntent action(Context ctx, String action, int id, String todoId) {
        Intent i = new Intent(ctx, AlarmActionReceiver.class);
        i.setAction(action);
        i.putExtra(AlarmPlugin.EXTRA_ID, id);
        i.putExtra(AlarmPlugin.EXTRA_TODO_ID, todoId);
        return PendingIntent.getBroadcast(ctx, id, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Silences the alarm and ends the service. */
    static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, AlarmService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("com.alvevel.app.ALARM_STOP".equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        ensureChannel(this);
        Notification n = build(this,
            intent.getIntExtra(AlarmPlugin.EXTRA_ID, 0),
            intent.getStringExtra(AlarmPlugin.EXTRA_TITLE),
            intent.getStringExtra(AlarmPlugin.EXTRA_BODY),
            intent.getStringExtra(AlarmPlugin.EXTRA_TODO_ID),
            intent.getIntExtra(AlarmPlugin.EXTRA_SNOOZE_MIN, 10));
        // 7777 is the notification id that AlarmReceiver posts and AlarmActionReceiver cancels.
        // A plain start that may not go to the foreground still rings, as long as Android lets it.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(7777, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(7777, n);
            }
        } catch (IllegalStateException refused) {}
        // A second start while it rings starts no second sound.
        if (player == null) {
            player = new MediaPlayer();
            try {
                player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
                player.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                player.setLooping(true);
                player.prepare();
                player.start();
            } catch (Exception e) {
                // No sound to play; the notification and the alarm screen still show.
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
