package com.dallenia.common.voicemail.service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.analytics.FirebaseEvents;
import modules.ModuleInitializer;
import app.log2.VvmLog;
import app.permissions.PermissionUtils;
import app.remoteconfig.RemoteConfigHelper;
import tracking.EventTracker;
import setup.OmtpSetup;

import com.google.firebase.messaging.RemoteMessage;
import com.dallenia.common.app.AppApplication;
import com.dallenia.common.killbill.KBEvent;
import com.dallenia.common.utils.AppInfoUtils;
import com.dallenia.common.utils.PhoneNumberNormalizer;
import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.common.voicemail.data.GreetingData;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Helper class for controlling the SMOmtpWorker via intents
 */
public class SMOmtpServiceHelper {
    /**
     * Resolved by reflection at run time. Renaming or moving the worker class breaks every OMTP
     * request without a compile error; the failure is only logged.
     */
    public static final String OMTP_WORKER_CLASS_NAME = "com.dallenia.omtp.workers.SMOmtpWorker";

    /**
     * Indicates that the InitService action was requested.
     */
    public static final String ACTION_INIT_SERVICE = "com.dallenia.omtp.service.InitService";

    /**
     * Indicates that the CheckProvisioningStatus action was requested.
     */
    public static final String ACTION_CHECK_PROVISIONING_STATUS = "com.dallenia.omtp.service.CheckProvisioningStatus";

    /**
     * Indicates that the RequestProvisioningStatus action was requested.
     */
    public static final String ACTION_REQUEST_PROVISIONING_STATUS = "com.dallenia.omtp.service.RequestProvisioningStatus";

    /**
     * Indicates that the activate account action was requested.
     */
    public static final String ACTION_ACTIVATE_ACCOUNT = "com.dallenia.omtp.service.activateAccount";

    /**
     * Indicates that the sync voicemail action was requested.
     */
    public static final String ACTION_SYNC_VOICEMAIL = "com.dallenia.omtp.service.syncVoiceMail";

    /**
     * Indicates that the sync local voicemail action was requested.
     */
    public static final String ACTION_SYNC_LOCAL_VOICEMAIL = "com.dallenia.omtp.service.syncLocalVoiceMail";

    /**
     * Indicates that the update TUI language action was requested.
     */
    public static final String ACTION_REQUEST_UPDATE_TUI_LANGUAGE = "com.dallenia.omtp.service.updateTuiLanguage";

    /**
     * Indicates that the update TUI password action was requested.
     */
    public static final String ACTION_REQUEST_UPDATE_TUI_PASSWORD = "com.dallenia.omtp.service.updateTuiPassword";

    /**
     * Indicates that the App version upgrade action was requested.
     */
    public static final String ACTION_APP_VERSION_UPGRADED = "com.dallenia.omtp.service.appVersionUpgrade";

    /**
     * Indicates that the activate greeting action was requested.
     */
    public static final String ACTION_ACTIVATE_GREETING = "com.dallenia.omtp.service.activateGreeting";

    /**
     * Indicates that the sync voicemail greeting action was requested.
     */
    public static final String ACTION_SYNC_GREETINGS = "com.dallenia.omtp.service.syncGreetings";

    /**
     * Indicates that the upload voicemail greeting action was requested.
     */
    public static final String ACTION_UPLOAD_GREETING = "com.dallenia.omtp.service.uploadGreeting";

    /**
     * Indicates that the delete greeting action was requested.
     */
    public static final String ACTION_DELETE_GREETINGS = "com.dallenia.omtp.service.deleteGreetings";

    /**
     * Indicates that the request CSANY login action was requested.
     */
    public static final String ACTION_REQUEST_CSANY_LOGIN = "com.dallenia.omtp.service.requestCSANYLogin";

    /**
     * Indicates that the request to close Nut action was requested.
     */
    public static final String ACTION_REQUEST_CLOSE_NUT = "com.dallenia.omtp.service.requestCloseNut";

