/*
 * Greeting-instructions step of the setup flow: it shows an option group and a next button, and
 * both a next press and an already-finished greeting step lead to SetupCompleteActivity. Pressing
 * next marks the greeting step complete in PreferenceStore before moving on, so a later setup
 * launch of this screen skips straight ahead.
 */
package com.dallenia.vvm_ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.dallenia.common.utils.PreferenceStore;

import app.resources.LayoutIds2;
import app.resources.ThemeAttrIds;
import app.resources.ViewIds;
import app.ui.NavigationUtils;

public class SetupGreetingInstructionsActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the step is already complete during setup, the screen forwards at once and hides
        // its window, so nothing flashes before finish.
        if (PreferenceStore.getSetupGreetingComplete() && NavigationUtils.isLaunchedAsSetup(this)) {
            launchSetupComplete();
            setVisible(false);
            finish();
            return;
        }

        setContentView(LayoutIds2.activitySetupGreetingInstructions);
        RadioGroup greetingOption = findViewById(ViewIds.greetingInstructionsOptions);
        Button nextButton = findViewById(ViewIds.setupNextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceStore.setSetupGreetingComplete(true);

                int checkedRadioButtonId = greetingOption.getCheckedRadioButtonId();
                launchSetupComplete();
                finish();
            }
        });
    }

    /**
     * Reuses the incoming intent so its extras travel on; FLAG_ACTIVITY_FORWARD_RESULT passes this
     * activity's result target to SetupCompleteActivity, so a caller that started the flow for a
     * result is answered by the end of the chain.
     */
    private void launchSetupComplete() {
        Intent intent = getIntent();
        intent.putExtra("LAUNCHED_AS_SETUP_KEY", NavigationUtils.isLaunchedAsSetup(this));
        intent.setClass(this, SetupCompleteActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        overridePendingTransition(ThemeAttrIds.transitionEnter, ThemeAttrIds.transitionExit);
    }
}
