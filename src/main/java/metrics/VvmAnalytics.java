/*
 * Sends the app's analytics to Firebase Analytics. Many small logX methods each build a string map
 * of parameters and pass it to logEventWithParams. That method adds CARRIER and Brand and hands
 * the map to sendToFirebase, which truncates long values, copies the map into a Bundle and logs
 * the event. User properties go through setUserProperty, and some of them are also stored in
 * SharedPreferences. All state is static: firebaseAnalytics must be set by initIfNeeded or
 * initAnalytics before events are delivered, and until then sendToFirebase drops each event with a
 * log line.
 */
package metrics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import app.config4.ConfigManager;
import app.config2.Switches;
import app.logging.DebugLog;

import com.lanrerex.app.vnotes.VnoteHelper;
import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.integration.app.CM_App;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dallenia.common.app.AppApplication;
import com.dallenia.common.utils.PhoneNumberNormalizer;

import java.util.HashMap;
import java.util.Map;

public class VvmAnalytics {
    /**
     * Overwritten by initAnalytics from CM_App.isDebuggableBuild, so its initial value only holds
     * before initialization.
     */
    private static boolean isDebugBuild = true;
    public static boolean debugOverride = false;
    /**
     * Gates every send path: event logging, user properties and the screen-state check all do
     * nothing, or return 0, when this is false.
     */
    private static boolean analyticsEnabled = true;
    /**
     * Stays null until initAnalytics runs. initIfNeeded uses that null as its "not yet
     * initialized" test.
     */
    private static FirebaseAnalytics firebaseAnalytics;
    /**
     * Resolved once and then cached. It becomes an empty string when the package lookup fails, so
     * later calls do not retry the lookup.
     */
    private static String appVersion;

    /**
     * Maps known folder ids to readable names: 3 Inbox, 2 Sent, 5 Archive, 6 Trash, 7 Blocked. Any
     * id of 100 or more becomes "CustomFolder:<id>", so 104 gives "CustomFolder:104". Every other
     * id falls back to its decimal string, so 4 gives "4" and -1 gives "-1".
     */
    public static String getFolderName(int folderId) {
        String valueOf = String.valueOf(folderId);
        if (folderId == 3) {
            return "Inbox";
        }
        if (folderId == 2) {
            return "Sent";
        }
        if (folderId == 5) {
            return "Archive";
        }
        if (folderId == 6) {
            return "Trash";
        }
        if (folderId == 7) {
            return "Blocked";
        }
        if (folderId >= 100) {
            return "CustomFolder:" + folderId;
        }
        return valueOf;
    }

    /**
     * Synchronized so that concurrent first callers do not both run initAnalytics. Later calls
     * return at once, because firebaseAnalytics is non-null from then on.
     */
    public static synchronized void initIfNeeded(Context context) {
        if (firebaseAnalytics == null) {
            initAnalytics(context);
        }
    }

