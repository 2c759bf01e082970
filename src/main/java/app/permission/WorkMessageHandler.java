/*
 * Connects app actions to the voicemail and VTT services through WorkManager. The enqueue methods
 * pack an action string and typed values into Data under fixed keys (Action, Long, String1-3,
 * Data1-5, Boolean) and submit a VnoteWorker request. handleMessage reads those same keys back
 * and, branching on the action string, calls VoicemailService or VttService. Construction runs
 * init, which registers CM_App.messageHandler with VoicemailService and, when Switches.enabledFlag
 * is set, routes VTT events to that same handler. Most entry points are wrapped in pairs of
 * TimedEvent posts that mark the start and end of each step.
 */
package app.permission;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import app.config2.Switches;
import app.http.StringUtil;
import app.logging.DebugLog;
import app.logging.TimedEvent;
import app.vtr.CommandFactory;
import app.vtr.FeatureSetting;
import app.vtr.VttService;

import com.lanrerex.app.worker.VnoteWorker;
import com.lanrerex.integration.app.CM_App;
import com.albebex.vvm.R;

import device.IntHolder;

import metrics.VvmAnalytics;

import mms.VnoteLogFactory;
import mms.VnotesDbUtils;
import mms.VoicemailService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import push.SmsPushService;

public class WorkMessageHandler {

    private static WorkMessageHandler instance = null;

    /**
     * Lazily creates one shared handler. The public constructor still allows other instances, and
     * each one calls init again, which registers with the services again.
     */
    public static WorkMessageHandler getInstance() {
        if (null == instance) {
            DebugLog.logDebug(28, "VNS Creating CM_Vnotes instance");
            instance = new WorkMessageHandler();
        }
        return instance;
    }

    public WorkMessageHandler() {
        init(true);
    }

    public String getProvisioningText() {
        return com.lanrerex.app.vnotes.VnoteManager.getAppContext().getString(R.string.provisioning_vnote_content);
    }

    /**
     * The call-log event is posted before the work is enqueued and the enter-log event after, so
     * the pair marks only the enqueue, not the retry itself, which runs later on the worker.
     */
    public void retryRetrieve() {
        TimedEvent.post(new VnoteLogFactory.TryRetrieveCallLog());

        enqueueAction("com.lanrerex.app.vnotes.RETRYRETRIEVE", 0, 0);

        TimedEvent.post(new VnoteLogFactory.TryRetrieveEnterLog());
    }

    public void retrySend() {
        TimedEvent.post(new VnoteLogFactory.RetrySendCallLog());

        // Passes 0 for both values, because the RETRYSEND branch of handleMessage reads neither
        // Data1 nor Data2.
        enqueueAction("com.lanrerex.app.vnotes.RETRYSEND", 0, 0);

        TimedEvent.post(new VnoteLogFactory.RetrySendEnterLog());
    }

    /**
     * holder is an out parameter: markVnoteSafe fills holder.value, which is then logged as the
     * outcome, so the caller must pass a non-null holder.
     */
    public void updateSendState(int entryId, int flags, IntHolder holder) {
        TimedEvent.post(new VnoteLogFactory.SetSafeDirLog(entryId, flags));

        VoicemailService.getInstance().markVnoteSafe(entryId, flags, holder);

        TimedEvent.post(new VnoteLogFactory.SetSafeLog(holder.value));
    }

    /**
     * The Data keys here must match what the MIMECHANGED branch of handleMessage reads: id under
     * Long, uri and mimeType under String1 and String2, and flags, size and duration under Data1
     * to Data3.
     */
    public void enqueueMimeChanged(long id, String uri, int flags, String mimeType, int size, int duration) {
        Data data = new Data.Builder()
                .putString("Action", "com.lanrerex.app.vnotes.MIMECHANGED")
                .putLong("Long", id)
                .putString("String1", uri)
                .putInt("Data1", flags)
                .putString("String2", mimeType)
                .putInt("Data2", size)
                .putInt("Data3", duration)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(VnoteWorker.class)
                .setInputData(data)
                .addTag("com.lanrerex.app.vnotes.MIMECHANGED")
                .build();
        // Uses a unique work name with APPEND, so each content-change request is chained after any
        // pending one with the same name instead of replacing it, and these requests run one after
        // another in the order they were enqueued.
        WorkManager.getInstance(CM_App.getInstance().getApplicationContext())
                .enqueueUniqueWork("com.lanrerex.app.vnotes.MIMECHANGED", ExistingWorkPolicy.APPEND, request);
    }

