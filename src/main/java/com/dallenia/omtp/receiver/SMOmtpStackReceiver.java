/*
 * Consumes status broadcasts from the OMTP stack and reacts to a few of them. Each action string
 * selects one branch, and a missing extras bundle is replaced with an empty one so every branch
 * can read default values. A SUBSCRIBER_READY provisioning status starts a voicemail sync, and TUI
 * language results record whether language setup completed. Failures caused by authentication in
 * language, password and sync results are logged to analytics and may queue a throttled
 * provisioning status request. NEW_VOICEMAIL and full-sync completion share a static counter, and
 * most other branches only log.
 */
package com.dallenia.omtp.receiver;

import account.AccountDetails;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.common.voicemail.data.QuotaRootInfo;
import com.dallenia.common.voicemail.service.SMOmtpServiceHelper;
import com.dallenia.common.voicemail.service.VoicemailService;
import com.dallenia.omtp.workers.SMOmtpWorker;

import greeting.RequestOptions2;

import mail.ProvisioningException;

import provisioning.ProvisioningStatus;

import app.log2.VvmLog;

import app.analytics.FirebaseEvents;

/**
 * Listens for events from the OMTP stack.
 */
public class SMOmtpStackReceiver extends BroadcastReceiver {
    /**
     * Counts NEW_VOICEMAIL broadcasts since the last FULL_SYNCHRONIZATION completion, which logs
     * the count and resets it to 0. For example, three NEW_VOICEMAIL broadcasts followed by a full
     * sync log 3 and leave 0. Being static, the count lasts for the whole process.
     */
    private static int newVoicemailCount = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Bundle extra = intent.getExtras();
        VvmLog.debug("Received omtp stack intent action %s extras %s", action, extra == null ? "null" : extra);

        // With an empty Bundle in place of null, the later get calls return null or defaults such
        // as 0 and false.
        if (extra == null) {
            extra = new Bundle();
        }

