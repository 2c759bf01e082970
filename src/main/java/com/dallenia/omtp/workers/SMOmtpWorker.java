/*
 * Turns action-named intents into WorkManager one-time requests and, in doWork, sends each action
 * to one shared OmtpSourceInterface. Callers use enqueueWork (always adds a job),
 * enqueueUniqueWork (one job per action name; later duplicates are dropped), or the two
 * provisioning-status helpers. Those helpers add a 10-minute pending window, and the throttled one
 * also adds a rate cap and a 20-second delay. Intent extras are copied into WorkManager Data under
 * fixed keys and read back by doWork. All instances share static context, AppGraph and source
 * fields that initService must fill first; until then doWork fails most actions.
 */
package com.dallenia.omtp.workers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dallenia.common.app.AppApplication;
import com.dallenia.common.utils.DateTimeFormats;
import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.common.utils.PhoneNumberNormalizer;
import com.dallenia.common.utils.ThreadUtils;
import com.dallenia.common.utils.VvmOverrideProperties;
import com.dallenia.common.voicemail.data.GreetingData;
import com.dallenia.common.voicemail.service.SMOmtpServiceHelper;
import com.dallenia.omtp.provider.OmtpProviderInfo;
import com.dallenia.omtp.service.SMFirebaseMessagingService;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;

import account.AccountDetails;
import app.analytics.FirebaseEvents;
import config.AppConfig;
import app.device.DeviceFeatures;
import core.AppGraph;
import greeting.RequestOptions2;
import app.log2.VvmLog;
import networks.SupportedNetwork;
import app.permissions.PermissionUtils;
import com.dallenia.omtp.imap.Connection;
import provisioning.ProvisioningStatus;
import receivers.ReceiverRegistry;
import app.remoteconfig.RemoteConfigHelper;
import configdata.SimInfo;
import source.OmtpSource;
import source.OmtpSourceInterface;
import app.alu.MailboxStatus;

/**
 * A WorkManager worker whose behaviour is chosen by the action string in its input data; the
 * static methods are the way requests get built and queued.
 */
public class SMOmtpWorker extends Worker {

    /**
     * Every request built in this class stores its action under this key, and doWork reads it back
     * to pick a branch, so both ends must use the same action strings.
     */
    private static final String ACTION_KEY = "action";
    private static final String GREETING_UPDATE_TYPE_KEY = "greeting_update_type";
    /**
     * Greeting arrays travel as a JSON string because WorkManager Data only holds primitives,
     * strings and arrays of those; GreetingData.toJson and fromJsonArray convert at each end.
     */
    private static final String GREETING_DATA_JSON_KEY = "greeting_data_json";
    private static final String TUI_LANGUAGE_KEY = "tui_language";
    private static final String TUI_OLD_PASSWORD_KEY = "tui_old_password";
    private static final String TUI_NEW_PASSWORD_KEY = "tui_new_password";
    private static final java.lang.String CSANY_LOGIN_PASSCODE_KEY = "passcode";

    public static final int INITIAL_VALUE = 0;
    /**
     * These three are static, so every worker instance and every caller of the static helpers
     * shares them; initService sets them, and most other methods return defaults or fail while
     * they are null.
     */
    private static Context mContext;
    private static AppGraph mDependencyResolver;
    private static OmtpSourceInterface mOmtpSourceInterface;
    /**
     * Holds the times of accepted throttled requests, oldest first; it is only changed inside the
     * synchronized throttled method, which keeps concurrent callers from racing on it.
     */
    private static Deque<Long> requestTimeDeque = new ArrayDeque<>();

