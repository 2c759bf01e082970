/*
 * Builds the app's subscription, transcription, storage and media dialogs by integer id, and
 * closes pending subscription waits when service events arrive. buildDialog, also reached through
 * createDialog with an empty Bundle, switches on the id and returns a configured dialog. Its
 * buttons change shared state in VnoteManager's cached SubscriptionManager2, then open the next
 * dialog through a DialogQueue when one is passed, or directly on the Activity otherwise.
 * prepareDialog refreshes a few of these dialogs before each reuse. One instance, created by
 * getInstance and registered as a service listener, owns a Handler whose delayed messages 1, 2 and
 * 3 act as timeouts for wait dialogs; onServiceEvent and cancelPendingMessages remove them. The
 * static flags planListPending and retrialPending carry choices from one dialog to the next.
 */
package com.lanrerex.app.vnotes;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrerex.app.widgets.SM_AppCompatCheckBox;
import com.lanrerex.app.widgets.SM_AppCompatEditText;
import com.lanrerex.integration.app.CM_App;
import com.albebex.vvm.R;

import analytics.VoicemailEventLogger;
import app.ui.choice.ChoiceItem;
import app.ui.choice.ChoiceListAdapter;
import app.config2.Switches;
import ui.dialog.AlertDialog2;
import ui.dialog.ProgressDialog;
import device.Clock;
import app.logging.DebugLog;
import app.mms.ResponseTypes;
import metrics.VvmAnalytics;
import mms.ServiceEventListener;
import mms.VoicemailService;
import app.recipients.DialogQueue;
import app.audio2.BrandTheme;
import app.permission.ToastBottomSheet;
import app.http.CalendarDate;
import app.http.ContactValidator;
import app.http.StringUtil;

import java.util.List;
import java.util.Vector;

/**
 * onServiceEvent is the only ServiceEventListener callback implemented here, and it is reached
 * only once getInstance has registered the single instance with VnoteManager.
 */
