/*
 * First greeting-setup screen, where the checked radio button picks the next step. The default
 * option goes to SetupGreetingInstructionsActivity, and the name or custom option goes to
 * SetupGreetingRecordActivity with a RecordType extra that sets its title. If the greeting step is
 * already complete during setup, it forwards to the instructions screen and finishes without
 * showing. Both launchers reuse the incoming intent with FLAG_ACTIVITY_FORWARD_RESULT, so a caller
 * waiting for a result is answered by the last screen of the chain.
 */
package com.dallenia.vvm_ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.dallenia.common.utils.PreferenceStore;

import app.log2.VvmLog;
import app.resources.LayoutIds2;
import app.resources.ThemeAttrIds;
import app.resources.ViewIds;
import app.ui.NavigationUtils;

public class SetupGreetingTypeActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (PreferenceStore.getSetupGreetingComplete() && NavigationUtils.isLaunchedAsSetup(this)) {
            launchInstructions();

            setVisible(false);
            finish();
            return;
        }

        setContentView(LayoutIds2.activitySetupGreetingType);

        RadioGroup greetingOptionList = findViewById(ViewIds.greetingTypeOptions);

        Button nextButton = findViewById(ViewIds.setupNextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getCheckedRadioButtonId returns -1 when nothing is checked; that falls to the
                // else branch, which only logs, so the press has no visible effect.
                int selectedItem = greetingOptionList.getCheckedRadioButtonId();
                if (selectedItem == ViewIds.greetingTypeDefault) {
                    launchInstructions();
                } else if (selectedItem == ViewIds.greetingTypeName) {
                    launchRecord(SetupGreetingRecordActivity.RecordType.RECORD_NAME);
                } else if (selectedItem == ViewIds.greetingTypeCustom) {
                    launchRecord(SetupGreetingRecordActivity.RecordType.RECORD_CUSTOM);
                } else {
                    VvmLog.debug("Unknown greeting type id %d", selectedItem);
                }
            }
        });
    }

    /**
     * Unlike launchRecord it sets no LAUNCHED_AS_SETUP_KEY; whatever value the incoming intent
     * already carried is passed through unchanged.
     */
    private void launchInstructions() {
        Intent intent = getIntent();
        intent.setClass(this, SetupGreetingInstructionsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        overridePendingTransition(ThemeAttrIds.transitionEnter, ThemeAttrIds.transitionExit);
    }

    private void launchRecord(SetupGreetingRecordActivity.RecordType recordType) {
        Intent intent = getIntent();
        intent.putExtra("LAUNCHED_AS_SETUP_KEY", NavigationUtils.isLaunchedAsSetup(this));
        intent.setClass(this, SetupGreetingRecordActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        // An enum is Serializable, which is how SetupGreetingRecordActivity reads it back with
        // getSerializableExtra.
        intent.putExtra("recording_type", recordType);
        startActivity(intent);
        overridePendingTransition(ThemeAttrIds.transitionEnter, ThemeAttrIds.transitionExit);
    }
}
