/*
 * Scales a view down while a predictive back gesture runs and then animates it back or away.
 * startBackProgress stores the first event through BackHelper. Each updateBackProgress replaces
 * that event and, once an earlier event exists, passes backEvent.a() to applyProgress, which sets
 * the view's scales. The gesture then ends in one of three animations: animateRestore cancels and
 * scales back to 1, animateCommitBack scales back to 1, and animateDismiss slides the view down by
 * its visible height.
 */
package backgesture;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.BackEventCompat;

import animation.AnimationMath;
import easing.EasingInterpolator;
import res.DimenAttrs;

/**
 * Helper for predictive back gestures that scales the view down as the back gesture progresses.
 *
 * <p>The current progress and scaling as a result of that progress can be applied through
 * {@link View} properties.
 */
public class ScaleBackHelper extends BackHelper<View> {

  /* Horizontal inset applied at full back progress. */
  private final float insetX;
  /* Vertical inset applied at full back progress. */
  private final float insetY;

  /**
   * Constructor.
   *
   * @param view the view the back gesture will be handled on.
   */
  public ScaleBackHelper(final View view) {
    super(view);

    final var resources = view.getResources();
    // Insets are read once here, and applyProgress divides them by the current size, so the same
    // inset gives a smaller scale change on a larger view.
    insetX = resources.getDimension(DimenAttrs.insetHorizontal);
    insetY = resources.getDimension(DimenAttrs.insetVertical);
  }

  /*
   * Creates the animator that scales the view back to its original size.
   */
  private Animator createScaleAnimator() {
    final var animatorSet = new AnimatorSet();
    final var scaleXAnimator = ObjectAnimator.ofFloat(view, View.SCALE_X, 1.0F);
    final var scaleYAnimator = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1.0F);
    animatorSet.playTogether(scaleXAnimator, scaleYAnimator);

    final var view = this.view;
    // Each child's scaleY is also animated back to 1, undoing the compensation that applyProgress
    // puts on the children.
    if (view instanceof ViewGroup) {
      final var viewGroup = (ViewGroup) view;
      for (var i = 0; i < viewGroup.getChildCount(); i++) {
        final var childAnimator =
            ObjectAnimator.ofFloat(viewGroup.getChildAt(i), View.SCALE_Y, 1.0F);
        animatorSet.playTogether(childAnimator);
      }
    }
    // An interpolator set on an AnimatorSet is applied to every animator the set plays.
    animatorSet.setInterpolator(new EasingInterpolator());
    return animatorSet;
  }

  public void animateRestore() {
    // cancelBackProgress2 returns null, after logging a warning, when no event was stored; in that
    // case no animation runs.
    if (super.cancelBackProgress2() == null) {
      return;
    }
    final var animator = createScaleAnimator();
    animator.setDuration((long) minDuration);
    animator.start();
  }

  public void animateDismiss(
      final BackEventCompat backEvent, final Animator.AnimatorListener listener
  ) {
    // Uses the scaled height so the view travels its on-screen height: a 500 px view at scaleY 0.9
    // moves 450 px.
    final var height = view.getHeight() * view.getScaleY();
    final var animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, height);
    animator.setInterpolator(new EasingInterpolator());
    // The duration comes from lerpInt between maxDuration and midDuration, weighted by
    // backEvent.a(); animateCommitBack uses the same rule.
    animator.setDuration(
        AnimationMath.lerpInt(
            maxDuration, midDuration, backEvent.a()
            )
    );
    animator.addListener(
        new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(final Animator animator) {
            // Once the slide ends, translation is cleared and zero progress is re-applied, so the
            // view is not left offset or shrunk.
            view.setTranslationY(0.0F);
            ScaleBackHelper.this.applyProgress(0.0F);
          }
        }
    );
    if (listener != null) {
      animator.addListener(listener);
    }
    animator.start();
  }

  public void animateCommitBack(
      final BackEventCompat backEvent, final Animator.AnimatorListener listener
  ) {
    final var animator = createScaleAnimator();
    final var gestureProgress = backEvent.a();
    animator.setDuration(
        AnimationMath.lerpInt(
            maxDuration, midDuration, gestureProgress
            )
    );
    if (listener != null) {
      animator.addListener(listener);
    }
    animator.start();
  }

  public void startBackProgress(final BackEventCompat backEvent) {
    super.startBackProgress2(backEvent);
  }

  public void applyProgress(final float progress) {
    final var progressInterpolated = getInterpolatedProgress(progress);

    final var width = view.getWidth();
    final var height = view.getHeight();
    // Skips views that are not laid out yet, whose zero size would make the inset divisions below
    // divide by zero.
    if (width <= 0.0F || height <= 0.0F) {
      return;
    }

    // Each factor is the inset as a share of the size; for example, insetX 40 over width 400 gives
    // 0.1, so scaleX becomes 1 - 0.1 = 0.9 at the far end of the lerp.
    final var xScaleFactor = insetX / width;
    final var yScaleFactor = insetY / height;

    final var scaleXDiff = AnimationMath.lerp(0.0F, xScaleFactor, progressInterpolated);
    final var scaleYDiff = AnimationMath.lerp(0.0F, yScaleFactor, progressInterpolated);

    final var scaleX = 1.0F - scaleXDiff;
    final var scaleY = 1.0F - scaleYDiff;

    view.setScaleX(scaleX);
    // The pivot sits on the bottom edge, so the bottom stays in place while the top moves down.
    view.setPivotY((float) height);
    view.setScaleY(scaleY);

    final var view = this.view;
    if (view instanceof ViewGroup) {
      final var viewGroup = (ViewGroup) view;
      for (var i = 0; i < viewGroup.getChildCount(); i++) {
        final var child = viewGroup.getChildAt(i);
        // Each child's pivot is placed at the parent's top edge, and its scaleY of scaleX / scaleY
        // cancels the parent's vertical scale, so children end up scaled vertically by scaleX. For
        // example, a parent at 0.9 by 0.95 gives each child 0.9 / 0.95 ≈ 0.947.
        child.setPivotY(-child.getTop());
        child.setScaleY((scaleY != 0.0F) ? (scaleX / scaleY) : 1.0F);
      }
    }
  }

  public void updateBackProgress(final BackEventCompat backEvent) {
    final var previous = super.updateBackProgress2(backEvent);
    // Progress is applied only when an earlier event was stored, that is after startBackProgress;
    // otherwise BackHelper logs a warning and only stores the event.
    if (previous != null) {
      applyProgress(backEvent.a());
    }
  }


}
