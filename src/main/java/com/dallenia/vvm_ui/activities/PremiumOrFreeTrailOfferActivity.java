/*
 * Routes the user by subscription type. BASIC accounts are checked for free-trial eligibility and
 * may see a free-trial or premium offer. FREE_TRIAL_PREMIUM accounts are handed to
 * CheckFreeTrailActivity, and any other type goes to the inbox. In the BASIC case onCreate shows a
 * loading layout while SubscriptionApi answers with two strings. Offer screens are posted to the
 * UI thread, and each button, failure and non-"YES" answer ends by launching
 * InboxRecyclerViewActivity and finishing this activity.
 */
package com.dallenia.vvm_ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dallenia.omtp.workers.SMOmtpWorker;

import account.AccountDetails;

import api.SubscriptionApi;

import app.log2.VvmLog;

import app.resources.TransitionAnims;
import app.resources.ViewIds;
import app.resources.LayoutIds2;
import app.resources.StringIds;

import subscription.SubscriptionType;

public class PremiumOrFreeTrailOfferActivity extends BaseAppCompatActivity {

    /**
     * Free-trial offer. Both buttons only open the inbox and finish, so paying and postponing lead
     * to the same place.
     */
    private void showFreeTrialOffer() {
        setContentView(LayoutIds2.freeTrialOffer);

        Button btnPayMonths = findViewById(ViewIds.payMonthsButton);
        btnPayMonths.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                launchActivity(InboxRecyclerViewActivity.class);
                finish();
            }
        });

        Button btnUpgradeLater = findViewById(ViewIds.upgradeLaterButton);
        btnUpgradeLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                launchActivity(InboxRecyclerViewActivity.class);
                finish();
            }
        });
    }

    /**
     * Premium offer, built the same way as showFreeTrialOffer. The upgrade and later buttons both
     * open the inbox.
     */
    private void showPremiumOffer() {
        setContentView(LayoutIds2.premiumOffer);

        Button btnUpgrade = findViewById(ViewIds.upgradeButton);
        btnUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                launchActivity(InboxRecyclerViewActivity.class);
                finish();
            }
        });

        Button btnUpgradeLater = findViewById(ViewIds.upgradeLaterButton);
        btnUpgradeLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                launchActivity(InboxRecyclerViewActivity.class);
                finish();
            }
        });
    }

    /**
     * Unlike the copy in CheckFreeTrailActivity, this adds NEW_TASK with CLEAR_TASK. The target
     * therefore starts a fresh task, and the activities already in that task are removed. This
     * activity's own intent is reused, so its extras travel along.
     */
    private void launchActivity(Class<?> cls) {
        final Intent intent = getIntent();
        intent.setClass(this, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(TransitionAnims.enter, TransitionAnims.exit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The account is read once. Its type is tested in order: BASIC, then FREE_TRIAL_PREMIUM,
        // then everything else.
        AccountDetails mAccountMe = SMOmtpWorker.getCurrentAccount();

        if( mAccountMe.getSubscriptionType() ==  SubscriptionType.BASIC) {
            setContentView(LayoutIds2.loading);

            TextView text = findViewById(ViewIds.loadingText);
            text.setText(StringIds.checkingEligibility);

            SubscriptionApi.getInstance().getFreeTrialEligibility(new SubscriptionApi.EligibilityCallback() {
                @Override
                public void onSuccess(String over60Days, String under60Days) {
                    // over60Days takes priority, so when both are "YES" the free-trial offer is
                    // shown. The comparison is exact and case-sensitive: "yes" and null count as
                    // no. When neither value is "YES", the inbox opens.
                    if ("YES".equals(over60Days)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showFreeTrialOffer();
                            }
                        });


                    } else if ("YES".equals(under60Days)){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showPremiumOffer();
                            }
                        });
                    } else {
                        launchActivity(InboxRecyclerViewActivity.class);
                        finish();
                    }
                }

                @Override
                public void onFailure(String error) {
                    VvmLog.error("Error getting Free Trial Eligibility: '%s'", error);
                    launchActivity(InboxRecyclerViewActivity.class);
                    finish();
                }
            });
        } else if( mAccountMe.getSubscriptionType() ==  SubscriptionType.FREE_TRIAL_PREMIUM) {
            // The trial check continues in CheckFreeTrailActivity. No layout is set on this path,
            // and setVisible(false) hides the window while the activity finishes.
            launchActivity(CheckFreeTrailActivity.class);
            setVisible(false);
            finish();
        } else {
            launchActivity(InboxRecyclerViewActivity.class);
            setVisible(false);
            finish();
        }
    }
}
