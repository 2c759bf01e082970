/*
 * View binding for the overlay_offline layout. Its RelativeLayout root is exposed both through
 * getRoot and as smFeedbackNoNetwork, alongside the noNetworkTitle text view. inflate creates the
 * layout and passes it to bind, which looks up the title by id and throws naming that id when it
 * is absent.
 */
package com.surveymonkey.surveymonkeyandroidsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.surveymonkey.surveymonkeyandroidsdk.R;

import androidx.viewbinding.ViewBindings;

public final class OverlayOfflineBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView noNetworkTitle;

  @NonNull
  public final RelativeLayout smFeedbackNoNetwork;

  public OverlayOfflineBinding(@NonNull RelativeLayout rootView, @NonNull TextView noNetworkTitle,
      @NonNull RelativeLayout smFeedbackNoNetwork) {
    this.rootView = rootView;
    this.noNetworkTitle = noNetworkTitle;
    this.smFeedbackNoNetwork = smFeedbackNoNetwork;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayOfflineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayOfflineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached and added to parent afterwards only when requested; attachToParent true
    // with a null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.overlay_offline, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Only the title is searched for. The no-network layout is the root itself, so it needs no
   * lookup and cannot be reported as missing.
   */
  @NonNull
  public static OverlayOfflineBinding bind(@NonNull View rootView) {
    // id holds the first required view id that could not be found
    int id;
    missingId: {
      id = R.id.no_network_title;
      TextView noNetworkTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (noNetworkTitle == null) {
        break missingId;
      }

      // The same object as rootView, so both fields refer to one view and a change made through
      // either shows in the other.
      RelativeLayout smFeedbackNoNetwork = (RelativeLayout) rootView;

      return new OverlayOfflineBinding((RelativeLayout) rootView, noNetworkTitle,
          smFeedbackNoNetwork);
    }
    // Reached only when no_network_title is not found under the root.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
