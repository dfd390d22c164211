/*
 * Robolectric tests of the overlay service's time schedule, its watchdog alarm and its pause
 * during phone calls, driven through the system services the app uses. Each test opens settings to
 * start the service. It sets the local time by replacing the default time zone and reads the
 * alarms the app registered from the shadow alarm manager. It then fires one alarm by running its
 * service as the system would. Alarms are looked up by their intent's action, so a test looks one
 * up again after firing to see how it was rearmed.
 */
package com.torlavia.always_on_display.services;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import static com.torlavia.always_on_display.AodHost.app;
import static com.torlavia.always_on_display.AodHost.idle;
import static com.torlavia.always_on_display.AodHost.openSettings;
import static com.torlavia.always_on_display.AodHost.overlay;
import static com.torlavia.always_on_display.AodHost.screenOff;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SystemServicesTest {

    /**
     * Captured when the instance is built; JUnit builds one instance per test, so restoreZone puts
     * back the zone that test started with.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        // TimeZone.setDefault changes the whole JVM, so leaving the test zone in place would shift
        // local time in later tests.
        TimeZone.setDefault(zone);
    }

    /**
     * Sets the local time to hour:minute by choosing the time zone.
     */
    private static void localTime(int hour, int minute) {
        long dayMillis = TimeUnit.DAYS.toMillis(1);
        // The offset is the target time of day minus the current UTC time of day. At 10:00 UTC
        // with a target of 13:00 it is 46,800,000 - 36,000,000 = +3 h; with a target of 02:00 it
        // is -8 h. Both terms lie within one day, so the offset stays between minus and plus one
        // day.
        long offset = TimeUnit.MINUTES.toMillis(hour * 60 + minute) - System.currentTimeMillis() % dayMillis;
        // The cast to int holds because a day, 86,400,000 ms, fits in an int.
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    private static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        // Returns the first matching alarm, or null when none has that action; the tests use null
        // to check that an alarm was cancelled.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * The system runs the alarm's service.
     */
    private static void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        // Checks that the alarm targets PersistAlarmService before running that service with the
        // alarm's own intent.
        assertEquals(PersistAlarmService.class.getName(), intent.getComponent().getClassName());
        // Delivers a single start command (flags 0, start id 1), as the system does when the alarm
        // triggers.
        Robolectric.buildService(PersistAlarmService.class, intent).create().startCommand(0, 1);
        // Runs the main-looper work that the service's start posted, so the overlay's state can be
        // read right after.
        idle();
    }

    /**
     * The second argument is a day shift, not minutes. The seconds and milliseconds stay those of
     * now, which is why the tests compare with a 60000 ms tolerance. At 12:00:20, today(13, 1) is
     * 13:00:20 tomorrow.
     */
    private static long today(int hour, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.add(Calendar.DATE, days);
        return calendar.getTimeInMillis();
    }

    @Test
    public void scheduleTurnsTheOverlayOnAtItsStartAndOffAtItsEnd() {
        localTime(12, 0);
        openSettings();
        app().setScheduleStartHour(13);
        app().setScheduleEndHour(14);
        app().setScheduleEnabled(true);
        idle();
        // At 12:00 the 13–14 window has not begun, so no overlay window exists yet.
        assertNull(overlay());
        assertEquals(today(13, 0), alarm("enable").triggerAtTime, 60000);
        assertEquals(today(14, 0), alarm("disable").triggerAtTime, 60000);

        localTime(13, 30);
        fire(alarm("enable"));
        assertNotNull(overlay());
        // Once fired inside its window, the enable alarm moves to the same hour of the next day.
        assertEquals(today(13, 1), alarm("enable").triggerAtTime, 60000);

        localTime(14, 30);
        fire(alarm("disable"));
        assertNull(overlay());

        // Without the schedule the overlay runs at any time.
        app().setScheduleEnabled(false);
        // Switching the schedule off adds the overlay at 14:30 and cancels the enable alarm.
        assertNotNull(overlay());
        assertNull(alarm("enable"));

        // An overnight window runs across midnight.
        localTime(23, 30);
        app().setScheduleStartHour(22);
        app().setScheduleEndHour(6);
        app().setScheduleEnabled(true);
        idle();
        // 23:30 lies inside the 22–6 window, so enabling the schedule shows the overlay at once.
        assertNotNull(overlay());
        localTime(12, 0);
        fire(alarm("disable"));
        assertNull(overlay());

        // Switched off and on outside the window, the service still comes on with it.
        app().setServiceEnabled(false);
        // The toggle happens at 12:00, outside the window, so the overlay does not come back until
        // the enable alarm fires at 22:30.
        app().setServiceEnabled(true);
        localTime(22, 30);
        fire(alarm("enable"));
        assertNotNull(overlay());

        // With the service off, turning the schedule off starts nothing.
        app().setServiceEnabled(false);
        app().setScheduleEnabled(false);
        idle();
        assertNull(overlay());
    }

    @Test
    public void watchdogRearmsItselfWhileTheOverlayIsActive() {
        openSettings();
        ShadowAlarmManager.ScheduledAlarm watchdog = alarm("watchdog");
        // ELAPSED_REALTIME counts time since boot, which ShadowSystemClock.advanceBy moves, not
        // the wall clock that localTime shifts.
        assertEquals(AlarmManager.ELAPSED_REALTIME, watchdog.type);

        ShadowSystemClock.advanceBy(5, TimeUnit.SECONDS);
        fire(watchdog);
        // Fired 5 s late, the watchdog is rearmed 5000 ms after its first trigger, give or take
        // 100 ms.
        assertEquals(watchdog.triggerAtTime + 5000, alarm("watchdog").triggerAtTime, 100);

        app().setServiceEnabled(false);
        // Turning the service off cancels the watchdog.
        assertNull(alarm("watchdog"));
    }

    @Test
    public void aCallSuspendsTheOverlayUntilThePhoneIsIdle() {
        openSettings();
        // The screen goes off first, so the overlay is showing when the call starts.
        screenOff();

        app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        idle();
        assertEquals(View.GONE, overlay().getVisibility());
        // A screen-off broadcast during a ringing call does not bring the overlay back.
        screenOff();
        assertEquals(View.GONE, overlay().getVisibility());

        app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        idle();
        // The IDLE phone state alone makes the overlay visible again, with no further screen-off
        // broadcast.
        assertEquals(View.VISIBLE, overlay().getVisibility());
        assertTrue(app().isOverlayShown());
    }
}
