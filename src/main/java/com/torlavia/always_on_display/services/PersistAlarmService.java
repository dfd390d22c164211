package com.torlavia.always_on_display.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.torlavia.always_on_display.AodApplication;

/**
 * Runs AodApplication's alarms, told apart by action: "watchdog" re-arms itself so that the
 * process keeps running while the overlay is active, "enable" and "disable" (the schedule
 * window's start and end) apply the schedule.
 */
public final class PersistAlarmService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final AodApplication application = (AodApplication) getApplication();
        final String action = intent.getAction();
        if ("watchdog".equals(action)) {
            application.scheduleWatchdog();
        } else if ("enable".equals(action) || "disable".equals(action)) {
            application.applySchedule();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
