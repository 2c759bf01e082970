/*
 * Turns voicemail and greeting fetch intents into one-time WorkManager requests and later runs
 * them in the background. enqueueWork converts an intent into input Data holding the intent
 * action, a message identifier and, for voicemail fetches, a message URI, a last-message flag and
 * a first-message start time. doWork reads the same keys back and hands the values to the matching
 * fetch controller. The key strings on both sides must agree, because the Data is all that carries
 * the intent's content to the worker. Controllers come from AppGraph and are fetched lazily the
 * first time they are needed.
 */
package com.dallenia.omtp.workers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import extras.VoicemailIntentExtras;
import core.AppGraph;
import app.log2.VvmLog;

import com.dallenia.omtp.service.fetch.GreetingsFetchController;
import com.dallenia.omtp.service.fetch.OmtpFetchController;

public class OmtpFetchWorker extends Worker {

    /**
     * Key under which the originating intent action is stored; doWork branches on this value, so
     * writer and reader must use the same key.
     */
    private static final String FETCH_ACTION_KEY = "action";

    /**
     * Stays null until a voicemail fetch runs, then filled once by getOmtpFetchController.
     */
    private OmtpFetchController mOmtpFetchController;

    private GreetingsFetchController mGreetingsFetchController;

    public OmtpFetchWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Returns null for any action other than the three fetch actions, which enqueueWork treats as
     * nothing to queue. Neither request type sets constraints, so fetch work may start without a
     * network.
     */
    private static WorkRequest createWorkRequestFromFetchIntent(Intent intent) {
        String action = intent.getAction();

        // Two actions share one voicemail path; the action itself is stored so doWork can take the
        // same branch.
        if ("com.dallenia.vmserver.omtp.action.VOICEMAIL_FETCH".equals(action)
                || "android.intent.action.FETCH_VOICEMAIL".equals(action) ) {
            Data.Builder builder = new Data.Builder();
            builder.putString(FETCH_ACTION_KEY, action);
            // Empty identifiers are left out, so doWork reads null rather than an empty string.
            String identifier = VoicemailIntentExtras.getIdentifier(intent);
            if (!TextUtils.isEmpty(identifier)) {
                builder.putString(VoicemailIntentExtras.IDENTIFIER_EXTRA, identifier);
            }

            // The explicit extra wins over the intent's data URI; an intent with both set stores
            // the extra's URI. When neither is present the request is still built, and doWork logs
            // and passes a null Uri to the controller.
            Uri vmUri = intent.getParcelableExtra("com.dallenia.vmserver.omtp.extra.MSG_URI_EXTRA");
            if (vmUri == null) {
                vmUri = intent.getData();
            }

            if (vmUri != null) {
                // Uri is not a type Data can hold, so it travels as its string form and is parsed
                // back in doWork.
                builder.putString("com.dallenia.vmserver.omtp.extra.MSG_URI_EXTRA", vmUri.toString());
            } else {
                VvmLog.error("createWorkRequestFromFetchIntent: %s is null with action %s",
                        "com.dallenia.vmserver.omtp.extra.MSG_URI_EXTRA",
                        action);
            }
            // Missing extras default to false and 0, the same defaults doWork uses when reading
            // them back.
            builder.putBoolean("com.dallenia.vmserver.omtp.extra.LAST_MSG_EXTRA", intent.getBooleanExtra("com.dallenia.vmserver.omtp.extra.LAST_MSG_EXTRA", false));
            builder.putLong("com.dallenia.vmserver.omtp.extra.FIRST_MSG_STARTTIME_EXTRA", intent.getLongExtra("com.dallenia.vmserver.omtp.extra.FIRST_MSG_STARTTIME_EXTRA", 0));

            return ((OneTimeWorkRequest.Builder) new OneTimeWorkRequest.Builder(OmtpFetchWorker.class)
                    .setInputData(builder.build())).build();
        } else if ("com.dallenia.vmserver.omtp.action.GREETING_FETCH".equals(action) ) {
            // Greeting fetches carry only the action and the optional identifier.
            Data.Builder builder = new Data.Builder();
            builder.putString(FETCH_ACTION_KEY, action);
            String identifier = VoicemailIntentExtras.getIdentifier(intent);
            if (!TextUtils.isEmpty(identifier)) {
                builder.putString(VoicemailIntentExtras.IDENTIFIER_EXTRA, identifier);
            }

            return ((OneTimeWorkRequest.Builder) new OneTimeWorkRequest.Builder(OmtpFetchWorker.class)
                    .setInputData(builder.build())).build();
        }

        VvmLog.error("createWorkRequestFromFetchIntent: Unhandled action " + action);

        return null;
    }

