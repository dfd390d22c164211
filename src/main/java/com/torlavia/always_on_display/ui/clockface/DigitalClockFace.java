/*
 * Shows a digital clock with hours, minutes, weekday and date, in text views from an inflated
 * layout. refresh rebuilds every string from a fresh Calendar, zero-pads hours and minutes, and
 * follows the stored 24-hour flag. A layout listener keeps shrinking the container's layout weight
 * while the hour text fills less than 90% of its view's height; reset puts the weight back to 1.
 * attachTo must run first, because refresh and reset use the views it looks up. The other setters
 * do nothing.
 */
package com.torlavia.always_on_display.ui.clockface;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torlavia.always_on_display.R;
import com.torlavia.always_on_display.ui.aod.ColorOption;
import com.torlavia.always_on_display.ui.aod.Panel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Locale;

import lib.common.ui.AutoSizedTextView;

public final class DigitalClockFace implements Panel {

	/**
	 * Nothing is ever added, so this face exposes no color options.
	 */
	private final Collection<ColorOption> settings = new ArrayList<>(1);

	private LinearLayout container = null;
	private AutoSizedTextView hoursView = null;
    private AutoSizedTextView minutesView = null;
	private AutoSizedTextView dayView = null;
	private AutoSizedTextView dateView = null;

	private boolean use24Hour = true;

	@Override
	public void attachTo(ViewGroup parent) {
		Context context = parent.getContext();
		// Inflating with a root attaches the layout to parent and returns parent, so the lookups
		// below search the whole parent.
		ViewGroup view = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.sk_s7,
				parent);

		container = view.findViewById(R.id.container);
		hoursView = view.findViewById(R.id.hours);
        minutesView = view.findViewById(R.id.mins);
		dayView = view.findViewById(R.id.day);
		dateView = view.findViewById(R.id.date);

		hoursView.setTextColor(Color.LTGRAY);
		hoursView.setBackgroundColor(Color.BLACK);
		minutesView.setTextColor(context.getResources().getColor(R.color.sk_gs2_circle_color));
		minutesView.setBackgroundColor(Color.BLACK);
		dayView.setTextColor(Color.LTGRAY);
		dayView.setBackgroundColor(Color.BLACK);
		dateView.setTextColor(Color.LTGRAY);
		dateView.setBackgroundColor(Color.BLACK);

		// Runs on each layout pass of the parent. post defers the check until that layout is done,
		// so the text bounds and view height reflect the new sizes.
		parent.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// change is the ratio of the text's bounding height to the view's height. If the
				// text is 72 px tall in a 100 px view, the weight is multiplied by 0.72. That
				// relayout fires the listener again, and shrinking repeats until the ratio reaches
				// 0.9. A ratio of 0, as for an unmeasured view, is skipped.
				hoursView.post(new Runnable() {
					@Override
					public void run() {
						//noinspection ConstantConditions
						float change = ((float) hoursView.getTextBounds().height()) / hoursView.getHeight();
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) container.getLayoutParams();
						if (change < 0.9f && change != 0f && params.weight != change) {
							params.weight *= change;
							container.setLayoutParams(params);
						}
					}
				});
			}
		});
	}

	@Override
	public void refresh() {
		Calendar calendar = Calendar.getInstance();

        // HOUR runs from 0 to 11, so in 12-hour mode 0 is shown as 12.
        int hour = calendar.get(use24Hour ? Calendar.HOUR_OF_DAY : Calendar.HOUR);
        // a 12-hour clock shows 12 instead of 0
        if (!use24Hour && hour == 0) {
            hour = 12;
        }
        String hours = String.valueOf(hour);
        // Pads to two digits: 7 becomes "07". Minutes are padded the same way.
        if (hours.length() == 1) {
            hours = "0" + hours;
        }
        String mins = String.valueOf(calendar.get(Calendar.MINUTE));
        if (mins.length() == 1) {
            mins = "0" + mins;
        }
		// Short weekday name in the default locale; the comma is added when it is displayed.
		String day = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        hoursView.setText(hours);
        minutesView.setText(mins);
		// Day of month followed by the short month name in the default locale.
		String date = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
		date = date + " " + calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
		dayView.setText(day + ",");
		dateView.setText(date);

	}

	@Override
	public void reset() {
		// Undoes the shrinking done by the layout listener.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) container.getLayoutParams();
		params.weight = 1f;
		container.setLayoutParams(params);
	}

	@Override
	public void setUse24Hour(boolean use24Hour) {
		// Only stored; the new mode shows at the next refresh.
		this.use24Hour = use24Hour;
	}

	@Override
	public void setShowDate(boolean showDate) {
	}

	@Override
	public void setShowCounts(boolean showCounts) {
	}

	@Override
	public void setShowBattery(boolean showBattery) {
	}

	@Override
	public void setNotificationCount(int notificationCount) {
	}

	@Override
	public void setMissedCalls(int missedCalls) {
	}

	@Override
	public void setBatteryLevel(int batteryLevel) {
	}

	@Override
	public void setRefreshFast(boolean refreshFast) {
	}

	@Override
	public Collection<ColorOption> getColorOptions() {
		return settings;
	}
}
