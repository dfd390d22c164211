/*
 * Tracks battery charge as a percentage and passes each new value to the application object.
 * register() subscribes to battery-change broadcasts and at once handles the current status, so
 * the level is set before the next broadcast arrives; getBatteryLevel() returns the last computed
 * value, 0 until then.
 */
package com.torlavia.always_on_display.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.torlavia.always_on_display.AodApplication;

public final class BatteryReceiver extends BroadcastReceiver {

    public BatteryReceiver(Context context) {
        this.context = context;
    }

    @Override
    public void onReceive(Context context, Intent batteryStatus) {
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 0);

        // Integer percentage from the raw level and scale, truncated; for example, level 45 with
        // scale 50 gives 4500 / 50 = 90.
        batteryLevel = level * 100 / scale;
        ((AodApplication)context.getApplicationContext()).setBatteryLevel(batteryLevel);
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void register() {
        Intent batteryStatus = context.registerReceiver(
                this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus != null) {
            onReceive(context, batteryStatus);
        }
    }

    public void unregister() {
        context.unregisterReceiver(this);
    }

    private final Context context;
    private int batteryLevel = 0;
}
