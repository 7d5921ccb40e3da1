/*
 * Starts MainActivity under Robolectric to get Capacitor's Bridge, then calls the Alarm plugin by
 * posting the same JSON message a WebView posts through the androidBridge interface. The answer is
 * read back from the last JavaScript the bridge evaluated on the shadow WebView, matched by
 * callback id. The tests cover plugin registration, exact and inexact scheduling, rejected
 * arguments, cancel, the one-time hand-over of a pending notification action, and the two
 * permission checks with their settings screens.
 */
package com.alvevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowWebView;

/** The app's start and the Alarm plugin, called through the bridge as the web layer calls it. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private Bridge bridge;
    private int calls;

    @Before
    public void startApp() {
        // Sets the package that WebView.getCurrentWebViewPackage reports in the test, before the
        // bridge starts.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        bridge = Robolectric.setupActivity(MainActivity.class).getBridge();
    }

    /** Posts a call to the Alarm plugin and returns what the bridge hands back to the WebView. */
    private JSONObject call(String method, String options) throws Exception {
        // Each call gets its own callback id, c1, c2 and so on, so the answer to an earlier call
        // is never taken for this one.
        String id = "c" + ++calls;
        WebView webView = bridge.getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"Alarm\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        // The answer may come after postMessage returns, so the loop idles the main looper and
        // sleeps 10 ms up to 500 times, a few seconds in all, before failing.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                // The evaluated script wraps the result object in a call; the text between the
                // first '(' and the last ')' is that JSON, with success, data and error.
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + method);
    }

    private JSONObject data(String method, String options) throws Exception {
        return call(method, options).getJSONObject("data");
    }

    private String error(String method, String options) throws Exception {
        JSONObject answer = call(method, options);
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    @Test
    public void startsWithTheAlarmPluginRegistered() {
        assertNotNull(bridge.getPlugin("Alarm"));
    }

    @Test
    public void scheduleSetsAnAlarmClock() throws Exception {
        // The shadow's exact-alarm permission is static, so each scheduling test sets it itself
        // rather than relying on another test's value.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        long at = System.currentTimeMillis() + 3_600_000L;
        JSONObject out = data("schedule", "{\"id\":5,\"at\":" + at + ",\"title\":\"Wake\",\"todoId\":\"t5\"}");
        assertTrue(out.getBoolean("scheduled"));
        assertEquals(5, out.getInt("id"));
        // With the permission granted, schedule must use an alarm clock whose show intent opens
        // MainActivity, triggering at the given time.
        AlarmManager.AlarmClockInfo clock = alarms.getNextScheduledAlarm().getAlarmClockInfo();
        assertEquals(at, clock.getTriggerTime());
        assertEquals(MainActivity.class.getName(),
            shadowOf(clock.getShowIntent()).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void scheduleWithoutTheExactPermissionSetsAnInexactAlarm() throws Exception {
        // Without the permission, the alarm must still trigger at the same time, as an inexact one
        // allowed while idle and with no alarm clock info.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        long at = System.currentTimeMillis() + 3_600_000L;
        assertTrue(data("schedule", "{\"id\":5,\"at\":" + at + "}").getBoolean("scheduled"));
        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNull(alarm.getAlarmClockInfo());
        assertEquals(at, alarm.getTriggerAtMs());
        assertTrue(alarm.isAllowWhileIdle());
    }

    @Test
    public void scheduleAndCancelRejectMissingArguments() throws Exception {
        // schedule needs both id and at; cancel needs only id.
        assertEquals("id and at are required", error("schedule", "{\"id\":5}"));
        assertEquals("id is required", error("cancel", "{}"));
    }

    @Test
    public void cancelRemovesTheAlarmAndStopsTheRinging() throws Exception {
        data("schedule", "{\"id\":6,\"at\":" + (System.currentTimeMillis() + 60_000L) + "}");
        assertTrue(call("cancel", "{\"id\":6}").getBoolean("success"));
        assertNull(alarms.peekNextScheduledAlarm());
        // Cancel also sends ALARM_STOP to AlarmService, so an alarm already ringing stops too.
        assertEquals("com.alvevel.app.ALARM_STOP", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void consumePendingActionHandsItOverOnce() throws Exception {
        // Seeds the statics that AlarmActionReceiver sets when a notification action is pressed.
        AlarmActionReceiver.pendingAction = "snooze";
        AlarmActionReceiver.pendingTodoId = "t3";
        AlarmActionReceiver.pendingId = 3;
        JSONObject out = data("consumePendingAction", "{}");
        assertEquals("snooze", out.getString("action"));
        assertEquals("t3", out.getString("todoId"));
        assertEquals(3, out.getInt("id"));
        // The first consume clears the pending action, so the second returns an empty action.
        assertEquals("", data("consumePendingAction", "{}").getString("action"));
    }

    @Test
    public void reportsAndOpensTheExactAlarmPermission() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertFalse(data("canScheduleExact", "{}").getBoolean("granted"));
        assertOpens("openExactAlarmSettings", Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
    }

    @Test
    public void reportsAndOpensTheFullScreenIntentPermission() throws Exception {
        // The expected value comes from the same NotificationManager the plugin can query, so the
        // test holds whichever way the shadow answers.
        boolean granted = app.getSystemService(NotificationManager.class).canUseFullScreenIntent();
        assertEquals(granted, data("canUseFullScreenIntent", "{}").getBoolean("granted"));
        assertOpens("openFullScreenIntentSettings", Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
    }

    private void assertOpens(String method, String action) throws Exception {
        assertTrue(call(method, "{}").getBoolean("success"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(action, opened.getAction());
        // Both settings screens must open for this app, through a package: URI.
        assertEquals("package:com.alvevel.app", opened.getDataString());
    }
}
