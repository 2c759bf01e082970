package com.lanrerex.app.vnotes;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import com.lanrerex.app.receiver.SM_FrequencyReceiver;
import com.lanrerex.billing.SM_SMFErrorWrapper;
import com.lanrerex.integration.app.CM_App;
import compat.ColorResolver;
import app.config4.ConfigManager;
import contacts.ContactLookup;
import core.ManagerBase;
import app.device2.DopProvisioner;
import ui.dialog.AlertDialog2;
import app.config2.Switches;
import app.http.ContactValidator;
import http.StringUtil;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import app.logging.DebugLog;
import metrics.VvmAnalytics;
import mms.ServiceEventListener;
import mms.VnoteInfo;
import app.net.StatusListener;
import app.net.UpgradeManager;
import notification.NotificationChannels;
import app.permission.PermissionHelper;
import permission.VnoteContract;
import permission.WorkEnqueuer;
import app.vtr.PlanEntry;
import app.recipients.AddressCallback;
import app.recipients.DialogDismissListener;
import remoteconfig.RemoteConfigManager;
import tasks.TaskRunner;
import app.telephony.StateStore;
import app.audio2.BrandTheme;

public class VnoteManager extends ManagerBase implements ServiceEventListener, VnoteContract, BaseColumns, StatusListener, UpgradeManager.CompletionCallback, UpgradeManager.ResultCallback, TaskRunner.Callback {
    public static boolean enabled = false;
    private static CM_App app;                      // current application
    private boolean isSetupDone = false;
    private boolean isSyncing = false;
    private static Vector<ServiceEventListener> listeners;       // listeners for service event
    private ContactsObserver contactsObserver = null;
    private Handler uiHandler = null;
    private Handler mainHandler;
    private Vector<DialogDismissListener> folders;

    private boolean backupScheduled = false;

    private boolean adsChecked = false;
    private boolean pendingFlag = false;
    private Bundle extras= null;
    private AddressCallback accountInfo2;
    private static int carrierState;
    private static StateStore settingsStore;
    private static int lastErrorCode;
    private static String cachedLocale;
    private static boolean configFlag;
    private static Handler batchDeleteHandler;
    private static String simulateMigratedAction;
    private String sendFailAddress;

