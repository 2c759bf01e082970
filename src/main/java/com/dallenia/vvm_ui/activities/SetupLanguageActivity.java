/*
 * Language step of setup. The next button reads a numeric code from the checked radio button's
 * tag, asks SMOmtpServiceHelper to update the TUI language with it, then moves on to
 * SetupTUIPasswordActivity. If the language step is already complete during setup, the screen goes
 * straight to the PIN screen.
 */
package com.dallenia.vvm_ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.common.voicemail.service.SMOmtpServiceHelper;

import app.resources.LayoutIds2;
import app.resources.ThemeAttrIds;
import app.resources.ViewIds;
import app.ui.NavigationUtils;

public class SetupLanguageActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (PreferenceStore.getSetupLanguageComplete() && NavigationUtils.isLaunchedAsSetup(this)) {
            launchTuiPassword();
            finish();
            return;
        }

        setContentView(LayoutIds2.activitySetupLanguage);
        final RadioGroup greetingOption = findViewById(ViewIds.languageOptions);

        Button nextButton = findViewById(ViewIds.setupNextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks the checked button up inside the group; the code after this assumes one is
                // checked, since with none checked the id is -1 and no view is found.
                View selectedItem = greetingOption.findViewById(greetingOption.getCheckedRadioButtonId());
                int languageTag = getLanguageTag(selectedItem);
                SMOmtpServiceHelper.requestUpdateTUILanguage(languageTag);
                launchTuiPassword();
                finish();
            }
        });
    }

    /**
     * The tag must be a string of digits, so a tag of "2" gives 2; anything else makes parseInt
     * throw NumberFormatException.
     */
    private int getLanguageTag(View selectedItem) {
        return Integer.parseInt((String) selectedItem.getTag());
    }

    private void launchTuiPassword() {
        Intent intent = getIntent();
        // Always marks the PIN screen as launched in setup mode, whatever this screen's own launch
        // said, so that screen shows setup titles and goes to the inbox on success.
        intent.putExtra("LAUNCHED_AS_SETUP_KEY", true);
        intent.setClass(this, SetupTUIPasswordActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        overridePendingTransition(ThemeAttrIds.transitionEnter, ThemeAttrIds.transitionExit);
    }

}
