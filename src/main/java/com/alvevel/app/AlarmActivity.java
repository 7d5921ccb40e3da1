/*
 * Shows the ringing alarm over the lock screen and fills its text from the static alarm state that
 * AlarmReceiver writes onto AlarmService. It then starts AlarmService with that same state. The
 * user sets a snooze length held in snoozeMinutes, then snoozes or dismisses through finishWith.
 * finishWith reschedules on snooze, stops the service, stores the action in AlarmActionReceiver's
 * static fields for AlarmPlugin.consumePendingAction to hand to JS, and brings MainActivity
 * forward. Since everything is read from statics, they must be filled before onCreate runs, or the
 * screen shows their defaults.
 */
package com.alvevel.app;

import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Date;

/**
 * Full-screen alarm Activity, shown over the lock screen.
 */
public class AlarmActivity extends AppCompatActivity {

    /**
     * Snooze length in minutes for this screen; it is seeded from AlarmService.currentSnoozeMin
     * and copied back there only when the user snoozes.
     */
    private int snoozeMinutes = 10;
    private Button snoozeBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show on lock screen / wake the screen for the alarm
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // From API 27 these Activity calls take the place of the window flags used below;
            // requestDismissKeyguard asks the system to unlock and passes no callback for the
            // result.
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (km != null) km.requestDismissKeyguard(this, null);
        } else {
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            );
        }

        setContentView(R.layout.activity_alarm);

        TextView timeView  = findViewById(R.id.alarm_time);
        TextView dateView  = findViewById(R.id.alarm_date);
        TextView titleView = findViewById(R.id.alarm_title);
        TextView bodyView  = findViewById(R.id.alarm_body);
        snoozeBtn          = findViewById(R.id.alarm_snooze);
        Button minusBtn    = findViewById(R.id.alarm_snooze_minus);
        Button plusBtn     = findViewById(R.id.alarm_snooze_plus);
        Button dismissBtn  = findViewById(R.id.alarm_dismiss);

        // Current time/date
        Date now = new Date();
        // getTimeFormat follows the device's 12/24-hour setting; each line has its own try so a
        // formatting failure only skips that view instead of aborting onCreate.
        try { timeView.setText(DateFormat.getTimeFormat(this).format(now)); } catch (Throwable ignored) {}
        try { dateView.setText(DateFormat.format("EEE, MMM d", now)); } catch (Throwable ignored) {}

        // Title & body from the static fields set by AlarmReceiver
        titleView.setText(AlarmService.currentTitle);
        // A null or empty body hides the view so the title stands alone.
        if (AlarmService.currentBody != null && !AlarmService.currentBody.isEmpty()) {
            bodyView.setText(AlarmService.currentBody);
        } else {
            bodyView.setVisibility(View.GONE);
        }

        // A stored value of zero or below falls back to 10 minutes.
        snoozeMinutes = (AlarmService.currentSnoozeMin > 0) ? AlarmService.currentSnoozeMin : 10;
        updateSnoozeLabel();

        minusBtn.setOnClickListener(v -> {
            // Steps of 5, kept within 1..60: from 10, minus gives 5, then 1 (max(1, 0)), and stays
            // at 1; plus from 1 gives 6, 11 and so on, up to 60.
            snoozeMinutes = Math.max(1, snoozeMinutes - 5);
            updateSnoozeLabel();
        });
        plusBtn.setOnClickListener(v -> {
            snoozeMinutes = Math.min(60, snoozeMinutes + 5);
            updateSnoozeLabel();
        });

        snoozeBtn.setOnClickListener(v -> finishWith("snooze"));
        dismissBtn.setOnClickListener(v -> finishWith("dismiss"));

        // Start the alarm service with the current alarm state
        try {
            // Starts the service from this Activity with the same extras AlarmReceiver sends; the
            // try means a refused start does not stop the screen from showing.
            Intent svc = new Intent(this, AlarmService.class);
            svc.setAction("com.alvevel.app.ALARM_START");
            svc.putExtra(AlarmPlugin.EXTRA_ID, AlarmService.currentId);
            svc.putExtra(AlarmPlugin.EXTRA_TITLE, AlarmService.currentTitle);
            svc.putExtra(AlarmPlugin.EXTRA_BODY, AlarmService.currentBody);
            svc.putExtra(AlarmPlugin.EXTRA_TODO_ID, AlarmService.currentTodo);
            svc.putExtra(AlarmPlugin.EXTRA_SNOOZE_MIN, AlarmService.currentSnoozeMin);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(svc);
            } else {
                startService(svc);
            }
        } catch (Throwable ignored) {}
    }

    private void updateSnoozeLabel() {
        if (snoozeBtn != null) {
            // Singular only at exactly 1: "Snooze 1 min" versus "Snooze 5 mins".
            snoozeBtn.setText("Snooze " + snoozeMinutes + " min" + (snoozeMinutes == 1 ? "" : "s"));
        }
    }

    private void finishWith(String action) {
        if ("snooze".equals(action)) {
            // Written before snoozeCurrent because that method reads currentSnoozeMin to set the
            // new time, e.g. 15 gives now + 900000 ms.
            AlarmService.currentSnoozeMin = snoozeMinutes;
            try { AlarmScheduler.snoozeCurrent(this); } catch (Throwable ignored) {}
        }
        AlarmService.stop(this);

        // Stash the action so the AlarmPlugin (Capacitor) can hand it to JS.
        AlarmActionReceiver.pendingAction = action;
        AlarmActionReceiver.pendingTodoId = AlarmService.currentTodo;
        AlarmActionReceiver.pendingId = AlarmService.currentId;

        // Bring the main app to the foreground so the JS layer can pick it up
        try {
            Intent launch = new Intent(this, MainActivity.class);
            // SINGLE_TOP reuses MainActivity if it is already at the top of its task instead of
            // stacking a new copy.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(launch);
        } catch (Throwable ignored) {}

        // Runs even if the launch failed, so the alarm screen closes after every choice.
        finish();
    }

    /**
     * Snoozes with the minutes currently shown on the snooze button.
     */
    @Override
    public void onBackPressed() {
        // Treat back as snooze so the alarm doesn't keep ringing
        finishWith("snooze");
    }
}