    /**
     * Extra keys for the TUI language and the old and new TUI passwords
     * sent from this Helper to SMOmtpWorker.
     */
    public static final String TUI_LANGUAGE_EXTRA = "com.dallenia.omtp.service.TuiLanguageExtra";
    public static final String TUI_OLD_PASSWORD_EXTRA = "com.dallenia.omtp.service.OldTuiPasswordExtra";
    public static final String TUI_NEW_PASSWORD_EXTRA = "com.dallenia.omtp.service.NewTuiPasswordExtra";

    /**
     * Extra key for the greeting data array sent from this Helper to SMOmtpWorker.
     */
    public static final String GREETING_DATA_EXTRA = "com.dallenia.omtp.service.GreetingData";

    /**
     * Extra key for the login passcode sent from this Helper to SMOmtpWorker.
     */
    public static final String CSANY_LOGIN_PASSCODE_EXTRA = "com.dallenia.omtp.service.LoginPasscode";
    /**
     * Extra key to track the previous version of the applications for upgrade actions.
     */
    public static final String PREVIOUS_APP_VERSION_CODE = "previous_app_version_code";

    /**
     * Resolved by reflection like OMTP_WORKER_CLASS_NAME. It must stay the fully qualified name of
     * a class with a static enqueueWork(Context, Intent).
     */
    public static final String PUSH_MSG_WORKER_CLASS_NAME = "com.dallenia.omtp.workers.PushMsgWorker";
    /**
     * Intent action sent when an OMTP FCM is received.
     * <p>
     * Contains the sender id and OMTP message extras
     */
    public static final String FCM_OMTP_RECEIVED_ACTION = "com.dallenia.omtp.workers.OMTP_FCM_RECEIVED_ACTION";

    /**
     * The string extra for the FCM From sender id
     */
    public static final String FCM_SENDER_ID_KEY = "fcm_sender_id";

    /**
     * The string extra for the FCM OMTP message
     */
    public static final String FCM_OMTP_MSG_KEY = "fcm_omtp_msg";

    /**
     * Intent action sent when a KB Subscription changed FCM is received
     */
    public static final String FCM_KB_SUBSCRIPTION_CHANGED_EVENT_RECEIVED_ACTION =
            "com.dallenia.omtp.workers.KB_SUBSCRIPTION_CHANGED_EVENT_RECEIVED_ACTION";

    /**
     * Intent action sent when a KB account changed FCM is received
     * <p>
     * The fields of the KBEvent are sent to the PushMsgWorker as extras.
     */
    public static final String FCM_KB_ACCOUNT_CHANGED_EVENT_RECEIVED_ACTION =
            "com.dallenia.omtp.workers.FCM_KB_ACCOUNT_CHANGED_EVENT_RECEIVED_ACTION";
    public static final String FCM_KB_ACCOUNT_CHANGED_EVENT_KBEVENT_KEY = "KBevent";
    public static final String FCM_KB_ACCOUNT_CHANGED_EVENT_CARRIERSYNCEVENT_KEY = "carrierSyncEvent";
    public static final String FCM_KB_ACCOUNT_CHANGED_EVENT_KBACCOUNTUPDATED_KEY = "kbAccountUpdated";
    public static final String FCM_KB_ACCOUNT_CHANGED_EVENT_KBACCOUNTCLOSED_KEY = "kbAccountClosed";
    public static final String FCM_KB_ACCOUNT_CHANGED_EVENT_KBACCOUNTCLOSEREASON_KEY = "kbAccountCloseReason";

    /**
     * FCM RESET kb event sent to PushMsgWorker
     */
    public static final String FCM_KB_RESET_EVENT_RECEIVED_ACTION =
            "com.dallenia.omtp.workers.FCM_KB_RESET_EVENT_RECEIVED_ACTION";

    /**
     * FCM UDUMPNOAMR kb event sent to PushMsgWorker
     */
    public static final String FCM_KB_UDUMP_NO_AMR_EVENT_RECEIVED_ACTION =
            "com.dallenia.omtp.workers.FCM_KB_UDUMP_NO_AMR_EVENT_RECEIVED_ACTION";

    /**
     * FCM UDUMP kb event sent to PushMsgWorker
     */
    public static final String FCM_KB_UDUMP_EVENT_RECEIVED_ACTION =
            "com.dallenia.omtp.workers.FCM_KB_UDUMP_EVENT_RECEIVED_ACTION";

