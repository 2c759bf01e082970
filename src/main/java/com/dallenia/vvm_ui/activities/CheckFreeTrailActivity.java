/*
 * Decides, for an account whose subscription type is FREE_TRIAL_PREMIUM, whether to show a
 * reminder of the remaining free-trial days, a trial-ended screen, or nothing before moving on to
 * the inbox. onCreate shows a loading layout and asks SubscriptionApi for the day count as a
 * string. The callback parses the count and picks a screen, posting view changes with
 * runOnUiThread. PreferenceStore flags are set as each screen is chosen, so later runs skip that
 * screen while its flag stays set. Every path ends by launching InboxRecyclerViewActivity through
 * launchActivity and finishing this activity: each button, each failure and every other
 * subscription type.
 */
package com.dallenia.vvm_ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.omtp.workers.SMOmtpWorker;

import api.SubscriptionApi;

import app.log2.VvmLog;

import app.resources.TransitionAnims;
import app.resources.ViewIds;
import app.resources.LayoutIds2;
import app.resources.StringIds;

import subscription.SubscriptionType;

public class CheckFreeTrailActivity extends BaseAppCompatActivity {

    /**
     * Replaces the loading layout and builds its text by nesting one string inside another. For 3
     * days, daysLeftFormat formatted with 3 is inserted into freeTrialDaysLeft. A count of 1 uses
     * oneDayLeft, and 0 or less uses noDaysLeft. onSuccess only calls this with 1 to 5.
     */
    private void showFreeTrialDays(int numOfDays) {
        setContentView(LayoutIds2.freeTrialDays);

        TextView text = findViewById(ViewIds.freeTrialDaysText);

        String sday = "";
        if (numOfDays > 1) {
            sday = String.format(getString(StringIds.daysLeftFormat), numOfDays);
        } else if(numOfDays == 1) {
            sday = getString(StringIds.oneDayLeft);

        } else {
            sday = getString(StringIds.noDaysLeft);
        }
        text.setText(String.format(getString(StringIds.freeTrialDaysLeft), sday));

        Button btnUpgrade = findViewById(ViewIds.upgradeButton);
        // All three buttons lead to the same place: the inbox opens and this activity finishes, so
        // Back does not return to this screen.
        btnUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                launchActivity(InboxRecyclerViewActivity.class);
                finish();
            }
        });

        Button btnShowDetails = findViewById(ViewIds.detailsButton);
        btnShowDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                launchActivity(InboxRecyclerViewActivity.class);
                finish();
            }
        });

        Button btnSkip = findViewById(ViewIds.skipButton);
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                launchActivity(InboxRecyclerViewActivity.class);
                finish();
            }
        });
    }

    /**
     * Trial-ended layout. Both buttons open the inbox and finish, the same as in
     * showFreeTrialDays.
     */
    private void showTrialEnded() {

        setContentView(LayoutIds2.trialEnded);

        Button btnUpgrade = findViewById(ViewIds.upgradeButton);
        btnUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchActivity(InboxRecyclerViewActivity.class);
                finish();
            }
        });

        Button btnSkip = findViewById(ViewIds.skipButton);
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchActivity(InboxRecyclerViewActivity.class);
                finish();
            }
        });
    }

    /**
     * Reuses the intent this activity was started with, so its extras carry over, and retargets it
     * at cls. CLEAR_TOP brings an existing instance of the target forward by removing the
     * activities above it. FORWARD_RESULT hands this activity's pending result request on to the
     * target. overridePendingTransition must follow startActivity to replace the default
     * animation.
     */
    private void launchActivity(Class<?> cls) {
        final Intent intent = getIntent();
        intent.setClass(this, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        overridePendingTransition(TransitionAnims.enter, TransitionAnims.exit);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only FREE_TRIAL_PREMIUM accounts query the trial. Any other type goes straight to the
        // inbox in the else branch.
        if( SMOmtpWorker.getCurrentAccount().getSubscriptionType() == SubscriptionType.FREE_TRIAL_PREMIUM) {
            setContentView(LayoutIds2.loading);

            TextView text = findViewById(ViewIds.loadingText);
            text.setText(StringIds.checkingFreeTrial);

            // The answer arrives through the callback rather than as a return value, and the
            // loading text stays on screen until then.
            SubscriptionApi.getInstance().getFreeTrialDays(new SubscriptionApi.TrialDaysCallback() {
                @Override
                public void onFailure(String error) {
                    // A failed lookup does not block the user: the error is logged and the inbox
                    // opens.
                    VvmLog.error("Error getting number of free trial days: '%s'", error);
                    launchActivity(InboxRecyclerViewActivity.class);
                    finish();
                }

                @Override
                public void onSuccess(String result) {
                    try {
                        // The result must be a plain decimal integer. Empty text or "3 days"
                        // throws NumberFormatException and leads to the inbox through the catch
                        // below.
                        int numberOfDays = Integer.parseInt(result);

                        // Examples: 0 or -2 shows the trial-ended screen if it was not shown
                        // before, and 3 shows the days screen under the same rule. 6, or any case
                        // whose flag is already set, goes to the inbox. Each flag is set before
                        // its screen is posted, so the screen counts as shown even if the user
                        // leaves at once.
                        if(numberOfDays <= 0 && !PreferenceStore.isTrialEndedShown()) {
                            PreferenceStore.setTrialEndedShown(true);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showTrialEnded();
                                }
                            });
                        } else if (numberOfDays > 0 && numberOfDays <= 5  && !PreferenceStore.isTrialDaysShown()) {
                            // Show days must 5 or less
                            PreferenceStore.setTrialDaysShown(true);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showFreeTrialDays(numberOfDays);
                                }
                            });
                        } else {
                            launchActivity(InboxRecyclerViewActivity.class);
                            finish();
                        }
                    } catch (NumberFormatException e) {
                        VvmLog.error("Error parsing number of free trial days: '%s'", e);
                        launchActivity(InboxRecyclerViewActivity.class);
                        finish();
                    }
                }
            });
        } else {
            launchActivity(InboxRecyclerViewActivity.class);
            finish();
        }
    }
}
