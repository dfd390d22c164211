/*
 * Robolectric tests of the settings screen and its permission, access and alert screens, each
 * checked by its effect on the overlay window or in stored settings. The tests work the real
 * widgets (spinners, seek bars, switches, colour buttons, dialogs) through small helpers, then
 * read the overlay with AodHost's finders. Activities started along the way are followed through
 * the intents recorded by the shadow application or activity. Persistence is checked with
 * restart(), which creates a second application on the same files; each test ends it with
 * onTerminate in a finally block.
 */
package com.torlavia.always_on_display.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Paint;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.torlavia.always_on_display.AodApplication;
import com.torlavia.always_on_display.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import lib.admin.AdminReceiver;
import lib.common.ui.colorpicker.ColorButton;

import static com.torlavia.always_on_display.AodHost.app;
import static com.torlavia.always_on_display.AodHost.findIn;
import static com.torlavia.always_on_display.AodHost.await;
import static com.torlavia.always_on_display.AodHost.connectListener;
import static com.torlavia.always_on_display.AodHost.find;
import static com.torlavia.always_on_display.AodHost.idle;
import static com.torlavia.always_on_display.AodHost.notification;
import static com.torlavia.always_on_display.AodHost.openSettings;
import static com.torlavia.always_on_display.AodHost.overlay;
import static com.torlavia.always_on_display.AodHost.overlayParams;
import static com.torlavia.always_on_display.AodHost.restart;
import static com.torlavia.always_on_display.AodHost.screenOff;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static Intent nextStarted() {
        // Removes and returns the earliest activity start recorded on the application, so each
        // call consumes one intent; it returns null once none are left.
        return shadowOf(app()).getNextStartedActivity();
    }

    private static void select(Activity settings, int spinnerId, int position) {
        ((Spinner) settings.findViewById(spinnerId)).setSelection(position);
        // A spinner's selection listener is called through the main looper, so idle runs it before
        // the overlay is read.
        idle();
    }

    /**
     * There is no idle here: the tests read the overlay right after sliding, so the seek bar's
     * change must reach the overlay within setProgress.
     */
    private static void slide(Activity settings, int seekBarId, int progress) {
        ((SeekBar) settings.findViewById(seekBarId)).setProgress(progress);
    }

    private static ColorButton colorButton(View root, int sectionId, int index) {
        // getChildAt returns null past the last button, which one test uses to check that a
        // section shows no colour button.
        return (ColorButton) ((ViewGroup) root.findViewById(sectionId).findViewById(R.id.colors_container)).getChildAt(index);
    }

    @Test
    public void firstStartAsksForTheOverlayPermissionAndExitClosesSettings() {
        // Unlike openSettings, this does not allow drawing over other apps, so settings start the
        // permission screen and add no overlay.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        Intent request = nextStarted();
        assertEquals(RequestOverlayPermissionActivity.class.getName(), request.getComponent().getClassName());
        assertNull(overlay());

        RequestOverlayPermissionActivity permission = Robolectric.buildActivity(RequestOverlayPermissionActivity.class, request).setup().get();
        // The permission screen's exit closes both it and settings and leaves the overlay
        // disabled.
        permission.findViewById(R.id.exit).performClick();

        assertTrue(permission.isFinishing());
        assertTrue(settings.get().isFinishing());
        assertFalse(app().isOverlayEnabled());
    }

    @Test
    public void grantingThePermissionStartsTheServiceAndSettingsShowItsState() {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        RequestOverlayPermissionActivity permission = Robolectric.buildActivity(RequestOverlayPermissionActivity.class, nextStarted()).setup().get();
        permission.findViewById(R.id.grant).performClick();
        // Grant sends the user to the system's overlay permission page.
        Intent system = shadowOf(permission).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, system.getAction());

        // Coming back without granting asks again.
        shadowOf(permission).receiveResult(system, Activity.RESULT_CANCELED, null);
        // A cancelled result with the permission still missing starts the permission screen again.
        assertEquals(RequestOverlayPermissionActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(app().isOverlayEnabled());

        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(permission).receiveResult(system, Activity.RESULT_OK, null);
        // Pausing and resuming settings makes them read the state again after the permission is
        // granted.
        settings.pause().resume();

        assertTrue(permission.isFinishing());
        assertTrue(app().isOverlayEnabled());
        assertTrue(((CompoundButton) settings.get().findViewById(R.id.service_enabled)).isChecked());
        // The defaults shown: date style at position 1, clock opacity at 75, and a single colour
        // button in the date section.
        assertEquals(1, ((Spinner) settings.get().findViewById(R.id.date_style)).getSelectedItemPosition());
        assertEquals(75, ((SeekBar) settings.get().findViewById(R.id.clock_opacity)).getProgress());
        assertEquals(1, ((ViewGroup) settings.get().findViewById(R.id.st_date).findViewById(R.id.colors_container)).getChildCount());
    }

    @Test
    public void layoutSettingsShowOnTheOverlayAtOnce() {
        Activity settings = openSettings().get();
        screenOff();

        slide(settings, R.id.clock_opacity, 40);
        // Each seek bar maps its progress to a fraction by dividing by 100: 40 on clock_opacity
        // becomes a weight of 0.4 on the clock container.
        assertEquals(0.4f, ((LinearLayout.LayoutParams) find(R.id.clock_container).getLayoutParams()).weight, 1e-6f);
        slide(settings, R.id.date_opacity, 30);
        // 30 on date_opacity becomes a weight of 0.3 on the row that holds the clock container.
        assertEquals(0.3f, ((LinearLayout.LayoutParams) ((View) find(R.id.clock_container).getParent()).getLayoutParams()).weight, 1e-6f);
        slide(settings, R.id.brightness, 20);
        // 20 on brightness becomes a screenBrightness of 0.2 on the overlay window.
        assertEquals(0.2f, overlayParams().screenBrightness, 1e-6f);
        slide(settings, R.id.notif_size, 50);
        // 50 on notif_size becomes an alpha of 0.5 on the notification area.
        assertEquals(0.5f, find(R.id.notif_overlay).getAlpha(), 1e-6f);

        select(settings, R.id.font_size, 0);
        // Position 0 of the font_size spinner sets top and centre gravity on the notification
        // area.
        assertEquals(Gravity.TOP | Gravity.CENTER, ((LinearLayout) find(R.id.notif_overlay)).getGravity());

        // Status on top and the date at the bottom; while two rows clash only the shifter stays.
        ViewGroup rows = find(R.id.container);
        select(settings, R.id.clock_position, 2);
        // Clock position 2 puts the clock on the same row as the status, so only one child is left
        // in the container.
        assertEquals(1, rows.getChildCount());
        select(settings, R.id.notif_position, 0);
        // With the status moved to the top, the container holds four rows: the first row, then
        // status, clock and date at indexes 1 to 3.
        assertEquals(4, rows.getChildCount());
        assertEquals(R.id.notif_container, ((ViewGroup) rows.getChildAt(1)).getChildAt(0).getId());
        assertEquals(R.id.clock_container, ((ViewGroup) rows.getChildAt(2)).getChildAt(0).getId());
        assertEquals(R.id.date_container, ((ViewGroup) rows.getChildAt(3)).getChildAt(0).getId());
    }

    /**
     * Picks a colour with the button: its dialog's hex field, then the dialog's preview button.
     */
    private static void pick(ColorButton button, String hex) {
        // The click opens the colour dialog, which the following lines find as the latest dialog.
        button.performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // The first EditText in the dialog's view tree is the hex field.
        findIn(picker.getWindow().getDecorView(), EditText.class).setText(hex);
        // Clicking the dialog's first ColorButton takes the colour and closes the dialog.
        findIn(picker.getWindow().getDecorView(), ColorButton.class).performClick();
        assertFalse(picker.isShowing());
    }

    @Test
    public void settingsAndColoursComeBackAfterARestart() {
        Activity settings = openSettings().get();
        screenOff();
        View root = settings.getWindow().getDecorView();
        // On the same screen, the Clock section follows the face picked: plain text has a colour.
        select(settings, R.id.date_style, 0);
        pick(colorButton(root, R.id.st_clock, 0), "00FF00");
        // textPaint is read by reflection because the test has no other way to reach the text
        // view's paint.
        Paint clockText = ReflectionHelpers.getField(((ViewGroup) find(R.id.clock_container)).getChildAt(0), "textPaint");
        // The hex 00FF00 comes back with full alpha added, as 0xFF00FF00.
        assertEquals(0xFF00FF00, clockText.getColor());

        ((CompoundButton) settings.findViewById(R.id.show_time)).setChecked(false);
        slide(settings, R.id.clock_scale, 30);
        select(settings, R.id.date_style, 3);
        // With style 3 chosen, the Clock section has no colour button at index 0.
        assertNull(colorButton(root, R.id.st_clock, 0));

        // The notifications' background, picked in the colour dialog's hex field.
        ColorButton background = colorButton(root, R.id.st_notif, 1);
        // Index 1 of the notification section is its background colour.
        pick(background, "FF0000");
        assertEquals(0xFFFF0000, background.getColor());

        // The second application reads the same stored files, so the values below show what was
        // saved rather than what is held in memory.
        AodApplication restarted = restart();
        try {
            assertFalse(restarted.isShowSeconds());
            // The 30 set on the clock_scale seek bar is read back through getDateWidth as 0.3.
            assertEquals(0.3f, restarted.getDateWidth(), 1e-6f);
            assertEquals(3, restarted.getClockStyle());
            // A fresh settings layout is inflated without a parent so bindColorViews can fill in
            // the colours stored by the second application.
            ViewGroup colours = (ViewGroup) View.inflate(restarted, R.layout.settings, null);
            restarted.bindColorViews(colours);
            assertEquals(0xFFFF0000, colorButton(colours, R.id.st_notif, 1).getColor());
        } finally {
            // Ends the second application even when an assertion above fails.
            restarted.onTerminate();
        }
    }

    @Test
    public void previewShowsTheOverlayDimmedAndLeavingSettingsHidesIt() {
        ActivityController<SettingsActivity> settings = openSettings();
        CompoundButton preview = settings.get().findViewById(R.id.preview);

        preview.setChecked(true);
        assertEquals(View.VISIBLE, overlay().getVisibility());
        // The preview shows the overlay at 60% opacity and marks it not touchable, so touches do
        // not land on the overlay while settings stay in use.
        assertEquals(0.6f, overlayParams().alpha, 0f);
        assertTrue((overlayParams().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        preview.setChecked(false);
        assertEquals(View.GONE, overlay().getVisibility());

        preview.setChecked(true);
        // Pausing settings hides the preview even while its switch is still on.
        settings.pause();
        assertEquals(View.GONE, overlay().getVisibility());

        // The full overlay stays when settings go.
        settings.resume();
        screenOff();
        settings.pause();
        // After a screen-off the overlay is in full mode, and pausing settings no longer hides it.
        assertEquals(View.VISIBLE, overlay().getVisibility());
    }

    @Test
    public void blockedAppsListHidesTheirNotifications() throws Exception {
        Activity settings = openSettings().get();
        connectListener(notification("com.example.chat", 1, true));
        screenOff();
        // One clearable notification from the chat package is shown before it is blocked.
        assertEquals(1, ((ViewGroup) find(R.id.notif_overlay)).getChildCount());
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        chat.applicationInfo = new ApplicationInfo();
        chat.applicationInfo.packageName = chat.packageName;
        // Installing the package lets the blocked-apps dialog list it.
        shadowOf(app().getPackageManager()).installPackage(chat);

        settings.findViewById(R.id.blocked_apps).performClick();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog shows its list only after loading it, so the test polls, running UI tasks,
        // until the container becomes visible.
        await(() -> dialog.findViewById(R.id.container).getVisibility() == View.VISIBLE);
        ListView list = dialog.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // With no view to reuse, getView builds each row anew, so its package name can be
            // read.
            View row = list.getAdapter().getView(i, null, list);
            if (row.<android.widget.TextView>findViewById(R.id.pack_name).getText().toString().equals(chat.packageName)) {
                // Clicks the row whose package name matches, passing its position as the id.
                list.performItemClick(row, i, i);
            }
        }
        dialog.findViewById(R.id.ok).performClick();

        assertEquals(1, app().getBlockedPackages().size());
        assertEquals(chat.packageName, app().getBlockedPackages().get(0).toString());
        // Blocking takes the notification that is already shown off the overlay at once, not only
        // new ones.
        assertEquals(0, ((ViewGroup) find(R.id.notif_overlay)).getChildCount());
        AodApplication restarted = restart();
        try {
            // The blocked package is stored and read back by a new application.
            assertEquals(chat.packageName, restarted.getBlockedPackages().get(0).toString());
        } finally {
            restarted.onTerminate();
        }
    }

    @Test
    public void accessScreensAskForWhatIsMissing() {
        Activity settings = openSettings().get();

        // Missed calls need the call log and the phone state.
        Intent phone = nextStarted();
        // Opening settings without the call log and phone state permissions starts the phone
        // permission screen.
        assertEquals(RequestPhonePermissionsActivity.class.getName(), phone.getComponent().getClassName());
        ActivityController<RequestPhonePermissionsActivity> phoneScreen = Robolectric.buildActivity(RequestPhonePermissionsActivity.class, phone).setup();
        phoneScreen.get().findViewById(R.id.grant).performClick();
        // Grant requests two permissions, with READ_CALL_LOG first.
        assertEquals(2, shadowOf(phoneScreen.get()).getLastRequestedPermission().requestedPermissions.length);
        assertEquals(Manifest.permission.READ_CALL_LOG, shadowOf(phoneScreen.get()).getLastRequestedPermission().requestedPermissions[0]);
        phoneScreen.pause().resume();
        // After the permission request, pausing and resuming the screen makes it finish.
        assertTrue(phoneScreen.get().isFinishing());
        // Clears the starts made so far, so the later nextStarted call returns the alert's intent.
        shadowOf(app()).clearNextStartedActivities();

        settings.findViewById(R.id.notification_access).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.notifications_message), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The dialog's positive button opens the system's notification listener settings.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(settings).getNextStartedActivity().getAction());

        // A missing permission's alert can stop the service and close settings.
        AlertActivity.show(app(), "no", true);
        Activity alert = Robolectric.buildActivity(AlertActivity.class, nextStarted()).setup().get();
        alert.onBackPressed();
        assertFalse(app().isOverlayEnabled());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void deviceAdminLocksTheScreenOnceGranted() {
        Activity settings = openSettings().get();
        KeyguardManager keyguard = (KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE);

        settings.findViewById(R.id.device_admin).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.admin_grant_msg), shadowOf(dialog).getMessage());
        // Clears the recorded starts before the click, so the start read next from settings is the
        // one the click caused.
        shadowOf(app()).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent request = shadowOf(settings).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        // The admin request carries the app's description string as its explanation.
        assertEquals(settings.getString(R.string.desc), request.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));

        screenOff();
        // Without an active admin, a screen-off does not lock the keyguard.
        assertFalse(keyguard.isKeyguardLocked());
        screenOff();

        shadowOf((DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app(), AdminReceiver.class));
        screenOff();
        assertTrue(keyguard.isKeyguardLocked());
    }

    @Test
    public void serviceSwitchAndWakeOnNotification() {
        Activity settings = openSettings().get();
        CompoundButton service = settings.findViewById(R.id.service_enabled);

        service.setChecked(false);
        idle();
        // With the service switched off, no overlay window exists, and a screen-off does not
        // create one.
        assertNull(overlay());
        screenOff();
        assertNull(overlay());

        service.setChecked(true);
        screenOff();
        // Switching the service back on makes the next screen-off show the overlay.
        assertEquals(View.VISIBLE, overlay().getVisibility());

        // With the service on, waking on a notification brings a stopped overlay back.
        app().stopOverlay();
        idle();
        // stopOverlay removes the overlay window, not just hides it.
        assertNull(overlay());
        ((CompoundButton) settings.findViewById(R.id.wake_on_notification)).setChecked(true);
        // Turning on wake on notification adds the window again while the service is on.
        assertTrue(overlay() != null);
    }
}
