/*
 * Draws an analog clock: a custom view renders an SVG face and SVG hour, minute and optional
 * second hands, turned to match the current time each time the view redraws. attachTo creates that
 * view, so it must run before refresh or setRefreshFast, which otherwise dereference a null view.
 * refresh only invalidates the view, and onDraw reads the time itself. Fast refresh switches the
 * second hand on. The other Panel setters have no effect, and the face offers no color options.
 */
package com.torlavia.always_on_display.ui.clockface;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.torlavia.always_on_display.R;
import com.torlavia.always_on_display.ui.aod.ColorOption;
import com.torlavia.always_on_display.ui.aod.Panel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

import lib.common.ui.MeasuredView;
import lib.svg.SvgRenderer;

public final class AnalogClockFace implements Panel {

	/**
	 * Nothing is ever added, so getColorOptions always returns an empty list.
	 */
	private final Collection<ColorOption> settings = new ArrayList<>(0);

	private AnalogClockView clockView = null;

	@Override
	public void attachTo(ViewGroup parent) {
		Context context = parent.getContext();

		clockView = new AnalogClockView(context);
		parent.addView(clockView);
	}

	@Override
	public void refresh() {
		// The view reads the clock in onDraw, so invalidating is enough to move the hands to the
		// current time.
		clockView.invalidate();
	}

	@Override
	public void reset() {}

	@Override
	public void setUse24Hour(boolean use24Hour) {}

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
		// The second hand is shown only while fast refresh is on.
		clockView.setShowSeconds(refreshFast);
	}

	@Override
	public Collection<ColorOption> getColorOptions() {
		return settings;
	}

	private static final class AnalogClockView extends MeasuredView
	{
		private final SvgRenderer face;
		private final SvgRenderer hourHand;
		private final SvgRenderer minuteHand;
		private final SvgRenderer secondHand;

		/**
		 * Hand width, height and x position are fractions of the face size, scaled in onDraw. The
		 * x position is the point in the hand image, measured from its left edge, that is placed
		 * on the face's centre and so becomes the pivot.
		 */
		private final float hourWidth;
		private final float hourHeight;
		private final float hourX;

		private final float minuteWidth;
		private final float minuteHeight;
		private final float minuteX;

		private final float secondWidth;
		private final float secondHeight;
		private final float secondX;

		private final Rect clipBounds = new Rect();

		private boolean  showSeconds = true;

		AnalogClockView(Context context)
		{
			super(context);
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			face = new SvgRenderer(context, R.raw.sk_gs2_green_circle);
			hourHand = new SvgRenderer(context, R.raw.sk_gs2_h_arrow);
			minuteHand = new SvgRenderer(context, R.raw.sk_gs2_m_arrow);
			secondHand = new SvgRenderer(context, R.raw.sk_gs2_s_arrow);

			// With base and parent base both 1, getFraction returns the resource's fraction
			// unscaled; for example, 25% gives 0.25.
			hourWidth = getResources().getFraction(R.fraction.sk_gs2_h_arrow_width, 1, 1);
			hourHeight = getResources().getFraction(R.fraction.sk_gs2_h_arrow_height, 1, 1);
			hourX = getResources().getFraction(R.fraction.sk_gs2_h_arrow_x_pos, 1, 1);
			minuteWidth  = getResources().getFraction(R.fraction.sk_gs2_m_arrow_width, 1, 1);
			minuteHeight = getResources().getFraction(R.fraction.sk_gs2_m_arrow_height, 1, 1);
			minuteX = getResources().getFraction(R.fraction.sk_gs2_m_arrow_x_pos, 1, 1);
			secondWidth  = getResources().getFraction(R.fraction.sk_gs2_s_arrow_width, 1, 1);
			secondHeight = getResources().getFraction(R.fraction.sk_gs2_s_arrow_height, 1, 1);
			secondX = getResources().getFraction(R.fraction.sk_gs2_s_arrow_x_pos, 1, 1);
		}

		@Override
		protected void fillPreferredSize(int[] dims)
		{
			// A preferred size of 0 by 0 leaves the face's size to whatever bounds the parent
			// gives the view.
			dims[0] = 0;
			dims[1] = 0;
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);

			// The face is a square 82% of the shorter clip side, centred. For a 1000x600 clip:
			// size = 492, x = 254, y = 54.
			canvas.getClipBounds(clipBounds);
			float size = Math.min(clipBounds.width(), clipBounds.height()) * 0.82f;
			int x = (int)((clipBounds.width() - size) * 0.5f);
			int y = (int)((clipBounds.height() - size) * 0.5f);
			canvas.translate(x,  y);
			// HOUR_OF_DAY % 12 maps both midnight and noon to 0 and maps 13 to 23 onto 1 to 11.
			float h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) % 12;
			float m = Calendar.getInstance().get(Calendar.MINUTE);
			float s = Calendar.getInstance().get(Calendar.SECOND);
			// canvas.rotate accumulates, so each hand's angle has the angles already applied
			// subtracted from it. At 3:30:00 the hour angle is -90 + (3.5/12)*360 = 15. The minute
			// angle is 90 absolute, so 90 - 15 = 75 relative. The second angle is -90 absolute, so
			// -90 - 75 - 15 = -180 relative.
			float hourHandRot = (-90f) + ((h + (m / 60f)) / 12f) * 360f;
			float minuteHandRot = (-90f) + ((m + (s / 60f)) / 60f) * 360f - hourHandRot;
			float secondsHandRot = (-90f) + (s / 60f) * 360f - minuteHandRot - hourHandRot;

			// Sizes are set on every draw because they depend on the current clip bounds.
			face.setDimensions((int)size, (int)size, 0);
			hourHand.setDimensions((int)(hourWidth * size), (int)(hourHeight * size), 0);
			minuteHand.setDimensions((int)(minuteWidth * size), (int)(minuteHeight * size), 0);
			secondHand.setDimensions((int)(secondWidth * size), (int)(secondHeight * size), 0);
			face.draw(canvas, 0f, 0f);
			// Rotation is about the face centre in the translated coordinates. Each hand is drawn
			// vertically centred on that point, with its pivot at the centre.
			canvas.rotate(hourHandRot, 0.5f * size, 0.5f * size);
			hourHand.draw(canvas, (0.5f - hourX) * size, (0.5f * size) * (1f - hourHeight));
			canvas.rotate(minuteHandRot, 0.5f * size, 0.5f * size);
			minuteHand.draw(canvas, (0.5f - minuteX) * size, (0.5f * size) * (1f - minuteHeight));
			// When seconds are off, no rotation is applied and the second hand is not drawn.
			if (showSeconds) {
				canvas.rotate(secondsHandRot, 0.5f * size, 0.5f * size);
				secondHand.draw(canvas, (0.5f - secondX) * size, (0.5f * size) * (1f - secondHeight));
			}
		}

		void setShowSeconds(boolean showSeconds)
		{
			this.showSeconds = showSeconds;
			// Redraws at once so the second hand appears or disappears without waiting for the
			// next refresh.
			invalidate();
		}
	}
}
