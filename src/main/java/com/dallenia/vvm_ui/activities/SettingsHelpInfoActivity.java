/*
 * Shows the help and info screen, whose online help, rate-us and reset buttons all go through the
 * one onClick. The rate-us button is hidden unless SMOmtpWorker reports an active current account,
 * and the hidden help item is registered but kept gone. The reset button opens a confirmation
 * dialog fragment whose positive button starts ResetManager's asynchronous reset.
 */
package com.dallenia.vvm_ui.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import account.AccountDetails;
import app.analytics.FirebaseEvents;
import rating.RateUsHelper;
import app.resources.LayoutIds2;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.ui.NavigationUtils;

import com.dallenia.common.utils.OmtpHelpUrls;
import com.dallenia.omtp.workers.SMOmtpWorker;
import com.dallenia.utils.ResetManager;

public class SettingsHelpInfoActivity extends BaseAppCompatActivity implements View.OnClickListener {
    View contactButton;
    View resetButton;
    View hiddenView;
    View rateUsButton;

    @Override
    public void onClick(View v) {
        if (v.getId() == ViewIds.onlineHelpButton) {
            FirebaseEvents.logSimpleEvent("OMTPSettingsHelpBtn");
            NavigationUtils.launchWebView(this, OmtpHelpUrls.getHelpUrl());
        } else if (v.getId() == ViewIds.hiddenHelpItem) {
            // ignore
        } else if (v.getId() == ViewIds.rateUsButton) {
            RateUsHelper.showRateUs(this, "SettingsHelpRateUs", FirebaseEvents.subscriptionStatusName());
        } else if (v.getId() == ViewIds.resetButton) {
            ResetConfirmationDialogFragment dialog = new ResetConfirmationDialogFragment();
            dialog.show(getSupportFragmentManager(), "ResetConfirmationDialogFragment");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds2.viewHelpInfo);
        setupToolbar();
        Toolbar toolbar = (Toolbar)findViewById(ViewIds.toolbar);
        // The toolbar's navigation icon finishes this screen directly.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingsHelpInfoActivity.this.finish();
            }
        });

        contactButton = findViewById(ViewIds.onlineHelpButton);
        contactButton.setOnClickListener(this);
        rateUsButton = findViewById(ViewIds.rateUsButton);
        rateUsButton.setOnClickListener(this);
        AccountDetails account = SMOmtpWorker.getCurrentAccount();
        // A null account and an inactive one both hide the rate-us button.
        if (account == null || !account.isActive()) {
            rateUsButton.setVisibility(View.GONE);
        }
        resetButton = findViewById(ViewIds.resetButton);
        resetButton.setOnClickListener(this);
        hiddenView = findViewById(ViewIds.hiddenHelpItem);
        hiddenView.setOnClickListener(this);
        hiddenView.setVisibility(View.GONE);
    }

    /**
     * Public and static so the fragment manager can recreate it through its no-argument
     * constructor after a configuration change; the negative button only closes the dialog.
     */
    public static class ResetConfirmationDialogFragment extends androidx.fragment.app.DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                    .setTitle(StringIds.resetDialogTitle)
                    .setMessage(StringIds.resetDialogMessage)
                    .setPositiveButton(StringIds.resetDialogConfirm, (DialogInterface dialog, int which) -> {
                        ResetManager.doResetAsync(true, true, true);
                    })
                    .setNegativeButton(StringIds.resetDialogCancel, (DialogInterface dialog, int which) -> {
                        // Dismiss
                    })
                    .create();
        }
    }
}
