/*
 * Keeps the app's stored voice-to-text billing state (subscription, product catalog, free trial
 * and account custom fields) in step with the Kill Bill service through asynchronous
 * KillBillClient calls, and answers eligibility questions from that stored state. All state is
 * kept in PreferenceStore; the only field here is a flag that stops overlapping subscription
 * fetches. syncKBAccount is the top-level sync: it checks remote config and subscriber status, may
 * first make sure the account exists, syncs custom fields, then fetches product info and, only
 * after that succeeds, the subscription. Subscription and trial changes end in
 * broadcastSubscriptionChange. onNewMessage starts free trials for inbox voicemail and requests
 * transcription.
 */
package app.notify;

import android.content.Intent;

import app.analytics.FirebaseEvents;
import app.freetrial.FreeTrialInfo;
import app.log2.VvmLog;
import app.remoteconfig.RemoteConfigHelper;

import com.dallenia.common.app.AppApplication;
import com.dallenia.common.dish.SubscriberInfo;
import com.dallenia.common.killbill.ALUProvisioningInfo;
import com.dallenia.common.killbill.ClientInfo;
import com.dallenia.common.killbill.DeviceInfo;
import com.dallenia.common.killbill.SIMInfo;
import com.dallenia.common.killbill.V2TProductInfo;
import com.dallenia.common.killbill.VVMKillBillObject;
import com.dallenia.common.killbill.VVMSubscription;
import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.common.voicemail.data.Voicemail;
import com.dallenia.common.voicemail.data.VoicemailUris;
import com.dallenia.vtt.VttHandler;

import java.time.Instant;
import java.time.temporal.TemporalAmount;
import java.util.Date;
import java.util.UUID;

import configdata.FlavorSettings;
import vvm.billing.KillBillClient;

/**
 * VTT / Kill Bill subscription handling: free trial state, subscription
 * fetching, plan (un)subscription and account custom field sync.
 */
public class VttSubscriptionManager {

    /**
     * Set when a subscription fetch starts and cleared in the KillBillClient callback; while it is
     * set, a non-forced fetchSubscriptions returns at once. It is static, so one flag is shared by
     * every caller in the process.
     */
    private static boolean handlingSubscriptionRequest = false;

    /**
     * Each subscription result handled in this class reaches the broadcast through here: the
     * callbacks in fetchSubscriptions, subscribeToPlan, unsubscribeFromPlan and
     * syncAccountCustomFields all call it.
     */
    static void onSubscriptionChanged() {
        broadcastSubscriptionChange();
    }

    /**
     * Acts only when a trial may be started and the stored trial is complete with dates. It then
     * replaces the trial locally and remotely with an empty FreeTrialInfo and broadcasts.
     * onNewMessage calls this before deciding whether to start a new trial.
     */
    public static void clearCurrentFreeTrial() {
        if (FreeTrialInfo.isStartAllowed()) {
            FreeTrialInfo info = PreferenceStore.getFreeTrialInfo();
            if (info.isComplete() && info.hasDates()) {
                VvmLog.debug("checkShouldClearCurrentFreeTrialInfo clearing current FreeTrialInfo setFreeTrialInfo:%s", info);
                FreeTrialInfo emptyFreeTrialInfo = new FreeTrialInfo("", "");
                PreferenceStore.setFreeTrialInfo(emptyFreeTrialInfo);
                // The remote update is fire-and-forget; updateFreeTrialInfo only logs its outcome.
                VttSubscriptionManager.updateFreeTrialInfo(emptyFreeTrialInfo);
                broadcastSubscriptionChange();
            }
        }
    }

    /**
     * Chains two fetches. Product info comes first with a null duration, so any stored catalog is
     * reused however old it is. The subscription is fetched only when product info succeeds; a
     * failure is logged and nothing else happens.
     */
    private static void ensureProductInfoAndVvmSubscription() {
        VvmLog.debug("ensureV2TProductInfoAndVVMSubscription:");
        fetchV2TProductInfo(null, new ProductInfoCallback() {
            @Override
            public void onProductInfo(V2TProductInfo productInfo) {
                VvmLog.debug("ensureV2TProductInfoAndVVMSubscription: getV2TProductInfo succeeded");
                // force a refresh unless the subscription was already synced
                fetchSubscriptions(!PreferenceStore.getSyncedVvmSubscription());
            }

            @Override
            public void onFailure(String error) {
                VvmLog.error("ensureV2TProductInfoAndVVMSubscription: getV2TProductInfo failed " + error);
            }
        });
    }

