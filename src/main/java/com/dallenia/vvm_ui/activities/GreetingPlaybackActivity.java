/*
 * Shows one voicemail greeting and lets the user activate or delete it, then reports the outcome
 * to whoever launched the screen through the result intent. onCreate resolves the greeting from
 * the "greeting_uid" extra. The "DEFAULT_GREETING" value builds a default greeting with a
 * localized subject, hides the playback view and later causes the delete menu item to be removed.
 * Activation and deletion both pass a one-element GreetingData array to SMOmtpServiceHelper, add
 * the greeting uid to the launching intent, set RESULT_OK and finish. onCreateOptionsMenu reads
 * the greeting field, so it depends on onCreate having set it first.
 */
package com.dallenia.vvm_ui.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dallenia.common.app.AppApplication;
import com.dallenia.common.voicemail.data.GreetingData;
import com.dallenia.common.voicemail.service.SMOmtpServiceHelper;
import com.dallenia.vvm_ui.views.GreetingPlaybackView;

import core.AppGraph;

import app.resources.MenuRes;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.resources.LayoutIds2;

import greetings.TransferListener;
import greeting.VoicemailInfo;
import androidx.appcompat.app.AlertDialog;

public class GreetingPlaybackActivity extends BaseAppCompatActivity
{
    private TransferListener greetingHelper;
    private VoicemailInfo greeting;
    private GreetingPlaybackView playbackView;
    Button activateButton;
    private boolean active;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds2.activityGreetingPlayback);
        setupToolbar();

        greetingHelper = AppGraph.getInstance().getGreetingHelper();
        final String greetingUid = getIntent().getStringExtra("greeting_uid");

        if ("DEFAULT_GREETING".equals(greetingUid))
        {
            String subject = AppApplication.getAppContext().getString(StringIds.defaultGreetingName);
            greeting = greetingHelper.getDefaultGreeting(subject);
        }
        else
        {
            greeting = greetingHelper.getGreeting(greetingUid);
        }
        // An explicit "greeting_active_extra" from the caller wins; the greeting's own active flag
        // is only the fallback when the extra is absent.
        active = getIntent().getBooleanExtra("greeting_active_extra", greeting.isActive());

        TextView greetingName = (TextView) findViewById(ViewIds.greetingName);
        if (greeting.hasSubject())
        {
            greetingName.setText(greeting.getSubject());
        }
        else
        {
            // Greetings without a subject are named from the format string filled with the uid.
            greetingName.setText(String.format(getString(StringIds.greetingNameFormat), greeting.getUid()));
        }

        playbackView = (GreetingPlaybackView) findViewById(ViewIds.greetingPlaybackView);
        if ("DEFAULT_GREETING".equals(greetingUid))
        {
            playbackView.setVisibility(View.GONE);
        }
        else
        {
            playbackView.setVisibility(View.VISIBLE);
            playbackView.setGreeting(greeting);
        }

        activateButton = (Button) findViewById(ViewIds.activateButton);
        // An already active greeting starts with the button disabled, so it cannot be activated
        // again from here.
        activateButton.setEnabled(!active);
        activateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Disabling first blocks further taps on the button during the remaining steps
                // before finish.
                activateButton.setEnabled(false);
                SMOmtpServiceHelper.activateGreeting(new GreetingData[] {greeting.toGreetingData()});
                // putExtra adds to the launching intent and returns it, so the result carries the
                // original extras plus the uid under "greeting_activated"; the list screen reads
                // that key.
                final Intent data = getIntent().putExtra("greeting_activated", greeting.getUid());
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(MenuRes.greetingPlaybackMenu, menu);

        // The check uses the greeting's uid, so only a greeting whose uid equals the sentinel
        // loses the delete item.
        if ("DEFAULT_GREETING".equals(greeting.getUid()))
        {
            menu.removeItem(ViewIds.deleteItem);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        if (menuItem.getItemId() == ViewIds.deleteItem)
        {
            new AlertDialog.Builder(this)
                    .setTitle(StringIds.deleteDialogTitle)
                    .setMessage(String.format(getString(StringIds.deleteDialogMessageFormat), 1, getString(StringIds.currentGreetingLabel)))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            SMOmtpServiceHelper.deleteGreetings(new GreetingData[] {greeting.toGreetingData()});
                            // As with activation, the uid goes back under "greeting_deleted" for
                            // the list screen to remove the row.
                            final Intent data = getIntent().putExtra("greeting_deleted", greeting.getUid());
                            setResult(Activity.RESULT_OK, data);
                            finish();
                        }
                    })
                    .create()
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
