/*
 * View binding for the overlay_survey_ended layout, whose only named view is its RelativeLayout
 * root, exposed both by getRoot and as smFeedbackSurveyEnded. inflate builds the layout without
 * attaching it, optionally adds it to parent, and then calls bind.
 */
package com.surveymonkey.surveymonkeyandroidsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.surveymonkey.surveymonkeyandroidsdk.R;

public final class OverlaySurveyEndedBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout smFeedbackSurveyEnded;

  public OverlaySurveyEndedBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout smFeedbackSurveyEnded) {
    this.rootView = rootView;
    this.smFeedbackSurveyEnded = smFeedbackSurveyEnded;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlaySurveyEndedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlaySurveyEndedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand after inflation, so a true attachToParent requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.overlay_survey_ended, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Performs no child lookups. The only failures are the null check, which throws with the message
   * rootView, and a ClassCastException when the root is not a RelativeLayout.
   */
  @NonNull
  public static OverlaySurveyEndedBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root view itself; no search by id is made.
    RelativeLayout smFeedbackSurveyEnded = (RelativeLayout) rootView;

    return new OverlaySurveyEndedBinding((RelativeLayout) rootView, smFeedbackSurveyEnded);
  }
}
