package com.lanrerex.app.vnotes;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.TextUtils;
import com.lanrerex.app.activities.SM_InboxDialogActivity;
import com.lanrerex.app.receiver.SM_FrequencyReceiver;
import com.lanrerex.app.worker.SMFWorker;
import com.lanrerex.billing.SM_SMFErrorWrapper;
import com.lanrerex.integration.app.CM_App;
import com.albebex.vvm.R;
import com.dallenia.utils.ProvisioningStepTracker;
import app.config4.ConfigManager;
import contract.VnoteContract;
import core.ManagerBase;
import app.recipients.DialogDismissListener;
import ext.ExternalEvents;
import java.util.Iterator;
import java.util.Vector;
import app.logging.DebugLog;
import metrics.VvmAnalytics;
import mms.MessageEntry;
import mms.ServiceEventListener;
import notification.VoicemailNotifier;
import remoteconfig.RemoteConfigManager;
import app.mms.ResponseTypes;
import app.config2.FeatureFlags;
import app.config2.Switches;
import app.smf.ApiFrequencyTracker;
import app.net.StatusListener;
import app.net.UpgradeManager;
import app.http.StringUtil;
import app.vtr.ApiFrequency;
import app.vtr.FeatureSetting;
import app.vtr.PlanEntry;
import app.vtr.VttPlan;
import app.vtr.VttSubscription;

/**
 * Routes service events by numeric id. Some ids are handled here first, and every id not consumed
 * early is then offered to the static listeners in order until one returns true.
 */
public class VnoteManager extends ManagerBase implements ServiceEventListener, VnoteContract, BaseColumns, StatusListener, UpgradeManager.CompletionCallback, UpgradeManager.ResultCallback, ExternalEvents.Callback {
    private static Vector<ServiceEventListener> listeners;
    private Vector<StatusListener> contentListeners;
    private Vector<DialogDismissListener> folders;
    private boolean isSetupDone = false;
    private Activity currentActivity = null;
    private static Handler backgroundUploadHandler;
    private int batchDeletePending = 0;
    private boolean hasNetworkError = false;
    MoveManager dispatcher = new MoveManager();

    private String sendFailAddress;

    private int lastTimeState;

    public static boolean sharedLinesEnabled;

    private static CM_App app;

    /**
     * Subscription status from the last subscription-info event (128). The config-change path
     * (142) reads it to decide whether to send the privacy opt-in status.
     */
    private static int lastErrorCode;

    /**
     * Set to 1, 2 or 3 by new-vnote, summary and provisioning events.
     */
    private int folderId;

    /**
     * Defaults hold until event 116 overwrites all three fields: no count cap, a limit of 50 and
     * an empty filter.
     */
    static final class QueryOptions {
        public int count = Integer.MAX_VALUE;
        public int limit = 50;
        public String filter = "";
    }

    private QueryOptions queryResults;

