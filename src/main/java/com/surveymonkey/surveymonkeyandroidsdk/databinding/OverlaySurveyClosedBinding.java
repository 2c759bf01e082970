/*
 * View binding for the overlay_survey_closed layout, which has no required children. The
 * RelativeLayout root is stored both as rootView and as smFeedbackSurveyClosed. inflate creates
 * the layout detached, adds it to parent when asked, and passes it to bind.
 */
package com.surveymonkey.surveymonkeyandroidsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.surveymonkey.surveymonkeyandroidsdk.R;

public final class OverlaySurveyClosedBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout smFeedbackSurveyClosed;

  public OverlaySurveyClosedBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout smFeedbackSurveyClosed) {
    this.rootView = rootView;
    this.smFeedbackSurveyClosed = smFeedbackSurveyClosed;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlaySurveyClosedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlaySurveyClosedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true needs a non-null parent, since addView is called on it directly.
    View root = inflater.inflate(R.layout.overlay_survey_closed, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * No ids are looked up, so bind can fail only in two ways. A null root throws with the message
   * rootView, and a root that is not a RelativeLayout throws ClassCastException.
   */
  @NonNull
  public static OverlaySurveyClosedBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root is reused here, so getRoot and smFeedbackSurveyClosed return the same view.
    RelativeLayout smFeedbackSurveyClosed = (RelativeLayout) rootView;

    return new OverlaySurveyClosedBinding((RelativeLayout) rootView, smFeedbackSurveyClosed);
  }
}
