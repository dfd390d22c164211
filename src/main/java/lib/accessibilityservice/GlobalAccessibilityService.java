/*
 * Passes the accessibility service's connection, window events and key events on to the
 * application, but only when the application implements AccessibilityListener. If it does not,
 * events are dropped and keys are not consumed.
 */
package lib.accessibilityservice;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

/**
 * Hands window events and key events to the application when it implements
 * AccessibilityListener. Its xml config asks for window-state events and key filtering.
 */
public final class GlobalAccessibilityService extends AccessibilityService {

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // The application gets the connected service here and loses it on unbind, so it never
        // holds a service that is gone.
        if (getApplication() instanceof AccessibilityListener) {
            ((AccessibilityListener) getApplication()).setService(this);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Cleared before super.onUnbind runs.
        if (getApplication() instanceof AccessibilityListener) {
            ((AccessibilityListener) getApplication()).setService(null);
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (getApplication() instanceof AccessibilityListener) {
            ((AccessibilityListener) getApplication()).onEvent(event);
        }
    }

    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        // The && stops at the instanceof check, so an application that is not a listener gives
        // false, and the key then goes on to its normal target.
        return getApplication() instanceof AccessibilityListener
                && ((AccessibilityListener) getApplication()).onKey(event);
    }

    @Override
    public void onInterrupt() {
    }
}
