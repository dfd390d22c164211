/*
 * Holds a label string resource and a mutable color, and runs the given callback on every
 * setColor, even when the color has not changed.
 */
package com.torlavia.always_on_display.ui.aod;

public final class ColorOption {
    private final int textRes;
    private final Runnable onChange;
    private int color;

    public ColorOption(int textRes, int color, Runnable onChange) {
        this.textRes = textRes;
        this.onChange = onChange;
        this.color = color;
    }

    public int getTextRes() {
        return textRes;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        onChange.run();
    }
}
