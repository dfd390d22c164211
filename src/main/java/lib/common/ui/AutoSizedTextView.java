/*
 * Draws one line of text at the largest whole-step size, not below 10, whose pixel bounds fit
 * strictly inside the view, placed by gravity within the clip. autoSizeText runs again when the
 * view size, the text or the sizing text changes. A view linked to an AutoSizedTextUniformSizeUtil
 * lets that group set a shared size instead. When textForSize is set, it is measured in place of
 * the drawn text, so differing values can share the size of one sample string. Measuring uses
 * measurePaint, a copy of textPaint, so the drawing paint's size changes only in setTextSize.
 */
package lib.common.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import lib.common.ResourceIds.Styleables;

public final class AutoSizedTextView extends View {

	/**
	 * Both measureText and setTextSize write this field, and onDraw reads it, so it holds the
	 * bounds from the last measurement.
	 */
	private final Rect textBounds = new Rect();
	private final Rect clipBounds = new Rect();
	private final Rect gravityBounds = new Rect();
	private final Paint textPaint = new Paint();
	private final Paint measurePaint = new Paint();
	private int backgroundColor;
	private int gravity = Gravity.CENTER;
	private AutoSizedTextUniformSizeUtil uniformSizeUtil = null;

	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		autoSizeText(true);
	}

	@Override
	protected void onDraw (Canvas canvas) {
		if (backgroundColor != 0) {
			// SRC mode replaces the clip's pixels, alpha included. A color of 0 skips the fill.
			canvas.drawColor(backgroundColor, PorterDuff.Mode.SRC);
		}
		if (text != null) {
			canvas.getClipBounds(clipBounds);
			Gravity.apply(gravity, textBounds.width(),
				textBounds.height(), clipBounds, gravityBounds);

			// Bounds are relative to the baseline origin that drawText takes, and top is negative.
			// For example, gravityBounds.top 20 with textBounds.top -30 puts the baseline at 50.
			final float l = gravityBounds.left - textBounds.left;
			final float t = gravityBounds.top - textBounds.top;
			canvas.drawText(text, 0, text.length(), l, t,
				textPaint);
		}
	}

	public AutoSizedTextView (Context context) {
		this(context, null);
	}

	public AutoSizedTextView (Context context, AttributeSet attrs) {
		super(context, attrs);

		if (attrs != null) {
			final TypedArray a = context.obtainStyledAttributes(
				attrs, Styleables.AutoSizedTextView);

			text = a.getString(Styleables.AutoSizedTextView_text);

			final boolean bold = a.getBoolean(
				Styleables.AutoSizedTextView_isBold, false);

			final boolean italic = a.getBoolean(
				Styleables.AutoSizedTextView_isItalic, false);

			if (bold && italic) {
				textPaint.setTypeface(Typeface.create(
					Typeface.DEFAULT, Typeface.BOLD_ITALIC));
			} else if (bold) {
				textPaint.setTypeface(Typeface.create(
					Typeface.DEFAULT, Typeface.BOLD));
			} else if (italic) {
				textPaint.setTypeface(Typeface.create(
					Typeface.DEFAULT, Typeface.ITALIC));
			}

			gravity = a.getInt(Styleables.AutoSizedTextView_android_gravity,
				Gravity.CENTER);

			a.recycle();
		}

		// These values are read from the theme, not from this view's attributes. Without them the
		// background defaults to white and the text to black.
		final int[] attributes = new int[] {
			android.R.attr.background,
			android.R.attr.textColor, };
		final TypedArray a = context.getTheme().obtainStyledAttributes(attributes);

		backgroundColor = a.getColor(0, Color.WHITE);
		textPaint.setColor(a.getColor(1, Color.BLACK));

		textPaint.setSubpixelText(true);
		textPaint.setAntiAlias(true);

		a.recycle();
	}

	@Override
	public void setBackgroundColor (int color) {
		this.backgroundColor = color;
	}

	private CharSequence text = null;

	public CharSequence getText () {
		return text;
	}

	public void setText (CharSequence text) {
		this.text = text;
		autoSizeText(true);
	}

	private CharSequence textForSize = null;

	public void setTextForSize (CharSequence textForSize) {
		this.textForSize = textForSize;
		autoSizeText(true);
	}

	public float getTextSize () {
		// Float.MAX_VALUE marks a view that cannot be sized, so the group minimum ignores it.
		if (text == null || text.length() == 0 || getWidth() == 0 || getHeight() == 0) {
			return Float.MAX_VALUE;
		}
		return textPaint.getTextSize();
	}

	void setTextSize (float size) {
		textPaint.setTextSize(size);

		// The bounds come from the sizing text, so a view using textForSize is placed by the
		// sample's extent.
		final CharSequence sized = textForSize != null ? textForSize : text;
		if (sized != null) {
			textPaint.getTextBounds(sized.toString(), 0, sized.toString().length(), textBounds);
		}
	}

	public void setTextColor (int color) {
		textPaint.setColor(color);
	}

	public void setFont (Typeface typeface) {
		textPaint.setTypeface(typeface);
	}

	public Rect getTextBounds () {
		return textBounds;
	}

	void setUniformSizeUtil (AutoSizedTextUniformSizeUtil uniformSizeUtil) {
		this.uniformSizeUtil = uniformSizeUtil;
	}

	void autoSizeText (boolean applyUniform) {
		final CharSequence sized = textForSize != null ? textForSize : text;
		if (sized == null) {
			return;
		}
		final String checked = sized.toString();
		if (checked.isEmpty() || getWidth() == 0 || getHeight() == 0) {
			return;
		}

		// Copies typeface, flags and size, so measurements match what textPaint will draw.
		measurePaint.set(textPaint);

		final int minSize = 10;
		measureText(checked, minSize);
		// This is a linear estimate. For example, bounds of 50x12 at size 10 in a 200x60 view give
		// 10 * min(4, 5) = 40.
		float size = minSize * Math.min(
			(float) getWidth() / textBounds.width(),
			(float) getHeight() / textBounds.height());

		// Bounds are whole pixels, so the estimate can fall short: step up while the next size fits.
		// Empty bounds (blank text) never grow, so they stop the climb.
		do {
			// Each pass measures the next size up. The loop ends at the first size that no longer
			// fits strictly inside the view.
			measureText(checked, ++size);
		} while (!textBounds.isEmpty() && textBounds.width() < getWidth()
			&& textBounds.height() < getHeight());
		// Back to the last size the climb reached before it overflowed.
		size--;

		// Step down from there until the text fits, stopping at the minimum size
		float next;
		while (true) {
			next = size - 1;
			measureText(checked, size);
			final float ws = (float) getWidth() / textBounds.width();
			final float hs = (float) getHeight() / textBounds.height();
			// Checked before the fit test, so the size never goes below the minimum.
			if (next < minSize) {
				next = minSize - 1;
				break;
			}
			// The text fits only when both ratios exceed 1. Zero-width bounds give an infinite
			// ratio and count as fitting.
			if (!(hs <= 1f) && !(ws <= 1f)) {
				break;
			}
			size = next;
		}

		// In a group this view's size is not set here. applyUniformSize calls autoSizeText(false)
		// on every member, this one included, and then sets the minimum.
		if (applyUniform && uniformSizeUtil != null) {
			uniformSizeUtil.applyUniformSize();
		} else {
			// When the loop ended on a fit, next + 1 is the last measured size. When it ended at
			// the floor, it is the minimum, 10.
			setTextSize(next + 1);
			invalidate();
		}

	}

	private void measureText (CharSequence text,
							  float size) {
		// Only measurePaint's size and textBounds change here. textPaint is left alone.
		measurePaint.setTextSize(size);
		if (text != null) {
			final String textStr = text.toString();
			final int length = text.length();
			measurePaint.getTextBounds(textStr, 0, length, textBounds);
		}
	}
}
