/*
 * Keeps an always-on-display overlay alive as a full-screen system window built over an AodLayout,
 * together with its settings and daily schedule. Each setting setter pushes its value to the
 * layout and calls saveState, which writes one state file in a fixed order; loadState reads it
 * back in the same order during tryStart. activate and startOverlay add the window, register the
 * call-log, battery and screen-off receivers and hold a partial wake lock, and stopOverlay undoes
 * all of these. openOverlay then shows the window either dimmed and untouchable or opaque, and
 * key, accessibility, proximity and unlock events hide it again. Most updates pass only while
 * "(overlayEnabled || overlayAllowed) && isInSchedule()" holds, and the schedule arms enable and
 * disable alarms on PersistAlarmService.
 */
package com.torlavia.always_on_display;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;

import com.torlavia.always_on_display.services.AodCommandReceiver;
import com.torlavia.always_on_display.services.BatteryReceiver;
import com.torlavia.always_on_display.services.CallLogObserver;
import com.torlavia.always_on_display.services.NotificationListener;
import com.torlavia.always_on_display.services.PersistAlarmService;
import com.torlavia.always_on_display.services.ProximitySensorListener;
import com.torlavia.always_on_display.ui.AlertActivity;
import com.torlavia.always_on_display.ui.RequestOverlayPermissionActivity;
import com.torlavia.always_on_display.ui.SettingsActivity;
import com.torlavia.always_on_display.ui.aod.AodLayout;
import com.torlavia.always_on_display.ui.aod.Panel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lib.accessibilityservice.AccessibilityListener;
import lib.accessibilityservice.GlobalAccessibilityService;
import lib.admin.AdminHelper;
import lib.admin.AdminProvider;
import lib.dubooster.BoosterApp;

/**
 * Receives proximity, accessibility-event and key callbacks itself, and hands its AdminHelper to
 * callers through AdminProvider.
 */
public final class AodApplication extends BoosterApp implements ProximitySensorListener.ProximityListener, AccessibilityListener, AdminProvider {

    /**
     * Window for the HOME double press in onKey: a second HOME press that lands this many
     * milliseconds or fewer after the press that hid the overlay opens the camera.
     */
    private static final int doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
    /**
     * Registered for ACTION_SCREEN_OFF only while the window is active: startOverlay registers it
     * and stopOverlay unregisters it.
     */
    private final BroadcastReceiver screenOffReceiver = new AodCommandReceiver();
    /**
     * Panel index 0 holds the date, 1 the clock face and 2 the notifications, as installed by
     * setDateStyle, setClockStyle and setNotifStyle; the width, row and color methods use the same
     * indices.
     */
    private final AodLayout aodLayout = new AodLayout();
    private final AdminHelper adminHelper = new AdminHelper();
    private String overlayPermissionMessage = null;
    private String wakeUpPermissionMessage = null;
    /**
     * Acquired and released at once in openOverlay so that ACQUIRE_CAUSES_WAKEUP turns the screen
     * on; it is never held.
     */
    private PowerManager.WakeLock brightWakeLock = null;
    /**
     * Held from a successful startOverlay until stopOverlay.
     */
    private PowerManager.WakeLock partialWakeLock = null;
    private AlarmManager alarmManager = null;
    /**
     * All three PendingIntents use request code 0 but differ in action, so the system keeps them
     * apart and each can be cancelled alone.
     */
    private PendingIntent watchdogIntent = null;
    private PendingIntent enableIntent = null;
    private PendingIntent disableIntent = null;
    private WindowManager windowManager = null;
    /**
     * Built anew by every addOverlayView call and null before the first one. dismissIfDimmed and
     * onKey check it for null; setBrightness, onProximityChanged and openOverlay assume that it
     * exists.
     */
    private WindowManager.LayoutParams overlayLayoutParams = null;
    private ProximitySensorListener proximitySensorListener = null;
    private CallLogObserver callLogObserver = null;
    private BatteryReceiver batteryReceiver = null;
    /**
     * Created once and reused across stop and start cycles; addOverlayView adds the same view to
     * the window manager again each time.
     */
    private FrameLayout overlayView = null;
    /**
     * True while the view is VISIBLE. overlayActive means instead that the window is added and the
     * receivers and wake lock are held, so the window can be active yet hidden.
     */
    private boolean overlayShown = false;
    /**
     * While true, openOverlay adds nothing to the screen; set only through setSuspended.
     */
    private boolean suspended = false;
    /**
     * Starts true, so saveState writes nothing until loadState finishes. If activate fails,
     * tryStart never calls loadState and saving stays off.
     */
    private boolean loadingState = true;
    /**
     * Set by startOverlay and cleared when activate returns. Its initial true lets the guarded
     * updates run before the service is first enabled.
     */
    private boolean overlayAllowed = true;
    private SettingsActivity settingsActivity = null;
    /**
     * Time of the HOME key-down that hid the overlay, read by the double-press check in onKey.
     */
    private long lastKeyTime = 0;
    /**
     * Records that suspension interrupted the opaque mode, so that setSuspended(false) can bring
     * it back.
     */
    private boolean pausedOverlay = false;
    private boolean overlayEnabled = false;
    /**
     * True from the end of a successful startOverlay until stopOverlay. updateViewLayout is called
     * only while it holds, because the view is attached to the window manager only then.
     */
    private boolean overlayActive = false;

    private boolean showSeconds = true;
    private boolean showDate = true;
    private boolean showCounts = true;
    private boolean showBatteryInfo = true;
    private boolean burnInProtection = false;
    private boolean wakeOnNotification = false;
    private boolean pocketMode = false;
    private boolean use24Hour = true;
    private boolean doubleTapToDismiss = true;

