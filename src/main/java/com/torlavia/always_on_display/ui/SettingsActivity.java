/*
 * The launcher screen binds each option of AodApplication to a view and keeps the two in step.
 * onCreate sets the layout, registers the activity with the application and runs bindControls,
 * whose anonymous Toggle, Choice, Slider and Time instances add themselves to controls. onResume
 * pushes the current values into every view, and the listeners pass user changes back to the
 * setters. started() is the gate between these two directions: until the state has loaded, a view
 * changed by the user or by show() changes no option. onDestroy undoes the registration that
 * onCreate made.
 */
package com.torlavia.always_on_display.ui;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.torlavia.always_on_display.AodApplication;
import com.torlavia.always_on_display.R;
import com.torlavia.always_on_display.services.NotificationListener;
import com.torlavia.always_on_display.ui.apps.AppListAdapter;

import java.util.ArrayList;
import java.util.Collection;

import lib.admin.AdminHelper;

/**
 * The launcher screen: one control per option of AodApplication. Each control shows the current
 * value whenever the screen resumes, and a change calls its setter at once.
 */
public final class SettingsActivity extends Activity {

    /**
     * Holds every control that bindControls builds, 29 in all: 14 toggles, 5 choices, 8 sliders
     * and 2 times. 40 is only the starting capacity.
     */
    private final Collection<Control> controls = new ArrayList<Control>(40);
    /**
     * Set in onCreate before bindControls runs; every getter and setter of the controls reads it,
     * so no control may be built before that line.
     */
    private AodApplication app = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        app = (AodApplication) getApplication();
        // Paired with clearSettingsActivity in onDestroy, so the application knows of this
        // activity only while it exists.
        app.setSettingsActivity(this);
        // Needs both the layout and app first: each control looks up its view by id, and its
        // getters read app. An id missing from the layout gives a null view and fails when its
        // listener is attached.
        bindControls();
        // Without the overlay permission this opens the permission screen; with it the service
        // starts and the saved state is loaded.
        RequestOverlayPermissionActivity.ensureOverlayPermission(app, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The state may have been loaded meanwhile, e.g. once the permission was granted.
        for (Control control : controls) {
            // Setting a view from code can call its listener, but the handler finds the value
            // equal to the option, or started() false, so no setter runs.
            control.show();
        }
        if (started()) {
            // Colour views are bound again on every resume because the panels, and so their colour
            // options, may have changed while the screen was away.
            app.bindColorViews((ViewGroup) findViewById(android.R.id.content));
        }
    }

    /**
     * The panels, and with them the colour options, exist once the state has been loaded; until
     * then no setter may run, and the controls only show the defaults.
     */
    private boolean started() {
        // -1 is what getClockStyle returns before the state is loaded. A loaded style comes from a
        // spinner position, which is 0 or more.
        return app.getClockStyle() != -1;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The application decides whether anything is dimmed; leaving the screen only gives it the
        // chance to dismiss the overlay.
        app.dismissIfDimmed();
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy, so the application stops referring to the activity before
        // it is torn down.
        app.clearSettingsActivity(this);
        super.onDestroy();
    }

    public void onBlockedAppsClicked(final View view) {
        // The callback runs after the list is edited. It removes the notifications that are now
        // blocked and then saves the state, so the saved list matches what is on screen.
        AppListAdapter.show(this, getString(R.string.blocked_apps), app.getBlockedPackages(), new Runnable() {
            @Override
            public void run() {
                app.removeBlockedNotifications();
                app.saveState();
            }
        });
    }

    public void onNotificationAccessClicked(final View view) {
        NotificationListener.requestListenerAccess(this);
    }

    public void onDeviceAdminClicked(final View view) {
        AdminHelper.requestAdmin(this, false);
    }

