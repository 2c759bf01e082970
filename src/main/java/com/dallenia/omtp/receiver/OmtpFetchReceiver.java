/*
 * Turns incoming voicemail and greeting fetch broadcasts into work for OmtpFetchWorker. For the
 * app's own VOICEMAIL_FETCH action and the platform FETCH_VOICEMAIL action, it builds a new intent
 * with the same action and the message URI. The platform action is accepted only when the URI's
 * source_package query parameter equals this app's package name. App fetch intents also carry over
 * the last-message flag and the UID. Greeting fetches build an intent aimed explicitly at
 * OmtpFetchWorker, with the UID copied. Any other action enqueues nothing, because newIntent stays
 * null.
 */
package com.dallenia.omtp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dallenia.omtp.workers.OmtpFetchWorker;

import logging.LogFactory;

import extras.VoicemailIntentExtras;

/**
 * A listener for the fetch voicemail intent.
 */
public class OmtpFetchReceiver extends BroadcastReceiver {
    private static final LogFactory logger = LogFactory.getInstance();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        logger.debug("Received intent: " + intent);
        logger.debug("Extras: " + intent.getExtras());

        String action = intent.getAction();
        // The URI is read from the app's own extra first; only the platform fetch path falls back
        // to the intent's data when that extra is absent.
        Uri uri = intent.getParcelableExtra("com.dallenia.vmserver.omtp.extra.MSG_URI_EXTRA");

        Intent newIntent = null;

        if ("com.dallenia.vmserver.omtp.action.VOICEMAIL_FETCH".equals(action)
                || "android.intent.action.FETCH_VOICEMAIL".equals(action)) {

            // Only handle the Android fetch action for voicemails that belong to this app.
            if (action.equals("android.intent.action.FETCH_VOICEMAIL")) {
                if (uri == null) {
                    uri = intent.getData();
                }
                String source = uri.getQueryParameter("source_package");
                if (!context.getPackageName().equals(source)) {
                    return;
                }
            }

            // The rebuilt intent keeps only the action and the URI, so anything else the worker
            // needs must be copied onto it, as the next block does for app fetch intents.
            newIntent = new Intent(intent.getAction(), uri);

            if ("com.dallenia.vmserver.omtp.action.VOICEMAIL_FETCH".equals(action)) {
                // The flag defaults to false when the extra is missing, so only an explicit true
                // is forwarded as true and logged below.
                boolean lastVoicemail = intent.getBooleanExtra("com.dallenia.vmserver.omtp.extra.LAST_MSG_EXTRA", false);

                newIntent.putExtra("com.dallenia.vmserver.omtp.extra.LAST_MSG_EXTRA", lastVoicemail);
                VoicemailIntentExtras.copyUid(intent, newIntent);

                if (lastVoicemail) {
                    logger.debug("Enqueuing last fetch intent for UID " + newIntent.getStringExtra(VoicemailIntentExtras.EXTRA_UID));
                }
            }
        } else if ("com.dallenia.vmserver.omtp.action.GREETING_FETCH".equals(action)) {
            newIntent = new Intent(intent.getAction(), uri, context, OmtpFetchWorker.class);
            VoicemailIntentExtras.copyUid(intent, newIntent);
        }

        // newIntent stays null for unrecognised actions and for platform fetches from another
        // package, so no work is queued in those cases.
        if (newIntent != null) {
            OmtpFetchWorker.enqueueWork(context, newIntent);
        }
    }

}