    /**
     * Billing end time minus now, in milliseconds. With no end date it returns Long.MAX_VALUE, so
     * callers treat the subscription as never ending. The result goes negative once the end has
     * passed; an end exactly one day ahead gives 86,400,000.
     */
    public static long getRemainingSubscriptionMillis() {
        long remainingSubscriptionMillis = Long.MAX_VALUE;
        VVMSubscription vvmSubscription = PreferenceStore.getVvmSubscription();
        if (vvmSubscription.getBillingEndDate() != null) {
            Date now = new Date();
            remainingSubscriptionMillis = vvmSubscription.getBillingEndDate().toDate().getTime() - now.getTime();
        }
        return remainingSubscriptionMillis;
    }

    public static int getFreeTrialDuration() {
        return FreeTrialInfo.getActiveDaysRemaining();
    }

    /**
     * Synchronized, so the check and set of the in-flight flag cannot interleave between callers.
     * force=true skips both the in-flight check and the saved-time check below, so a request is
     * always sent.
     */
    public static synchronized void fetchSubscriptions(boolean force) {
        if (handlingSubscriptionRequest && !force) {
            VvmLog.debug("VTT: getSubscriptions already handling request");
            return;
        }
        handlingSubscriptionRequest = true;

        VVMKillBillObject vvmSubscription = PreferenceStore.getVvmSubscription();
        VvmLog.debug("VTT: getSubscriptions: current vvmSubscription %s", vvmSubscription);
        // A non-null saved time is what this class treats as "a subscription has been stored";
        // isBillingEligible uses the same test.
        if (!force && vvmSubscription != null && vvmSubscription.getSavedTime() != null) {
            VvmLog.debug("VTT: getSubscriptions already have VVMSubscription set. Not making request");
            return;
        }
        VvmLog.debug("VTT: getSubscriptions bypassSavedTime %b calling getKBSubscriptionAsync", force);
        new KillBillClient().getKbSubscriptionAsync(new KillBillClient.SubscriptionCallback() {
            @Override
            public void onSubscriptionResult(boolean success, VVMSubscription vvmSubscription) {
                // Marking the subscription as synced makes later
                // ensureProductInfoAndVvmSubscription calls fetch without force, so they are
                // served from the store.
                if (success) {
                    VvmLog.debug("VTT: getSubscriptions succeeded: %s", vvmSubscription);
                    PreferenceStore.setSyncedVvmSubscription(true);
                    PreferenceStore.setVvmSubscription(vvmSubscription);
                    onSubscriptionChanged();
                }
                else {
                    VvmLog.warn("VTT: getSubscriptions failed or no subscription found");
                    // On failure the stored subscription is reloaded, since the callback value may
                    // be absent. It is re-saved and broadcast only when it has no saved time; a
                    // subscription stored earlier is left untouched.
                    vvmSubscription = PreferenceStore.getVvmSubscription();
                    if (vvmSubscription.getSavedTime() == null) {
                        VvmLog.warn("VTT: getSubscriptions no existing savedTime, saving existing VVMSubscription");
                        PreferenceStore.setVvmSubscription(vvmSubscription);
                        onSubscriptionChanged();
                    }
                    else {
                        VvmLog.warn("VTT: getSubscriptions failed or no subscription found, has existing savedTime, not re-saving");
                    }
                }
                // Cleared in both branches so the next non-forced fetch can go ahead.
                handlingSubscriptionRequest = false;
            }
        });
    }

