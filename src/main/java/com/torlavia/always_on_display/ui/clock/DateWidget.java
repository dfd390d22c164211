/*
 * A Panel that draws a single text row with the current date. attachTo creates the view and adds
 * it to the parent, and each refresh formats the current time into it. Its only colour option is
 * the text colour, and it takes no part in the status, count or clock settings.
 */
package com.torlavia.always_on_display.ui.clock;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.torlavia.always_on_display.R;
import com.torlavia.always_on_display.ui.aod.ColorOption;
import com.torlavia.always_on_display.ui.aod.Panel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import lib.common.ui.AutoSizedTextView;

/**
 * Date row: today's weekday, day and month in the default locale, updated on each refresh. It
 * builds its AutoSizedTextView in code, so attachTo must run before any other call.
 */
public final class DateWidget implements Panel {

	/**
	 * A single entry: the date text colour, reported through getColorOptions.
	 */
	private final List<ColorOption> settings = new ArrayList<>(1);
	{
		// The Runnable reads this option's own colour, index 0, and applies it to the view. It
		// needs textView, so it must not run before attachTo.
		settings.add(new ColorOption(R.string.date_text_color, Color.LTGRAY, new Runnable() {
			@Override public void run() {
				textView.setTextColor(settings.get(0).getColor());
			}
		}));
	}

	/**
	 * No locale is given, so the default locale is used: the full weekday name, the day without
	 * padding and the full month name.
	 */
	private final DateFormat format = new SimpleDateFormat("EEEE, d MMMM");
	private AutoSizedTextView textView = null;

	@Override
	public void attachTo(ViewGroup parent) {
		Context context = parent.getContext();
		textView = new AutoSizedTextView(context);
		textView.setTextColor(Color.LTGRAY);
		textView.setBackgroundColor(Color.BLACK);
		parent.addView(textView);
	}

	@Override
	public void refresh() {
		// Calendar.getInstance gives the current time in the default time zone. The text changes
		// only when refresh is called.
		textView.setText(format.format(Calendar.getInstance().getTime()));
	}

	/**
	 * The row keeps no state apart from its view, so there is nothing to reset.
	 */
	@Override
	public void reset() {}

	@Override
	public void setUse24Hour(boolean use24Hour) {}

	/**
	 * Hidden keeps the row's place, so the rows below do not move.
	 */
	@Override
	public void setShowDate(boolean showDate) {
		textView.setVisibility(showDate ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void setShowCounts(boolean showCounts) {}

	@Override
	public void setShowBattery(boolean showBattery) {}

	@Override
	public void setNotificationCount(int notificationCount) {}

	@Override
	public void setMissedCalls(int missedCalls) {}

	@Override
	public void setBatteryLevel(int batteryLevel) {}

	@Override
	public void setRefreshFast(boolean refreshFast) {}

	@Override
	public Collection<ColorOption> getColorOptions() {
		// The live list is returned, so the caller sees the same ColorOption that the Runnable
		// reads.
		return settings;
	}
}
