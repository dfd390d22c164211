/*
 * Fills one rectangle whose edges are fractions of the canvas clip bounds, by default the whole
 * clip from 0 to 1, in the paint's colour. An optional runnable runs at the start of each draw,
 * before the clip is read. That lets a caller update edges or colour just in time for the frame.
 * None of the setters invalidate, so a caller must request the redraw.
 */
package lib.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public final class RectView extends View {

	private final Paint paint = new Paint();
	private float rectLeft = 0f;
	private float rectTop = 0f;
	private float rectRight = 1f;
	private float rectBottom = 1f;
	private final Rect clipRect = new Rect();
	private Runnable drawListener = null;

	public RectView (Context context) {
		super(context);
	}

	@Override
	public void onDraw (Canvas canvas) {
		if (drawListener != null) {
			drawListener.run();
		}

		canvas.getClipBounds(clipRect);

		// For example, a clip with left 10 and width 200, with rectLeft 0.25, puts the left edge
		// at 60.
		final float left = clipRect.left + rectLeft * clipRect.width();
		final float top = clipRect.top + rectTop * clipRect.height();
		final float right = clipRect.left + rectRight * clipRect.width();
		final float bottom = clipRect.top + rectBottom * clipRect.height();

		canvas.drawRect(left, top, right, bottom, paint);
	}

	public void setDrawListener (Runnable listener) {
		drawListener = listener;
	}

	/**
	 * These are fractions, not percents: with a 200-pixel clip, 0.25 gives an edge 50 pixels
	 * in from the clip's start.
	 */
	public void setRectLeft (float percentage) {
		rectLeft = percentage;
	}

	public void setRectTop (float percentage) {
		rectTop = percentage;
	}

	public void setRectRight (float percentage) {
		rectRight = percentage;
	}

	public void setRectBottom (float percentage) {
		rectBottom = percentage;
	}

	public void setRectColor (int color) {
		paint.setColor(color);
	}

}
