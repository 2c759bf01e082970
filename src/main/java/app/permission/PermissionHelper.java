/*
 * Requests Android runtime permissions for an activity and reacts to the results.
 * requestAllPermissions gathers every missing permission into one batch under request code 1 and
 * records each permission's position in that batch in a static index field.
 * handlePermissionResults later reads grantResults at those positions, logs each outcome, runs
 * follow-up work and tells a CM_VnoteInbox activity whether required permissions are still
 * missing. requestSinglePermission asks for one permission, using its type as the request code.
 * Both request paths set a shared requestInProgress flag under the class lock, and handling a
 * result clears it. On API 31 and later, exact alarm access is requested through a system settings
 * screen before any runtime batch.
 */
package app.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

import com.lanrerex.app.activities.SM_DialogActivity;
import com.lanrerex.app.vnotes.AutoExportDialog;
import com.lanrerex.app.vnotes.CM_VnoteInbox;
import com.lanrerex.app.vnotes.VnoteHelper;
import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.app.worker.SMFWorker;
import com.lanrerex.integration.app.CM_App;
import com.albebex.vvm.R;
import com.dallenia.common.utils.AppInfoUtils;
import com.dallenia.common.utils.PhoneNumberNormalizer;
import com.dallenia.utils.ProvisioningStepTracker;
import analytics.VoicemailEventLogger;
import app.config4.ConfigManager;
import remoteconfig.RemoteConfigManager;
import app.logging.DebugLog;
import app.smf.SubscriberPrefs;
import metrics.VvmAnalytics;
import mms.VoicemailService;
import ui.dialog.ProgressDialog;

import java.util.ArrayList;
import java.util.List;

public abstract class PermissionHelper {

    /**
     * Position of each permission in the latest code-1 batch, or -1 when that permission was not
     * in it; handlePermissionResults uses these values as indexes into grantResults.
     */
    private static int phoneStateIndex = -1;
    private static int phoneNumbersIndex = -1;
    private static int smsReceiveIndex = -1;
    private static int storageIndex = -1;
    private static int audioIndex = -1;
    private static int contactsIndex = -1;
    private static int locationIndex = -1;
    private static int callPhoneIndex = -1;
    private static int sendSmsIndex = -1;
    private static int alarmIndex = -1;
    private static int notificationIndex = -1;
    private static int accountsIndex = -1;

    /**
     * Puts every index back to -1 before a new batch is built, so no position from an earlier
     * batch can point at the wrong grant result.
     */
    private static void resetIndices() {
        phoneStateIndex = -1;
        phoneNumbersIndex = -1;
        smsReceiveIndex = -1;
        storageIndex = -1;
        audioIndex = -1;
        contactsIndex = -1;
        locationIndex = -1;
        callPhoneIndex = -1;
        sendSmsIndex = -1;
        alarmIndex = -1;
        notificationIndex = -1;
        accountsIndex = -1;
    }

    /**
     * Dismissed at the end of code-1 result handling when it is showing and the activity is not
     * finishing.
     */
    private static ProgressDialog permissionDialog;

    /** The permission progress dialog is up over the activity. */
    public static boolean isPermissionDialogShowing(Activity activity) {
        return permissionDialog != null && permissionDialog.isShowing() && !activity.isFinishing();
    }
    /**
     * Set when a request is sent and cleared at the start of handlePermissionResults; while it is
     * set, requestSinglePermission returns without asking.
     */
    private static boolean requestInProgress;
    /**
     * Set by handlePermissionResults from the storage result of a code-1 batch.
     */
    public static boolean storageGranted;
    /**
     * Stops the exact alarm settings screen from being launched again while one launch is pending;
     * recheckPermissions clears it.
     */
    private static boolean exactAlarmRequested;