    private boolean dismissOnUnlock = true;
    /**
     * -1 is the "never set" sentinel. loadState swaps it for a real style, and the first real
     * value always differs from it, so the first panel install always runs.
     */
    private int dateStyle = -1;
    private int clockStyle = -1;
    private int notifStyle = -1;
    /**
     * Applied as the window's screenBrightness. onProximityChanged drops it to 0 while covered and
     * restores this value when uncovered.
     */
    private float brightness = 0;

    /**
     * Fractions passed to setPanelWeight (width) and setPanelParentWeight (row height) for the
     * clock, date and notification panels.
     */
    private float clockWidth = 0.75f, clockRowHeight = 0.5f, dateWidth = 0.5f, dateRowHeight = 0.1f, notifWidth = 0.75f, notifRowHeight = 0.1f;

    // Daily schedule, in hours and minutes
    private boolean scheduleEnabled = false;
    /**
     * Combined as hour * 60 + minute into minutes since midnight by isInSchedule and
     * applySchedule.
     */
    private int scheduleStartHour = 0;
    private int scheduleStartMinute = 0;
    private int scheduleEndHour = 0;
    private int scheduleEndMinute = 0;

    /**
     * Kept so that stopOverlayService(true) can finish the settings screen.
     */
    public void setSettingsActivity(SettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        overlayPermissionMessage = getString(R.string.no_overlay_permission_message);
        wakeUpPermissionMessage = getString(R.string.no_wake_up_permission_message);

        // The full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on the moment it is
        // acquired; the partial one only keeps the CPU running.
        brightWakeLock = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "AlwaysOnDisplay");
        partialWakeLock = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AlwaysOnDisplay2");

        alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        // The watchdog, enable and disable actions all reach PersistAlarmService; applySchedule
        // arms the enable and disable alarms and scheduleWatchdog arms the watchdog.
        watchdogIntent = PendingIntent.getService(this, 0, new Intent("watchdog", null, this, PersistAlarmService.class), 0);
        enableIntent = PendingIntent.getService(this, 0, new Intent("enable", null, this, PersistAlarmService.class), 0);
        disableIntent = PendingIntent.getService(this, 0, new Intent("disable", null, this, PersistAlarmService.class), 0);

        // The first argument is the context and the second is the ProximityListener whose
        // onProximityChanged receives the sensor state.
        proximitySensorListener = new ProximitySensorListener(this, this);
        callLogObserver = new CallLogObserver(this);
        batteryReceiver = new BatteryReceiver(this);

        RequestOverlayPermissionActivity.ensureOverlayPermission(this, true);
        // Never returns when the app runs under another package name
        while (!"com.torlavia.always_on_display".equals(getPackageName())) {
            blockedPackages = null;
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Tears the window down but leaves any settings screen open.
        stopOverlayService(false);
    }

    @Override
    public void onProximityChanged(boolean showing) {
        // Sensor changes are ignored while the overlay is neither enabled nor allowed, or outside
        // the schedule. The brightness change reaches the screen only when the window is active.
        if (((overlayEnabled) || overlayAllowed) && isInSchedule()) {
            if (showing) {
                aodLayout.show();
                overlayLayoutParams.screenBrightness = brightness;
            } else {
                aodLayout.hide();
                overlayLayoutParams.screenBrightness = 0;
            }
            if (overlayActive)
                windowManager.updateViewLayout(overlayView, overlayLayoutParams);
        }
    }

    @Override
    public void setService(GlobalAccessibilityService service) {
    }

    @Override
    public void onEvent(AccessibilityEvent event) {
        // Any accessibility event from a package other than the system UI or this app, while the
        // layout is showing, hides the overlay. An event with a null package name fails both
        // equals checks, so it hides the overlay too.
        String thisPName = getPackageName();
        CharSequence newWindow = event.getPackageName();
        if ( (!"com.android.systemui".equals(newWindow)) && (!thisPName.equals(newWindow)) && (aodLayout.isShowing())) {
            hideOverlay();
        }
    }