    private void bindControls() {
        // The reference is dropped, and controls keeps each instance alive. Every Toggle reads its
        // option through get() and writes it through set().
        new Toggle(R.id.service_enabled) {
            @Override boolean get() { return app.isOverlayEnabled(); }
            @Override void set(boolean value) { app.setServiceEnabled(value); }
        };
        // showOverlay shows the preview, or hides it when it shows.
        new Toggle(R.id.preview) {
            @Override boolean get() { return app.isOverlayShown(); }
            @Override void set(boolean value) { app.showOverlay(); }
        };
        new Toggle(R.id.show_time) {
            @Override boolean get() { return app.isShowSeconds(); }
            @Override void set(boolean value) { app.setShowSeconds(value); }
        };
        new Toggle(R.id.show_music) {
            @Override boolean get() { return app.isUse24Hour(); }
            @Override void set(boolean value) { app.setUse24Hour(value); }
        };
        new Toggle(R.id.show_date) {
            @Override boolean get() { return app.isShowDate(); }
            @Override void set(boolean value) { app.setShowDate(value); }
        };
        new Toggle(R.id.show_battery_info) {
            @Override boolean get() { return app.isShowBatteryInfo(); }
            @Override void set(boolean value) { app.setShowBatteryInfo(value); }
        };
        new Toggle(R.id.show_notif_icons) {
            @Override boolean get() { return app.isShowCounts(); }
            @Override void set(boolean value) { app.setShowCounts(value); }
        };
        new Toggle(R.id.show_notifications) {
            @Override boolean get() { return app.isShowNotifications(); }
            @Override void set(boolean value) { app.setShowNotifications(value); }
        };
        new Toggle(R.id.show_missed_calls) {
            @Override boolean get() { return app.isBurnInProtection(); }
            @Override void set(boolean value) { app.setBurnInProtection(value); }
        };
        new Toggle(R.id.show_when_locked) {
            @Override boolean get() { return app.isPocketMode(); }
            @Override void set(boolean value) { app.setPocketMode(value); }
        };
        new Toggle(R.id.wake_on_notification) {
            @Override boolean get() { return app.isWakeOnNotification(); }
            @Override void set(boolean value) { app.setWakeOnNotification(value); }
        };
        new Toggle(R.id.show_weather) {
            @Override boolean get() { return app.isDoubleTapToDismiss(); }
            @Override void set(boolean value) { app.setDoubleTapToDismiss(value); }
        };
        new Toggle(R.id.dismiss_on_unlock) {
            @Override boolean get() { return app.isDismissOnUnlock(); }
            @Override void set(boolean value) { app.setDismissOnUnlock(value); }
        };
        new Toggle(R.id.schedule_enabled) {
            @Override boolean get() { return app.isScheduleEnabled(); }
            @Override void set(boolean value) { app.setScheduleEnabled(value); }
        };

        // set runs only once started() holds, so the panels exist when the colour views are
        // rebound after the style changes.
        new Choice(R.id.date_style) {
            @Override int get() { return app.getClockStyle(); }
            @Override void set(int value) {
                app.setClockStyle(value);
                // The new face brings its own colour options.
                app.bindColorViews((ViewGroup) findViewById(android.R.id.content));
            }
        };
        new Choice(R.id.clock_position) {
            @Override int get() { return app.getTopRow(); }
            @Override void set(int value) { app.setTopRow(value); }
        };
        new Choice(R.id.date_position) {
            @Override int get() { return app.getMiddleRow(); }
            @Override void set(int value) { app.setMiddleRow(value); }
        };
        new Choice(R.id.notif_position) {
            @Override int get() { return app.getBottomRow(); }
            @Override void set(int value) { app.setBottomRow(value); }
        };
        new Choice(R.id.font_size) {
            @Override int get() { return app.getNotifGravity(); }
            @Override void set(int value) { app.setNotifGravity(value); }
        };

        // Each slider holds a float option between 0 and 1, moved in steps of 0.01.
        new Slider(R.id.brightness) {
            @Override float get() { return app.getBrightness(); }
            @Override void set(float value) { app.setBrightness(value); }
        };
        new Slider(R.id.clock_offset) {
            @Override float get() { return app.getDateRowHeight(); }
            @Override void set(float value) { app.setDateRowHeight(value); }
        };
        new Slider(R.id.clock_scale) {
            @Override float get() { return app.getDateWidth(); }
            @Override void set(float value) { app.setDateWidth(value); }
        };
        new Slider(R.id.date_opacity) {
            @Override float get() { return app.getClockRowHeight(); }
            @Override void set(float value) { app.setClockRowHeight(value); }
        };
        new Slider(R.id.clock_opacity) {
            @Override float get() { return app.getClockWidth(); }
            @Override void set(float value) { app.setClockWidth(value); }
        };
        new Slider(R.id.notif_offset) {
            @Override float get() { return app.getNotifRowHeight(); }
            @Override void set(float value) { app.setNotifRowHeight(value); }
        };
        new Slider(R.id.notif_opacity) {
            @Override float get() { return app.getNotifWidth(); }
            @Override void set(float value) { app.setNotifWidth(value); }
        };
        new Slider(R.id.notif_size) {
            @Override float get() { return app.getNotifAlpha(); }
            @Override void set(float value) { app.setNotifAlpha(value); }
        };

        // A time is stored as two options, so set writes the hour first and then the minute.
        new Time(R.id.schedule_start, R.string.schedule_start) {
            @Override int hour() { return app.getScheduleStartHour(); }
            @Override int minute() { return app.getScheduleStartMinute(); }
            @Override void set(int hour, int minute) {
                app.setScheduleStartHour(hour);
                app.setScheduleStartMinute(minute);
            }
        };
        new Time(R.id.schedule_end, R.string.schedule_end) {
            @Override int hour() { return app.getScheduleEndHour(); }
            @Override int minute() { return app.getScheduleEndMinute(); }
            @Override void set(int hour, int minute) {
                app.setScheduleEndHour(hour);
                app.setScheduleEndMinute(minute);
            }
        };
    }