    /**
     * When no request can be built the intent is logged and dropped; callers get no error signal.
     */
    public static void enqueueWork(Context context, Intent intent) {
        WorkRequest workRequest = createWorkRequestFromFetchIntent(intent);
        if (workRequest != null) {
            VvmLog.debug("enqueueWork queuing WorkRequest from intent " + intent);
            WorkManager.getInstance(context).enqueue(workRequest);
        } else {
            VvmLog.error("enqueueWork unable to create WorkRequest from intent " + intent);
        }
    }

    @Override
    public ListenableWorker.Result doWork() {
        String action = getInputData().getString(FETCH_ACTION_KEY);
        if ("com.dallenia.vmserver.omtp.action.VOICEMAIL_FETCH".equals(action)
                || "android.intent.action.FETCH_VOICEMAIL".equals(action)) {
            // Null when the intent carried no or an empty identifier.
            String identifier = getInputData().getString(VoicemailIntentExtras.IDENTIFIER_EXTRA);
            Boolean isLastMessage = getInputData().getBoolean("com.dallenia.vmserver.omtp.extra.LAST_MSG_EXTRA", false);
            Long messageFirstStartTime = getInputData().getLong("com.dallenia.vmserver.omtp.extra.FIRST_MSG_STARTTIME_EXTRA", 0);
            Uri vmUri = null;
            String vmUriString = getInputData().getString("com.dallenia.vmserver.omtp.extra.MSG_URI_EXTRA");
            if (!TextUtils.isEmpty(vmUriString)) {
                vmUri = Uri.parse(vmUriString);
            } else {
                VvmLog.error("doWork %s %s is empty for identifier %s",
                        "com.dallenia.vmserver.omtp.action.VOICEMAIL_FETCH",
                        "com.dallenia.vmserver.omtp.extra.MSG_URI_EXTRA",
                        identifier);
            }
            VvmLog.debug("doWork action %s identifier %s vmUri %s isLastMessage %b firstMsgStartTime %d",
                    action, identifier, vmUri, isLastMessage, messageFirstStartTime);
            getOmtpFetchController().onHandleFetch(identifier, vmUri, isLastMessage, messageFirstStartTime);
            return ListenableWorker.Result.success();
        } else if ("com.dallenia.vmserver.omtp.action.GREETING_FETCH".equals(action)) {
            VvmLog.debug("doWork action %s greetingUid ", action, getInputData().getString(VoicemailIntentExtras.IDENTIFIER_EXTRA));
            // The identifier handed to the greetings controller may be null.
            getGreetingsFetchController().onHandleFetch(getInputData().getString(VoicemailIntentExtras.IDENTIFIER_EXTRA));
            return ListenableWorker.Result.success();
        }

        VvmLog.error("Received fetch work an unknown action '%s'", action);
        return ListenableWorker.Result.failure();
    }

    /**
     * Creates the controller on first call; AppGraph.initialize runs before getInstance so the
     * graph exists even when the worker starts in a fresh process.
     */
    private OmtpFetchController getOmtpFetchController() {
        if (mOmtpFetchController == null) {
            AppGraph.initialize(getApplicationContext());
            mOmtpFetchController = AppGraph.getInstance().getOmtpFetchController();
        }

        return mOmtpFetchController;
    }

    /**
     * Same lazy pattern as getOmtpFetchController, for greeting fetches.
     */
    private GreetingsFetchController getGreetingsFetchController() {
        if (mGreetingsFetchController == null) {
            AppGraph.initialize(getApplicationContext());
            mGreetingsFetchController = AppGraph.getInstance().getGreetingsFetchController();
        }

        return mGreetingsFetchController;
    }
}