    /**
     * Reacts only to the batch-delete action and ignores every other action.
     */
    static final class BatchDeleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanrerex.app.vnotes.intent.action.BATCH_DELETE_VNOTE_MESSAGE".equals(action)) {
                sendBatchDeleteAlarm();
            }
        }
    }


    /**
     * Only codes 2 to 5 map to stored flags. Any other code, and a missing preference, both read
     * as false.
     */
    public static boolean isClientUpgraded(byte param) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        switch (param) {
            case 3:
                return preferences.getBoolean("preference_client_upgraded_status_for_pss_sync", false);


            case 2:
                return preferences.getBoolean("preference_client_upgraded_status_for_vsms_featureids", false);

            case 4:
                return preferences.getBoolean("preference_client_upgraded_status_for_pinsightid", false);

            case 5:
                return preferences.getBoolean("preference_client_upgraded_status_for_adoptoutmrcexp", false);
        }
        return false;
    }

    /**
     * Removing queued what=2 messages first means at most one batch delete is pending, and it runs
     * now instead of at a later scheduled time.
     */
    private static void sendBatchDeleteAlarm() {
        if (batchDeleteHandler != null) {
            if (batchDeleteHandler.hasMessages(2)) {
                batchDeleteHandler.removeMessages(2);
            }

            DebugLog.logInfo(6, "Alarm batch timer fired");

            Message message = batchDeleteHandler.obtainMessage();
            message.what = 2;
            message.arg1 = 0;
            message.arg2 = 0;
            batchDeleteHandler.sendMessage(message);
        }
    }

    public static int getVnotesVersionCode(Context context) {
        return getInstalledAppVersionCode("com.lanrerex.app.vnotes", context);
    }

    /**
     * A zero quantity or a null context yields "" instead of a plural string.
     */
    public static String getQuantityString(Context context, int resId, int quantity) {
        return quantity != 0 && context != null ? context.getResources().getQuantityText(resId, quantity).toString() : "";
    }

    /**
     * Below API 29, or before the app context is set, roaming is reported as enabled.
     */
    public static boolean isDataRoaming() {
        if ((Build.VERSION.SDK_INT >= 29) && (getAppContext() != null)) {
            TelephonyManager man = (TelephonyManager) getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            return man.isDataRoamingEnabled();
        }
        return true;
    }

    private void logDopErrors(SM_SMFErrorWrapper wrapper) {
        StringBuilder sb = new StringBuilder();
        for (SM_SMFErrorWrapper.SmfError e : wrapper.getErrorResponse().getErrorList()) {
            DebugLog.logInfo(6, "Logging the DOP error to Firebase for the method: "
                    + wrapper.getMethodName() + ", with an error code: " + e.getCode() + ".");
            Map<String, String> params = new HashMap<>();
            params.put("ERROR_CODE", Integer.toString(e.getCode()));
            params.put("ERROR_MESSAGE", e.getMessage());
            params.put("METHOD_NAME", wrapper.getMethodName());
            VvmAnalytics.logEventWithParams("VVM_DOP_ERROR", params);
            sb.append(Integer.toString(e.getCode()) + ":");
            sb.append(wrapper.getMethodName() + ":");
        }
        // Dropping the last character removes the trailing ':', and the status is capped at 35
        // characters. For example, "401:getPlans:" is recorded as "401:getPlans".
        if (!isProvisioned2()) {
            VvmAnalytics.setProvisionStatus(sb.substring(0, Math.min(sb.length() - 1, 35)));
        }
    }

    public static void setPreferenceBoolean(String key, boolean value)
    {
        // commit writes synchronously, so the value is stored before this returns. The app field
        // must already be set.
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static String getVnotesVersionName(Context context) {
        return getInstalledAppVersionName("com.lanrerex.app.vnotes", context);
    }

    /**
     * Nothing is queued unless Switches.enabledFlag is set. The worker tells requests apart by the
     * "Action" string.
     */
    private static void sendDataConsentStatus(boolean isGranted) {
         if (Switches.enabledFlag) {
            String action = "com.lanrerex.app.vnotes.SENDDATACONSENT";
            Data inputData = new Data.Builder()
                    .putString("Action", action)
                    .putBoolean("Boolean", isGranted).build();
            WorkEnqueuer enqueuer = WorkEnqueuer.getInstance();
            enqueuer.enqueueWork(inputData);
        }
    }
    /**
     * True only when the inbox is not on the SD card, the user is on a free trial or plan type 14,
     * and the lifecycle state is 5, 6, 9, 10 or 12. The ad-supported flag is only logged.
     */
    public static boolean shouldShowPvvmUi() {
        int state = getCachedSubscription().getVttLifecycleState();
        boolean planType14 = getCachedSubscription().isCurrentPlanType14();
        boolean planType25 = getCachedSubscription().isCurrentPlanAdSupported();
        boolean freeTrial = getCachedSubscription().isOnFreeTrial();
        boolean showPvvmUiFeatures = false;
        if (!AutoExportDialog.isInboxOnSdcard()) {
            if (freeTrial || planType14) {
                if ((state == 6) || (state == 9) || (state == 10) || (state == 12) || (state == 5)) {
                    showPvvmUiFeatures = true;
                }
            }
        }
        DebugLog.logDebug(6,
                "shouldShowPVVMUIfeatures: showCustomFolders %s activationState %d isPremiumPlan14 %s isAdOptoutPlan25 %s isFreeTrial %s", showPvvmUiFeatures, state, planType14, planType25, freeTrial);
        return showPvvmUiFeatures;
    }

    public static boolean isFlavorFlagSet() {
        return configFlag;
    }

    /**
     * cachedLocale is filled on first use only.
     */
    public static boolean isLgLs997Device() {
        if (cachedLocale == null) {
            buildUserAgent();
        }
        if (cachedLocale.contains("LG-LS997")) {
            return true;
        }
        return false;
    }
    /**
     * Only type 25 sends a request. The last argument is the inverse of updateWithBackoff.
     */
    public static void setNotificationFlag(int notificationType, boolean updateWithBackoff) {
        if (notificationType == 25) {
            if (updateWithBackoff) {
                sendVttSubscriptionRequest(null, notificationType, "", false);
            } else {
                sendVttSubscriptionRequest(null, notificationType, "", true);
            }
        }
    }

    /**
     * Returns null when no conflict is stored, so callers must check for null before showing the
     * dialog.
     */
    public static AlertDialog2 buildAutoForwardConflictDialog(Context context) {
        if (isAutoForwardConflictFound()) {
            return new AlertDialog2.Builder(context)
                    .setTitle(com.albebex.vvm.R.string.preference_clear_autofwd_email_address_confirm)
                    .setMessage(com.albebex.vvm.R.string.preference_clear_autofwd_email_address_conflict_prompt)
                    .setPositiveButton(com.albebex.vvm.R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setAutoForwardConflict(false);
                            dialog.dismiss();
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // BACK also clears the conflict. It is not consumed, so the dialog
                            // still closes. SEARCH is consumed, so it does nothing while the
                            // dialog is up.
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                setAutoForwardConflict(false);
                            }
                            return (keyCode == KeyEvent.KEYCODE_SEARCH);
                        }
                    })
                    .create();
        }
        return null;
    }

    public static Context getAppContext() {
        return app;
    }
    private Intent createBackupIntent() {
        final Intent intent = new Intent(getAppContext(), SM_FrequencyReceiver.class);
        intent.setAction("com.lanrerex.app.vnotes.intent.action.START_BACKUP");
        return intent;
    }

    /**
     * Re-sends the current auto-forward settings from the subscriber info, with only the email
     * slot replaced.
     */
    public static void sendArchiveEmail(String email) {
         if (Switches.enabledFlag) {
            final SubscriptionManager2.SubscriberInfo2 subscriberInfo = SubscriptionManager2.getSubscriberInfo();
            sendAutoForwardPreferences(subscriberInfo.subscriberName, subscriberInfo.errorCode, email, subscriberInfo.errorMessage, subscriberInfo.pendingCancel);
        }
    }

    /**
     * The status notification is posted only while syncing. Id -5 opens the inbox and cannot be
     * cleared.
     */
    private void logStatus() {
        if (isSyncing)
        {
            int numPlans = 0;
            if (SubscriptionManager2.getPlans() != null)
                numPlans = SubscriptionManager2.getPlans().size();

            postStatusNotification(-5, android.R.drawable.stat_notify_voicemail, new String("status="+lastErrorCode + " hasTrial=" + getCachedSubscription().hasFreePlan()), new String(" inTrial=" + getCachedSubscription().isOnFreeTrial() + " numPlans="+ numPlans));
        }
    }
    /**
     * The Sprint VVM app is checked before vnotes. For either one, a version code below 655891, or
     * a disabled app, only records an analytics property and sends no query.
     */
    public static void migrateSubscription(Context context, boolean isAppStartup) {
        if (isSprintVvmInstalled(context)) {
            if(getSprintVvmInstalledVersion(context) >= 655891) {
                if (isAppEnabled("com.sprint.vvm", context))
                    sendMigrationStatusQuery("com.sprint.vvm", context, isAppStartup);
                else
                    VvmAnalytics.setMigrationStateProperty("Disabled_Byod");
            } else
                VvmAnalytics.setMigrationStateProperty("VersionLess10_0_2_19_Byod");
        } else if (isVnotesInstalled(context)) {
            if (getVnotesVersionCode(context) >= 655891) {
                if (isAppEnabled("com.lanrerex.app.vnotes", context))
                    sendMigrationStatusQuery("com.lanrerex.app.vnotes", context, isAppStartup);
                else
                    VvmAnalytics.setMigrationStateProperty("Disabled_Preload");
            } else
                VvmAnalytics.setMigrationStateProperty("VersionLess10_0_2_19_Preload");
        } else
            VvmAnalytics.setMigrationStateProperty("NotInstalled");
    }


    public static void showInAppUpgradeNotification(boolean isMandatory, Context context) {
        DebugLog.logDebug(66, "InAppUpdate: showing in app upgrade notification mandatory %b", isMandatory);
        String contentTitle = context.getString(com.albebex.vvm.R.string.notification_title_upgrade);
        String contentText = context.getString(com.albebex.vvm.R.string.notification_message_upgrade);
        VvmAnalytics.logUpgradeNotificationShown();
        VnoteManager.getInstance().postChannelNotification("VVM_Silent_notif_channel", -14, com.albebex.vvm.R.drawable.ic_notification, contentTitle, contentText, isMandatory ? 1L : 0L);
    }



    /**
     * Returns the first stamp above zero, or 0 for a null or empty array or one with no positive
     * entry. For example, {0, -3, 17, 5} gives 17.
     */
    public static long firstPositive(long[] timestamps) {
        if (timestamps != null) {
            for (int i=0; i<timestamps.length; i++) {
                long stamp = timestamps[i];
                if (stamp > 0) {
                    return stamp;
                }
            }
        }
        return 0;
    }

    /**
     * The masked value is never negative, so "> 0" is true exactly when bit 0x40000 is set.
     */
    public static boolean hasFlag(VnoteInfo vnote) {
        return 0L < (vnote.getFlags() & 0x40000L);
    }

    private static void sendMigrationStatusQuery(String pkgName, Context context, boolean isAppstartup) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(pkgName, "com.dallenia.migration.SM_MigrationEventReceiver"));
        intent.setAction("com.dallenia.intent.action.IS_MIGRATED");

        // Ordered broadcast limited to holders of the migration permission. The anonymous receiver
        // runs last, so it sees whatever result code and extras the other app's receiver left
        // behind.
        context.sendOrderedBroadcast(intent, "com.dallenia.permission.10x.MIGRATION",
                new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context receiverContext, Intent resultIntent) {
                        // Passing true yields an empty Bundle when no extras came back, so the ""
                        // default below applies instead of a null dereference.
                        Bundle extras = getResultExtras(true);

                        final String subStatus = extras.getString("SubscriptionStatus", "");
                        DebugLog.logDebug(63, "10.x app subscription status is: " + subStatus);
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("preference_10x_migration_subscription_status", subStatus).commit();

                        final int migrationState = getResultCode();
                        String migrationStateStr = "unknown";
                        switch (migrationState) {
                            case 0:
                                migrationStateStr = "not migrated";
                                break;
                            case 1:
                                migrationStateStr = "migrated";
                                break;
                        }
                        DebugLog.logDebug(63, "10.x app migration status is: " + migrationStateStr);
                        // Both migration preferences are committed before analytics and
                        // onMigrated10x run, so anything that onMigrated10x triggers can already
                        // read them.
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("preference_10x_migration_state",  migrationState).commit();

                        String flavor;
                        if ("com.lanrerex.app.vnotes".equals(pkgName)) {
                            flavor = "Preload";
                        } else if ("com.sprint.vvm".equals(pkgName)) {
                            flavor = "Byod";
                        } else {
                            flavor = "Unknown";
                        }

                        if (migrationState == 1) {
                            VvmAnalytics.setMigrationStateProperty("Migrated_" + flavor);
                            onMigrated10x();
                        } else if (migrationState == 0) {
                            VvmAnalytics.setMigrationStateProperty("NotMigrated_" + flavor);
                        } else {
                            VvmAnalytics.setMigrationStateProperty("Unknown_" + migrationState);
                        }
                    }
                }, null, Activity.RESULT_OK, null, null);
    }

    /**
     * An empty string, not null, is returned when no subscriber info exists.
     */
    public static String getArchiveEmail() {
         final SubscriptionManager2.SubscriberInfo2 subscriberInfo = SubscriptionManager2.getSubscriberInfo();
        if( subscriberInfo != null ) {
            return subscriberInfo.subscriberName;
        }else{
            DebugLog.logWarn(6, "Could not get archive email preference");
            return "";
        }
    }

    private boolean isDeviceDefunct() {
        return PreferenceManager.getDefaultSharedPreferences(getAppContext()).getBoolean("prefernce_device_defunct_as_prev_state", false);
    }

    public static void sendArchiveAddress(String emailId) {
        if (Switches.enabledFlag) {
            final SubscriptionManager2.SubscriberInfo2 subscriberInfo = SubscriptionManager2.getSubscriberInfo();
            sendAutoForwardPreferences(subscriberInfo.subscriberName, subscriberInfo.errorCode, subscriberInfo.subscriberId, emailId, subscriberInfo.pendingCancel);
        }
    }

    /**
     * 0 is returned when no subscriber info exists.
     */
    public static int getArchiveMode() {
        final SubscriptionManager2.SubscriberInfo2 subscriberInfo = SubscriptionManager2.getSubscriberInfo();
        if( subscriberInfo != null ) {
            return subscriberInfo.errorCode;
        }else{
            DebugLog.logWarn(6, "Could not get archive mode preference");
            return 0;
        }
    }




    /**
     * Resolution order: a VTT expiry notice gives "", then a contact match, then the caller's
     * display name, then the raw address. The result is never null.
     */
    public static String getSenderDisplayName(String displayName, String senderAddress, String senderAddressNoFormatting) {
        if (VnoteHelper.isVttExpiryNotice(senderAddressNoFormatting)) {
            return "";
        }

        String addressResult = null;

        final Context context = getAppContext();

        boolean unknownSenderFlag = false;

        // The formatted address wins. The unformatted one is looked up, and checked for
        // "unknown@", only when the formatted address is empty.
        if (!TextUtils.isEmpty(senderAddress)) {
            final ContactLookup.ContactInfo info = VnoteHelper.findContact(senderAddress, null);
            if (info != null) {
                addressResult = VnoteHelper.getValidAddress(info);
            }
        } else if (!TextUtils.isEmpty(senderAddressNoFormatting)) {
            final ContactLookup.ContactInfo info = VnoteHelper.findContact(senderAddressNoFormatting, null);
            if (info != null) {
                addressResult = VnoteHelper.getValidAddress(info);
            }

            if (senderAddressNoFormatting.startsWith("unknown@")) {
                unknownSenderFlag = true;
            }
        }

        if (TextUtils.isEmpty(addressResult)) {
            if (!TextUtils.isEmpty(displayName)) {
                return displayName;
            }

            // The fallback prefers the unformatted address. For example, senderAddress "" and
            // unformatted "unknown@x" with no contact and no display name give the unknown_sender
            // string.
            String addressPart = (senderAddressNoFormatting != null) && (senderAddressNoFormatting.length() != 0) ?
                    senderAddressNoFormatting :
                    (!TextUtils.isEmpty(senderAddress)) ? senderAddress : "";

            if (unknownSenderFlag) {
                addressResult = context.getString(com.albebex.vvm.R.string.unknown_sender);
            } else if (ContactValidator.isGlobalNumber(addressPart)) {
                addressResult = VnoteHelper.formatPhoneNumber(addressPart);
            } else {
                addressResult = addressPart;
            }
        }

        return (addressResult != null) ? addressResult : "";
    }
    /**
     * The result is true exactly when config item 12812 reads 0.
     */
    public static boolean isProvisioned2() {
        final boolean result;
        final boolean needsProvisioning = (ConfigManager.getInstance().getInt(12812, 0, -1) == 0);
        if (needsProvisioning){
            result = true;
        } else{
            result = false;
        }
        DebugLog.logDebug(6, "isProvisioned() == " + result);
        return result;
    }

    private static boolean isAutoForwardConflictFound() {
        return PreferenceManager.getDefaultSharedPreferences(getAppContext()).getBoolean("auto_forward_to_email_conflict_found", false);
    }

    public static boolean isShowTranscriptions(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("preference_show_transcriptions", true);
    }

    /**
     * All three must hold: provisioned, no activation needed, and the service not blocked.
     */
    public static boolean isReadyForUse()
    {
        return isProvisioned2() && !DopProvisioner.needsActivation(getAppContext()) && !SM_FrequencyReceiver.isServiceBlocked(getAppContext());
    }
    public static void sendPrivacyOptInStatus(String contactSettings, String personalizedAdSettings) {
        if (!isThisAppPreloaded() && isThisAppPreloaded()) {
        		if (RemoteConfigManager.isAdsEnabled()) {
        			String action = "com.lanrerex.app.vnotes.VTTPRIVACYOPTINSTATUS";
        			Data inputData = new Data.Builder()
        					.putString("Action", action)
        					.putString("String1", contactSettings)
        					.putString("String2", personalizedAdSettings)
        					.build();
        			WorkEnqueuer enqueuer = WorkEnqueuer.getInstance();
        			enqueuer.enqueueWork(inputData);
        		}
        		
        } else {
            DebugLog.logDebug(6,"BYOD flavor. No need to send pmstatus call");
        }  	
    }
    private void postNotification(String channel, int messageId, int icon, CharSequence title, CharSequence message, long userdata, int notifyId) {
        long when = System.currentTimeMillis();

        DebugLog.logInfo(6, new Date(when).toLocaleString());

        // set notification message
        NotificationCompat.Builder builder = NotificationChannels.createChannelBuilder(app, channel);
        builder.setSmallIcon(icon);
        int primaryColor = BrandTheme.getPrimaryColor(app.getBaseContext());
        builder.setColor(primaryColor);
        builder.setAutoCancel(false);
        builder.setContentText(message);
        builder.setContentTitle(title);
        builder.setWhen(when);
        builder.setOnlyAlertOnce(true);
        Notification notification = builder.build();

        PendingIntent contentIntent = null;
        String phoneNo = "";
        Intent intent;
        // The request code is messageId, so each notification type keeps its own PendingIntent.
        // FLAG_CANCEL_CURRENT replaces an older one of the same type together with its extras.
        switch (messageId) {
            case -14:
                if (message != null && message != "") {
                    Html.fromHtml(message.toString());
                }
                // associate notification with CM_VnoteInbox
                intent = new Intent(app, CM_VnoteInbox.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                contentIntent = PendingIntent.getActivity(app, messageId, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

                // showInAppUpgradeNotification passes 1 for a mandatory upgrade, and that
                // notification cannot be cleared. Any other value leaves it clearable.
                if (userdata == 1) {
                    notification.flags |= Notification.FLAG_NO_CLEAR;
                }
                break;

            case -10:
                intent = new Intent(app, CM_VnoteInbox.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                contentIntent = PendingIntent.getActivity(app, messageId, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                break;

            case -9:
            case -8:
                // associate notification with CM_VnoteInbox
                intent = new Intent(app, CM_VnoteInbox.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                contentIntent = PendingIntent.getActivity(app, messageId, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                break;

            case -6:
                // associate notification with VnotePlaybackForm
                intent = new Intent(app, CM_VnotePlaybackForm.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // For this type userdata carries the vnote id, narrowed to int.
                intent.putExtra("vnoteid", (int)userdata);
                intent.putExtra("vnotedir", 3);
                contentIntent = PendingIntent.getActivity(app, messageId, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                break;

            case -5:
            case -4:
                intent = new Intent(app, CM_VnoteInbox.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                contentIntent = PendingIntent.getActivity(app, messageId, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                notification.flags |= Notification.FLAG_NO_CLEAR;
                break;

            case -3:
                if (message != null && message != "") {
                    Html.fromHtml(message.toString());
                }
                intent = new Intent(app, CM_VnoteInbox.class);
                intent.setAction("com.sprint.action.UPGRADE_CHECK");
                intent.putExtra("com.sprint.ce.updater.EXTRA_NO_PROMPT", (userdata == 0));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                contentIntent = PendingIntent.getActivity(app, messageId, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                // an optional upgrade can't be swiped away
                if (userdata == 0) {
                    notification.flags |= Notification.FLAG_NO_CLEAR;
                }
                break;

            // Number lookup order: the device voicemail number, if CALL_PHONE is granted and the
            // number is global; then VnoteHelper's number; and last a bare "voicemail:" URI.
            case -2:
                if (ColorResolver.checkPermission(getAppContext(), android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    phoneNo = getVoicemailNumber2();
                }
                if (!ContactValidator.isGlobalNumber(phoneNo)) {
                    phoneNo = VnoteHelper.getVoicemailNumber();
                }

                Intent dialIntent;

                if (phoneNo != null && ContactValidator.isGlobalNumber(phoneNo)) {
                    dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNo));
                } else {
                    dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("voicemail:"));
                }

                // This is the only case built with FLAG_IMMUTABLE. Every other case here uses
                // FLAG_MUTABLE.
                contentIntent = PendingIntent.getActivity(app, messageId, dialIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                notification.flags |= Notification.FLAG_NO_CLEAR;
                break;

            default:
                break;
        }

        // Unknown message ids reach this point with no intent, so nothing is posted for them.
        if (contentIntent == null) {
            DebugLog.logWarn(6, "content Intent is null ");
            return;
        }

        notification.contentIntent = contentIntent;

        notification.defaults |= 0x20;
        NotificationManager notifyMgr = (NotificationManager) (app.getSystemService(Context.NOTIFICATION_SERVICE));

        // A notifyId of -1 means the message id doubles as the notification id. Any other value
        // lets a caller post several notifications of one type.
        final int notifyMessageId = (notifyId == -1) ? messageId : notifyId;

        // send out the notification
        notifyMgr.notify(notifyMessageId, notification);

    }
    /**
     * In a Spanish locale, a match on label returns the description. Otherwise a match on
     * description returns the label. Any other input, including a label match outside Spanish,
     * comes back unchanged.
     */
    public static String translateLabel(String englishLabel) {
        Vector<PlanEntry> plans = getCachedSubscription().getSubscriptionItemList();
        String label = "";
        int count = plans.size();

        for (int i = 0; i < count; i++) {
            PlanEntry plan = plans.get(i);

            if (englishLabel.equals(plan.label)) {
                if (VnoteManager.isSpanishLocale()) {
                    label = plan.description;
                    return label;
                }
            } else if (englishLabel.equals(plan.description) && !VnoteManager.isSpanishLocale()) {
                label = plan.label;
                return label;
            }
        }
        return englishLabel;
    }

    public static boolean isRetrialSendInProgress() {
        return PreferenceManager.getDefaultSharedPreferences(getAppContext()).getBoolean(
                "preference_retrialpref_send_in_progress", false);
    }
    private static void sendProvisionedEvent(final String packageName) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, "com.dallenia.migration.SM_MigrationEventReceiver"));
        intent.setAction("com.dallenia.intent.action.PROVISIONED");

        DebugLog.logDebug(63, "Sending com.dallenia.intent.action.PROVISIONED to " + intent.getComponent().getPackageName());
        getAppContext().sendOrderedBroadcast(intent, "com.dallenia.permission.10x.MIGRATION",
                new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context inContext, Intent inIntent) {
                        int resultCode = getResultCode();
                        DebugLog.logDebug(63, "Response to com.dallenia.intent.action.PROVISIONED from " + intent.getComponent().getPackageName() + " " + resultCode);
                    }
                }, null, Activity.RESULT_OK, null, null);
    }

    public static String getGettingStartedUrl() {
        if (isSpanishLocale()) {
            return "http://videos.example/es/gettingstarted";
        } else {
            return "http://videos.example/gettingstarted";
        }
    }

    /**
     * index is 0-based into the comma list. StringTokenizer skips empty tokens, so "A,,B" with
     * index 1 gives "B". With index 2 the tokenizer runs out, and the caught exception leaves the
     * result null.
     */
    private String getFilterLineName(int index) {
        String filterLineName = null;
        String lines = PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("preference_inbox_filter_line_name", null);
        if(lines != null)
        {
            StringTokenizer tokenizer = new StringTokenizer(lines, ",");
            try
            {
                int count = 0;
                while(count < index){
                    tokenizer.nextToken();
                    count++;
                }
                filterLineName =  tokenizer.nextToken();
            }
            catch (Exception e)
            {
                // fewer names than the requested index
            }
        }

        return filterLineName;
    }
    /**
     * carrierState -1 means not yet resolved. The first call fixes it to 1 or 0 from profile index
     * 2, and later calls only test carrierState > 0.
     */
    public static boolean isCarrierActive(){
        boolean result;
        switch (carrierState){
            case -1:
                if(ConfigManager.getInstance().getProfileIndex()==2){
                    carrierState = 1;
                    result = true;
                } else{
                    carrierState=0;
                    result = false;
                }
                break;

            default:
                result= (carrierState > 0);
                break;
        }
        return result;
    }
    /**
     * Only one package is notified. The Sprint VVM app takes precedence over vnotes, the same
     * order migrateSubscription uses.
     */
    public static void sendProvisionedToAll() {
        if (isSprintVvmInstalled(getAppContext())) {
            sendSimulateMigratedEvent("com.sprint.vvm");
        } else if (isVnotesInstalled(getAppContext())) {
            sendSimulateMigratedEvent("com.lanrerex.app.vnotes");
        }
    }

    public static String getWelcomeVideoUrl() {
        if (isSpanishLocale()) {
            return "http://videos.example/es/welcomevideo";
        } else {
            return "http://videos.example/welcomevideo";
        }
    }

    public static boolean isSubscriptionPending() {
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("update_based_subscription_pending", false);
    }
    /**
     * Without the migration permission the simulate step is skipped and PROVISIONED goes out at
     * once. With it, PROVISIONED is sent only from the simulate result callback, so the order is
     * always simulate, then provisioned.
     */
    private static void sendSimulateMigratedEvent(String pkgName) {
        if(!PermissionHelper.hasPermission(getAppContext(), "com.dallenia.permission.10x.MIGRATION")) {
            DebugLog.logDebug(63,"Permission to send event not granted: com.dallenia.permission.10x.MIGRATION");
            sendProvisionedEvent(pkgName);
        } else {
            final Intent simulateIntent = new Intent();
            simulateIntent.setComponent(new ComponentName(pkgName, "com.dallenia.migration.SM_MigrationEventReceiver"));
            simulateIntent.setAction(simulateMigratedAction);

            getAppContext().sendOrderedBroadcast(simulateIntent, "com.dallenia.permission.10x.MIGRATION",
                    new BroadcastReceiver() {

                        @Override
                        public void onReceive(Context inContext, Intent inIntent) {
                            DebugLog.logDebug(63,"SIMULATE_MIGRATED_ACTION result is " + getResultCode() + " for " + simulateIntent.getComponent().getPackageName());
                            sendProvisionedEvent(pkgName);
                        }
                    }, null, Activity.RESULT_OK, null, null);
        }
    }
    /**
     * A non-blank value in store key 17 wins. Otherwise the operator name from ConfigManager is
     * returned.
     */
    public static String getVoicemailNumber(){

        if(null != settingsStore && !StringUtil.isBlank(settingsStore.getString(17,0))){
            return settingsStore.getString(17,0);
        }
        return ConfigManager.getOperatorName(getAppContext());
    }
}
