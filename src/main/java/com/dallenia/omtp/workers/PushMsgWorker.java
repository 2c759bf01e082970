/*
 * Routes incoming SMS, FCM voicemail pushes, VTT messages, subscription and account changes, reset
 * requests and ZipDumpUtil upload requests through WorkManager so their handling runs in the
 * background. enqueueWork maps each intent action to a one-time request whose input Data holds the
 * action plus only the extras that action needs. doWork reads the action back and dispatches to
 * the logger from AppGraph, VttHandler, VttSubscriptionManager, ResetManager or ZipDumpUtil. The
 * key strings written in createWorkRequestFromPushIntent and read in doWork must match. SMS
 * handling and the three upload actions wait for a connected network; the other requests carry no
 * constraints.
 */
package com.dallenia.omtp.workers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;
import android.provider.Telephony;
import android.text.TextUtils;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import core.AppGraph;
import app.log2.VvmLog;
import app.remoteconfig.listeners.Logger;
import app.notify.VttSubscriptionManager;

import com.dallenia.common.app.AppApplication;
import com.dallenia.common.utils.ZipDumpUtil;
import com.dallenia.utils.ResetManager;
import com.dallenia.vtt.VttHandler;

import java.util.ArrayList;

public class PushMsgWorker extends Worker {

    /**
     * Key for the intent action; doWork branches on the value stored here.
     */
    private static final String PUSH_ACTION_KEY = "action";

    // SMS keys
    private static final String SMS_PDUS_BASE_KEY = "pdu_";
    /**
     * Copied from the SMS broadcast's "format" extra; may be null.
     */
    private static final String SMS_FORMAT_KEY = "format";
    /**
     * Holds the port of the intent's data URI, or -1 when there is none.
     */
    private static final String SMS_PORT_KEY = "port";

    // Account changed keys
    private static final String ACCOUNT_CHANGED_CARRIERSYNCEVENT_KEY = "carrierSyncEvent";
    /**
     * These keys name both the incoming intent extras and the Data entries, so each value is
     * copied under the same key.
     */
    private static final String ACCOUNT_CHANGED_KBACCOUNTUPDATED_KEY = "kbAccountUpdated";
    private static final String ACCOUNT_CHANGED_KBACCOUNTCLOSED_KEY = "kbAccountClosed";
    private static final String ACCOUNT_CHANGED_KBACCOUNTCLOSEREASON_KEY = "kbAccountCloseReason";