    public SMOmtpWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Registers one provider entry for a network/group pair in the AppGraph provider store, with
     * fixed protocol settings and the same combined key as both MCC/MNC and group id.
     */
    private static void addDishBlueOmtpProviderInfo(String mccMnc, String gid) {
        // The combined key comes from PhoneNumberNormalizer.joinWithPipe, so lookups in the
        // provider store must build it the same way.
        String groupId = PhoneNumberNormalizer.joinWithPipe(mccMnc, gid);

        OmtpProviderInfo providerInfo = new OmtpProviderInfo.Builder()
                .setMccMnc(groupId)
                .setOmtpVersion(Connection.V1_3)
                .setVvmType("vvm_type_cvvm")
                .setPhoneNumber("55501234")
                .setPort((short) 0)
                .setGroupId(groupId)
                .setDateFormat("dd/MM/yyyy HH:mm:ss Z")
                .setEnabled(true)
                .build();
        // Needs mDependencyResolver to be set; initService creates it before any call to this
        // method.
        mDependencyResolver.getProviderStore().add(providerInfo);
    }

    private void checkProvisioningStatus() {

        // doWork lets this action through even when the source is null, so the null case is
        // handled here by logging and returning without doing anything.
        if (mOmtpSourceInterface == null) {
            VvmLog.error("checkProvisioningStatus: mOmtpSourceInterface is null initService " +
                    "must be called before calling checkProvisioningStatus");
            new Exception().printStackTrace();
            return;
        }

        AccountDetails accountDetails = mOmtpSourceInterface.getAccountDetails();

        // A null account and an inactive account both take the else branch, which starts or
        // requests provisioning.
        if (accountDetails != null && accountDetails.isActive()) {
            VvmLog.debug("checkProvisioningStatus: OmtpAccountInfo ProvisioningStatus is %s",
                    accountDetails.getProvisioningStatus());

            switch (accountDetails.getProvisioningStatus()) {
                // A new subscriber needs its status queried; the pending time is stamped so the
                // enqueue helpers skip further status requests for the next 10 minutes.
                case SUBSCRIBER_NEW:
                    mOmtpSourceInterface.requestProvisioningStatus();
                    PreferenceStore.setPendingProvisioningStatusTime(System.currentTimeMillis());
                    break;
                // A ready subscriber only needs a voicemail sync; the statuses below need no
                // action from this check.
                case SUBSCRIBER_READY:
                    mOmtpSourceInterface.syncVoiceMail();
                    break;
                case SUBSCRIBER_PROVISIONED:
                case SUBSCRIBER_UNKNOWN:
                case SUBSCRIBER_BLOCKED:
                case SUBSCRIBER_PASSWORD_RESET:
                    break;
                default:
                    VvmLog.error("Unhandled ProvisioningStatus");
                    break;
            }
        } else {
            VvmLog.debug("checkProvisioningStatus: OmtpAccountInfo is null");
            // Devices that pass DeviceFeatures.isSupported begin provisioning directly; others ask
            // for the status and stamp the pending time, as in the new-subscriber case.
            if (DeviceFeatures.isSupported()) {
                mOmtpSourceInterface.startProvisioning();
            } else {
                mOmtpSourceInterface.requestProvisioningStatus();
                PreferenceStore.setPendingProvisioningStatusTime(System.currentTimeMillis());
            }
        }
    }

    /**
     * Wraps the given Data in a one-time request with no constraints or delay.
     */
    private static OneTimeWorkRequest createWorkRequestFromData(Data data) {
        return new OneTimeWorkRequest.Builder(SMOmtpWorker.class)
                .setInputData(data)
                .build();
    }

