/*
 * Image button that draws an SVG over the ImageView content once a non-empty SvgRenderer is set,
 * with a press effect when clickable. With no renderer or an empty one, measuring, touch handling
 * and drawing fall back to ImageView. Otherwise onMeasure picks a size, and draw fits the button
 * into the clip bounds, lets PressFeedback draw its effect, then draws the SVG in the button
 * rectangle. onTouchEvent passes events to that same PressFeedback.
 */
package lib.svg.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import lib.common.BitmapCache;
import lib.common.PressFeedback;
import lib.svg.ResourceIds;
import lib.svg.SvgRenderer;

public class SvgButton extends ImageView {
	private final PressFeedback touchEffect;
	/**
	 * Reused on every draw to avoid allocating; it is filled with the clip bounds and then
	 * overwritten with the button rectangle.
	 */
	private final Rect bounds = new Rect();
	private SvgRenderer svgImage = null;

	public SvgButton(Context context) {
		this(context, null);
	}

	public SvgButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		setBackgroundColor(Color.TRANSPARENT);

		if (attrs != null) {
			TypedArray a  = context.obtainStyledAttributes(attrs, ResourceIds.Styleables.SvgButton);

			if (!isInEditMode()) {
				// A missing image attribute yields -1, which creates an empty renderer and keeps
				// the ImageView behaviour.
				setSvg(a.getResourceId(ResourceIds.Styleables.SvgButton_image, -1));
			} else if (getDrawable() == null) {
				//This is displayed when in edit mode
				setBackgroundColor(Color.GREEN);
				setImageResource(android.R.drawable.sym_call_incoming);
			}

			a.recycle();
		}

		//Prepare Touch Effect
		Resources res = getResources();
		Bitmap bmp = BitmapCache.loadBitmap(ResourceIds.Drawables.circle_shadow, res);
		touchEffect = new PressFeedback(new BitmapDrawable(res, bmp));
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		//If not in edit mode and we do not have an svg image, then we use the original code
		if ((!isInEditMode()) && (svgImage == null || svgImage.isEmpty())) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = View.MeasureSpec.getSize(heightMeasureSpec);

		// Unless the size is exact, the suggested minimum is used, capped by the given limit for
		// AT_MOST.
		if (widthMode != View.MeasureSpec.EXACTLY) {
			width = getSuggestedMinimumWidth();

			if (widthMode == View.MeasureSpec.AT_MOST) {
				width = Math.min(width, View.MeasureSpec.getSize(widthMeasureSpec));
			}
		}

		if (heightMode != View.MeasureSpec.EXACTLY) {							
			height = getSuggestedMinimumHeight();

			if (heightMode == View.MeasureSpec.AT_MOST)
				height = Math.min(height, View.MeasureSpec.getSize(heightMeasureSpec));
		}

		// A zero side copies the other, so width 0 and height 80 measures 80x80. If both are zero,
		// they stay zero except in edit mode.
		if (width == 0) width = height;
		else if (height == 0) height = width;

		//We set fixed image sizes in Edit mode
		if (isInEditMode() && width == 0) {
			width = 100;
			height = 100;
		}

		setMeasuredDimension(width, height);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		//Original View Class
		if (svgImage == null || svgImage.isEmpty()) return super.onTouchEvent(event);

		//New Button Press effect
		return touchEffect.handleTouch(event, this);
	}

	@Override
	public final void draw(Canvas canvas) {
		super.draw(canvas);

		if (svgImage == null || svgImage.isEmpty()) return;

		//Get the canvas bounds
		canvas.getClipBounds(bounds);

		int width = bounds.width();
		int height = bounds.height();

		//Button Press Effect
		if (!isClickable()) {
			svgImage.setDimensions(width, height, 0);
			svgImage.draw(canvas, bounds.left, bounds.top);
			return;
		}

		// The button is 0.965 times as wide as it is tall and is centred in the bounds. For
		// example, 200x100 gives size 100, buttonWidth 97, left 52 and top 0.
		int size = Math.min(height, (int)(width/0.965f));
		int buttonWidth = (int)(size*0.965f+0.5f);
		int left = (int)((width-buttonWidth)*0.5f+0.5f);
		int top = (int)((height-size)*0.5f+0.5f);

		float step = size*0.035f;
		float faceSize = size-step;
		float innerSize = faceSize*0.95f;
		float newPos = innerSize*0.25f;

		bounds.set(left, top, buttonWidth+left, size+top);

		// With size 100 and buttonWidth 97, the arguments are about 4.85, 4.825, 3.5, 22.92, 22.92
		// and 10.92.
		touchEffect.draw(canvas, bounds, buttonWidth-0.95f*buttonWidth, faceSize-innerSize, step,
				newPos, newPos, newPos-size*0.12f);

		svgImage.setDimensions(bounds.width(), bounds.height(), 0);
		svgImage.draw(canvas, bounds.left, bounds.top);
	}

	public final void setSvg(SvgRenderer image) {
		svgImage = image;
		invalidate();
	}

	/**
	 * Builds a fresh renderer from the resource id; -1 leaves it empty.
	 */
	public final void setSvg(int id) {
		svgImage = new SvgRenderer(getContext(), id);
		invalidate();
	}

	/**
	 * Needs a renderer to be set; a button built without attributes has svgImage null until setSvg
	 * is called.
	 */
	public Paint getPaint() {
		return svgImage.getPaint();
	}

	public SvgRenderer getImage() {
		return svgImage;
	}
}
