package com.torlavia.always_on_display.ui.aod;

import android.view.ViewGroup;

import java.util.Collection;

/**
 * Each panel fills one AodLayout row. The order of getItems fixes the order in which colors are
 * saved and restored.
 */
public interface Panel {
    void attachTo(ViewGroup container);
    void refresh();
    void setRefreshFast(boolean active);
    void setActive(boolean active);
    void setEnabled(boolean enabled);
    void setVisible(boolean visible);
    void setDimmed(boolean dimmed);

    void reset();

    void setOffset(int offset);

    void setTextColor(int textColor);

    Collection<ColorOption> getItems();

    void setPadding(int pad);
}