    /**
     * Maps each known action to a request whose Data carries the action plus that action's extras;
     * an unknown action is logged and gives null, which the enqueue callers log as an error.
     */
    private static OneTimeWorkRequest createWorkRequestFromIntent(Intent intent) {
        OneTimeWorkRequest workRequest = null;
        // The intent must carry an action, since getAction() is dereferenced before any
        // comparison.
        if (intent.getAction().equals("com.dallenia.omtp.service.syncVoiceMail")) {
            Data data = new Data.Builder()
                    .putString(ACTION_KEY, "com.dallenia.omtp.service.syncVoiceMail")
                    .build();
            workRequest = createWorkRequestFromData(data);

        } else if (intent.getAction().equals("com.dallenia.omtp.service.syncLocalVoiceMail")) {
            Data data = new Data.Builder()
                    .putString(ACTION_KEY, "com.dallenia.omtp.service.syncLocalVoiceMail")
                    .build();
            workRequest = createWorkRequestFromData(data);
        } else if (intent.getAction().equals("com.dallenia.omtp.service.requestCloseNut")) {
            Data data = new Data.Builder()
                    .putString(ACTION_KEY, "com.dallenia.omtp.service.requestCloseNut")
                    .build();
            workRequest = createWorkRequestFromData(data);
        } else if (intent.getAction().equals("com.dallenia.omtp.service.InitService")) {
            Data data = new Data.Builder()
                    .putString(ACTION_KEY, "com.dallenia.omtp.service.InitService")
                    .build();
            workRequest = createWorkRequestFromData(data);
        } else if (intent.getAction().equals("com.dallenia.omtp.service.CheckProvisioningStatus")) {
            Data data = new Data.Builder()
                    .putString(ACTION_KEY, "com.dallenia.omtp.service.CheckProvisioningStatus")
                    .build();
            workRequest = createWorkRequestFromData(data);
        } else if (intent.getAction().equals("com.dallenia.omtp.service.RequestProvisioningStatus")) {
            Data data = new Data.Builder()
                    .putString(ACTION_KEY, "com.dallenia.omtp.service.RequestProvisioningStatus")
                    .build();
            workRequest = createWorkRequestFromData(data);
        } else if (intent.getAction().equals("com.dallenia.omtp.service.requestCSANYLogin")) {
            // The passcode is copied as given; a missing extra gives null, which doWork passes on
            // to requestCsanyLogin.
            String loginPasscode = intent.getStringExtra("com.dallenia.omtp.service.LoginPasscode");
            Data data = new Data.Builder()
                    .putString(ACTION_KEY, "com.dallenia.omtp.service.requestCSANYLogin")
                    .putString(CSANY_LOGIN_PASSCODE_KEY, loginPasscode)
                    .build();
            workRequest = createWorkRequestFromData(data);
        } else if (intent.getAction().equals("com.dallenia.omtp.service.updateTuiLanguage")) {
            // A missing language extra falls back to 1, the same default doWork uses when it reads
            // the key.
            int tuiLanguage = intent.getIntExtra("com.dallenia.omtp.service.TuiLanguageExtra", 1);
            Data data = new Data.Builder()
                    .putString(ACTION_KEY, "com.dallenia.omtp.service.updateTuiLanguage")
                    .putInt(TUI_LANGUAGE_KEY, tuiLanguage)
                    .build();
            workRequest = createWorkRequestFromData(data);
        } else if (intent.getAction().equals("com.dallenia.omtp.service.activateAccount")) {
            Data data = new Data.Builder()
                    .putString(ACTION_KEY, "com.dallenia.omtp.service.activateAccount")
                    .build();
            workRequest = createWorkRequestFromData(data);
        } else if (intent.getAction().equals("com.dallenia.omtp.service.appVersionUpgrade")) {
            // A missing previous version defaults to -1 here and in doWork.
            int prevAppVersionCode = intent.getIntExtra("previous_app_version_code", -1);
            Data data = new Data.Builder()
                    .putString(ACTION_KEY, "com.dallenia.omtp.service.appVersionUpgrade")
                    .putInt("previous_app_version_code", prevAppVersionCode)
                    .build();
            workRequest = createWorkRequestFromData(data);
        } else if (intent.getAction().equals("com.dallenia.omtp.service.syncGreetings")) {
            // The fetch option is stored under the update-type key, but doWork chooses the
            // greeting option from the action string.
            Data data = new Data.Builder()
                    .putString(ACTION_KEY, "com.dallenia.omtp.service.syncGreetings")
                    .putString(GREETING_UPDATE_TYPE_KEY,
                            RequestOptions2.FETCH_GREETINGS_CONTENT.name())
                    .build();
            workRequest = createWorkRequestFromData(data);
        } else if (intent.getAction().equals("com.dallenia.omtp.service.uploadGreeting")) {
            // The serializable extra must be an Object array, or the cast throws before any
            // request is built.
            Object[] updateRequiredGreetingData =
                    (Object[]) intent.getSerializableExtra("com.dallenia.omtp.service.GreetingData");
            String jsonUpdateGreetings = GreetingData.toJson(updateRequiredGreetingData);
            Data data = new Data.Builder()
                    .putString(ACTION_KEY, "com.dallenia.omtp.service.uploadGreeting")
                    .putString(GREETING_UPDATE_TYPE_KEY, RequestOptions2.UPLOAD_REQUIRED.name())
                    .putString(GREETING_DATA_JSON_KEY, jsonUpdateGreetings)
                    .build();
            workRequest = createWorkRequestFromData(data);
        } else if (intent.getAction().equals("com.dallenia.omtp.service.activateGreeting")) {
            Object[] updateRequiredGreetingData =
                    (Object[]) intent.getSerializableExtra("com.dallenia.omtp.service.GreetingData");
            String jsonUpdateGreetings = GreetingData.toJson(updateRequiredGreetingData);
            Data data = new Data.Builder()
                    .putString(ACTION_KEY, "com.dallenia.omtp.service.activateGreeting")
                    .putString(GREETING_UPDATE_TYPE_KEY, RequestOptions2.UPLOAD_REQUIRED.name())
                    .putString(GREETING_DATA_JSON_KEY, jsonUpdateGreetings)
                    .build();
            workRequest = createWorkRequestFromData(data);
        } else if (intent.getAction().equals("com.dallenia.omtp.service.deleteGreetings")) {
            Object[] updateRequiredGreetingData =
                    (Object[]) intent.getSerializableExtra("com.dallenia.omtp.service.GreetingData");
            String jsonUpdateGreetings = GreetingData.toJson(updateRequiredGreetingData);
            Data data = new Data.Builder()
                    .putString(ACTION_KEY, "com.dallenia.omtp.service.deleteGreetings")
                    .putString(GREETING_UPDATE_TYPE_KEY, RequestOptions2.UPLOAD_REQUIRED.name())
                    .putString(GREETING_DATA_JSON_KEY, jsonUpdateGreetings)
                    .build();
            workRequest = createWorkRequestFromData(data);
        } else if (intent.getAction().equals("com.dallenia.omtp.service.updateTuiPassword")) {
            // Both passwords are copied into the work Data under separate keys; doWork reads them
            // back in old, new order.
            String oldPassword = intent.getStringExtra("com.dallenia.omtp.service.OldTuiPasswordExtra");
            String newPassword = intent.getStringExtra("com.dallenia.omtp.service.NewTuiPasswordExtra");
            Data data = new Data.Builder()
                    .putString(ACTION_KEY, "com.dallenia.omtp.service.updateTuiPassword")
                    .putString(TUI_NEW_PASSWORD_KEY, newPassword)
                    .putString(TUI_OLD_PASSWORD_KEY, oldPassword)
                    .build();
            workRequest = createWorkRequestFromData(data);
        } else {
            // Falls through with workRequest still null.
            VvmLog.error("Unhandled action: " + intent.getAction());
        }
        return workRequest;
    }