public class SubscriptionDialogs implements ServiceEventListener {
    /**
     * Holds the instance that getInstance creates lazily and reset clears. The field is static and
     * package-visible, so every caller shares the same handler and the same dialog fields.
     */
    static SubscriptionDialogs instance;
    /**
     * Read only by dialog 211's unsubscribe button. hideRetrialCheckbox sets it to false each time
     * dialog 211 is built, so the retrial call in that button runs only if other code sets this
     * public flag to true after the build.
     */
    public static boolean retrialPending;
    /**
     * Passed to getAvailablePlans by buildManagePlansChoices and cleared straight after that call.
     * The incentive dialogs (350/351/365) set it to true before showing 201 when no queue is
     * passed. Dialog 201's buttons clear it again.
     */
    private static boolean planListPending;
    /**
     * The last ProgressDialog built for id 216. dismissVerifyingDialog uses it only when
     * VnoteManager reports no current activity; otherwise the activity's managed dialog is removed
     * by id.
     */
    private ProgressDialog verifyingDialog = null;
    /**
     * The last ProgressDialog built for id 353. It is used only as the fallback in
     * dismissWaitDialog when there is no current activity.
     */
    private ProgressDialog waitDialog = null;
    /**
     * Written by dialog 210's positive button from the selected row's title, then used only for
     * its comparison and its log lines.
     */
    private String selectedPlanName = null;
    /**
     * Set when dialog 253 is built and read by that dialog's OK button and by prepareDialog(253).
     * The build must therefore run before prepare, or the email validator is never attached.
     */
    private SM_AppCompatEditText toEmailEdit = null;
    /**
     * The no-argument Handler binds to the Looper of the thread that first calls getInstance, and
     * that thread needs a Looper. Message 1 comes from sendDelayedMessage after 120000 ms, message
     * 2 from dialog 353's show listener after 120000 ms, and message 3 from building dialog 360
     * after 60000 ms.
     */
    private volatile Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Each message is a timeout that fired because no service event cancelled it first
            // through cancelPendingMessages or a back key.
            switch (message.what) {
                // The verifying wait (216) timed out. It is dismissed, and the timeout error
                // dialog 217 is shown only on the inbox, preferences or playback form. On any
                // other current activity the wait simply disappears without an error.
                case 1: {
                    SubscriptionDialogs.this.dismissVerifyingDialog();
                    Activity currentActivity = VnoteManager.getInstance().getCurrentActivity();
                    if (currentActivity != null) {
                        // The inbox queues 217 through its DialogQueue when it has one, and falls
                        // back to Activity.showDialog when getDialogQueue returns null.
                        if (currentActivity instanceof CM_VnoteInbox) {
                            DialogQueue dialogQueue = ((CM_VnoteInbox) currentActivity).getDialogQueue();
                            if (dialogQueue != null) {
                                dialogQueue.showDialog(217);
                                return;
                            }
                            currentActivity.showDialog(217);
                            return;
                        }
                        // This check names CM_VnotePreferencesForm, while case 2 below names
                        // CM_VnoteSettingsForm, so the two timeouts reach different sets of
                        // activities.
                        if ((currentActivity instanceof CM_VnotePreferencesForm) || (currentActivity instanceof CM_VnotePlaybackForm)) {
                            currentActivity.showDialog(217);
                        }
                    }
                    return;
                }
                // Wait dialog 353 timed out. Besides showing 217 on the inbox, settings or
                // playback form, it also replaces 360 with the content-info timeout dialog 361 on
                // any current activity.
                case 2: {
                    SubscriptionDialogs.this.dismissWaitDialog();
                    Activity currentActivity = VnoteManager.getInstance().getCurrentActivity();
                    if (currentActivity != null) {
                        if (currentActivity instanceof CM_VnoteInbox) {
                            DialogQueue dialogQueue = ((CM_VnoteInbox) currentActivity).getDialogQueue();
                            if (dialogQueue != null) {
                                dialogQueue.showDialog(217);
                            } else {
                                currentActivity.showDialog(217);
                            }
                        } else if ((currentActivity instanceof CM_VnoteSettingsForm) || (currentActivity instanceof CM_VnotePlaybackForm)) {
                            currentActivity.showDialog(217);
                        }
                        // Activity.removeDialog does nothing for an id the activity has not
                        // created, so this is harmless when 360 was never shown.
                        currentActivity.removeDialog(360);
                        currentActivity.showDialog(361);
                    }
                    return;
                }
                // The content-info request shown by dialog 360 got no answer within 60000 ms. The
                // request dialog is swapped for error dialog 361 on whichever activity is current,
                // with no activity-type check.
                case 3: {
                    Activity currentActivity = VnoteManager.getInstance().getCurrentActivity();
                    if (currentActivity != null) {
                        currentActivity.removeDialog(360);
                        currentActivity.showDialog(361);
                    }
                    return;
                }
                // Messages with other what values are ignored.
                default:
                    return;
            }
        }
    };

    /**
     * Same effect as setPlanListFlag(false). It is called after each plan list build, so a true
     * flag lasts for one build only.
     */
    public static void clearPlanListFlag() {
        planListPending = false;
    }

    public static void setPlanListFlag(boolean value) {
        planListPending = value;
    }

    /**
     * Dialogs 234 and 235 both use this single static consent text.
     */
    private String getDataConsentMessage(Activity activity) {
        return activity.getString(R.string.dialog_message_data_collection_consent_static);
    }

    /**
     * Starts provisioning for the pending or free-trial plan and shows the wait dialog 216 at
     * queue priority 10. In state 3 the plan comes from getPlanIdByStatus(0), provisioning
     * preference 3 is stored, and the trial offer 204 is removed. In any other state the pending
     * plan code is notified with preference 4. No timeout message is scheduled here. Callers are
     * startSubscribeFlow, the language dialog 256 and the creation of dialog 234.
     */
    private void activateSubscription(Activity activity, DialogQueue dialogQueue) {
        // Dialog 204's start button and dialog 230's button both set lifecycle state 3 before
        // reaching this method.
        if (VnoteManager.getCachedSubscription().getVttLifecycleState() == 3) {
            int planID = VnoteManager.getCachedSubscription().getPlanIdByStatus(0);
            if (dialogQueue != null) {
                dialogQueue.showDialogPriority(216, 10);
            } else {
                activity.showDialog(216);
            }
            VnoteManager.getInstance().setVttProvisionPendingToPreference(3);
            DebugLog.logInfo(6, "Displaying dialog DIALOG_TRY_VOICETOTEXT_TRIAL");
            if (dialogQueue != null) {
                dialogQueue.removeDialog(204);
            } else {
                activity.removeDialog(204);
            }
            // The notification is sent after 216 is shown in this branch, but before 216 in the
            // other branch.
            VnoteManager.notifyWithFlagTrue(planID);
        } else {
            VnoteManager.notifyWithFlagTrue(VnoteManager.getCachedSubscription().getPendingPlanCode());
            VnoteManager.getInstance().setVttProvisionPendingToPreference(4);
            if (dialogQueue != null) {
                dialogQueue.showDialogPriority(216, 10);
            } else {
                activity.showDialog(216);
            }
        }
        // Re-applies whatever consent is already stored, with dataConsentURC true.
        // applyDataConsent does nothing unless Switches.retryLimit is 2.
        applyDataConsent(VnoteManager.hasDataConsent(activity), true);
    }

    /**
     * Shows the end-of-month unsubscribed notice 205 once, only on CM_VnoteSettingsForm, and only
     * when SOC delayed opt-out is off and the end-of-month flag is set. The flag is cleared before
     * showing, so a second call does nothing. On any other activity the flag stays set, so a later
     * call from the settings form can still show it.
     */
    public void showDelayedUnsubscribedDialog2() {
        if (!SubscriptionManager2.isSocDelayedOptOut(VnoteManager.getAppContext()) && VnoteManager.getInstance().isShowUnsubEndOfMonth()) {
            Activity currentActivity = VnoteManager.getInstance().getCurrentActivity();
            if (currentActivity != null) {
                DebugLog.logInfo(6, "showDelayedUnsubscribedDialog() before shwoing dialog");
                if (currentActivity instanceof CM_VnoteSettingsForm) {
                    VnoteManager.getInstance().setShowUnsubEndOfMonth(false);
                    currentActivity.showDialog(205);
                    VnoteHelper.resetDialogState();
                }
            }
        }
    }

    /**
     * Inflates the retrial checkbox layout on its own, hides that checkbox (8 is View.GONE) and
     * resets retrialPending to false. Dialog 211 calls it during every build, so each new 211
     * dialog starts with the flag off.
     */
    public static void hideRetrialCheckbox(Activity activity, AlertDialog2.AlertDialogBuilder alertDialogBuilder) {
        SM_AppCompatCheckBox sM_AppCompatCheckBox = (SM_AppCompatCheckBox) View.inflate(activity, R.layout.dialog_retrial_enabledisablw_checkbox_view, null).findViewById(R.id.retrialoptioncheckbox);
        sM_AppCompatCheckBox.setVisibility(8);
        retrialPending = false;
    }

    /**
     * Builds the rows for dialogs 201 (trialOnly false) and 210 (trialOnly from isOnFreeTrial).
     * Each selected plan becomes a keyed ChoiceItem, with localized labels. When trialOnly is
     * true, a final unkeyed "unsubscribe free trial" row is appended.
     */
    public static ChoiceListAdapter buildManagePlansChoices(Activity activity, boolean trialOnly) {
        Vector<ChoiceItem> choiceList = new Vector<>();
        Vector<SubscriptionManager2.SubscriptionPlan> planList = VnoteManager.getCachedSubscription().getAvailablePlans(planListPending);
        // The flag is read once and reset immediately, so a true value set by an incentive dialog
        // affects only this list.
        clearPlanListFlag();
        int planSize = planList.size();
        // An empty plan list is logged as an error but still produces an adapter. With trialOnly
        // it holds just the unsubscribe row; without it, the adapter is empty.
        if (planSize < 1) {
            DebugLog.logError(6, "SMF: Number of plans = " + planSize);
        } else {
            DebugLog.logDebug(6, "SMF: Number of plans = " + planSize);
        }
        int lifecycle = VnoteManager.getCachedSubscription().getVttLifecycleState();
        for (int i = 0; i < planSize; i++) {
            SubscriptionManager2.SubscriptionPlan plan = planList.get(i);
            if (!plan.isSelected()) {
                DebugLog.logDebug(6, "SMF: Skipped the Plan with Plan Code = " + plan.planId + " Plan Name = " + plan.name + " from Eligible plans.");
            } else if (lifecycle != 10 || plan.planId != -1) {
                // Under a Spanish locale the row shows adsLabel and spanishDescription; otherwise
                // it shows name and description. Either way the plan id is the key that later code
                // reads back.
                choiceList.add(VnoteManager.isSpanishLocale() ? new ChoiceItem(plan.adsLabel, plan.spanishDescription, plan.planId) : new ChoiceItem(plan.name, plan.description, plan.planId));
            }
        }
        // Appended after the plan rows, so the unsubscribe entry is always the last row. The
        // two-argument ChoiceItem carries no plan key, so later handlers recognise it by its title
        // text.
        if (trialOnly) {
            String unsubscribeTitle = activity.getString(R.string.dialog_choice_title_unsubscribe_free_trial);
            String unsubscribeSummary = activity.getString(R.string.dialog_choice_summary_unsubscribe_free_trial);
            choiceList.add(new ChoiceItem(unsubscribeTitle, unsubscribeSummary));
        }
        return new ChoiceListAdapter(activity, choiceList);
    }

    /**
     * Builds the rows for dialog 319 from the static full plan list plus the subscriber's current
     * state. Selected plans come first. At most one extra row follows, and only when the current
     * plan has a name.
     */
    public static ChoiceListAdapter buildPlanChoiceList(Activity activity) {
        SubscriptionManager2.SubscriberInfo2 info = SubscriptionManager2.getSubscriberInfo();
        Vector<ChoiceItem> choiceList = new Vector<>();
        Vector<SubscriptionManager2.SubscriptionPlan> allPlans = SubscriptionManager2.getPlans();
        int planSize = allPlans.size();
        for (int i = 0; i < planSize; i++) {
            SubscriptionManager2.SubscriptionPlan plan = allPlans.get(i);
            if (!plan.isSelected()) {
                DebugLog.logDebug(6, "SMF: Skipped the Plan with Plan Code = " + plan.planId + " Plan Name = " + plan.name + " from Eligible plans.");
            } else {
                String title = VnoteManager.isSpanishLocale() ? plan.adsLabel : plan.name;
                String summary = VnoteManager.isSpanishLocale() ? plan.spanishDescription : plan.description;
                choiceList.add(new ChoiceItem(title, summary, plan.planId));
            }
        }
        // info is dereferenced without a null check, so getSubscriberInfo must return an object
        // here.
        if (info.currentPlan != null && !TextUtils.isEmpty(info.currentPlan.name)) {
            // The plan counts as expired only when now is strictly past expiryEpochSeconds. With
            // now 1500 and expiry 1500 it is still not expired.
            boolean planExpired = Clock.getCurrentTimeSeconds() - info.expiryEpochSeconds > 0;
            boolean onFreeTrial = info.currentPlan.planStatus == 0;
            boolean onPaidPlan = info.currentPlan.planStatus == 2;
            if (!planExpired) {
                // Not expired and on a free trial (planStatus 0): an unkeyed "unsubscribe free
                // trial" row is added.
                if (onFreeTrial) {
                    String unsubscribeTitle = activity.getString(R.string.dialog_choice_title_unsubscribe_free_trial);
                    String unsubscribeSummary = activity.getString(R.string.dialog_choice_summary_unsubscribe_free_trial);
                    choiceList.add(new ChoiceItem(unsubscribeTitle, unsubscribeSummary));
                } else if (onPaidPlan) {
                    // Not expired on a paid plan (planStatus 2): a row named after the current
                    // plan is added, with a countdown from now to expiry as its summary. For
                    // example, now 1000 and expiry 87400 passes a one-day span to
                    // formatElapsedTime.
                    String countdown = VnoteHelper.formatElapsedTime(activity, Clock.getCurrentTimeSeconds(), info.expiryEpochSeconds);
                    String planName = VnoteManager.isSpanishLocale() ? info.currentPlan.adsLabel : info.currentPlan.name;
                    String nextPlan = String.format(activity.getString(R.string.preference_value_plan_countdown), countdown, planName);
                    choiceList.add(new ChoiceItem(planName, nextPlan));
                }
            }
            // This adds the "unsubscribe voicemail to text" row when the plan has expired, or is
            // neither trial nor paid. It also needs at least one plan and info.status other than
            // 9. The conditions exclude the two rows above, so no list gets two extra rows.
            if ((planExpired || (!onFreeTrial && !onPaidPlan)) && planSize > 0 && info.status != 9) {
                String unsubscribeTitle2 = activity.getString(R.string.dialog_title_unsubscribe_voicemail_to_text);
                String currentPlan = VnoteManager.isSpanishLocale() ? info.currentPlan.adsLabel : info.currentPlan.name;
                String unsubscribeSummary2 = String.format(activity.getString(R.string.dialog_message_deactivating_monthly), currentPlan);
                choiceList.add(new ChoiceItem(unsubscribeTitle2, unsubscribeSummary2));
            }
        }
        return new ChoiceListAdapter(activity, choiceList);
    }

    /**
     * This lazy singleton is not synchronized. The first call creates the Handler on the calling
     * thread and registers the listener; later calls return the same object until reset.
     */
    public static SubscriptionDialogs getInstance() {
        if (instance == null) {
            instance = new SubscriptionDialogs();
            VnoteManager.addListener(instance);
        }
        return instance;
    }

    /**
     * Joins the paid plans into one HTML summary for dialog 316. The first plan is formatted with
     * dialog_message_detail_plan_option. Each later plan is formatted the same way, wrapped in
     * dialog_message_detail_plan_option_list, and concatenated. For plans A and B the result is
     * option(A) followed by list(option(B)). It returns null when there are no paid plans, and
     * case 316 then falls back to the SMS delivery dialog.
     */
    public static Spanned buildPaidPlansSummary(Activity activity) {
        Vector<SubscriptionManager2.SubscriptionPlan> paidPlans = VnoteManager.getCachedSubscription().getAvailablePlans(false);
        int planSize = paidPlans.size();
        DebugLog.logInfo(6, "number of paid plans " + planSize);
        String planSummary = null;
        for (int i = 0; i < planSize; i++) {
            String planOption;
            if (VnoteManager.isSpanishLocale()) {
                planOption = String.format(activity.getString(R.string.dialog_message_detail_plan_option), paidPlans.elementAt(i).adsLabel);
            } else {
                planOption = String.format(activity.getString(R.string.dialog_message_detail_plan_option), paidPlans.elementAt(i).name);
            }
            if (planSummary == null) {
                planSummary = planOption;
            } else {
                planSummary = planSummary.concat(String.format(activity.getString(R.string.dialog_message_detail_plan_option_list), planOption));
            }
        }
        if (planSummary != null) {
            return Html.fromHtml(planSummary);
        }
        return null;
    }

    /**
     * Chooses the body text for the premium subscribe dialogs (208, 317, 322), formatting
     * planPrice into the chosen string. A current plan name is looked up only when time remains
     * and info exists: status 1 uses currentPlan and status 8 uses activePlan. Each message pair
     * switches to a subscribe_to_pvvm variant while registration is incomplete.
     */
    private String buildPremiumMessage(Activity activity, String subPlanName, String planPrice) {
        String currentPlanName;
        boolean timeRemaining = VnoteManager.getCachedSubscription().hasTimeRemaining();
        SubscriptionManager2.SubscriberInfo2 info = SubscriptionManager2.getSubscriberInfo();
        SubscriptionManager2 status = VnoteManager.getCachedSubscription();
        if (timeRemaining && info != null) {
            int status2 = info.status;
            if (status2 == 1) {
                if (info.currentPlan != null) {
                    currentPlanName = info.currentPlan.getDisplayName();
                } else {
                    currentPlanName = "";
                }
            } else if (status2 == 8) {
                if (info.activePlan != null) {
                    currentPlanName = info.activePlan.getDisplayName();
                } else {
                    currentPlanName = "";
                }
            } else {
                currentPlanName = "";
            }
        } else {
            currentPlanName = "";
        }
        // Example: time remaining, status 1, current plan named "Plus" and on a free trial gives
        // the in-free-trial text. The same case off trial gives the not-in-free-trial text.
        if (!TextUtils.isEmpty(currentPlanName)) {
            if (status.isOnFreeTrial()) {
                return String.format(activity.getString(!VnoteManager.isRegistrationComplete() ? R.string.dialog_message_subscribe_to_pvvm_in_freetrial : R.string.dialog_message_premium_features_ifin_freetrial), planPrice);
            }
            return String.format(activity.getString(!VnoteManager.isRegistrationComplete() ? R.string.dialog_message_subscribe_to_pvvm : R.string.dialog_message_premium_features_ifnotin_freetrial), planPrice);
        }
        // Reached only when no current plan name was found. The pending plan code then decides the
        // text.
        int pendingPlanCode = status.getPendingPlanCode();
        // Pending plan 25, the adopt-out plan per isAdoptOutPlan, always gets the adopt-out text,
        // even before registration completes.
        if (isAdoptOutPlan(pendingPlanCode)) {
            return String.format(activity.getString(R.string.dialog_message_premium_features_adoptout), planPrice);
        }
        // Default text that is returned when none of the branches below match.
        String message = String.format(activity.getString(!VnoteManager.isRegistrationComplete() ? R.string.dialog_message_subscribe_to_pvvm : R.string.dialog_message_premium_features_ifnotin_freetrial), planPrice);
        if (VnoteManager.getCachedSubscription().isOnFreeTrial()) {
            // On a free trial only pending plan 14 switches to the in-free-trial wording; any
            // other pending code falls through to the default.
            if (pendingPlanCode == 14) {
                return String.format(activity.getString(!VnoteManager.isRegistrationComplete() ? R.string.dialog_message_subscribe_to_pvvm_in_freetrial : R.string.dialog_message_premium_features_ifin_freetrial), planPrice);
            }
        } else if (info.currentPlan != null && info.currentPlan.planId == 3) {
            if (pendingPlanCode == 22) {
                // This pair is reversed: the limited-offer text is used once registration is
                // complete, and subscribe_to_pvvm while it is not.
                return String.format(activity.getString(VnoteManager.isRegistrationComplete() ? R.string.dialog_message_premium_features_vsms_ltdoffer : R.string.dialog_message_subscribe_to_pvvm), planPrice);
            }
            // A positive pending code produces the same text as the default message.
            if (pendingPlanCode > 0) {
                return String.format(activity.getString(!VnoteManager.isRegistrationComplete() ? R.string.dialog_message_subscribe_to_pvvm : R.string.dialog_message_premium_features_ifnotin_freetrial), planPrice);
            }
        } else if (pendingPlanCode > 0) {
            return String.format(activity.getString(!VnoteManager.isRegistrationComplete() ? R.string.dialog_message_subscribe_to_pvvm : R.string.dialog_message_premium_features_ifnotin_freetrial), planPrice);
        }
        return message;
    }

    /**
     * Only code 25 counts as the adopt-out plan. The subscribe buttons route it to
     * startAdOptOutSubscribe instead of startSubscribeFlow.
     */
    public boolean isAdoptOutPlan(int planCode) {
        return planCode == 25;
    }

    /**
     * Builds the premium upgrade dialog 208. With more than one paid plan the pending code is
     * used; otherwise the code starts at 0. If it is still 0 or less and exactly one trial plan
     * exists, that plan's id is used. Returns null when no plan was found or its price is empty.
     * Example: 3 paid plans, pending 0 and 2 trial plans gives 0, so null is returned.
     */
    private AlertDialog2 buildPremiumUpgradeDialog(final Activity activity, final DialogQueue dialogQueue) {
        final SubscriptionManager2 status = VnoteManager.getCachedSubscription();
        int planCount = status.getPlanCount(false);
        int trialPlansCount = status.getPlanCount(true);
        int planCode;
        if (planCount > 1) {
            planCode = status.getPendingPlanCode();
        } else {
            planCode = 0;
        }
        // Example: one paid plan and one trial plan with id 7 gives planCode 7, even if a
        // different pending code is stored.
        if (planCode <= 0 && trialPlansCount == 1) {
            planCode = VnoteManager.getCachedSubscription().getAvailablePlans(true).get(0).planId;
            VnoteManager.getCachedSubscription().getAvailablePlans(true).get(0).getShortName();
        }
        final int planID = planCode;
        if (planID == 0) {
            return null;
        }
        final String planName = VnoteManager.getCachedSubscription().getPlanNameById(planID);
        String planPrice = VnoteManager.getInstance().getPlanPrice(planID);
        // A plan without a known price yields no dialog.
        if (TextUtils.isEmpty(planPrice)) {
            return null;
        }
        String title = String.format(activity.getString(R.string.dialog_title_premium_features), planName);
        // The adopt-out plan swaps the formatted premium title for a fixed adopt-out title; the
        // message is still built by buildPremiumMessage.
        if (isAdoptOutPlan(planID)) {
            DebugLog.logInfo(6, "AdOptOut: Showing " + planName + " flow");
            title = activity.getString(R.string.dialog_title_adoptout_features);
        } else {
            DebugLog.logInfo(6, "Subscribing  value plans or MRC " + planName);
        }
        String subscribeLabel = activity.getString(R.string.dialog_title_subscribe);
        String cancelLabel = activity.getString(R.string.dialog_button_cancel);
        String message = buildPremiumMessage(activity, planName, planPrice);
        // The message goes through Html.fromHtml, so the string resources may carry markup. The
        // button labels are upper-cased here rather than in the resources.
        return new AlertDialog2.AlertDialogBuilder(activity).setTitle(title).setMessage(Html.fromHtml(message)).setPositiveButton(subscribeLabel.toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Plan 22 is remapped unless the lifecycle is 6 or 7. It becomes the only trial
                // plan's id, or 0 when the trial plan count is not exactly 1. Example: planID 22,
                // lifecycle 2 and a single trial plan id 9 stores pending code 9. The chosen code
                // is then stored and lifecycle 4 is set before either subscribe path starts.
                int subCode = planID;
                if (subCode == 22) {
                    int lifecycle = VnoteManager.getCachedSubscription().getVttLifecycleState();
                    if (lifecycle != 6 && lifecycle != 7) {
                        if (VnoteManager.getCachedSubscription().getPlanCount(true) == 1) {
                            subCode = VnoteManager.getCachedSubscription().getAvailablePlans(true).get(0).planId;
                        } else {
                            subCode = 0;
                        }
                    }
                }
                status.setPendingPlanCode(subCode);
                status.setVttLifecycleState(4);
                // subCode differs from planID only after the plan-22 remap, so reaching 25 here
                // means planID itself is 25. That is the value passed on.
                if (subCode == 25) {
                    SubscriptionDialogs.this.startAdOptOutSubscribe(activity, planID, planName);
                    return;
                }
                // startSubscribeFlow either opens language dialog 256 or activates directly, so
                // the analytics events below are logged after the flow has started.
                SubscriptionDialogs.this.startSubscribeFlow(activity, dialogQueue);
                VvmAnalytics.logEvent("VVM_UPGRADE_TO_PREMIUM_CONFIRMED");
                VvmAnalytics.logEvent("VVM_SUBSCRIBE");
                VvmAnalytics.debugOverride = true;
            }
        }).setNegativeButton(cancelLabel.toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dialog.cancel() also runs the OnCancelListener set below, so its removeDialog
                // and logSubscribeCancel calls run as well.
                dialog.cancel();
                activity.removeDialog(208);
                VvmAnalytics.logSubscribeCancel();
                // Only pending codes 25 and 14 are cleared on cancel; any other pending plan code
                // stays set for later dialogs.
                if (VnoteManager.getCachedSubscription().getPendingPlanCode() == 25 || VnoteManager.getCachedSubscription().getPendingPlanCode() == 14) {
                    VnoteManager.getCachedSubscription().setPendingPlanCode(0);
                }
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Back-key or outside-touch cancel removes the dialog but, unlike the negative
                // button, leaves every pending plan code in place.
                activity.removeDialog(208);
                VvmAnalytics.logSubscribeCancel();
            }
        }).create();
    }

    /**
     * Unregisters and drops the singleton, so the next getInstance builds a fresh instance,
     * listener registration and Handler.
     */
    public static void reset() {
        if (instance != null) {
            VnoteManager.removeListener(instance);
            instance = null;
        }
    }

    /**
     * Removing by id through the current activity is preferred so the managed dialog is discarded.
     * The stored ProgressDialog is dismissed only when there is no current activity.
     */
    private void dismissVerifyingDialog() {
        Activity currentActivity = VnoteManager.getInstance().getCurrentActivity();
        if (currentActivity != null) {
            currentActivity.removeDialog(216);
            return;
        }
        ProgressDialog progressDialog = this.verifyingDialog;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Same pattern as dismissVerifyingDialog, applied to the wait dialog 353.
     */
    private void dismissWaitDialog() {
        Activity currentActivity = VnoteManager.getInstance().getCurrentActivity();
        if (currentActivity != null) {
            currentActivity.removeDialog(353);
            return;
        }
        ProgressDialog progressDialog = this.waitDialog;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * The volatile handler is read once into a local before the null check. Only the what code is
     * set, and the message carries no data.
     */
    private void sendDelayedMessage(int what, long delay) {
        Handler handler2 = this.handler;
        if (handler2 != null) {
            Message msg = handler2.obtainMessage();
            msg.what = what;
            this.handler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Does nothing but log when activity is null. When the cached subscription reports
     * subscription items, language dialog 256 opens first, and its buttons later call
     * activateSubscription. Otherwise activation happens at once.
     */
    private void startSubscribeFlow(Activity activity, DialogQueue dialogQueue) {
        if (activity == null) {
            DebugLog.logInfo(6, "localActivity is null!!!");
            return;
        }
        VnoteManager.hasDataConsent(activity);
        if (VnoteManager.getCachedSubscription().getSubscriptionItemCount() > 0) {
            if (dialogQueue != null) {
                dialogQueue.showDialogPriority(256, 10);
                return;
            }
            activity.showDialog(256);
            return;
        }
        activateSubscription(activity, dialogQueue);
    }

    /**
     * Builds the unsubscribe and trial-ended confirmations; buildDialog calls it for ids 212, 213
     * and 214. Ids 212 to 215 map to fixed strings. Any other id uses the current plan's display
     * name, and null is returned when there is no current plan. OK and cancel both remove the
     * dialog through the queue or the activity.
     */
    private AlertDialog2 buildUnsubscribeConfirmDialog(final Activity activity, final int dialogId, final DialogQueue dialogQueue) {
        String title;
        String message;
        switch (dialogId) {
            case 212:
                title = activity.getString(R.string.dialog_title_unsubcribed_confirm);
                message = activity.getString(R.string.dialog_message_unsubscribing_monthly);
                break;
            case 213:
                title = activity.getString(R.string.dialog_title_unsubcribed_confirm);
                message = activity.getString(R.string.dialog_message_unsubscribing_monthly_with_free_trial);
                break;
            case 214:
                title = activity.getString(R.string.dialog_title_unsubcribed_confirm);
                message = activity.getString(R.string.dialog_message_unsubcribed_free_trial_confirm);
                break;
            case 215:
                title = activity.getString(R.string.dialog_title_free_trial_ended_confirm);
                message = activity.getString(R.string.dialog_message_free_trial_ended_confirm);
                break;
            default:
                if (SubscriptionManager2.getSubscriberInfo().currentPlan == null) {
                    return null;
                }
                String planName = SubscriptionManager2.getSubscriberInfo().currentPlan.getDisplayName();
                title = String.format(activity.getString(R.string.dialog_title_plan_ended_confirm), planName);
                message = String.format(activity.getString(R.string.dialog_message_plan_ended_confirm), planName);
                break;
        }
        return new AlertDialog2.AlertDialogBuilder(activity).setTitle(title).setMessage(message).setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dialog 212 leaves the show-confirm-unsubscribe setting untouched; every other id
                // resets it to 0 on OK or cancel.
                if (dialogId != 212) {
                    VnoteManager.setShowVttConfirmUnsub(0);
                }
                if (dialogQueue != null) {
                    dialogQueue.removeDialog(dialogId);
                    return;
                }
                activity.removeDialog(dialogId);
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (dialogId != 212) {
                    VnoteManager.setShowVttConfirmUnsub(0);
                }
                if (dialogQueue != null) {
                    dialogQueue.removeDialog(dialogId);
                    return;
                }
                activity.removeDialog(dialogId);
            }
        }).create();
    }

    /**
     * Builds the indeterminate wait dialogs. For 216 the message depends on the current lifecycle
     * state, and prepareDialog refreshes it on every show. For 353 the message is the fixed
     * verifying text. Any other id gets an empty title and message.
     */
    private ProgressDialog buildWaitDialog(Activity activity, int dialogId) {
        String title;
        String message;
        switch (dialogId) {
            case 216:
                int vttlifecycle = VnoteManager.getCachedSubscription().getVttLifecycleState();
                title = activity.getString(R.string.dialog_title_please_wait);
                message = VnoteHelper.getDialogMessage(activity, vttlifecycle);
                break;
            case 353:
                title = activity.getString(R.string.dialog_title_please_wait);
                message = activity.getString(R.string.dialog_message_vtt_verifying_animation);
                break;
            default:
                title = "";
                message = "";
                break;
        }
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setTitle(title);
        progress.setIndeterminate(true);
        progress.setMessage(message);
        return progress;
    }

    /**
     * Builds the off-network SMS delivery prompt for 363, also the fallback for 316. It cannot be
     * cancelled by back or outside touch. Without extras it has no title, no buttons and no
     * message text. The sms-pending flag is cleared as soon as the dialog is built, not when it
     * closes.
     */
    private AlertDialog2 buildSmsDeliveryDialog(final Activity activity, final DialogQueue dialogQueue, Bundle extras) {
        final String always_allow_summary = activity.getString(R.string.id_sms_delivery_always_allow);
        View view = activity.getLayoutInflater().inflate(R.layout.sms_delivery_dialog, (ViewGroup) null);
        TextView message = (TextView) view.findViewById(R.id.sms_delivery_message);
        AlertDialog2.AlertDialogBuilder builder = new AlertDialog2.AlertDialogBuilder(activity);
        builder.setCancelable(false);
        builder.setView(view);
        if (extras != null) {
            // The response list is parsed from the JSON string under "extra_postconf_response" and
            // is used both to list recipients and by both buttons.
            final ResponseTypes.ResponseListWrapper response = ResponseTypes.ResponseListWrapper.fromJson(extras.getString("extra_postconf_response"));
            final boolean hasDelivered = extras.getBoolean("extra_sms_hasdelivered");
            final String videoUrl = extras.getString("extra_sms_video_url");
            final String audioUrl = extras.getString("extra_sms_vsms_audio_url");
            StringBuilder sb = new StringBuilder();
            // An audio URL takes precedence over a video URL for the title and intro. With
            // neither, the dialog shows only the recipient list.
            if (!TextUtils.isEmpty(audioUrl)) {
                builder.setTitle(activity.getString(R.string.vsms_settings_preference_messages_sms_delivery_dialog_title));
                sb.append(activity.getString(R.string.dialog_message_voicesms_off_network_sms_delivery));
            } else if (!TextUtils.isEmpty(videoUrl)) {
                builder.setTitle(activity.getString(R.string.avatar_settings_preference_messages_sms_delivery_dialog_title));
                sb.append(activity.getString(R.string.dialog_message_off_network_sms_delivery));
            }
            // Each collected value becomes one line holding the recipient's address, after a blank
            // line that separates the list from the intro text.
            List<String> entries = response.collectValues(false, true, true);
            sb.append("\n\n");
            for (String number : entries) {
                sb.append(VnoteHelper.buildRecipient(number).getAddress());
                sb.append("\n");
            }
            message.setText(sb.toString());
            builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    boolean videoFile;
                    // The same precedence as the title: audio updates the outbox entry as
                    // non-video, video as video, and with neither URL nothing is updated.
                    if (!TextUtils.isEmpty(audioUrl)) {
                        VoicemailService.getInstance().updateOutboxEntry(response, audioUrl, false);
                        videoFile = false;
                    } else if (!TextUtils.isEmpty(videoUrl)) {
                        videoFile = true;
                        VoicemailService.getInstance().updateOutboxEntry(response, videoUrl, true);
                    } else {
                        videoFile = false;
                    }
                    // The always-allow follow-up appears only when isOptionEnabled is true for
                    // this media type. Video and voice SMS store their choice under different
                    // preference keys.
                    if (VnoteManager.isOptionEnabled(videoFile)) {
                        if (videoFile) {
                            AlertDialog2.AlertDialogBuilder builder = new AlertDialog2.AlertDialogBuilder(activity);
                            builder.setCancelable(false);
                            builder.setView(activity.getLayoutInflater().inflate(R.layout.sms_always_allow_confirmation_dialog, (ViewGroup) null));
                            builder.setTitle(activity.getString(R.string.avatar_settings_preference_messages_sms_delivery_always_allow_title));
                            builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // commit() writes synchronously on the UI thread. The stored
                                    // value is the always-allow summary text, not a boolean.
                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext()).edit();
                                    editor.putString("preference_sms_delivery", always_allow_summary);
                                    editor.commit();
                                }
                            });
                            builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            builder.show();
                        } else {
                            AlertDialog2.AlertDialogBuilder builder2 = new AlertDialog2.AlertDialogBuilder(activity);
                            builder2.setTitle(R.string.avatar_settings_preference_messages_sms_delivery_always_allow_title);
                            builder2.setMessage(R.string.voicesms_settings_preference_sms_always_allow_confirmation);
                            builder2.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext()).edit();
                                    editor.putString("preference_voicesms_sms_delivery", activity.getString(R.string.voicesms_settings_preference_messages_sms_delivery_summary_always_allow));
                                    editor.commit();
                                }
                            });
                            builder2.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            builder2.show();
                        }
                        // builder.show() returns at once, so this flag is set before the user
                        // answers the follow-up, and it is set whichever button is pressed there.
                        VnoteManager.setBooleanFlag(false, videoFile);
                    }
                    // Id 363 is removed even when the dialog was built for 316 as a fallback.
                    activity.removeDialog(363);
                }
            });
            builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling removes the recipients joined from the response and refreshes the
                    // sent list when the host is CM_VnoteSent.
                    VnoteHelper.removeRecipient(VnoteManager.getAppContext(), response.joinValues(true), hasDelivered);
                    if (activity instanceof CM_VnoteSent) {
                        ((CM_VnoteSent) activity).refreshList();
                    }
                    activity.removeDialog(363);
                }
            });
        }
        AlertDialog2 dialog = builder.create();
        VnoteManager.getInstance().setSmsDialogPending(false);
        return dialog;
    }

    private AlertDialog2 buildMrcSubscribedDialog(final Activity activity, final DialogQueue dialogQueue) {
        // When the activity has a view with id root, the two-argument inflate attaches the layout
        // to it and returns that parent, so findViewById searches the parent. Without such a view
        // the layout is returned unattached.
        View layout = ((LayoutInflater) activity.getSystemService("layout_inflater")).inflate(R.layout.custom_checkbox_dialog, (ViewGroup) activity.findViewById(R.id.root));
        final SM_AppCompatCheckBox checkBox = (SM_AppCompatCheckBox) layout.findViewById(R.id.checkbox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });
        // Builds the post-subscription dialog 313 with an ads checkbox.
        return new AlertDialog2.AlertDialogBuilder(activity).setTitle(R.string.dialig_title_mrc_subscribed).setView(layout).setPositiveButton(activity.getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A checked box turns ads off. For example, pressing OK with the box unchecked
                // keeps displayAds true.
                boolean displayAds = !checkBox.isChecked();
                VnoteManager.getInstance();
                VnoteManager.setDisplayAds(VnoteManager.getAppContext(), displayAds);
                if (dialogQueue != null) {
                    dialogQueue.removeDialog(313);
                    return;
                }
                activity.removeDialog(313);
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling turns ads off regardless of the checkbox state.
                VnoteManager.getInstance();
                VnoteManager.setDisplayAds(VnoteManager.getAppContext(), false);
                if (dialogQueue != null) {
                    dialogQueue.removeDialog(313);
                    return;
                }
                activity.removeDialog(313);
            }
        }).create();
    }

    /**
     * Returns 1 when the plan name for langCode matches the encoded Spanish id, ignoring case, and
     * 0 otherwise. Dialog 256 uses the result as the preselected row of its language array, so the
     * array order must match.
     */
    public static int planLanguageIndex(Activity activity, String langCode) {
        return VnoteManager.getPlanName(langCode).equalsIgnoreCase(activity.getString(R.string.id_encoded_spanish)) ? 1 : 0;
    }

    /**
     * Passes an empty Bundle, not null, so the extras-dependent cases (218, 356, 357 and 363) take
     * their extras branch and read default or null values.
     */
    public Dialog createDialog(Activity activity, int dialogId, DialogQueue dialogQueue) {
        return buildDialog(activity, dialogId, dialogQueue, new Bundle());
    }

    /**
     * Returns a new dialog for dialogId, or null for unknown ids and for cases whose data is
     * missing. Most buttons use dialogQueue when it is non-null and the activity otherwise, but
     * several call the activity directly even when a queue exists. Dialogs are managed by id, so
     * showing an id again reuses the built dialog until it is removed.
     */
    public Dialog buildDialog(final Activity activity, final int dialogId, final DialogQueue dialogQueue, Bundle extras) {
        switch (dialogId) {
            // Plan list 201. The first row is checked, and choosing a row relabels the positive
            // button. The positive button resolves the row title to a plan id: -1 stays on the
            // current plan, while any other id becomes the pending code and opens 317.
            case 201: {
                ChoiceListAdapter choiceAdapter = buildManagePlansChoices(activity, false);
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(activity.getString(R.string.preference_dialog_title_manage_subscriptions)).setSingleChoiceItems(choiceAdapter, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog2 dialog2 = (AlertDialog2) dialog;
                        // Button -1 is DialogInterface.BUTTON_POSITIVE. Both checks guard calls
                        // made before the dialog's views exist.
                        if (dialog2.getListView() != null && dialog2.getButton(-1) != null) {
                            int selectedPosition = dialog2.getListView().getCheckedItemPosition();
                            String plan_title = ((ChoiceItem) dialog2.getListView().getItemAtPosition(selectedPosition)).getTitle();
                            // Only the unsubscribe-free-trial title relabels the button to
                            // "unsubscribe"; every other row shows "subscribe".
                            boolean hideSubScribe_option = !TextUtils.isEmpty(plan_title) && plan_title.equals(activity.getString(R.string.dialog_choice_title_unsubscribe_free_trial));
                            dialog2.getButton(-1).setText(activity.getString(hideSubScribe_option ? R.string.dialog_button_unsubscribe : R.string.dialog_title_subscribe));
                        }
                    }
                }).setPositiveButton(activity.getString(R.string.dialog_title_subscribe), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog2 dialog2 = (AlertDialog2) dialog;
                        SubscriptionManager2 instance = VnoteManager.getCachedSubscription();
                        if (dialog2.getListView() != null) {
                            int selectedPosition = dialog2.getListView().getCheckedItemPosition();
                            // Guards a checked position past the adapter's end. For example, count
                            // 2 with position 2 logs, shows the subscribing error and leaves the
                            // dialog open.
                            if (dialog2.getListView().getAdapter() != null && dialog2.getListView().getAdapter().getCount() <= selectedPosition) {
                                DebugLog.logError(6, "No plan item found at position " + selectedPosition + ". List size " + dialog2.getListView().getAdapter().getCount());
                                ToastBottomSheet.getInstance().showMessage(activity, activity.getResources().getString(R.string.dialog_message_subscribing_error));
                                return;
                            }
                            String planName = ((ChoiceItem) dialog2.getListView().getItemAtPosition(selectedPosition)).getTitle();
                            // The plan is looked up by its displayed title, so plans whose
                            // localized titles collide resolve to whichever id getPlanIdByName
                            // returns.
                            int planID = instance.getPlanIdByName(planName);
                            if (planID == -1) {
                                DebugLog.logInfo(6, "No action is necessary as user chooses to continuing in " + planName);
                                VnoteManager.setAdOptOutStatus(false);
                                if (dialogQueue != null) {
                                    dialogQueue.removeDialog(201);
                                } else {
                                    activity.removeDialog(201);
                                }
                                // Toast duration 1 is Toast.LENGTH_LONG.
                                Toast.makeText(activity, activity.getResources().getString(R.string.adoptoutmrc_subscribed_to_localplan), 1).show();
                            } else {
                                // Dialog 317 reads this pending code to build its title, price and
                                // message.
                                instance.setPendingPlanCode(planID);
                                if (dialogQueue != null) {
                                    dialogQueue.showDialogPriority(317, 10);
                                    dialogQueue.removeDialog(201);
                                } else {
                                    activity.showDialog(317);
                                    activity.removeDialog(201);
                                }
                                DebugLog.logInfo(6, "Subscribing to " + planName);
                            }
                            // Reached on both outcomes, so any positive click on a valid row
                            // clears the plan-list flag.
                            SubscriptionDialogs.planListPending = false;
                        }
                    }
                }).setNegativeButton(activity.getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.removeDialog(201);
                        VvmAnalytics.logSubscribeCancel();
                        VnoteManager.setAdOptOutStatus(false);
                        SubscriptionDialogs.planListPending = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        activity.removeDialog(201);
                        VvmAnalytics.logSubscribeCancel();
                        SubscriptionDialogs.planListPending = false;
                    }
                }).create();
            }
            case 202:
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(activity.getString(R.string.dialog_title_subscribing_voicetotext)).setMessage(R.string.dialog_message_subscribing_monthly).setPositiveButton(R.string.dialog_button_ok, null).create();
            case 203:
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(activity.getString(R.string.dialog_title_subscribing_voicetotext)).setMessage(R.string.dialog_message_subscribing_for_day).setPositiveButton(R.string.dialog_button_ok, null).create();
            // Trial offer 204, naming the plan with status 0 and a billing date one month from
            // now. Starting the trial sets lifecycle 3 and makes that plan pending, so
            // startSubscribeFlow ends in activateSubscription's state-3 branch.
            case 204: {
                int planID = VnoteManager.getCachedSubscription().getPlanIdByStatus(0);
                String planName = VnoteManager.getCachedSubscription().getPlanNameById(planID);
                String nextBillingDate = CalendarDate.nextMonthDate(System.currentTimeMillis());
                String message = String.format(activity.getString(R.string.dialog_message_try_voicetotext_trial), planName, nextBillingDate);
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(activity.getString(R.string.dialog_title_try_voicetotext)).setMessage(message).setPositiveButton(R.string.dialog_button_start_trail, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SubscriptionManager2 status = VnoteManager.getCachedSubscription();
                        int freeTrialPlanID = status.getPlanIdByStatus(0);
                        status.setVttLifecycleState(3);
                        status.setPendingPlanCode(freeTrialPlanID);
                        activity.removeDialog(204);
                        SubscriptionDialogs.this.startSubscribeFlow(activity, dialogQueue);
                    }
                }).setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.removeDialog(204);
                    }
                }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Only the back key (4, KEYCODE_BACK) on release (1, ACTION_UP) is handled
                        // here. Consuming the release removes the dialog by id instead of letting
                        // it be cancelled.
                        if (keyCode != 4 || event.getAction() != 1) {
                            return false;
                        }
                        activity.removeDialog(204);
                        return true;
                    }
                }).create();
            }
            // A static notice naming the current plan, or an empty name when there is none. Its OK
            // button has no listener, so the dialog is just dismissed.
            case 205: {
                String planName = SubscriptionManager2.getSubscriberInfo().currentPlan != null ? SubscriptionManager2.getSubscriberInfo().currentPlan.getDisplayName() : "";
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(activity.getString(R.string.dialog_title_unsubcribed_confirm)).setMessage(String.format(activity.getString(R.string.dialog_message_unsubscribing_monthly_plan), planName)).setPositiveButton(R.string.dialog_button_ok, null).create();
            }
            // Unsubscribe confirmation 206. The variable onFreeTrial holds hasTimeRemaining. With
            // time remaining, the trial text is used when isOnFreeTrial is true, and days-left
            // text otherwise. With no time remaining the text depends on the current plan. If
            // there is no time and no current plan, the message stays empty apart from the folder
            // warning.
            case 206: {
                boolean onFreeTrial = VnoteManager.getCachedSubscription().hasTimeRemaining();
                String currPlanName = "";
                if (SubscriptionManager2.getSubscriberInfo().currentPlan != null) {
                    currPlanName = SubscriptionManager2.getSubscriberInfo().currentPlan.getDisplayName();
                }
                String message = "";
                if (onFreeTrial) {
                    boolean fromFreeTrial = VnoteManager.getCachedSubscription().isOnFreeTrial();
                    int remaining_days = VnoteManager.getCachedSubscription().getDaysRemaining();
                    if (fromFreeTrial) {
                        message = activity.getString(R.string.dialog_message_unsubscribe_trial);
                    } else {
                        String active_plan_name = "";
                        if (SubscriptionManager2.getSubscriberInfo().activePlan != null) {
                            active_plan_name = SubscriptionManager2.getSubscriberInfo().activePlan.getDisplayName();
                        }
                        if (active_plan_name.isEmpty()) {
                            // The literal "plan" fills in when the active plan has no display
                            // name.
                            active_plan_name = "plan";
                        }
                        // The singular string is passed a fixed 1, so 0 or 1 days remaining both
                        // read as one day. For example, 5 days uses the plural text with 5.
                        if (remaining_days <= 1) {
                            message = String.format(activity.getString(R.string.dialog_message_unsubscribe_trial_left_single), currPlanName, active_plan_name, 1);
                        } else {
                            message = String.format(activity.getString(R.string.dialog_message_unsubscribe_trial_left), currPlanName, active_plan_name, Integer.valueOf(remaining_days));
                        }
                    }
                } else if (SubscriptionManager2.getSubscriberInfo().currentPlan != null) {
                    // Plan 25 gets its own text; otherwise a blank short name picks the generic
                    // unsubscribe text and a non-blank one picks the SOC text.
                    if (SubscriptionManager2.getSubscriberInfo().currentPlan.planId == 25) {
                        message = String.format(activity.getString(R.string.dialog_message_unsubscribe_from_adfreeVVMBasic), currPlanName);
                    } else if (StringUtil.isBlank(SubscriptionManager2.getSubscriberInfo().currentPlan.getShortName())) {
                        message = String.format(activity.getString(R.string.dialog_message_unsubscribe), currPlanName);
                    } else {
                        message = String.format(activity.getString(R.string.dialog_message_unsubscribe_soc), currPlanName);
                    }
                }
                // The custom-folder warning is appended directly after whichever message was
                // chosen whenever FolderManager reports any folder.
                if (FolderManager.getInstance().getFolders().size() > 0) {
                    message = message + activity.getString(R.string.dialog_message_unsubscribe_will_delete_custom_folders);
                }
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(activity.getString(R.string.dialog_title_unsubscribe_voicemail_to_text)).setMessage(message).setPositiveButton(R.string.dialog_button_unsubscribe, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The pending plan code is cleared first so no subscribe intent survives
                        // the unsubscribe.
                        VnoteManager.getCachedSubscription().setPendingPlanCode(0);
                        SubscriptionManager2 status = VnoteManager.getCachedSubscription();
                        SubscriptionManager2.SubscriptionPlan currentPlan = SubscriptionManager2.getSubscriberInfo().currentPlan;
                        // With no current plan, -1 is sent as the plan id.
                        int planID = currentPlan != null ? currentPlan.planId : -1;
                        if (currentPlan != null) {
                            currentPlan.getShortName();
                            currentPlan.getDisplayName();
                        } else {
                            VnoteManager.getCachedSubscription().getPlanNameLocalized(planID, "");
                        }
                        // State 5 is set both in the cached subscription and in the provisioning
                        // preference before the request goes out.
                        status.setVttLifecycleState(5);
                        VnoteManager.getInstance().setVttProvisionPendingToPreference(5);
                        DebugLog.logInfo(6, "Displaying dialog DIALOG_UNSUBSCRIBE_CHOICE");
                        VvmAnalytics.logVvmUnsubscribe();
                        // Both branches send the unsubscribe notification, but only plans other
                        // than 14 show the wait dialog 216. Plan 14 gets no wait dialog.
                        if (planID != 14) {
                            VnoteManager.notifyWithFlagFalse(planID);
                            if (dialogQueue != null) {
                                dialogQueue.showDialogPriority(216, 10);
                            } else {
                                activity.showDialog(216);
                            }
                        } else {
                            VnoteManager.notifyWithFlagFalse(planID);
                        }
                        if (dialogQueue != null) {
                            dialogQueue.removeDialog(206);
                            return;
                        }
                        activity.removeDialog(206);
                    }
                }).setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel removes through the activity even when a queue was passed.
                        activity.removeDialog(206);
                    }
                }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode != 4 || event.getAction() != 1) {
                            return false;
                        }
                        activity.removeDialog(206);
                        return true;
                    }
                }).create();
            }
            // Informational dialog 207 naming the pending plan; OK or a back-key release removes
            // it.
            case 207: {
                int planID = VnoteManager.getCachedSubscription().getPendingPlanCode();
                String planName = VnoteManager.getCachedSubscription().getPlanNameById(planID);
                DebugLog.logInfo(6, "Subscribing  generic service " + planName);
                String message = String.format(activity.getString(R.string.dialog_message_subscribing_generic), planName);
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(activity.getString(R.string.dialog_title_subscribing_voicetotext)).setMessage(message).setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.removeDialog(207);
                    }
                }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode != 4 || event.getAction() != 1) {
                            return false;
                        }
                        activity.removeDialog(207);
                        return true;
                    }
                }).create();
            }
            case 208:
                return buildPremiumUpgradeDialog(activity, dialogQueue);
            // Same as 207 but with the active-trial text, which takes the pending plan name twice.
            case 209: {
                int planID = VnoteManager.getCachedSubscription().getPendingPlanCode();
                String planName = VnoteManager.getCachedSubscription().getPlanNameById(planID);
                DebugLog.logInfo(6, "Subscribing  generic service with trial active" + planName);
                String message = String.format(activity.getString(R.string.dialog_message_subscribing_active_trial_left), planName, planName);
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(activity.getString(R.string.dialog_title_subscribing_voicetotext)).setMessage(message).setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.removeDialog(209);
                    }
                }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode != 4 || event.getAction() != 1) {
                            return false;
                        }
                        activity.removeDialog(209);
                        return true;
                    }
                }).create();
            }
            // Manage dialog 210 uses buildManagePlansChoices with the trial unsubscribe row
            // appended while on a free trial. The positive button goes to 211 or 208. It stores no
            // pending plan code, so 208 is built from whatever pending code is already set.
            case 210: {
                final String freeTrialTitle = activity.getString(R.string.dialog_choice_title_unsubscribe_free_trial);
                final String buttonSubscribe = activity.getString(R.string.dialog_title_subscribe);
                final String buttonUnsubscribe = activity.getString(R.string.dialog_button_unsubscribe);
                ChoiceListAdapter managePlanChoices = buildManagePlansChoices(activity, VnoteManager.getCachedSubscription().isOnFreeTrial());
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(activity.getString(R.string.dialog_title_manage_subscription)).setSingleChoiceItems(managePlanChoices, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog2 ad = (AlertDialog2) dialog;
                        if (ad.getListView() != null && ad.getButton(-1) != null) {
                            int selectedPosition = ad.getListView().getCheckedItemPosition();
                            String plan_title = ((ChoiceItem) ad.getListView().getItemAtPosition(selectedPosition)).getTitle();
                            // The positive label becomes "unsubscribe" only for the free-trial
                            // unsubscribe row.
                            boolean hideSubScribe_option = !TextUtils.isEmpty(plan_title) && plan_title.equals(freeTrialTitle);
                            ad.getButton(-1).setText(hideSubScribe_option ? buttonUnsubscribe : buttonSubscribe);
                        }
                    }
                }).setPositiveButton(activity.getString(R.string.dialog_title_subscribe), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog2 ad = (AlertDialog2) dialog;
                        if (ad.getListView() != null) {
                            int selectedPosition = ad.getListView().getCheckedItemPosition();
                            ChoiceItem choice = (ChoiceItem) ad.getListView().getItemAtPosition(selectedPosition);
                            SubscriptionDialogs.this.selectedPlanName = choice.getTitle();
                            // unsubscribe_option is true only when the row title equals the
                            // unsubscribe button text itself.
                            boolean unsubscribe_option = !TextUtils.isEmpty(SubscriptionDialogs.this.selectedPlanName) && SubscriptionDialogs.this.selectedPlanName.equals(buttonUnsubscribe);
                            DebugLog.logInfo(6, "Subscribing to " + SubscriptionDialogs.this.selectedPlanName);
                            if (unsubscribe_option) {
                                activity.showDialog(211);
                                activity.removeDialog(210);
                                return;
                            }
                            VoicemailEventLogger.logManageSubscriptionPrompt(SubscriptionDialogs.this.selectedPlanName, "SUBSCRIBE");
                            activity.showDialog(208);
                            activity.removeDialog(210);
                        }
                    }
                }).setNegativeButton(activity.getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VoicemailEventLogger.logManageSubscriptionPrompt("NONE", "CANCEL");
                        activity.removeDialog(210);
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        VoicemailEventLogger.logManageSubscriptionPrompt("NONE", "CANCEL");
                        activity.removeDialog(210);
                    }
                }).create();
            }
            // Trial unsubscribe 211. It unsubscribes the current plan, or plan -1 with a localized
            // name when there is none. Lifecycle and provisioning preference are both set to 14,
            // then the wait dialog 216 is shown.
            case 211: {
                AlertDialog2.AlertDialogBuilder unsubscribeTrialDialogBuilder = new AlertDialog2.AlertDialogBuilder(activity);
                unsubscribeTrialDialogBuilder.setTitle(activity.getString(R.string.dialog_choice_title_unsubscribe_free_trial)).setMessage(R.string.dialog_message_unsubscribe_trial).setPositiveButton(R.string.dialog_button_unsubscribe, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SubscriptionManager2.SubscriptionPlan currentPlan = SubscriptionManager2.getSubscriberInfo().currentPlan;
                        int planID = currentPlan != null ? currentPlan.planId : -1;
                        String planName = currentPlan != null ? currentPlan.getDisplayName() : VnoteManager.getCachedSubscription().getPlanNameLocalized(planID, "");
                        VnoteManager.getCachedSubscription().setVttLifecycleState(14);
                        VnoteManager.unsubscribeVtt(planID, planName);
                        VnoteManager.getInstance().setVttProvisionPendingToPreference(14);
                        activity.removeDialog(211);
                        VvmAnalytics.logVvmUnsubscribe();
                        // Runs only while retrialPending is true. With the retrial preference on
                        // (its default is true) it passes false; with it off it passes true.
                        if (SubscriptionDialogs.retrialPending) {
                            if (PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext()).getBoolean("preference_title_retrial_enabled", true)) {
                                VnoteManager.startTrialsOutOfFutureWork(!SubscriptionDialogs.retrialPending);
                            } else {
                                VnoteManager.startTrialsOutOfFutureWork(SubscriptionDialogs.retrialPending);
                            }
                        }
                        if (dialogQueue != null) {
                            dialogQueue.showDialogPriority(216, 10);
                            return;
                        }
                        activity.showDialog(216);
                    }
                }).setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.removeDialog(211);
                    }
                });
                // Runs after the builder is set up and before create(), so retrialPending is false
                // at the moment this dialog is built.
                hideRetrialCheckbox(activity, unsubscribeTrialDialogBuilder);
                return unsubscribeTrialDialogBuilder.create();
            }
            // These three ids share buildUnsubscribeConfirmDialog's string table and button
            // handling.
            case 212:
            case 213:
            case 214:
                return buildUnsubscribeConfirmDialog(activity, dialogId, dialogQueue);
            // The trial-ended (215) or plan-ended (321) prompt. For 321 null is returned when the
            // current plan has no name.
            case 215:
            case 321: {
                String title;
                String message;
                if (dialogId == 215) {
                    title = activity.getString(R.string.dialog_title_free_trial_ended_confirm);
                    message = activity.getString(R.string.dialog_message_free_trial_ended_confirm);
                } else {
                    String planName = "";
                    int planID;
                    if (SubscriptionManager2.getSubscriberInfo().currentPlan != null) {
                        planName = SubscriptionManager2.getSubscriberInfo().currentPlan.getDisplayName();
                        planID = SubscriptionManager2.getSubscriberInfo().currentPlan.planId;
                    } else {
                        planID = -1;
                    }
                    if (planName == null || planName.isEmpty()) {
                        return null;
                    }
                    title = String.format(activity.getString(R.string.dialog_title_plan_ended_confirm), planName);
                    message = String.format(activity.getString(R.string.dialog_message_plan_ended_confirm), planName);
                    if (planID == 25) {
                        // Keep the message up to the "has ended." sentence and append the premium upsell question
                        String endedText;
                        if (VnoteManager.isSpanishLocale()) {
                            endedText = "ha terminado.";
                        } else {
                            endedText = "has ended.";
                        }
                        // If the marker text is not found, indexOf returns -1 and the whole
                        // message is kept, with the question still appended after it.
                        int endedIndex = message.indexOf(endedText);
                        if (endedIndex != -1) {
                            message = message.substring(0, endedIndex + endedText.length());
                        }
                        message = VnoteManager.isSpanishLocale()
                                ? message + "\n\n\u00bfDesea suscribirse en el servicio Premium de Correo de Voz Visual?"
                                : message + "\n\nDo you want to subscribe to Premium Visual Voicemail service?";
                    }
                }
                // Subscribe resets the show-confirm-unsubscribe setting and removes this dialog.
                // It then opens 210 for more than one trial plan or 208 for exactly one. With zero
                // trial plans nothing further opens.
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(title).setMessage(message).setPositiveButton(R.string.dialog_button_subscribe, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialogId == 215) {
                            // Only 215 logs the free-trial prompt outcome, for this button and for
                            // the no, cancel and back paths below.
                            VoicemailEventLogger.logFreeTrialEndedPrompt("SUBSCRIBE");
                        }
                        VnoteManager.setShowVttConfirmUnsub(0);
                        int trialPlansCount = VnoteManager.getCachedSubscription().getPlanCount(true);
                        if (dialogQueue != null) {
                            dialogQueue.removeDialog(dialogId);
                            if (trialPlansCount > 1) {
                                dialogQueue.showDialogPriority(210, 10);
                            } else if (trialPlansCount == 1) {
                                dialogQueue.showDialogPriority(208, 10);
                            }
                        } else {
                            activity.removeDialog(dialogId);
                            if (trialPlansCount > 1) {
                                activity.showDialog(210);
                            } else if (trialPlansCount == 1) {
                                activity.showDialog(208);
                            }
                        }
                        VvmAnalytics.logEvent("TRIAL_ENDING_SUBSCRIBE");
                    }
                }).setNegativeButton(R.string.btn_opt_in_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VnoteManager.setShowVttConfirmUnsub(0);
                        if (dialogQueue != null) {
                            dialogQueue.removeDialog(dialogId);
                        } else {
                            activity.removeDialog(dialogId);
                        }
                        // resetDialogState runs on the no, cancel and back paths but not after
                        // subscribing.
                        VnoteHelper.resetDialogState();
                        if (dialogId == 215) {
                            VoicemailEventLogger.logFreeTrialEndedPrompt("NO_THANKS");
                        }
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        VnoteManager.setShowVttConfirmUnsub(0);
                        if (dialogQueue != null) {
                            dialogQueue.removeDialog(dialogId);
                        } else {
                            activity.removeDialog(dialogId);
                        }
                        VnoteHelper.resetDialogState();
                        if (dialogId == 215) {
                            VoicemailEventLogger.logFreeTrialEndedPrompt("CANCEL");
                        }
                    }
                }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode != 4 || event.getAction() != 1) {
                            return false;
                        }
                        VnoteManager.setShowVttConfirmUnsub(0);
                        if (dialogQueue != null) {
                            dialogQueue.removeDialog(dialogId);
                        } else {
                            activity.removeDialog(dialogId);
                        }
                        VnoteHelper.resetDialogState();
                        if (dialogId == 215) {
                            VoicemailEventLogger.logFreeTrialEndedPrompt("BACK_KEY");
                        }
                        return true;
                    }
                }).create();
            }
            // Verifying wait 216 is stored in verifyingDialog for the fallback dismissal. Its
            // title and message are refreshed by prepareDialog before each show.
            case 216:
                this.verifyingDialog = buildWaitDialog(activity, dialogId);
                this.verifyingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Any back key event, including the press before release, removes the
                        // dialog and cancels the pending message-1 timeout, so no timeout error
                        // follows.
                        if (keyCode != 4) {
                            return false;
                        }
                        if (dialogQueue != null) {
                            dialogQueue.removeDialog(216);
                        } else {
                            activity.removeDialog(216);
                        }
                        if (SubscriptionDialogs.this.handler != null) {
                            SubscriptionDialogs.this.handler.removeMessages(1);
                        }
                        return true;
                    }
                });
                return this.verifyingDialog;
            // The timeout error shown by handler messages 1 and 2.
            case 217:
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(R.string.dialog_title_vtt_error).setMessage(R.string.dialog_message_vtt_subscription_timeout_error).setPositiveButton(R.string.dialog_button_ok, null).create();
            // The title resource id comes from extras under "extra_dialog_title", defaulting to
            // the VTT error title. OK finishes the hosting activity.
            case 218: {
                int titleResourceId;
                if (extras != null) {
                    extras.getBoolean("extra_dialog_finish_parent", true);
                    titleResourceId = extras.getInt("extra_dialog_title", R.string.dialog_title_vtt_error);
                } else {
                    titleResourceId = R.string.dialog_title_vtt_error;
                }
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(activity.getString(titleResourceId)).setMessage(R.string.social_network_data_failure).setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                }).create();
            }
            // After the SD-card-removed notice, OK also closes the playback forms.
            case 225:
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(activity.getString(R.string.dialog_title_error_sdcard)).setMessage(R.string.dialog_message_error_sdcard_removed).setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.removeDialog(225);
                        VnoteManager.getInstance().closePlaybackForms();
                    }
                }).create();
            case 226:
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(activity.getString(R.string.dialog_title_error_sdcard)).setMessage(R.string.dialog_message_error_no_sdcard).setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.removeDialog(226);
                    }
                }).create();
            case 227:
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(R.string.dialog_title_saved_at_limit).setMessage(R.string.dialog_message_saved_at_limit_error).setPositiveButton(R.string.dialog_button_ok, null).create();
            case 229:
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(R.string.dialog_title_duplicate_message).setMessage(R.string.dialog_message_duplicate_error).setPositiveButton(R.string.dialog_button_ok, null).create();
            // A free-trial offer that starts the trial directly, without language or consent
            // dialogs. It sets lifecycle 3 and makes the status-0 plan pending.
            case 230:
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(activity.getString(R.string.dialog_title_unavailable_option)).setMessage(activity.getString(R.string.dialog_summay_subscribe_to_freetrail)).setPositiveButton(R.string.dialog_button_free_trial, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int planID = VnoteManager.getCachedSubscription().getPlanIdByStatus(0);
                        VnoteManager.getCachedSubscription().setVttLifecycleState(3);
                        VnoteManager.getCachedSubscription().setPendingPlanCode(planID);
                        if (dialogQueue != null) {
                            dialogQueue.showDialogPriority(216, 10);
                        } else {
                            activity.showDialog(216);
                        }
                        // Schedules message 1 after 120000 ms, two minutes. If no matching service
                        // event cancels it, the handler replaces 216 with the timeout error 217.
                        SubscriptionDialogs.this.sendDelayedMessage(1, 120000L);
                        VnoteManager.notifyWithFlagTrue(planID);
                        VnoteManager.getInstance().setVttProvisionPendingToPreference(3);
                        if (dialogQueue != null) {
                            dialogQueue.removeDialog(230);
                            return;
                        }
                        activity.removeDialog(230);
                    }
                }).setNegativeButton(R.string.btn_opt_in_no, null).create();
            // Offered only when exactly one trial plan is available; any other count returns null.
            // Unlike 230, this path schedules no timeout message.
            case 231: {
                Vector<SubscriptionManager2.SubscriptionPlan> plans = VnoteManager.getCachedSubscription().getAvailablePlans(true);
                if (plans.size() != 1) {
                    return null;
                }
                SubscriptionManager2.SubscriptionPlan plan = plans.get(0);
                // The plan name is captured at build time, and the click resolves it back to an id
                // with getPlanIdByName.
                final String planName = plan != null ? plan.name : "";
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(activity.getString(R.string.dialog_title_unavailable_option)).setMessage(R.string.dialog_summay_subscribe_to_mrc).setPositiveButton(R.string.dialog_title_subscribe, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int planID = VnoteManager.getCachedSubscription().getPlanIdByName(planName);
                        VnoteManager.getCachedSubscription().setVttLifecycleState(4);
                        VnoteManager.getCachedSubscription().setPendingPlanCode(planID);
                        VnoteManager.notifyWithFlagTrue(planID);
                        VnoteManager.getInstance().setVttProvisionPendingToPreference(4);
                        if (dialogQueue != null) {
                            dialogQueue.showDialogPriority(216, 10);
                            dialogQueue.removeDialog(231);
                        } else {
                            activity.showDialog(216);
                            activity.removeDialog(231);
                        }
                        DebugLog.logInfo(6, "Subscribing to " + planName);
                    }
                }).setNegativeButton(R.string.btn_opt_in_no, null).create();
            }
            case 232:
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(R.string.dialog_title_error_moving_message).setMessage(R.string.dialog_message_error_moving_message).setPositiveButton(R.string.dialog_button_ok, null).create();
            // Building this dialog resets the transcription language and calls
            // activateSubscription at once. The wait dialog and notification therefore start when
            // the dialog is created, before the user agrees or disagrees.
            case 234:
                VnoteManager.getInstance().setTranscriptionLanguage(VnoteManager.getDefaultMainLocale());
                activateSubscription(activity, dialogQueue);
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(activity.getString(R.string.dialog_title_data_collection_consent)).setMessage(getDataConsentMessage(activity)).setPositiveButton(R.string.dialog_button_agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VoicemailEventLogger.logDataCollectionPrompt("AGREE");
                        // Agree and disagree differ only in the consent value and the logged
                        // answer. With subscription items present both continue to language dialog
                        // 256; otherwise they reset the language and close.
                        SubscriptionDialogs.this.applyDataConsent(true, false);
                        if (VnoteManager.getCachedSubscription().getSubscriptionItemCount() > 0) {
                            if (dialogQueue != null) {
                                dialogQueue.removeDialog(234);
                                dialogQueue.showDialogPriority(256, 10);
                                return;
                            }
                            activity.removeDialog(234);
                            activity.showDialog(256);
                            return;
                        }
                        VnoteManager.getInstance().setTranscriptionLanguage(VnoteManager.getDefaultMainLocale());
                        if (dialogQueue != null) {
                            dialogQueue.removeDialog(234);
                            return;
                        }
                        activity.removeDialog(234);
                    }
                }).setNegativeButton(R.string.dialog_button_disagree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VoicemailEventLogger.logDataCollectionPrompt("DISAGREE");
                        SubscriptionDialogs.this.applyDataConsent(false, false);
                        if (VnoteManager.getCachedSubscription().getSubscriptionItemCount() > 0) {
                            if (dialogQueue != null) {
                                dialogQueue.removeDialog(234);
                                dialogQueue.showDialogPriority(256, 10);
                                return;
                            }
                            activity.removeDialog(234);
                            activity.showDialog(256);
                            return;
                        }
                        VnoteManager.getInstance().setTranscriptionLanguage(VnoteManager.getDefaultMainLocale());
                        if (dialogQueue != null) {
                            dialogQueue.removeDialog(234);
                            return;
                        }
                        activity.removeDialog(234);
                    }
                }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode != 4 || event.getAction() != 1) {
                            return false;
                        }
                        if (dialogQueue != null) {
                            dialogQueue.removeDialog(234);
                        } else {
                            activity.removeDialog(234);
                        }
                        VnoteManager.getInstance().setTranscriptionLanguage(VnoteManager.getDefaultMainLocale());
                        return true;
                    }
                }).create();
            // A consent prompt that only records the answer, with dataConsentURC true. Neither
            // button removes the managed dialog by id.
            case 235:
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(activity.getString(R.string.dialog_title_data_collection_consent)).setMessage(getDataConsentMessage(activity)).setPositiveButton(R.string.dialog_button_agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VoicemailEventLogger.logDataCollectionPrompt("AGREE");
                        SubscriptionDialogs.this.applyDataConsent(true, true);
                    }
                }).setNegativeButton(R.string.dialog_button_disagree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VoicemailEventLogger.logDataCollectionPrompt("DISAGREE");
                        SubscriptionDialogs.this.applyDataConsent(false, true);
                    }
                }).create();
            // Emptying asks for confirmation through 237 at queue priority 0, below the priority
            // 10 used elsewhere.
            case 236:
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(R.string.dialog_title_deleted_folder_full).setMessage(R.string.dialog_message_deleted_folder_now_full).setPositiveButton(R.string.dialog_button_empty_deleted, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialogQueue != null) {
                            dialogQueue.showDialogPriority(237, 0);
                            return;
                        }
                        activity.showDialog(237);
                    }
                }).setNegativeButton(R.string.dialog_button_cancel, null).create();
            // Confirming empties folder six in the background through VnoteHelper.emptyFolderSix.
            case 237:
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(R.string.dialog_title_empty_deleted_folder).setMessage(R.string.dialog_message_empty_deleted_folder).setPositiveButton(R.string.dialog_button_empty_deleted_folder, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VnoteManager.getInstance();
                        VnoteHelper.emptyFolderSix(VnoteManager.getAppContext());
                    }
                }).setNegativeButton(R.string.dialog_button_cancel, null).create();
            case 238:
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(R.string.dialog_title_inbox_folder_full).setMessage(R.string.dialog_message_inbox_folder_now_full).setPositiveButton(R.string.dialog_button_ok, null).create();
            case 239:
                // The plural string is always resolved for a quantity of 1.
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(R.string.dialog_title_inbox_folder_full).setMessage(VnoteManager.getQuantityString(activity, R.plurals.dialog_message_inbox_folder_full_to_restore, 1)).setPositiveButton(R.string.dialog_button_ok, null).create();
            case 240:
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(R.string.dialog_title_saved_at_limit).setMessage(R.string.dialog_message_saved_at_limit_previously_error).setPositiveButton(R.string.dialog_button_ok, null).create();
            case 244:
                return new AlertDialog2.AlertDialogBuilder(activity).setMessage(R.string.dialog_message_error_media_player).setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
            case 245:
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(R.string.dialog_title_attention).setMessage(R.string.dialog_message_vnote_error_playback_prepare_error).setPositiveButton(R.string.dialog_button_ok, null).create();
            case 246:
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(R.string.dialog_title_attention).setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setMessage(R.string.dialog_message_cannot_operate_during_call).create();
            case 247:
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(R.string.dialog_title_attention).setMessage(R.string.dialog_message_vnote_error_recording_limit_reached).setPositiveButton(R.string.dialog_button_ok, null).create();
            case 248:
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(R.string.dialog_title_attention).setMessage(R.string.dialog_message_vnote_error_record_out_of_memory).setPositiveButton(R.string.dialog_button_ok, null).create();
            case 249:
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(R.string.dialog_title_attention).setMessage(R.string.dialog_message_vnote_error_record_failed).setPositiveButton(R.string.dialog_button_ok, null).create();
            // Move-to-SD progress. The second setOnKeyListener replaces the first, because a
            // Dialog holds one key listener. Consuming the back-key release means back does not
            // dismiss this dialog.
            case 250: {
                ProgressDialog progress = new ProgressDialog(activity);
                progress.setTitle(R.string.dialog_title_move_to_sd);
                progress.setIndeterminate(true);
                progress.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        return false;
                    }
                });
                progress.setMessage(activity.getString(R.string.dialog_message_moving));
                progress.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        return keyCode == 4 && event.getAction() == 1;
                    }
                });
                return progress;
            }
            // Shows the default number as the message when one is set, and the trial explanation
            // otherwise. Starting the trial opens the trial offer 204.
            case 251: {
                String default_number = VnoteManager.getInstance().getDefaultNumber();
                String message_body = TextUtils.isEmpty(default_number) ? activity.getString(R.string.dialog_message_learn_more_trial) : default_number;
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(R.string.dialog_button_learn_about_trail).setMessage(message_body).setPositiveButtonWithFlag(R.string.dialog_button_start_month_trail, true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialogQueue != null) {
                            dialogQueue.showDialogPriority(204, 10);
                            return;
                        }
                        activity.showDialog(204);
                    }
                }).setNegativeButton(R.string.dialog_button_close, null).create();
            }
            // After activation this offers to add an email for auto-forwarding. While on a free
            // trial the activation text is replaced by the auto-forward reminder.
            case 252: {
                String planName = SubscriptionManager2.getSubscriberInfo().currentPlan != null ? SubscriptionManager2.getSubscriberInfo().currentPlan.getDisplayName() : "";
                String title = String.format(activity.getString(R.string.dialog_title_voicemail_plan_activated), planName);
                String message = String.format(activity.getString(R.string.dialog_message_plan_service_activated_setup), planName, planName);
                if (VnoteManager.getCachedSubscription().isOnFreeTrial()) {
                    title = activity.getString(R.string.dialog_title_auto_forward_reminder);
                    message = activity.getString(R.string.dialog_message_auto_forward_free_trial_setup);
                }
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(title).setMessage(message).setPositiveButton(R.string.dialog_btn_add_my_email, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialogQueue != null) {
                            dialogQueue.showDialogPriority(253, 10);
                            return;
                        }
                        activity.showDialog(253);
                    }
                }).setNegativeButton(R.string.btn_opt_in_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.removeDialog(252);
                    }
                }).create();
            }
            // Auto-copy email entry 253. The edit field is kept in toEmailEdit so prepareDialog
            // can attach the validator that enables OK.
            case 253: {
                View auto_forward_view = ((LayoutInflater) activity.getSystemService("layout_inflater")).inflate(R.layout.vnotes_autocopy_email_dialog, (ViewGroup) null);
                this.toEmailEdit = (SM_AppCompatEditText) auto_forward_view.findViewById(R.id.toEmailEdit);
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(R.string.preference_autocopy_email_address_title_2).setView(auto_forward_view).setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String email_address = SubscriptionDialogs.this.toEmailEdit.getEditableText().toString();
                        // Only emptiness is checked here, because prepareDialog keeps OK disabled
                        // until the text is a valid email. Confirmation 254 opens even when
                        // nothing was sent.
                        if (!email_address.isEmpty()) {
                            VnoteManager.sendAutoForwardPreferencesWithArchiveMode(VnoteHelper.buildForwardMode(true, true, true));
                            VnoteManager.sendAutoForwardPreferencesIfEnabled(email_address, false);
                        }
                        if (dialogQueue != null) {
                            dialogQueue.showDialogPriority(254, 10);
                            return;
                        }
                        activity.showDialog(254);
                    }
                }).setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialogQueue != null) {
                            dialogQueue.removeDialog(253);
                            return;
                        }
                        activity.removeDialog(253);
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (dialogQueue != null) {
                            dialogQueue.removeDialog(253);
                            return;
                        }
                        activity.removeDialog(253);
                    }
                }).create();
            }
            // Shows the archive email address as currently stored.
            case 254: {
                Object[] params = {VnoteManager.getArchiveEmail()};
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(R.string.dialog_title_auto_forward_enabled).setMessage(String.format(activity.getString(R.string.dialog_message_auto_forward_enabled), params)).setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialogQueue != null) {
                            dialogQueue.removeDialog(254);
                            return;
                        }
                        activity.removeDialog(254);
                    }
                }).create();
            }
            // Same key-listener pattern as 250; the plural move message is resolved for counts of
            // 1.
            case 255: {
                ProgressDialog progress = new ProgressDialog(activity);
                progress.setTitle(R.string.dialog_title_move_to_inbox_wait);
                progress.setIndeterminate(true);
                progress.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        return false;
                    }
                });
                progress.setMessage(VnoteManager.formatWithTwoArgs(activity.getApplicationContext(), R.plurals.dialog_message_multi_move, 1, 1, 1));
                progress.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        return keyCode == 4 && event.getAction() == 1;
                    }
                });
                return progress;
            }
            // Transcription-language choice 256. The preference
            // "preference_lang_call_from_setting_screen" marks a call from settings. In that case
            // OK sends the new archive address; otherwise OK, cancel and outside-cancel all
            // continue to activateSubscription. Every exit resets that preference to false.
            case 256: {
                VnoteManager.getInstance();
                final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext());
                final SharedPreferences.Editor editor = sharedPrefs.edit();
                String dialogTitle = sharedPrefs.getBoolean("preference_lang_call_from_setting_screen", false)
                        ? activity.getString(R.string.dialog_title_transcription_language_change_option)
                        : activity.getString(R.string.preference_title_transcription_language_option);
                // The preselected row comes from planLanguageIndex for the current language, so it
                // is either 0 or 1.
                int defaultLanguageIndex = planLanguageIndex(activity, VnoteManager.getInstance().getTranscriptionLanguage());
                AlertDialog2.AlertDialogBuilder builder = new AlertDialog2.AlertDialogBuilder(activity).setTitle(dialogTitle).setSingleChoiceItems(R.array.preference_transcription_language_option_entries, defaultLanguageIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                return builder.setPositiveButton(activity.getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog2 alert = (AlertDialog2) dialog;
                        if (alert != null && alert.getListView() != null) {
                            int index = alert.getListView().getCheckedItemPosition();
                            // The selected entry is the string from the language array, and it is
                            // stored as-is as the transcription language.
                            String language = (String) alert.getListView().getItemAtPosition(index);
                            VnoteManager.getInstance().setTranscriptionLanguage(language);
                            if (!sharedPrefs.getBoolean("preference_lang_call_from_setting_screen", false)) {
                                if (dialogQueue != null) {
                                    dialogQueue.removeDialog(256);
                                } else {
                                    activity.removeDialog(256);
                                }
                                VoicemailEventLogger.logTranscriptionLanguagePrompt(index, "OK");
                                SubscriptionDialogs.this.activateSubscription(activity, dialogQueue);
                            } else {
                                VnoteManager.sendArchiveAddress(VnoteManager.getPlanName(language));
                            }
                        }
                        editor.putBoolean("preference_lang_call_from_setting_screen", false);
                        editor.commit();
                    }
                }).setNegativeButton(activity.getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // In the subscribe flow, cancel still stores the checked language and
                        // activates the subscription; cancelling does not stop activation.
                        if (!sharedPrefs.getBoolean("preference_lang_call_from_setting_screen", false)) {
                            AlertDialog2 alert = (AlertDialog2) dialog;
                            if (alert != null && alert.getListView() != null) {
                                int index = alert.getListView().getCheckedItemPosition();
                                String language = (String) alert.getListView().getItemAtPosition(index);
                                VnoteManager.getInstance().setTranscriptionLanguage(language);
                                VoicemailEventLogger.logTranscriptionLanguagePrompt(index, "CANCEL");
                                SubscriptionDialogs.this.activateSubscription(activity, dialogQueue);
                            }
                        }
                        editor.putBoolean("preference_lang_call_from_setting_screen", false);
                        editor.commit();
                        if (dialogQueue != null) {
                            dialogQueue.removeDialog(256);
                            return;
                        }
                        activity.removeDialog(256);
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        AlertDialog2 alert = (AlertDialog2) dialog;
                        // In the settings flow, cancelling changes no language.
                        if (sharedPrefs.getBoolean("preference_lang_call_from_setting_screen", false)) {
                            if (alert != null) {
                                alert.getListView();
                            }
                        } else {
                            // In the subscribe flow, cancelling by back or outside touch behaves
                            // like the cancel button: it stores the checked language and
                            // activates.
                            int index = alert.getListView().getCheckedItemPosition();
                            String language = (String) alert.getListView().getItemAtPosition(index);
                            VnoteManager.getInstance().setTranscriptionLanguage(language);
                            VoicemailEventLogger.logTranscriptionLanguagePrompt(index, "CANCEL");
                            SubscriptionDialogs.this.activateSubscription(activity, dialogQueue);
                        }
                        editor.putBoolean("preference_lang_call_from_setting_screen", false);
                        editor.commit();
                        if (dialogQueue != null) {
                            dialogQueue.removeDialog(256);
                            return;
                        }
                        activity.removeDialog(256);
                    }
                }).create();
            }
            // The empty-trash wording is chosen when folder 6 still holds notes. No buttons are
            // set on this dialog.
            case 309: {
                VnoteManager.getInstance();
                String message_str = VnoteHelper.countVnotesInDir(VnoteManager.getAppContext(), 6) > 0
                        ? VnoteManager.getQuantityString(activity, R.plurals.dialog_delete_permanently_empty_trash_message, 1)
                        : VnoteManager.getQuantityString(activity, R.plurals.dialog_delete_permanantly_message, 1);
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(R.string.title_permanent_delete).setMessage(message_str).create();
            }
            case 310:
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(R.string.dialog_title_saved_move_failed).setMessage(R.string.dialog_message_inbox_saved_move_failure).setPositiveButton(R.string.dialog_button_ok, null).create();
            // VTT failure details. A missing or non-numeric response code becomes -1 before the
            // error message is built.
            case 311: {
                String vtt_resp_code_str = VnoteManager.getInstance().getVttSubResponseCode();
                String vtt_err_code_str = VnoteManager.getInstance().getVttSubErrorCode();
                int vtt_resp_code = -1;
                if (!TextUtils.isEmpty(vtt_resp_code_str)) {
                    try {
                        vtt_resp_code = Integer.parseInt(vtt_resp_code_str);
                    } catch (Exception e) {
                        DebugLog.logError(56, "Failed to parse Integer: " + vtt_resp_code_str);
                        vtt_resp_code = -1;
                    }
                }
                Spanned vtt_failure_message = VnoteManager.getInstance().getVttErrorMessage(vtt_resp_code, vtt_err_code_str);
                AlertDialog2 alert = new AlertDialog2.AlertDialogBuilder(activity).setTitle(R.string.dialog_title_vtt_error).setMessage(vtt_failure_message).setPositiveButton(R.string.dialog_button_ok, null).create();
                // The alert is shown inside the build because the message TextView exists only
                // after show(). LinkMovementMethod then makes the links in the Spanned message
                // clickable.
                alert.show();
                TextView messageText = (TextView) alert.findViewById(android.R.id.message);
                if (messageText != null) {
                    messageText.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    DebugLog.logError(56, "Failed to find TextView for android.R.id.message");
                }
                return alert;
            }
            case 313:
                return buildMrcSubscribedDialog(activity, dialogQueue);
            // Plan-options update 316 when a paid-plan summary exists. Otherwise the SMS delivery
            // dialog is returned under this id.
            case 316: {
                Spanned planSummary = buildPaidPlansSummary(activity);
                if (planSummary != null) {
                    final int paidPlanCount = VnoteManager.getCachedSubscription().getPlanCount(false);
                    // Defaults to 3. Dialog 320 writes 0 to stop the personalize prompt; the count
                    // is read when this dialog is built.
                    final int personalizeCount = PreferenceManager.getDefaultSharedPreferences(activity).getInt("preference_vnotes_show_personalize_count", 3);
                    return new AlertDialog2.AlertDialogBuilder(activity).setTitle(activity.getString(R.string.dialog_title_voicemail_update_plan_options)).setMessage(planSummary).setNegativeButton(R.string.dialog_update_button_ok, (dialog, which) -> {
                        if (dialogQueue != null) {
                            if (personalizeCount > 0) {
                                dialogQueue.showDialog(320);
                            }
                            dialogQueue.removeDialog(316);
                            return;
                        }
                        if (personalizeCount > 0) {
                            activity.showDialog(320);
                        }
                        activity.removeDialog(316);
                    }).setPositiveButton(R.string.dialog_button_view_details, (dialog, which) -> {
                        if (dialogQueue != null) {
                            dialogQueue.removeDialog(316);
                        } else {
                            activity.removeDialog(316);
                        }
                        // View details opens the plan list 201 for more than one paid plan, or the
                        // upgrade 208 for exactly one. With none it only closes.
                        if (paidPlanCount > 1) {
                            DebugLog.logInfo(6, "PG: paid plan size > 1 ");
                            if (dialogQueue != null) {
                                dialogQueue.showDialog(201);
                                return;
                            }
                            activity.showDialog(201);
                            return;
                        }
                        if (paidPlanCount == 1) {
                            DebugLog.logInfo(6, "PG: paid plan size == 1 ");
                            if (dialogQueue != null) {
                                dialogQueue.showDialog(208);
                                return;
                            }
                            activity.showDialog(208);
                        }
                    }).create();
                }
                return buildSmsDeliveryDialog(activity, dialogQueue, extras);
            }
            // Premium subscribe confirmation for the pending plan code, shared by ids 317 and 322,
            // which is why every exit removes both ids.
            case 317:
            case 322: {
                final int pendingPlanCode = VnoteManager.getCachedSubscription().getPendingPlanCode();
                final String planName = VnoteManager.getCachedSubscription().getPlanNameById(pendingPlanCode);
                String planPrice = VnoteManager.getInstance().getPlanPrice(pendingPlanCode);
                final boolean isAdOptOutFlow = isAdoptOutPlan(pendingPlanCode);
                // The adopt-out flow skips the premium-prompt event logging on every button.
                final boolean isLogEvent = !isAdOptOutFlow;
                String title;
                if (isAdOptOutFlow) {
                    DebugLog.logInfo(6, "AdOptOut: Showing " + planName + " flow");
                    title = activity.getString(R.string.dialog_title_adoptout_features);
                } else {
                    DebugLog.logInfo(6, "Subscribing  value plans or MRC " + planName);
                    title = String.format(activity.getString(R.string.dialog_title_premium_features), planName);
                }
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(title).setMessage(Html.fromHtml(buildPremiumMessage(activity, planName, planPrice))).setPositiveButton(R.string.dialog_button_subscribe, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Lifecycle 4 and the analytics events are recorded before both dialogs
                        // are removed and either subscribe path starts.
                        VnoteManager.getCachedSubscription().setVttLifecycleState(4);
                        VvmAnalytics.logEvent("VVM_UPGRADE_TO_PREMIUM_CONFIRMED");
                        VvmAnalytics.logEvent("VVM_SUBSCRIBE");
                        VvmAnalytics.debugOverride = true;
                        if (isLogEvent) {
                            VoicemailEventLogger.logPremiumSubscriptionPrompt("SUBSCRIBE");
                        }
                        if (dialogQueue != null) {
                            dialogQueue.removeDialog(317);
                            dialogQueue.removeDialog(322);
                        } else {
                            activity.removeDialog(317);
                            activity.removeDialog(322);
                        }
                        if (isAdOptOutFlow) {
                            SubscriptionDialogs.this.startAdOptOutSubscribe(activity, pendingPlanCode, planName);
                            return;
                        }
                        SubscriptionDialogs.this.startSubscribeFlow(activity, dialogQueue);
                    }
                }).setNegativeButton(activity.getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.removeDialog(317);
                        activity.removeDialog(322);
                        VvmAnalytics.logSubscribeCancel();
                        if (isLogEvent) {
                            VoicemailEventLogger.logPremiumSubscriptionPrompt("CANCEL");
                        }
                        // As in 208, cancel clears only pending codes 25 and 14; back-key and
                        // outside cancel keep them.
                        if (VnoteManager.getCachedSubscription().getPendingPlanCode() == 25 || VnoteManager.getCachedSubscription().getPendingPlanCode() == 14) {
                            VnoteManager.getCachedSubscription().setPendingPlanCode(0);
                        }
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        activity.removeDialog(317);
                        activity.removeDialog(322);
                        VvmAnalytics.logSubscribeCancel();
                        if (isLogEvent) {
                            VoicemailEventLogger.logPremiumSubscriptionPrompt("CANCEL");
                        }
                    }
                }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode != 4 || event.getAction() != 1) {
                            return false;
                        }
                        activity.removeDialog(317);
                        activity.removeDialog(322);
                        return true;
                    }
                }).create();
            }
            // Plan management 319, built from buildPlanChoiceList. Choosing either unsubscribe row
            // relabels the positive button to "unsubscribe".
            case 319: {
                final String freeTrialTitle = activity.getString(R.string.dialog_choice_title_unsubscribe_free_trial);
                final String unsubscribeTitle = activity.getString(R.string.dialog_title_unsubscribe_voicemail_to_text);
                final String buttonSubscribe = activity.getString(R.string.dialog_title_subscribe);
                final String buttonUnsubscribe = activity.getString(R.string.dialog_button_unsubscribe);
                ChoiceListAdapter planChoices = buildPlanChoiceList(activity);
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(activity.getString(R.string.preference_dialog_title_manage_subscriptions)).setSingleChoiceItems(planChoices, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog2 ad = (AlertDialog2) dialog;
                        if (ad.getListView() != null && ad.getButton(-1) != null) {
                            int selectedPosition = ad.getListView().getCheckedItemPosition();
                            String plan_title = ((ChoiceItem) ad.getListView().getItemAtPosition(selectedPosition)).getTitle();
                            boolean hideSubScribe_option = !TextUtils.isEmpty(plan_title) && (plan_title.equals(freeTrialTitle) || plan_title.equals(unsubscribeTitle));
                            ad.getButton(-1).setText(hideSubScribe_option ? buttonUnsubscribe : buttonSubscribe);
                        }
                    }
                }).setPositiveButton(activity.getString(R.string.dialog_title_subscribe), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog2 ad = (AlertDialog2) dialog;
                        if (ad.getListView() != null) {
                            int selectedPosition = ad.getListView().getCheckedItemPosition();
                            ChoiceItem choice = (ChoiceItem) ad.getListView().getItemAtPosition(selectedPosition);
                            boolean onFreeTrial = VnoteManager.getCachedSubscription().isOnFreeTrial();
                            // Either unsubscribe entry leads to 211 while on a trial, and
                            // otherwise to the unsubscribe dialog (206) only when unsubscribing is
                            // allowed. Any other entry stores its plan id as pending and opens the
                            // upgrade (208).
                            if (choice.getTitle().equals(freeTrialTitle) || choice.getTitle().equals(unsubscribeTitle)) {
                                if (onFreeTrial) {
                                    DebugLog.logInfo(6, "unsubscribing from Free trial");
                                    if (dialogQueue != null) {
                                        dialogQueue.showDialogPriority(211, 10);
                                        dialogQueue.removeDialog(319);
                                        return;
                                    }
                                    activity.showDialog(211);
                                    activity.removeDialog(210);
                                    return;
                                }
                                VnoteManager.getCachedSubscription();
                                // Off a trial, an unsubscribe row leads to 206 only while
                                // isSubscriptionActive is true. Otherwise the click opens nothing
                                // further.
                                if (SubscriptionManager2.isSubscriptionActive()) {
                                    if (dialogQueue != null) {
                                        dialogQueue.showDialog(206);
                                        dialogQueue.removeDialog(319);
                                        return;
                                    }
                                    activity.showDialog(206);
                                    activity.removeDialog(319);
                                }
                            } else {
                                // Plan rows carry their plan id as the ChoiceItem key, so no
                                // lookup by title is needed here.
                                int planID = choice.getKey();
                                VnoteManager.getCachedSubscription().setPendingPlanCode(planID);
                                if (dialogQueue != null) {
                                    dialogQueue.showDialogPriority(208, 10);
                                    dialogQueue.removeDialog(319);
                                    return;
                                }
                                activity.showDialog(208);
                                activity.removeDialog(319);
                            }
                        }
                    }
                }).setNegativeButton(activity.getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.removeDialog(319);
                        VvmAnalytics.logSubscribeCancel();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        activity.removeDialog(319);
                        VvmAnalytics.logSubscribeCancel();
                    }
                }).create();
            }
            // Personalize prompt 320. Checking the box on any exit writes 0 to the personalize
            // count, so 316 stops opening this prompt.
            case 320: {
                View personalizeView = LayoutInflater.from(activity).inflate(R.layout.alert_dialog_message_checkbox, null, false);
                final SM_AppCompatCheckBox checkBox = (SM_AppCompatCheckBox) personalizeView.findViewById(R.id.checkbox);
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(R.string.dialog_title_personalize).setView(personalizeView).setPositiveButton(R.string.dialog_button_personalize, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VnoteHelper.launchVoicemail(activity);
                        // The positive button reads the builder's option 0, while close and cancel
                        // read the checkbox view directly.
                        if (((AlertDialog2) dialog).isOptionChecked(0)) {
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext()).edit();
                            editor.putInt("preference_vnotes_show_personalize_count", 0);
                            editor.apply();
                        }
                    }
                }).setNegativeButton(R.string.dialog_button_close, (dialog, which) -> {
                    if (checkBox.isChecked()) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext()).edit();
                        editor.putInt("preference_vnotes_show_personalize_count", 0);
                        editor.apply();
                    }
                }).setOnCancelListener(dialog -> {
                    if (checkBox.isChecked()) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext()).edit();
                        editor.putInt("preference_vnotes_show_personalize_count", 0);
                        editor.apply();
                    }
                }).create();
            }
            // Subscribing error. OK, cancel and back-key release each clear the pending plan code
            // so a failed plan is not retried.
            case 323:
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(activity.getString(R.string.dialog_title_subscribing_error)).setMessage(R.string.dialog_message_subscribing_error).setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VnoteManager.getCachedSubscription().setPendingPlanCode(0);
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        VnoteManager.getCachedSubscription().setPendingPlanCode(0);
                    }
                }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode != 4 || event.getAction() != 1) {
                            return false;
                        }
                        VnoteManager.getCachedSubscription().setPendingPlanCode(0);
                        return true;
                    }
                }).create();
            case 324:
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(activity.getString(R.string.dialog_title_unsubscribing_error)).setMessage(R.string.dialog_message_unsubscribing_error).setPositiveButton(R.string.dialog_button_ok, null).create();
            // Incentive dialogs 350, 351 and 365. In lifecycle states 11 and 4 all three show the
            // activation-pending text with no subscribe button and an OK label. Otherwise each id
            // shows its own text, with the subscribe button enabled only when trial plans exist.
            case 350:
            case 351:
            case 365: {
                int vttState = VnoteManager.getCachedSubscription().getVttLifecycleState();
                String title;
                String dialog_message;
                boolean activationPending;
                if (vttState != 11 && vttState != 4) {
                    if (dialogId == 350) {
                        title = activity.getString(R.string.dialog_ad_related_incentive_inbox_title);
                        dialog_message = activity.getString(R.string.dialog_ad_related_incentive_inbox_msg);
                    } else if (dialogId == 365) {
                        title = activity.getString(R.string.dialog_sms_incentive_settings_title);
                        dialog_message = activity.getString(R.string.dialog_sms_incentive_settings_msg);
                    } else {
                        title = activity.getString(R.string.dialog_ad_related_incentive_settings_title);
                        dialog_message = activity.getString(R.string.dialog_ad_related_incentive_settings_msg);
                    }
                    activationPending = false;
                } else {
                    title = activity.getString(R.string.dialog_ad_related_activation_pending_title);
                    dialog_message = activity.getString(R.string.dialog_ad_related_activation_pending_msg);
                    activationPending = true;
                }
                final int plansCount = VnoteManager.getCachedSubscription().getAvailablePlans(true).size();
                View incentive_view = activity.getLayoutInflater().inflate(R.layout.autoforward_disabled_dialog, (ViewGroup) null);
                Button btnSubscribe = (Button) incentive_view.findViewById(R.id.btn_autoforward_disabled_subscribe);
                // The subscribe button's background is recoloured only when it is a
                // GradientDrawable; other backgrounds are left unchanged.
                if (btnSubscribe.getBackground() instanceof GradientDrawable) {
                    ((GradientDrawable) btnSubscribe.getBackground()).setColor(BrandTheme.getUpgradeButtonColor(activity.getBaseContext()));
                }
                if (activationPending) {
                    // 8 is View.GONE and 0 is View.VISIBLE.
                    btnSubscribe.setVisibility(8);
                    btnSubscribe.setEnabled(false);
                } else {
                    btnSubscribe.setVisibility(0);
                    btnSubscribe.setEnabled(plansCount > 0);
                }
                btnSubscribe.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialogQueue != null) {
                            dialogQueue.removeDialog(dialogId);
                            // More than one trial plan opens list 201 and exactly one opens
                            // upgrade 208; zero opens nothing. Without a queue, planListPending is
                            // set first so 201 builds its list with that flag.
                            if (plansCount > 1) {
                                dialogQueue.showDialogPriority(201, 10);
                            } else if (plansCount == 1) {
                                dialogQueue.showDialogPriority(208, 10);
                            }
                        } else {
                            activity.removeDialog(dialogId);
                            if (plansCount > 1) {
                                SubscriptionDialogs.planListPending = true;
                                activity.showDialog(201);
                            } else if (plansCount == 1) {
                                activity.showDialog(208);
                                VvmAnalytics.logEvent("VVM_SUBSCRIBE");
                            }
                        }
                    }
                });
                String negative_button_message = activationPending ? activity.getString(R.string.dialog_button_ok) : activity.getString(R.string.dialog_button_cancel);
                return new AlertDialog2.AlertDialogBuilder(activity).setView(incentive_view).setTitle(title).setMessage(dialog_message).setNegativeButton(negative_button_message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only 365 calls cancel() before the dialog is removed by id.
                        if (dialogId == 365) {
                            dialog.cancel();
                        }
                        if (dialogQueue != null) {
                            dialogQueue.removeDialog(dialogId);
                            return;
                        }
                        activity.removeDialog(dialogId);
                    }
                }).create();
            }
            // Alternative billing 352. It returns null when the billing URL is blank. Type 0 and
            // type 1 pick dedicated texts; any other type gets the generic one.
            case 352: {
                String payment_src = VnoteManager.getInstance().getAltBillingOpenUrl();
                if (StringUtil.isBlank(payment_src)) {
                    return null;
                }
                final String enc_payment_src = VnoteHelper.appendPaymentSource(activity, payment_src);
                int type = VnoteManager.getInstance().getAltBillingOpenUrlType();
                CharSequence buttonTitle;
                CharSequence msg;
                if (type == 0) {
                    buttonTitle = activity.getText(R.string.dialog_button_pay_with_cc);
                    msg = activity.getText(R.string.dialog_message_alt_cc_billing_method);
                } else if (type == 1) {
                    buttonTitle = activity.getText(R.string.dialog_button_pay_using_topup);
                    msg = activity.getText(R.string.dialog_message_alt_topup_billing_method);
                } else {
                    buttonTitle = activity.getText(R.string.dialog_button_pay_using_alt_method);
                    msg = activity.getText(R.string.dialog_message_alt_billing_method);
                }
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(R.string.dialog_title_alt_vtt_billing_method).setMessage(msg).setPositiveButton(buttonTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialogQueue != null) {
                            dialogQueue.removeDialog(dialogId);
                        } else {
                            activity.removeDialog(dialogId);
                        }
                        // The dialog is removed before the web form opens with the payment-source
                        // URL built at creation time.
                        VnoteHelper.openAltBillingWebForm(activity, enc_payment_src, 14);
                    }
                }).setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialogQueue != null) {
                            dialogQueue.removeDialog(dialogId);
                            return;
                        }
                        activity.removeDialog(dialogId);
                    }
                }).create();
            }
            // Verifying wait 353. The timeout clock starts when the dialog is shown, not when it
            // is built.
            case 353:
                this.waitDialog = buildWaitDialog(activity, dialogId);
                this.waitDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // Every show posts another message 2, so a dialog shown again before the
                        // first timeout has two pending timeouts until both are cancelled.
                        SubscriptionDialogs.this.handler.sendEmptyMessageDelayed(2, 120000L);
                    }
                });
                this.waitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode != 4) {
                            return false;
                        }
                        // Any back key event removes the dialog and cancels the message-2 timeout.
                        if (dialogQueue != null) {
                            dialogQueue.removeDialog(353);
                        } else {
                            activity.removeDialog(353);
                        }
                        if (SubscriptionDialogs.this.handler != null) {
                            SubscriptionDialogs.this.handler.removeMessages(2);
                        }
                        return true;
                    }
                });
                return this.waitDialog;
            // All three learn-more buttons show the dialog id returned by
            // getPendingDialogId(true), or nothing when it returns -1.
            case 354:
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(R.string.dialog_title_avatar_minimum_duration_limit).setMessage(R.string.dialog_message_avatar_minimum_duration_limit_message).setPositiveButton(R.string.dialog_tip_learn_more, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int learMoreDialogId = VnoteManager.getInstance().getPendingDialogId(true);
                        if (learMoreDialogId != -1) {
                            activity.showDialog(learMoreDialogId);
                        }
                    }
                }).setNegativeButton(R.string.btn_opt_in_no, null).create();
            case 355:
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(R.string.dialog_title_avatar_minimum_duration_limit).setMessage(R.string.dialog_message_avatar_extend_duration_limit_message).setPositiveButton(R.string.dialog_tip_learn_more, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int learMoreDialogId = VnoteManager.getInstance().getPendingDialogId(true);
                        if (learMoreDialogId != -1) {
                            activity.showDialog(learMoreDialogId);
                        }
                    }
                }).setNegativeButton(R.string.btn_opt_in_no, null).create();
            // Download progress naming content type and name. Missing extras or missing keys
            // become empty strings so the format never receives null.
            case 356: {
                ProgressDialog pdialog = new ProgressDialog(activity);
                pdialog.setIndeterminate(true);
                String content_name = "";
                String content_type = "";
                if (extras != null) {
                    content_name = extras.getString("extra_avatar_content_name");
                    if (content_name == null) {
                        content_name = "";
                    }
                    content_type = extras.getString("extra_avatar_content_type");
                    if (content_type == null) {
                        content_type = "";
                    }
                }
                pdialog.setMessage(activity.getString(R.string.dialog_avatar_downloading_message_format, content_type, content_name));
                return pdialog;
            }
            case 357: {
                String content_name = "";
                String content_type = "";
                if (extras != null) {
                    content_name = extras.getString("extra_avatar_content_name");
                    if (content_name == null) {
                        content_name = "";
                    }
                    content_type = extras.getString("extra_avatar_content_type");
                    if (content_type == null) {
                        content_type = "";
                    }
                }
                String error_message = activity.getString(R.string.dialog_avatar_downloading_error_message_format, content_type, content_name);
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(R.string.dialog_avatar_downloading_error_title).setMessage(error_message).setPositiveButton(R.string.dialog_button_ok, null).create();
            }
            case 358:
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(R.string.dialog_title_avatar_import_images).setMessage(R.string.dialog_message_avatar_import_images).setPositiveButton(R.string.dialog_tip_learn_more, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int learMoreDialogId = VnoteManager.getInstance().getPendingDialogId(true);
                        if (learMoreDialogId != -1) {
                            activity.showDialog(learMoreDialogId);
                        }
                    }
                }).setNegativeButton(R.string.btn_opt_in_no, null).create();
            // Message 3 is scheduled when the dialog is built, not when it is shown. A managed
            // dialog shown again without removeDialog is not rebuilt, so no new timeout is
            // scheduled.
            case 360: {
                ProgressDialog progress = new ProgressDialog(activity);
                progress.setTitle(R.string.dialog_avatar_please_wait);
                progress.setMessage(activity.getString(R.string.dialog_message_avatar_requesting_content_info));
                progress.setIndeterminate(true);
                sendDelayedMessage(3, 60000L);
                return progress;
            }
            case 361:
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(R.string.web_title_avatar_store).setMessage(R.string.dialog_message_content_info_timeout_error).setPositiveButton(R.string.dialog_button_ok, null).create();
            case 362:
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(R.string.dialog_avatar_downloading_error_title).setMessage(R.string.dialog_avatar_downloading_error_message_no_coverage).setPositiveButton(R.string.dialog_button_ok, null).create();
            case 363:
                return buildSmsDeliveryDialog(activity, dialogQueue, extras);
            // This progress dialog ignores outside touches; 368 and 369 below allow them.
            case 366: {
                ProgressDialog progress = new ProgressDialog(activity);
                progress.setTitle(R.string.dialog_loading_messages_title);
                progress.setMessage(activity.getString(R.string.dialog_loading_messages_message));
                progress.setIndeterminate(true);
                progress.setCanceledOnTouchOutside(false);
                return progress;
            }
            // Folders-will-be-deleted prompt. Subscribe follows the same 210-or-208 routing by
            // trial plan count as the trial-ended dialog, while OK only logs an event.
            case 367:
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(activity.getString(R.string.dialog_title_folders_will_be_deleted)).setMessage(activity.getString(R.string.dialog_message_folders_will_be_deleted)).setPositiveButton(activity.getString(R.string.dialog_button_subscribe), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VnoteManager.setShowVttConfirmUnsub(0);
                        int trialPlansCount = VnoteManager.getCachedSubscription().getPlanCount(true);
                        if (dialogQueue != null) {
                            dialogQueue.removeDialog(dialogId);
                            if (trialPlansCount > 1) {
                                dialogQueue.showDialogPriority(210, 10);
                            } else if (trialPlansCount == 1) {
                                dialogQueue.showDialogPriority(208, 10);
                            }
                        } else {
                            activity.removeDialog(dialogId);
                            if (trialPlansCount > 1) {
                                activity.showDialog(210);
                            } else if (trialPlansCount == 1) {
                                activity.showDialog(208);
                            }
                        }
                        VvmAnalytics.logEvent("TRIAL_ENDING_SUBSCRIBE");
                    }
                }).setNegativeButton(activity.getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VvmAnalytics.logEvent("TRIAL_ENDING_OK");
                    }
                }).create();
            case 368: {
                ProgressDialog progress = new ProgressDialog(activity);
                progress.setTitle(R.string.dialog_loading_messages_title);
                progress.setMessage(activity.getString(R.string.perma_save_enabling));
                progress.setIndeterminate(true);
                progress.setCanceledOnTouchOutside(true);
                return progress;
            }
            case 369: {
                ProgressDialog progress = new ProgressDialog(activity);
                progress.setTitle(R.string.dialog_loading_messages_title);
                progress.setMessage(activity.getString(R.string.perma_save_disabling));
                progress.setIndeterminate(true);
                progress.setCanceledOnTouchOutside(true);
                return progress;
            }
            // Reset first finishes the task's activities; any exception is logged and the reset
            // continues. Two seconds later the clear-data flag is set through CM_App with a 500 ms
            // argument.
            case 370:
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(R.string.dialog_title_reset).setMessage(R.string.dialog_message_reset).setPositiveButton(R.string.dialog_reset_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            activity.finishAffinity();
                        } catch (Exception e) {
                            DebugLog.logError(6, "Reset: Exception calling finishAffinity: " + e.getMessage());
                        }
                        // This Handler binds to the thread running the click listener, so the
                        // delayed call runs there after the activities have finished.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                CM_App.setClearDataFlag(activity, 500L, true, "MENU_RESET");
                            }
                        }, 2000L);
                    }
                }).setNegativeButton(R.string.dialog_button_cancel, null).create();
            case 371:
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(R.string.preference_title_voicemail_to_text).setMessage(R.string.preference_activate_pending_text_summary_pvvm).setPositiveButton(R.string.dialog_button_ok, null).create();
            case 372:
                return new AlertDialog2.AlertDialogBuilder(activity).setTitle(R.string.preference_title_voicemail_to_text).setMessage(R.string.preference_deactivate_pending_text_summary_pvvm).setPositiveButton(R.string.dialog_button_ok, null).create();
            // Unknown ids are logged and produce no dialog.
            default:
                DebugLog.logError(6, "No dialog with id " + dialogId);
                return null;
        }
    }

    /**
     * Refreshes reused managed dialogs before each show. 201 gets its title back and its first row
     * checked, and 216 gets a message for the current lifecycle. 226 gets the current SD-card
     * state message. 253 gets its OK button disabled until a valid email is typed. Other ids are
     * left unchanged.
     */
    public void prepareDialog(Activity activity, int dialogId, Dialog dialog) {
        switch (dialogId) {
            case 201: {
                AlertDialog2 choiceDlg = (AlertDialog2) dialog;
                choiceDlg.setTitle(activity.getString(R.string.preference_dialog_title_manage_subscriptions));
                // The selection goes back to row 0 on every show, whatever the user picked last
                // time.
                choiceDlg.getListView().setItemChecked(0, true);
                return;
            }
            case 216: {
                int vttLifecycle = VnoteManager.getCachedSubscription().getVttLifecycleState();
                ProgressDialog progress = (ProgressDialog) dialog;
                progress.setTitle(activity.getString(R.string.dialog_title_please_wait));
                progress.setMessage(VnoteHelper.getDialogMessage(activity, vttLifecycle));
                return;
            }
            case 226: {
                AlertDialog2 boxDlg = (AlertDialog2) dialog;
                boxDlg.setTitle(activity.getString(R.string.dialog_title_error_sdcard));
                boxDlg.setMessage(activity.getString(VnoteHelper.getSdCardStateMessage()));
                return;
            }
            case 253: {
                final AlertDialog2 alertDialog = (AlertDialog2) dialog;
                // OK starts disabled on each show; the watcher enables it only while
                // ContactValidator accepts the text.
                alertDialog.getButton(-1).setEnabled(false);
                SM_AppCompatEditText emailEdit = this.toEmailEdit;
                if (emailEdit != null) {
                    emailEdit.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void afterTextChanged(Editable s) {
                            if (ContactValidator.isValidEmail(s.toString())) {
                                alertDialog.getButton(-1).setEnabled(true);
                                return;
                            }
                            alertDialog.getButton(-1).setEnabled(false);
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }
                    });
                    // The cursor is moved to the end of any text already present in the field.
                    CharSequence text = this.toEmailEdit.getText();
                    if (text != null) {
                        this.toEmailEdit.setSelection(text.length());
                    }
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * Removes all three timeout messages, so no timeout error appears after a result has arrived.
     */
    public void cancelPendingMessages() {
        Handler handler2 = this.handler;
        if (handler2 != null) {
            if (handler2.hasMessages(1)) {
                this.handler.removeMessages(1);
            }
            if (this.handler.hasMessages(2)) {
                this.handler.removeMessages(2);
            }
            if (this.handler.hasMessages(3)) {
                this.handler.removeMessages(3);
            }
        }
    }

    /**
     * Starts the adopt-out subscription without language or consent dialogs. It sets lifecycle and
     * provisioning preference 4, schedules the 120000 ms message-1 timeout and shows the wait 216
     * directly on the activity. A pending code of 25 is then cleared.
     */
    public void startAdOptOutSubscribe(Activity activity, int planCode, String planName) {
        DebugLog.logInfo(6, "AdOptOut: Subscribing to " + planName);
        VnoteManager.getCachedSubscription().setVttLifecycleState(4);
        VnoteManager.getInstance().setVttProvisionPendingToPreference(4);
        sendDelayedMessage(1, 120000L);
        VnoteManager.setNotificationFlag(planCode, false);
        activity.showDialog(216);
        if (VnoteManager.getCachedSubscription().getPendingPlanCode() == 25) {
            VnoteManager.getCachedSubscription().setPendingPlanCode(0);
        }
    }

    /**
     * Does nothing unless Switches.retryLimit is exactly 2. Otherwise it stores the consent and
     * refreshes the subscription's listeners.
     */
    public void applyDataConsent(boolean consent, boolean dataConsentURC) {
        if (Switches.retryLimit == 2) {
            VnoteManager.getInstance().setDataConsent(consent, VnoteManager.getAppContext(), dataConsentURC);
            VnoteManager.getCachedSubscription().refreshListeners();
        }
    }

    @Override
    public boolean onServiceEvent(int event, long info1, long info2, Object data) {
        // Events 128, 153 and 156 always close the wait dialog 353. The remaining timeouts and the
        // verifying dialog are cleared only when the lifecycle is 4, 6, 7, 9 or 10, or SOC delayed
        // opt-out is on. When the lifecycle check fails, message 2 stays queued.
        if (event == 128 || event == 153 || event == 156) {
            dismissWaitDialog();
            int vttLifecycle = VnoteManager.getCachedSubscription().getVttLifecycleState();
            if (vttLifecycle == 6 || vttLifecycle == 9 || vttLifecycle == 10 || vttLifecycle == 7 || vttLifecycle == 4 || SubscriptionManager2.isSocDelayedOptOut(VnoteManager.getAppContext())) {
                cancelPendingMessages();
                dismissVerifyingDialog();
                // After the waits close, the end-of-month unsubscribed notice is shown if its
                // conditions hold.
                showDelayedUnsubscribedDialog2();
            }
        }
        // Always returns false, for every event.
        return false;
    }
}