    /**
     * A view bound to one option. Each handler compares with the option first, so showing the
     * value sets nothing.
     */
    private abstract class Control {
        Control() {
            // Registration happens in the base constructor, so a subclass instance is listed even
            // though the caller never keeps a reference to it.
            controls.add(this);
        }

        abstract void show();
    }

    private abstract class Toggle extends Control implements CompoundButton.OnCheckedChangeListener {
        private final CompoundButton button;

        Toggle(int id) {
            // The result type is inferred from the field, so an id that names a view which is not
            // a CompoundButton fails here with a ClassCastException.
            button = findViewById(id);
            button.setOnCheckedChangeListener(this);
        }

        abstract boolean get();

        abstract void set(boolean value);

        @Override
        void show() {
            // setChecked calls onCheckedChanged only when the checked state actually flips.
            button.setChecked(get());
        }

        @Override
        public void onCheckedChanged(CompoundButton view, boolean checked) {
            // Example: the option reads true and show() checks the box; the handler gets checked
            // true, finds it equal to get(), and calls nothing.
            if (started() && checked != get()) {
                set(checked);
            }
        }
    }

    /**
     * An option of 0 to 1, in hundredths.
     */
    private abstract class Slider extends Control implements SeekBar.OnSeekBarChangeListener {
        private final SeekBar bar;

        Slider(int id) {
            bar = findViewById(id);
            bar.setOnSeekBarChangeListener(this);
        }

        abstract float get();

        abstract void set(float value);

        @Override
        void show() {
            // A stored 0.456 gives 45.6, which rounds to progress 46.
            bar.setProgress(Math.round(get() * 100));
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Compared after the same rounding as show(), so showing 0.456 as 46 writes nothing
            // back. A user move to 47 sets the option to 0.47.
            if (started() && progress != Math.round(get() * 100)) {
                set(progress / 100f);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * An option whose value is the position of its entry.
     */
    private abstract class Choice extends Control implements AdapterView.OnItemSelectedListener {
        private final Spinner spinner;

        Choice(int id) {
            spinner = findViewById(id);
            spinner.setOnItemSelectedListener(this);
        }

        abstract int get();

        abstract void set(int value);

        @Override
        void show() {
            // The option's value is used directly as the entry position, so it must lie within the
            // spinner's entries.
            spinner.setSelection(get());
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // A Spinner also reports its first selection, position 0, once it is laid out. Before
            // the state loads, get() can be -1, which differs from 0, but started() is false, so
            // nothing is set.
            if (started() && position != get()) {
                set(position);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * A time of day, picked in a dialog.
     */
    private abstract class Time extends Control implements View.OnClickListener, TimePickerDialog.OnTimeSetListener {
        private final Button button;
        /**
         * A format string that takes the hour and then the minute as its two arguments.
         */
        private final int labelRes;

        Time(int id, int labelRes) {
            this.labelRes = labelRes;
            button = findViewById(id);
            button.setOnClickListener(this);
        }

        abstract int hour();

        abstract int minute();

        abstract void set(int hour, int minute);

        @Override
        void show() {
            button.setText(getString(labelRes, hour(), minute()));
        }

        @Override
        public void onClick(View view) {
            // The dialog opens at the stored time, in 24-hour view.
            new TimePickerDialog(SettingsActivity.this, this, hour(), minute(), true).show();
        }

        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            set(hour, minute);
            // The button has no listener for its text, so it is refreshed here at once instead of
            // on the next onResume.
            show();
        }
    }
}
