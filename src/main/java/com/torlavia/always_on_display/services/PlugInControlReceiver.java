/*
 * Reacts to charger events: plugging in calls the application's dismissIfEnabled() and unplugging
 * calls its onUnlock(); other actions are ignored.
 */
package com.torlavia.always_on_display.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torlavia.always_on_display.AodApplication;

public final class PlugInControlReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        final AodApplication application = (AodApplication) context.getApplicationContext();
        if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
            application.dismissIfEnabled();
        } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
            application.onUnlock();
        }
    }
}