        if ("com.dallenia.vmserver.omtp.action.STATUS".equals(action)) {
            ProvisioningStatus provisioningStatus = (ProvisioningStatus) extra.get("provisioning_status");
            if (provisioningStatus != null) {
                VvmLog.debug("Received PROVISIONING_STATUS %s", provisioningStatus.toString());
                // Only SUBSCRIBER_READY acts: new and blocked subscribers are ignored, and any
                // other status is only logged.
                switch (provisioningStatus) {
                    case SUBSCRIBER_READY:
                        SMOmtpServiceHelper.syncVoiceMail();
                        break;

                    case SUBSCRIBER_NEW:
                    case SUBSCRIBER_BLOCKED:
                        break;

                    default:
                        VvmLog.debug("Received ProvisioningStatus %s", provisioningStatus.toString());
                        break;
                }
            }
        } else if ("com.dallenia.vmserver.omtp.action.PROVIDER".equals(action)) {
            // Nothing to do for provider updates.
        } else if ("com.dallenia.vmserver.omtp.action.QUOTA".equals(action)) {
            QuotaRootInfo quotaRootInfo = (QuotaRootInfo) extra.getParcelable("quota_value");
            if (quotaRootInfo != null) {
                VvmLog.debug("Received quota: %d messages over quota for %s", quotaRootInfo.getOverQuotaMessageCount(), quotaRootInfo.getFolderName());
            }
        } else if ("com.dallenia.vmserver.omtp.action.MESSAGE".equals(action)) {
            String caller = (String) extra.get("sender");
            long duration = extra.getLong("duration");
            long arrival = extra.getLong("time");
            boolean handled = extra.getBoolean("new_message_deposited");
        } else if ("com.dallenia.vmserver.omtp.action.DATA_CHANNEL".equals(action)) {
            VoicemailService.ConnectivityStatus connectivity_status = (VoicemailService.ConnectivityStatus) extra.get("connectivity_status");
            VoicemailService.AuthenticationError authenticationError = (VoicemailService.AuthenticationError) extra.get("authentication_error");


            // The listed errors are recognised but need no action here.
            if (authenticationError != null) {
                switch (authenticationError) {
                    case UNKNOWN_USER:
                    case BLOCKED_USER:
                    case INVALID_PASSWORD:
                    case NOT_ACTIVATED:
                    case NOT_PROVISIONED:
                    case NOT_INITIALIZED:
                    case UNKNOWN_CLIENT:
                    case UNKNOWN:
                        break;

                    default:
                        VvmLog.debug("Received unhandled AuthenticationError %s", connectivity_status.toString());
                }
            }

            // The connectivity states listed are accepted without action; only other values are
            // logged.
            if (connectivity_status != null) {
                switch (connectivity_status) {
                    case CONNECTIVITY_OK:
                    case CONNECTIVITY_KO:
                    case MESSAGE_WAITING:
                        break;
                    default:
                        VvmLog.debug("Received unhandled ConnectivityStatus %s", connectivity_status.toString());
                        break;
                }
            }
        } else if ("com.dallenia.vmserver.omtp.action.NOTIF_CHANNEL".equals(action)) {
            VoicemailService.ConnectivityStatus status = (VoicemailService.ConnectivityStatus) extra.get("connectivity_status");
            if (status != null) {
                switch (status) {
                    case CONNECTIVITY_OK:
                    case CONNECTIVITY_KO:
                    case MESSAGE_WAITING:
                        break;
                    default:
                        VvmLog.debug("Received unhandled ConnectivityStatus %s", status.toString());
                        break;
                }
            }
        } else if ("com.dallenia.vmserver.omtp.action.GREETINGS_ERROR".equals(action)) {
            RequestOptions2 updateType = (RequestOptions2) extra.get("greeting_update_type");
            String greetingId = extra.getString("greeting_id");
            if (updateType != null) {
                switch (updateType) {
                    case FETCH_GREETINGS_CONTENT:
                    case VOICE_SIGNATURE:
                    case ACTIVATE_REQUIRED:
                    case UPLOAD_REQUIRED:
                    case NORMAL:
                    case UNKNOWN:
                        break;
                    default:
                        VvmLog.debug("Received unhandled RequestOptions2 %s fo id %s", updateType.toString(), greetingId);
                        break;
                }
            }

        } else if ("com.dallenia.vmserver.omtp.action.GREETINGS_STATUS_UPDATE".equals(action)) {
            RequestOptions2 updateType = (RequestOptions2) extra.get("greeting_update_type");
            if (updateType != null) {
                switch (updateType) {
                    case FETCH_GREETINGS_CONTENT:
                    case VOICE_SIGNATURE:
                    case ACTIVATE_REQUIRED:
                    case UPLOAD_REQUIRED:
                    case NORMAL:
                    case UNKNOWN:
                        break;
                    default:
                        VvmLog.debug("Received unhandled RequestOptions2 %s", updateType.toString());
                        break;
                }
            }
        } else if ("com.dallenia.vmserver.omtp.action.CHANGE_TUI_LANGUAGE".equals(action)) {
            // Any exception marks language setup as incomplete. An AuthenticationException cause
            // also logs an analytics event with the current account name, or "null" when there is
            // no account, and queues a provisioning status request.
            Exception exception = (Exception) extra.getSerializable("error_exception");
            if (exception != null) {
                VvmLog.error("Received CHANGE_TUI_LANGUAGE_ACTION with error", exception);
                Throwable cause = exception.getCause();
                if ((cause != null) && (cause instanceof ProvisioningException.AuthenticationException)) {
                    String errorMsg = cause.getMessage();
                    VvmLog.error("Received NoException of " + errorMsg);
                    AccountDetails account = SMOmtpWorker.getCurrentAccount();
                    FirebaseEvents.logImapException("CHANGE_TUI_LANGUAGE",
                            errorMsg,
                            account != null? account.getAccountName() : "null");
                    SMOmtpWorker.enqueueThrottledProvisioningStatusRequest();
                }
                PreferenceStore.setSetupLanguageComplete(false);
            } else {
                VvmLog.debug("Received CHANGE_TUI_LANGUAGE_ACTION with no error");
                PreferenceStore.setSetupLanguageComplete(true);
            }

        } else if ("com.dallenia.vmserver.omtp.action.CHANGE_TUI_CHANGE_PASSWORD".equals(action)) {
            // The password result never changes preferences. An authentication cause triggers the
            // same analytics event and provisioning request as the language case.
            Exception exception = (Exception) extra.getSerializable("error_exception");
            if (exception != null) {
                VvmLog.error("Received CHANGE_TUI_CHANGE_PASSWORD with Exception: " + exception.getMessage());
                Throwable cause = exception.getCause();
                if ((cause != null) && (cause instanceof ProvisioningException.AuthenticationException)) {
                    String errorMsg = cause.getMessage();
                    VvmLog.error("CHANGE_TUI_CHANGE_PASSWORD_ACTION received NoException of " + errorMsg);
                    AccountDetails account = SMOmtpWorker.getCurrentAccount();
                    FirebaseEvents.logImapException("CHANGE_TUI_PASSWORD",
                            errorMsg,
                            account != null? account.getAccountName() : "null");
                    SMOmtpWorker.enqueueThrottledProvisioningStatusRequest();
                }
                VvmLog.error("Received CHANGE_TUI_CHANGE_PASSWORD_ACTION with error", exception);
            } else {
                VvmLog.debug("Received CHANGE_TUI_CHANGE_PASSWORD_ACTION with no error");
            }

        } else if ("com.dallenia.vmserver.omtp.action.XCLOSE_NUT_STATUS_UPDATE".equals(action)) {
            boolean nutSupported = extra.getBoolean("xclose_nut_status_key");
        } else if ("com.dallenia.vmserver.omtp.action.SYNC_COMPLETE".equals(action)) {
            VoicemailService.ActivationStep syncFlag = (VoicemailService.ActivationStep) extra.getSerializable("sync_flag");
            // The extra is cast to Exception, so it must hold an Exception subclass or be absent.
            Throwable syncExceptionFlag = (Exception) extra.getSerializable("sync_exception_flag");
            if (syncExceptionFlag != null) {
                VvmLog.error("Received SYNC_COMPLETE_ACTION with Exception: " + syncExceptionFlag.getMessage());
                Throwable cause = syncExceptionFlag.getCause();
                if ((cause != null) && (cause instanceof ProvisioningException.AuthenticationException)) {
                    String errorMsg = cause.getMessage();
                    VvmLog.error("Received NoException of " + errorMsg);
                    AccountDetails account = SMOmtpWorker.getCurrentAccount();
                    // The analytics event is named after the sync flag, or "SYNC" when the flag is
                    // null.
                    FirebaseEvents.logImapException(syncFlag != null ? syncFlag.name() : "SYNC",
                            errorMsg,
                            account != null? account.getAccountName() : "null");
                    // Only a cause message containing "Failed to authenticate" queues a
                    // provisioning status request and returns early; other authentication messages
                    // are only logged.
                    if (!TextUtils.isEmpty(errorMsg) && errorMsg.contains("Failed to authenticate")) {
                        SMOmtpWorker.enqueueThrottledProvisioningStatusRequest();
                        return;
                    }
                }
            } else if (syncFlag != null) {
                VvmLog.debug("Received SYNC_COMPLETE_ACTION with sync_flag: " + syncFlag.name());
                // The counter is reset only on the path without an exception, so a full sync that
                // reports an error leaves it unchanged.
                switch (syncFlag) {
                    case FULL_SYNCHRONIZATION: {
                        VvmLog.debug("%d new voicemails added during this FULL_SYNCHRONIZATION SYNC_COMPLETE_ACTION", newVoicemailCount);
                        newVoicemailCount = 0;
                    }
                    break;
                    default:
                        break;
                }
            } else {
                VvmLog.error("Received SYNC_COMPLETE_ACTION with null SyncFlag");
            }
        } else if ("com.dallenia.vmserver.omtp.action.NEW_VOICEMAIL".equals(action)) {
            // Every NEW_VOICEMAIL raises the count by one, with no upper bound, until the next
            // full-sync completion.
            newVoicemailCount++;
            VvmLog.debug("Reveived NEW_VOICEMAIL. Total new voicemails %d", newVoicemailCount);
        } else {
            // PROVIDER has its own empty branch, so it does not reach this error log; any action
            // without a branch does.
            VvmLog.error("Received unhandled action %s", action);
        }
    }
}
