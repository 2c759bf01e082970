/*
 * Shows the terms-declined message; its OK button only finishes this activity.
 */
package com.dallenia.vvm_ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import app.resources.LayoutIds2;
import app.resources.ViewIds;

public class TermsAndConditionsDecelineActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds2.activityTermsDecline);

        Button okButton = findViewById(ViewIds.termsDeclineOkButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