    /**
     * FCM ULOGS kb event sent to PushMsgWorker
     */
    public static final String FCM_KB_ULOGS_EVENT_RECEIVED_ACTION =
            "com.dallenia.omtp.workers.FCM_KB_ULOGS_EVENT_RECEIVED_ACTION";

    /**
     * Intent action sent when a VTT FCM is received
     */
    public static final String FCM_VTT_RECEIVED_ACTION = "com.dallenia.omtp.workers.VTT_FCM_RECEIVED_ACTION";

    // time in ms after the last sync request to wait until we allow another sync
    // request
    public static final long USER_RESYNC_MIN_DELAY_MS = 60 * 1000;

    public static void initApplication(Application application) {
        EventTracker.startTrace("initApplication");
        EventTracker.startTiming();
        // AppApplication.init runs first because the reflective enqueue helpers get their Context
        // from AppApplication.getAppContext().
        AppApplication.init(application);
        ModuleInitializer.init(application);
        EventTracker.stopTiming();

        FirebaseEvents.initCollection();
        FirebaseEvents.initProperties();
        FirebaseEvents.initSession();

        // Analytics is initialised for every user, but remote config and OMTP setup run only for
        // the admin user.
        if (!AppInfoUtils.isAdminUser()) {
            VvmLog.debug("initApplication not running as admin user");
            return;
        }

        // The fetch is asynchronous and its callback only logs. The supported-SIM check below does
        // not wait for it, so it sees whatever config was active before this call.
        RemoteConfigHelper.fetchAndActivate(SMOmtpServiceHelper.class.getSimpleName() + ".initApplication", new RemoteConfigHelper.FetchCallback() {
            @Override
            public void onComplete() {
                VvmLog.debug("initApplication: fetchAndActivateRemoteConfig completed");
            }
        });

        boolean hasProvisioningPermissions = PermissionUtils.hasRequiredPermissions();
        boolean hasSupportedSimInfo = false;
        if (RemoteConfigHelper.getDishSupportedSimInfo() != null) {
            hasSupportedSimInfo = true;
        }

        // OMTP starts only when both permissions and supported SIM info are present. Otherwise
        // nothing is initialised and only a debug line is written.
        if (hasProvisioningPermissions && hasSupportedSimInfo) {
            VvmLog.debug("initApplication: has provisioning permissions and example ExampleSupportedSimInfo");
            // OmtpSetup.init runs before the worker's initService, and both run before any
            // provisioning check is queued.
            OmtpSetup.init();
            initOMTPService(application);
            // A full-sync completion time of 0 is taken to mean the first full synchronization
            // never finished.
            if (PhoneNumberNormalizer.isDishSupported()
                    && (PreferenceStore.getCompletionTime(VoicemailService.ActivationStep.FULL_SYNCHRONIZATION) == 0)) {
                // if the initial full synchronization has not completed, check provisioning status
                checkProvisioningStatus();
            }
            FirebaseEvents.logAppInitialized();
        } else {
            VvmLog.debug("initApplication: not initializing, hasProvisioningPermissions %b hasExampleSupportedSimInfo %b",
                    hasProvisioningPermissions, hasSupportedSimInfo);
        }
    }

    /**
     * A null application is skipped without logging. Any lookup or invocation failure is logged
     * and swallowed, so the caller never learns that init failed.
     */
    private static void initOMTPService(Application application) {
        if (application != null) {
            try {
                // Reflection keeps this class free of a compile-time dependency on the worker.
                // initService must be a static method declared on SMOmtpWorker itself taking one
                // Context, since getDeclaredMethod ignores inherited methods and the receiver is
                // null.
                Class SMOmtpWorker = Class.forName(OMTP_WORKER_CLASS_NAME);
                Method initService = SMOmtpWorker.getDeclaredMethod("initService", Context.class);
                initService.invoke(null, application);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
                    InvocationTargetException e) {
                e.printStackTrace();
                VvmLog.error("Exception in initOMTPService: %s", e.getMessage());
            }
        }
    }

