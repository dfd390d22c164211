/*
 * Drives a press animation from touch events and draws a drawable, rendered once into a cached
 * bitmap, stretched into a rectangle that shrinks and shifts with the animated scale. handleTouch
 * starts animations whose updates write the shared scale field and invalidate the view. draw then
 * uses computeBounds to fill contentRect and sizes both the bitmap and the target rectangle from
 * it.
 */
package lib.common;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * Animates a press effect on touch and draws the drawable, cached as a bitmap,
 * with an offset that follows the animation.
 */
public final class PressFeedback {

  private static final TimeInterpolator interpolator =
      new AccelerateDecelerateInterpolator();

  private final Rect bounds = new Rect();
  private final RectF contentRect = new RectF();
  private final Drawable drawable;
  /**
   * Ends at 0 after ACTION_DOWN and at 1 after ACTION_UP or ACTION_CANCEL; draw reads it each
   * frame.
   */
  private float scale = 1f;
  private ValueAnimator animator = null;
  private Bitmap bitmap = null;

  public PressFeedback(Drawable drawable) {
    this.drawable = drawable;
  }

  public boolean handleTouch(MotionEvent event, final View view) {
    // Non-clickable views return false so the event is left for others; every other event, moves
    // included, is consumed.
    if (!view.isClickable()) {
      return false;
    }

    final int actionMask = event.getActionMasked();
    if (actionMask == MotionEvent.ACTION_DOWN
        || actionMask == MotionEvent.ACTION_UP
        || actionMask == MotionEvent.ACTION_CANCEL) {

      if (actionMask == MotionEvent.ACTION_UP && isInside(event, view)) {
        view.performClick();
      }

      // Cancel the running animation so only one writes scale; the new one starts from wherever
      // scale stopped.
      if (animator != null) {
        animator.cancel();
      }

      final float scaleEnd =
          actionMask == MotionEvent.ACTION_DOWN ? 0f : 1f;
      // Always passes through 0: a release at scale 0.4 runs 0.4 to 0 to 1, while a press runs
      // from scale to 0 and stays there.
      animator = ValueAnimator.ofFloat(scale, 0f, scaleEnd);
      animator.setInterpolator(interpolator);
      animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          scale = (float) animation.getAnimatedValue();
          view.invalidate();
        }
      });
      animator.start();
    }

    return true;
  }

  /**
   * Overwrites oldBounds in place. Example: bounds 0,0,100,80 with maxEnlargement 10, boundsWidth
   * 20 and boundsHeight 30 gives content 70..90 by 40..70. With padding 4.3 and relX = relY = 5,
   * the result is 4,4,69,39. Adding 0.5 before the int cast rounds only non-negative values.
   */
  public void computeBounds(
      Rect oldBounds, float boundsWidth, float boundsHeight, float maxEnlargement, float relX, float relY, float padding) {
    // contentRect is kept for draw, which reads it right after this call.
    contentRect.right = oldBounds.width() - maxEnlargement;
    contentRect.left = contentRect.right - boundsWidth;
    contentRect.bottom = oldBounds.height() - maxEnlargement;
    contentRect.top = contentRect.bottom - boundsHeight;

    int left = (int) (padding + 0.5f) + oldBounds.left;
    int top = (int) (padding + 0.5f) + oldBounds.top;

    int right = (int) (contentRect.left - relX + 0.5f) + left;
    int bottom = (int) (contentRect.top - relY + 0.5f) + top;

    oldBounds.set(left, top, right, bottom);
  }

  public void draw(
      Canvas canvas,
      Rect oldBounds,
      float boundsWidth,
      float boundsHeight,
      float maxEnlargement,
      float relX,
      float relY,
      float padding) {
    // Keep the caller's origin before computeBounds overwrites oldBounds; the target rectangle is
    // placed relative to it.
    int left = oldBounds.left;
    int top = oldBounds.top;

    computeBounds(oldBounds, boundsWidth, boundsHeight, maxEnlargement, relX, relY, padding);

    // Using the computeBounds example, scale 1 gives 90 by 70 with inset 10, and scale 0 gives 70
    // by 40 with inset 0.
    int scaledContentWidth = (int) (contentRect.left + scale * contentRect.width() + 0.5f);
    int scaledContentHeight = (int) (contentRect.top + scale * contentRect.height() + 0.5f);

    int inset = (int) (scale * maxEnlargement + 0.5f);

    bounds.set(0, 0, scaledContentWidth, scaledContentHeight);
    bounds.offset(inset + left, inset + top);

    // The bitmap is sized contentRect.right by contentRect.bottom and rebuilt only when that size
    // changes, so the drawable is rendered once per size, not per frame; both must be at least 1
    // or createBitmap throws.
    if (bitmap == null
        || bitmap.getWidth() != (int) contentRect.right
        || bitmap.getHeight() != (int) contentRect.bottom) {

      if (bitmap != null) {
        bitmap.recycle();
      }

      bitmap = Bitmap.createBitmap((int) contentRect.right, (int) contentRect.bottom, Bitmap.Config.ARGB_8888);
      Canvas bitmapCanvas = new Canvas(bitmap);
      final int bitmapWidth = bitmap.getWidth();
      final int bitmapHeight = bitmap.getHeight();

      drawable.setBounds(0, 0, bitmapWidth, bitmapHeight);
      drawable.draw(bitmapCanvas);
    }

    // A null source rect scales the whole bitmap into bounds.
    canvas.drawBitmap(bitmap, null, bounds, null);
  }

  /**
   * Edges count as inside; coordinates are relative to the view.
   */
  private static boolean isInside(MotionEvent event, View view) {
    return 0 <= event.getX() && event.getX() <= view.getWidth()
        && 0 <= event.getY() && event.getY() <= view.getHeight();
  }
}