    /**
     * Backfills the initial provisioning time for accounts that were already ready before it was
     * recorded; a stored value of zero or less counts as unset.
     */
    private void doAppVersionUpgrade(int prevVersionCode) {
        AccountDetails accountDetails = getCurrentAccount();
        if (accountDetails != null) {
            // Both conditions must hold, so an account in any other status, or one with a time
            // already stored, is left as it is.
            if (accountDetails.getProvisioningStatus() == ProvisioningStatus.SUBSCRIBER_READY &&
                    PreferenceStore.getInitialOmtpProvisionTime() <= 0) {
                VvmLog.debug(
                        "doAppVersionUpgrade: initial OMTP provisioning time not set, setting to "
                                + "now");
                PreferenceStore.setInitialOmtpProvisionTime(System.currentTimeMillis());
            }
        }
    }

    /**
     * Builds a request carrying only the action string, delayed by delayMillis, and queues it
     * under the action as its unique name.
     */
    private static void enqueueDelayedWork(Context context, Intent intent, long delayMillis) {
        OneTimeWorkRequest workRequest = null;

        workRequest = new OneTimeWorkRequest.Builder(SMOmtpWorker.class)
                .setInputData(new Data.Builder().
                        putString(ACTION_KEY, intent.getAction()).build())
                .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
                .build();

        if (workRequest != null) {
            VvmLog.debug("enqueueDelayedWork queuing unique WorkRequest for "
                    + intent.getAction());
            // REPLACE cancels any job already queued under this name, so repeated calls push the
            // start back by the full delay each time. The name is the same one enqueueUniqueWork
            // uses for this action, so both paths share one slot.
            WorkManager.getInstance(context).enqueueUniqueWork(intent.getAction(),
                    ExistingWorkPolicy.REPLACE,
                    workRequest);
        } else {
            VvmLog.error("enqueueDelayedWork unable to create WorkRequest from intent " + intent);
        }
    }

