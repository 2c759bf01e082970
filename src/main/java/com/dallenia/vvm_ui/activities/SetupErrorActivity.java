/*
 * Shows a setup failure message that includes a phone number, with a button that calls that number
 * and closes the screen.
 */
package com.dallenia.vvm_ui.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.resources.LayoutIds2;
import app.resources.StringIds;
import app.resources.ViewIds;

import com.dallenia.common.utils.PhoneNumberNormalizer;

public class SetupErrorActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds2.activitySetupError);

    Button btn = findViewById(ViewIds.callButton);
    TextView tv = findViewById(ViewIds.setupErrorText);
    // The same literal number appears in the message and in the call below, so the two must be
    // changed together.
    tv.setText(String.format(getString(StringIds.setupErrorMessage), "+12025550123"));
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Context context = SetupErrorActivity.this;
        // The screen finishes right after handing the call off, so returning from the call does
        // not show this error again.
        PhoneNumberNormalizer.placeCall(context, "+12025550123", context.getString(StringIds.callChooserTitle));
        finish();
      }
    });
  }
}