    @Override
    public boolean onKey(KeyEvent event) {
        // A HOME press while the overlay is visible hides it and is consumed. Only the key-down
        // stamps lastKeyTime. For example, with a 300 ms timeout, a HOME down at t=1000 that hides
        // the overlay and another HOME down at t=1200 leaves 200 < 300, so the camera opens.
        if (event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
            if ((aodLayout.isShowing()) && (overlayShown)) {
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    lastKeyTime = System.currentTimeMillis();
                hideOverlay();
                return true;
            } else if ((event.getAction() == KeyEvent.ACTION_DOWN) && (System.currentTimeMillis() - lastKeyTime < doubleTapTimeout)) {
                Intent startCamera = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
                // The context is the Application and not an Activity, so the camera activity needs
                // its own task.
                startCamera.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startCamera);
                return true;
            }
        } else if ((event.getKeyCode() == KeyEvent.KEYCODE_APP_SWITCH) || ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (overlayLayoutParams != null) && (overlayLayoutParams.alpha == 1))) {
            if (overlayShown) {
                return true;
            }
        }
        // Returning false lets the key go on to the rest of the system.
        return false;
    }

    @Override
    public AdminHelper getHelper() {
        return adminHelper;
    }

    /**
     * Suspending from the full-opacity mode sets pausedOverlay. Resuming then reopens that mode
     * through lockAndShowOverlay, which locks the screen first. Ignored unless the overlay is
     * enabled or allowed and in schedule.
     */
    public void setSuspended(boolean suspended) {
        if (((overlayEnabled) || overlayAllowed) && isInSchedule()) {
            this.suspended = suspended;
            if (suspended) {
                if ((overlayShown) && (overlayLayoutParams.alpha == 1.0f)) {
                    pausedOverlay = true;
                }
                // Called in both branches of a suspension, so the proximity sensor stops even when
                // nothing was visible.
                hideOverlay();
            } else if (pausedOverlay) {
                pausedOverlay = false;
                lockAndShowOverlay();
            }
        }
    }

    public void clearSettingsActivity(SettingsActivity settingsActivity) {
        // The reference is cleared only if it is the same instance, so an older settings screen
        // that closes after a newer one has registered does not unhook the newer one.
        if (this.settingsActivity == settingsActivity) {
            this.settingsActivity = null;
        }
    }

    public void setMissedCalls(int missedCalls) {
        if (((overlayEnabled) || overlayAllowed) && isInSchedule()) {
            aodLayout.setMissedCalls(missedCalls);
        }
    }

    public void setBatteryLevel(int batteryLevel) {
        if (((overlayEnabled) || overlayAllowed) && isInSchedule()) {
            aodLayout.setBatteryLevel(batteryLevel);
        }
    }

    public boolean isOverlayShown() {
        return overlayShown;
    }

    /**
     * Locks the device before showing the opaque mode. openOverlay(false) does not call
     * startOverlay, so the window must already be active from an earlier start.
     */
    public void lockAndShowOverlay() {
        adminHelper.lockScreen();
        openOverlay(false);
    }

    /**
     * Hides the view. If the overlay is no longer enabled or allowed, or the schedule has ended,
     * it also removes the window and releases the receivers and wake lock. The proximity sensor
     * stops on every call, visible or not.
     */
    public void hideOverlay() {
        if (overlayShown) {
            overlayShown = false;
            overlayView.setVisibility(View.GONE);
            if (overlayActive)
                windowManager.updateViewLayout(overlayView, overlayLayoutParams);
            if (!(((overlayEnabled) || overlayAllowed) && isInSchedule())) {
                stopOverlay();
            }
        }
        proximitySensorListener.stopListening();
    }

    /**
     * The dimmed mode, which starts the window first if it is not yet active.
     */
    public void showOverlay() {
        openOverlay(true);
    }

    /**
     * The dimmed mode is detected by alpha, which openOverlay sets to 0.6; the opaque mode (alpha
     * 1.0) stays up.
     */
    public void dismissIfDimmed() {
        if (overlayLayoutParams != null) {
            if (overlayLayoutParams.alpha != 1.0f) {
                hideOverlay();
            }
        }
    }

    public boolean isOverlayEnabled() {
        return overlayEnabled;
    }

    public void setServiceEnabled(boolean enabled) {
        // Enabling may return false without effect; saveState runs either way and records
        // overlayEnabled as it now stands.
        if (enabled) {
            activate(false);
        } else {
            stopOverlayService(false);
        }
        saveState();
    }

    public boolean isShowSeconds() {
        return showSeconds;
    }

    public void setShowSeconds(boolean showSeconds) {
        // The layout is updated before the field is stored, and the file is written last.
        aodLayout.setFastRefresh(showSeconds);
        this.showSeconds = showSeconds;
        saveState();
    }

    public boolean isShowDate() {
        return showDate;
    }

    public void setShowDate(boolean showDate) {
        aodLayout.setShowDate(showDate);
        this.showDate = showDate;
        saveState();
    }

    public int getClockStyle() {
        return clockStyle;
    }

    public void setDateStyle(int dateStyle) {
        // An unchanged value returns early. Every value installs the same DateWidget, and values
        // other than 0 are stored as 0. For example, setDateStyle(5) stores 0, and a later
        // setDateStyle(5) compares 5 with 0 and installs the panel again. This setter does not
        // call saveState.
        if (this.dateStyle != dateStyle) {
            this.dateStyle = dateStyle;
            Panel newDate = null;
            switch (this.dateStyle) {
                case 0:
                    newDate = new com.torlavia.always_on_display.ui.clock.DateWidget();
                    break;
                default:
                    this.dateStyle = 0;
                    newDate = new com.torlavia.always_on_display.ui.clock.DateWidget();
                    break;
            }

            if (newDate != null) {
                aodLayout.setPanel(0, newDate);
                aodLayout.setFastRefresh(showSeconds);
                // The seconds and date settings are pushed again to the layout after the panel is
                // replaced.
                aodLayout.setShowDate(showDate);
            }
        }
    }

    public void setClockStyle(int clockStyle) {
        // Styles 0 to 3 choose plain text, analog, text and digital faces, and any other value is
        // stored as 0 with the plain-text face. The clock panel sits at index 1.
        if (this.clockStyle != clockStyle) {

            this.clockStyle = clockStyle;
            Panel newClockFace = null;
            switch (this.clockStyle) {
                case 0:
                    newClockFace = new com.torlavia.always_on_display.ui.clockface.PlainTextClockFace();
                    break;
                case 1:
                    newClockFace = new com.torlavia.always_on_display.ui.clockface.AnalogClockFace();
                    break;
                case 2:
                    newClockFace = new com.torlavia.always_on_display.ui.clockface.TextClockFace();
                    break;
                case 3:
                    newClockFace = new com.torlavia.always_on_display.ui.clockface.DigitalClockFace();
                    break;
                default:
                    this.clockStyle = 0;
                    newClockFace = new com.torlavia.always_on_display.ui.clockface.PlainTextClockFace();
                    break;
            }

            if (newClockFace != null) {
                aodLayout.setPanel(1, newClockFace);
                aodLayout.setFastRefresh(showSeconds);
                aodLayout.setShowDate(showDate);
                // The seconds, date and 24-hour settings are pushed to the layout after the clock
                // panel is replaced.
                aodLayout.setUse24Hour(use24Hour);
                saveState();
            }
        }
    }

    public void updateNotifications(Iterable<NotificationListener.NotificationInfo> notifications) {
        // Dropped while the overlay is neither enabled nor allowed, or outside the schedule;
        // removeNotification and onNotification follow the same rule.
        if (((overlayEnabled) || overlayAllowed) && isInSchedule()) {
            aodLayout.setNotifications(notifications);
        }
    }

    public void onNotification(NotificationListener.NotificationInfo notification) {
        if (((overlayEnabled) || overlayAllowed) && isInSchedule()) {
            aodLayout.addNotification(notification);
        }
    }

    public void removeNotification(int id) {
        if (((overlayEnabled) || overlayAllowed) && isInSchedule()) {
            aodLayout.removeNotification(id);
        }
    }

    public void setNotifBackground(int color) {
        aodLayout.setNotifBackground(color);
    }

    /**
     * The same panel is installed for every style value, and silent is passed to
     * countMissedCalls. The missed-call count and battery level are pushed again after the panel
     * is replaced.
     */
    public void setNotifStyle(int notifStyle, boolean silent) {
        if (this.notifStyle != notifStyle) {
            this.notifStyle = notifStyle;
            Panel newNotif = new com.torlavia.always_on_display.ui.notif.NotifWidget();
            aodLayout.setPanel(2, newNotif);

            // Refreshes the notification list and pushes the current counts into the new panel,
            // which would otherwise start without them.
            NotificationListener.refreshNotifications();
            setMissedCalls(callLogObserver.countMissedCalls(silent));
            setBatteryLevel(batteryReceiver.getBatteryLevel());
        }
    }

    public boolean isShowCounts() {
        return showCounts;
    }

    /**
     * Notifications show only when both showNotifications and showCounts are true.
     * setShowNotifications applies the same rule.
     */
    public void setShowCounts(boolean showCounts) {
        aodLayout.setShowCounts(showCounts);
        aodLayout.setNotifVisible(showNotifications && showCounts);
        this.showCounts = showCounts;
        saveState();
    }

    public void removeBlockedNotifications() {
        aodLayout.removeBlockedNotifications();
    }

    public void stopOverlayService(boolean finishSettings) {
        // Stops only a service that is enabled, so a second call does nothing. Clearing the flag
        // first makes hideOverlay's guard fail from here on.
        if (overlayEnabled) {
            overlayEnabled = false;
            stopOverlay();
        }
        if (finishSettings && (settingsActivity != null)) {
            // Any throwable from finish is printed and swallowed, so the service stop above stays
            // in effect.
            try {
                settingsActivity.finish();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    public boolean isShowBatteryInfo() {
        return showBatteryInfo;
    }

    public void setShowBatteryInfo(boolean showBatteryInfo) {
        aodLayout.setShowBattery(showBatteryInfo);
        this.showBatteryInfo = showBatteryInfo;
        saveState();
    }

    public boolean isBurnInProtection() {
        return burnInProtection;
    }

    public void setBurnInProtection(boolean burnInProtection) {
        // Burn-in protection maps to the layout's shifter visibility.
        aodLayout.setShifterVisible(burnInProtection);
        this.burnInProtection = burnInProtection;
        saveState();
    }

    public boolean isPocketMode() {
        return pocketMode;
    }

    public void setPocketMode(boolean pocketMode) {
        // Pocket mode switches the proximity listener itself on or off, apart from the start and
        // stop calls in openOverlay and hideOverlay.
        proximitySensorListener.setListening(pocketMode);
        this.pocketMode = pocketMode;
        saveState();
    }

    public boolean isUse24Hour() {
        return use24Hour;
    }

    public void setUse24Hour(boolean use24Hour) {
        aodLayout.setUse24Hour(use24Hour);
        this.use24Hour = use24Hour;
        saveState();
    }

    public boolean isDoubleTapToDismiss() {
        return doubleTapToDismiss;
    }

    public void setDoubleTapToDismiss(boolean doubleTapToDismiss) {
        aodLayout.setDoubleTapEnabled(doubleTapToDismiss);
        this.doubleTapToDismiss = doubleTapToDismiss;
        saveState();
    }
    public float getBrightness() {
        return brightness;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
        // Requires overlayLayoutParams, which only addOverlayView creates. The window changes at
        // once only while it is active; otherwise the value is used the next time the window is
        // shown.
        overlayLayoutParams.screenBrightness = brightness;
        if (overlayActive) {
            windowManager.updateViewLayout(overlayView, overlayLayoutParams);
        }
        saveState();
    }

    public boolean isWakeOnNotification() {
        return wakeOnNotification;
    }

    public void setWakeOnNotification(boolean enabled) {
        this.wakeOnNotification = enabled;
        // Enabling restarts the window through startOverlay(true) only while the service is
        // enabled. Disabling only clears the flag and leaves a running window as it is.
        if (enabled) {
            enableWakeOnNotification();
        }
        saveState();
    }

    public boolean isDismissOnUnlock() {
        return dismissOnUnlock;
    }

    public void setDismissOnUnlock(boolean dismissOnUnlock) {
        this.dismissOnUnlock = dismissOnUnlock;
        saveState();
    }

    public void dismissIfEnabled() {
        // Hides the overlay on unlock only when the option is on and the overlay is enabled or
        // allowed within the schedule.
        if ((dismissOnUnlock)
                && ((overlayEnabled) || overlayAllowed)
                && isInSchedule()) {
            hideOverlay();
        }
    }

    public void onUnlock() {
        dismissIfEnabled();
    }

    public float getClockWidth() {
        return clockWidth;
    }

    public void setClockWidth(float clockWidth) {
        this.clockWidth = clockWidth;
        // Index 1 is the clock panel. The width goes to setPanelWeight and the row height to
        // setPanelParentWeight; the date (0) and notification (2) setters below follow the same
        // pattern.
        aodLayout.setPanelWeight(1, clockWidth);
        saveState();
    }

    public float getClockRowHeight() {
        return clockRowHeight;
    }

    public void setClockRowHeight(float clockRowHeight) {
        this.clockRowHeight = clockRowHeight;
        aodLayout.setPanelParentWeight(1, clockRowHeight);
        saveState();
    }

    public float getDateWidth() {
        return dateWidth;
    }

    public void setDateWidth(float dateWidth) {
        this.dateWidth = dateWidth;
        aodLayout.setPanelWeight(0, dateWidth);
        saveState();
    }

    public float getDateRowHeight() {
        return dateRowHeight;
    }

    public void setDateRowHeight(float dateRowHeight) {
        this.dateRowHeight = dateRowHeight;
        aodLayout.setPanelParentWeight(0, dateRowHeight);
        saveState();
    }

    public float getNotifWidth() {
        return notifWidth;
    }

    public void setNotifWidth(float notifWidth) {
        this.notifWidth = notifWidth;
        aodLayout.setPanelWeight(2, notifWidth);
        saveState();
    }

    public float getNotifRowHeight() {
        return notifRowHeight;
    }

    public void setNotifRowHeight(float notifRowHeight) {
        this.notifRowHeight = notifRowHeight;
        aodLayout.setPanelParentWeight(2, notifRowHeight);
        saveState();
    }

    public boolean isShowNotifications() {
        return showNotifications;
    }

    public void setShowNotifications(boolean showNotifications) {
        this.showNotifications = showNotifications;
        // Notifications show only when both this setting and showCounts are true.
        aodLayout.setNotifVisible(showNotifications && showCounts);
        saveState();
    }

    public int getNotifGravity() {
        return notifGravity;
    }

    public void setNotifGravity(int notifGravity) {
        this.notifGravity = notifGravity;
        // The value goes to the layout unchecked; the default is 2.
        aodLayout.setNotifGravity(this.notifGravity);
        saveState();
    }

    public float getNotifAlpha() {
        return notifAlpha;
    }

    public void setNotifAlpha(float notifAlpha) {
        this.notifAlpha = notifAlpha;
        aodLayout.setNotifAlpha(notifAlpha);
        saveState();
    }

    public int getTopRow() {
        return topRow;
    }

    /**
     * Compared with the current value before clamping. Values outside 0..2 become 0; the middle and
     * bottom row setters use 1 and 2.
     */
    public void setTopRow(int topRow) {
        if (this.topRow != topRow) {
            if ((topRow < 0) || (topRow > 2)) {
                topRow = 0;
            }
            this.topRow = topRow;

            aodLayout.setTopRow(this.topRow);
            saveState();
        }
    }

    public int getMiddleRow() {
        return middleRow;
    }

    public void setMiddleRow(int middleRow) {
        if (this.middleRow != middleRow) {
            if ((middleRow < 0) || (middleRow > 2)) {
                middleRow = 1;
            }
            this.middleRow = middleRow;
            aodLayout.setMiddleRow(this.middleRow);
            saveState();
        }
    }

    public int getBottomRow() {
        return bottomRow;
    }

    public void setBottomRow(int bottomRow) {
        if (this.bottomRow != bottomRow) {
            if ((bottomRow < 0) || (bottomRow > 2)) {
                bottomRow = 2;
            }
            this.bottomRow = bottomRow;
            aodLayout.setBottomRow(this.bottomRow);
            saveState();
        }
    }

    /**
     * Declared after the methods, but field initializers run at construction no matter where they
     * appear.
     */
    private int topRow = 0, middleRow = 1, bottomRow = 2;
    private float notifAlpha = 0.75f;
    private boolean showNotifications = true;
    private int notifGravity = 2;

    public boolean isScheduleEnabled() {
        return scheduleEnabled;
    }

    /**
     * Saved before updateSchedule. Turning the schedule off cancels both alarms and starts the
     * overlay if the service is enabled.
     */
    public void setScheduleEnabled(boolean scheduleEnabled) {
        this.scheduleEnabled = scheduleEnabled;
        saveState();
        updateSchedule(scheduleEnabled);
    }

    public int getScheduleStartHour() {
        return scheduleStartHour;
    }

    /**
     * Each schedule setter saves and then re-arms through applySchedule, which returns early if
     * the schedule or the service is off. In loadState the four times are restored before
     * scheduleEnabled, so they are all in place when the schedule is switched on.
     */
    public void setScheduleStartHour(int scheduleStartHour) {
        this.scheduleStartHour = scheduleStartHour;
        saveState();
        applySchedule();
    }

    public int getScheduleStartMinute() {
        return scheduleStartMinute;
    }

    public void setScheduleStartMinute(int scheduleStartMinute) {
        this.scheduleStartMinute = scheduleStartMinute;
        saveState();
        applySchedule();
    }

    public int getScheduleEndHour() {
        return scheduleEndHour;
    }

    public void setScheduleEndHour(int scheduleEndHour) {
        this.scheduleEndHour = scheduleEndHour;
        saveState();
        applySchedule();
    }

    public int getScheduleEndMinute() {
        return scheduleEndMinute;
    }

    public void setScheduleEndMinute(int scheduleEndMinute) {
        this.scheduleEndMinute = scheduleEndMinute;
        saveState();
        applySchedule();
    }

    public List<CharSequence> getBlockedPackages() {
        // Returns the field itself, so changes the caller makes reach the file at the next
        // saveState.
        return blockedPackages;
    }

    /**
     * 100 is only the initial capacity. loadState replaces the list with the one read from the
     * file.
     */
    private List<CharSequence> blockedPackages = new ArrayList<CharSequence>(100);

    public void saveState() {
        // Does nothing while loadState is running, so the setters it calls do not rewrite the file
        // they are reading. Any exception is printed and swallowed.
        if (!loadingState) {
            try {
                ObjectOutput objectOutput = new ObjectOutputStream(new FileOutputStream(new File(getFilesDir(), "state")));
                try {
                    // The order written here is the order loadState reads. A new field must be
                    // appended in the same place in both, or every later value will be read into
                    // the wrong setting.
                    objectOutput.writeInt(dateStyle);
                    objectOutput.writeInt(clockStyle);
                    objectOutput.writeInt(notifStyle);
                    objectOutput.writeFloat(brightness);
                    objectOutput.writeBoolean(showSeconds);
                    objectOutput.writeBoolean(showDate);
                    objectOutput.writeBoolean(showCounts);
                    objectOutput.writeBoolean(showBatteryInfo);
                    objectOutput.writeBoolean(burnInProtection);
                    objectOutput.writeBoolean(pocketMode);
                    objectOutput.writeBoolean(use24Hour);
                    objectOutput.writeBoolean(wakeOnNotification);
                    // Read back as oldOverlayEnabled; loadState does not restore the flag
                    // directly.
                    objectOutput.writeBoolean(overlayEnabled);

                    objectOutput.writeBoolean(doubleTapToDismiss);
                    objectOutput.writeBoolean(dismissOnUnlock);
                    objectOutput.writeFloat(clockWidth);
                    objectOutput.writeFloat(clockRowHeight);
                    objectOutput.writeFloat(dateWidth);
                    objectOutput.writeFloat(dateRowHeight);
                    objectOutput.writeFloat(notifWidth);
                    objectOutput.writeFloat(notifRowHeight);
                    objectOutput.writeBoolean(showNotifications);
                    objectOutput.writeFloat(notifAlpha);
                    objectOutput.writeInt(notifGravity);
                    // Java serialization of the list works only if every element is Serializable.
                    objectOutput.writeObject(blockedPackages);
                    objectOutput.writeInt(topRow);
                    objectOutput.writeInt(middleRow);
                    objectOutput.writeInt(bottomRow);

                    objectOutput.writeInt(scheduleStartHour);
                    objectOutput.writeInt(scheduleStartMinute);
                    objectOutput.writeInt(scheduleEndHour);
                    objectOutput.writeInt(scheduleEndMinute);
                    objectOutput.writeBoolean(scheduleEnabled);
                    // The layout appends its own colors last, and restoreColors reads them back
                    // last.
                    aodLayout.saveColors(objectOutput);
                } finally {
                    objectOutput.close();
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    }

    public void scheduleWatchdog() {
        if (((overlayEnabled) || overlayAllowed) && isInSchedule()) {
            // One-shot alarm 5 s of elapsed time from now; ELAPSED_REALTIME does not wake the
            // device. Setting it again with the same PendingIntent replaces the pending one.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 5000, watchdogIntent);
        }
    }

    public void cancelWatchdog() {
        alarmManager.cancel(watchdogIntent);
    }

    public void bindColorViews(ViewGroup settingsContent) {
        // Container order and panel index differ. st_clock uses panel 1, the one setClockStyle
        // installs, and st_date uses panel 0, the one setDateStyle installs.
        int[] containers = new int[]{ R.id.st_clock, R.id.st_date, R.id.st_notif };
        int[] positions = new int[]{ 1, 0, 2 };
        for (int i = 0; i < containers.length; i++) {
            // Each settings container gets the color controls of the panel at the matching index
            // in positions.
            aodLayout.populatePanel(positions[i], (ViewGroup)settingsContent.findViewById(containers[i]).findViewById(R.id.colors_container));
        }
    }

    public boolean tryStart(boolean silent) {
        // When activate fails, the state file is not loaded and loadingState stays true, so
        // saveState writes nothing.
        if (!activate(silent))
            return false;
        // Loaded after activate, so restoring a stored false can stop a service that activate has
        // just enabled.
        loadState();
        return true;
    }

    private void enableWakeOnNotification() {
        // Only an enabled service is restarted; startOverlay does nothing if the window is already
        // active.
        if (overlayEnabled) {
            startOverlay(true);
        }
    }

    private void updateSchedule(boolean scheduleEnabled) {
        // Switching off cancels both alarms and, for an enabled service, starts the window at
        // once, since isInSchedule is now always true.
        if (scheduleEnabled) {
            applySchedule();
        } else {
            alarmManager.cancel(enableIntent);
            alarmManager.cancel(disableIntent);
            if (overlayEnabled)
                startOverlay(true);
        }
    }

    public void applySchedule() {
        // Both alarms are cancelled first so that arming never leaves an old time behind, and they
        // stay cancelled when the schedule or the service is off.
        alarmManager.cancel(enableIntent);
        alarmManager.cancel(disableIntent);
        if ((!scheduleEnabled) || (!overlayEnabled)) {
            return;
        }

        Calendar calendarNow = Calendar.getInstance();
        int timeNow = calendarNow.get(Calendar.HOUR_OF_DAY) * 60 + calendarNow.get(Calendar.MINUTE);
        int scheduleStart = scheduleStartHour * 60 + scheduleStartMinute;
        int scheduleEnd = scheduleEndHour * 60 + scheduleEndMinute;

        // Next start time: today at the start hour and minute, moved to tomorrow once that time
        // has passed. Seconds and milliseconds keep their current values. For example, at 23:00
        // with 22:00–06:00, 1380 >= 1320 sets enable for tomorrow 22:00, and 1380 >= 360 sets
        // disable for tomorrow 06:00.
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(System.currentTimeMillis());
        calendar1.set(Calendar.HOUR_OF_DAY, scheduleStartHour);
        calendar1.set(Calendar.MINUTE, scheduleStartMinute);
        if (timeNow >= scheduleStart) {
            calendar1.add(Calendar.DATE, 1);
        }

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(System.currentTimeMillis());
        calendar2.set(Calendar.HOUR_OF_DAY, scheduleEndHour);
        calendar2.set(Calendar.MINUTE, scheduleEndMinute);
        if (timeNow >= scheduleEnd) {
            calendar2.add(Calendar.DATE, 1);
        }

        // From KitKat on, set is inexact, so setExact keeps the switch times on the minute.
        // RTC_WAKEUP fires even while the device sleeps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar1.getTimeInMillis(), enableIntent);
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar2.getTimeInMillis(), disableIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar1.getTimeInMillis(), enableIntent);
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar2.getTimeInMillis(), disableIntent);
        }

        // The window is also brought into line with the current time now, not only when the next
        // alarm fires.
        if ((overlayEnabled) && (isInSchedule())) {
            startOverlay(true);
        } else {
            stopOverlay();
        }
    }

    public boolean startOverlay(boolean silent) {
        // Does nothing and returns true when the window is already active.
        if (!overlayActive) {
            scheduleWatchdog();
            // Set so that setMissedCalls and setBatteryLevel below pass their guard before
            // activate has set overlayEnabled.
            overlayAllowed = true;
            if (addOverlayView(silent)) {
                aodLayout.attach(overlayView);
                registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
                callLogObserver.register();
                batteryReceiver.register();
                try {
                    // A SecurityException means the wake lock was refused. The user is alerted,
                    // the watchdog is cancelled and the start reports failure.
                    partialWakeLock.acquire();
                } catch (SecurityException exc) {
                    AlertActivity.show(this, wakeUpPermissionMessage, true);
                    cancelWatchdog();
                    return false;
                }
                NotificationListener.refreshNotifications();
                // The initial notifications, missed calls and battery level are pushed after the
                // receivers are registered, so later changes reach the layout through them.
                setMissedCalls(callLogObserver.countMissedCalls(silent));
                setBatteryLevel(batteryReceiver.getBatteryLevel());
                aodLayout.setShifterVisible(burnInProtection);
                aodLayout.setShowBattery(showBatteryInfo);
                aodLayout.setFastRefresh(showSeconds);
                aodLayout.setShowDate(showDate);
                aodLayout.setUse24Hour(use24Hour);
                // Marked active only after every step has succeeded.
                overlayActive = true;
            } else {
                // The window could not be added, so the watchdog armed above is cancelled.
                cancelWatchdog();
                return false;
            }
        }
        return true;
    }

    public void stopOverlay() {
        // Reverses startOverlay. The active flag is cleared first, so a repeated call does
        // nothing.
        if (overlayActive) {
            overlayActive = false;
            aodLayout.stop();
            partialWakeLock.release();
            callLogObserver.unregister();
            batteryReceiver.unregister();
            cancelWatchdog();
            // An IllegalArgumentException from unregistering or removing is swallowed.
            try {
                unregisterReceiver(screenOffReceiver);
                windowManager.removeView(overlayView);
            } catch (IllegalArgumentException ex) {
            }
        }
    }

    private void openOverlay(boolean dimmed) {
        // The dimmed mode starts the window and aborts if that fails. The opaque mode skips the
        // start and relies on the window already being active.
        if ((!dimmed) || startOverlay(true)) {
            brightWakeLock.acquire();
            brightWakeLock.release();

            // Acts as a toggle: if the overlay is already visible, calling again hides it. While
            // suspended, it only wakes the screen.
            if (overlayShown) {
                hideOverlay();
            } else if (!suspended) {
                proximitySensorListener.startListening();

                overlayShown = true;

                overlayView.setVisibility(View.VISIBLE);

                overlayLayoutParams.screenBrightness = brightness;
                // The flags are OR-ed in again each time, since earlier calls may have changed
                // this params object.
                overlayLayoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;

                // Dimmed: 60% alpha, touches pass through and nothing behind is dimmed. Opaque:
                // full alpha, touchable, with the background dimmed. Other methods detect the mode
                // by alpha == 1.
                if (dimmed) {
                    overlayLayoutParams.alpha = 0.6f;
                    overlayLayoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                    overlayLayoutParams.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                } else {
                    overlayLayoutParams.alpha = 1f;
                    overlayLayoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                    overlayLayoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                }

                applyUiFlags();

                // The new parameters reach the screen only through updateViewLayout, and only
                // while the window is attached.
                if (overlayActive)
                    windowManager.updateViewLayout(overlayView, overlayLayoutParams);
            }
        }
    }

    /**
     * Starts the overlay unless it is already enabled. Outside the schedule this returns true
     * without starting anything: overlayEnabled is set and the schedule's alarms are armed, so the
     * overlay starts when the window opens. overlayAllowed is cleared on every exit, so afterwards
     * only overlayEnabled passes the "(overlayEnabled || overlayAllowed)" checks used throughout
     * this class.
     */
    private boolean activate(boolean silent) {
        try {
            if (!overlayEnabled) {
                if (isInSchedule()) {
                    if (startOverlay(silent)) {
                        overlayEnabled = true;
                    } else {
                        return false;
                    }
                } else {
                    overlayEnabled = true;
                    applySchedule();
                }
            }
            return true;
        } finally {
            overlayAllowed = false;
        }
    }

    private void applyUiFlags() {
        // Immersive sticky exists from KitKat on; older versions only hide the navigation bar and
        // lay out full screen.
        int flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        // The listener installed in addOverlayView calls this again after every system UI change,
        // so the bars are hidden again after the user reveals them.
        overlayView.setSystemUiVisibility(flags);
    }

    private boolean addOverlayView(boolean silent) {
        // The view is created once and then reused. It starts INVISIBLE so that it stays hidden
        // until openOverlay makes it VISIBLE.
        if (overlayView == null) {
            overlayView = new FrameLayout(this);
        }

        overlayView.setVisibility(View.INVISIBLE);
        overlayView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                applyUiFlags();
            }
        });

        // Full-screen TYPE_SYSTEM_ERROR window that is not focusable, shows over the lock screen
        // and keeps the screen on. Adding this type needs the overlay permission.
        overlayLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DIM_BEHIND |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                PixelFormat.TRANSLUCENT
        );
        // FLAG_SECURE keeps the overlay out of screenshots and non-secure displays.
        overlayLayoutParams.flags |= WindowManager.LayoutParams.FLAG_SECURE;

        overlayLayoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        overlayLayoutParams.screenBrightness = brightness;

        try {
            // If addView throws a runtime exception, the start fails; the alert is shown only when
            // silent is false.
            windowManager.addView(overlayView, overlayLayoutParams);

            return true;
        } catch (RuntimeException ex) {
            if (!silent) {
                AlertActivity.show(this, overlayPermissionMessage, true);
            }
            return false;
        }
    }

    private void loadState() {
        loadingState = true;
        // Defaults to true, so a missing or unreadable file never stops the service.
        boolean oldOverlayEnabled = true;
        try {
            File stateFile = new File(getFilesDir(), "state");
            if (stateFile.exists()) {
                // Each value goes through its setter, so the layout, proximity sensor and schedule
                // are brought into line as they are read; saveState stays off because loadingState
                // is true.
                ObjectInput objectInput = new ObjectInputStream(new FileInputStream(stateFile));
                try {
                    // Same order as written by saveState()
                    setDateStyle(objectInput.readInt());
                    setClockStyle(objectInput.readInt());
                    // silent is passed through to countMissedCalls.
                    setNotifStyle(objectInput.readInt(), true);

                    setBrightness(objectInput.readFloat());
                    setShowSeconds(objectInput.readBoolean());
                    setShowDate(objectInput.readBoolean());
                    setShowCounts(objectInput.readBoolean());
                    setShowBatteryInfo(objectInput.readBoolean());
                    setBurnInProtection(objectInput.readBoolean());
                    setPocketMode(objectInput.readBoolean());
                    setUse24Hour(objectInput.readBoolean());
                    setWakeOnNotification(objectInput.readBoolean());
                    oldOverlayEnabled = objectInput.readBoolean();

                    setDoubleTapToDismiss(objectInput.readBoolean());
                    setDismissOnUnlock(objectInput.readBoolean());
                    setClockWidth(objectInput.readFloat());
                    setClockRowHeight(objectInput.readFloat());
                    setDateWidth(objectInput.readFloat());
                    setDateRowHeight(objectInput.readFloat());
                    setNotifWidth(objectInput.readFloat());
                    setNotifRowHeight(objectInput.readFloat());
                    setShowNotifications(objectInput.readBoolean());
                    setNotifAlpha(objectInput.readFloat());
                    setNotifGravity(objectInput.readInt());
                    // Unchecked cast: the list is taken as saveState wrote it.
                    blockedPackages = (List<CharSequence>)objectInput.readObject();
                    setTopRow(objectInput.readInt());
                    setMiddleRow(objectInput.readInt());
                    setBottomRow(objectInput.readInt());

                    setScheduleStartHour(objectInput.readInt());
                    setScheduleStartMinute(objectInput.readInt());
                    setScheduleEndHour(objectInput.readInt());
                    setScheduleEndMinute(objectInput.readInt());
                    // Restored after the four time fields, so turning the schedule on arms alarms
                    // from the loaded times.
                    setScheduleEnabled(objectInput.readBoolean());
                    aodLayout.restoreColors(objectInput);
                } finally {
                    objectInput.close();
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        } finally {
            // Runs even when reading failed, but only once the overlayEnabled value itself was
            // read as false.
            if (!oldOverlayEnabled) {
                stopOverlayService(false);
            }
        }
        // -1 means never set. A missing file, or one that failed before these fields, leaves the
        // sentinel, and these defaults replace it: date 0, clock face 1, notifications 0. The
        // style setters ignore an unchanged value, so the sentinel also forces the first panel
        // install.
        if (dateStyle == -1) setDateStyle(0);
        if (clockStyle == -1) setClockStyle(1);
        if (notifStyle == -1) setNotifStyle(0, true);

        // From here on, every setter writes the state file.
        loadingState = false;
    }

    /**
     * Always true when no schedule is set. Otherwise the window is half-open: for 08:30–17:00 it
     * needs 510 <= now < 1020, so 17:00 itself is outside. A start after the end runs overnight:
     * 22:00–06:00 holds from 22:00 until midnight and from midnight until 06:00.
     */
    private boolean isInSchedule() {
        if (scheduleEnabled) {
            Calendar calendar = Calendar.getInstance();
            int h = calendar.get(Calendar.HOUR_OF_DAY);
            int m = calendar.get(Calendar.MINUTE);
            int timeNow = h * 60 + m;
            int startTime = scheduleStartHour * 60 + scheduleStartMinute;
            int endTime = scheduleEndHour * 60 + scheduleEndMinute;
            // Equal start and end times fail both checks, so a 08:00–08:00 schedule is never in
            // force; 08:00 is 480 minutes, and 480 >= 480 && 480 < 480 is false.
            if (startTime > endTime)
                return (timeNow >= startTime) || (timeNow < endTime);
            return (timeNow >= startTime) && (timeNow < endTime);
        } else {
            return true;
        }
    }
}