    /**
     * Returns true when this call or a listener consumed the event. On the posting path it returns
     * whether the message was queued.
     */
    @Override
    public boolean handleEvent(int what, long param1, long param2, Object obj) {
        // Events raised off the main thread are re-posted to the main thread handler.
        if (CM_App.mainThreadId != 0 && Thread.currentThread().getId() != CM_App.mainThreadId) {
            Message msg = CM_App.messageHandler.obtainMessage();
            msg.what = what;
            // Message.arg1 and arg2 are ints, so the long params lose their upper 32 bits. For
            // example, 0x100000005 arrives as 5.
            msg.arg1 = (int) param1;
            msg.arg2 = (int) param2;
            msg.obj = obj;
            return CM_App.messageHandler.sendMessage(msg);
        }
        // Query options are stored and the event is consumed, so listeners never receive 116.
        if (what == 116) {
            this.queryResults.count = (int) param1;
            this.queryResults.limit = (int) param2;
            this.queryResults.filter = (String) obj;
            return true;
        }
        // Shared-line events are swallowed while the feature is off, so listeners never see them
        // either.
        if (!sharedLinesEnabled && (what == 124 || what == 125)) {
            return true;
        }
        // Only the subscription-info case fills this, and only when the server sent an error code
        // or a message.
        String errorText = "";
        switch (what) {
            case 119:
                DebugLog.logInfo(6, "VN_EVENT_VVMSENDFAILUREADDRCHANGED");
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
                // Re-reads the address from config key 20736 and persists it. commit() writes
                // synchronously before the listeners run.
                this.sendFailAddress = ConfigManager.getInstance().getStringValue(20736, 0);
                editor.putString("preference_send_fail_addr", this.sendFailAddress);
                editor.commit();
                break;
            case 145:
                DebugLog.logInfo(6, "VN_EVENT_OFF_NETWORK_SMS_DELIVERY");
                ResponseTypes.ResponseListWrapper responseInfo = (ResponseTypes.ResponseListWrapper) obj;
                Bundle extras = null;
                // With no response, extras stays null and the dialog gets a null bundle. An audio
                // URL takes precedence, so at most one URL is stored.
                if (responseInfo != null) {
                    extras = new Bundle();
                    extras.putString("extra_postconf_response", responseInfo.getPostConfResponse());
                    extras.putBoolean("extra_sms_hasdelivered", responseInfo.hasDelivered());
                    if (!TextUtils.isEmpty(responseInfo.vsmsAudioUrl)) {
                        extras.putString("extra_sms_vsms_audio_url", responseInfo.vsmsAudioUrl);
                    } else if (!TextUtils.isEmpty(responseInfo.videoUrl)) {
                        extras.putString("extra_sms_video_url", responseInfo.videoUrl);
                    }
                }
                if (this.currentActivity != null) {
                    this.currentActivity.showDialog(363, extras);
                } else {
                    DebugLog.logInfo(6, "No current activity to show SMS delivery warning");
                    // The flag is set only when no activity could show the dialog and a response
                    // was present.
                    if (responseInfo != null) {
                        this.hasNetworkError = true;
                    }
                    if (responseInfo != null && !TextUtils.isEmpty(responseInfo.vsmsAudioUrl)) {
                        postNotification(-11, R.drawable.message_notification_icon, app.getString(R.string.notification_title_vsms_off_network_sms_delivery), app.getString(R.string.notification_message_vsms_off_network_sms_delivery));
                    } else if (responseInfo != null && !TextUtils.isEmpty(responseInfo.videoUrl)) {
                        postNotification(-11, R.drawable.message_notification_icon, app.getString(R.string.notification_title_avatar_off_network_sms_delivery), app.getString(R.string.notification_message_avatar_off_network_sms_delivery));
                    }
                }
                break;
            case 148:
                DebugLog.logInfo(6, "VN_EVENT_OFF_NETWORK_SMS_DELIVERY_NEVER");
                if (this.currentActivity != null) {
                    VnoteHelper.showNotice(app, app.getString(R.string.toast_message_off_network_sms_delivery));
                    break;
                }
                break;
            case 149:
                DebugLog.logInfo(6, "VN_EVENT_AVATAR_OFF_NETWORK_SMS_DELIVERY_NEVER");
                if (this.currentActivity != null) {
                    VnoteHelper.showNotice(app, app.getString(R.string.toast_avatar_message_off_network_sms_delivery));
                    break;
                }
                break;
            case 157: {
                DebugLog.logInfo(6, "SMF: VN_EVENT_SMF_API_FREQUENCIES: " + param2);
                // A config value of 1 makes every server-sent frequency list ignored, and the
                // event then goes to the listeners.
                if (ConfigManager.getInstance().getIntValue(20996, 0, 0) == 1) {
                    DebugLog.logInfo(6, "SMF: Ignoring Server based SMF API Frequencies per Configuration XML based override");
                    break;
                }
                if (obj != null) {
                    Vector frequencies = (Vector) obj;
                    Context smfContext = getAppContext();
                    for (ApiFrequency frequency : (Vector<ApiFrequency>) frequencies) {
                        String apiName = frequency.method;
                        // A non-numeric interval throws NumberFormatException. That aborts the
                        // loop, so the remaining frequencies and the listeners are skipped.
                        long interval = Long.parseLong(frequency.interval);
                        // The alarm is rescheduled only when updateFrequency reports true.
                        if (ApiFrequencyTracker.forMethod(smfContext, apiName).updateFrequency(interval)) {
                            SM_FrequencyReceiver.scheduleAlarm(getAppContext(), apiName);
                        }
                        // runNow is honoured whether or not the interval was accepted.
                        if (frequency.runNow) {
                            SMFWorker.runNow(smfContext, apiName);
                        }
                    }
                }
                break;
            }
            case 164:
                SM_SMFErrorWrapper errorWrapperG = (SM_SMFErrorWrapper) obj;
                if (errorWrapperG != null && errorWrapperG.getErrorList() != null) {
                    handleSmfError(errorWrapperG);
                    break;
                }
                break;
            case 165:
                SM_SMFErrorWrapper.SmfMethod method = (SM_SMFErrorWrapper.SmfMethod) obj;
                if (method != null) {
                    setFrequencyState(method);
                    break;
                }
                break;
            case 142:
                // param1 selects the config group and the low 16 bits of param2 carry the option
                // id. For example, 0x24000 & 65535 = 16384.
                if (param1 == 2) {
                    long option = 65535 & param2;
                    if (option == 16384) {
                        boolean isAdsEnabled = RemoteConfigManager.isAdsEnabled();
                        int bit = isAdsEnabled ? 1 : 0;
                        // The ad bit is rewritten on every such event, even when it is unchanged.
                        ConfigManager.getInstance().putIntValue(14338, 0, bit);
                        // The opt-in status is sent only when ads are enabled and the last
                        // subscription status was 7, 6 or 3.
                        if (bit == 1 && (lastErrorCode == 7 || lastErrorCode == 6 || lastErrorCode == 3)) {
                            sendPrivacyOptInStatus("inactive", "voicemail://inbox");
                            DebugLog.logDebug(6, "Config changed Trigger privacy check expect web launch");
                        }
                    } else if (option == 1044) {
                        DebugLog.logDebug(6, "Upgrade: CONFIG Msg for Upgrade Check received");
                        setPushBasedOptionalUpgrade(getAppContext(), true, false);
                        UpgradeManager.getInstance().checkForUpgrade2(getInstance(), false, false, true);
                    } else {
                        DebugLog.logInfo(6, "Skipping string event config to UI ");
                        return true;
                    }
                } else if (param1 == 1) {
                    long option2 = param2 & 65535;
                    if (option2 == 1044) {
                        DebugLog.logDebug(6, "Upgrade: CONFIG Msg for Upgrade Check received");
                        setPushBasedOptionalUpgrade(getAppContext(), true, false);
                        UpgradeManager.getInstance().checkForUpgrade2(getInstance(), false, false, true);
                    } else if (option2 == 14406) {
                        DebugLog.logDebug(6, "Reset: Received reset CFG push");
                        CM_App.setClearDataFlag(getAppContext(), 1000L, false, "CFG_PUSH");
                    } else if (option2 == 14407) {
                        DebugLog.logDebug(6, "Received upload ulogs CFG push");
                        VnoteHelper.queueDefaultWorkerRequest("com.lanrerex.app.vnotes.ULOGS");
                    } else if (option2 == 14409) {
                        DebugLog.logDebug(6, "Received upload udump no amr CFG push");
                        VnoteHelper.queueDefaultWorkerRequest("com.lanrerex.app.vnotes.UDUMP_NO_AMR");
                    } else if (option2 == 14408) {
                        DebugLog.logDebug(6, "Received upload udump CFG push");
                        VnoteHelper.queueDefaultWorkerRequest("com.lanrerex.app.vnotes.UDUMP");
                    }
                } else if (param1 == 3) {
                } else {
                    DebugLog.logInfo(6, "Skipping UI event VN_EVENT_CONFIGURATION_CHANGED");
                    return true;
                }
                break;
            case 137:
                showDeleteDialogOnActiveForm();
                resetType5();
                break;
            case 130:
                DebugLog.logInfo(6, "EnableVMS: " + param2);
                break;
            case 115:
                DebugLog.logInfo(6, "AUTODELETED num: " + param1 + " err: " + param2);
                notifyStorageStatus(false);
                break;
            case 127:
                DebugLog.logInfo(6, "VN_EVENT_VTT_AVAILABLEPLANS: " + param2);
                if (obj != null) {
                    // The plan list is cleared first so it holds only the plans from this event.
                    getCachedSubscription().clearPlans();
                    Iterator iterator = ((Vector) obj).iterator();
                    while (iterator.hasNext()) {
                        VttPlan plan = (VttPlan) iterator.next();
                        SubscriptionManager2.getPlans().add(toPlanState(plan));
                    }
                    updateVttLifecycleState(SubscriptionManager2.getSubscriberInfo());
                    logStatus();
                    ProvisioningStepTracker.getInstance().setV2tStep(ProvisioningStepTracker.V2TProvisioningStep.RECEIVE_SUBSCRIPTION_PLANS, true, String.format("Received VTT %d plan(s)", Integer.valueOf(SubscriptionManager2.getPlans().size())));
                    break;
                }
                break;
            case 128:
                DebugLog.logInfo(6, "VN_EVENT_VTT_SUBSCRIPTIONINFO " + param2);
                if (obj != null) {
                    VttSubscription subscription = (VttSubscription) obj;
                    subscription.logDetails();
                    // Order matters: the unsubscribe check and status processing run before the
                    // subscriber info is read, so the analytics and the lifecycle state see this
                    // event's status. currentPlan must be non-null here.
                    SubscriptionManager2 manager2 = getCachedSubscription();
                    checkConfirmUnsubscribed(subscription);
                    processSubscriptionStatus(subscription);
                    SubscriptionManager2.SubscriberInfo2 subscriber = SubscriptionManager2.getSubscriberInfo();
                    VvmAnalytics.logVvmSubscriptionStatus(subscription.currentPlan.planCode, subscriber.status, subscription.currentPlan.planType);
                    updateVttLifecycleState(subscriber);
                    int uiState = manager2.getVttLifecycleState();
                    DebugLog.logDebug(6, "Current UI VTT LifecycleState " + uiState);
                    updateVttUiState(uiState);
                    handleVttSubscriptionError(subscription);
                    if (!TextUtils.isEmpty(subscription.errorCode) || !TextUtils.isEmpty(subscription.statusMessage)) {
                        errorText = String.format(" sErrorCode %s sErrorDescription %s", subscription.errorCode, subscription.statusMessage);
                    }
                    ProvisioningStepTracker.getInstance().setV2tStep(ProvisioningStepTracker.V2TProvisioningStep.RECEIVE_SUBSCRIPTION_STATUS, true, String.format("Received VTT status %d:%d:%d%s", Integer.valueOf(subscription.currentPlan.planCode), Integer.valueOf(subscriber.status), Integer.valueOf(subscription.currentPlan.planType), errorText));
                    // Stored after processing so the next config-change event (142) can test it.
                    lastErrorCode = subscription.status;
                    logStatus();
                    updateAutoUpdateState();
                    check10xMigratedSubscription();
                    break;
                }
                break;
            case 133:
                DebugLog.logInfo(6, "VN_EVENT_VTT_DEBUG: ");
                // Each 133 event flips debug mode. Turning it off cancels notification -5.
                getInstance().vttDebugEnabled = !getInstance().vttDebugEnabled;
                if (getInstance().vttDebugEnabled) {
                    getInstance().logStatus();
                    break;
                } else {
                    VoicemailNotifier.cancelNotification(-5);
                    break;
                }
            case 134:
                DebugLog.logInfo(6, "VN_EVENT_VTT_GET_SUBSCRIPTION_ERROR: " + param1);
                break;
            case 135: {
                int vnoteId = (int) param1;
                // Acts only on a vnote that still has an active notification and is unread without
                // the hasFlag marker.
                if (VoicemailNotifier.getInstance().getActiveNotificationIds().contains(vnoteId)) {
                    MessageEntry entry = VnoteHelper.findVnoteById(getAppContext(), vnoteId);
                    if (entry != null && !VnoteHelper.isVnoteRead(entry.getFlags()) && !hasFlag(entry)) {
                        VoicemailNotifier.getInstance().cancelTimeout(vnoteId);
                        VoicemailNotifier.getInstance().refreshNotification(entry);
                        VoicemailNotifier.getInstance().showLatestNotification();
                    }
                }
                break;
            }
            case 129:
                DebugLog.logInfo(6, "VN_EVENT_VTT_SUBSCRIBERPREFERENCE: " + param2);
                if (obj != null) {
                    FeatureSetting feature = (FeatureSetting) obj;
                    SubscriptionManager2.SubscriberInfo2 subscriber2 = SubscriptionManager2.getSubscriberInfo();
                    Context context2 = getAppContext();
                    // The local name is compared with the server value. An empty server value
                    // either adopts it or resends local settings when the user started
                    // auto-forward. A different value marks a conflict and sends a blank name. An
                    // equal value syncs errorCode from sessionId, or clears the prompt when that
                    // already matches.
                    subscriber2.pendingCancel = feature.verified;
                    if (subscriber2.subscriberName != null && !StringUtil.isBlank(subscriber2.subscriberName)) {
                        if (feature.language.length() == 0 || StringUtil.isBlank(subscriber2.subscriberName)) {
                            if (!isUserInitiatedAutoForward()) {
                                subscriber2.subscriberName = feature.language;
                                subscriber2.errorCode = 0;
                            } else {
                                sendAutoForwardPreferences(subscriber2.subscriberName, subscriber2.errorCode, subscriber2.subscriberId, subscriber2.errorMessage, subscriber2.pendingCancel);
                            }
                        } else if (subscriber2.subscriberName.compareTo(feature.language) != 0) {
                            setAutoForwardConflict(true);
                            sendAutoForwardPreferences("", 0, subscriber2.subscriberId, subscriber2.errorMessage, subscriber2.pendingCancel);
                        } else if (subscriber2.errorCode != feature.sessionId) {
                            subscriber2.errorCode = feature.sessionId;
                        } else {
                            setAutoForwardPrompted(false);
                        }
                    } else {
                        subscriber2.subscriberName = feature.language;
                        subscriber2.errorCode = feature.sessionId;
                    }
                    if (feature.userId == "" && feature.accessToken == "") {
                        int retrialFlag = feature.getFlag();
                        // A flag of 99 leaves the retrial setting untouched. 1 enables it and any
                        // other value disables it.
                        if (retrialFlag != 99) {
                            subscriber2.autoRenew = retrialFlag == 1;
                            DebugLog.logInfo(6, "Retrial Status: " + subscriber2.autoRenew);
                            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context2).edit();
                            e.putBoolean("preference_title_retrial_enabled", subscriber2.autoRenew);
                            e.commit();
                            setRetrialSendInProgress(false);
                        }
                    } else {
                        VnoteHelper.showMessageResource(context2, R.string.dialog_message_retrial_enable_disable_error);
                        setRetrialSendInProgress(false);
                    }
                    // Region and session key overwrite local values only when the server sent them
                    // non-empty.
                    if (!TextUtils.isEmpty(feature.region)) {
                        subscriber2.subscriberId = feature.region;
                        setFromNameEncrypted(subscriber2.subscriberId);
                    }
                    if (!TextUtils.isEmpty(feature.sessionKey)) {
                        subscriber2.errorMessage = feature.sessionKey;
                        setTranscriptionLanguage(getLocalizedStringByKey(subscriber2.errorMessage));
                    }
                    DebugLog.logInfo(6, "archive email: " + subscriber2.subscriberName);
                    DebugLog.logInfo(6, "archive mode: " + subscriber2.errorCode);
                    DebugLog.logInfo(6, "subscriber name: " + subscriber2.subscriberId);
                    DebugLog.logInfo(6, "subscriber Lang: " + subscriber2.errorMessage);
                    DebugLog.logInfo(6, "SmsForward: " + subscriber2.pendingCancel);
                    CM_App.checkVttLanguage();
                    break;
                }
                break;
            case 141:
                DebugLog.logInfo(6, "VN_EVENT_VTT_SUBSCRIBERSUPPORTEDLANGUAGE: " + param2);
                if (obj != null) {
                    // Cleared and refilled so the items mirror this event only.
                    getCachedSubscription().clearSubscriptionItems();
                    Iterator iterator2 = ((Vector) obj).iterator();
                    while (iterator2.hasNext()) {
                        PlanEntry item = (PlanEntry) iterator2.next();
                        SubscriptionManager2.getSubscriptionItems().add(item);
                    }
                    updateVttLifecycleState(SubscriptionManager2.getSubscriberInfo());
                    break;
                }
                break;
            case 118:
                DebugLog.logInfo(6, "VN_EVENT_TIME_CHANGED");
                // Any exception while reading the preference is swallowed and leaves lastTimeState
                // unchanged.
                try {
                    int curTimeState = getTimeFormatPreference();
                    if (curTimeState != this.lastTimeState) {
                        this.lastTimeState = curTimeState;
                    }
                } catch (Exception e2) {
                    break;
                }
                break;
            default:
                break;
            case 139:
                // After the dispatcher handles it, the event still goes to the listeners.
                dispatcher.onTaskComplete(what, param1, param2, obj);
                break;
            case 138:
                dispatcher.onTaskComplete(what, param1, param2, obj);
                break;
            case 100:
                // param1 is the folder. 3 is new incoming, 1 is outbox and 2 only refreshes the
                // cache.
                if (param1 == 3 && obj != null) {
                    DebugLog.logInfo(6, "NEW VNOTE: " + param2);
                    MessageEntry newEntry = (MessageEntry) obj;
                    updateVnoteCache(newEntry, 3, 100);
                    // Flag 512 switches folderId to 3. Flag 2 set suppresses the new-voicemail
                    // notification.
                    if ((newEntry.getFlags() & 512) > 0) {
                        this.folderId = 3;
                    }
                    if ((newEntry.getFlags() & 2) == 0) {
                        VoicemailNotifier.getInstance().handleNewVoicemail(newEntry);
                        break;
                    }
                } else if (param1 != 1 || obj == null) {
                    if (param1 == 2 && obj != null) {
                        updateVnoteCache((MessageEntry) obj, 2, 100);
                        break;
                    }
                } else {
                    DebugLog.logInfo(6, "Outbox VNOTE: " + param2);
                    ((MessageEntry) obj).getAddress().contains("activate@vvm.example");
                    break;
                }
                break;
            case 102:
                // Only a param1 of 7 triggers the batch-delete alarm.
                if (7 == param1) {
                    DebugLog.logInfo(6, "BLOCKED_VNOTEADDED checking batch delete timer");
                    getInstance().scheduleAlarmBatch();
                    break;
                }
                break;
            case 113:
                DebugLog.logInfo(6, "VN_EVENT_MM1PROV_STATUS " + param1);
                // A status of 0 sets folderId 1 and may show the personalize dialog. Any other
                // status sets 2. The provisioning alert preference is set either way.
                if (param1 == 0) {
                    this.folderId = 1;
                    if (this.currentActivity != null && (this.currentActivity instanceof SM_InboxDialogActivity)) {
                        DebugLog.logDebug(6, "Trying to personalize");
                        ((SM_InboxDialogActivity) this.currentActivity).showPersonalizeDialog();
                    }
                } else {
                    this.folderId = 2;
                }
                SharedPreferences.Editor e2 = PreferenceManager.getDefaultSharedPreferences(app).edit();
                e2.putBoolean("preference_vnotes_show_prov_alert", true);
                e2.commit();
                break;
            case 101:
                DebugLog.logInfo(6, "VNOTEREMOVED : Param1 = " + param1 + " Param2 = " + param2);
                // The cache for folder param1 must exist. param2 is the vnote id removed from it.
                VnoteCache vnoteCache = getVnoteCache((int) param1);
                vnoteCache.removeId((int) param2);
                // Unread counts are decremented only for folder 3.
                if (param1 == 3) {
                    decrementUnreadCountForMessage((int) param2, true);
                    onNoop();
                }
                // Config 12865 is set to 1 at most once, only while it is still 0 and all the
                // other conditions hold.
                if (param1 == 1 && !VnoteHelper.isActivationMsgPending2(getAppContext()) && Switches.retryLimit == 1 && ConfigManager.getInstance().getIntValue(12865, 0, 0) == 0) {
                    ConfigManager.getInstance().setIntValue(12865, 0, 1, true);
                    break;
                }
                break;
            case 111:
                DebugLog.logInfo(6, "CHANGED VNOTE: Param1 = " + param1);
                DebugLog.logInfo(6, "CHANGED VNOTE: Param2 = " + param2);
                int param22 = (int) param2;
                int param12 = (int) param1;
                MessageEntry vnoteInfo = (MessageEntry) obj;
                if (vnoteInfo == null) {
                    // With no entry in the event, the record is loaded from storage. If that also
                    // fails, the event still reaches the listeners.
                    vnoteInfo = VnoteHelper.loadVnoteRecord(app, param12, param22);
                }
                if (vnoteInfo == null) {
                    DebugLog.logError(6, "VN_EVENT_VNOTECHANGED : VnoteInfo is null");
                    break;
                } else {
                    // Flag 2 set removes the vnote's notification before the cache update.
                    if ((vnoteInfo.getFlags() & 2) > 0) {
                        DebugLog.logDebug(6, "VN_EVENT_VNOTECHANGED: Removing notification for read vnote");
                        VoicemailNotifier.getInstance().removeNotification(param22);
                    }
                    updateVnoteCache(vnoteInfo, param12, 111);
                    break;
                }
            case 107:
                DebugLog.logInfo(6, "FATALSENDERR " + param1 + " " + param2);
                String msg = getErrorMessage((int) param1);
                // Unrecognised codes fall back to a generic message that includes the raw code.
                if (msg == null) {
                    msg = String.format(app.getString(R.string.dialog_message_vnote_error_unrecognized_error), Long.valueOf(param1));
                }
                VnoteHelper.showNotice(app, msg);
                break;
            case 105:
                DebugLog.logDebug(6, "LONGSENDDELAY " + param1 + " " + param2);
                String msg2 = String.format(app.getString(R.string.dialog_message_vnote_error_pending_24_warning), Long.valueOf(param1));
                VnoteHelper.showNotice(app, msg2);
                break;
            case 104:
                String msg3 = getErrorMessage((int) param1);
                if (StringUtil.isBlank(msg3)) {
                    new String();
                    int numPending = VnoteHelper.countVnotesInDir(app, 1);
                    if (numPending > 0) {
                        String numPendingMsg = numPending == 1 ? String.format("%d message", Integer.valueOf(numPending)) : String.format("%d messages", Integer.valueOf(numPending));
                        msg3 = String.format(app.getString(R.string.dialog_message_vnote_error_pending_warning), numPendingMsg);
                    }
                }
                DebugLog.logDebug(6, "SHORTSENDDELAY errorText:" + msg3);
                break;
            case 106:
                // A param1 of 11 logs as "L" and anything else as "S".
                DebugLog.logInfo(6, "FOLDERSFULL %s %d", param1 == 11 ? "L" : "S", Long.valueOf(param2));
                notifyStorageStatus(true);
                break;
            case 108:
                DebugLog.logInfo(6, "FATALRECVERR " + param1 + " " + param2);
                break;
            case 109:
                DebugLog.logInfo(6, "FATALACKERR " + param1 + " " + param2);
                break;
            case 112:
                DebugLog.logInfo(6, "MWI: " + param1);
                // 0 clears the MWI notification and preference. Any other value is passed on as
                // the notification count.
                if (param1 == 0) {
                    DebugLog.logDebug(59, "Canceling NOTIFICATION_ID_MWI notification");
                    VoicemailNotifier.cancelNotification(-2);
                    SharedPreferences.Editor e3 = PreferenceManager.getDefaultSharedPreferences(app).edit();
                    e3.putBoolean("preference_vnotes_mwi", false);
                    e3.commit();
                    break;
                } else {
                    DebugLog.logDebug(59, "Adding NOTIFICATION_ID_MWI notification");
                    postCountedNotification(-2, android.R.drawable.stat_notify_voicemail, app.getString(R.string.notification_title_mwi), app.getString(R.string.notification_message_mwi), param1);
                    SharedPreferences.Editor e4 = PreferenceManager.getDefaultSharedPreferences(app).edit();
                    e4.putBoolean("preference_vnotes_mwi", true);
                    e4.commit();
                    break;
                }
            case 120:
                if (obj != null) {
                    DebugLog.logInfo(6, "SUMMARYUPDATED: " + param2);
                    MessageEntry vnoteInfo2 = (MessageEntry) obj;
                    updateVnoteCache(vnoteInfo2, (int) param1, 120);
                    // Flag 4096 stops after the cache update, so no notification is touched.
                    if ((vnoteInfo2.getFlags() & 4096) > 0) {
                        break;
                    } else {
                        if ((vnoteInfo2.getFlags() & 512) > 0) {
                            this.folderId = 3;
                        }
                        // A new notification is raised only in notification mode 2 for an entry
                        // without flag 2 and without the hasFlag marker. A marked entry only
                        // re-shows the latest one.
                        if (getVttNotificationMode(app) == 2 && (vnoteInfo2.getFlags() & 2) == 0 && !hasFlag(vnoteInfo2)) {
                            VoicemailNotifier.getInstance().cancelTimeout((int) param2);
                            updateNotificationStatus(vnoteInfo2, app);
                            VoicemailNotifier.getInstance().handleNewVoicemail(vnoteInfo2);
                        } else if (hasFlag(vnoteInfo2)) {
                            VoicemailNotifier.getInstance().showLatestNotification();
                        }
                    }
                }
                break;
            case 124:
                DebugLog.logInfo(6, "VN_EVENT_SHARED_LINE_ADDED " + param1 + " " + obj);
                String addedLineProfile = (String) obj;
                refreshSenderNames();
                VnoteHelper.refreshVnoteAt((int) param1);
                processPendingVnotes();
                VnoteHelper.showNotice(app, "Line added: " + addedLineProfile);
                break;
            case 125:
                DebugLog.logInfo(6, "VN_EVENT_SHARED_LINE_REMOVED " + param1 + " " + obj);
                String removedLineProfile = (String) obj;
                refreshLineNames();
                VnoteHelper.showNotice(app, "Line removed: " + removedLineProfile);
                break;
            case 126:
                DebugLog.logInfo(6, "VN_EVENT_VNOTE_SERVICE_INITIALIZED");
                // Setup is marked done before post-upgrade processing runs.
                this.isSetupDone = true;
                doPostUpgradeProcessing();
                break;
        }
        // The size is read once. Null entries are skipped and the first listener returning true
        // ends the loop.
        int count = listeners.size();
        for (int i2 = 0; i2 < count; i2++) {
            if (listeners.get(i2) != null && listeners.get(i2).handleEvent(what, param1, param2, obj)) {
                return true;
            }
        }
        return false;
    }

    public int getAltBillingOpenUrlType() {
        // Returns -1 when no type has been stored.
        return PreferenceManager.getDefaultSharedPreferences(app).getInt("preference_vtt_alt_billing_open_url_type", -1);
    }

    public void dispatchMessageAsync(Message message) {
        new MessageTask().execute(message);
    }

    /**
     * Removes only the first entry that is the same object, compared by identity, and does nothing
     * when x is null.
     */
    public void removeListener(StatusListener x) {
        if (x != null && this.contentListeners != null) {
            int size = this.contentListeners.size();
            int i = 0;
            while (true) {
                if (i >= size) {
                    break;
                } else if (this.contentListeners.get(i) == x) {
                    this.contentListeners.remove(i);
                    break;
                } else {
                    i++;
                }
            }
        }
    }

    public void onPowerUp(boolean isBoot) {
        // The upgrade check runs on every power-up. Batch delete runs only when nothing is
        // pending.
        UpgradeManager.getInstance().checkForUpgrade2(getInstance(), true, isBoot, false);
        if (batchDeletePending == 0) {
            DebugLog.logDebug(6, "handleBatchDeleteOnPowerUp");
            handleBatchDeleteOnPowerUp();
        }
        // The boot trigger needs a real boot, needsBootTrigger() and the feature flag all
        // together.
        if (isBoot && needsBootTrigger() && FeatureFlags.bootTriggerEnabled) {
            handleTrigger("BOOT_COMPLETE", false);
        }
    }
}
