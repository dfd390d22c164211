/*
 * A button-like view that fills its clip, inset by a border width, with one colour, outlines it
 * with a shifted version of that colour, and centres gray text whose brightness runs opposite to
 * the fill's luminance. Touch down swaps fill and outline through pressedState, which indexes
 * colors; up or cancel swaps them back. Both the text size and the border width come from the
 * default EditText text size. fillPreferredSize therefore reports a size in proportion to the text
 * and the border.
 */
package lib.common.ui.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import lib.common.ResourceIds.Styleables;
import lib.common.ui.MeasuredView;

public final class ColorButton extends MeasuredView {

	/**
	 * Index 0 is the normal fill and index 1 the shifted colour. pressedState picks the fill, and
	 * 1 - pressedState picks the outline.
	 */
	private final int[] colors = { 0, 0, };
	private final Rect bounds = new Rect();
	private final Paint paint = new Paint();
	private int borderWidth = 0;
	private int textColor = 0;
	private String text = null;
	private int pressedState = 0;
	private final float textSize;
	private boolean hidden = false;

	@Override
	public boolean onTouchEvent (final MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			pressedState = 1;
			invalidate();
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
			pressedState = 0;
			invalidate();
		}
		// Click handling is left to super. Press state is only a visual toggle.
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw (final Canvas canvas) {
		if (hidden) {
			return;
		}

		canvas.getClipBounds(bounds);
		bounds.top += borderWidth;
		bounds.left += borderWidth;
		bounds.bottom -= borderWidth;
		bounds.right -= borderWidth;

		paint.setColor(colors[pressedState]);
		canvas.drawRect(bounds, paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(colors[1 - pressedState]);
		canvas.drawRect(bounds, paint);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(textColor);
		if (text != null && !text.isEmpty()) {
			final int l = bounds.left;
			final int t = bounds.top;
			final int cw = bounds.width();
			final int ch = bounds.height();

			// bounds is overwritten here with the baseline-relative text bounds, which is why the
			// box's values were saved first.
			paint.getTextBounds(text, 0, text.length(), bounds);

			// For example, a box width of 100, text width 40 and bounds.left 2 give x = l - 2 +
			// 30.
			canvas.drawText(text, l - bounds.left + (cw - bounds.width()) / 2f,
				t - bounds.top + (ch - bounds.height()) / 2f, paint);
		}
	}

	@Override
	protected void fillPreferredSize (final int[] output) {
		int w = 0;
		int h = 0;
		if (text != null && !text.isEmpty()) {
			paint.getTextBounds(text, 0, text.length(), bounds);
			w = bounds.width();
			h = bounds.height();
		}

		// For example, 40x12 text with a border of 5 gives 40 + 80 = 120 wide and (int) 21.6 + 20
		// = 41 high.
		output[0] = w + 16 * borderWidth;
		output[1] = (int) (h * 1.8f) + 4 * borderWidth;
	}

	public ColorButton (final Context context) {
		this(context, null);
	}

	public ColorButton (final Context context,
						AttributeSet attrs) {
		super(context, attrs);

		int backgroundColor = Color.BLACK;
		String text = null;
		float borderSize = 1f;

		if (attrs != null) {
			final TypedArray a = context.obtainStyledAttributes(attrs,
				Styleables.ColorButton);

			// Without attrs the fill stays black. With attrs but no colour attribute, it becomes
			// white.
			backgroundColor = a.getColor(Styleables.ColorButton_backgroundColor, Color.WHITE);
			text = a.getString(Styleables.ColorButton_text);
			borderSize = a.getFloat(Styleables.ColorButton_borderSize, 1f);
			a.recycle();
		}

		setColor(backgroundColor);
		setText(text);

		final Context textContext = getContext();
		final EditText editText = new EditText(textContext);
		// This must be set before setBorderSize, whose width scales with textSize.
		textSize = editText.getTextSize();
		paint.setTextSize(textSize);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		setBorderSize(borderSize);
	}

	public void setBorderSize (final float borderSize) {
		// For example, textSize 40 and borderSize 1 give (int) 8 + 1 = 9. The + 1 keeps the width
		// at least 1.
		borderWidth = (int) (0.2f * textSize * borderSize) + 1;
		paint.setStrokeWidth(0.6f * borderWidth);
		invalidate();
	}

	public int getColor () {
		return colors[0];
	}

	public void setColor (final int color) {
		// Alpha is forced opaque, so getColor always returns an opaque colour.
		colors[0] = 0xff000000 | color;

		final int r = Color.red(color);
		final int g = Color.green(color);
		final int b = Color.blue(color);
		// Gray text color inverse to the background luminance
		textColor = Math.min(254, Math.max(0, 254 - (int) (0.2126f * r + 0.7152f * g + 0.0722f * b)));
		textColor = Color.rgb(textColor, textColor, textColor);

		final int r1 = shiftChannel(r);
		final int g1 = shiftChannel(g);
		final int b1 = shiftChannel(b);

		colors[1] = Color.rgb(r1, g1, b1);
		invalidate();
	}

	public void setText (final String text) {
		this.text = text;
		invalidate();
	}

	public void setText (final int resid) {
		setText(getContext().getResources().getText(resid));
	}

	public String getText () {
		return text;
	}

	private void setText (final CharSequence text) {
		setText(text.toString());
	}

	public void setIsDraw (final boolean isDraw) {
		// This only changes what the next onDraw does. It does not invalidate.
		hidden = !isDraw;
	}

	private static int shiftChannel (final int value) {
		// For example, 230 becomes 198 and 100 becomes 132, so the result stays within 0..255.
		return value < 222 ? value + 32 : value - 32;
	}

}
