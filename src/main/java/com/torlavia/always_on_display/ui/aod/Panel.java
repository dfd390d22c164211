package com.torlavia.always_on_display.ui.aod;

import android.view.ViewGroup;

import java.util.Collection;

/**
 * Each panel fills one AodLayout row. The order of getColorOptions fixes the order in which colors are
 * saved and restored.
 */
public interface Panel {
    void attachTo(ViewGroup container);
    void refresh();
    void setRefreshFast(boolean refreshFast);
    void setUse24Hour(boolean use24Hour);
    void setShowBattery(boolean showBattery);
    void setShowDate(boolean showDate);
    void setShowCounts(boolean showCounts);

    void reset();

    void setNotificationCount(int notificationCount);

    void setMissedCalls(int missedCalls);

    Collection<ColorOption> getColorOptions();

    void setBatteryLevel(int batteryLevel);
}
