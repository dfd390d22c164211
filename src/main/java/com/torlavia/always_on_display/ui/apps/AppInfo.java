/*
 * Holds one installed app's icon, label and package name for the app list, along with a checked
 * flag that the list's checkboxes change as the user ticks them.
 */
package com.torlavia.always_on_display.ui.apps;

import android.graphics.drawable.Drawable;

public final class AppInfo {
    private final Drawable icon;
    private final CharSequence packageName;
    private final CharSequence label;
    /**
     * The only mutable field; getCheckedPackages reads it when OK is pressed.
     */
    private boolean checked;

    public AppInfo(boolean checked, CharSequence packageName, CharSequence label, Drawable icon) {
        this.checked = checked;
        this.packageName = packageName;
        this.label = label;
        this.icon = icon;
    }

    public CharSequence getPackageName() {
        return packageName;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public Drawable getIcon() {
        return icon;
    }

    public CharSequence getLabel() {
        return label;
    }
}