    /**
     * From API 30 (R) the phone number needs READ_PHONE_NUMBERS; earlier versions expose it
     * through READ_PHONE_STATE.
     */
    public static boolean canReadPhoneNumber(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return hasPermission(context, Manifest.permission.READ_PHONE_NUMBERS);
        } else {
            return hasPermission(context, Manifest.permission.READ_PHONE_STATE);
        }
    }

    /**
     * Returns true only when a code-1 request was sent. It returns false when nothing was missing
     * or when the exact alarm screen was opened instead. Each missing permission records the
     * current list size as its index before it is appended. For example, if phone state and
     * CALL_PHONE are missing and READ_PHONE_NUMBERS is granted, phoneStateIndex is 0,
     * callPhoneIndex is 1 and phoneNumbersIndex stays -1.
     */
    public static boolean requestAllPermissions(Activity activity) {
        DebugLog.logDebug(Log.ERROR, "in checkAllPermissions for " + activity);

        // Read before the lock is taken; the block below switches the flag off with
        // setHandleAllPermissions(activity, false) after considering SEND_SMS and location.
        final boolean bHandleAllPermissions = VnoteHelper.shouldHandleAllPermissions(activity);
        synchronized (PermissionHelper.class) {
            // Exact alarm access comes first: the settings screen opens and no runtime permissions
            // are asked until a later call finds alarms usable.
            if (Build.VERSION.SDK_INT >= 31 && !VnoteManager.canUseExactAlarms()) {
                requestExactAlarmPermission(activity);
                return false;
            }
            final List<String> permissions = new ArrayList<>();
            // Clears the positions from any earlier batch before new ones are assigned.
            resetIndices();
            if (activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // Phone state is checked while the list is still empty, so when it is missing its
                // index is always 0.
                phoneStateIndex = 0;
                permissions.add(Manifest.permission.READ_PHONE_STATE);
            } else {
                // Phone state is already granted, so the analytics properties and SIM info are
                // recorded now instead of waiting for a result.
                VvmAnalytics.setBrandProperty();
                VvmAnalytics.setVoicemailNumberProperty();
                PhoneNumberNormalizer.logSimInfo();
            }
            if (activity.checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED) {
                phoneNumbersIndex = permissions.size();
                permissions.add(Manifest.permission.READ_PHONE_NUMBERS);
            }
            if (activity.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                callPhoneIndex = permissions.size();
                permissions.add(Manifest.permission.CALL_PHONE);
            }
            if (activity.checkSelfPermission(Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
                smsReceiveIndex = permissions.size();
                permissions.add(Manifest.permission.RECEIVE_SMS);
            } else {
                // RECEIVE_SMS is already granted, so onSmsGranted may start provisioning without
                // waiting for a result.
                onSmsGranted(activity);
            }

            // POST_NOTIFICATIONS exists only from API 33, so it is asked for only there.
            if (Build.VERSION.SDK_INT >= 33
                    && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                notificationIndex = permissions.size();
                permissions.add(Manifest.permission.POST_NOTIFICATIONS);
            }
            // If either contacts or accounts is missing, both are added one after the other,
            // unless the contacts_ignored preference is set.
            if (activity.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
                    activity.checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                if (!PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("contacts_ignored", false)) {
                    contactsIndex = permissions.size();
                    permissions.add(Manifest.permission.READ_CONTACTS);
                    accountsIndex = permissions.size();
                    permissions.add(Manifest.permission.GET_ACCOUNTS);
                }
            }
            if (activity.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                    && !VnoteHelper.shouldRequestAccounts(activity)) {
                VnoteHelper.setRequestGetAccounts(activity, true);
            }
            if (bHandleAllPermissions) {
                if (activity.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                    sendSmsIndex = permissions.size();
                    permissions.add(Manifest.permission.SEND_SMS);
                }
                // Location also needs ads enabled in remote config. The request flag is set before
                // the permission is added, so later calls skip location while isRequestLocation
                // reports it.
                if (RemoteConfigManager.isAdsEnabled()
                        && activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && !VnoteHelper.isRequestLocation(activity)) {
                    VnoteHelper.setRequestLocation(activity, true);
                    locationIndex = permissions.size();
                    permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                }
                VnoteHelper.setHandleAllPermissions(activity, false);
            }
            // The array keeps the list order, which is what lets the stored indexes map grant
            // results back to permissions. requestInProgress is set before the request is sent.
            if (permissions.size() > 0) {
                requestInProgress = true;
                String[] permissionsArray = new String[permissions.size()];
                permissions.toArray(permissionsArray);
                // request code 1: must-have permissions
                activity.requestPermissions(permissionsArray, 1);
                return true;
            }
            // Nothing was missing, so no request is sent and requestInProgress is left as it was.
            return false;
        }
    }

    /**
     * Rule set used when the app is not preloaded. Contacts is only logged here; it does not
     * affect the result.
     */
    private static boolean hasByodPermissions(Context context) {
        final boolean hasPhoneState = hasPhoneStatePermission(context);
        final boolean canReadMDN = canReadPhoneNumber(context);
        final boolean hasNotification = hasNotificationPermission(context);
        DebugLog.logDebug(Log.ERROR, "BYOD: phone=" + hasPhoneState + ", canReadMDN=" + canReadMDN
                + ", " + "notification=" + hasNotification + ", contact=" + hasContactsPermission(context));
        return (hasPhoneState && hasNotification && canReadMDN);
    }

    public static boolean hasContactsPermission(Context context) {
        return hasPermission(context, Manifest.permission.READ_CONTACTS);
    }

    public static boolean hasAccountsPermission(Context context) {
        return hasPermission(context, Manifest.permission.GET_ACCOUNTS);
    }

    /**
     * Before API 33 notifications need no runtime grant, so they count as granted.
     */
    public static boolean hasNotificationPermission(Context context) {
        return Build.VERSION.SDK_INT < 33 || hasPermission(context, Manifest.permission.POST_NOTIFICATIONS);
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A preloaded install also needs the SEND_SMS grant through hasSmsPermission; other installs
     * need only phone state and phone number access. Notifications play no part in this check.
     */
    public static boolean hasProvisioningPermissions(Context context) {
        final boolean hasSms = hasSmsPermission(context);
        final boolean hasPhoneState = hasPhoneStatePermission(context);
        final boolean canReadMDN = canReadPhoneNumber(context);
        final boolean isPreload = VnoteManager.isPreloaded(context);
        DebugLog.logDebug(Log.ERROR, "isPermsGrantedForProvisioning(): " + "sms=" + hasSms + ", phone=" + hasPhoneState + ", canReadMDN="
                + canReadMDN + ", preload=" + isPreload);
        if (isPreload) {
            return hasSms && hasPhoneState && canReadMDN;
        }

        return hasPhoneState && canReadMDN;
    }

    public static boolean hasPhoneStatePermission(Context context) {
        return hasPermission(context, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Same as hasByodPermissions, but the SEND_SMS grant is also required.
     */
    private static boolean hasPreloadPermissions(Context context) {
        boolean hasPhoneState = hasPhoneStatePermission(context);
        final boolean canReadMDN = canReadPhoneNumber(context);
        final boolean hasNotification = hasNotificationPermission(context);
        final boolean hasSMS = hasSmsPermission(context);
        DebugLog.logDebug(Log.ERROR, "Preload: phone=" + hasPhoneState + ", canReadMDN=" + canReadMDN
                + ", notification=" + hasNotification + ", sms=" + hasSMS + ", contact=" + hasContactsPermission(context));
        return (hasPhoneState && hasNotification && hasSMS && canReadMDN);
    }

    /**
     * Picks the preload or BYOD rule set depending on VnoteManager.isPreloaded.
     */
    public static boolean hasRequiredPermissions(Context context) {
        if (VnoteManager.isPreloaded(context)) {
            return hasPreloadPermissions(context);
        } else {
            return hasByodPermissions(context);
        }
    }

    /**
     * Tests the SEND_SMS grant, which the provisioning and preload checks rely on.
     */
    public static boolean hasSmsPermission(Context context) {
        return hasPermission(context, Manifest.permission.SEND_SMS);
    }

    /**
     * Opens the system screen for scheduling exact alarms for this package, with request code 25.
     * While exactAlarmRequested is set, later calls only log, so the repeated checks in
     * requestAllPermissions and handlePermissionResults do not stack screens.
     */
    public static void requestExactAlarmPermission(Activity activity) {
        if (!exactAlarmRequested) {
            exactAlarmRequested = true;
            DebugLog.logDebug(Log.ERROR, "Launching android.settings.REQUEST_SCHEDULE_EXACT_ALARM");
            Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivityForResult(intent, 25);
        } else {
            DebugLog.logDebug(Log.ERROR, "android.settings.REQUEST_SCHEDULE_EXACT_ALARM request is pending");
        }
    }

    /**
     * Clears the pending flag first so the alarm screen can open again, then applies the same gate
     * as requestAllPermissions to choose between that screen and the runtime batch.
     */
    public static void recheckPermissions(Activity activity) {
        exactAlarmRequested = false;
        if (Build.VERSION.SDK_INT >= 31 && !VnoteManager.canUseExactAlarms()) {
            requestExactAlarmPermission(activity);
        } else {
            requestAllPermissions(activity);
        }
    }

    /**
     * Runs after READ_PHONE_STATE is granted in a code-1 result. It posts UI event 170 through
     * VoicemailService, queues a SIM change check, clears the ConfigManager cache, and refreshes
     * SIM and analytics data and the carrier check.
     */
    private static void onPhoneGranted(Context context) {
        DebugLog.logDebug(Log.DEBUG, "SMF: onPhoneGranted");
        final VoicemailService worker = VoicemailService.getInstance();
        worker.sendUiEventWithData(170, 0L, 0L, null, true);
        CM_App.enqueueSimChangeCheck(context);
        ConfigManager.getInstance().clearCache();
        PhoneNumberNormalizer.logSimInfo();
        VvmAnalytics.setBrandProperty();
        VvmAnalytics.setVoicemailNumberProperty();
        ProvisioningStepTracker.getInstance().checkSupportedCarrier();
    }

    /**
     * Sends the same UI event and SIM check as onPhoneGranted, but without the cache clear or the
     * analytics. It runs when READ_PHONE_NUMBERS is granted.
     */
    private static void sendThemeChangedEvent(Context context) {
        DebugLog.logDebug(62, "Sending VN_EVENT_THEME_CONFIGURATION_CHANGED...");
        final VoicemailService worker = VoicemailService.getInstance();
        worker.sendUiEventWithData(170, 0L, 0L, null, true);
        CM_App.enqueueSimChangeCheck(context);
    }

    /**
     * Starts provisioning only when the app is preloaded, not yet provisioned, and the device is
     * active and subscribed; in every other case it does nothing.
     */
    private static void onSmsGranted(Context context) {
        if (VnoteManager.isThisAppPreloaded()
                && !VnoteManager.isProvisioned()
                && SubscriberPrefs.isDeviceActiveAndSubscribed(context)) {
            DebugLog.logDebug(Log.DEBUG, "SMF: onSMSGranted: sending DO_PROVISION...");
            SMFWorker.runActionNow(context, "com.lanrerex.app.vnotes.intent.action.DO_PROVISION");
        }
    }

    /**
     * permissionType is also the request code, so handlePermissionResults dispatches on it.
     * Location and storage are asked only while their stored request flag is unset. When a request
     * is skipped or the type is unknown, requestInProgress is cleared again so later requests are
     * not blocked.
     */
    public static void requestSinglePermission(Activity activity, String permission, int permissionType) {
        DebugLog.logDebug(Log.ERROR, "in processPermission");
        synchronized (PermissionHelper.class) {
            // A pending request from either path blocks this one until its results arrive.
            if (requestInProgress) {
                return;
            }
            requestInProgress = true;
            switch (permissionType) {
                // Contacts and audio are always sent; no stored flag limits them.
                case 2: // contacts
                case 3: // audio
                    activity.requestPermissions(new String[]{permission}, permissionType);
                    break;
                case 4: // location
                    if (!VnoteHelper.isRequestLocation(activity)) {
                        VnoteHelper.setRequestLocation(activity, true);
                        activity.requestPermissions(new String[]{permission}, permissionType);
                    } else {
                        requestInProgress = false;
                    }
                    break;
                case 5: // storage
                    if (!VnoteHelper.isRequestExternalStorage(activity)) {
                        VnoteHelper.setRequestExternalStorage(activity, true);
                        activity.requestPermissions(new String[]{permission}, permissionType);
                    } else {
                        requestInProgress = false;
                    }
                    break;
                default:
                    // Any other type, such as 1 or 8, is not sent.
                    DebugLog.logDebug(Log.ERROR, "processPermission: Ignoring requestCode " + permissionType);
                    requestInProgress = false;
                    break;
            }
        }
    }

    /**
     * Takes the same arguments Android passes to onRequestPermissionsResult. For code 1 it maps
     * results through the index fields and builds a text that lists the denied required groups. It
     * then chooses a re-request prompt, an exit-to-settings prompt, a contacts prompt, or resumes
     * the inbox. Codes 2 to 5 and 8 read only grantResults[0]. Exact alarm access is checked again
     * after the results are handled.
     */
    public static void handlePermissionResults(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        DebugLog.logDebug(6, "entering processRequestPermissionResults for " + activity);
        synchronized (PermissionHelper.class) {
            // Cleared first, even when the results are empty, so an interrupted request cannot
            // block later ones.
            requestInProgress = false;
            // Android delivers empty arrays when a request is interrupted. Nothing is handled
            // then, not even the exact alarm check or the final logging.
            if (permissions.length == 0 || grantResults.length == 0) {
                return;
            }
            String smsText = "";
            // Built once and reused by every toast that points the user to the app's settings.
            Intent settingsIntent = AppInfoUtils.createAppSettingsIntent(activity);
            if (requestCode == 1) {
                // Every recorded index must fall inside grantResults, or code-1 handling stops
                // before any array read. For example, storageIndex 3 with only 3 results returns
                // here. The index fields then keep their values.
                if (smsReceiveIndex != -1 && grantResults.length <= smsReceiveIndex) {
                    return;
                }
                if (storageIndex != -1 && grantResults.length <= storageIndex) {
                    return;
                }
                if (phoneStateIndex != -1 && grantResults.length <= phoneStateIndex) {
                    return;
                }
                if (phoneNumbersIndex != -1 && grantResults.length <= phoneNumbersIndex) {
                    return;
                }
                if (contactsIndex != -1 && grantResults.length <= contactsIndex) {
                    return;
                }
                if (locationIndex != -1 && grantResults.length <= locationIndex) {
                    return;
                }
                if (audioIndex != -1 && grantResults.length <= audioIndex) {
                    return;
                }
                if (callPhoneIndex != -1 && grantResults.length <= callPhoneIndex) {
                    return;
                }
                if (sendSmsIndex != -1 && grantResults.length <= sendSmsIndex) {
                    return;
                }
                if (alarmIndex != -1 && grantResults.length <= alarmIndex) {
                    return;
                }
                if (notificationIndex != -1 && grantResults.length <= notificationIndex) {
                    return;
                }
                if (accountsIndex != -1 && grantResults.length <= accountsIndex) {
                    return;
                }

                // shouldReRequest becomes true if any denied required permission can still show a
                // rationale. missingRequired becomes true if any required permission is denied.
                boolean shouldReRequest;
                boolean missingRequired;
                // A nonzero result means denied, because PackageManager.PERMISSION_GRANTED is 0.
                // An SMS denial counts as required only when the app is preloaded; otherwise it is
                // only logged.
                if (smsReceiveIndex != -1 && grantResults[smsReceiveIndex] != 0) {
                    // sms
                    VoicemailEventLogger.logSmsPermission(false);
                    if (VnoteManager.isThisAppPreloaded()) {
                        smsText = activity.getString(R.string.permission_dialog_sms);
                        shouldReRequest = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECEIVE_SMS);
                        DebugLog.logDebug(6, "processRequestPermissionResults: shouldShowRequestPermissionRationale for %s %s",
                                Manifest.permission.RECEIVE_SMS,
                                (shouldReRequest) ? "true" : "false");
                        missingRequired = true;
                    } else {
                        shouldReRequest = false;
                        missingRequired = false;
                    }
                } else {
                    if (smsReceiveIndex != -1 && grantResults[smsReceiveIndex] == 0) {
                        onSmsGranted(activity);
                        VoicemailEventLogger.logSmsPermission(true);
                    }
                    shouldReRequest = false;
                    missingRequired = false;
                }
                // Storage joins the required set only when the inbox is kept on the SD card.
                if (AutoExportDialog.isInboxOnSdcard() && storageIndex != -1 && grantResults[storageIndex] != 0) {
                    // storage
                    VoicemailEventLogger.logMediaFilesPermission(false);
                    smsText = smsText + activity.getString(R.string.permission_dialog_storage);
                    missingRequired = true;
                } else if (storageIndex != -1 && grantResults[storageIndex] == 0) {
                    VoicemailEventLogger.logMediaFilesPermission(true);
                }
                // Keeps the phone text and the denial log from being added a second time when
                // READ_PHONE_NUMBERS is denied as well.
                boolean phoneDenied;
                if (phoneStateIndex != -1 && grantResults[phoneStateIndex] != 0) {
                    // phone
                    VoicemailEventLogger.logPhoneCallsPermission(false);
                    smsText = smsText + activity.getString(R.string.permission_dialog_phone);
                    boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE);
                    // Using |= keeps an earlier true, so a single permission that can still show a
                    // rationale is enough to select the re-request dialog.
                    shouldReRequest |= rationale;
                    DebugLog.logDebug(6, "processRequestPermissionResults: shouldShowRequestPermissionRationale for %s %s",
                            Manifest.permission.READ_PHONE_STATE,
                            (rationale) ? "true" : "false");
                    missingRequired = true;
                    phoneDenied = true;
                } else {
                    if (phoneStateIndex != -1 && grantResults[phoneStateIndex] == 0) {
                        onPhoneGranted(activity);
                        VoicemailEventLogger.logPhoneCallsPermission(true);
                    }
                    phoneDenied = false;
                }
                if (phoneNumbersIndex != -1 && grantResults[phoneNumbersIndex] != 0) {
                    if (!phoneDenied) {
                        VoicemailEventLogger.logPhoneCallsPermission(false);
                        smsText = smsText + activity.getString(R.string.permission_dialog_phone);
                    }
                    boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_NUMBERS);
                    shouldReRequest |= rationale;
                    DebugLog.logDebug(6, "processRequestPermissionResults: shouldShowRequestPermissionRationale for %s %s",
                            Manifest.permission.READ_PHONE_NUMBERS,
                            (rationale) ? "true" : "false");
                    missingRequired = true;
                } else if (phoneNumbersIndex != -1 && grantResults[phoneNumbersIndex] == 0) {
                    sendThemeChangedEvent(activity);
                    VoicemailEventLogger.logPhoneCallsPermission(true);
                }

                // A notification denial adds its text and counts as required. Its outcome is
                // logged through logAudioPermissionSetting.
                if (Build.VERSION.SDK_INT >= 33 && notificationIndex != -1 && grantResults[notificationIndex] != 0) {
                    // notification
                    VoicemailEventLogger.logAudioPermissionSetting(false);
                    smsText = smsText + activity.getString(R.string.permission_dialog_notification);
                    boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS);
                    shouldReRequest |= rationale;
                    DebugLog.logDebug(6, "processRequestPermissionResults: shouldShowRequestPermissionRationale for %s %s",
                            Manifest.permission.POST_NOTIFICATIONS,
                            (rationale) ? "true" : "false");
                    missingRequired = true;
                } else {
                    if (notificationIndex != -1 && grantResults[notificationIndex] == 0) {
                        VoicemailEventLogger.logAudioPermissionSetting(true);
                    }
                }
                // Runs whether or not the inbox is on the SD card: it shows a settings toast,
                // records storageGranted, and sets the storage request flag if it is not already
                // set.
                if (storageIndex != -1 && grantResults[storageIndex] != 0) {
                    // alertToastStorage
                    VoicemailEventLogger.logMediaFilesPermission(false);
                    ToastBottomSheet.getInstance().enqueue(activity, activity.getString(R.string.permission_prompt_storage), activity.getString(R.string.permission_dialog_settings), settingsIntent);
                    storageGranted = false;
                    if (!VnoteHelper.isRequestExternalStorage(activity)) {
                        VnoteHelper.setRequestExternalStorage(activity, true);
                    }
                } else if (storageIndex != -1 && grantResults[storageIndex] == 0) {
                    VoicemailEventLogger.logMediaFilesPermission(true);
                    storageGranted = true;
                }
                // A contacts denial is never required; it leads to the contacts prompt below only
                // when nothing required is missing.
                boolean contactsDenied;
                if (contactsIndex != -1 && grantResults[contactsIndex] != 0) {
                    // contacts
                    VoicemailEventLogger.logContactsPermission(false);
                    contactsDenied = true;
                } else {
                    if (contactsIndex != -1 && grantResults[contactsIndex] == 0) {
                        VoicemailEventLogger.logContactsPermission(true);
                    }
                    contactsDenied = false;
                }
                // Either outcome sets the accounts request flag.
                if (accountsIndex != -1 && grantResults[accountsIndex] != 0) {
                    // contacts
                    VnoteHelper.setRequestGetAccounts(activity, true);
                } else if (accountsIndex != -1 && grantResults[accountsIndex] == 0) {
                    VnoteHelper.setRequestGetAccounts(activity, true);
                }

                // Results at alarmIndex are logged as the nearby devices permission, on API 31 and
                // later only.
                if (Build.VERSION.SDK_INT >= 31) {
                    if (alarmIndex != -1 && grantResults[alarmIndex] != 0) {
                        VoicemailEventLogger.logNearbyDevicesPermission(false);
                    } else if (alarmIndex != -1 && grantResults[alarmIndex] == 0) {
                        VoicemailEventLogger.logNearbyDevicesPermission(true);
                    }
                }
                if (locationIndex != -1 && grantResults[locationIndex] != 0) {
                    // location
                    VoicemailEventLogger.logLocationPermission(false);
                    // The location toast appears only once, guarded by the location toast
                    // preference.
                    if (!VnoteHelper.isLocationToastEnabled(activity)) {
                        VnoteHelper.setToastLocationPreference(activity, true);
                        ToastBottomSheet.getInstance().enqueue(activity, activity.getString(R.string.permission_prompt_location), activity.getString(R.string.permission_dialog_settings), settingsIntent);
                    }
                } else if (locationIndex != -1 && grantResults[locationIndex] == 0) {
                    VoicemailEventLogger.logLocationPermission(true);
                }
                if (audioIndex != -1 && grantResults[audioIndex] != 0) {
                    // audio
                    VoicemailEventLogger.logAudioPermission(false);
                    ToastBottomSheet.getInstance().enqueue(activity, activity.getString(R.string.permission_prompt_audio), activity.getString(R.string.permission_dialog_settings), settingsIntent);
                } else if (audioIndex != -1 && grantResults[audioIndex] == 0) {
                    VoicemailEventLogger.logAudioPermission(true);
                }
                // Every index is reset after handling, so a later code-1 result cannot read
                // positions from this batch.
                phoneStateIndex = -1;
                contactsIndex = -1;
                locationIndex = -1;
                phoneNumbersIndex = -1;
                audioIndex = -1;
                storageIndex = -1;
                smsReceiveIndex = -1;
                accountsIndex = -1;
                notificationIndex = -1;
                alarmIndex = -1;
                sendSmsIndex = -1;
                callPhoneIndex = -1;
                // show dialog
                DebugLog.logDebug(6,
                        "processRequestPermissionResults: missMustHavePermission %s  " + "shouldReRequestPermissions %s for %s",
                        (missingRequired) ? "true" : "false",
                        (shouldReRequest) ? "true" : "false", activity);
                // The message is a prefix, then the denied groups in order, then a suffix. For
                // example, SMS and phone denied in a preloaded app with a rationale available
                // gives the re-request prefix, the SMS text, the phone text and the "allow in
                // following" suffix. Only a CM_VnoteInbox activity shows the prompt.
                if (missingRequired) { // miss must have permissions
                    if (activity instanceof CM_VnoteInbox inbox) {
                        if (shouldReRequest) {
                            inbox.onMissedPermission(activity.getString(R.string.permission_re_request_dialog_prefix_text)
                                    + smsText + activity.getString(R.string.permission_dialog_text_allow_in_following),
                                    true, false);
                        } else {
                            inbox.onMissedPermission(activity.getString(R.string.permission_exit_dialog_prefix_text)
                                            + smsText + activity.getString(R.string.permission_dialog_text_system_settings),
                                    false, true);
                        }
                    }
                } else {
                    // With every required permission granted, a contacts denial prompts again
                    // unless contacts_ignored is set. The text adds system-settings guidance when
                    // no rationale can be shown.
                    if (contactsDenied) {
                        if (!PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("contacts_ignored", false)) {

                            if (activity instanceof CM_VnoteInbox inbox) {
                                if (shouldShowContactsRationale(activity)) {
                                    inbox.onMissedPermission(activity.getString(R.string.permission_prompt_contacts_re_request),
                                            true, false);
                                } else {
                                    inbox.onMissedPermission(activity.getString(R.string.permission_prompt_contacts_re_request)
                                                    + activity.getString(R.string.permission_dialog_text_system_settings_contacts),
                                            false, false);
                                }
                            }
                        }

                    } else if (activity instanceof CM_VnoteInbox inbox) {
                        // Reached only when contacts were granted or were not part of the batch.
                        inbox.startAppWorkerIfPermitted();
                        inbox.resumeAfterPermissions();
                    }
                }
                if (permissionDialog != null
                        && permissionDialog.isShowing()
                        && !activity.isFinishing()) {
                    permissionDialog.dismiss();
                }
            }
            // Runs after every non-empty result, whatever its request code.
            if (Build.VERSION.SDK_INT >= 31 && !VnoteManager.canUseExactAlarms()) {
                requestExactAlarmPermission(activity);
            }
            // Codes 8, 5, 3, 4 and 2 each read only grantResults[0].
            if (requestCode == 8) {
                if (grantResults[0] != 0) {
                    VoicemailEventLogger.logMediaFilesPermission(false);
                } else {
                    VoicemailEventLogger.logMediaFilesPermission(true);
                    if (activity instanceof SM_DialogActivity dialogActivity) {
                        dialogActivity.showUpgradePrompt();
                    }
                }
            } else if (requestCode == 5) {
                // alertToastStorage
                if (grantResults[0] != 0) {
                    VoicemailEventLogger.logMediaFilesPermission(false);
                    ToastBottomSheet.getInstance().enqueue(activity, activity.getString(R.string.permission_prompt_storage), activity.getString(R.string.permission_dialog_settings), settingsIntent);
                } else {
                    VoicemailEventLogger.logMediaFilesPermission(true);
                }
                // The drawer refreshes whatever the storage result was.
                if (activity instanceof SM_DialogActivity dialogActivity) {
                    dialogActivity.refreshDrawer();
                }
            } else if (requestCode == 3) {
                if (grantResults[0] != 0) {
                    VoicemailEventLogger.logAudioPermission(false);
                    ToastBottomSheet.getInstance().enqueue(activity, activity.getString(R.string.permission_prompt_audio), activity.getString(R.string.permission_dialog_settings), settingsIntent);
                } else {
                    VoicemailEventLogger.logAudioPermission(true);
                }
            } else if (requestCode == 4) {
                if (grantResults[0] != 0) {
                    VoicemailEventLogger.logLocationPermission(false);
                    if (!VnoteHelper.isLocationToastEnabled(activity)) {
                        VnoteHelper.setToastLocationPreference(activity, true);
                        ToastBottomSheet.getInstance().enqueue(activity, activity.getString(R.string.permission_prompt_location), activity.getString(R.string.permission_dialog_settings), settingsIntent);
                    }
                } else {
                    VoicemailEventLogger.logLocationPermission(true);
                }
            } else if (requestCode == 2) {
                if (grantResults[0] != 0) {
                    VoicemailEventLogger.logContactsPermission(false);
                } else {
                    VoicemailEventLogger.logContactsPermission(true);
                }
            }
            // Runs for every non-empty result, including code 10 from requestContactsPermissions,
            // which has no branch of its own.
            VoicemailEventLogger.logPermissions();
        }
        DebugLog.logDebug(6, "exiting processRequestPermissionResults with " + activity);
    }

    /**
     * Uses request code 10, which handlePermissionResults only logs. This method does not set
     * requestInProgress or check it.
     */
    public static void requestContactsPermissions(Activity activity) {
        activity.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS}, 10);
    }

    /**
     * False before the first request and after the user has chosen not to be asked again; true
     * after an ordinary denial.
     */
    public static boolean shouldShowAccountsRationale(Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.GET_ACCOUNTS);
    }

    /**
     * Decides whether the contacts prompt offers a re-request or points to system settings.
     */
    public static boolean shouldShowContactsRationale(Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CONTACTS);
    }

}
