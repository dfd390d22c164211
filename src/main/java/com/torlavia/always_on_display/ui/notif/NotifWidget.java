package com.torlavia.always_on_display.ui.notif;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.ViewGroup;

import com.torlavia.always_on_display.AodApplication;
import com.torlavia.always_on_display.R;
import com.torlavia.always_on_display.ui.aod.ColorOption;
import com.torlavia.always_on_display.ui.aod.Panel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lib.common.ui.AutoSizedTextView;

/**
 * Status row: the battery level in percent, shown while setShowBattery(true), and the counts of
 * new missed calls and of clearable notifications, both shown while setShowCounts(true). attachTo
 * must run before any other call.
 */
public final class NotifWidget implements Panel {

	private final List<ColorOption> settings = new ArrayList<>(2);
	{
		settings.add(new ColorOption(R.string.status_text_color, Color.LTGRAY, new Runnable() {
			@Override public void run() {
				textView.setTextColor(settings.get(0).getColor());
				textView.invalidate();
			}
		}));
		// The notifications' background. Nothing else calls setNotifBackground, and as an option
		// here the colour is saved and restored with the panels' colours.
		settings.add(new ColorOption(R.string.notif_background_color, Color.DKGRAY, new Runnable() {
			@Override public void run() {
				((AodApplication) textView.getContext().getApplicationContext()).setNotifBackground(settings.get(1).getColor());
			}
		}));
	}

	private AutoSizedTextView textView = null;
	private int batteryLevel = 0;
	private int missedCalls = 0;
	private int notifications = 0;
	// Both start as AodApplication's showBatteryInfo and showCounts do.
	private boolean showBattery = true;
	private boolean showCounts = true;

	@Override
	public void attachTo(ViewGroup parent) {
		Context context = parent.getContext();
		textView = new AutoSizedTextView(context);
		textView.setTextColor(Color.LTGRAY);
		textView.setBackgroundColor(Color.BLACK);
		parent.addView(textView);
		update();
	}

	/**
	 * Each status setter updates the text itself.
	 */
	@Override
	public void refresh() {}

	@Override
	public void reset() {}

	@Override
	public void setUse24Hour(boolean use24Hour) {}

	@Override
	public void setShowDate(boolean showDate) {}

	@Override
	public void setShowCounts(boolean showCounts) {
		this.showCounts = showCounts;
		update();
	}

	@Override
	public void setShowBattery(boolean showBattery) {
		this.showBattery = showBattery;
		update();
	}

	@Override
	public void setNotificationCount(int notificationCount) {
		notifications = notificationCount;
		update();
	}

	@Override
	public void setMissedCalls(int missedCalls) {
		this.missedCalls = missedCalls;
		update();
	}

	@Override
	public void setBatteryLevel(int batteryLevel) {
		this.batteryLevel = batteryLevel;
		update();
	}

	@Override
	public void setRefreshFast(boolean refreshFast) {}

	@Override
	public Collection<ColorOption> getColorOptions() {
		return settings;
	}

	private void update() {
		Resources res = textView.getResources();
		StringBuilder text = new StringBuilder();
		if (showBattery) {
			text.append(res.getString(R.string.status_battery, batteryLevel));
		}
		if (showCounts) {
			if (text.length() > 0) {
				text.append("   ");
			}
			text.append(res.getString(R.string.status_calls, missedCalls)).append("   ")
				.append(res.getString(R.string.status_notifs, notifications));
		}
		textView.setText(text.toString());
	}
}
