/*
 * View binding for the fragment_dialog layout: a LinearLayout root holding a header text view and
 * a first-line text view. inflate builds the layout and hands it to bind. bind looks up both
 * required children by id and returns a binding that holds them, or throws naming the first id it
 * could not find.
 */
package com.surveymonkey.surveymonkeyandroidsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.surveymonkey.surveymonkeyandroidsdk.R;

import androidx.viewbinding.ViewBindings;

public final class FragmentDialogBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView dialogFirstTextLine;

  @NonNull
  public final TextView dialogHeaderTextLine;

  public FragmentDialogBinding(@NonNull LinearLayout rootView,
      @NonNull TextView dialogFirstTextLine, @NonNull TextView dialogHeaderTextLine) {
    this.rootView = rootView;
    this.dialogFirstTextLine = dialogFirstTextLine;
    this.dialogHeaderTextLine = dialogHeaderTextLine;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Always inflates detached, so bind runs on the root alone, while a non-null parent still
   * supplies layout parameters. The root is then added to parent when attachToParent is true; that
   * case with a null parent throws NullPointerException.
   */
  @NonNull
  public static FragmentDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up the first line and then the header. As soon as one is null, the labeled block is
   * left, and id still holds the id being searched for, so the message names it. Example: if only
   * the header view is absent, the exception names dialog_header_text_line.
   */
  @NonNull
  public static FragmentDialogBinding bind(@NonNull View rootView) {
    // id holds the first required view id that could not be found
    int id;
    missingId: {
      id = R.id.dialog_first_text_line;
      TextView dialogFirstTextLine = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (dialogFirstTextLine == null) {
        break missingId;
      }

      id = R.id.dialog_header_text_line;
      TextView dialogHeaderTextLine = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (dialogHeaderTextLine == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root; any other root throws ClassCastException.
      return new FragmentDialogBinding((LinearLayout) rootView, dialogFirstTextLine,
          dialogHeaderTextLine);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
