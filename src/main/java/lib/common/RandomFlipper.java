/*
 * Switches a ViewAnimator to a given child, optionally with a slide in one of four directions
 * chosen at random. A request is dropped, not queued, while an in or out animation is still
 * running or when the target child is already shown. Each switch installs fresh animations or
 * clears them, so the flipper never reuses the previous ones.
 */
package lib.common;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ViewAnimator;

import java.util.Random;

/**
 * Exposes simpler version of ViewFlipper that shows a random animation with
 * each animated showChild call and allows to simply get the current view.
 */
public final class RandomFlipper {

  private static final Random random = new Random();
  private static final Interpolator interpolator = new CosineInterpolator();

  private final ViewAnimator flipper;

  public RandomFlipper(ViewAnimator flipper) {
    this.flipper = flipper;
  }

  public void showChild(int pageIndex, boolean useAnimation) {
    if (isAnimating() && getCurrentView() != flipper.getChildAt(pageIndex)) {
      applyRandomAnimation(pageIndex, useAnimation);
    }
  }

  public View getCurrentView() {
    return flipper.getCurrentView();
  }

  // Returns true when neither the in nor the out animation is running.
  private boolean isAnimating() {
    Animation inAnimation = flipper.getInAnimation();
    // An animation that is set but not started, or already ended, counts as idle.
    if (inAnimation != null && inAnimation.hasStarted() && !inAnimation.hasEnded()) {
      return false;
    }
    Animation outAnimation = flipper.getOutAnimation();
    return outAnimation == null || !outAnimation.hasStarted() || outAnimation.hasEnded();
  }

  private void applyRandomAnimation(int displayedChild, boolean animated) {
    if (animated) {
      // Read at call time; before layout both are 0 and the slide moves nothing.
      float width = flipper.getWidth();
      float height = flipper.getHeight();

      Animation inAnimation;
      Animation outAnimation;
      final int inAnimationDuration = 400;
      final int outAnimationDuration = inAnimationDuration;
      // Case 0 slides the old child out right and the new one in from the left, case 1 the
      // reverse, case 2 old down and new from the top, and the default old up and new from the
      // bottom.
      switch (random.nextInt(4)) {
        case 0:
          outAnimation = new TranslateAnimation(0.0F, width, 0.0F, 0.0F);
          inAnimation = new TranslateAnimation(-width, 0.0F, 0.0F, 0.0F);
          break;
        case 1:
          outAnimation = new TranslateAnimation(0.0F, -width, 0.0F, 0.0F);
          inAnimation = new TranslateAnimation(width, 0.0F, 0.0F, 0.0F);
          break;
        case 2:
          outAnimation = new TranslateAnimation(0.0F, 0.0F, 0.0F, height);
          inAnimation = new TranslateAnimation(0.0F, 0.0F, -height, 0.0F);
          break;
        default:
          outAnimation = new TranslateAnimation(0.0F, 0.0F, 0.0F, -height);
          inAnimation = new TranslateAnimation(0.0F, 0.0F, height, 0.0F);
          break;
      }

      inAnimation.setDuration(inAnimationDuration);
      outAnimation.setDuration(outAnimationDuration);
      inAnimation.setInterpolator(interpolator);
      outAnimation.setInterpolator(interpolator);
      inAnimation.setStartOffset(0L);
      outAnimation.setStartOffset(0L);

      flipper.setInAnimation(inAnimation);
      flipper.setOutAnimation(outAnimation);
    } else {
      // Clearing both keeps an earlier random slide from playing on an instant switch.
      flipper.setInAnimation(null);
      flipper.setOutAnimation(null);
    }

    flipper.setDisplayedChild(displayedChild);
  }

  private static final class CosineInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float input) {
      // Eases in and out: inputs 0, 0.5 and 1 give 0, 0.5 and 1, with the slowest change at the
      // ends.
      return -0.5f * ((float) Math.cos(Math.PI * input) - 1f);
    }
  }
}