    /**
     * Same pattern as enqueueMimeChanged, but under its own unique name. CHANGED and MIMECHANGED
     * requests therefore form two separate queues, with no ordering between them.
     */
    public void enqueueChanged(long changeId, String uri, int columnCount, int serverId, int typeId, int damageFlag, int lastChange) {
        Data data = new Data.Builder()
                .putString("Action", "com.lanrerex.app.vnotes.CHANGED")
                .putLong("Long", changeId)
                .putString("String1", uri)
                .putInt("Data1", columnCount)
                .putInt("Data2", serverId)
                .putInt("Data3", typeId)
                .putInt("Data4", damageFlag)
                .putInt("Data5", lastChange)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(VnoteWorker.class)
                .setInputData(data)
                .addTag("com.lanrerex.app.vnotes.CHANGED")
                .build();
        WorkManager.getInstance(CM_App.getInstance().getApplicationContext())
                .enqueueUniqueWork("com.lanrerex.app.vnotes.CHANGED", ExistingWorkPolicy.APPEND, request);
    }

    public String getWelcomeSenderName() {
        return com.lanrerex.app.vnotes.VnoteManager.getAppContext().getString(R.string.welcome_vnote_sender_name);
    }

    /**
     * Returns true for every recognized action and false for an unknown action or a failed resync.
     * Any value missing from data comes back as the default given at each call, for example 0 for
     * ints, false for booleans and null for strings, so the services can receive zeros and nulls.
     */
    public boolean handleMessage(Data data) {
        String action = data.getString("Action");
        DebugLog.logDebug(67, "handleMessage, action: " + action);
        // RETRYRETRIEVE, as enqueued by retryRetrieve, is handled by flushing the outbox rather
        // than by a separate retrieve call.
        if ("com.lanrerex.app.vnotes.RETRYRETRIEVE".equals(action)) {
            VoicemailService.getInstance().triggerOutboxFlush();
            return true;
        } else if ("com.lanrerex.app.vnotes.RETRYSEND".equals(action)) {
            VoicemailService.getInstance().resumeOutbox();
            return true;
        } else if ("com.lanrerex.app.vnotes.SUSPENDSEND".equals(action)) {
            // SUSPENDSEND and RESUMESEND read Data1 and Data2, which is the layout enqueueAction
            // writes. A fresh holder is created for each call, and its result is not read
            // afterwards.
            int id = data.getInt("Data1", 0);
            int flags = data.getInt("Data2", 0);
            boolean flag = data.getBoolean("Data3", false);
            IntHolder holder = new IntHolder();
            VoicemailService.getInstance().setOutboxFlag(id, flags, flag, holder);
            return true;
        } else if ("com.lanrerex.app.vnotes.RESUMESEND".equals(action)) {
            int entryId = data.getInt("Data1", 0);
            int flags = data.getInt("Data2", 0);
            IntHolder holder = new IntHolder();
            VoicemailService.getInstance().startOutboxDelivery(entryId, flags, holder);
            return true;
        } else if ("com.lanrerex.app.vnotes.CHANGED".equals(action)) {
            long changeId = data.getLong("Long", 0L);
            String uri = data.getString("String1");
            int columnCount = data.getInt("Data1", 0);
            int serverId = data.getInt("Data2", 0);
            int typeId = data.getInt("Data3", 0);
            int damageFlag = data.getInt("Data4", 0);
            int lastChange = data.getInt("Data5", 0);
            VoicemailService.getInstance().postChange(changeId, uri, columnCount, serverId, typeId, damageFlag, lastChange);
            return true;
        } else if ("com.lanrerex.app.vnotes.MIMECHANGED".equals(action)) {
            long changeId = data.getLong("Long", 0L);
            String uri = data.getString("String1");
            int columnCount = data.getInt("Data1", 0);
            String mimeType = data.getString("String2");
            int size = data.getInt("Data2", 0);
            int duration = data.getInt("Data3", 0);
            VoicemailService.getInstance().postContentChange(changeId, uri, columnCount, mimeType, size, duration);
            // The content change always goes to VoicemailService, and also to VttService only when
            // the VTT switch is on, matching the guard around VTT setup in init.
            if (Switches.enabledFlag) {
                VttService.getInstance().postCallEvent(changeId, uri, columnCount, mimeType, size, duration);
            }
            return true;
        } else if ("com.lanrerex.app.vnotes.VMSSETUPDONE".equals(action)) {
            VttService.getInstance().onVmsSetupDone();
            return true;
        } else if ("com.lanrerex.app.vnotes.REQVNOTEFILENAME".equals(action)) {
            int count = data.getInt("Data1", 0);
            VoicemailService.getInstance().allocateRecordFileIds(count);
            return true;
        } else if ("com.lanrerex.app.vnotes.VTTCONTINUEACTIVATION".equals(action)) {
            String email = data.getString("String1");
            String phoneNumber = data.getString("String2");
            // This branch and VTTSUBSCRIBEREQUEST both pass the fixed code 121 as the first
            // argument.
            VttService.getInstance().onServerError(121, email, phoneNumber);
            return true;
        } else if ("com.lanrerex.app.vnotes.VTTSUBSCRIBEREQUEST".equals(action)) {
            int planCode = data.getInt("Data1", 0);
            String subscriberInfo = data.getString("String2");
            int purchaseException = data.getInt("Data2", 0);
            String startDate = data.getString("String3");
            VttService.getInstance().onUserOptIn(121, planCode, subscriberInfo, purchaseException, startDate);
            return true;
        } else if ("com.lanrerex.app.vnotes.VTTUNSUBSCRIBEREQUEST".equals(action)) {
            VttService.getInstance().requestDeactivate();
            return true;
        } else if ("com.lanrerex.app.vnotes.VTTCANCELACTIVATION".equals(action)) {
            VttService.getInstance().onDeactivateInput();
            return true;
        } else if ("com.lanrerex.app.vnotes.VTTPOSTGREET".equals(action)) {
            // The handler value is carried in the Long slot and narrowed to int, so only its low
            // 32 bits reach setGreetingFile.
            int handler = (int) data.getLong("Long", 0L);
            String text = data.getString("String1");
            VttService.getInstance().setGreetingFile(text, handler);
            return true;
        } else if ("com.lanrerex.app.vnotes.VTTSTARTDEACTIVATION".equals(action)) {
            VttService.getInstance().onDeactivateRequest();
            return true;
        } else if ("com.lanrerex.app.vnotes.VTTSURVEYDONE".equals(action)) {
            VttService.getInstance().onExitSurvey("");
            return true;
        } else if ("com.lanrerex.app.vnotes.SETSUBSCRIBERPREFERENCE".equals(action)) {
            FeatureSetting features = new FeatureSetting();
            features.archiveEmail = data.getString("String1");
            // archiveMode is likewise carried as a long and cast to int. The other preference
            // fields come straight from the String and Boolean keys.
            features.archiveMode = (int) data.getLong("Long", 0L);
            features.fromName = data.getString("String2");
            features.language = data.getString("String3");
            features.smsForward = data.getBoolean("Boolean", false);
            VttService.getInstance().onPreferencesReceived(features);
            return true;
        } else if ("com.lanrerex.app.vnotes.VTTPERIODICSURVEY".equals(action)) {
            String customMsg = data.getString("String1");
            VttService.getInstance().onPeriodicSurvey(customMsg);
            return true;
        } else if ("com.lanrerex.app.vnotes.CORESMC_REFRESH_ACTION".equals(action)) {
            final SmsPushService instance = SmsPushService.getInstance();
            // SmsPushService.getInstance can return null here, so the reconnect is skipped in that
            // case, but the action still counts as handled.
            if (null != instance) {
                instance.reconnectAll();
            }
            return true;
        } else if ("com.lanrerex.app.vnotes.SENDDATACONSENT".equals(action)) {
            boolean consent = data.getBoolean("Boolean", false);
            VttService.getInstance().setNotifyFlag(consent);
            return true;
        } else if ("com.lanrerex.app.vnotes.GETSUBSCRIPTIONSTATUS".equals(action)) {
            boolean boldTxt = data.getBoolean("Boolean", false);
            VttService service = VttService.getInstance();
            // When the service is missing, only an error is logged and true is still returned, so
            // the request is not retried through this path.
            if (null != service) {
                service.forceGetSubscription();
            } else {
                String errMsg = "SMF: CM_VttService is null when handling VNOTES_VTT_GETSUBSCRIPTIONSTATUS";
                DebugLog.logError(6, errMsg);
            }
            return true;
        } else if ("com.lanrerex.app.vnotes.VTTFORCENEVERVTTSTATUS".equals(action)) {
            VttService.getInstance().onActivationRequested();
            return true;
        } else if ("com.lanrerex.app.vnotes.GENERATEWELCOMEVNOTE".equals(action)) {
            return true;
        } else if ("com.lanrerex.app.vnotes.VVMFORWARDVOICEMAILTOEMAIL".equals(action)) {
            int recordID = data.getInt("Data1", 0);
            int entryId = data.getInt("Data2", 0);
            String senderAddress = data.getString("String1");
            String senderNumber = data.getString("String2");
            VoicemailService.getInstance().updateVnoteMetadata(recordID, entryId, senderAddress, senderNumber);
            return true;
        } else if ("com.lanrerex.app.vnotes.VTTPRIVACYOPTINSTATUS".equals(action)) {
            String isOptedInStr = data.getString("String1");
            String errorTxt = data.getString("String2");
            VttService.getInstance().sendPinSightId(isOptedInStr, errorTxt);
            return true;
        } else if ("com.lanrerex.app.vnotes.VTTOUTOFFUTUREFREETRIALS".equals(action)) {
            boolean isFutureFreeTrial = data.getBoolean("Boolean", false);
            VttService.getInstance().setOptInFlag(isFutureFreeTrial);
            return true;
        } else if ("com.lanrerex.app.vnotes.SENDSUBSCRIBERINFO".equals(action)) {
            String subscriberId = data.getString("String1");
            // A blank subscriber id is logged and dropped, and the action is still reported as
            // handled.
            if (!StringUtil.isBlank(subscriberId)) {
                String fmtSubscriberId = "SMF: Sending Subscriber ID and other Device params to Service/Server";
                DebugLog.logDebug(6, fmtSubscriberId);
                VttService.getInstance().fetchSubscriberInfo(subscriberId);
            } else {
                String errMsg = "SMF: Sending subscriberId is empty.  Not Sending SubscriberInfo to Service/Server";
                DebugLog.logDebug(6, errMsg);
            }
            return true;
        } else if ("com.lanrerex.app.vnotes.PLAN25SIMULATION".equals(action)) {
            return true;
        } else if ("com.lanrerex.app.vnotes.RESYNC_VVM_MESSAGES".equals(action)) {
            // show_toast defaults to true when absent, so a resync request without that key shows
            // the toast.
            boolean showToast = data.getBoolean("show_toast", true);
            try {
                String platform = data.getString("Data1");

                VvmAnalytics.logResync(platform);

                // The payload has the form {"objectIdList": [...]}, built from every subject that
                // VnotesDbUtils returns, and is passed on as a JSON string.
                JSONArray subjects = VnotesDbUtils.getAllSubjects();

                JSONObject uiEvent = new JSONObject();
                uiEvent.put("objectIdList", subjects);

                String payload = uiEvent.toString();

                VoicemailService.getInstance().updateVoicemailOption(payload, showToast);
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
                DebugLog.logError(28, "Error sending PostResyncVVMMessages: " + e.getMessage());
                // On a JSON error the UI is still told of the outcome: the event carries -1 and
                // the showToast choice as 1 or 0, and false is returned so the caller sees the
                // failure.
                VoicemailService.getInstance().sendUiEventWithData(
                        169,
                        -1L, showToast ? 1L : 0L, null, true);
                return false;
            }
        }

        return false;
    }