    public PushMsgWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Returns null for unknown actions and for SMS intents with no extras; enqueueWork then logs
     * and queues nothing. The network constraint is built once but applied only to the SMS branch
     * and the three upload branches.
     */
    private static WorkRequest createWorkRequestFromPushIntent(Intent intent) {
        String action = intent.getAction();
        Constraints workerConstraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

        // Sender and message are copied as-is and either may be null; doWork then skips the push
        // and returns failure.
        if ("com.dallenia.omtp.workers.OMTP_FCM_RECEIVED_ACTION".equals(action)) {
            String senderId = intent.getStringExtra("fcm_sender_id");
            String omtpMsg = intent.getStringExtra("fcm_omtp_msg");

            Data data = new Data.Builder()
                    .putString("fcm_sender_id", senderId)
                    .putString("fcm_omtp_msg", omtpMsg)
                    .putString(PUSH_ACTION_KEY, action)
                    .build();

            return ((OneTimeWorkRequest.Builder) new OneTimeWorkRequest.Builder(PushMsgWorker.class)
                    .setInputData(data)
                    ).build();
        } else if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action)
                || Telephony.Sms.Intents.DATA_SMS_RECEIVED_ACTION.equals(action)) {

            BaseBundle extras = intent.getExtras();
            // With no extras the SMS branch logs and falls through to the null return at the end.
            if (extras != null) {

                int port = -1;
                Uri intentData = intent.getData();
                if (intentData != null) {
                    // Uri.getPort also returns -1 when the URI has no explicit port, so -1 means
                    // either no data URI or no port.
                    port = intentData.getPort();
                }

                Data.Builder builder = new Data.Builder();
                // With no "pdus" extra no pdu keys are written, and doWork ends up passing an
                // empty array to the logger. Across processes the PDUs arrive as an Object[].
                Object[] pdus = (Object[]) extras.get("pdus");

                if (pdus != null) {
                    for (int i = 0; i < pdus.length; i++) {
                        // Each PDU gets its own indexed key because Data holds only flat values; a
                        // two-part message writes pdu_0 and pdu_1. doWork reads back until the
                        // first missing index, so indices must stay contiguous from 0.
                        builder.putByteArray(SMS_PDUS_BASE_KEY + i, (byte[]) pdus[i]);
                    }
                }

                // A null format is stored as-is and logged by doWork.
                builder.putString(SMS_FORMAT_KEY, extras.getString(SMS_FORMAT_KEY));
                builder.putInt(SMS_PORT_KEY, port);
                builder.putString(PUSH_ACTION_KEY, action);

                return ((OneTimeWorkRequest.Builder) new OneTimeWorkRequest.Builder(PushMsgWorker.class)
                        .setInputData(builder.build())
                        .setConstraints(workerConstraints)
                        ).build();
            } else {
                VvmLog.error("received %s with null extras", action);
            }
        } else if ("com.dallenia.omtp.workers.VTT_FCM_RECEIVED_ACTION".equals(action)) {
            // Only the VTT message string and the action are carried; no network constraint is
            // set.
            Data data = new Data.Builder()
                    .putString("vtt_message", intent.getStringExtra("vtt_message"))
                    .putString(PUSH_ACTION_KEY, action)
                    .build();

            return ((OneTimeWorkRequest.Builder) new OneTimeWorkRequest.Builder(PushMsgWorker.class)
                    .setInputData(data)
                    ).build();
        } else if ("com.dallenia.omtp.workers.KB_SUBSCRIPTION_CHANGED_EVENT_RECEIVED_ACTION".equals(action)) {
            // Carries only the action; doWork needs nothing else to refetch subscriptions.
            Data data = new Data.Builder().putString(PUSH_ACTION_KEY, action).build();

            return ((OneTimeWorkRequest.Builder) new OneTimeWorkRequest.Builder(PushMsgWorker.class).setInputData(data)).build();
        } else if ("com.dallenia.omtp.workers.FCM_KB_ACCOUNT_CHANGED_EVENT_RECEIVED_ACTION".equals(action)) {
            // Missing boolean extras default to false, matching the defaults doWork uses.
            String carrierSyncEvent = intent.getStringExtra(PushMsgWorker.ACCOUNT_CHANGED_CARRIERSYNCEVENT_KEY);
            boolean kbUpdated = intent.getBooleanExtra(PushMsgWorker.ACCOUNT_CHANGED_KBACCOUNTUPDATED_KEY, false);
            boolean kbClosed = intent.getBooleanExtra(PushMsgWorker.ACCOUNT_CHANGED_KBACCOUNTCLOSED_KEY, false);
            String kbClosedReason = intent.getStringExtra(PushMsgWorker.ACCOUNT_CHANGED_KBACCOUNTCLOSEREASON_KEY);

            Data data = new Data.Builder()
                    .putString(PUSH_ACTION_KEY, action)
                    .putString(PushMsgWorker.ACCOUNT_CHANGED_CARRIERSYNCEVENT_KEY, carrierSyncEvent)
                    .putBoolean(PushMsgWorker.ACCOUNT_CHANGED_KBACCOUNTUPDATED_KEY, kbUpdated)
                    .putBoolean(PushMsgWorker.ACCOUNT_CHANGED_KBACCOUNTCLOSED_KEY, kbClosed)
                    .putString(PushMsgWorker.ACCOUNT_CHANGED_KBACCOUNTCLOSEREASON_KEY, kbClosedReason)
                    .build();

            return ((OneTimeWorkRequest.Builder) new OneTimeWorkRequest.Builder(PushMsgWorker.class).setInputData(data)).build();
        } else if ("com.dallenia.omtp.workers.FCM_KB_RESET_EVENT_RECEIVED_ACTION".equals(action)) {
            // Reset requests carry only the action and have no constraints.
            Data data = new Data.Builder()
                    .putString(PUSH_ACTION_KEY, action)
                    .build();

            return ((OneTimeWorkRequest.Builder) new OneTimeWorkRequest.Builder(PushMsgWorker.class)
                    .setInputData(data)
                    ).build();
        } else if ("com.dallenia.omtp.workers.FCM_KB_UDUMP_EVENT_RECEIVED_ACTION".equals(action)) {
            Data data = new Data.Builder()
                    .putString(PUSH_ACTION_KEY, action)
                    .build();

            // Upload requests wait for a connected network before running.
            return ((OneTimeWorkRequest.Builder) new OneTimeWorkRequest.Builder(PushMsgWorker.class)
                    .setInputData(data)
                    .setConstraints(workerConstraints)
                    ).build();
        } else if ("com.dallenia.omtp.workers.FCM_KB_UDUMP_NO_AMR_EVENT_RECEIVED_ACTION".equals(action)) {
            Data data = new Data.Builder()
                    .putString(PUSH_ACTION_KEY, action)
                    .build();

            return ((OneTimeWorkRequest.Builder) new OneTimeWorkRequest.Builder(PushMsgWorker.class)
                    .setInputData(data)
                    .setConstraints(workerConstraints)
                    ).build();
        } else if ("com.dallenia.omtp.workers.FCM_KB_ULOGS_EVENT_RECEIVED_ACTION".equals(action)) {
            Data data = new Data.Builder()
                    .putString(PUSH_ACTION_KEY, action)
                    .build();

            return ((OneTimeWorkRequest.Builder) new OneTimeWorkRequest.Builder(PushMsgWorker.class)
                    .setInputData(data)
                    .setConstraints(workerConstraints)
                    ).build();
        } else {
            VvmLog.error("createWorkRequestFromPushIntent Unhandled action " + action);
        }

        return null;
    }

    /**
     * When no request can be built the intent is logged and dropped; callers get no error signal.
     */
    public static void enqueueWork(Context context, Intent intent) {
        WorkRequest workRequest = createWorkRequestFromPushIntent(intent);
        if (workRequest != null) {
            VvmLog.debug("enqueueWork queuing WorkRequest from intent " + intent);
            WorkManager.getInstance(context).enqueue(workRequest);
        } else {
            VvmLog.error("enqueueWork unable to create WorkRequest from intent " + intent);
        }
    }

    @Override
    public ListenableWorker.Result doWork() {
        String action = getInputData().getString(PUSH_ACTION_KEY);
        VvmLog.debug("Handling '%s' action", action);
        if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action)
                || Telephony.Sms.Intents.DATA_SMS_RECEIVED_ACTION.equals(action)) {
            int port = getInputData().getInt(SMS_PORT_KEY, -1);
            String smsFormat = getInputData().getString(SMS_FORMAT_KEY);

            VvmLog.info("Handling SMS for port %d format %s", port, smsFormat);

            // AppGraph.initialize runs before getInstance so the graph exists even when this
            // worker starts in a fresh process.
            AppGraph.initialize(AppApplication.getAppContext());
            Logger logger = AppGraph.getInstance().getLogger();
            if (logger != null) {
                ArrayList<Object> pdus = new ArrayList();
                // Reads pdu_0, pdu_1 and onward until the first index without a byte array,
                // keeping the order written by createWorkRequestFromPushIntent.
                for (int i = 0; getInputData().hasKeyWithValueOfType(SMS_PDUS_BASE_KEY + i, Byte[].class); i++) {
                    pdus.add(getInputData().getByteArray(SMS_PDUS_BASE_KEY + i));
                }

                // The rebuilt PDUs, the format and the port are passed together; port is -1 when
                // none was known.
                logger.logFormatted(pdus.toArray(), smsFormat, port);
                return ListenableWorker.Result.success();
            }
            // Falls through to the failure result at the end of the method.
            VvmLog.error("Failed to instantiate a Message Handler for SMS message");
        } else if ("com.dallenia.omtp.workers.OMTP_FCM_RECEIVED_ACTION".equals(action)) {
            String omtpMessage = getInputData().getString("fcm_omtp_msg");
            String senderId = getInputData().getString("fcm_sender_id");

            // Both values must be non-empty; otherwise nothing is logged here and the method
            // returns failure.
            if (!TextUtils.isEmpty(senderId) && !TextUtils.isEmpty(omtpMessage)) {
                VvmLog.debug("Handling FCM message: sender_id %s omtp message %s",
                        senderId, omtpMessage);

                AppGraph.initialize(AppApplication.getAppContext());
                Logger logger = AppGraph.getInstance().getLogger();

                // Handle OMTP Push message intents
                if (logger != null) {
                    logger.log(omtpMessage, senderId);
                    return ListenableWorker.Result.success();
                }

                VvmLog.error("Failed to instantiate a Message Handler for FCM message");
            }
        } else if ("com.dallenia.omtp.workers.VTT_FCM_RECEIVED_ACTION".equals(action)) {
            // The stored message is passed even when it is null, and the branch always reports
            // success.
            VttHandler.handleMessage(getInputData().getString("vtt_message"));
            return ListenableWorker.Result.success();
        } else if ("com.dallenia.omtp.workers.KB_SUBSCRIPTION_CHANGED_EVENT_RECEIVED_ACTION".equals(action)) {
            VvmLog.debug("Handling '%s' action", action);

            // Subscriptions are refetched on every change event, whatever changed.
            VttSubscriptionManager.fetchSubscriptions(true);
            return ListenableWorker.Result.success();
        } else if ("com.dallenia.omtp.workers.FCM_KB_ACCOUNT_CHANGED_EVENT_RECEIVED_ACTION".equals(action)) {
            String carrierSyncEvent = getInputData().getString(PushMsgWorker.ACCOUNT_CHANGED_CARRIERSYNCEVENT_KEY);
            boolean kbUpdated = getInputData().getBoolean(PushMsgWorker.ACCOUNT_CHANGED_KBACCOUNTUPDATED_KEY, false);
            boolean kbClosed = getInputData().getBoolean(PushMsgWorker.ACCOUNT_CHANGED_KBACCOUNTCLOSED_KEY, false);
            String kbClosedReason = getInputData().getString(PushMsgWorker.ACCOUNT_CHANGED_KBACCOUNTCLOSEREASON_KEY);

            VvmLog.debug("Handling '%s' action carrierSyncEvent '%s' kbAccountUpdated '%s' kbAccountClosed '%s' kbAccountCloseReason '%s'",
                    action, carrierSyncEvent, kbUpdated, kbClosed, kbClosedReason);

            // Values are forwarded unchanged; the booleans read false and the strings null when
            // the intent lacked them.
            ResetManager.handleAccountChange(carrierSyncEvent, kbUpdated, kbClosed, kbClosedReason);

            return ListenableWorker.Result.success();
        } else if ("com.dallenia.omtp.workers.FCM_KB_RESET_EVENT_RECEIVED_ACTION".equals(action)) {
            // Reports success as soon as doResetAsync returns.
            ResetManager.doResetAsync(true, true, true);
            return ListenableWorker.Result.success();
        } else if ("com.dallenia.omtp.workers.FCM_KB_UDUMP_NO_AMR_EVENT_RECEIVED_ACTION".equals(action)) {
            // The three upload actions differ only in the two flags passed: this one (false,
            // true), full dump (false, false), logs (true, false).
            ZipDumpUtil.uploadZipDumpSync(false, true);
            return ListenableWorker.Result.success();
        } else if ("com.dallenia.omtp.workers.FCM_KB_UDUMP_EVENT_RECEIVED_ACTION".equals(action)) {
            ZipDumpUtil.uploadZipDumpSync(false, false);
            return ListenableWorker.Result.success();
        } else if ("com.dallenia.omtp.workers.FCM_KB_ULOGS_EVENT_RECEIVED_ACTION".equals(action)) {
            ZipDumpUtil.uploadZipDumpSync(true, false);
            return ListenableWorker.Result.success();
        } else {
            // Unknown or missing actions fall through to the failure result below.
            VvmLog.error("Received unhandled action " + action);
        }

        return ListenableWorker.Result.failure();
    }
}