    /**
     * Builds "<mccmnc>|<gid1>" from the SIM. When READ_PHONE_STATE is not granted, a fixed marker
     * replaces the GID1 part, while the MCC/MNC part is still read. Without a CM_App instance the
     * result is the literal four-letter string "null".
     */
    private static String getBrandInfo() {
        String gid1;
        if (CM_App.getInstance() != null) {
            if (ContextCompat.checkSelfPermission(AppApplication.getAppContext(), "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
                gid1 = "PERMISSON_NOT_GRANTED";
            } else {
                gid1 = CM_App.getSimGid1(CM_App.getInstance().getApplicationContext());
            }
            return String.format("%s|%s", CM_App.getMccMnc(CM_App.getInstance().getApplicationContext()), gid1);
        }
        return "null";
    }

    /**
     * Produces entries such as "Foo.java:12,Bar.java:40,", which keep a trailing comma. A null
     * array gives an empty string.
     */
    private static String formatStackTrace(StackTraceElement[] elements) {
        StringBuilder sb = new StringBuilder();
        if (elements != null) {
            for (int i = 0; i < elements.length; i++) {
                if (elements[i] != null) {
                    sb.append(elements[i].getFileName() + ":");
                }
                sb.append(elements[i].getLineNumber() + ",");
            }
        }
        return sb.toString();
    }

    /**
     * Can be called directly, but it is not synchronized. Repeated calls refresh isDebugBuild and
     * firebaseAnalytics, while appVersion is only looked up the first time.
     */
    public static void initAnalytics(Context context) {
        if (appVersion == null) {
            try {
                appVersion = context.getPackageManager().getPackageInfo("com.albebex.vvm", 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                appVersion = "";
            }
        }
        isDebugBuild = CM_App.isDebuggableBuild(context);
        // The log level is remapped only for non-debuggable builds with no debugger attached, so
        // debug sessions keep their existing logging.
        if (!Debug.isDebuggerConnected() && !isDebugBuild) {
            DebugLog.mapLogLevel(DebugLog.getTargetLogLevel());
        }
        // Assigned last, so initIfNeeded treats initialization as done only after the steps above
        // have run.
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * When Switches.ready is false or VnoteHelper.isSetupComplete returns true, the stack trace
     * only goes to the local error log and no event is sent. Otherwise it is sent as the
     * STACKTRACE parameter of ERROR_APPLICATION_NOT_RESPONDING.
     */
    public static void logAnrEvent(StackTraceElement[] elements) {
        if (!Switches.ready || VnoteHelper.isSetupComplete(VnoteManager.getAppContext())) {
            DebugLog.logError(5, "Not sending ERROR_APPLICATION_NOT_RESPONDING for development builds: STACKTRACE: " + formatStackTrace(elements));
            return;
        }
        HashMap hashMap = new HashMap();
        hashMap.put("STACKTRACE", formatStackTrace(elements));
        logEventWithParams("ERROR_APPLICATION_NOT_RESPONDING", hashMap);
    }

    public static void onStartupHook(Context context, int mode) {
    }

    public static void setLaunchModeProperty() {
        setUserProperty("LaunchMode", "MM1");
    }

    public static void setCarrierProperty() {
        setUserProperty("Carrier", PhoneNumberNormalizer.getSimOperatorName());
    }

    public static void setBrandProperty() {
        setUserProperty("Brand", getBrandInfo());
    }

    public static void setMigrationStateProperty(String state) {
        setUserProperty("MigrationState10x", state);
    }

    /**
     * Values are cut to at most 36 characters before they reach Firebase. For example, a
     * 50-character brand string keeps only its first 36 characters, and a 10-character one is
     * passed unchanged.
     */
    public static void setUserProperty(String name, String value) {
        if (analyticsEnabled) {
            int length = value.length();
            if (length >= 36) {
                length = 36;
            }
            String substring = value.substring(0, length);
            DebugLog.logInfo(5, "Setting user property '" + name + "' to '" + substring + "' in firebase");
            firebaseAnalytics.setUserProperty(name, substring);
        }
    }

    /**
     * Reached only through logEventWithParams. Each value longer than 100 characters is cut to
     * 100, logged as an error, and written back into the caller's map. The map is then copied into
     * a Bundle, sent, and echoed to the debug log.
     */
    private static void sendToFirebase(String eventName, Map<String, String> params) {
        if (analyticsEnabled) {
            if (firebaseAnalytics == null) {
                DebugLog.logInfo(5, "Skipping the event: " + eventName + " for FirebaseAnalytics, since it has not been initialized...");
                return;
            }
            Bundle bundle = new Bundle();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String value = entry.getValue();
                    // Values longer than 100 characters are truncated
                    if (!TextUtils.isEmpty(value) && value.length() > 100) {
                        Object[] logArgs = new Object[4];
                        logArgs[0] = eventName;
                        value = value.substring(0, Math.min(value.length(), 100));
                        logArgs[1] = entry.getKey();
                        logArgs[2] = entry.getValue();
                        logArgs[3] = value;
                        DebugLog.logError(5, "logEventWithParamsToFirebase: event '%s' truncating param '%s' from '%s' to '%s': ", logArgs);
                        // Writing the cut value back into the map means the description built
                        // below shows the value that was actually sent, not the original. It also
                        // changes the map the caller passed in.
                        entry.setValue(value);
                    }
                    // Uses the possibly truncated local value, so the Bundle and the map stay in
                    // step.
                    bundle.putString(entry.getKey(), value);
                }
            }
            firebaseAnalytics.logEvent(eventName, bundle);
            String description = eventName + " ( ";
            if (params != null) {
                for (String key : params.keySet()) {
                    description = description + key + ": " + params.get(key) + ", ";
                }
            }
            // Drops the trailing ", " left by the loop. For example, "E ( A: 1, " becomes "E ( A:
            // 1 )". Params always carry CARRIER and Brand here, so the removed characters are that
            // separator.
            String trimmed = description.substring(0, description.length() - 2) + " )";
            DebugLog.logInfo(5, "Sent " + eventName + " to firebase with params: " + trimmed);
        }
    }

    public static void logEvent(String eventName) {
        logEventWithParams(eventName, null);
    }

    private static void logSubscriptionChange(int planCode, int status, int planType) {
    }

    /**
     * Only a result of 0 produces an event. Any other code is ignored without any logging.
     */
    public static void logEventOnSuccess(String eventName, int result) {
        if (result == 0) {
            logEvent(eventName);
        }
    }

    /**
     * Sends the folder id as its readable name from getFolderName under the key FROM, and only
     * when result is 0.
     */
    public static void logFolderEvent(String eventName, int result, int folderId) {
        if (result == 0) {
            HashMap hashMap = new HashMap();
            hashMap.put("FROM", getFolderName(folderId));
            logEventWithParams(eventName, hashMap);
        }
    }

    /**
     * A null map is replaced with a new one. A map passed in by the caller gets CARRIER and Brand
     * added to it, and these overwrite any caller values under the same keys. Nothing is built or
     * sent while analyticsEnabled is false.
     */
    public static void logEventWithParams(String eventName, Map<String, String> params) {
        if (analyticsEnabled) {
            if (params == null) {
                params = new HashMap<>();
            }
            params.put("CARRIER", PhoneNumberNormalizer.getSimOperatorName());
            params.put("Brand", getBrandInfo());
            sendToFirebase(eventName, params);
        }
    }

    public static void logOpenExternalDbFailed(String callingClassName, String errorMessage) {
        HashMap hashMap = new HashMap();
        hashMap.put("PARAMETER_EXTERNAL_STORAGE_STATE", Environment.getExternalStorageState());
        hashMap.put("PARAMETER_CALLING_CLASSNAME", callingClassName);
        hashMap.put("ERROR_MESSAGE", errorMessage);
        logEventWithParams("EVENT_OPEN_EXTERNAL_DB_FAILED", hashMap);
    }

    public static void logFailedGetExtStorageDir(String callingClassName) {
        HashMap hashMap = new HashMap();
        hashMap.put("PARAMETER_EXTERNAL_STORAGE_STATE", Environment.getExternalStorageState());
        hashMap.put("PARAMETER_CALLING_CLASSNAME", callingClassName);
        logEventWithParams("EVENT_FAILED_GET_EXT_STRG_DIR_ON_LAUNCH", hashMap);
    }

    public static void logFormatConversionException(String logString, String exceptionMessage) {
        HashMap hashMap = new HashMap();
        hashMap.put("PARAMETER_LOG_STRING", logString);
        hashMap.put("EXCEPTION_MESSAGE", exceptionMessage);
        logEventWithParams("EVENT_LOGGING_FORMAT_CONV_EXCEPTION", hashMap);
    }

    public static void logVvmUnsubscribe() {
        logEvent("VVM_UNSUBSCRIBE");
    }

    public static void logSubscribeCancel() {
        logEvent("VVM_SUBSCRIBE_CANCEL");
    }

    public static void logSubscribeFailedBilling(String errorMessage, String errorCode) {
        HashMap hashMap = new HashMap();
        hashMap.put("ERROR_CODE", errorCode);
        hashMap.put("ERROR_MESSAGE", errorMessage);
        logEventWithParams("VVM_SUBSCRIBE_FAILED_BILLING_ERROR", hashMap);
    }

    public static void logResync(String invokedFrom) {
        HashMap hashMap = new HashMap();
        hashMap.put("INVOKED_FROM", invokedFrom);
        logEventWithParams("RESYNC", hashMap);
    }

    public static void logReset(String invokedFrom) {
        HashMap hashMap = new HashMap();
        hashMap.put("INVOKED_FROM", invokedFrom);
        logEventWithParams("RESET", hashMap);
    }

    public static void logFailedSwitchBluetooth() {
        logEventWithParams("FAILED_TO_SWITCH_TO_BLUETOOTH", new HashMap());
    }

    public static void logAutoExportToggled(boolean toExternal, int totalMoved, String calledFrom) {
        HashMap hashMap = new HashMap();
        // The boolean flag is sent as text, so the parameter reads ToExternal or ToInternal rather
        // than true or false.
        hashMap.put("DIRECTION", toExternal ? "ToExternal" : "ToInternal");
        hashMap.put("TOTAL_VM_MOVED", Integer.toString(totalMoved));
        hashMap.put("UI_CALLED_FROM", calledFrom);
        logEventWithParams("VVM_AUTO_EXPORT_TOGGLED", hashMap);
    }

    public static void logAutoExportDialog(String calledFrom, String dialogResult) {
        HashMap hashMap = new HashMap();
        hashMap.put("UI_CALLED_FROM", calledFrom);
        hashMap.put("DLG_RESULT", dialogResult);
        logEventWithParams("VVM_AUTO_EXPORT_DLG_SHOWN", hashMap);
    }

    public static void logPermaSaveToggled(String calledFrom, int count, int action) {
        HashMap hashMap = new HashMap();
        hashMap.put("UI_CALLED_FROM", calledFrom);
        hashMap.put("COUNT", Integer.toString(count));
        // Only action 1 is reported as Enabled. Every other value, including 0 and negative
        // values, reads as Disabled.
        hashMap.put("ACTION", action == 1 ? "Enabled" : "Disabled");
        logEventWithParams("VVM_PERMA_SAVE_TOGGLED", hashMap);
    }

    public static void logAudioPlayError(String errorCode, String errorMessage) {
        HashMap hashMap = new HashMap();
        hashMap.put("ERROR_CODE", errorCode);
        hashMap.put("ERROR_MESSAGE", errorMessage);
        logEventWithParams("AUDIO_PLAY_ERROR", hashMap);
    }

    /**
     * Compares the new (planCode, status, planType) triple with the one stored by the previous
     * call, defaulting to -1 for each field. The SubscriptionStatus user property is always set. A
     * VVM_SUBSCRIPTION_STATUS event is sent only when the triple differs. On the first call, the
     * previous name is "UNKNOWN:-1:-1:-1".
     */
    public static void logVvmSubscriptionStatus(int planCode, int status, int planType) {
        SharedPreferences sharedPreferences = CM_App.getInstance().getSharedPreferences("SM_ANALYTICS_PREFS", Context.MODE_PRIVATE);
        int lastPlanCode = sharedPreferences.getInt("LAST_VVM_SUBSCRIPTION_PLANCODE", -1);
        int lastStatus = sharedPreferences.getInt("LAST_VVM_SUBSCRIPTION_STATUS", -1);
        int lastPlanType = sharedPreferences.getInt("LAST_VVM_SUBSCRIPTION_PLANTYPE", -1);
        String subscriptionStatusName = getSubscriptionStatusName(planCode, status, planType);
        String previousStatusName = getSubscriptionStatusName(lastPlanCode, lastStatus, lastPlanType);
        // The new triple is saved before the comparison below, which uses the local copies. The
        // next call then compares against these values, whether or not an event is sent now.
        sharedPreferences.edit().putInt("LAST_VVM_SUBSCRIPTION_PLANCODE", planCode).commit();
        sharedPreferences.edit().putInt("LAST_VVM_SUBSCRIPTION_STATUS", status).commit();
        sharedPreferences.edit().putInt("LAST_VVM_SUBSCRIPTION_PLANTYPE", planType).commit();
        setUserProperty("SubscriptionStatus", subscriptionStatusName);
        // All three fields must match for the event to be skipped. A change in any one of them,
        // such as only planType going from 0 to 1, sends the event.
        if (lastPlanCode == planCode && lastStatus == status && lastPlanType == planType) {
            DebugLog.logDebug(5, "logVVMSubscriptionStatus: Not sending VVM_SUBSCRIPTION_STATUS, no change since no last values set: plancode " + planCode + " status " + status + " plantype " + planType);
            return;
        }
        if (subscriptionStatusName.startsWith("UNKNOWN")) {
            DebugLog.logError(5, "logVVMSubscriptionStatus: Status UNKNOWN with with plancode " + planCode + " status " + status + " plantype " + planType);
        }
        logSubscriptionChange(planCode, status, planType);
        logSubscriptionChange(planCode, status, planType);
        HashMap hashMap = new HashMap();
        hashMap.put("SUBSCRIPTION_STATUS", subscriptionStatusName);
        hashMap.put("PREVIOUS_SUBSCRIPTION_STATUS", previousStatusName);
        // Keeps the raw numbers next to the derived name. For example, plan 1, status 1, type 0
        // gives "1-1-0".
        hashMap.put("RAW_SUBSCRIPTION_STATUS", String.format("%d-%d-%d", planCode, status, planType));
        logEventWithParams("VVM_SUBSCRIPTION_STATUS", hashMap);
    }

    /**
     * Traced examples: status 1, type 0, plan 1 gives FREETRIAL, and plan 12 gives RETRIAL. Status
     * 1, type 1, plan 5 gives "PVVM5". Status 3 gives OPTEDOUT for any plan or type. Status 6 with
     * type 0 gives FREETRIAL_EXPIRED. Every other combination gives "UNKNOWN:plan:status:type",
     * for example "UNKNOWN:2:1:0".
     */
    public static String getSubscriptionStatusName(int planCode, int status, int planType) {
        String unknownName = "UNKNOWN:" + planCode + ":" + status + ":" + planType;
        if (status != 1) {
            if (status == 3) {
                return "OPTEDOUT";
            }
            if (status == 6 && planType == 0) {
                return "FREETRIAL_EXPIRED";
            }
        } else if (planType != 0) {
            if (planType == 1) {
                return "PVVM" + planCode;
            }
        } else if (planCode == 1) {
            return "FREETRIAL";
        } else {
            if (planCode == 12) {
                return "RETRIAL";
            }
        }
        return unknownName;
    }

    /**
     * The status is committed synchronously to the default preferences before the user property is
     * set, so the last value is kept on the device as well as in Firebase.
     */
    public static void setProvisionStatus(String status) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext()).edit();
        editor.putString("LAST_USERPROPERTY_PROVISIONSTATUS", status).commit();
        setUserProperty("ProvisionStatus", status);
    }

    public static void setMm1MessageCounts(String counts) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext()).edit();
        editor.putString("LAST_USERPROPERTY_MM1_MESSAGE_COUNTS", counts).commit();
        setUserProperty("MM1_MESSAGE_COUNTS", counts);
    }

    /**
     * An empty number is replaced with a marker that shows whether READ_PHONE_STATE was missing or
     * the number simply could not be read.
     */
    public static void setVoicemailNumberProperty() {
        String voicemailNumber = PhoneNumberNormalizer.getVoicemailNumber();
        if (TextUtils.isEmpty(voicemailNumber)) {
            if (ContextCompat.checkSelfPermission(AppApplication.getAppContext(), "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
                voicemailNumber = "PERMISSON_NOT_GRANTED";
            } else {
                voicemailNumber = "NUMBER_NOT_READ";
            }
        }
        // After the replacement above, the value is never empty at this point, so the property is
        // always set.
        if (!TextUtils.isEmpty(voicemailNumber)) {
            setUserProperty("VoicemailNumber", voicemailNumber);
        }
    }

    public static void logNonPermanentProvisioningError(String errorCode) {
        HashMap hashMap = new HashMap();
        hashMap.put("ERROR_CODE", errorCode);
        logEventWithParams("NON_PERMANENT_PROVISIONING_ERROR", hashMap);
    }

    public static void logPermanentProvisioningError(String errorCode) {
        HashMap hashMap = new HashMap();
        hashMap.put("ERROR_CODE", errorCode);
        logEventWithParams("PERMANENT_PROVISIONING_ERROR", hashMap);
    }

    public static void logVoicemailRetrievalDelay(String errorCode) {
        HashMap hashMap = new HashMap();
        hashMap.put("ERROR_CODE", errorCode);
        logEventWithParams("TIMEOUT_PROVISIONING_ERROR", hashMap);
    }

    public static void logDopFetchTokenError(int errorCode, String errorMessage) {
        HashMap hashMap = new HashMap();
        hashMap.put("ERROR_CODE", Integer.toString(errorCode));
        hashMap.put("ERROR_MESSAGE", errorMessage);
        logEventWithParams("VVM_DOP_FETCH_OAUTH2_TOKEN_ERROR", hashMap);
    }

    public static void logDopFetchTokenSuccess() {
        logEventWithParams("VVM_DOP_FETCH_OAUTH2_TOKEN_SUCCESS", null);
    }

    public static void logIncomingSmsDropped(String cause) {
        HashMap hashMap = new HashMap();
        hashMap.put("SMS_DROPPED_CAUSE", cause);
        logEventWithParams("INCOMING_SMS_DROPPED", hashMap);
    }

    public static void logForceStopped() {
        logEventWithParams("EVENT_APP_WAS_FORCE_STOPPED", new HashMap());
    }

    public static void logMm1SetProvisionedFromNonProv() {
        logEventWithParams("MM1_SET_PROVSIONED_FROM_NON_PROV_MSG", new HashMap());
    }

    public static void logNonOwnerUser() {
        logEventWithParams("LaunchedByNonAdminUser", new HashMap());
    }

    public static void logFoldersFull(int messageLimit) {
        HashMap hashMap = new HashMap();
        hashMap.put("MESSAGE_LIMIT", Integer.toString(messageLimit));
        logEventWithParams("FOLDERS_FULL", hashMap);
    }

    /**
     * Sends FOLDERS_FULL on every call, with the value read from ConfigManager as MESSAGE_LIMIT.
     * No check of folder contents happens here.
     */
    public static void checkFoldersFull() {
        logFoldersFull(ConfigManager.getInstance().getInt(12802, 0, Integer.MAX_VALUE));
    }

    public static void logOutOfSpace(long sizeNeeded, long freeSpace) {
        HashMap hashMap = new HashMap();
        hashMap.put("SIZE_NEEDED", Long.toString(sizeNeeded));
        hashMap.put("FREE_SPACE", Long.toString(freeSpace));
        logEventWithParams("OUT_OF_SPACE", hashMap);
    }

    public static void logActivateVnoteSent() {
        logEventWithParams("MM1_SEND_ACTIVATE_SUCCEEDED", new HashMap());
    }

    public static void logActivateVnoteFailed(int errorCode, boolean retry) {
        HashMap hashMap = new HashMap();
        hashMap.put("ERROR_CODE", Integer.toString(errorCode));
        hashMap.put("RETRY", Boolean.toString(retry));
        logEventWithParams("MM1_SEND_ACTIVATE_FAILED", hashMap);
    }

    public static void logDynamicLink(String path, String appAction) {
        HashMap hashMap = new HashMap();
        hashMap.put("UriPath", path);
        hashMap.put("UriAppAction", appAction);
        logEventWithParams("LaunchedWithIntentData", hashMap);
    }

    public static void logMaxDopRetryAfterIccidMismatch() {
        logEventWithParams("MAX_DOP_RETRY_AFTER_ICCID_MISMATCH", new HashMap());
    }

    public static void logUpgradeNotificationShown() {
        logEventWithParams("UPGRADE_NOTIFICATION_SHOWN", new HashMap());
    }

    /**
     * Same as getScreenStateOverride with force false.
     */
    public static int getScreenState(Context context) {
        return getScreenStateOverride(context, false);
    }

    // Returns 1 only when analytics is enabled, the screen is off and no override is given
    public static int getScreenStateOverride(Context context, boolean force) {
        // "power" is the PowerManager system-service name. Passing force as true makes the result
        // 0 whatever the screen state.
        if (!analyticsEnabled || ((PowerManager) context.getSystemService("power")).isScreenOn() || force) {
            return 0;
        }
        return 1;
    }
}
