package com.torlavia.always_on_display.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.torlavia.always_on_display.AodApplication;

/**
 * Suspends the overlay while a call rings or is under way, and lifts that once the phone is idle.
 */
public final class CallStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        final AodApplication application = (AodApplication) context.getApplicationContext();
        if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            application.setSuspended(false);
        } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(state) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            application.setSuspended(true);
        }
    }
}
