/*
 * View binding for the fragment_smfeedback layout: a RelativeLayout root holding one WebView.
 * inflate creates the layout and passes it to bind. bind finds the WebView by id and wraps both
 * views, or throws naming that id when the WebView is absent.
 */
package com.surveymonkey.surveymonkeyandroidsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.surveymonkey.surveymonkeyandroidsdk.R;

import androidx.viewbinding.ViewBindings;

public final class FragmentSmfeedbackBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final WebView smFeedbackWebview;

  public FragmentSmfeedbackBinding(@NonNull RelativeLayout rootView,
      @NonNull WebView smFeedbackWebview) {
    this.rootView = rootView;
    this.smFeedbackWebview = smFeedbackWebview;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSmfeedbackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates without attaching, so bind sees the root alone; parent only supplies layout
   * parameters. addView is called on parent only when attachToParent is true, which needs a
   * non-null parent.
   */
  @NonNull
  public static FragmentSmfeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_smfeedback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * With a single required child, the block is left only when sm_feedback_webview is not found, so
   * the thrown message always names that id.
   */
  @NonNull
  public static FragmentSmfeedbackBinding bind(@NonNull View rootView) {
    // id holds the first required view id that could not be found
    int id;
    missingId: {
      id = R.id.sm_feedback_webview;
      // A view with this id that is not a WebView throws ClassCastException here rather than the
      // missing-view exception below.
      WebView smFeedbackWebview = (WebView) ViewBindings.findChildViewById(rootView, id);
      if (smFeedbackWebview == null) {
        break missingId;
      }

      // The root must be a RelativeLayout for this cast to succeed.
      return new FragmentSmfeedbackBinding((RelativeLayout) rootView, smFeedbackWebview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