    public static void logRemoteData(Map<String, String> data) {
        StringBuilder sb = new StringBuilder();
        sb.append("FCM remoteData: ");
        // Entries with null values are skipped. Every entry is followed by " , ", so {a=1} logs
        // "FCM remoteData: a=1 , ". A null map throws NullPointerException.
        for (String key : data.keySet()) {
            Object value = data.get(key);
            if (value != null) {
                sb.append(key).append("=").append(value.toString()).append(" , ");
            }
        }
        VvmLog.debug(sb.toString());
    }

    public static void onFCMMessageReceived(RemoteMessage message) {
        VvmLog.debug("onFCMMessageReceived %s", message);

        VvmLog.debug("Received FCM message from %s with priority %d", message.getSenderId(),
                message.getPriority());
        Map<String, String> data = message.getData();
        // A missing data map ends handling; a null message would already have failed at the first
        // log call.
        if (data == null) {
            VvmLog.error("FCM message data is null");
            return;
        }
        VvmLog.debug("FCM message data: " + data);

        String vttMessageId = data.get("vtt_message_id");
        String vttMessage = data.get("vtt_message");
        String kbMessage = data.get("ap_message");

        // Dispatch order is KB, then VTT, then OMTP. A payload that carries both "ap_message" and
        // "omtp" is routed only as a KB event when it parses.
        if (!TextUtils.isEmpty(kbMessage)) {
            FirebaseEvents.logKbMessageReceived(kbMessage);
            VvmLog.debug("Received KB FCM message %s", kbMessage);

            KBEvent kbEvent = KBEvent.parse(kbMessage);
            if (kbEvent != null) {
                // SUBSCRIPTION_CHANGED and ACCOUNT_CHANGED must match case exactly. RESET,
                // UDUMPNOAMR, UDUMP and ULOGS match in any case, so "reset" is routed but
                // "account_changed" is logged as unhandled.
                if ("SUBSCRIPTION_CHANGED".equals(kbEvent.eventType)) {
                    Intent intent = new Intent(message.toIntent());
                    intent.setAction(FCM_KB_SUBSCRIPTION_CHANGED_EVENT_RECEIVED_ACTION);
                    sendPushMsgWorkerServiceAction(intent);
                } else if ("ACCOUNT_CHANGED".equals(kbEvent.eventType)) {
                    Intent intent = new Intent(message.toIntent());
                    intent.setAction(FCM_KB_ACCOUNT_CHANGED_EVENT_RECEIVED_ACTION);
                    intent.putExtra(FCM_KB_ACCOUNT_CHANGED_EVENT_CARRIERSYNCEVENT_KEY, kbEvent.carrierSyncEvent);
                    intent.putExtra(FCM_KB_ACCOUNT_CHANGED_EVENT_KBACCOUNTUPDATED_KEY, kbEvent.kbAccountUpdated);
                    intent.putExtra(FCM_KB_ACCOUNT_CHANGED_EVENT_KBACCOUNTCLOSED_KEY, kbEvent.kbAccountClosed);
                    intent.putExtra(FCM_KB_ACCOUNT_CHANGED_EVENT_KBACCOUNTCLOSEREASON_KEY, kbEvent.kbAccountCloseReason);
                    sendPushMsgWorkerServiceAction(intent);
                } else if ("RESET".equalsIgnoreCase(kbEvent.eventType)) {
                    Intent intent = new Intent(message.toIntent());
                    intent.setAction(FCM_KB_RESET_EVENT_RECEIVED_ACTION);
                    sendPushMsgWorkerServiceAction(intent);
                } else if ("UDUMPNOAMR".equalsIgnoreCase(kbEvent.eventType)) {
                    Intent intent = new Intent(message.toIntent());
                    intent.setAction(FCM_KB_UDUMP_NO_AMR_EVENT_RECEIVED_ACTION);
                    sendPushMsgWorkerServiceAction(intent);
                } else if ("UDUMP".equalsIgnoreCase(kbEvent.eventType)) {
                    Intent intent = new Intent(message.toIntent());
                    intent.setAction(FCM_KB_UDUMP_EVENT_RECEIVED_ACTION);
                    sendPushMsgWorkerServiceAction(intent);
                } else if ("ULOGS".equalsIgnoreCase(kbEvent.eventType)) {
                    Intent intent = new Intent(message.toIntent());
                    intent.setAction(FCM_KB_ULOGS_EVENT_RECEIVED_ACTION);
                    sendPushMsgWorkerServiceAction(intent);
                } else {
                    VvmLog.error("Unhandled eventType " + kbEvent.eventType);
                }
                // A parsed KB event always ends handling here, even when its type is unhandled.
                // Only a KB message that fails to parse falls through to the VTT and OMTP checks
                // below.
                return;
            } else {
                VvmLog.error("Unable to parse KBEvent from " + kbMessage);
            }
        }

        // A VTT push needs both the id and the text to be non-empty; either alone falls through to
        // the OMTP check.
        if (!TextUtils.isEmpty(vttMessageId) && !TextUtils.isEmpty(vttMessage)) {
            FirebaseEvents.logVttReceived();
            VvmLog.debug("Received VTT FCM message %s", vttMessage);
            Intent intent = new Intent(message.toIntent());
            intent.setAction(FCM_VTT_RECEIVED_ACTION);
            sendPushMsgWorkerServiceAction(intent);
            return;
        }

        String omtpMessage = data.get("omtp");
        final String fromSenderId = message.getSenderId();

        // An empty "omtp" value or an empty sender id drops the message after logging.
        if (TextUtils.isEmpty(omtpMessage) || TextUtils.isEmpty(fromSenderId)) {
            VvmLog.error("Could not determine FCM message type. Data does not contain 'omtp' or 'vtt_message_id' ");
            return;
        } else {
            // Unlike the KB and VTT branches, this intent starts empty apart from its action and
            // the two extras, so no other message fields reach PushMsgWorker.
            Intent intent = new Intent(FCM_OMTP_RECEIVED_ACTION);
            intent.putExtra(FCM_SENDER_ID_KEY, fromSenderId);
            intent.putExtra(FCM_OMTP_MSG_KEY, omtpMessage);
            VvmLog.debug("Received FCM message from %s %s", fromSenderId, omtpMessage);
            sendPushMsgWorkerServiceAction(intent);
        }
    }

