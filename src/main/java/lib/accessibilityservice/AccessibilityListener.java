package lib.accessibilityservice;

import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

/**
 * Implemented by an application that wants what GlobalAccessibilityService sees.
 */
public interface AccessibilityListener {
    /**
     * The connected service, or null once it is gone.
     */
    void setService(GlobalAccessibilityService service);

    void onEvent(AccessibilityEvent event);

    /**
     * True consumes the key.
     */
    boolean onKey(KeyEvent event);
}
