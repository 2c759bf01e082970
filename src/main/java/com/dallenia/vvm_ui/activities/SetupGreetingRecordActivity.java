/*
 * Recording step of greeting setup. A GreetingRecordPlaybackView does the recording and playback
 * through the greeting helper taken from AppGraph, and it reports back to this activity through
 * RecordListener callbacks. Those callbacks gate the next button, which forwards to
 * SetupGreetingInstructionsActivity. During setup, an already-complete greeting step skips this
 * screen in the same way.
 */
package com.dallenia.vvm_ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.vvm_ui.views.GreetingRecordPlaybackView;

import core.AppGraph;
import greetings.TransferListener;
import app.resources.LayoutIds2;
import app.resources.StringIds;
import app.resources.ThemeAttrIds;
import app.resources.ViewIds;
import app.ui.NavigationUtils;

public class SetupGreetingRecordActivity extends BaseAppCompatActivity implements GreetingRecordPlaybackView.RecordListener {

    /**
     * Despite the name this is the setup next button; it stays disabled until a playback state
     * change arrives.
     */
    Button recordButton;
    private TransferListener greetingHelper;
    private GreetingRecordPlaybackView playbackView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (PreferenceStore.getSetupGreetingComplete() && NavigationUtils.isLaunchedAsSetup(this)) {
            launchInstructions();

            setVisible(false);
            finish();
            return;
        }

        setContentView(LayoutIds2.activitySetupGreetingRecord);

        // Set by SetupGreetingTypeActivity.launchRecord; when the extra is absent neither branch
        // runs and the layout's own title stays.
        RecordType recordType = (RecordType) getIntent().getSerializableExtra("recording_type");
        TextView greetingView = findViewById(ViewIds.greetingRecordTitle);
        if (recordType == RecordType.RECORD_NAME) {
            greetingView.setText(StringIds.recordNameTitle);
        } else if (recordType == RecordType.RECORD_CUSTOM) {
            greetingView.setText(StringIds.recordCustomTitle);
        }

        recordButton = findViewById(ViewIds.setupNextButton);
        recordButton.setEnabled(false);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchInstructions();
                finish();
            }
        });

        greetingHelper = AppGraph.getInstance().getGreetingHelper();
        playbackView = findViewById(ViewIds.greetingRecordPlayback);
        // The view needs both the callback and the helper before it can report anything, so both
        // are set once, after the layout exists.
        playbackView.setGreetingRecordCallback(this);
        playbackView.setGreetingHelper(greetingHelper);
    }

    @Override
    public void onRecordStarted() {
        // A new recording disables next again until its playback reports a state, so the user
        // can't move on mid-recording.
        recordButton.setEnabled(false);
    }

    @Override
    public void onPlaybackStateChanged(int newState) {
        // Any state value enables next; newState itself is not inspected.
        recordButton.setEnabled(true);
    }

    /**
     * The reused intent and FLAG_ACTIVITY_FORWARD_RESULT carry the flow's extras, recording_type
     * included, and its result target on to the instructions screen.
     */
    private void launchInstructions() {
        Intent intent = getIntent();
        intent.putExtra("LAUNCHED_AS_SETUP_KEY", NavigationUtils.isLaunchedAsSetup(this));
        intent.setClass(this, SetupGreetingInstructionsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        overridePendingTransition(ThemeAttrIds.transitionEnter, ThemeAttrIds.transitionExit);
    }

    public enum RecordType {
        RECORD_NAME, RECORD_CUSTOM
    }
}