    public static void onNewFCMToken(String token) {
        VvmLog.debug("onNewFCMToken " + token);
        // The token is stored even when empty or null. The error entry is cleared only for a
        // non-empty token.
        PreferenceStore.setFcmToken(token);
        if (!TextUtils.isEmpty(token)) {
            PreferenceStore.setFcmTokenError(null);
        } else {
            PreferenceStore.setFcmTokenError("onNewFCMToken token empty");
        }
    }

    /**
     * Request a voicemail re-sync unless the last one was requested
     * within USER_RESYNC_MIN_DELAY_MS.
     */
    public static boolean reSyncVoiceMail() {
        long lastUserReSync = PreferenceStore.getLastUserResyncTime();
        long now = System.currentTimeMillis();
        long delta = now - lastUserReSync;

        // The comparison is strict. With the last request at 1,000,000 ms, a call at 1,060,000
        // gives delta 60,000 and is refused, while 1,060,001 is accepted. If the clock moves
        // backwards, delta goes negative and requests are refused until it passes the stored time
        // again.
        if (delta > USER_RESYNC_MIN_DELAY_MS) {
            VvmLog.debug("Making user sync request");
            // The timestamp is stored before the enqueue. A reflective enqueue that fails and is
            // only logged still blocks user re-syncs for the next minute.
            PreferenceStore.setLastUserResyncTime(now);
            enqueueOMTPWorkerJob(createIntent(ACTION_SYNC_VOICEMAIL));
            return true;
        } else {
            VvmLog.debug("Not making user sync request. Last sync " + delta + "ms ago");
            return false;
        }
    }

