/*
 * Runs GlobalAccessibilityService and the overlay under Robolectric to check each way the overlay
 * is dismissed: a window-state event from another package, Home key presses, a double tap on the
 * touch overlay, and the power-connected broadcast. Each test calls openSettings and then
 * screenOff before it sends any input. After each input it reads overlay() visibility as VISIBLE
 * or GONE.
 */
package lib.accessibilityservice;

import android.content.Intent;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;

import com.torlavia.always_on_display.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.torlavia.always_on_display.AodHost.app;
import static com.torlavia.always_on_display.AodHost.find;
import static com.torlavia.always_on_display.AodHost.idle;
import static com.torlavia.always_on_display.AodHost.openSettings;
import static com.torlavia.always_on_display.AodHost.overlay;
import static com.torlavia.always_on_display.AodHost.screenOff;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DismissTest {

    /**
     * Robolectric's create() runs only onCreate, so onServiceConnected is called here by hand. The
     * tests then feed events and keys straight into the connected service.
     */
    private static GlobalAccessibilityService connect() {
        GlobalAccessibilityService service = Robolectric.buildService(GlobalAccessibilityService.class).create().get();
        service.onServiceConnected();
        return service;
    }

    /**
     * One tap is a down and an up at (10, 10), with the up 50 ms after downTime. Taps at now and
     * now + 150 put the second down 100 ms after the first up. The next pair, starting at now +
     * 1000, begins 800 ms after the previous pair's last up.
     */
    private static void tap(View view, long downTime) {
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void anotherAppsWindowHidesTheOverlay() {
        openSettings();
        screenOff();
        GlobalAccessibilityService service = connect();
        // The same event object is dispatched twice, and only its package name changes in between.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);

        // A window from com.android.systemui leaves the overlay shown, while a window from any
        // other package hides it.
        event.setPackageName("com.android.systemui");
        service.onAccessibilityEvent(event);
        assertEquals(View.VISIBLE, overlay().getVisibility());

        event.setPackageName("com.example.chat");
        service.onAccessibilityEvent(event);
        assertEquals(View.GONE, overlay().getVisibility());
    }

    @Test
    public void homeHidesTheOverlayAndASecondHomeOpensTheCamera() throws Exception {
        openSettings();
        screenOff();
        GlobalAccessibilityService service = connect();
        // This one KeyEvent instance is reused for every Home press, so the event's own time is
        // the same on each press.
        KeyEvent home = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME);

        // Back returns true here, while the overlay is shown. The same key returns false at the
        // end, after the overlay has been hidden.
        assertTrue(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // The first Home is consumed and hides the overlay. A second Home straight after it starts
        // the still-image camera intent.
        assertTrue(service.onKeyEvent(home));
        assertEquals(View.GONE, overlay().getVisibility());
        assertTrue(service.onKeyEvent(home));
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, shadowOf(app()).getNextStartedActivity().getAction());
        // Clearing the started activities lets the later assertNull prove that the third Home
        // started nothing.
        shadowOf(app()).clearNextStartedActivities();

        // Sleeping past the double-tap timeout plus 50 ms makes the next Home a lone press. That
        // press is not consumed and starts no camera.
        Thread.sleep(ViewConfiguration.getDoubleTapTimeout() + 50);
        assertFalse(service.onKeyEvent(home));
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void doubleTapAndPowerDismissWhenEnabled() {
        openSettings();
        screenOff();
        View touch = find(R.id.touch_overlay);
        long now = SystemClock.uptimeMillis();

        // With double tap off, two taps 150 ms apart leave the overlay shown. After it is enabled,
        // the same pattern at now + 1000 hides the overlay.
        app().setDoubleTapToDismiss(false);
        tap(touch, now);
        tap(touch, now + 150);
        assertEquals(View.VISIBLE, overlay().getVisibility());
        app().setDoubleTapToDismiss(true);
        tap(touch, now + 1000);
        tap(touch, now + 1150);
        assertEquals(View.GONE, overlay().getVisibility());

        // screenOff is called again so the overlay is showing before the power checks. The
        // dismissOnUnlock setting decides whether ACTION_POWER_CONNECTED hides it.
        screenOff();
        app().setDismissOnUnlock(false);
        app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // sendBroadcast only queues delivery, so visibility is read after idle().
        idle();
        assertEquals(View.VISIBLE, overlay().getVisibility());
        app().setDismissOnUnlock(true);
        app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle();
        assertEquals(View.GONE, overlay().getVisibility());
    }
}
