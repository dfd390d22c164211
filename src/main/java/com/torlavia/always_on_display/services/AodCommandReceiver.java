package com.torlavia.always_on_display.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torlavia.always_on_display.AodApplication;

/**
 * Any broadcast reaching this receiver locks the screen and shows the overlay. The action and
 * extras are not checked.
 */
public final class AodCommandReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final AodApplication application = (AodApplication) context.getApplicationContext();
        application.lockAndShowOverlay();
    }
}