    /**
     * Request a provisioning status check unless one is still pending.
     * Requires the provisioning permissions to be granted
     */
    public static void checkProvisioningStatus() {
        if (!PermissionUtils.hasRequiredPermissions()) {
            VvmLog.debug("checkProvisioningStatus: missing needed provisioning permissions");
            return;
        }

        long now = System.currentTimeMillis();
        final long STATUS_REQUEST_TIMEOUT = 10 * 60 * 1000; // 10 minutes
        // A request counts as pending while its stored time is newer than ten minutes ago. With a
        // stored time of 1,000,000 and now 1,500,000, the cutoff is 900,000, so the check is
        // skipped. At now 1,600,000 the cutoff equals the stored time, which is not greater, so a
        // new check is queued. This method only reads that time and never writes it.
        if (PreferenceStore.getPendingProvisioningStatusTime()
                > (now - STATUS_REQUEST_TIMEOUT)) {
            VvmLog.debug("checkProvisioningStatus: provision status request still pending %d",
                    PreferenceStore.getPendingProvisioningStatusTime());
            return;
        }
        VvmLog.debug("checkProvisioningStatus: queueing provision status request");
        // Unique work, unlike the plain enqueue used by the other requests, so a repeated check
        // does not stack extra jobs beside one already queued.
        enqueueUniqueOMTPWorkerWork(createIntent(ACTION_CHECK_PROVISIONING_STATUS));
    }


    /******** activateAccount() related **********/
    /**
     * Request the OMTP account to be activated.
     */
    public static void requestActivation() {
        enqueueOMTPWorkerJob(createIntent(ACTION_ACTIVATE_ACCOUNT));
    }

    /******** TUI related **********/
    /**
     * This request is to update the TUI language on the voicemail server for use with OMTP.
     *
     * @param language - selected language
     */
    public static void requestUpdateTUILanguage(int language) {
        Intent intent = createIntent(ACTION_REQUEST_UPDATE_TUI_LANGUAGE);
        // Stored as an int extra, so the worker has to read it with getIntExtra.
        intent.putExtra(TUI_LANGUAGE_EXTRA, language);
        enqueueOMTPWorkerJob(intent);
    }

    /**
     * This request is to update the TUI password on the voicemail server for use with OMTP.
     *
     * @param oldPassword - current password
     * @param newPassword - new password
     */
    public static void requestUpdateTUIPassword(String oldPassword, String newPassword) {
        Intent intent = createIntent(ACTION_REQUEST_UPDATE_TUI_PASSWORD);
        intent.putExtra(TUI_OLD_PASSWORD_EXTRA, oldPassword);
        intent.putExtra(TUI_NEW_PASSWORD_EXTRA, newPassword);
        enqueueOMTPWorkerJob(intent);
    }

    /**
     * Sending App upgrade event
     *
     * @param previousVersionCode - prev version code.
     */
    public static void sendAppUpgradedEvent(int previousVersionCode) {
        Intent intent = createIntent(ACTION_APP_VERSION_UPGRADED);
        intent.putExtra(PREVIOUS_APP_VERSION_CODE, previousVersionCode);
        enqueueOMTPWorkerJob(intent);
    }
    /******** Greeting related **********/

    /**
     * This request is to activate a server side greeting.
     *
     * @param greetingData GreetingData of the greetings to activate.
     */
    public static void activateGreeting(GreetingData[] greetingData) {
        Bundle bundle = new Bundle();
        // The array is stored as a Serializable under GREETING_DATA_EXTRA, so the worker must read
        // it back with that key and cast it to GreetingData[].
        bundle.putSerializable(GREETING_DATA_EXTRA, greetingData);
        Intent intent = createIntent(ACTION_ACTIVATE_GREETING, bundle);
        enqueueOMTPWorkerJob(intent);
    }

    /**
     * This request is to sync the server side voicemail greeting.
     */
    public static void syncGreetings() {
        Intent intent = createIntent(ACTION_SYNC_GREETINGS);
        enqueueOMTPWorkerJob(intent);
    }

    /**
     * Sync up the local and server voicemails
     */
    public static void syncLocalVoiceMail() {
        Intent intent = createIntent(ACTION_SYNC_LOCAL_VOICEMAIL);
        enqueueOMTPWorkerJob(intent);
    }

    /**
     * Request a voicemail sync.
     */
    public static void syncVoiceMail() {
        enqueueOMTPWorkerJob(createIntent(ACTION_SYNC_VOICEMAIL));
    }