    /**
     * Stored info is used when its catalog effective date exists and either duration is null or
     * effective date plus duration is still after now. For example, with an effective time of
     * 10:00 and one hour, a call at 10:30 uses the store and a call at 11:05 makes a request. In
     * the cached case the callback runs synchronously, before this method returns.
     */
    public static void fetchV2TProductInfo(TemporalAmount duration, ProductInfoCallback callback) {
        V2TProductInfo v2tProductInfo = PreferenceStore.getV2tProductInfo();
        if (v2tProductInfo.getCatalogEffectiveDate() != null && (duration == null || v2tProductInfo.getCatalogEffectiveDate().plus(duration).isAfter(Instant.now()))) {
            VvmLog.debug("getV2TProductInfo already have V2TProductInfo set within %s. Not making request", duration == null ? "FOREVER" : duration);
            callback.onProductInfo(v2tProductInfo);
            return;
        }
        VvmLog.debug("VTT: getV2TProductInfo");
        new KillBillClient().getV2tProductInfoAsync(new KillBillClient.ProductInfoCallback() {
            @Override
            public void onProductInfoResult(boolean success, V2TProductInfo v2TProductInfo) {
                if (success) {
                    // Stored before the callback runs, so code reached from the callback reads the
                    // new info from PreferenceStore.
                    PreferenceStore.setV2tProductInfo(v2TProductInfo);
                    VvmLog.debug("VTT: getV2TProductInfo succeeded: %s", v2TProductInfo);
                    callback.onProductInfo(v2TProductInfo);
                }
                else {
                    VvmLog.error("VTT: getV2TProductInfo No V2TProductInfo found");
                    callback.onFailure("Failed to get V2TProductInfo");
                }
            }
        });
    }

    public static boolean isFreeTrialActive() {
        return FreeTrialInfo.isTrialRunning();
    }

    /**
     * Reads only the stored subscription; no network call is made.
     */
    public static boolean hasSubscription() {
        return PreferenceStore.getVvmSubscription().isPendingOptIn();
    }

    public static boolean isSubscriptionValid() {
        return PreferenceStore.getVvmSubscription().isPendingOptOut();
    }

    /**
     * True when the stored subscription is active or pending. isVttEnabled, isTrialEligible and
     * onNewMessage use this to treat such a user as subscribed, so no trial is started.
     */
    public static boolean isSubscriptionPending() {
        VVMSubscription vvmSubscription = PreferenceStore.getVvmSubscription();
        return vvmSubscription.isActiveV2T() || vvmSubscription.isPending();
    }

    /**
     * All four conditions must hold: a Kill Bill subscription stored with a saved time, an active
     * subscriber status, a flavor billing level above zero, and rollout eligibility. For example,
     * billingLevel 0 gives false even with a stored subscription. A null flavor setting also gives
     * false and logs an error.
     */
    public static boolean isBillingEligible() {
        FlavorSettings flavorSetting = RemoteConfigHelper.getDishFlavorSetting();
        boolean isActiveSubscriptionStatus = PreferenceStore.getSubscriberInfo().isSubscriberStatusActive();
        boolean hasKBSubscription = PreferenceStore.getVvmSubscription().getSavedTime() != null;
        if (flavorSetting != null) {
            return hasKBSubscription && isActiveSubscriptionStatus && flavorSetting.billingLevel > 0 && RemoteConfigHelper.isRolloutEligible();
        }
        else {
            VvmLog.error("getContosoFlavorSetting returned null");
            return false;
        }
    }

    /**
     * Billing eligibility plus two more conditions: not already subscribed or pending, and a
     * subscriber status that is not inactive.
     */
    public static boolean isTrialEligible() {
        return isBillingEligible() && !isSubscriptionPending() && !PreferenceStore.getSubscriberInfo().isSubscriberStatusInactive();
    }

    /**
     * Trial handling runs only for inbox messages. It clears a finished trial first, then, if the
     * user is billing eligible with no subscription and no running trial, asks FreeTrialInfo
     * whether to start one; null means no trial. The transcription request does not depend on the
     * folder and is checked after any trial start.
     */
    public static void onNewMessage(Voicemail voicemail, VoicemailUris.FolderAuthority folderAuthority) {
        if (VoicemailUris.FolderAuthority.INBOX == folderAuthority) {
            clearCurrentFreeTrial();
            if (isBillingEligible() && !isSubscriptionPending() && !isFreeTrialActive()) {
                FreeTrialInfo startNewFreeTrialInfo = FreeTrialInfo.shouldStartOnNewMessage();
                if (startNewFreeTrialInfo != null) {
                    VvmLog.debug("onNewMessage starting new FreeTrial setFreeTrialInfo:%s", startNewFreeTrialInfo);
                    PreferenceStore.setFreeTrialInfo(startNewFreeTrialInfo);
                    VttSubscriptionManager.updateFreeTrialInfo(startNewFreeTrialInfo);
                    broadcastSubscriptionChange();
                }
            }
        }
        if (isVttEnabled()) {
            VttHandler.requestVtt(voicemail);
        }
    }