    /**
     * Run by the constructor, so it happens once for each instance. vttEnabled is passed to both
     * registrations, and the constructor always passes true.
     */
    public void init(boolean vttEnabled) {
        TimedEvent.post(new VnoteLogFactory.VnotesOpenCallLog());

        VoicemailService.getInstance().registerAppHandler(CM_App.messageHandler, vttEnabled);

        TimedEvent.post(new VnoteLogFactory.VnotesOpenEnterLog());

        if (Switches.enabledFlag) {
            TimedEvent.post(new CommandFactory.VttOpenStart());

            // VTT events are turned into Message objects on the shared CM_App handler. param1 and
            // param2 are cast to int, so values outside the int range are truncated, and data is
            // passed through as the message object.
            VttService.getInstance().attachServiceListener((event, param1, param2, data) -> CM_App.messageHandler.sendMessage(
                    CM_App.messageHandler.obtainMessage(event, (int) param1, (int) param2, data)), vttEnabled);

            TimedEvent.post(new CommandFactory.VttOpenEnd());
        }

    }

    /**
     * A plain, unnamed request: unlike the change methods, it is not chained, so nothing orders it
     * against other requests.
     */
    public void enqueueWork(Data data) {
        WorkRequest request = new OneTimeWorkRequest.Builder(VnoteWorker.class).setInputData(data).build();
        WorkManager.getInstance(CM_App.getInstance()).enqueue(request);
        DebugLog.logDebug(67, "makeWorkRequest enqued " + data);
    }

    /**
     * Writes only Action, Data1 and Data2, which covers the actions whose handlers read at most
     * those two ints, such as RETRYSEND, SUSPENDSEND (except its Data3 flag, which then reads
     * false) and RESUMESEND.
     */
    public void enqueueAction(String action, int data1, int data2) {
        Data data = new Data.Builder()
                .putString("Action", action)
                .putInt("Data1", data1)
                .putInt("Data2", data2)
                .build();

        WorkRequest request = new OneTimeWorkRequest.Builder(VnoteWorker.class).setInputData(data).build();
        WorkManager.getInstance(CM_App.getInstance().getApplicationContext()).enqueue(request);
    }
}