    /**
     * This request is to upload a voicemail greeting to the server.
     *
     * @param greetingData GreetingData of the greetings to upload.
     */
    public static void uploadGreeting(GreetingData[] greetingData) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(GREETING_DATA_EXTRA, greetingData);
        Intent intent = createIntent(ACTION_UPLOAD_GREETING, bundle);
        enqueueOMTPWorkerJob(intent);
    }

    /**
     * This request is to delete a voicemail greeting on the server.
     *
     * @param greetingData GreetingData of the greetings to delete.
     */
    public static void deleteGreetings(GreetingData[] greetingData) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(GREETING_DATA_EXTRA, greetingData);
        Intent intent = createIntent(ACTION_DELETE_GREETINGS, bundle);
        enqueueOMTPWorkerJob(intent);
    }

    /******** Login and NUT related **********/
    /**
     * Requesting CSANY login
     *
     * @param passcode Login passcode
     */
    public static void requestLogin(String passcode) {
        Bundle bundle = new Bundle();
        bundle.putString(CSANY_LOGIN_PASSCODE_EXTRA, passcode);
        Intent intent = createIntent(ACTION_REQUEST_CSANY_LOGIN, bundle);
        enqueueOMTPWorkerJob(intent);
    }

    /**
     * Requesting to close the Nut
     */
    public static void requestCloseNut() {
        enqueueOMTPWorkerJob(createIntent(ACTION_REQUEST_CLOSE_NUT));
    }

    private static Intent createIntent(String action, Bundle bundle) {
        Intent result = createIntent(action);
        // putExtras copies the bundle's mappings into the intent's own extras, alongside the
        // action set in createIntent(String).
        result.putExtras(bundle);
        return result;
    }


    /**
     * Only the action is set; no component is set, and the worker is chosen by the reflective
     * enqueue call.
     */
    private static Intent createIntent(String action) {
        Intent result = new Intent();
        result.setAction(action);
        return result;
    }

    private static void enqueueUniqueOMTPWorkerWork(Intent intent) {
        if (intent != null) {
            try {
                Class workerClass = Class.forName(OMTP_WORKER_CLASS_NAME);
                Method enqueueUniqueWork =
                        workerClass.getDeclaredMethod("enqueueUniqueWork", Context.class, Intent.class);
                // enqueueUniqueWork must be a static method declared directly on the worker with
                // exactly (Context, Intent) parameters. Exceptions it throws arrive wrapped in
                // InvocationTargetException and are only logged.
                enqueueUniqueWork.invoke(null, AppApplication.getAppContext(), intent);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
                    InvocationTargetException e) {
                e.printStackTrace();
                VvmLog.error("Exception in sendServiceAction: %s", e.getMessage());
            }
        }
    }

    private static void enqueueOMTPWorkerJob(Intent intent) {
        if (intent != null) {
            try {
                Class workerClass = Class.forName(OMTP_WORKER_CLASS_NAME);
                Class partypes[] = new Class[2];
                partypes[0] = Context.class;
                partypes[1] = Intent.class;
                // Same contract as enqueueUniqueWork: a static enqueueWork(Context, Intent)
                // declared on the worker class itself. A null intent is dropped silently.
                Method enqueueWork = workerClass.getDeclaredMethod("enqueueWork", partypes);
                enqueueWork.invoke(null, AppApplication.getAppContext(), intent);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
                    InvocationTargetException e) {
                e.printStackTrace();
                VvmLog.error("Exception in sendServiceAction: %s", e.getMessage());
            }
        }
    }

    public static void sendPushMsgWorkerServiceAction(Intent intent) {
        if (intent != null) {
            try {
                Class workerClass = Class.forName(PUSH_MSG_WORKER_CLASS_NAME);
                Class partypes[] = new Class[2];
                partypes[0] = Context.class;
                partypes[1] = Intent.class;
                // PushMsgWorker needs the same static enqueueWork(Context, Intent) signature as
                // SMOmtpWorker. All FCM routing goes through here, so a lookup failure drops the
                // push after logging.
                Method enqueueWork = workerClass.getDeclaredMethod("enqueueWork", partypes);
                enqueueWork.invoke(null, AppApplication.getAppContext(), intent);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
                    InvocationTargetException e) {
                e.printStackTrace();
                VvmLog.error("Exception in sendServiceAction: %s", e.getMessage());
            }
        }
    }
}
