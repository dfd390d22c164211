package com.torlavia.always_on_display.ui.aod;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.provider.CallLog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torlavia.always_on_display.R;
import com.torlavia.always_on_display.services.NotificationListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;

import lib.common.ui.AutoSizedTextView;
import lib.common.ui.MeasuredView;

import static com.torlavia.always_on_display.AodHost.app;
import static com.torlavia.always_on_display.AodHost.await;
import static com.torlavia.always_on_display.AodHost.connectListener;
import static com.torlavia.always_on_display.AodHost.find;
import static com.torlavia.always_on_display.AodHost.idle;
import static com.torlavia.always_on_display.AodHost.notification;
import static com.torlavia.always_on_display.AodHost.openSettings;
import static com.torlavia.always_on_display.AodHost.overlay;
import static com.torlavia.always_on_display.AodHost.overlayParams;
import static com.torlavia.always_on_display.AodHost.screenOff;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

    private static String text(int containerId) {
        // The first child of each row container is its text view.
        return ((AutoSizedTextView) ((ViewGroup) find(containerId)).getChildAt(0)).getText().toString();
    }

    @Test
    public void screenOffWithServiceOnShowsDateClockAndStatus() {
        openSettings();
        assertTrue(app().isOverlayEnabled());
        // With the service on but the screen still on, the overlay window exists but is INVISIBLE.
        assertEquals(View.INVISIBLE, overlay().getVisibility());

        screenOff();

        assertEquals(View.VISIBLE, overlay().getVisibility());
        assertEquals(1f, overlayParams().alpha, 0f);
        // The expected date is formatted with the same pattern and default locale, so the text
        // must match it exactly.
        assertEquals(new SimpleDateFormat("EEEE, d MMMM").format(new Date()), text(R.id.date_container));
        assertTrue(((ViewGroup) find(R.id.clock_container)).getChildAt(0) instanceof MeasuredView);
        // No battery broadcast has been sent and no calls or notifications exist yet, so the
        // status row shows 0% and zero counts.
        assertEquals("0%   0 missed   0 new", text(R.id.notif_container));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void clockFacesFollowSecondsAndTwentyFourHours() throws Exception {
        openSettings();
        screenOff();
        final ViewGroup clock = find(R.id.clock_container);

        app().setClockStyle(3);
        // Style 3 installs a face whose root has the id container, and style 2 installs one whose
        // root is the text view.
        assertEquals(R.id.container, clock.getChildAt(0).getId());
        // The digital face shrinks to hug its digits, which stay far taller than a sliver.
        final AutoSizedTextView hours = clock.findViewById(R.id.hours);
        await(() -> hours.getText() != null);
        // Extra passes run the resize steps the face posts after its text first appears.
        for (int i = 0; i < 30; i++) {
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        }
        // The digits must take more than a fifth of the clock area's height.
        assertTrue(hours.getTextBounds().height() > clock.getHeight() / 5);
        app().setClockStyle(2);
        assertEquals(R.id.text, clock.getChildAt(0).getId());

        // A face installed after the choice gets it too.
        app().setShowSeconds(false);
        app().setUse24Hour(false);
        app().setClockStyle(0);
        await(() -> ((AutoSizedTextView) clock.getChildAt(0)).getText() != null);
        // Twelve-hour time without seconds, such as 07:05 PM, chosen before style 0 was installed,
        // still applies to the new face.
        assertTrue(((AutoSizedTextView) clock.getChildAt(0)).getText().toString().matches("\\d\\d:\\d\\d [AP]M"));

        app().setShowSeconds(true);
        app().setUse24Hour(true);
        // Changing both settings while the face is shown reaches it on a later refresh, so the
        // test polls until seconds show.
        await(() -> ((AutoSizedTextView) clock.getChildAt(0)).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void statusRowShowsBatteryMissedCallsAndNotifications() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE);
        // Queries to the call log authority now reach CallLogProvider instead of a real call log.
        ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY, new CallLogProvider());
        openSettings();
        connectListener(notification("com.example.chat", 1, true), notification("com.example.chat", 2, true),
                notification("com.example.music", 3, false));
        screenOff();
        // Of the three notifications only the two clearable chat ones count as new; the ongoing
        // music one does not. Two missed calls come from the provider's rows that are both missed
        // and new.
        assertEquals("0%   2 missed   2 new", text(R.id.notif_container));

        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        idle();
        assertEquals("90%   2 missed   2 new", text(R.id.notif_container));

        app().setShowBatteryInfo(false);
        // With the battery part off, the counts stay without a leading gap.
        assertEquals("2 missed   2 new", text(R.id.notif_container));
        app().setShowCounts(false);
        // With both parts off the status text is empty.
        assertEquals("", text(R.id.notif_container));
        app().setShowBatteryInfo(true);
        // Battery alone shows just the percentage.
        assertEquals("90%", text(R.id.notif_container));
    }

    @Test
    public void postedNotificationsShowRemovedOnesGoBlockedOnesNever() {
        openSettings();
        NotificationListener listener = connectListener();
        screenOff();
        LinearLayout notifications = find(R.id.notif_overlay);

        listener.onNotificationPosted(notification("com.example.chat", 7, true));
        listener.onNotificationPosted(notification("com.example.chat", 7, true));
        idle();
        assertEquals(1, notifications.getChildCount());
        // Posting the same id twice keeps a single view, whose tag holds the notification's id.
        assertEquals(7, ((NotificationListener.NotificationInfo) notifications.getChildAt(0).getTag()).getId());

        listener.onNotificationRemoved(notification("com.example.chat", 7, true));
        idle();
        // Removal takes the view off the overlay.
        assertEquals(0, notifications.getChildCount());

        app().getBlockedPackages().add("com.example.blocked");
        listener.onNotificationPosted(notification("com.example.blocked", 8, true));
        listener.onNotificationPosted(notification("com.example.music", 9, false));
        idle();
        // A blocked package and an ongoing, non-clearable notification are both left off the
        // overlay.
        assertEquals(0, notifications.getChildCount());
    }

    @Test
    public void pocketModeHidesTheRowsAndDimsWhileTheSensorIsCovered() {
        openSettings();
        app().setPocketMode(true);
        app().setBrightness(0.4f);
        screenOff();
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);

        // A distance of 0 means the sensor is covered: the rows are hidden and the window's
        // brightness drops to 0.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 0f }).build());
        assertEquals(View.GONE, find(R.id.container).getVisibility());
        assertEquals(0f, overlayParams().screenBrightness, 0f);

        // A distance of 5 uncovers it, bringing back the rows and the brightness set before, 0.4.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 5f }).build());
        assertEquals(View.VISIBLE, find(R.id.container).getVisibility());
        assertEquals(0.4f, overlayParams().screenBrightness, 0f);
    }

    @Test
    public void burnInShiftMovesTheRowsDownEveryMinute() throws Exception {
        openSettings();
        screenOff();
        final View shifter = find(R.id.shifter);
        assertEquals(View.GONE, shifter.getVisibility());

        app().setBurnInProtection(true);
        assertEquals(View.VISIBLE, shifter.getVisibility());
        final Object layout = ReflectionHelpers.getField(app(), "aodLayout");
        // lastShiftTime stays -1 until the refresh thread has made its first shift, which gives
        // the shifter no weight.
        await(() -> (long) ReflectionHelpers.getField(layout, "lastShiftTime") != -1L);
        assertEquals(0f, ((LinearLayout.LayoutParams) shifter.getLayoutParams()).weight, 0f);

        // A minute goes by: the rows leave 1 - 0.1 - 0.5 - 0.1 of the height, and a tenth of it
        // goes to the shifter.
        ReflectionHelpers.setField(layout, "lastShiftTime", System.currentTimeMillis() - 61 * 1000);
        await(() -> ((LinearLayout.LayoutParams) shifter.getLayoutParams()).weight > 0f);
        // The shifter's weight must match the expected 0.03 to within 1e-4.
        assertEquals(0.03f, ((LinearLayout.LayoutParams) shifter.getLayoutParams()).weight, 1e-4f);

        app().setBurnInProtection(false);
        assertEquals(View.GONE, shifter.getVisibility());
        // Turning protection off both hides the shifter and takes its weight back to 0 or below.
        assertFalse(((LinearLayout.LayoutParams) shifter.getLayoutParams()).weight > 0f);

        // Stopping and starting the overlay again leaves only the new refresh thread running.
        final Thread old = ReflectionHelpers.getField(layout, "refreshThread");
        app().stopOverlay();
        app().startOverlay(false);
        old.interrupt();
        old.join(3000);
        // Interrupted and given 3 s, the old thread must have ended instead of running alongside
        // the new one.
        assertFalse(old.isAlive());
    }

    /**
     * The call log: the rows a query's "type = ? AND new = ?" selects.
     */
    public static final class CallLogProvider extends ContentProvider {
        /**
         * Each row is a call type and its new flag: two missed and new, one missed but seen, and
         * one incoming and new, so a query for missed and new calls returns two rows.
         */
        private final int[][] calls = {
                { CallLog.Calls.MISSED_TYPE, 1 }, { CallLog.Calls.MISSED_TYPE, 1 },
                { CallLog.Calls.MISSED_TYPE, 0 }, { CallLog.Calls.INCOMING_TYPE, 1 },
        };

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] { CallLog.Calls.TYPE, CallLog.Calls.NEW });
            for (int[] call : calls) {
                // Only this exact selection string returns rows; any other selection gives an
                // empty cursor. Rows match when both arguments equal the row's values written as
                // decimal text.
                if (selection.equals(CallLog.Calls.TYPE + " = ? AND " + CallLog.Calls.NEW + " = ?")
                        && args[0].equals(String.valueOf(call[0])) && args[1].equals(String.valueOf(call[1]))) {
                    cursor.addRow(new Object[] { call[0], call[1] });
                }
            }
            // The cursor has only the type and new columns, whatever projection was asked for.
            return cursor;
        }

        /**
         * The other provider operations return nothing, so the call log stays fixed for the test.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
