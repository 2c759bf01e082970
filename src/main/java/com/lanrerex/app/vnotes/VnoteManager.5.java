package com.lanrerex.app.vnotes;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import androidx.work.Data;
import ads.AdManager;
import base.BaseManager;
import com.lanrerex.integration.app.CM_App;
import com.albebex.vvm.R;
import com.dallenia.common.utils.AppInfoUtils;
import com.dallenia.common.utils.VvmOverrideProperties;
import compat.PermissionCompat;
import app.config4.ConfigManager;
import app.http.ConfigCrypto;
import app.events.Clock;
import app.config2.Switches;
import flavor.FlavorSettings;
import flavor.RemoteConfigData;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import app.logging.DebugLog;
import app.media.AudioRouteManager;
import metrics.VvmAnalytics;
import mms.MessageEntry;
import mms.PlanCatalog;
import mms.ServiceEventListener;
import mms.VoicemailService;
import app.net.StatusListener;
import app.net.UpgradeManager;
import app.net.UpgradeManager2;
import notification.NotificationChannels;
import notification.VoicemailNotifier;
import app.permission.PermissionHelper;
import app.permission.ProviderUris;
import permission.WorkScheduler;
import app.recipients.AddressCallback;
import app.recipients.RecentRecipients;
import app.recipients.RecipientInfo;
import remoteconfig.RemoteConfigManager;
import app.vtr.VttPlan;
import app.vtr.VttSubscription;

