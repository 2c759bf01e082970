/*
 * Routes broadcasts from the OMTP stack to the notification and UI layer. A new-voicemail action
 * looks the message up by its UID in the provider for the given folder, notifies only for the
 * Inbox, and reports every found message to VttSubscriptionManager. A completed sync refreshes
 * notifications, but only after a full synchronization. A status action shows or cancels the
 * PIN-change alert and may send the user to password setup. A quota action passes the quota info
 * on to the notifier.
 */
package com.dallenia.vvm_ui.receivers;

import account.AccountDetails;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.log2.VvmLog;
import app.notify.VttSubscriptionManager;
import app.ui.NavigationUtils;
import app.ui.VoicemailNotifier;

import com.dallenia.common.app.AppApplication;
import com.dallenia.common.voicemail.data.QuotaRootInfo;
import com.dallenia.common.voicemail.data.SMVoicemailProvider;
import com.dallenia.common.voicemail.data.Voicemail;
import com.dallenia.common.voicemail.data.VoicemailUris;
import com.dallenia.common.voicemail.service.VoicemailService;
import com.dallenia.omtp.workers.SMOmtpWorker;
import com.dallenia.vvm_ui.activities.SetupTUIPasswordActivity;
import com.dallenia.vvm_ui.activities.WelcomeActivity;

/**
 * Receives broadcasts sent by the OMTP stack about new voicemails, status changes,
 * quota changes and the result of synchronizing voicemails.
 */
public class OmtpNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        final Bundle bundle = intent.getExtras();
        VvmLog.debug("Received omtp stack intent action %s extras %s", action, bundle != null ? bundle : "null");

        // Each branch compares the action string exactly, and an unmatched action falls through
        // with nothing done.
        if ("com.dallenia.vmserver.omtp.action.NEW_VOICEMAIL".equals(action)) {
            final String uid = intent.getStringExtra("voicemail_uid");
            // The folder authority in the extra decides which provider is searched. If no provider
            // is returned for it, the branch only logs an error.
            final VoicemailUris.FolderAuthority folderIdAuthority = VoicemailUris.FolderAuthority.fromDBAuthority(intent.getStringExtra("folder_authority"));
            SMVoicemailProvider provider = SMVoicemailProvider.getProvider(folderIdAuthority);
            if (provider != null) {
                Voicemail voicemail = provider.getVoicemailBySourceId(uid);
                if (voicemail != null) {
                    VvmLog.debug("Received NEW_VOICEMAIL_ACTION: UID: %s vmId %d for %s", uid, voicemail.getId(), folderIdAuthority);
                    // Only show notifications for the Inbox
                    if (VoicemailUris.FolderAuthority.INBOX == folderIdAuthority)
                        VoicemailNotifier.onNewVoicemail(voicemail);
                    // This runs for messages in any folder, not only the Inbox, so subscription
                    // tracking sees every new message.
                    VttSubscriptionManager.onNewMessage(voicemail, folderIdAuthority);
                } else {
                    VvmLog.error(
                            "Received NEW_VOICEMAIL_ACTION but no voicemail found for UID: '%s'", uid);
                }
            } else {
                VvmLog.error("Received NEW_VOICEMAIL_ACTION but no voicemail provider found for FolderIdDBAuthority '%s'", folderIdAuthority);
            }
        } else if ("com.dallenia.vmserver.omtp.action.SYNC_COMPLETE".equals(action)) {
            // Both extras are read from the bundle, so a broadcast without extras is logged and
            // dropped.
            if (bundle != null) {
                final VoicemailService.ActivationStep activationStep = (VoicemailService.ActivationStep) bundle
                        .getSerializable("sync_flag");
                final Exception exception = (Exception) bundle.getSerializable("sync_exception_flag");

                // A reported exception takes precedence over the step: a failed sync is only
                // logged, even when it carries a step.
                if (exception != null) {
                    VvmLog.error("Received SYNC_COMPLETE_ACTION with Exception: "
                            + exception.getMessage());
                } else if (activationStep == null) {
                    VvmLog.error("SYNC_FLAG_KEY is null with action: " + action);
                } else {
                    // Only FULL_SYNCHRONIZATION refreshes notifications, and every other
                    // activation step is ignored.
                    switch (activationStep) {
                        case FULL_SYNCHRONIZATION:
                            VoicemailNotifier.refreshNotifications();
                            break;
                        default:
                            break;
                    }
                }
            } else {
                VvmLog.error("bundle is null with action: " + action);
            }
        } else if ("com.dallenia.vmserver.omtp.action.STATUS".equals(action)) {
            // This reads the account state at the moment the broadcast arrives, so each status
            // broadcast re-evaluates the PIN alert.
            final AccountDetails currentAccount = SMOmtpWorker.getCurrentAccount();
            // A missing account and one whose PIN is set are treated alike: the PIN alert is removed.
            if (currentAccount == null || !currentAccount.needsPinChange()) {
                VoicemailNotifier.cancelNeedPinAlert();
            } else {
                VoicemailNotifier.showNeedPinAlert();

                // show TUIPasswordActivity
                final Activity activity = AppApplication.getCurrentActivity();
                // The password screen is launched only over a live activity that is not already
                // the password or welcome screen. This stops a repeated status broadcast from
                // stacking a second setup screen.
                if (activity != null &&
                        !activity.isFinishing() &&
                        !(activity instanceof SetupTUIPasswordActivity) &&
                        !(activity instanceof WelcomeActivity)) {
                    VvmLog.debug("Launching TUIPasswordActivity");
                    NavigationUtils.launchSetupPassword(activity);
                    // The old activity is hidden and its whole task affinity is finished, so the
                    // setup screen is left without the previous screens behind it.
                    activity.setVisible(false);
                    activity.finishAffinity();
                }
            }
        } else if ("com.dallenia.vmserver.omtp.action.QUOTA".equals(action)) {
            if (bundle != null) {
                final QuotaRootInfo quotaRootInfo = bundle
                        .getParcelable("quota_value");
                // The parcelable is passed on as read, so a bundle without the quota key gives the
                // notifier null.
                VoicemailNotifier.onQuotaChanged(quotaRootInfo);
            } else {
                VvmLog.error("bundle is null with action: " + action);
            }
        }
    }
}