    /**
     * Queues an immediate status request unless permissions are missing or another request was
     * stamped in the last 10 minutes.
     */
    public static void enqueueProvisioningStatusRequest() {

        if (!PermissionUtils.hasRequiredPermissions()) {
            VvmLog.debug("enqueueProvisioningStatusRequest: missing provisioning permissions");
            return;
        }

        // For example, if the pending time is 1,000,000 ms and now is 1,300,000, then 1,000,000 >
        // 700,000 and the call returns after logging 300,000 ms elapsed. A pending time of 0 is
        // never inside the window.
        long now = System.currentTimeMillis();

        // A request sent within the last 10 minutes is still considered pending
        if (PreferenceStore.getPendingProvisioningStatusTime() >
                now - 600000L) {
            VvmLog.error("enqueueProvisioningStatusRequest: provision status request pending "
                            + "for %s",
                    DateTimeFormats.formatMinutesSeconds(now -
                            PreferenceStore.getPendingProvisioningStatusTime()));
            return;
        }

        Intent intentForPendingWork = new Intent();
        intentForPendingWork.setAction("com.dallenia.omtp.service.RequestProvisioningStatus");

        // mContext comes from initService, so this helper assumes initService has already run.
        enqueueUniqueWork(mContext, intentForPendingWork);

        // The stamp is written after queuing, which opens a new 10-minute window for both this
        // helper and the throttled one.
        PreferenceStore.setPendingProvisioningStatusTime(now);
    }

    /**
     * Synchronized on the class so the check, trim and offer on requestTimeDeque run as one step
     * across threads.
     */
    public synchronized static void enqueueThrottledProvisioningStatusRequest() {

        if (!PermissionUtils.hasRequiredPermissions()) {
            VvmLog.debug("enqueueThrottledProvisioningStatusRequest: missing provisioning " +
                    "permissions");
            return;
        }

        long now = System.currentTimeMillis();

        // Same 10-minute pending window as the unthrottled helper, applied before the rate cap is
        // checked.
        if (PreferenceStore.getPendingProvisioningStatusTime() >
                now - 600000L) {
            VvmLog.error("enqueueThrottledProvisioningStatusRequest: provision status request " +
                            "pending for %s",
                    DateTimeFormats.formatMinutesSeconds(now -
                            PreferenceStore.getPendingProvisioningStatusTime()));
            return;
        }

        // Keep only the most recent request times
        while (requestTimeDeque.size() > 10) {
            // The offer below can leave 11 entries; this trim cuts them back to the 10 newest
            // before the cap is checked.
            requestTimeDeque.removeFirst();
        }

        // Allow at most 10 requests within 10 minutes
        if (requestTimeDeque.size() >= 10 &&
                now - requestTimeDeque.getFirst() <
                        600000L) {
            // For example, with 10 stored times and the oldest at 0 ms, a call at 300,000 ms is
            // refused because 300,000 < 600,000. A call at 600,000 ms or later passes.
            VvmLog.error("enqueueThrottledProvisioningStatusRequest: exceeded max requests");
            return;
        }

        // Only accepted requests are recorded, so refused calls do not count toward the cap.
        requestTimeDeque.offer(now);

        VvmLog.debug("enqueueThrottledProvisioningStatusRequest: queueing" + " delayed request");
        Intent intentForPendingWork = new Intent();
        intentForPendingWork.setAction("com.dallenia.omtp.service.RequestProvisioningStatus");
        // The request runs 20 seconds later; because of REPLACE, another accepted call within that
        // time restarts the delay.
        enqueueDelayedWork(mContext, intentForPendingWork,
                20000L);

        PreferenceStore.setPendingProvisioningStatusTime(now);
    }

