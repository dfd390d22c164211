/*
 * Mirrors the system's clearable notifications into the application object. When the system
 * connects, the listener stores the application, publishes itself in a static slot and pushes the
 * full current set. After that, each posted clearable notification is forwarded and each removal
 * is passed on by id. Static helpers use the slot to resync or count, and they also check whether
 * the user has granted listener access or send the user to the settings screen for it.
 */
package com.torlavia.always_on_display.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.widget.RemoteViews;

import com.torlavia.always_on_display.AodApplication;
import com.torlavia.always_on_display.R;

import java.util.ArrayList;
import java.util.Collection;

public final class NotificationListener extends NotificationListenerService {

    /**
     * Single-slot holder for the connected listener, so the static helpers can reach it. It stays
     * null until the system connects, and again once the service is destroyed; while null those
     * helpers do nothing or return 0.
     */
    private static final NotificationListener[] instanceHolder = new NotificationListener[] { null };

    /**
     * Snapshot of one notification: its id, its package and the view to draw, taking the expanded
     * view when one is set and the normal content view otherwise.
     */
    public static final class NotificationInfo {

        public NotificationInfo(StatusBarNotification notification) {
            this.id = notification.getId();
            this.view = notification.getNotification().bigContentView != null
                    ? notification.getNotification().bigContentView
                    : notification.getNotification().contentView;
            this.packageName = notification.getPackageName();
        }

        public int getId() {
            return id;
        }

        public RemoteViews getView() {
            return view;
        }

        public String getPackageName() {
            return packageName;
        }

        private final int id;
        private final RemoteViews view;
        private final String packageName;
    }

    /**
     * Set in onListenerConnected; the callbacks below read it.
     */
    private AodApplication application = null;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the slot so the static helpers stop using a destroyed service.
        instanceHolder[0] = null;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (isClearableNotification(sbn)) {
            application.onNotification(new NotificationInfo(sbn));
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Unlike posting, removal is not filtered by whether the notification is clearable.
        application.removeNotification(sbn.getId());
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        // The application is stored before the instance is published and the refresh runs, because
        // refreshNotifications reads it through the slot.
        application = (AodApplication) getApplication();
        instanceHolder[0] = this;
        refreshNotifications();
    }

    /**
     * Rebuilds the whole list from the active notifications, keeping only clearable ones, and
     * replaces the application's list in one call.
     */
    public static void refreshNotifications() {
        if (instanceHolder[0] != null) {
            final Collection<NotificationInfo> notifs = new ArrayList<NotificationInfo>(10);
            for (StatusBarNotification sbn :
                 instanceHolder[0].getActiveNotifications()) {
                if (isClearableNotification(sbn)) {
                    notifs.add(new NotificationInfo(sbn));
                }
            }
            instanceHolder[0].application.updateNotifications(notifs);
        }
    }

    /**
     * Counts clearable active notifications without touching the application; returns 0 while no
     * listener is connected.
     */
    public static int countClearable() {
        int notifs = 0;
        if (instanceHolder[0] != null) {
            for (StatusBarNotification sbn : instanceHolder[0].getActiveNotifications()) {
                if (sbn.isClearable()) {
                    ++notifs;
                }
            }
        }
        return notifs;
    }

    public static boolean isListenerEnabled(final Activity activity) {
        String enabledListeners = null;
        try {
            // The secure setting holds all enabled listener components as one string, and a plain
            // substring match on the package name decides. A SecurityException leaves the value
            // null, which reads as not enabled.
            enabledListeners = Settings.Secure.getString(activity.getContentResolver(),
                    "enabled_notification_listeners");
        } catch (SecurityException e) {
            // ignore
        }
        return enabledListeners != null && enabledListeners.contains(activity.getPackageName());
    }

    public static boolean requestListenerAccess(final Activity activity) {
        if (!isListenerEnabled(activity)) {
            // Returns false at once without waiting for the dialog. The dialog can't be cancelled,
            // and its only button opens the listener settings, so callers must check again later.
            new AlertDialog.Builder(activity)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                        }
                    })
                    .setMessage(activity.getString(R.string.notifications_message))
                    .setCancelable(false)
                    .show();
            return false;
        }
        return true;
    }

    private static boolean isClearableNotification(StatusBarNotification notification) {
        return notification.isClearable();
    }
}