    /**
     * Wipes the account ids, cached subscription, product info, free trial, custom-field ids and
     * billing credentials held in PreferenceStore. It makes no network call and sends no
     * broadcast.
     */
    public static void resetAccountState() {
        PreferenceStore.clearKillbillAccountId();
        PreferenceStore.clearKillbillExternalKey();
        PreferenceStore.clearSubscriberInfo();
        PreferenceStore.clearVvmSubscription();
        PreferenceStore.clearFreeTrialInfo();
        PreferenceStore.clearV2tProductInfo();
        PreferenceStore.clearKillbillFreeTrialCustomFieldId();
        PreferenceStore.clearKillbillClientInfoCustomFieldId();
        PreferenceStore.clearKillbillDeviceInfoCustomFieldId();
        PreferenceStore.clearKillbillSimInfoCustomFieldId();
        PreferenceStore.clearBillingCredentials();
    }

    /**
     * setPackage limits delivery to receivers in this app's own package. The analytics property is
     * refreshed after the broadcast is sent.
     */
    private static void broadcastSubscriptionChange() {
        Intent intent = new Intent("com.dallenia.billing.SUBSCRIPTION_CHANGE");
        intent.setPackage(AppApplication.getAppContext().getApplicationContext().getPackageName());
        AppApplication.getAppContext().sendBroadcast(intent);
        FirebaseEvents.updateSubscriptionStatusProperty();
    }
    /**
     * Transcription is on when the user is billing eligible and either has an active or pending
     * subscription or has a running trial.
     */
    public static boolean isVttEnabled() {
        return isBillingEligible() && (isSubscriptionPending() || isFreeTrialActive());
    }

    /**
     * Optimistic update: the stored DOP state becomes Pending-Opt-In before the request, so
     * readers see a pending subscription at once. The earlier state is kept in dopState for
     * rollback on failure. The broadcast follows the caller's callback in both outcomes.
     */
    public static void subscribeToPlan(String planIdentifier, SubscribePlanCallback callback) {
        VVMSubscription vvmSubscription = PreferenceStore.getVvmSubscription();
        String dopState = vvmSubscription.getDopState();
        vvmSubscription.setDopState("Pending-Opt-In");
        PreferenceStore.setVvmSubscription(vvmSubscription);
        VvmLog.debug("VTT: subscribeToPlan: changed dopState from %s to %s", dopState, vvmSubscription.getDopState());

        new KillBillClient().subscribeToPlanAsync(planIdentifier, new KillBillClient.SubscribeCallback() {
            @Override
            public void onSubscribeResult(boolean success, VVMSubscription vvmSubscription) {
                if (success) {
                    VvmLog.debug("subscribeToPlan succeeded: %s", vvmSubscription);
                    PreferenceStore.setVvmSubscription(vvmSubscription);
                    callback.onSuccess(vvmSubscription.getPlanName());
                }
                else {
                    // The callback parameter shadows the outer vvmSubscription, so the rollback
                    // reloads the stored subscription and reapplies the saved state. The reported
                    // error code is the one billing returned, or -4 when no subscription came
                    // back.
                    PreferenceStore.setVvmSubscription(PreferenceStore.getVvmSubscription().setDopState(dopState));
                    VvmLog.error("subscribeToPlan failed '%s' setting dopState back to %s", vvmSubscription == null ? "no subscription found" : "billing error: '" + vvmSubscription.getBillingErrorMessage() + "'" , dopState);
                    callback.onError("Failed to Subscribe", vvmSubscription != null ? vvmSubscription.getBillingErrorCode() : -4);
                }
                onSubscriptionChanged();
            }
        });
    }

