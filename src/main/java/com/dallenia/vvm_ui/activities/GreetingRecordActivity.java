/*
 * Records a new greeting and uploads it. GreetingRecordPlaybackView does the recording; it
 * receives this activity as its RecordListener and the shared greeting helper. The upload button
 * starts disabled, is disabled again whenever recording starts, and is enabled on any playback
 * state change. Upload proceeds only when the recorded greeting has a non-empty subject; otherwise
 * a toast asks for one.
 */
package com.dallenia.vvm_ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dallenia.common.voicemail.data.GreetingData;
import com.dallenia.common.voicemail.service.SMOmtpServiceHelper;
import com.dallenia.vvm_ui.views.GreetingRecordPlaybackView;

import core.AppGraph;

import app.resources.LayoutIds2;
import app.resources.StringIds;
import app.resources.ViewIds;

import greetings.TransferListener;
import greeting.VoicemailInfo;

public class GreetingRecordActivity extends BaseAppCompatActivity implements GreetingRecordPlaybackView.RecordListener
{
    private TransferListener greetingHelper;
    private GreetingRecordPlaybackView recordView;
    Button uploadButton;

    @Override
    public void onRecordStarted()
    {
        // A recording in progress cannot be uploaded, so the button is turned off until playback
        // state changes.
        uploadButton.setEnabled(false);
    }

    @Override
    public void onPlaybackStateChanged(int state)
    {
        // The state value is ignored; any change enables upload.
        uploadButton.setEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds2.activityGreetingRecord);
        setupToolbar();

        greetingHelper = AppGraph.getInstance().getGreetingHelper();

        TextView footer = (TextView) findViewById(ViewIds.recordFooter);
        footer.setText(StringIds.recordFooterText);

        uploadButton = (Button) findViewById(ViewIds.uploadButton);
        // Nothing has been recorded yet, so upload stays off until the view reports a playback
        // change.
        uploadButton.setEnabled(false);
        uploadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                VoicemailInfo recordedGreeting = recordView.getGreeting();

                // TextUtils.isEmpty treats both null and "" as missing, so either keeps the user
                // on this screen with a toast.
                if (!TextUtils.isEmpty(recordedGreeting.getSubject()))
                {
                    SMOmtpServiceHelper.uploadGreeting(new GreetingData[]{recordedGreeting.toGreetingData()});
                    // The launching intent is returned unchanged; the caller learns only
                    // RESULT_OK, not which greeting was uploaded.
                    final Intent data = getIntent();
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
                else
                {
                    Toast.makeText(GreetingRecordActivity.this, StringIds.missingSubjectMessage, Toast.LENGTH_SHORT).show();
                }
            }
        });

        recordView = (GreetingRecordPlaybackView) findViewById(ViewIds.greetingRecordView);
        // The callback is registered after uploadButton is assigned, so the listener methods never
        // see a null button.
        recordView.setGreetingRecordCallback(this);
        recordView.setGreetingHelper(greetingHelper);
    }

}
