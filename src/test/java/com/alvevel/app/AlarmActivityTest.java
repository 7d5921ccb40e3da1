/*
 * Tests the full-screen alarm screen under Robolectric, starting each test from the ringing state
 * that ring() puts into AlarmService's static fields. Each test opens AlarmActivity, presses its
 * views and checks what the screen leaves behind. assertLeft holds the checks shared by every way
 * out: the pending action recorded in AlarmActionReceiver, AlarmService stopped, MainActivity
 * started and the screen finishing.
 */
package com.alvevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The full-screen alarm screen, opened for a ringing alarm. */
@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private AlarmActivity screen;

    @Before
    public void ring() {
        // Locks the keyguard, so the screen opens as it would over a locked device.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // These statics are what AlarmReceiver sets when an alarm fires; the screen reads them, so
        // they must be set before open().
        AlarmService.currentId = 8;
        AlarmService.currentTitle = "Wake";
        AlarmService.currentBody = "Stand up";
        AlarmService.currentTodo = "t8";
        AlarmService.currentSnoozeMin = 10;
    }

    private AlarmActivity open() {
        // setupActivity runs the activity up to resumed, so its views are filled when text() and
        // click() read the stored screen.
        screen = Robolectric.setupActivity(AlarmActivity.class);
        return screen;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id, int times) {
        for (int i = 0; i < times; i++) screen.findViewById(id).performClick();
    }

    private void assertLeft(String action) {
        assertEquals(action, AlarmActionReceiver.pendingAction);
        assertEquals("t8", AlarmActionReceiver.pendingTodoId);
        assertEquals(8, AlarmActionReceiver.pendingId);
        // getNextStoppedService and getNextStartedActivity take entries off the shadow's queues,
        // so a second assertLeft in one test checks the second exit, not the first again.
        assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void showsTheAlarmAndSnoozesForTheChosenMinutes() {
        open();
        assertFalse(text(R.id.alarm_time).isEmpty());
        assertFalse(text(R.id.alarm_date).isEmpty());
        assertEquals("Wake", text(R.id.alarm_title));
        assertEquals("Stand up", text(R.id.alarm_body));
        assertEquals("Snooze 10 mins", text(R.id.alarm_snooze));
        assertEquals("com.alvevel.app.ALARM_START", shadowOf(app).getNextStartedService().getAction());

        // One plus from 10 makes 15, so the snooze alarm must trigger 15 minutes after a moment
        // between the press and now.
        click(R.id.alarm_snooze_plus, 1);
        long pressed = System.currentTimeMillis();
        click(R.id.alarm_snooze, 1);
        long at = alarms.getNextScheduledAlarm().getTriggerAtMs() - 15 * 60_000L;
        assertTrue(at >= pressed && at <= System.currentTimeMillis());
        assertLeft("snooze");
    }

    @Test
    public void dismissSchedulesNothingAndBackSnoozes() {
        AlarmService.currentBody = "";
        open();
        assertEquals(View.GONE, screen.findViewById(R.id.alarm_body).getVisibility());
        click(R.id.alarm_dismiss, 1);
        assertNull(alarms.peekNextScheduledAlarm());
        assertLeft("dismiss");

        // Only the dismiss exit has run so far and it scheduled nothing, so after back exactly one
        // alarm, the snooze, is expected.
        open().onBackPressed();
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertLeft("snooze");
    }

    @Test
    public void snoozeMinutesStayWithinOneAndSixty() {
        open();
        // From the expected labels, each press moves five minutes and the count is held between
        // one and sixty: minus goes 10, 5, then 1 twice; plus gives 6; twelve more would pass 60
        // and stop there. A count of 1 reads "min", not "mins".
        click(R.id.alarm_snooze_minus, 3);
        assertEquals("Snooze 1 min", text(R.id.alarm_snooze));
        click(R.id.alarm_snooze_plus, 1);
        assertEquals("Snooze 6 mins", text(R.id.alarm_snooze));
        click(R.id.alarm_snooze_plus, 12);
        assertEquals("Snooze 60 mins", text(R.id.alarm_snooze));
    }
}
