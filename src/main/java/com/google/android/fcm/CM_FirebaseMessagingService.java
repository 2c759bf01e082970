/*
 * Handles Firebase Cloud Messaging for the app: it fetches the registration token on demand,
 * reacts to token refreshes and routes incoming messages. Incoming data either goes to a worker as
 * a legacy push payload or is parsed by FCMUtil into an FCMMessage and dispatched. Both token
 * paths keep the token in PreferenceStore and under config key 1536/0. They tell the server
 * through AppWorker only when the token differs from the stored one, so the stored value is state
 * shared by fetchRegistrationToken and onNewToken.
 */
package com.google.android.fcm;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.app.worker.AppWorker;
import com.lanrerex.app.worker.DefaultWorker;
import com.lanrerex.integration.app.CM_App;
import com.google.android.fcm.base.FCMMessage;
import com.google.android.fcm.messages.Notification;
import com.google.android.fcm.messages.VideoMessage;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.common.utils.PhoneNumberNormalizer;
import com.dallenia.utils.ProvisioningStepTracker;
import com.dallenia.utils.ProvisioningStepTracker.ProvisioningStep;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.config2.Switches;
import app.config4.ConfigManager;
import app.notify.VttSubscriptionManager;
import app.http.StringUtil;
import app.logging.DebugLog;
import com.dallenia.common.voicemail.service.SMOmtpServiceHelper;
import metrics.VvmAnalytics;
import mms.VoicemailService;
import push.PushMessageType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives FCM messages and token updates. Each entry point returns quietly while the app is
 * exiting and hands off to SMOmtpServiceHelper when the combo app should run. After that, non-admin
 * users are turned away.
 */
