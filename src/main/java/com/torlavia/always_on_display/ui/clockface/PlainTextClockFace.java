/*
 * Shows the time as a single line of auto-sized text, formatted with a SimpleDateFormat chosen
 * from the 24-hour and show-seconds flags. Whenever either flag changes, the format and the sizing
 * sample text are rebuilt. One color option recolors the text. attachTo must run before refresh,
 * setUse24Hour or the color option, since each of these uses the text view, and attachTo is also
 * what builds the first format.
 */
package com.torlavia.always_on_display.ui.clockface;

import android.content.Context;
import android.graphics.Color;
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

public final class PlainTextClockFace implements Panel {

	private final List<ColorOption> settings = new ArrayList<>(1);
	{
		// The option's runnable reads its own stored color back and applies it to the text view.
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
		Context context = parent.getContext();
		textView = new AutoSizedTextView(context);
		textView.setTextColor(Color.LTGRAY);
		textView.setBackgroundColor(Color.BLACK);
		parent.addView(textView);
		// Builds the first format with seconds shown, so refresh never sees a null format.
		setRefreshFast(true);
	}

	@Override
	public void refresh() {
		Date date = Calendar.getInstance().getTime();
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
		// Fast refresh is the only thing that turns the seconds field on.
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
			// Gives the text view a fixed sample shaped like the format's output to size the text
			// against.
			textView.setTextForSize(showSeconds ? "88:88:88" : "88:88");
		} else {
			// hh gives 01 to 12, and "a" adds the locale's AM/PM marker, so 21:05 becomes "09:05
			// PM" in an English locale.
			format = new SimpleDateFormat(showSeconds ? "hh:mm:ss a" : "hh:mm a");
			textView.setTextForSize(showSeconds ? "88:88:88 AM" : "88:88 AM");
		}
	}
}
