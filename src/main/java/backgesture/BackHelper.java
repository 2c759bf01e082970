package backgesture;

import android.animation.TimeInterpolator;
import android.util.Log;
import android.view.View;

import androidx.activity.BackEventCompat;

import interpolation.Interpolators;
import res.MotionAttrs;

/*
 * Base helper class for processing Material specifications related to predictive back gestures.
 *
 * @param <V> the view type this helper operates on
 */
public abstract class BackHelper<V extends View> {

  /**
   * Non-null only between a start and the following cancel or finish; this one field tracks the
   * whole gesture lifecycle.
   */
  private BackEventCompat backEvent;

  private final TimeInterpolator interpolator;
  protected final int maxDuration;
  protected final int midDuration;
  protected final int minDuration;

  protected final V view;

  public BackHelper(final V view) {
    this.view = view;

    final var context = view.getContext();
    // Resolved once here; theme changes after construction do not reach these final fields.
    interpolator = AttrUtils.resolveInterpolator(
        context, MotionAttrs.interpolator, Interpolators.cubicBezier(0.0F, 0.0F, 0.0F, 1.0F));
    maxDuration = AttrUtils.resolveInteger(context, MotionAttrs.durationLong, 300);
    midDuration = AttrUtils.resolveInteger(context, MotionAttrs.durationMedium, 150);
    minDuration = AttrUtils.resolveInteger(context, MotionAttrs.durationShort, 100);
  }

  public float getInterpolatedProgress(final float progress) {
    // Maps raw gesture progress through the resolved curve before any scaling uses it.
    return interpolator.getInterpolation(progress);
  }

  /**
   * Clears the stored back event and returns it, warning when none was stored.
   */
  protected BackEventCompat cancelBackProgress2() {
    // Only warns; a null is still returned, and callers treat it as no gesture in progress.
    if (backEvent == null) {
      Log.w("MaterialBackHelper",
          "Must call startBackProgress() and updateBackProgress() before cancelBackProgress()");
    }
    final var previous = backEvent;
    backEvent = null;
    return previous;
  }

  public BackEventCompat finishBackProgress() {
    // Unlike cancel, clears without warning when nothing was stored.
    final var previous = backEvent;
    backEvent = null;
    return previous;
  }

  /**
   * Stores the back event that starts the back event lifecycle.
   *
   * @param backEvent the back event
   */
  protected void startBackProgress2(final BackEventCompat backEvent) {
    this.backEvent = backEvent;
  }

  /**
   * Replaces the stored back event and returns the previous one, warning when none was stored.
   */
  protected BackEventCompat updateBackProgress2(final BackEventCompat backEvent) {
    // The new event is stored even after the warning, so later calls do see an event.
    if (this.backEvent == null) {
      Log.w("MaterialBackHelper", "Must call startBackProgress() before updateBackProgress()");
    }
    final var previous = this.backEvent;
    this.backEvent = backEvent;
    return previous;
  }
}
