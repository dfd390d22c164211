/*
 * Shows the time as text in the view whose id is text, in a layout inflated into the parent. The
 * date format and the text-sizing sample are rebuilt whenever the 24-hour or fast-refresh flag
 * changes, and seconds appear only under fast refresh. The single color option recolors that text.
 * Every Panel setter other than these two has no effect.
 */
package com.torlavia.always_on_display.ui.clockface;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.torlavia.always_on_display.R;
import com.torlavia.always_on_display.ui.aod.ColorOption;
import com.torlavia.always_on_display.ui.aod.Panel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import lib.common.ui.AutoSizedTextView;

/**
 * Text clock panel. attachTo must run first, since refresh, setUse24Hour and the color option all use
 * the view and the format it sets up.
 */
public final class TextClockFace implements Panel {

	private final List<ColorOption> settings =
		new ArrayList<ColorOption>(1);
	{
		// The runnable reads the color stored in this same option and applies it to the text view.
		settings.add(new ColorOption(R.string.clock_text_color, Color.LTGRAY, new Runnable() {
			@Override public void run() {
				textView.setTextColor(settings.get(0).getColor());
			}
		}));
	}

	private AutoSizedTextView textView = null;

	private DateFormat format = null;

	private boolean showSeconds = true;
	private boolean use24Hour = true;

	@Override
	public void attachTo(ViewGroup parent) {
		// inflate returns parent itself here, so findViewById searches everything under parent.
		ViewGroup view = (ViewGroup) ((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.sk_calendar,
                parent);
		textView = view.findViewById(R.id.text);
		textView.setTextColor(Color.LTGRAY);
		textView.setBackgroundColor(Color.BLACK);
		// Builds the initial format with seconds shown, so refresh has a non-null format to use.
		setRefreshFast(true);
	}

	@Override
	public void refresh() {
		Date date = Calendar.getInstance().getTime();
		// Uses the default locale, since the SimpleDateFormat is built without one.
		String text = format.format(date);
		textView.setText(text);
	}

	@Override
	public void reset() {}

	@Override
	public void setUse24Hour(boolean use24Hour) {
		this.use24Hour = use24Hour;
		updateFormat();
	}

	@Override
	public void setShowDate(boolean showDate) {}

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
	public void setRefreshFast(boolean refreshFast) {
		// Fast refresh turns seconds on. With seconds off in 24-hour mode, the pattern is "HH:mm",
		// so 9:05 shows as "09:05".
		showSeconds = refreshFast;
		updateFormat();
	}

	@Override
	public Collection<ColorOption> getColorOptions() {
		return settings;
	}

	private void updateFormat() {
		if (use24Hour) {
			format = new SimpleDateFormat(showSeconds ? "HH:mm:ss" : "HH:mm");
			// The sample string handed to setTextForSize has the same shape as the format's
			// output.
			textView.setTextForSize(showSeconds ? "88:88:88" : "88:88");
		} else {
			// In an English locale, 21:05:07 is shown as "09:05:07 PM".
			format = new SimpleDateFormat(showSeconds ? "hh:mm:ss a" : "hh:mm a");
			textView.setTextForSize(showSeconds ? "88:88:88 AM" : "88:88 AM");
		}
	}
}
