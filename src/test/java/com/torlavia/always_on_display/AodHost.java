package com.torlavia.always_on_display;

import android.app.Notification;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import com.torlavia.always_on_display.services.NotificationListener;

import com.torlavia.always_on_display.ui.SettingsActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device's part in the app's tests.
 */
public final class AodHost {

    public static AodApplication app() {
        return (AodApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Drawing over other apps is allowed and the user opens the launcher screen, which starts the
     * service.
     */
    public static ActivityController<SettingsActivity> openSettings() {
        ShadowSettings.setCanDrawOverlays(true);
        return Robolectric.buildActivity(SettingsActivity.class).setup();
    }

    /**
     * The window the application adds itself: the overlay.
     */
    public static FrameLayout overlay() {
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view.getContext() == app()) {
                return (FrameLayout) view;
            }
        }
        return null;
    }

    public static WindowManager.LayoutParams overlayParams() {
        return (WindowManager.LayoutParams) overlay().getLayoutParams();
    }

    public static <T extends View> T find(int id) {
        return overlay().findViewById(id);
    }

    /**
     * The first view of the type in the tree, depth first.
     */
    public static <T extends View> T findIn(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = findIn(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static void screenOff() {
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * Waits up to 3 s for the overlay's refresh thread to make the condition true.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        }
        assertTrue(condition.getAsBoolean());
    }

    public static StatusBarNotification notification(String packageName, int id, boolean clearable) {
        Notification notification = new Notification();
        notification.contentView = new RemoteViews(app().getPackageName(), R.layout.request_permission);
        if (!clearable) {
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
        }
        return new StatusBarNotification(packageName, packageName, id, null, 0, 0, 0, notification,
                android.os.Process.myUserHandle(), 0);
    }

    /**
     * The system binds the notification listener, with these notifications showing.
     */
    public static NotificationListener connectListener(StatusBarNotification... active) {
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        for (StatusBarNotification sbn : active) {
            shadowOf(listener).addActiveNotification(sbn);
        }
        listener.onListenerConnected();
        idle();
        return listener;
    }

    /**
     * A new process of the app: a new application on the same files, created as Android creates
     * it. Its caller ends it with onTerminate.
     */
    public static AodApplication restart() {
        final AodApplication[] fresh = { new AodApplication() };
        shadowOf(fresh[0]).callAttach(new ContextWrapper(app().getBaseContext()) {
            @Override
            public Context getApplicationContext() {
                return fresh[0];
            }
        });
        fresh[0].onCreate();
        return fresh[0];
    }
}
