/*
 * Tracks subscription state. The plan list, the subscriber record and the subscription items are
 * static and shared by every instance, while the listeners, the lifecycle state and the pending
 * plan request belong to one instance. Plan queries scan the plan list by id, status or name.
 * Subscriber checks combine the status of the current or active plan with subscriber status 1, 8
 * or 9. Listeners hear about refreshes and lifecycle changes only when Switches.enabledFlag is
 * set, and the static helpers keep flags in default shared preferences.
 */
package com.lanrerex.app.vnotes;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import mms.PlanCatalog;
import com.lanrerex.integration.app.CM_App;
import com.albebex.vvm.R;
import app.config2.Switches;
import app.logging.DebugLog;
import app.http.StringUtil;
import app.vtr.PlanEntry;

import java.util.Vector;

/**
 * Handles Visual Voice Subscription and plans.
 */
public class SubscriptionManager2 {

    /**
     * Gives read-only access to two SOC keys in default shared preferences; nothing in this class
     * writes them, and missing values yield an empty string and false.
     */
    private static class SocPreferences {
        private static String delayedOptOutKey = "key_is_soc_delayedoptout";
        private static String expiryDateKey = "key_soc_expiry_date";

        public static String getSocExpiryDate(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString(expiryDateKey, "");
        }

        public static boolean isSocDelayedOptOut(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                    delayedOptOutKey, false);
        }
    }

    public static class SubscriberInfo2 {

        /**
         * -1 matches none of the statuses 1, 8 or 9 that hasValidSubscriberStatus accepts, so plan
         * checks fail until a real status is assigned.
         */
        public int status = -1;
        public String subscriberId;
        /**
         * Seconds since the epoch; getDaysRemaining and hasTimeRemaining subtract the current time
         * in seconds from it.
         */
        public long expiryEpochSeconds;
        public boolean autoRenew;
        public long renewalEpochSeconds;
        public boolean pendingCancel;
        /** Whether the server forwards voicemail as text messages (its preferences' SmsForward). */
        public boolean smsForward;
        public String subscriberName; 
        /**
         * currentPlan drives isOnFreeTrial, isOnValuePlan and the paid checks, while activePlan is
         * read only by isActiveOnFreeTrial and isActiveOnValuePlan.
         */
        public SubscriptionPlan currentPlan;
        public SubscriptionPlan activePlan;
        public String errorMessage;
        public int errorCode;

        SubscriberInfo2() {
            super();
        }

        public SubscriptionPlan getCurrentPlan() {
            return this.currentPlan;
        }
    }

    public static class SubscriptionPlan {

        /**
         * Built fresh on each call, with planId -1 so it never matches a real plan id;
         * getAvailablePlans adds it after its status filter, so its status 0 does not exclude it.
         */
        public static SubscriptionPlan createBasicAdsPlan() {

            SubscriptionPlan basicAdsPlan = new SubscriptionPlan();
            basicAdsPlan.name = "Basic Visual Voicemail w/ ads";
            basicAdsPlan.planId = -1;
            basicAdsPlan.planStatus = 0;
            basicAdsPlan.planCode = "";
            basicAdsPlan.price = "0";
            basicAdsPlan.renewalPrice = "0";
            basicAdsPlan.description = "Subscribe to Basic Visual Voicemail w/ ads for no monthly charge.";
            basicAdsPlan.spanishDescription = "Suscr\u00edbirse al Correo de Voz Visual Basico con publicidad por ning\u00fan cargo mensual.";
            basicAdsPlan.adsLabel = "Con la publicidad";

            return basicAdsPlan;
        }

        public int planId;
        public String name = "";
        public String price;
        public int planStatus;
        public String planCode;

        public String renewalPrice;
        public String description;
        public String spanishDescription;
        public String adsLabel = "";

        /**
         * Non-Spanish locales get name. Spanish gets adsLabel with one trailing newline removed,
         * and the trimmed label is stored back, so later calls and getPlanNameById see it without
         * the newline.
         */
        public String getDisplayName() {
            if (!VnoteManager.isSpanishLocale()) {
                return this.name;
            }

            // drop a trailing newline from the label
            if (adsLabel.endsWith("\n")) {
                adsLabel = adsLabel.substring(0, adsLabel.length() - 1);
            }
            return this.adsLabel;
        }

        public String getShortName() {
            return shortName;
        }

        private String shortName = "";

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        private boolean selected = false;

        public void setCategory(String category) {
            this.category = category;
        }

        private String category = "";

        public void setShortName(String shortName) {
            this.shortName = shortName;
        }

        public void setDetail(String detail) {
            this.detail = detail;
        }

        private String detail = "";

    }

    public interface SubscriptionListener {
        public void onSubscriptionRefreshed();
        public void onLifecycleChanged(int newState);
    }

    /**
     * Created lazily by addListener and dropped again by reset, so null means no listener has been
     * added since the last reset.
     */
    private Vector<SubscriptionListener> listeners = null;
    /**
     * Starts at 1, a state that isSubscriptionActive treats as inactive.
     */
    private int vttLifecycleState = 1;

    /**
     * -1 marks no pending plan; clearPendingRequest restores it.
     */
    private int pendingPlanCode = -1;
    private String pendingPlanExtra = "";
    private String pendingPlanName;

    /**
     * Static fields: every instance reads and clears the same plan list, subscriber record and
     * items, so reset on one instance affects all of them.
     */
    private static Vector<SubscriptionPlan> plans;
    private static SubscriberInfo2 subscriberInfo;
    private static Vector<PlanEntry> subscriptionItems;

    public void addListener(SubscriptionListener listener) {
        if (listeners == null) {
            listeners = new Vector<SubscriptionListener>();
        }
        listeners.add(listener);
    }

    /**
     * Clears the shared lists in place, so callers holding the vectors from getPlans see them
     * empty. It then drops the subscriber record, and getSubscriberInfo later builds a new default
     * one with status -1.
     */
    public void reset() {
        clearPlans();
        clearSubscriptionItems();
        if (subscriberInfo != null) {
            subscriberInfo = null;
        }

        if (listeners != null) {
            listeners.removeAllElements();
            listeners = null;
        }
    }

    public void clearPlans() {
        if (plans != null) {
            plans.clear();
        }
    }

    public void clearSubscriptionItems() {
        if (subscriptionItems != null) {
            subscriptionItems.clear();
        }
    }

    private static boolean hasValidSubscriberStatus() {
        // Requires subscriberInfo to be non-null; every caller in this class checks that first.
        boolean ret = subscriberInfo.status == 1 || subscriberInfo.status == 8
                || subscriberInfo.status == 9;
        return ret;
    }

    /**
     * Logs why a plan check failed: either there is no current plan, or a current plan exists and
     * the status was rejected.
     */
    private static void logSubscriptionState() {
        if (subscriberInfo.currentPlan == null) {
            DebugLog.logDebug(49, "mVttSubscriberInfo.currentPlan is null");
        } else {
            DebugLog.logDebug(49, "eligibleState is false mVttSubscriberInfo.Status "
                    + subscriberInfo.status);
        }
    }

    public void notifyListenersRefreshed() {
        // With Switches.enabledFlag off, listeners hear nothing, although the stored state still
        // updates.
        if (!Switches.enabledFlag) {
            return;
        }

        if (listeners != null) {
            int numListeners = listeners.size();
            // The size is read once, so listeners added during a callback are not notified in this
            // round.
            for (int i = 0; i < numListeners; i++) {
                listeners.get(i).onSubscriptionRefreshed();
            }
        }
    }

    public void notifyListenersLifecycleChanged() {
        if (!Switches.enabledFlag) {
            return;
        }

        if (listeners != null) {
            int numListeners = listeners.size();
            for (int i = 0; i < numListeners; i++) {
                listeners.get(i).onLifecycleChanged(vttLifecycleState);
            }
        }
    }

    public void removeListener(SubscriptionListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    public void refreshListeners() {
        notifyListenersRefreshed();
    }

    public void setPendingPlanCode(int pendingPlanCode) {
        this.pendingPlanCode = pendingPlanCode;
        DebugLog.logDebug(49, "setPendingPlanCode=" + pendingPlanCode);
    }

    public void setPendingPlanName(String pendingPlanName) {
        this.pendingPlanName = pendingPlanName;
        DebugLog.logDebug(49, "setPendingPlanName=" + pendingPlanName);
    }

    public void setVttLifecycleState(int vttState) {
        DebugLog.logDebug(49, "setVttLifecycleState: mVttLifecycleState %s vttLifecycleState %s",
                vttLifecycleState, vttState);

        // The state is stored before notifying, so listeners that call getVttLifecycleState see
        // the new value; listeners are notified even when the state is unchanged.
        vttLifecycleState = vttState;
        notifyListenersLifecycleChanged();
    }

    public static Vector<SubscriptionPlan> getPlans() {
        if (plans == null) {
            plans = new Vector<SubscriptionPlan>();
        }
        return plans;
    }

    public static Vector<PlanEntry> getSubscriptionItems() {
        if (subscriptionItems == null) {
            subscriptionItems = new Vector<PlanEntry>();
        }
        return subscriptionItems;
    }

    /**
     * Returns 0 unless the subscriber is on a free trial or has status 8, which also guarantees
     * subscriberInfo is non-null below. Whole days are truncated: an expiry 129600 seconds away
     * gives 129600 / 86400 = 1, and a past expiry gives zero or a negative count.
     */
    public int getDaysRemaining() {
        boolean inGracePeriod = (subscriberInfo != null && subscriberInfo.status == 8);
        if (!isOnFreeTrial() && !inGracePeriod) {
            return 0;
        }
        long localSeconds = System.currentTimeMillis() / 1000;
        return (int) ((subscriberInfo.expiryEpochSeconds - localSeconds) / (60 * 60 * 24));
    }

    public SubscriptionPlan getCurrentPlan() {
        return getSubscriberInfo().getCurrentPlan();
    }

    public static SubscriberInfo2 getSubscriberInfo() {
        if (subscriberInfo == null) {
            subscriberInfo = new SubscriberInfo2();
        }
        return subscriberInfo;
    }

    /**
     * Returns the plans the customer can currently choose, skipping plans with status 0.
     *
     * @param freetrialOnly true leaves out plan 25, false keeps all and may add the basic ads plan after plan 25
     */
    public Vector<SubscriptionPlan> getAvailablePlans(boolean freetrialOnly) {
        // Example: plans 14 and 25 with status 1, and plan 30 with status 0. With freetrialOnly
        // false and the client upgraded, the result is 14, 25, then a new basic ads plan; with
        // true, it is 14 alone.
        Vector<SubscriptionPlan> vtrPlans = getPlans();
        Vector<SubscriptionPlan> displayPlans = new Vector<SubscriptionPlan>();

        int numAvailPlans = vtrPlans.size();
        for (int i = 0; i < numAvailPlans; ++i) {
            SubscriptionPlan plan = vtrPlans.get(i);
            if (plan.planStatus == 0) {
                continue;
            }

            if (freetrialOnly && plan.planId != 25) {
                displayPlans.add(plan);
            }
            else if (!freetrialOnly) {
                displayPlans.add(plan);
                if (VnoteManager.isClientUpgraded((byte) 5) && plan.planId == 25) {
                    displayPlans.add(SubscriptionPlan.createBasicAdsPlan());
                }
            }
        }

        return displayPlans;
    }

    public int getPlanCount(boolean freetrialOnly) {
        // While CM_App.isAdOptOutMrcDisabled() holds, the count always follows the free-trial
        // rule, whatever the argument.
        if (CM_App.isAdOptOutMrcDisabled()) {
            freetrialOnly = true;
        }
        if (freetrialOnly) {
            // count plans other than 25 and 0
            int count = 0;
            Vector<SubscriptionPlan> vtrPlans = getPlans();
            for (int i = 0; i < vtrPlans.size(); ++i) {
                SubscriptionPlan plan = vtrPlans.get(i);
                // Filters on planId only, so a plan with status 0 is counted here: ids 14, 30
                // (status 0) and 25 give 2.
                if (plan.planId != 25 && plan.planId != 0) {
                    count++;
                }
            }
            return count;
        } else {
            // The full count includes the basic ads plan that getAvailablePlans may add after plan
            // 25.
            Vector<SubscriptionPlan> plans = getAvailablePlans(freetrialOnly);
            return plans.size();
        }
    }

    public static boolean isCurrentPlanAdSupported() {
        // Reads the static field directly rather than calling getSubscriberInfo, so a missing
        // record gives false instead of creating one.
        SubscriberInfo2 info = subscriberInfo;
        return (info != null) &&
                info.currentPlan != null &&
                info.currentPlan.planId == 25 /*AD Supported*/;
    }

    public static boolean isCurrentPlanType14() {
        SubscriberInfo2 info = subscriberInfo;
        return (info != null) &&
                info.currentPlan != null &&
                info.currentPlan.planId == 14;
    }

    /**
     * Reads subscriberInfo.currentPlan without checks, so callers must ensure both exist; it also
     * accepts status 0 and ignores the subscriber status.
     */
    public static boolean isCurrentPlanPaidOrFree() {
        return (subscriberInfo.currentPlan.planStatus == 1 ||
                subscriberInfo.currentPlan.planStatus == 0 ||
                subscriberInfo.currentPlan.planStatus == 2 ||
                PlanCatalog.isPaidPlanId(subscriberInfo.currentPlan.planId)) ? true : false;
    }

    /**
     * Paid means plan status 1 or 2, or an id that PlanCatalog counts as paid, and only while the
     * subscriber status is 1, 8 or 9; isCurrentPlanPaid applies the same plan test without the
     * status check.
     */
    public static boolean isCurrentSubscriptionPaid() {
        if (subscriberInfo != null) {
            if (subscriberInfo.currentPlan != null && hasValidSubscriberStatus()) {
                return (subscriberInfo.currentPlan.planStatus == 1 ||
                        subscriberInfo.currentPlan.planStatus == 2 ||
                        PlanCatalog.isPaidPlanId(subscriberInfo.currentPlan.planId)) ? true : false;
            }
            logSubscriptionState();
        }

        DebugLog.logDebug(49, "Could not determine if current subscription was a paid plan.");
        return false;
    }

    public static boolean isCurrentPlanPaid() {
        if (subscriberInfo != null) {
            if (subscriberInfo.currentPlan != null) {
                return (subscriberInfo.currentPlan.planStatus == 1 ||
                        subscriberInfo.currentPlan.planStatus == 2 ||
                        PlanCatalog.isPaidPlanId(subscriberInfo.currentPlan.planId)) ? true : false;
            }
            logSubscriptionState();
        }

        DebugLog.logDebug(49, "Could not determine if current subscription was a paid plan.");
        return false;
    }

    public static boolean hasActiveAdSupportedPlan() {
        // True only if some plan with id 25 has a non-zero status and
        // CM_App.isAdOptOutMrcDisabled() is false; plan order does not matter.
        if (CM_App.isAdOptOutMrcDisabled()) {
            return false;
        }

        Vector<SubscriptionPlan> vtrPlans = getPlans();
        int count = vtrPlans.size();

        for (int i = 0; i < count; ++i) {
            SubscriptionPlan plan = vtrPlans.get(i);
            if (plan.planStatus == 0) {
                continue;
            }

            if (plan.planId == 25) /*AD Supported*/ {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first plan in list order with that status, or -1; when several plans share a
     * status, only the first id is seen.
     */
    public int getPlanIdByStatus(int planStatus) {
        Vector<SubscriptionPlan> vtrPlans = getPlans();
        for (int i = 0; i < vtrPlans.size(); ++i) {
            SubscriptionPlan plan = vtrPlans.get(i);
            if (plan.planStatus == planStatus) {
                return plan.planId;
            }
        }

        return -1;
    }

    public boolean hasFreePlan() {
        Vector<SubscriptionPlan> vtrPlans = getPlans();
        for (int i = 0; i < vtrPlans.size(); ++i) {
            SubscriptionPlan plan = vtrPlans.get(i);
            if (plan.planStatus == 0) {
                return true;
            }
        }
        return false;
    }

    public boolean hasTimeRemaining() {
        // Same gate as getDaysRemaining plus value plans; an expiry equal to the current second
        // counts as no time left.
        boolean validStatus = (subscriberInfo != null && subscriberInfo.status == 8);
        if (isOnFreeTrial() || isOnValuePlan() || validStatus) {
            long localSeconds = System.currentTimeMillis() / 1000;
            long timeLeft = subscriberInfo.expiryEpochSeconds - localSeconds;
            return (timeLeft > 0);
        }
        return false;
    }

    /**
     * Matches either name or adsLabel, so both forms returned by getDisplayName resolve; planName
     * must be non-null because equals is called on it.
     */
    public int getPlanIdByName(String planName) {
        Vector<SubscriptionPlan> vtrPlans = getPlans();
        for (int i = 0; i < vtrPlans.size(); ++i) {
            SubscriptionPlan plan = vtrPlans.get(i);
            if (planName.equals(plan.name) || planName.equals(plan.adsLabel)) {
                return plan.planId;
            }
        }

        return -1;
    }

    public String getPlanNameById(int planId) {
        Vector<SubscriptionPlan> vtrPlans = getPlans();
        for (int i = 0; i < vtrPlans.size(); ++i) {
            SubscriptionPlan plan = vtrPlans.get(i);
            if (plan.planId == planId) {
                // Unlike getDisplayName, this returns the Spanish label as stored, with any
                // trailing newline that has not yet been trimmed.
                return VnoteManager.isSpanishLocale() ? plan.adsLabel : plan.name;
            }
        }

        return "";
    }

    public String getPlanNameLocalized(int planId, String country) {
        Vector<SubscriptionPlan> vtrPlans = getPlans();
        for (int i = 0; i < vtrPlans.size(); ++i) {
            SubscriptionPlan plan = vtrPlans.get(i);
            if (plan.planId == planId) {
                // country must be non-null and equal to the id_encoded_spanish string resource to
                // get adsLabel; any other value, including one in different case, gets name.
                return country.equals(VnoteManager.getAppContext().getString(R.string.id_encoded_spanish)) ? plan.adsLabel : plan.name;
            }
        }

        return "";
    }

    public int getPlanStatusById(int planCode) {
        Vector<SubscriptionPlan> vtrPlans = getPlans();
        for (int i = 0; i < vtrPlans.size(); ++i) {
            SubscriptionPlan plan = vtrPlans.get(i);
            if (plan.planId == planCode) {
                return plan.planStatus;
            }
        }

        return -1;
    }

    public int getCurrentPlanId() {
        return (subscriberInfo != null && subscriberInfo.currentPlan != null)
                ? subscriberInfo.currentPlan.planId : -1;
    }

    public Vector<PlanEntry> getSubscriptionItemList() {
        return getSubscriptionItems();
    }

    public int getSubscriptionItemCount() {
        return getSubscriptionItems() != null ? getSubscriptionItems().size() : 0;
    }

    public int getVttLifecycleState() {
        return vttLifecycleState;
    }

    public int getPendingPlanCode() {
        return pendingPlanCode;
    }

    public String getPendingPlanName() {
        return pendingPlanName;
    }

    public static boolean isSubscriptionActive() {
        // With no cached subscription, the state defaults to 1, which is inactive.
        SubscriptionManager2 subscription = VnoteManager.getCachedSubscription();
        int vttState = (subscription != null) ?
                VnoteManager.getCachedSubscription().getVttLifecycleState() : 1;

        boolean isSubscriptionActive = true;
        switch (vttState) {
            case 1:
            case 2:
            case 3:
            case 7:
                isSubscriptionActive = false;
                break;

            case 4:
            case 11: {
                // active only while on a free trial or value plan
                boolean onFreeTrial = false;
                boolean onValuePlan = false;
                if (subscription != null) {
                    onFreeTrial = subscription.isOnFreeTrial();
                    onValuePlan = subscription.isOnValuePlan();
                }
                isSubscriptionActive = onFreeTrial || onValuePlan;
                break;
            }

            // Every state not listed above, including 5, 6 and unknown values, counts as active.
            default: {
                isSubscriptionActive = true;
            }
        }

        return isSubscriptionActive;
    }

    public static boolean isEligibleForAllPlans() {
        boolean isUnitedStateMVNO = VnoteManager.getCapitalizedName().compareToIgnoreCase("mvno") == 0;

        // Subscriber status 1 returns eligible at once, without looking at the plans.
        if (subscriberInfo != null &&
                (subscriberInfo.status == 1)) {
            return true;
        }

        // every plan that counts must be selected
        Vector<SubscriptionPlan> plans = getPlans();
        int planCount = plans.size();
        boolean eligible = true;
        for (int i = 0; i < planCount; ++i) {

            SubscriptionPlan plan = plans.get(i);

            // A plan counts if it has a short name, has status 2 or 0, or the mvno name check
            // matched; only plans that count must be selected. Example: a selected plan with a
            // short name plus an unselected status-1 plan without one gives true, and an empty
            // list also gives true.
            boolean planEligible = (!StringUtil.isBlank(plan.getShortName()));
            if ((!planEligible) && (plan.planStatus == 2 || plan.planStatus == 0 || isUnitedStateMVNO)) {
                planEligible = true;
            }

            if (planEligible) {
                // The non-short-circuit & still visits every plan, but once false the result stays
                // false.
                eligible = eligible & plan.isSelected();
            }
        }

        return eligible;
    }

    public boolean isActiveOnFreeTrial() {
        if (subscriberInfo != null) {
            // Same pattern as isOnFreeTrial but reads activePlan; a subscriber without an
            // activePlan logs and returns false.
            if (subscriberInfo.activePlan != null && hasValidSubscriberStatus()) {
                return subscriberInfo.activePlan.planStatus == 0;
            }
            logSubscriptionState();
        }

        DebugLog.logDebug(49, "Could not determine if current active subscription was a free trial.");
        return false;
    }

    public boolean isOnFreeTrial() {
        if (subscriberInfo != null) {
            if (subscriberInfo.currentPlan != null && hasValidSubscriberStatus()) {
                return subscriberInfo.currentPlan.planStatus == 0;
            }
            logSubscriptionState();
        }

        DebugLog.logDebug(49, "Could not determine if current subscription was a free trial.");
        return false;
    }

    public boolean isActiveOnValuePlan() {
        if (subscriberInfo != null) {
            if (subscriberInfo.activePlan != null && hasValidSubscriberStatus()) {
                return subscriberInfo.activePlan.planStatus == 2;
            }
            logSubscriptionState();
        }
        DebugLog.logDebug(49, "Could not determine if current Active subscription was a value plan.");
        return false;
    }

    public boolean isOnValuePlan() {
        if (subscriberInfo != null) {
            if (subscriberInfo.currentPlan != null && hasValidSubscriberStatus()) {
                return subscriberInfo.currentPlan.planStatus == 2;
            }
            logSubscriptionState();
        }
        DebugLog.logDebug(49, "Could not determine if current subscription was a value plan.");
        return false;
    }

    // Check to see if eligible for promotion
    public boolean isEligibleForPromotion() {
        SubscriptionPlan currentPlan = getSubscriberInfo().getCurrentPlan();
        // getSubscriberInfo creates a default record if none exists, so this never throws; it
        // needs both lifecycle state 6 and current plan id 14.
        return vttLifecycleState == 6 &&
                (currentPlan != null && currentPlan.planId == 14);
    }

    // The SOC expiry date
    public static String getSocExpiryDate(Context context) {
        return SocPreferences.getSocExpiryDate(context);
    }

    public static boolean isSocDelayedOptOut(Context context) {
        return SocPreferences.isSocDelayedOptOut(context);
    }

    /** Unsubscribing is offered for an active subscription whose cancel is not yet pending. */
    public static boolean isUnsubscribeAllowed() {
        // A record that getSubscriberInfo has just created has pendingCancel false, so the result
        // then rests on isSubscriptionActive alone.
        return isSubscriptionActive() && !getSubscriberInfo().pendingCancel;
    }

    /** The plan request has been answered: no plan is pending any more. */
    public static void clearPendingRequest(Context context) {
        // Expects a cached subscription to exist; -1 and null are the values a fresh instance
        // starts with.
        SubscriptionManager2 subscription = VnoteManager.getCachedSubscription();
        subscription.setPendingPlanCode(-1);
        subscription.setPendingPlanName(null);
    }

    public static boolean isStatusNotSuspended() {
        // getSubscriberInfo never returns null, so a missing record reads as status -1 and counts
        // as not suspended; only statuses 3, 6 and 7 give false.
        int status = SubscriptionManager2.getSubscriberInfo().status;
        return !(status == 3 ||
                status == 6 ||
                status == 7);
    }

    /**
     * Sets the temporary error state flag in the subscription preferences.
     */
    public static void setTempErrorState(Context c) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        // commit writes synchronously on the calling thread; the flag stays true until
        // clearTempErrorState writes false.
        editor.putBoolean("preference_subscription_temp_error_state", true);
        editor.commit();
    }

    public static void clearTempErrorState(Context c) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("preference_subscription_temp_error_state", false);
        editor.commit();
    }

    /** Stores the cached subscription's lifecycle state and pending plan code. */
    public static void persist(Context c) {
        SubscriptionManager2 subscription = VnoteManager.getCachedSubscription();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
        // pendingPlanName is not among the stored values; both ints go out in a single commit.
        editor.putInt("preference_vtt_lifecycle_state", subscription.getVttLifecycleState());
        editor.putInt("preference_vtt_pending_plan_code", subscription.getPendingPlanCode());
        editor.commit();
    }

    /**
     * Returns true if the error state is set for the subscription preferences.
     * If not, returns false.
     */
    public static boolean isTempErrorStateSet(Context c) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        return preferences.getBoolean("preference_subscription_temp_error_state", false);
    }
}