public class CM_FirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Asks Firebase for the current token asynchronously; nothing is returned, and the result
     * arrives in the listeners below. Unlike onNewToken it skips the exiting, combo-mode and admin
     * checks, and it sends the token to the server without retry.
     */
    public static void fetchRegistrationToken() {
        // With the switch off, no provisioning step is marked and no request is made.
        if (!Switches.enabledFlag) {
            return;
        }
        DebugLog.logDebug(23, "Fetching FCM registration token");
        // The step is marked as not yet successful before the request, so it stays that way if
        // neither listener reports success.
        ProvisioningStepTracker.getInstance().setMm1Step(ProvisioningStep.FCM_TOKEN,
                /*success*/ false, "Requesting FCM token");

        FirebaseMessaging.getInstance().getToken().addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                DebugLog.logError(23, "Fetching FCM registration token failed onFailure %s",
                        e.getMessage());
            }
        }).addOnCompleteListener(new OnCompleteListener<String>() {
            // The completion listener also runs when the task fails, so a failure is logged both
            // here and in the failure listener.
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    DebugLog.logError(23, "Fetching FCM registration token failed task not " +
                            "successful %s", task.getException());
                    // The error goes through the step tracker only while the app instance exists;
                    // otherwise only the brand key is logged.
                    if (CM_App.getInstance() != null) {
                        ProvisioningStepTracker.getInstance().showFcmTokenError(/*success*/ false,
                                "Task to receive FCM token failed: " + task.getException(),
                                task.getException());
                    } else {
                        DebugLog.logError(23, "Fetching FCM registration token failed, CM_App" +
                                        " is null, Brand %s",
                                (PhoneNumberNormalizer.getMccMncGid1Key()));
                    }
                } else {
                    // Get new Instance ID token
                    String fcmToken = task.getResult();
                    // The preference copy is written on every success, even when the token is
                    // unchanged and the config value is not rewritten.
                    PreferenceStore.setFcmToken(fcmToken);
                    DebugLog.logDebug(23, "Received FCM token " + fcmToken);
                    String oldToken = ConfigManager.getInstance().getStringOr(
                            1536, 0,
                            null);
                    ProvisioningStepTracker.getInstance().showFcmTokenError(/*success*/ true,
                            "Received FCM token in onComplete", null);
                    // Example: stored "abc" and received "abc" gives no write and no send, while
                    // received "abd" replaces the config value and queues one send. A null stored
                    // value counts as a change for any non-empty token.
                    if (!TextUtils.isEmpty(fcmToken) && !fcmToken.equals(oldToken)) {
                        ConfigManager.getInstance().putString(
                                1536, 0, fcmToken);
                        DebugLog.logDebug(23, "FCM token has changed. New: "
                                + fcmToken
                                + " Old: " + oldToken);
                        AppWorker.enqueueSendFcmRegId(/*withRetry*/ false);
                    } else {
                        DebugLog.logDebug(23, "FCM token has not changed. New: "
                                + fcmToken
                                + " Old: " + oldToken);
                    }
                }
            }
        });
    }

    /**
     * Gates on app state and user, then picks the payload format. A message without an "object"
     * entry is treated as legacy and needs "ap_message"; otherwise the object JSON is parsed with
     * the message type and dispatched. Every dropped case returns without throwing, and the
     * null-data and null-payload drops are also reported to analytics.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Context context = getApplicationContext();

        // Nothing is logged or counted while the app is exiting.
        if (CM_App.isExiting())
        {
            return;
        }

        // Combo mode is checked before the admin check, so SMOmtpServiceHelper receives messages for
        // non-admin users too.
        if (CM_App.shouldLaunchOmtpComboApp(context))
        {
            SMOmtpServiceHelper.onFCMMessageReceived(remoteMessage);
            return;
        }

        if (!CM_App.isAdminUser(context))
        {
        	VvmAnalytics.logIncomingSmsDropped("NOT_RUNNING_AS_ADMIN");
            Log.e("CM_FirebaseMsgService", "onMessageReceived not running as admin user");
            return;
        }
        // Used only for the debug line, so the sent time appears in the device's default time
        // zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        Date sentDate = new Date(remoteMessage.getSentTime());
        DebugLog.logDebug(23,
                "Received FCM from sender id %s with priority %d original priority %d  sent at %s",
                remoteMessage.getSenderId(),
                remoteMessage.getPriority(),
                remoteMessage.getOriginalPriority(),
                sdf.format(sentDate));


        // Check if message contains a notifData payload.
        Map<String, String> remoteData = remoteMessage.getData();
        if (remoteData == null) {
            Map<String, String> params = new HashMap<>();
            params.put("FCM_DROPPED_CAUSE", "FIREBASE_MESSAGE_DATA_NULL");
            VvmAnalytics.logEventWithParams("INCOMING_FCM_DROPPED", params);
            DebugLog.logError(23, "CM_FirebaseMsgService remoteData is null");
            return;
        }

        // Legacy payload
        String payload = remoteData.get("ap_message");
        String objectString = remoteData.get("object");
        // Without an object string, fall back to the legacy payload
        if (objectString == null) {
            // When "object" is absent and "ap_message" is present, the raw payload and sender go
            // to the worker stamped with the receive time, not the sent time. When "object" is
            // present, any "ap_message" entry is ignored.
            if (payload != null) {
                DebugLog.logInfo(67,
                        "### CM_FirebaseMessagingService - Posting payload( %s )" +
                                " to CM_Service for processing.", payload);
                DefaultWorker.enqueuePushMessage(payload,
                        remoteMessage.getFrom(),
                        PushMessageType.FCM,
                        System.currentTimeMillis()
                );
                return;
            }
            else
            {
	            Map<String, String> params = new HashMap<>();
	            params.put("FCM_DROPPED_CAUSE", "FIREBASE_MESSAGE_PAYLOAD_NULL");
	            VvmAnalytics.logEventWithParams("INCOMING_FCM_DROPPED", params);
	            DebugLog.logError(23, "CM_FirebaseMsgService - null Payload - null objectString");
	            return;
            }
        }

        // A data-only message (a video message) has no notification part.
        RemoteMessage.Notification settingsNotification = remoteMessage.getNotification();
        // The notification title and body are passed on so that FCMUtil can let them replace the
        // data title and message for Notification content.
        String settingsNotificationTitle = settingsNotification == null ? null : settingsNotification.getTitle();
        String settingsNotificationBody = settingsNotification == null ? null : settingsNotification.getBody();
        // new message format
        // First get the type of message.
        String type = remoteData.get("type");
        // A "type" entry in the data wins; the "type" field of the object JSON is used only when
        // that entry is missing or empty. If the JSON cannot be parsed or lacks a type field, the
        // error is only logged and type may stay null. In that case parseMessageFromData returns
        // null and the null-object branch below logs it.
        try {
            JSONObject jsonObject = new JSONObject(objectString);
            if (type == null || type.isEmpty()) {
                type = jsonObject.getString("type");
            }
        } catch (JSONException e) {
            DebugLog.logError(23, "CM_FirebaseMsgService - unable to parse json");
        }

        FCMMessage msg = FCMUtil.parseMessageFromData(objectString, type, remoteData, settingsNotificationTitle, settingsNotificationBody);
        if (msg != null) {
            // These instanceof checks only choose a log line; every parsed message is dispatched,
            // and FCMUtil ignores content of other classes.
            if (msg.content != null
                    && msg.content instanceof Notification) {
                DebugLog.logInfo(23,
                        "### CM_FirebaseMessagingService - Received Notification Object.");
            } else if (msg.content != null
                    && msg.content instanceof VideoMessage) {
                DebugLog.logInfo(23,
                        "### CM_FirebaseMessagingService - Received VideoMessage.");
            }

            FCMUtil.dispatchMessage(getBaseContext(), msg);
        } else {
            DebugLog.logError(23, "CM_FirebaseMsgService - null object");
        }
    }

    /**
     * Called when Firebase issues a new token. The token is stored before any server contact. It
     * is sent, with retry, only when the device is provisioned, the token is non-blank and it
     * differs from the previous stored value.
     */
    @Override
    public void onNewToken(String token) {
        if (CM_App.isExiting()) {
            return;
        }

        // In combo mode the token goes to the helper and the account sync runs; the local config
        // and preference copies are not updated on this path.
        if (CM_App.shouldLaunchOmtpComboApp(getApplicationContext()))
        {
            SMOmtpServiceHelper.onNewFCMToken(token);
            // As the blue side's own service does, the account sync carries the new token to Kill Bill.
            VttSubscriptionManager.syncKBAccount(null);
            return;
        }

        if (!CM_App.isAdminUser(this)) {
            DebugLog.logDebug(23, " Not running as admin user, not handling onNewToken");
            return;
        }

        DebugLog.logDebug(23, "onNewToken: setting mm1_fcm to " + token);
        ProvisioningStepTracker.getInstance().showFcmTokenError(/*success*/ true,
                "Received FCM token in onNewToken", null);
        // The token is attached to crash reports under the key mm1_fcm.
        FirebaseCrashlytics.getInstance().setCustomKey("mm1_fcm", token);
        DebugLog.logDebug(23, "FCM: Got a new token: " + token);

        // The stored token is read before the new one replaces it, so a change can be told.
        String oldToken = ConfigManager.getInstance().getStringOr(
                1536, 0,
                null);
        // Save the token in preferences
        ConfigManager.getInstance().putString(
                1536, 0, token);
        // Both copies are now updated, so a later fetchRegistrationToken that receives the same
        // token finds no change and does not send again.
        PreferenceStore.setFcmToken(token);

        // If the token is blank or the device is not provisioned, no token update is sent.
        // Provisioning starts instead, but only for an app that is not preloaded and is still
        // unprovisioned. Example: a provisioned device that receives a blank token does nothing
        // further.
        if (StringUtil.isBlank(token) || !VnoteManager.isProvisioned()) {
            if (!VnoteManager.isThisAppPreloaded()) {
                if (!VnoteManager.isProvisioned()) {
                    VoicemailService.getInstance().autoProvision();
                }
            }
        } else {
            // FCM token refreshed, update the server if it changed
            ProvisioningStepTracker.getInstance().showFcmTokenError(/*success*/ true,
                    "Received FCM token in onNewToken", null);
            // Only a token that differs from the value read before the write is sent, and the send
            // is queued with retry, unlike the one from fetchRegistrationToken.
            if (!TextUtils.isEmpty(token)) {
                if (!token.equals(oldToken)) {
                    AppWorker.enqueueSendFcmRegId(/*withRetry*/ true);
                }
             }
        }
    }
}