    /**
     * KEEP leaves any job already queued or running under this action name in place and drops the
     * new request.
     */
    public static void enqueueUniqueWork(Context context, Intent intent) {
        OneTimeWorkRequest workRequest = createWorkRequestFromIntent(intent);
        if (workRequest != null) {
            VvmLog.debug("enqueueUniqueWork queuing WorkRequest for " + intent.getAction());
            WorkManager.getInstance(context).enqueueUniqueWork(intent.getAction(),
                    ExistingWorkPolicy.KEEP,
                    workRequest);
        } else {
            VvmLog.error("enqueueUniqueWork unable to create WorkRequest from intent " + intent);
        }
    }

    /**
     * Plain enqueue with no unique name, so every call adds a separate job even for the same
     * action.
     */
    public static void enqueueWork(Context context, Intent intent) {
        OneTimeWorkRequest workRequest = createWorkRequestFromIntent(intent);
        if (workRequest != null) {
            VvmLog.debug("enqueueWork queuing WorkRequest for " + intent.getAction());
            WorkManager.getInstance(context).enqueue(workRequest);
        } else {
            VvmLog.error("enqueueWork unable to create WorkRequest from intent " + intent);
        }
    }

    /**
     * Returns null until initService has created the source, or when the source has no account.
     */
    public static AccountDetails getCurrentAccount() {
        AccountDetails accountDetails = null;
        if (mOmtpSourceInterface != null) {
            accountDetails = mOmtpSourceInterface.getAccountDetails();
        }
        return accountDetails;
    }

    /**
     * Returns 0 until initService has created the source.
     */
    public static int getMaxNormalVoicemailGreetingLength() {
        int length = 0;
        if (mOmtpSourceInterface != null) {
            length = mOmtpSourceInterface.getMaxNormalGreetingLength();
        }
        return length;
    }