public class VnoteManager extends BaseManager implements ServiceEventListener, ProviderUris, BaseColumns,
        StatusListener, UpgradeManager.CompletionCallback, UpgradeManager.ResultCallback, AdManager.Listener {

    private static Vector<ServiceEventListener> listeners;
    private static Handler batchHandler;
    public static boolean enabled;
    private static CM_App app;
    private static Object lock;
    private static SubscriptionManager2 accountInfo;
    private static ConcurrentHashMap<Integer, Dialog> activeDialogs;
    private static final VnoteCache[] cachedSenderArray;
    private static final Map<Integer, VnoteCache> cachedSenderMap;
    private static String simulateMigratedAction;
    private RecentRecipients contactsSync;
    private Vector<StatusListener> contentListeners;
    private Vector<UpgradeManager.CompletionCallback> countListeners;
    private Vector<UpgradeManager.ResultCallback> errorListeners;
    private boolean isInitialized;
    private UpgradeManager2 frequencyProvider;
    private boolean firstRun;
    private int mode;
    private String modeName;
    private AddressCallback accountInfo2;
    private VnoteContentObserver contentObserver = null;
    private Handler handler = null;
    private boolean adsChecked = false;
    private int batchDeletePending = 0;
    private String transcriptionLanguage = "";
    private boolean paused = false;
    MoveManager moveManager = new MoveManager();
    private Vector<RecipientInfo> filters = null;
    private QueryOptions queryOptions;
    private boolean dirty;
    private Handler mainHandler;

    public static String getVnoteRestLocatorUrl() {
        String result = "";
        if (!PermissionHelper.hasPhoneStatePermission(CM_App.getInstance())) {
            DebugLog.logError(6, "getVnoteRESTLocatorUrl cannot determine REST url without phone permissions.");
            return result;
        }
        FlavorSettings flavorSettings = RemoteConfigManager.getFlavorSettings();
        if (flavorSettings == null) {
            DebugLog.logError(6, "getVnoteRESTLocatorUrl DishFlavorSettings not found");
            return result;
        }
        String defaultRestLocatorUrl;
        if (CM_App.isPrimaryPartner(CM_App.getInstance()) || CM_App.isSecondaryPartner(CM_App.getInstance())) {
            if (!TextUtils.isEmpty(flavorSettings.partnerRestLocatorUrl)) {
                return flavorSettings.partnerRestLocatorUrl;
            }
            defaultRestLocatorUrl = "https://rest-partner.example/locator/";
            DebugLog.logWarn(6, "getVnoteRESTLocatorUrl tmo_rest_locator_url is empty, returning default %s", defaultRestLocatorUrl);
        } else if (TextUtils.isEmpty(flavorSettings.restLocatorUrl)) {
            defaultRestLocatorUrl = "https://rest-primary.example/locator/";
            DebugLog.logWarn(6, "getVnoteRESTLocatorUrl dish_rest_locator_url is empty, returning default %s", defaultRestLocatorUrl);
        } else {
            defaultRestLocatorUrl = flavorSettings.restLocatorUrl;
        }
        return defaultRestLocatorUrl;
    }

    public static void postToMainThread(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    public boolean isFirstRun() {
        return firstRun;
    }

    private void detachListeners() {
        if (frequencyProvider != null) {
            frequencyProvider.finish();
            frequencyProvider.unregister(this);
        }
    }

    public String getTranscriptionLanguage() {
        return transcriptionLanguage;
    }

    public void setTranscriptionLanguage(String tempString) {
        if (!tempString.equals("")) {
            if (!transcriptionLanguage.equals(tempString)) {
                transcriptionLanguage = tempString;
                SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
                prefsEditor.putString("preference_transcription_language", transcriptionLanguage);
                prefsEditor.commit();
            }
            if (accountInfo2 != null) {
                accountInfo2.onAddress(tempString);
            }
        }
    }

    public String getVoicemailHelpUrl() {
        boolean isDebugUpgradeManager = UpgradeManager.featureEnabled;
        String result = isDebugUpgradeManager ?
                "https://upgrades-staging.example/prod/webhelp/mm1/index.html" :
                "https://upgrades.example/prod/webhelp/mm1/index.html";

        RemoteConfigData settings = RemoteConfigManager.getRemoteConfigData();
        if (settings != null && !TextUtils.isEmpty(settings.helpUrl)) {
            result = settings.helpUrl;
        }

        result = VvmOverrideProperties.getMm1HelpUrl(result);     // allow overrides of the configured url
        result = Uri.parse(result).buildUpon().appendQueryParameter("version", AppInfoUtils.getVersionName()).build().toString();
        return result;
    }

    public String getUpgradeFaqUrl() {
        boolean isDebugUpgradeManager = UpgradeManager.featureEnabled;
        String result = isDebugUpgradeManager ?
                "https://upgrades-staging.example/prod/webfaq/mm1/index.html" :
                "https://upgrades.example/prod/webfaq/mm1/index.html";

        RemoteConfigData settings = RemoteConfigManager.getRemoteConfigData();
        if (settings != null && !TextUtils.isEmpty(settings.faqUrl)) {
            result = settings.faqUrl;
        }

        result = VvmOverrideProperties.getMm1FaqUrl(result);      // allow overrides of the configured url
        result = Uri.parse(result).buildUpon().appendQueryParameter("version", AppInfoUtils.getVersionName()).build().toString();
        return result;
    }

    // Maps the subscription status reported by the server to the cached lifecycle state
    private void processSubscriptionStatus(VttSubscription subscriberInfo) {
        int status = subscriberInfo.status;
        SubscriptionManager2.SubscriberInfo2 subscriberInfo2 = SubscriptionManager2.getSubscriberInfo();
        subscriberInfo2.status = status;
        int newState = 6;
        DebugLog.logDebug(6, "currentTime = " + Clock.nowSeconds() * 1000L, new Object[0]);
        DebugLog.logDebug(6, "subscriberInfo.Expiration = " + subscriberInfo.expiration);
        DebugLog.logDebug(6, "subscriptionInfo.Status = " + subscriberInfo.status);
        switch (status) {
            case -3: {
                getCachedSubscription().setPendingPlanCode(subscriberInfo.planCode);
                final VttPlan pendingPlan = subscriberInfo.currentPlan;
                if (pendingPlan != null) {
                    subscriberInfo2.expiryEpochSeconds = subscriberInfo.expiration;
                    subscriberInfo2.renewalEpochSeconds = subscriberInfo.timestamp;
                    subscriberInfo2.currentPlan = toPlanState(pendingPlan);
                    String pendingPlanName = subscriberInfo.currentPlan.planName;
                    getCachedSubscription().setPendingPlanName(pendingPlanName);
                }
                newState = 5;
                break;
            }
            case -2: {
                int candidateState;
                if (subscriberInfo.currentPlan != null) {
                    int currentPlanCode = subscriberInfo.currentPlan.planCode;
                    int planStatus = getCachedSubscription().getPlanStatusById(currentPlanCode);
                    if (planStatus == 0) {
                        candidateState = 3;
                    } else {
                        candidateState = 4;
                    }
                } else {
                    candidateState = 1;
                }
                newState = candidateState;
                getCachedSubscription().setPendingPlanCode(subscriberInfo.planCode);
                break;
            }
            case 0: {
                VttPlan candidate = subscriberInfo.currentPlan;
                if (candidate != null) {
                    subscriberInfo2.expiryEpochSeconds = subscriberInfo.expiration;
                    subscriberInfo2.renewalEpochSeconds = subscriberInfo.timestamp;
                    subscriberInfo2.currentPlan = toPlanState(candidate);
                    int planType = subscriberInfo.currentPlan.planType;
                    newState = (planType != 1 && planType != 2 && !PlanCatalog.isKnownPlan(subscriberInfo.currentPlan.planCode))
                            ? 13
                            : 11;
                } else {
                    newState = 1;
                }
                break;
            }
            case 1: {
                VttPlan plan = subscriberInfo.currentPlan;
                if (plan != null) {
                    subscriberInfo2.expiryEpochSeconds = subscriberInfo.expiration;
                    subscriberInfo2.renewalEpochSeconds = subscriberInfo.timestamp;
                    subscriberInfo2.currentPlan = toPlanState(plan);
                    if (subscriberInfo2.currentPlan.planStatus == 1) {
                        if (subscriberInfo2.currentPlan.planId == 25) {
                            String dopErrorValue = getInstance().getVttSubErrorCode();
                            if (!TextUtils.isEmpty(dopErrorValue)) {
                                int dopErrorCode = -1;
                                if (!TextUtils.isEmpty(dopErrorValue)) {
                                    dopErrorCode = Integer.parseInt(dopErrorValue);
                                }
                                DebugLog.logInfo(6, "dopErrorValue = " + dopErrorValue);
                            }
                        }
                        if (VvmAnalytics.debugOverride) {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("PLAN_CODE", Integer.toString(subscriberInfo2.currentPlan.planId));
                            VvmAnalytics.logEventWithParams("VVM_SUBSCRIBE_MRC_SUCCESS", params);
                            VvmAnalytics.debugOverride = false;
                        }
                    }
                    if (subscriberInfo2.currentPlan.planStatus == 2 && VvmAnalytics.debugOverride) {
                        VvmAnalytics.logEvent("VVM_SUBSCRIBE_VP_SUCCESS");
                        VvmAnalytics.debugOverride = false;
                    }
                }
                break;
            }
            case 2: {
                VttPlan plan = subscriberInfo.currentPlan;
                if (plan != null) {
                    subscriberInfo2.expiryEpochSeconds = subscriberInfo.expiration;
                    subscriberInfo2.renewalEpochSeconds = subscriberInfo.timestamp;
                    subscriberInfo2.currentPlan = toPlanState(plan);
                    newState = 12;
                } else {
                    newState = 1;
                }
                break;
            }
            case 3:
            case 6:
            case 7: {
                boolean isFreePlanAvailable = (SubscriptionManager2.getPlans().size() != 0) && getCachedSubscription().hasFreePlan();
                VttPlan freeTrialPlan = subscriberInfo.currentPlan;
                if (freeTrialPlan != null) {
                    subscriberInfo2.expiryEpochSeconds = subscriberInfo.expiration;
                    subscriberInfo2.renewalEpochSeconds = subscriberInfo.timestamp;
                    subscriberInfo2.currentPlan = toPlanState(freeTrialPlan);
                }
                if (getCachedSubscription().getPendingPlanCode() > 0) {
                    newState = 4;
                } else if (isFreePlanAvailable) {
                    newState = 2;
                } else {
                    newState = 7;
                }
                break;
            }
            case 8: {
                DebugLog.logInfo(6, "state = SUBSCRIPTION_STATUS_CODE_DELAYED_OPT_IN s");
                final VttPlan opPlan = subscriberInfo.currentPlan;
                final VttPlan activePlan = subscriberInfo.activePlan;
                if (opPlan == null && activePlan == null) {
                    newState = 1;
                    break;
                }
                subscriberInfo2.expiryEpochSeconds = subscriberInfo.expiration;
                subscriberInfo2.renewalEpochSeconds = subscriberInfo.timestamp;
                subscriberInfo2.currentPlan = toPlanState(opPlan);
                subscriberInfo2.activePlan = toPlanState(activePlan);
                int planType = subscriberInfo.currentPlan.planType;
                newState = (planType != 1 && planType != 2 && !PlanCatalog.isKnownPlan(subscriberInfo.currentPlan.planCode))
                        ? 8
                        : 9;
                break;
            }
            case 9: {
                VttPlan expiredPlan = subscriberInfo.currentPlan;
                if (expiredPlan != null) {
                    subscriberInfo2.expiryEpochSeconds = subscriberInfo.expiration;
                    subscriberInfo2.renewalEpochSeconds = subscriberInfo.timestamp;
                    subscriberInfo2.currentPlan = toPlanState(expiredPlan);
                    newState = 10;
                } else {
                    newState = 1;
                }
                break;
            }
            default:
                newState = 1;
                break;
        }
        getCachedSubscription().setVttLifecycleState(newState);
    }

    private void checkConfirmUnsubscribed(VttSubscription subscriptionInfo) {
        SubscriptionManager2.SubscriberInfo2 subscriberInfo = SubscriptionManager2.getSubscriberInfo();
        final boolean isPaidPlan = SubscriptionManager2.isCurrentSubscriptionPaid();
        final SubscriptionManager2.SubscriptionPlan currentPlan = subscriberInfo.currentPlan;
        final boolean isTrialPlan = (currentPlan != null && currentPlan.planStatus == 0);
        final int status = subscriptionInfo.status;
        final int subscriptionStatus = subscriberInfo.status;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("preference_show_unsubscribe_dialog", true);
        editor.commit();

        DebugLog.logInfo(6, " subscription Status =  " + subscriptionInfo.status);
        DebugLog.logInfo(6, " previousCachedStatus =  " + subscriptionStatus);
        DebugLog.logInfo(6, " subscription Expiration =  " + subscriptionInfo.expiration);

        if (status == 1
                && subscriptionStatus == 8
                && subscriptionInfo.expiration != -1L) {
            DebugLog.logInfo(6, "Active FT, subscribe and unsubscribe from MRC/Valueplan ");
            setShowVttConfirmUnsub(4);
        } else if (status == 7
                || status == 3
                || status == 6) {
            // already unsubscribed before, nothing to confirm
            if (subscriptionStatus == -1
                    || subscriptionStatus == 7
                    || subscriptionStatus == 3
                    || subscriptionStatus == 6) {

                DebugLog.logDebug(6, "checkConfirmUnsubscribed not in unsubscribed previousCachedStatus " + subscriptionStatus);
            } else {
                VnoteHelper.clearPendingUnsubscribe();

                if (isPaidPlan) {
                    if (status == 6) {
                        setShowVttConfirmUnsub(5);
                    } else {
                        setShowVttConfirmUnsub(3);
                    }

                } else if (isTrialPlan) {
                    if (status == 6) {
                        setShowVttConfirmUnsub(2);
                        NotificationChannels.showFreeTrialEndedNotification(getAppContext());
                        VoicemailService.getInstance().sendUiEventWithData(163,
                                0L, 0L, null, true);
                    } else {
                        setShowVttConfirmUnsub(1);
                    }
                } else {
                    DebugLog.logError(6, "checkConfirmUnsubscribed in unsubscribed status but isPaidPlan and isTrialPlan are false");
                }
            }
        } else {
            DebugLog.logDebug(6, "checkConfirmUnsubscribed not in unsubscribed subscriptionStatus " + status);
        }
    }

    public void closePlaybackForms() {
        CM_VnoteSaved existingSavedForm = CM_VnoteSaved.getInstance();
        CM_VnotePlaybackForm existingPlaybackForm = CM_VnotePlaybackForm.getInstance();
        if (existingPlaybackForm != null) {
            existingPlaybackForm.close();
        }
    }

    public void setRefreshing(boolean tempBool) {
        adsChecked = tempBool;
    }

    public void dismissAllDialogs() {
        Integer id;
        Dialog tempDialog;

        for (Map.Entry<Integer, Dialog> entry : activeDialogs.entrySet()) {
            tempDialog = entry.getValue();
            if (tempDialog != null) {
                tempDialog.dismiss();
            }
            id = entry.getKey();
            VoicemailNotifier.cancelNotification(id.intValue());
        }

        activeDialogs.clear();
    }

    public static boolean isSpanishLocale() {
        String language = Locale.getDefault().getLanguage();
        CM_App.getAppContext();
        boolean spanish = language.equalsIgnoreCase(getAppContext().getString(R.string.id_encoded_spanish));
        return spanish;
    }

    public void loadDeleteMessageOption() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        batchDeletePending = Integer.parseInt(prefs.getString("preference_inbox_delete_message", Integer.toString(0)));
        if (batchDeletePending != 2) {
            batchDeletePending = 0;
            prefs.edit().putString("preference_inbox_delete_message", Integer.toString(batchDeletePending)).commit();
        }
    }

    public static SubscriptionManager2 getCachedSubscription() {
        if (accountInfo == null) {
            accountInfo = new SubscriptionManager2();
            DebugLog.logInfo(6, "CachedVttSubscription created");
        }

        return accountInfo;
    }

    public void refreshSenderNames() {
        String addresses = joinFirstValues(filters);
        saveInboxFilterLineAddress(addresses);
    }

    public void refreshLineNames() {
        String addresses = joinFirstValues(filters);
        String names = joinSecondValues(filters);
        saveInboxFilterLineAddress(addresses);
        saveInboxFilterLineName(names);
    }

    public void onAppDestroyed() {
        DebugLog.logInfo(6, "VnoteApp destroyed");
        VnoteHelper.clearGlobalCache();
        SubscriptionDialogs.reset();
        VoicemailNotifier.getInstance().stopTimer();

        AudioRouteManager.getInstance().releaseInstance();
    }

    public void setDeleteMessageOption(int option) {
        if (batchDeletePending != option)
            if (batchDeletePending != -1) {
                batchDeletePending = option;
                SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();

                prefsEditor.putString("preference_inbox_delete_message", Integer.toString(batchDeletePending));
                prefsEditor.commit();
            }
    }

    public void scheduleAlarmBatch() {
        long oldOutgoingDate;
        long oldIncomingDate;
        oldOutgoingDate = VoicemailService.getInstance().getOldestOutTimestamp(6);
        oldIncomingDate = VoicemailService.getInstance().getOldestOutTimestamp(7);

        long oldestMessageTime;

        if (oldOutgoingDate != 0 && oldIncomingDate != 0)
            oldestMessageTime = Math.min(oldOutgoingDate, oldIncomingDate);
        else
            oldestMessageTime = Math.max(oldOutgoingDate, oldIncomingDate);

        if (oldestMessageTime != 0) {
            final SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date resultdate = new Date(oldestMessageTime);
            DebugLog.logInfo(6, "Alarm batch time oldestMessage date = " + sdf1.format(resultdate));
            saveBatchTimer(oldestMessageTime);
        } else {
            cancelBatchDeleteTimer();
        }
    }

    public void syncNoop() {
        synchronized (lock) {
        }
    }

    public void sendIntArrayMessage(int[] what) {
        Message message = CM_App.messageHandler.obtainMessage();
        message.what = 1;
        message.arg1 = 0;
        message.arg2 = 0;
        message.obj = what;
        batchHandler.sendMessage(message);
    }

    public void addLineListener(UpgradeManager.ResultCallback listener) {
        if (listener != null && errorListeners != null) {
            boolean found = false;
            int i = 0;
            int size = errorListeners.size();
            while (!found && i < size) {
                found = (errorListeners.get(i) == listener);
                i++;
            }
            if (!found) {
                errorListeners.add(listener);
            }
        }
    }

    public void addCountListener(UpgradeManager.CompletionCallback listener) {
        if (listener != null && countListeners != null) {
            boolean found = false;
            int i = 0;
            int size = countListeners.size();
            while (!found && i < size) {
                found = (countListeners.get(i) == listener);
                i++;
            }
            if (!found) {
                countListeners.add(listener);
                if (isInitialized) {
                    isInitialized = false;
                    listener.onUpgradeComplete(0);
                }
            }
        }
    }

    public void addStateListener(StatusListener listener) {
        if (listener != null && contentListeners != null) {
            boolean found = false;
            int i = 0;
            int size = contentListeners.size();
            while (!found && i < size) {
                found = (contentListeners.get(i) == listener);
                i++;
            }
            if (!found) {
                contentListeners.add(listener);
            }
        }
    }

    public static String getFromName() {
        String result = getFromNameOrDefault(null);
        return result;
    }

    public static String getFromNameOrDefault(String defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        String base64 = prefs.getString("preference_from_name_encrypted", null);
        String result = (base64 != null) ? ConfigCrypto.decrypt(base64) : defaultValue;
        return result;
    }

    public static String getVoicemailNumber2() {
        String result = "";

        if (PermissionCompat.checkSelfPermission(getAppContext(), "android.permission.READ_PHONE_STATE") == 0) {
            TelephonyManager phone = (TelephonyManager) getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            result = phone.getVoiceMailNumber();
        }
        return result;
    }

    public String getSingleLineName() {
        String result = "";
        Vector<SubscriptionManager2.SubscriptionPlan> lines = getCachedSubscription().getAvailablePlans(true);
        if (lines.size() == 1) {
            SubscriptionManager2.SubscriptionPlan plan = lines.get(0);
            if (isSpanishLocale()) {
                if (plan != null)
                    result = plan.adsLabel;
            } else if (plan != null) {
                result = plan.name;
            }
            if (!TextUtils.isEmpty(result)) {
                char oneChar = result.charAt(0);
                result = result.replace(oneChar, Character.toLowerCase(oneChar));
            }
        }
        return result;
    }

    public static void addListener(ServiceEventListener listener) {
        if (listener != null && listeners != null) {
            boolean found = false;

            int i;
            int size = listeners.size();

            for (i = 0; i < size; i++) {
                if (listeners.get(i) == listener) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                listeners.add(listener);
            }
        }
    }

    private static void setAutoForwardPrompted(boolean done) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("user_initiated_auto_forward_to_email_settings_change", done);
        editor.commit();
    }

    // Interval comes from config id 1045 in seconds; without it a 7 day default applies
    private boolean hasAutoUpdatePromptIntervalElapsed(long elapsedMillis) {
        long refreshInterval = ConfigManager.getInstance().getLong(1045, 0, 0);
        String notElapsed = "has not";
        boolean elapsed = true;
        if (refreshInterval > 0L) {
            long elapsedSeconds = elapsedMillis / 1000L;
            if (elapsedSeconds < refreshInterval) {
                elapsed = false;
            }
            DebugLog.logDebug(6,
                    new StringBuilder().append("AND-4708: Time ").append(elapsed ? "has" : notElapsed)
                    .append(" elapsed since last Auto Update Prompt shown = ").append(elapsedSeconds).append(" Refresh interval = ")
                    .append(refreshInterval).toString());
            return elapsed;
        }
        if (elapsedMillis < 604800000L) {
            elapsed = false;
        }
        DebugLog.logDebug(6,
                new StringBuilder().append("AND-4708: Time ").append(elapsed ? "has" : notElapsed)
                .append(" elapsed since last Auto Update Prompt shown = ").append(elapsedMillis / 3600000L)
                .append(" Refresh interval = 7 days").toString());
        return elapsed;
    }

    public static void clearAllCachedSenderNames() {
        DebugLog.logDebug(6, "clearAllCachedSenderNames clearing %d CM_VnoteCache from map", cachedSenderMap.values().size());
        for (VnoteCache cache : cachedSenderMap.values()) {
            cache.clearSenderNames();
        }

        DebugLog.logDebug(6, "clearAllCachedSenderNames clearing %d CM_VnoteCache from array", cachedSenderArray.length);
        for (VnoteCache cache : cachedSenderArray) {
            if (cache != null) {
                cache.clearSenderNames();
            }
        }
    }

    public static void requestSubscriptionStatus() {
        if (Switches.backgroundWorkEnabled) {
            Data data = new Data.Builder()
                    .putString("Action", "com.lanrerex.app.vnotes.GETSUBSCRIPTIONSTATUS").build();
            WorkScheduler.getInstance().enqueue(data);
        }
    }

    public static void checkMessageCounts() {
        if (CM_App.isCarrierSupported(getAppContext())) {
            String counts = VnoteHelper.buildStatusSummary();
            DebugLog.logDebug(6, "checkMessageCounts: MessageCounts '%s'", counts);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getAppContext());
            String lastData = prefs.getString("LAST_USERPROPERTY_MM1_MESSAGE_COUNTS", null);
            if (!TextUtils.equals(lastData, counts)) {
                VvmAnalytics.setMm1MessageCounts(counts);
            }
        }
    }

    public static void showUpgradeNotification(boolean alert, Context context) {
        clearNotificationThree();
        String title = context.getString(R.string.notification_title_upgrade);
        String details = context.getString(R.string.notification_message_upgrade);
        getInstance().postNotification(-3, android.R.drawable.stat_notify_voicemail, title, details, alert ? 1L : 0L);
    }

    public void incrementUnreadCountForMessage(int messageId) {
        if (enabled && filters != null && messageId > 0) {
            MessageEntry record = VnoteHelper.getVnoteRecord(app, messageId);
            if (record != null) {
                incrementUnreadCountForLine(record.getLineAddress());
            }
        }
    }

    public void decrementUnreadCountForMessage(int voicemailId, boolean unreadOnly) {
        if (enabled) {
            CachedVnoteInfo info = getVnoteCache(3).getItemById(voicemailId);
            if (info != null) {
                if (!unreadOnly || (unreadOnly && !VnoteHelper.isRead(info.getFlags()))) {
                    decrementUnreadCountForLine(info.getSenderId());
                }
            } else {
                MessageEntry record = VnoteHelper.getVnoteRecord(app, voicemailId);
                if (record != null && (!unreadOnly || (unreadOnly && !VnoteHelper.isRead(record.getFlags())))) {
                    decrementUnreadCountForLine(record.getLineAddress());
                }
            }
        }
    }

    public void decrementUnreadCountForLine(String voicemailId) {
        if (enabled) {
            DebugLog.logDebug(6, "decrementUnreadCountForLine " + voicemailId);
            if (filters != null && voicemailId != null) {
                int i;
                int size = filters.size();

                for (i = 0; i < size; i++) {
                    RecipientInfo filter = filters.get(i);
                    if (voicemailId.contains(filter.getAddress())) {
                        DebugLog.logDebug(6, "decrement unread count for line index " + i);
                        filter.decrementCount();
                    }
                }
            }
        }
    }

    public void incrementUnreadCountForLine(String voicemailId) {
        if (enabled) {
            DebugLog.logDebug(6, "incrementUnreadCountForLine " + voicemailId);
            if (filters != null && voicemailId != null) {
                int i;
                int size = filters.size();

                for (i = 0; i < size; i++) {
                    RecipientInfo filter = filters.get(i);
                    if (voicemailId.contains(filter.getAddress())) {
                        DebugLog.logDebug(6, "increment unread count for line index " + i);
                        filter.incrementCount();
                    }
                }
            }
        }
    }

    public static void setDisplayAds(Context context, boolean isShowAds) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("preference_display_ads", isShowAds);
        editor.commit();
    }

    public void showWhatIsVoicemailDialog() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        boolean show = prefs.getBoolean("preference_show_what_is_voicemail", true);
        if (show && !dirty) {
            setPreferenceBoolean("preference_show_what_is_voicemail", true);
            DebugLog.logInfo(6, "What is Voicemail dialog enabled: ");
        }
    }

    public void setApplicationVersion(String version) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("preference_application_version", version);
        editor.commit();
    }

    public void showDeleteDialogOnActiveForm() {
        if (CM_VnotePlaybackForm.getInstance() != null && VnoteHelper.isDeletableVnote(CM_VnotePlaybackForm.getInstance().getVnoteId())) {
            CM_VnotePlaybackForm.getInstance().showDeleteDialog();
            CM_VnotePlaybackForm.getInstance().showDialog(225);
        } else if (CM_VnoteSaved.getInstance() != null) {
            CM_VnoteSaved.getInstance().refreshList();
            CM_VnoteSaved.getInstance().showDialog(225);
        }
    }

    public void resetType5() {
        VnoteCache cache = getVnoteCache(5);
        cache.clear();
    }

    public void detachFromMessage(MessageEntry message) {
        message.setParent(null);
    }

    public void logAnalyticsEvent(String category, String action, float value) {
        Bundle params = new Bundle();
        params.putString("Data1", category);
        params.putString("Data2", action);
        params.putFloat("Data3", value);
    }

}
