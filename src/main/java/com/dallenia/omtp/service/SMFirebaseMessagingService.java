/*
 * Receives Firebase Cloud Messaging tokens and data messages and passes both to
 * SMOmtpServiceHelper. A token comes either from requestFCMToken, which fetches one only when the
 * stored token is null or empty, or from onNewToken, which the platform calls when it issues a
 * token. Fetch failures are saved as an error string in PreferenceStore.
 */
package com.dallenia.omtp.service;

import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.common.voicemail.service.SMOmtpServiceHelper;

import java.util.Map;

import app.analytics.FirebaseEvents;
import tracking.EventTracker;
import app.log2.VvmLog;
import app.notify.VttSubscriptionManager;

public class SMFirebaseMessagingService extends FirebaseMessagingService {

    public static void requestFCMToken() {
        // Only fetch a token when none is stored yet
        if (!TextUtils.isEmpty(PreferenceStore.getFcmToken())) {
            return;
        }

        // A failed fetch triggers both listeners, so each one logs and stores the error, but only
        // the complete listener reports it to FirebaseEvents.
        FirebaseMessaging.getInstance().getToken()
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(final Exception e) {
                        VvmLog.error("onFailure fetching FCM registration token failed: %s", e.getMessage());
                        PreferenceStore.setFcmTokenError("onFailure " + e.getMessage());
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(final Task<String> task) {
                        // The complete listener also runs after a failure, so this check keeps it
                        // from reading a result that does not exist.
                        if (!task.isSuccessful()) {
                            VvmLog.error("onComplete fetching FCM registration token failed: %s",
                                    task.getException());
                            PreferenceStore.setFcmTokenError("onComplete " + task.getException());
                            FirebaseEvents.logFcmTokenFailure(task.getException());
                            return;
                        }

                        // Only a successful task reaches this point, so getResult is safe to call
                        // here.
                        final String token = task.getResult();
                        SMOmtpServiceHelper.onNewFCMToken(token);
                        EventTracker.trackEvent("requestFCMToken::onComplete");
                        VvmLog.debug("requestFCMToken received FCM token");
                    }
                });
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        VvmLog.debug("Received FCM message from " + remoteMessage.getSenderId());

        Map<String, String> data = remoteMessage.getData();
        // A message with a null data map is logged and dropped without reaching the helper.
        if (data == null) {
            VvmLog.error("FCM message data is null");
            return;
        }

        VvmLog.debug("FCM message data: " + data);

        // The whole RemoteMessage is forwarded, not just the data map logged above.
        SMOmtpServiceHelper.onFCMMessageReceived(remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        VvmLog.debug("onNewToken received FCM token");
        SMOmtpServiceHelper.onNewFCMToken(token);
        EventTracker.trackEvent("onNewToken");
        // The account sync runs only after the helper has received the new token.
        VttSubscriptionManager.syncKBAccount(null);
    }
}
