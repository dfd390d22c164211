package lib.common.ui.colorpicker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;

import lib.common.ResourceIds.Dimens;
import lib.common.ui.MeasuredView;

/**
 * Colour panel: a saturation and value square beside a hue bar. Touch picks a colour in either.
 */
public final class ColorPickerView extends MeasuredView {

	private static final int NONE = 0;
	private static final int PALETTE = 1;
	private static final int HUE = 2;

	/**
	 * Hue, saturation and value of the current colour.
	 */
	private final float[] hsv = { 0f, 0f, 0f };
	private final int[] hueColors = new int[7];
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint trackerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF paletteRect = new RectF();
	private final RectF hueRect = new RectF();
	private final RectF hueTracker = new RectF();
	private final float hueWidth;
	private final float trackerRadius;
	private final float spacing;
	private final float trackerOffset;
	private final int preferredHeight;
	private OnColorChangedListener listener = null;
	/**
	 * The part the current touch started in; a touch keeps to it until it ends.
	 */
	private int touchedPanel = NONE;

	public ColorPickerView (final Context context) {
		super(context);
		final Resources res = getResources();
		hueWidth = res.getDimension(Dimens.hue_panel_width);
		trackerRadius = res.getDimension(Dimens.palette_circle_tracker_radius);
		spacing = res.getDimension(Dimens.panel_spacing);
		trackerOffset = res.getDimension(Dimens.rectangle_tracker_offset);
		preferredHeight = res.getDimensionPixelSize(Dimens.preferred_height);

		// Red at the top, then through magenta, blue, cyan, green and yellow back to red.
		for (int i = 0; i < hueColors.length; i++) {
			hueColors[i] = Color.HSVToColor(new float[] { 360f - 60f * i, 1f, 1f });
		}
		trackerPaint.setStyle(Paint.Style.STROKE);
		trackerPaint.setStrokeWidth(trackerOffset);
		trackerPaint.setColor(Color.WHITE);
	}

	@Override
	protected void fillPreferredSize (final int[] dims) {
		// The width is what the parent offers.
		dims[1] = preferredHeight;
	}

	@Override
	protected void onSizeChanged (final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		hueRect.set(w - getPaddingRight() - hueWidth - trackerOffset, getPaddingTop() + trackerOffset,
			w - getPaddingRight() - trackerOffset, h - getPaddingBottom() - trackerOffset);
		paletteRect.set(getPaddingLeft() + trackerRadius, getPaddingTop() + trackerRadius,
			hueRect.left - spacing - trackerRadius, h - getPaddingBottom() - trackerRadius);
	}

	@Override
	protected void onDraw (final Canvas canvas) {
		// Saturation grows to the right over the pure hue, value falls towards the bottom.
		paint.setShader(new LinearGradient(paletteRect.left, 0f, paletteRect.right, 0f, Color.WHITE,
			Color.HSVToColor(new float[] { hsv[0], 1f, 1f }), Shader.TileMode.CLAMP));
		canvas.drawRect(paletteRect, paint);
		paint.setShader(new LinearGradient(0f, paletteRect.top, 0f, paletteRect.bottom, Color.TRANSPARENT,
			Color.BLACK, Shader.TileMode.CLAMP));
		canvas.drawRect(paletteRect, paint);

		paint.setShader(new LinearGradient(0f, hueRect.top, 0f, hueRect.bottom, hueColors, null,
			Shader.TileMode.CLAMP));
		canvas.drawRect(hueRect, paint);
		paint.setShader(null);

		canvas.drawCircle(paletteRect.left + hsv[1] * paletteRect.width(),
			paletteRect.top + (1f - hsv[2]) * paletteRect.height(), trackerRadius, trackerPaint);
		final float hueY = hueRect.top + (1f - hsv[0] / 360f) * hueRect.height();
		hueTracker.set(hueRect.left - trackerOffset, hueY - trackerOffset, hueRect.right + trackerOffset,
			hueY + trackerOffset);
		canvas.drawRect(hueTracker, trackerPaint);
	}

	@Override
	public boolean onTouchEvent (final MotionEvent event) {
		final float x = event.getX();
		final float y = event.getY();
		final int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			touchedPanel = hueRect.contains(x, y) ? HUE : paletteRect.contains(x, y) ? PALETTE : NONE;
		}

		if (touchedPanel == HUE) {
			hsv[0] = 360f * (1f - fraction(y, hueRect.top, hueRect.height()));
		} else if (touchedPanel == PALETTE) {
			hsv[1] = fraction(x, paletteRect.left, paletteRect.width());
			hsv[2] = 1f - fraction(y, paletteRect.top, paletteRect.height());
		} else {
			return false;
		}

		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			touchedPanel = NONE;
		}
		changed(true);
		return true;
	}

	/**
	 * Reports the colour with manual false.
	 */
	public void setColor (final int color) {
		Color.colorToHSV(color, hsv);
		changed(false);
	}

	public void setOnColorChangedListener (final OnColorChangedListener listener) {
		this.listener = listener;
	}

	private void changed (final boolean manual) {
		invalidate();
		if (listener != null) {
			listener.onColorChanged(Color.HSVToColor(hsv), manual);
		}
	}

	/**
	 * Where value lies along a span, kept within 0..1.
	 */
	private static float fraction (final float value, final float start, final float length) {
		return Math.max(0f, Math.min(1f, (value - start) / length));
	}

	public interface OnColorChangedListener {

		/**
		 * manual is true when the colour was picked by touch, false when set through setColor.
		 */
		void onColorChanged (int color, boolean manual);
	}
}
