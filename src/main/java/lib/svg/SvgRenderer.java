/*
 * Renders an SVG resource into a cached ARGB_8888 bitmap and draws that bitmap onto a canvas.
 * Callers load an SVG, set the size and margin through setDimensions, then call draw. The bitmap
 * is rebuilt lazily inside draw only when the size or margin changed or a new SVG was loaded, so
 * repeated draws at one size reuse it.
 */
package lib.svg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

public final class SvgRenderer {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private SVG svg = null;
	private Bitmap bitmap = null;
	private int width = 0;
	private int height = 0;
	private int margin = 0;
	/**
	 * Margin the current bitmap was rendered with. It is needed because a different width and
	 * margin can give the same bitmap size.
	 */
	private int cachedMargin = 0;

	public SvgRenderer() {
	}

	public SvgRenderer(Context context, int id) {
		loadSvg(context, id);
	}

	public void loadSvg(Context context, int id) {
		// An id of -1 clears the image; if parsing fails, the previous SVG is kept.
		if (id != -1) {
			try {
				svg = SVG.getFromResource(context, id);
			} catch (SVGParseException ex) {
				ex.printStackTrace();
			}
		} else {
			svg = null;
		}

		//So that the bitmap will be remade
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	public void setDimensions(int width, int height, int margin) {
		this.width = width;
		this.height = height;
		this.margin = margin;
	}

	public boolean isEmpty() {
		return svg == null;
	}

	public Paint getPaint() {
		return paint;
	}

	public float getAspectRatio() {
		// Requires a loaded SVG; with isEmpty() true, svg is null and this call throws.
		return svg.getDocumentAspectRatio();
	}

	public void draw(Canvas canvas, float x, float y) {
		updateBitmap();
		canvas.drawBitmap(bitmap, x, y, paint);
	}

	private void updateBitmap() {
		if (svg == null) {
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
		} else {
			// For example, 100x50 with margin 4 gives a 108x58 bitmap with the drawing inset by 4
			// on each side. Each total must be positive, or createBitmap throws.
			int bmpWidth = width+margin*2;
			int bmpHeight = height+margin*2;

			// Width 100 with margin 4 and width 102 with margin 3 both give a 108 wide bitmap, so
			// cachedMargin forces a re-render in that case.
			if (bitmap == null || bitmap.getWidth() != bmpWidth || bitmap.getHeight() != bmpHeight || cachedMargin != margin) {
				if (bitmap != null) {
					bitmap.recycle();
				}

				cachedMargin = margin;
				bitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);

				Canvas bitmapCanvas = new Canvas(bitmap);
				bitmapCanvas.translate(margin, margin);

				//The svg will fill the whole canvas
				svg.setDocumentWidth(width);
				svg.setDocumentHeight(height);
				svg.renderToCanvas(bitmapCanvas);
			}
		}
	}
}