    /**
     * Sets up the shared static state once. A later call returns at the guard only when the
     * source, context and AppGraph are all set.
     */
    public static void initService(Context context) {

        // All three fields must be set to skip, so a run that stopped partway goes through setup
        // again on the next call.
        if (mOmtpSourceInterface != null && mContext != null && mDependencyResolver != null) {
            VvmLog.debug("initService: already initialized");
            return;
        }

        try {
            VvmLog.debug("initService: ");
            mContext = context;
            // The application config is set before the receiver, AppGraph and source are created.
            AppApplication.setConfig(AppConfig.getConfig());

            // Receiver for Airplane mode broadcasts
            ReceiverRegistry.register(context, new BroadcastReceiver() {
                // Reacts only to airplane-mode changes; other broadcasts are just logged.
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    Object extras = intent.getExtras();
                    VvmLog.debug("Received action %s extras %s", action,
                            extras == null ? "null" : extras);

                    // When airplane mode is turned off, resync voicemail after a delay
                    if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
                        // The state extra is true when airplane mode turns on. A missing extra
                        // reads as false and so is handled like airplane mode turning off.
                        boolean onAirplane = intent.getBooleanExtra("state", false);
                        VvmLog.debug("Received %s state %b", action, onAirplane);
                        if (!onAirplane) {
                            VvmLog.debug("Posting delayed call to reSyncVoiceMail in %dms",
                                    60000L);
                            // The resync runs on the main thread 60 seconds after airplane mode is
                            // switched off; nothing here cancels it if airplane mode comes back
                            // on.
                            ThreadUtils.runOnMainThreadDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    SMOmtpServiceHelper.reSyncVoiceMail();
                                }
                            }, 60000L);
                        }
                    }
                }
            });

            // Created before the provider loops, since the registration helper writes to this
            // AppGraph's provider store.
            if (mDependencyResolver == null) {
                mDependencyResolver = AppGraph.create(mContext);
            }

            // Registers one provider for every pair of listed MCC/MNC and GID1 values. For
            // example, 2 codes and 3 group ids give 6 entries. If either list is missing, nothing
            // is added from the remote config.
            SimInfo supportedSimInfo = RemoteConfigHelper.getDishSupportedSimInfo();
            if ( supportedSimInfo != null &&
                    supportedSimInfo.blueMccMncs != null &&
                    supportedSimInfo.blueGid1s != null) {
                for (String mccMnc : supportedSimInfo.blueMccMncs) {
                    for (String gid : supportedSimInfo.blueGid1s) {
                        VvmLog.debug("Adding provider for default acme network %s %s", mccMnc,
                                gid);
                        addDishBlueOmtpProviderInfo(mccMnc, gid);
                    }
                }
            } else {
                VvmLog.error("Cannot add default OmtpProviderInfo acmeSupportedSimInfo is null");
            }

            // Networks from VvmOverrideProperties are registered the same way, after the
            // remote-config ones.
            for (SupportedNetwork network : VvmOverrideProperties.getAdditionalSupportedNetworks()) {
                VvmLog.debug("Adding provider for additional acme network %s %s",
                        network.getMccMnc(), network.getGid1());
                addDishBlueOmtpProviderInfo(network.getMccMnc(), network.getGid1());
            }

            // The source is built only after the provider store has been filled.
            if (mOmtpSourceInterface == null) {
                mOmtpSourceInterface = new OmtpSource(mContext);
            }

            // request the FCM token
            SMFirebaseMessagingService.requestFCMToken();

            // The mailbox status for analytics is UNINITIALIZED when there is no account;
            // otherwise it is mapped from the provisioning status.
            AccountDetails accountDetails = getCurrentAccount();
            if (accountDetails == null) {
                FirebaseEvents.setMailboxStatus("UNINITIALIZED");
            } else {
                FirebaseEvents.setMailboxStatus(
                        MailboxStatus.fromProvisioningStatus(accountDetails.getProvisioningStatus()));
            }

        } catch (IllegalStateException ex) {
            // Only IllegalStateException is caught; the fields set before the throw keep their
            // values.
            VvmLog.error("Error in initService: " + ex);
            ex.printStackTrace();
        }
    }

    /**
     * Returns false when the source has not been created; otherwise it returns whatever
     * removeAccount reports.
     */
    public static boolean removeCurrentAccount() {
        boolean removed = false;
        if (mOmtpSourceInterface != null) {
            removed = mOmtpSourceInterface.removeAccount();
        }
        return removed;
    }

    /**
     * Reads the action from the input data and runs the matching source call; unknown or missing
     * actions return failure.
     */
    @Override
    public Result doWork() {

        Data inputData = getInputData();
        String action = inputData.getString(ACTION_KEY);

        VvmLog.debug("doWork: Received action: %s. mOmtpSourceInterface is %s", action,
                mOmtpSourceInterface == null ? "null" : "not null");

        // Only the init and check-provisioning actions may run before initService;
        // checkProvisioningStatus then handles the null source on its own.
        if (!"com.dallenia.omtp.service.CheckProvisioningStatus".equals(action)
                && !"com.dallenia.omtp.service.InitService".equals(action)
                && mOmtpSourceInterface == null) {
            VvmLog.error("doWork: Unable to handle %s when mOmtpSourceInterface is null", action);
            return Result.failure();
        }

        // Each branch below returns success once its source call returns; no branch returns retry.
        if ("com.dallenia.omtp.service.syncVoiceMail".equals(action)) {
            mOmtpSourceInterface.syncVoiceMail();
            return Result.success();
        } else if ("com.dallenia.omtp.service.syncGreetings".equals(action)) {
            mOmtpSourceInterface.handleGreetings(RequestOptions2.FETCH_GREETINGS_CONTENT, null);
            return Result.success();
        } else if ("com.dallenia.omtp.service.uploadGreeting".equals(action)) {
            String json = inputData.getString(GREETING_DATA_JSON_KEY);
            // The JSON written by createWorkRequestFromIntent is turned back into a GreetingData
            // array before it is handed to the source.
            GreetingData[] greetingData = GreetingData.fromJsonArray(json);
            mOmtpSourceInterface
                    .handleGreetings(RequestOptions2.UPLOAD_REQUIRED, greetingData);
            return Result.success();
        } else if ("com.dallenia.omtp.service.activateGreeting".equals(action)) {
            String json = inputData.getString(GREETING_DATA_JSON_KEY);
            GreetingData[] greetingData = GreetingData.fromJsonArray(json);
            mOmtpSourceInterface
                    .handleGreetings(RequestOptions2.ACTIVATE_REQUIRED, greetingData);
            return Result.success();
        } else if ("com.dallenia.omtp.service.deleteGreetings".equals(action)) {
            String json = inputData.getString(GREETING_DATA_JSON_KEY);
            GreetingData[] greetingData = GreetingData.fromJsonArray(json);
            mOmtpSourceInterface
                    .handleGreetings(RequestOptions2.DELETE_REQUIRED, greetingData);
            return Result.success();
        } else if ("com.dallenia.omtp.service.syncLocalVoiceMail".equals(action)) {
            mOmtpSourceInterface.syncLocalVoiceMail();
            return Result.success();
        } else if ("com.dallenia.omtp.service.requestCloseNut".equals(action)) {
            mOmtpSourceInterface.requestCloseNut();
            return Result.success();
        } else if ("com.dallenia.omtp.service.InitService".equals(action)) {
            // This branch calls no method; it succeeds whether or not initService has run.
            return Result.success();
        } else if ("com.dallenia.omtp.service.CheckProvisioningStatus".equals(action)) {
            checkProvisioningStatus();
            return Result.success();
        } else if ("com.dallenia.omtp.service.RequestProvisioningStatus".equals(action)) {
            mOmtpSourceInterface.requestProvisioningStatus();
            return Result.success();
        } else if ("com.dallenia.omtp.service.requestCSANYLogin".equals(action)) {
            String loginPasscode = inputData.getString(CSANY_LOGIN_PASSCODE_KEY);
            mOmtpSourceInterface.requestCsanyLogin(loginPasscode);
            return Result.success();
        } else if ("com.dallenia.omtp.service.updateTuiLanguage".equals(action)) {
            // Uses the same default of 1 as the request builder when the key is absent.
            int tuiLanguage = inputData.getInt(TUI_LANGUAGE_KEY, 1);
            mOmtpSourceInterface.updateTuiLanguage(tuiLanguage);
            return Result.success();
        } else if ("com.dallenia.omtp.service.updateTuiPassword".equals(action)) {
            String oldPassword = inputData.getString(TUI_OLD_PASSWORD_KEY);
            String newPassword = inputData.getString(TUI_NEW_PASSWORD_KEY);
            mOmtpSourceInterface.updateTuiPassword(oldPassword, newPassword);
            return Result.success();
        } else if ("com.dallenia.omtp.service.activateAccount".equals(action)) {
            mOmtpSourceInterface.activateAccount();
            return Result.success();
        } else if ("com.dallenia.omtp.service.appVersionUpgrade".equals(action)) {
            // The stored previous version, or -1 if absent, is passed to doAppVersionUpgrade.
            int prevAppVersionCode = inputData.getInt("previous_app_version_code", -1);
            doAppVersionUpgrade(prevAppVersionCode);
            return Result.success();
        }

        // A null action, as well as an unknown one, ends here.
        VvmLog.error("doWork: Unhandled action: " + action);
        return Result.failure();
    }
}
