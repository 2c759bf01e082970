/*
 * Gates setup on acceptance of the current terms and conditions. onCreate shows a title screen,
 * asks TermsRepository for the current terms version and compares it with the accepted version in
 * PreferenceStore. A match goes straight to SetupActivity; otherwise the terms text is fetched and
 * showTerms offers accept and decline buttons. A fetch failure leads to SetupErrorActivity. Every
 * exit retargets this activity's own launch intent, starts the next screen and finishes this one.
 */
package com.dallenia.vvm_ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import af.TermsRepository;

import com.dallenia.common.utils.PreferenceStore;

import app.resources.TransitionAnims;
import app.resources.ViewIds;
import app.resources.LayoutIds2;
import app.resources.StringIds;

import app.log2.VvmLog;

public class TermsAndConditionsActivity extends BaseAppCompatActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Placeholder layout shown while the version is fetched; showTerms later replaces it with
        // the terms layout.
        setContentView(LayoutIds2.termsActivity);

        TextView tv_title = findViewById(ViewIds.titleText);
        tv_title.setText(StringIds.termsTitle);

        TermsRepository.getInstance().fetchVersion(new TermsRepository.TermsCallback()
        {

            @Override
            public void onFailure(String failure)
            {
                VvmLog.debug("Error getting TC version: '%s'", failure);
                openSetupErrorScreen();
                finish();
            }

            @Override
            public void onSuccess(String version)
            {
                // Only an exact string match skips the terms: stored "2" against fetched "2" goes
                // to setup, while stored "2" against fetched "3" fetches and shows the text again.
                if (PreferenceStore.getTermsVersion().equals(version))
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            openSetupScreen();
                            finish();
                        }
                    });
                }
                else
                {
                    // The text callback hands back its own version string, and that value, not the
                    // one from fetchVersion, is what accepting saves.
                    TermsRepository.getInstance().fetchText(new TermsRepository.TermsTextCallback()
                    {
                        @Override
                        public void onFailure(String failure)
                        {
                            VvmLog.debug("Error getting TC text: '%s'", failure);
                            openSetupErrorScreen();
                            finish();
                        }

                        @Override
                        public void onTermsText(String text, final String version)
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // showTerms replaces the content view and wires buttons, so it
                                    // is run through runOnUiThread.
                                    showTerms(text, version);
                                }
                            });

                        }
                    });
                }
            }
        });
    }

    /**
     * Swaps in the terms layout, so the views looked up below come from termsContent rather than
     * the initial title layout.
     */
    private void showTerms(String text, final String version)
    {
        setContentView(LayoutIds2.termsContent);

        TextView tvShowTerms = findViewById(ViewIds.termsText);
        tvShowTerms.setText(text);

        Button acceptButton = findViewById(ViewIds.acceptButton);
        acceptButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Saving the accepted version makes the next comparison in onCreate match, so the
                // same version is not shown twice.
                PreferenceStore.setTermsVersion(version);
                openSetupScreen();
                finish();
            }
        });

        Button declineButton = findViewById(ViewIds.declineButton);
        declineButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                openDeclineScreen();
                finish();
            }
        });
    }

    /**
     * Reusing getIntent keeps any extras this activity was started with;
     * FLAG_ACTIVITY_FORWARD_RESULT passes the duty of returning a result on to the started
     * activity, and callers finish this one right after.
     */
    private void openSetupErrorScreen()
    {
        Intent intent = getIntent();
        intent.setClass(this, SetupErrorActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        overridePendingTransition(TransitionAnims.enter, TransitionAnims.exit);
    }


    /**
     * Same intent reuse and flags as the error screen, targeting SetupActivity.
     */
    private void openSetupScreen()
    {
        Intent intent = getIntent();
        intent.setClass(this, SetupActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        overridePendingTransition(TransitionAnims.enter, TransitionAnims.exit);
    }

    /**
     * Same intent reuse and flags, targeting the decline screen.
     */
    private void openDeclineScreen()
    {
        Intent intent = getIntent();
        intent.setClass(this, TermsAndConditionsDecelineActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        overridePendingTransition(TransitionAnims.enter, TransitionAnims.exit);
    }
}