    /**
     * Returns success at once when the stored trial is complete and the client, device, SIM and
     * provisioning info all report current. Otherwise a single KillBillClient call returns remote
     * copies of all five. The callback may be null.
     */
    public static void syncAccountCustomFields(CustomFieldsCallback callback) {
        FreeTrialInfo localFreeTrialInfo = PreferenceStore.getFreeTrialInfo();
        ClientInfo clientInfo = PreferenceStore.getClientInfo();
        DeviceInfo deviceInfo = PreferenceStore.getDeviceInfo();
        SIMInfo simInfo = PreferenceStore.getSimInfo();
        ALUProvisioningInfo aluProvisioningInfo = PreferenceStore.getAluProvisioningInfo();

        PreferenceStore.getSubscriberInfo();
        VvmLog.debug("syncAccountCustomFields: saved remote custom fields: FreeTrialInfo: %s ClientInfo: %s DeviceInfo: %s SIMInfo: %s ALUProvisioningInfo: %s",
                localFreeTrialInfo, clientInfo, deviceInfo, simInfo, aluProvisioningInfo);

        if (localFreeTrialInfo.isComplete() &&
                clientInfo.isCurrent() && deviceInfo.isCurrent() && simInfo.isCurrent() && aluProvisioningInfo.isCurrent()) {
            VvmLog.debug("syncAccountCustomFields: all custom fields current");
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }

        new KillBillClient().syncFreeTrialInfo(new KillBillClient.SyncCallback() {
            @Override
            public void onSyncComplete(boolean success, FreeTrialInfo remoteFreeTrialInfo, ClientInfo remoteClientInfo, DeviceInfo remoteDeviceInfo, SIMInfo remoteSIMInfo, ALUProvisioningInfo remoteALUProvisioningInfo, String error) {
                VvmLog.debug("syncAccountCustomFieldsAsync: onComplete: remoteFreeTrialInfo: %s remoteClientInfo: %s remoteDeviceInfo: %s remoteSIMInfo: %s remoteALUProvisioningInfo: %s", remoteFreeTrialInfo, remoteClientInfo, remoteDeviceInfo, remoteSIMInfo, remoteALUProvisioningInfo);
                VvmLog.debug("syncAccountCustomFieldsAsync onComplete: localFreeTrial: %s", PreferenceStore.getFreeTrialInfo());
                // A remote trial is adopted only when the local one is not complete, so a complete
                // local trial is kept. The other four values are overwritten whenever the remote
                // value is non-null, even when success is false.
                if (remoteFreeTrialInfo != null && !PreferenceStore.getFreeTrialInfo().isComplete()) {
                    VvmLog.debug("syncAccountCustomFieldsAsync onComplete: setFreeTrialInfo: %s", remoteFreeTrialInfo);
                    PreferenceStore.setFreeTrialInfo(remoteFreeTrialInfo);
                    VttSubscriptionManager.onSubscriptionChanged();
                }
                if (remoteClientInfo != null) {
                    PreferenceStore.setClientInfo(remoteClientInfo);
                }
                if (remoteDeviceInfo != null) {
                    PreferenceStore.setDeviceInfo(remoteDeviceInfo);
                }
                if (remoteSIMInfo != null) {
                    PreferenceStore.setSimInfo(remoteSIMInfo);
                }
                if (remoteALUProvisioningInfo != null) {
                    PreferenceStore.setAluProvisioningInfo(remoteALUProvisioningInfo);
                }
                // Success or failure is reported only after the remote values have been stored.
                if (success) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }
                else if (callback != null){
                    callback.onFailure("syncAccountCustomFieldsAsync: Failed to sync all custom fields: "+ error);
                }
            }
        });
    }

    /**
     * Product info and the subscription are fetched only after custom fields sync. The caller's
     * onSuccess runs right after that fetch chain starts, not after it finishes.
     */
    private static void syncAccountAndProductInfo(SyncCallback callback) {
        syncAccountCustomFields(new CustomFieldsCallback() {
            @Override
            public void onFailure(String error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }

            @Override
            public void onSuccess() {
                ensureProductInfoAndVvmSubscription();
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * The guards run in order: default remote config, rollout not eligible, inactive subscriber.
     * Each of these reports its reason through the callback when one is given.
     */
    public static void syncKBAccount(SyncCallback callback) {
        if (RemoteConfigHelper.isDefaultRemoteConfig()) {
            VvmLog.debug("syncKBAccount isDefaultRemoteConfig true");
            if (callback != null) {
                callback.onFailure("default remote config");
            }
            return;
        }
        else if (!RemoteConfigHelper.isRolloutEligible()) {
            VvmLog.debug("syncKBAccount isBillingEnabled false");
            if (callback != null) {
                callback.onFailure("billing not enabled");
            }
            return;
        }
        else if (PreferenceStore.getSubscriberInfo().isSubscriberStatusInactive()) {
            SubscriberInfo.SubscriberStatus subscriberStatus = PreferenceStore.getSubscriberInfo().getSubscriberStatus();
            VvmLog.debug("syncKBAccount SubscriberStatus " + subscriberStatus);
            if (callback != null) {
                callback.onFailure("SubscriberStatus " + subscriberStatus);
            }
            return;
        }
        else if (RemoteConfigHelper.getBillingCredentials() == null) {
            VvmLog.debug("syncKBAccount getBillingCredentials null");
            return;
        }
        VvmLog.debug("syncKBAccount getBillingCredentials not null");

        // When the subscriber info flags an ICCID mismatch and a migration time is recorded
        // (greater than zero), the account is made to exist before syncing; otherwise syncing
        // starts directly.
        if (PreferenceStore.getSubscriberInfo().isSIMSIcciDOPIccidMismatch() && PreferenceStore.getIccidAndMccmncMigrationTime() > 0) {
            new KillBillClient().ensureAccountExistsAsync(new KillBillClient.AccountCallback() {
                @Override
                public void onAccountReady(boolean success, UUID accountId) {
                    if (success) {
                        syncAccountAndProductInfo(callback);
                    }
                    else {
                        VvmLog.error("syncKBAccount ensureAccountExistsAsync failed");
                        if (callback != null) {
                            callback.onFailure("ensureAccountExistsAsync failed");
                        }
                    }
                }
            });
        }
        else {
            syncAccountAndProductInfo(callback);
        }
    }

    /**
     * Works like subscribeToPlan but uses Pending-Opt-Out and a default error code of -5. The
     * caller's object is changed and stored before the request, and it is also the object sent to
     * Kill Bill.
     */
    public static void unsubscribeFromPlan(VVMSubscription vvmSubscription, UnsubscribePlanCallback callback) {
        String dopState = vvmSubscription.getDopState();
        vvmSubscription.setDopState("Pending-Opt-Out");
        PreferenceStore.setVvmSubscription(vvmSubscription);
        VvmLog.debug("VTT: unsubscribeFromPlan: changed dopState from %s to %s", dopState, vvmSubscription.getDopState());

        new KillBillClient().unsubscribeFromPlanAsync(vvmSubscription, new KillBillClient.UnsubscribeCallback() {
            @Override
            public void onUnsubscribeResult(boolean success, VVMSubscription vvmSubscription) {
                if (success) {
                    VvmLog.debug("unsubscribeFromPlan succeeded: %s", vvmSubscription);
                    PreferenceStore.setVvmSubscription(vvmSubscription);
                    callback.onSuccess();
                }
                else {
                    // As in subscribeToPlan, the rollback reloads the stored subscription because
                    // the callback parameter shadows the outer one.
                    PreferenceStore.setVvmSubscription(PreferenceStore.getVvmSubscription().setDopState(dopState));
                    VvmLog.error("unsubscribeFromPlan failed or no subscription found. setting dopState back to %s", dopState);
                    callback.onError("Failed to unsubscribe", vvmSubscription != null ? vvmSubscription.getBillingErrorCode() : -5);
                }
                onSubscriptionChanged();
            }
        });
    }

    /**
     * Fire-and-forget: the outcome is only logged, and there is no retry or callback. Callers
     * carry on without waiting for it.
     */
    public static void updateFreeTrialInfo(FreeTrialInfo freeTrialInfo) {
        new KillBillClient().updateFreeTrialInfoAsync(freeTrialInfo, new KillBillClient.BooleanCallback() {
            @Override
            public void onResult(boolean isSucess) {
                if (isSucess) {
                    VvmLog.debug("FreeTrialInfo updated");
                }
                else {
                    VvmLog.error("Failed to update FreeTrialInfo");
                }
            }
        });
    }

    /**
     * Used by syncKBAccount; onSuccess means custom fields are synced and the product and
     * subscription fetches have started.
     */
    public interface SyncCallback {
        void onSuccess();
        void onFailure(String error);
    }

    /**
     * Reported by syncAccountCustomFields after remote values are stored, or at once when
     * everything is already current.
     */
    public interface CustomFieldsCallback {
        void onSuccess();
        void onFailure(String error);
    }

    /**
     * onProductInfo receives either the stored info or the freshly fetched info.
     */
    public interface ProductInfoCallback {
        void onProductInfo(V2TProductInfo productInfo);
        void onFailure(String error);
    }

    /**
     * errorCode is the billing error code, or -4 when no subscription was returned.
     */
    public interface SubscribePlanCallback {
        void onSuccess(String planName);
        void onError(String error, int errorCode);
    }

    /**
     * errorCode is the billing error code, or -5 when no subscription was returned.
     */
    public interface UnsubscribePlanCallback {
        void onSuccess();
        void onError(String error, int errorCode);
    }
}
