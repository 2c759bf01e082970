/*
 * Sends app analytics to Firebase through one static entry point per event or user property. Each
 * event helper packs its arguments into a Bundle and hands it to logEvent. logEvent drops the
 * event if collection is off or the shared FirebaseAnalytics instance is unset, adds a Brand
 * parameter, writes a debug line, cuts long string values to 100 characters and forwards the rest.
 * User properties go through setUserProperty, which cuts values to 36 characters, and
 * clearUserProperty, which sends null. initAnalytics or initCollection must run before anything
 * else, or every call is skipped with an error log. Message counts and the first-open flag are
 * remembered in PreferenceStore so they are reported only on change or once.
 */
package app.analytics;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dallenia.common.app.AppApplication;
import com.dallenia.common.killbill.VVMSubscription;
import com.dallenia.common.utils.PhoneNumberNormalizer;
import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.common.voicemail.data.VoicemailUris;
import com.dallenia.common.voicemail.data.SMVoicemailProvider;

import app.freetrial.FreeTrialInfo;
import app.log2.VvmLog;
import androidx.core.content.ContextCompat;

public class FirebaseEvents
{
    /**
     * Mutates the caller's Bundle: it adds Brand and replaces any over-long string in place. A
     * caller reusing a Bundle afterwards sees those changes. When params is null, a fresh Bundle
     * is used instead.
     */
    public static void logEvent(String event_name, Bundle params)
    {
        if (!enabled) {
            return;
        }

        if (firebase == null) {
            VvmLog.error("Skipping the event: " + event_name + ". FirebaseAnalytics has not been initialized...");
            return;
        }

        if (params == null) {
            params = new Bundle();
        }

        // Replaces any Brand key the caller already set. It also guarantees at least one key,
        // which the trimming at the end of the debug string relies on.
        params.putString("Brand", PhoneNumberNormalizer.getSimOperatorName());

        String paramsS = " ( ";

        for (String key : params.keySet()) {
            String keyS =  key + ": " + params.get(key) + ", ";
            paramsS += keyS;
        }
        // Removes the trailing ", " left by the last key. For a Bundle holding only Brand = X, " (
        // Brand: X, " becomes " ( Brand: X )".
        paramsS = paramsS.substring(0, paramsS.length() - 2);
        paramsS += " )";

        String infoS = "Sending '" + event_name + "' event to firebase";
        VvmLog.debug(infoS + " with params: " + paramsS);

        // Firebase rejects event parameter values longer than 100 characters
        for (String param_key : params.keySet()) {
            // Bundle.getString returns null for non-String values. Integer parameters such as Port
            // or an int ERROR_CODE therefore skip this check and are never truncated.
            String param_value = params.getString(param_key);
            if (!TextUtils.isEmpty(param_value) && param_value.length() > 100) {
                // A 130-character value is logged in full, then replaced by its first 100
                // characters before sending.
                VvmLog.error("logEventWithParamsToFirebase: event '%s' truncating param '%s' from '%s' to '%s': ", event_name, param_key, params.getString(param_key), param_value.substring(0, Math.min(param_value.length(), 100)));
                params.putString(param_key, param_value.substring(0, Math.min(param_value.length(), 100)));
            }
        }
        firebase.logEvent(event_name, params);
    }

    public static void logSimpleEvent(String event_name) {
        logEvent(event_name, null);
    }

    /**
     * A null prop_value is passed through unchanged and so clears the property, like
     * clearUserProperty, but only while collection is enabled.
     */
    public static void setUserProperty(String prop_name, String prop_value) {
        if (!enabled) {
            return;
        }

        if (firebase == null) {
            VvmLog.error("Skipping the user property %s: %s. FirebaseAnalytics has not been initialized", prop_name, prop_value);
            return;
        }

        if (prop_name == null) {
            VvmLog.error("Skipping the user property %s. prop_value is null", prop_name);
            return;
        }

        // User property values are limited to 36 characters
        if (prop_value != null) {
            // A 40-character value keeps its first 36 characters. Shorter values, including the
            // empty string, are left as they are.
            prop_value = prop_value.substring(0, prop_value.length() < 36 ? prop_value.length() : 36);
        }

        VvmLog.debug("Setting user property '" + prop_name + "' to '" + prop_value + "' in firebase");
        firebase.setUserProperty(prop_name, prop_value);
    }

    /**
     * Called by setCampaignTester when the external id is null or empty.
     */
    public static void clearUserProperty(String prop_name) {

        // Unlike setUserProperty, this does not check enabled before calling Firebase.
        if (firebase == null) {
            VvmLog.error("Skipping clearing the user property %s. FirebaseAnalytics has not been initialized", prop_name);
            return;
        }
        VvmLog.debug("Clearing the user property '%s'", prop_name);
        // Assign null values to clear the property
        firebase.setUserProperty(prop_name, null);
    }

    /**
     * Idempotent: only the first call creates the instance, and it uses the application context.
     * Later calls leave the stored instance in place.
     */
    public static void initAnalytics()
    {
        if (firebase == null) {
            VvmLog.debug("Initializing analytics");
            firebase = FirebaseAnalytics.getInstance(AppApplication.getAppContext());
        }
    }

    /**
     * Turns collection on for this run: the analytics instance is made ready before any event.
     */
    public static void initCollection() {
        enabled = true;
        // The flag is set before the instance exists, but nothing is logged in between, so no
        // event is lost to the ordering.
        initAnalytics();
    }

    /**
     * Sets the user properties every session starts with.
     */
    public static void initProperties() {
        // Each setter goes through setUserProperty, so these are skipped with an error log unless
        // the instance is already set. The setters read independent sources, so their order here
        // does not matter.
        setBrandProperty();
        setLaunchModeProperty();
        setVoicemailNumberProperty();
        updateSubscriptionStatusProperty();
    }

    /**
     * The first session ever opened is reported once.
     */
    public static void initSession() {
        logFirstOpenSuccess();
    }

    public static void logAppInitialized() {
        logSimpleEvent("OMTPAppInitialized");
    }

    public static void setBrandProperty() {
        setUserProperty("Brand", PhoneNumberNormalizer.getSimOperatorName());
    }

    public static void setLaunchModeProperty() {
        setUserProperty("LaunchMode", "OMTP");
    }

    public static void setMailboxStatus(final String status) {
        setUserProperty("MailboxStatus", status);
    }

    /**
     * Reports the voicemail number, or a marker when none was read. The marker tells a missing
     * READ_PHONE_STATE permission apart from a number that could not be read despite the
     * permission. Both markers are under 36 characters, so neither is truncated.
     */
    public static void setVoicemailNumberProperty() {
        String number = PhoneNumberNormalizer.getVoicemailNumber();
        if (TextUtils.isEmpty(number)) {
            if (ContextCompat.checkSelfPermission(AppApplication.getAppContext(), Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                number = "PERMISSON_NOT_GRANTED";
            } else {
                number = "NUMBER_NOT_READ";
            }
        }

        setUserProperty("VoicemailNumber", number);
    }

    public static void setCampaignTester(final String externalId) {
        // Clear the user property if the external Id is reset
        if (TextUtils.isEmpty(externalId)) {
            clearUserProperty("CampaignTester");
            return;
        }

        setUserProperty("CampaignTester", externalId);
    }

    public static void logBackupAuthFailure(final String operation, final String errDescription) {
            // Either argument may be long; logEvent keeps the first 100 characters of each.
            final Bundle params = new Bundle();
            params.putString("operation", operation);
            params.putString("ERROR_MESSAGE", errDescription);
            logEvent("BackupAuthFailure", params);
    }

    public static void logBackupComplete(final Bundle bundle) {
        logEvent("BackupComplete", bundle);
    }

    public static void logBackupInfoComplete(final Bundle bundle) {
        logEvent("BackupInfoComplete", bundle);
    }

    public static void logBannerAdClicked(String baName) {
        final Bundle params = new Bundle();
        params.putString("AdNetwork", baName);
        logEvent("BannerAdClicked", params);
    }

    public static void logBannerAdLoadFailed(final int errorCode, final String errorDescription) {
        final Bundle params = new Bundle();
        // The code is stored as a String, unlike logVttRequestFailed which uses putInt. It
        // therefore shows up in the truncation pass, though a decimal int never reaches 100
        // characters.
        params.putString("ERROR_CODE", Integer.toString(errorCode));
        params.putString("ERROR_MESSAGE", errorDescription);
        logEvent("BannerAdLoadFailed", params);
    }

    public static void logBannerAdLoaded(String baName) {
        final Bundle params = new Bundle();
        params.putString("AdNetwork", baName);
        logEvent("BannerAdLoaded", params);
    }

    public static void logBannerAdPresented(String baName) {
        final Bundle params = new Bundle();
        params.putString("AdNetwork", baName);
        logEvent("BannerAdPresented", params);
    }

    public static void logBannerAdLeftApp(String baName) {
        final Bundle params = new Bundle();
        params.putString("AdNetwork", baName);
        logEvent("BannerAdLeftApp", params);
    }

    /**
     * errorType is reported under IMAPCMD and fifeName under IMAPSERVER. The description goes to
     * ERROR_MESSAGE, truncated to 100 characters if longer.
     */
    public static void logImapException(final String errorType, final String errDescription, final String fifeName)  {
        final Bundle params = new Bundle();
        params.putString("IMAPCMD", errorType);
        params.putString("IMAPSERVER", fifeName);
        params.putString("ERROR_MESSAGE", errDescription);
        logEvent("OMTPIMAPNoException", params);
    }

    public static void logImapSyncException(final String errDesc, final String backup_fife_name) {
        final Bundle params = new Bundle();
        params.putString("IMAPSERVER", backup_fife_name);
        params.putString("ERROR_MESSAGE", errDesc);
        logEvent("OMTPIMAPSyncException", params);
    }

    public static void logIronSrcInitialized() {
        logEvent("IronSrcInitialized", new Bundle());
    }

    public static void logInstallReferrer(final String status, final String installReferrer) {
        final Bundle params = new Bundle();
        params.putString("InstallVersion", status);
        params.putString("InstallReferrer", installReferrer);
        logEvent("InstallReferrerInfo", params);
    }

    public static void logMwiReceived(final String param) {
        final Bundle params = new Bundle();
        params.putString("MParam", param);
        logEvent("MWIReceived", params);
    }

    public static void logMultipleFolderError(final int code, final String description) {
        final Bundle params = new Bundle();
        // Code and description are joined with a colon. For example, 3 and "busy" give "3:busy",
        // and a null description gives "3:null".
        params.putString("ERROR_MESSAGE", String.format("%s:%s", Integer.valueOf(code), description));
        logEvent("OMTPMultipleFolderError", params);
    }

    public static void logUnhandledDataSms(String originNumber, int dataSmsPort, String bodyText) {
        final Bundle params = new Bundle();
        // Port is an int and is sent unaltered. Body and OriginationNumber are strings and are
        // limited to 100 characters.
        params.putInt("Port", dataSmsPort);
        params.putString("Body", bodyText);
        params.putString("OriginationNumber", originNumber);
        logEvent("UnhandledDataSMSReceived", params);
    }

    public static void logUnsupportedMimeType(String mimeType) {
        final Bundle params = new Bundle();
        params.putString("MimeType", mimeType);
        logEvent("OMTPUnsupportedMimeType", params);
    }

    public static void logVoicemailPlayed(final String playFrom) {
        final Bundle params = new Bundle();
        params.putString("PlayedVoicemailFrom", playFrom);
        logEvent("OMTPVoicemailPlayedSuccess", params);
    }

    public static void logVttReceived() {
        // The null Bundle is replaced inside logEvent, so the event carries only Brand.
        logEvent("OMTPVTTReceived", null);
    }

    public static void logVttRequestSent(String lang) {
        final Bundle params = new Bundle();
        params.putString("Language", lang);
        logEvent("OMTPVTTRequestSent", params);
    }

    public static void logVttRequestFailed(int errorCode, String errorMessage) {
        final Bundle params = new Bundle();
        params.putInt("ERROR_CODE", errorCode);
        params.putString("ERROR_MESSAGE", errorMessage);
        logEvent("OMTPVTTRequestFailed", params);
    }

    public static void updateMessageCountsProperty() {
        // When this reporting is turned off, nothing is read from the providers and the stored
        // last value is left untouched.
        if (PhoneNumberNormalizer.isMessageCountReportingEnabled()) {
            // Inbox, saved and blocked counts, each bucketed, are joined by colons. For example,
            // counts 0, 30 and 2500 give "0:<50:>=2000". The longest possible string is 20
            // characters, so the 36-character limit never cuts it.
            String counts = String.format("%s:%s:%s",
                    bucketCount(SMVoicemailProvider.getProvider(VoicemailUris.FolderAuthority.INBOX).getCountWithContent()),
                    bucketCount(SMVoicemailProvider.getProvider(VoicemailUris.FolderAuthority.SAVED).getCountWithContent()),
                    bucketCount(SMVoicemailProvider.getProvider(VoicemailUris.FolderAuthority.BLOCKED).getCountWithContent()));
            VvmLog.debug("checkUserPropertyMessageCounts: MessageCounts '%s'", counts);
            // Only report when the bucketed counts have changed since the last report
            if (!TextUtils.equals(PreferenceStore.getLastUserPropertyOmtpMessageCounts(), counts)) {
                // The new value is stored before setUserProperty runs. If that call is skipped
                // because collection is off or the instance is unset, the same counts are not
                // retried until they change.
                PreferenceStore.setLastUserPropertyOmtpMessageCounts(counts);
                setUserProperty("OmtpMessageCounts", counts);
            }
        }
    }

    public static void updateSubscriptionStatusProperty() {
        setUserProperty("SubscriptionStatus", subscriptionStatusName());
    }

    /**
     * Maps a count to a coarse range so the property changes rarely. 0 gives "0", 24 gives "<25",
     * 25 gives "<50", 1999 gives "<2000" and 2000 gives ">=2000". A negative count is not 0 and is
     * below 25, so it also returns "<25".
     */
    private static String bucketCount(int count) {
        if (count == 0) {
            return "0";
        }
        if (count < 25) {
            return "<25";
        }
        if (count < 50) {
            return "<50";
        }
        if (count < 100) {
            return "<100";
        }
        if (count < 250) {
            return "<250";
        }
        if (count < 500) {
            return "<500";
        }
        if (count < 1000) {
            return "<1000";
        }
        if (count < 2000) {
            return "<2000";
        }
        return ">=2000";
    }

    /**
     * Subscription state wins over trial state. Pending opt-out is checked before pending opt-in,
     * then an active subscription. Without a subscription, a running trial gives InFreeTrial, and
     * a trial never activated gives NeverInFreeTrial. An activated, non-running trial gives
     * PastFreeTrial when no days remain. It gives Unknown when days remain but the trial is not
     * running.
     */
    public static String subscriptionStatusName() {
        String status;
        VVMSubscription subscription = PreferenceStore.getVvmSubscription();
        if (subscription.isPendingOptOut()) {
            status = "PendingOptOut";
        } else if (subscription.isPendingOptIn()) {
            status = "PendingOptIn";
        } else if (subscription.isActiveV2T()) {
            status = "Active";
        } else {
            if (FreeTrialInfo.isTrialRunning()) {
                status = "InFreeTrial";
            } else if (!FreeTrialInfo.isActive()) {
                status = "NeverInFreeTrial";
            } else {
                if (FreeTrialInfo.getCurrentDaysRemaining() <= 0) {
                    status = "PastFreeTrial";
                } else {
                    status = "Unknown";
                }
            }
        }
        return status;
    }

    public static void logActivityNotResolved(Uri data){
        final Bundle params = new Bundle();
        // data must be non-null, or toString throws before any event is built. Long URIs keep
        // their first 100 characters.
        params.putString("UrlData", data.toString());
        logEvent("ActivityNotResolved", params);
    }

    public static void logDopRetryAfterIccidMismatch() {
        final Bundle params = new Bundle();
        // The empty Bundle still gains Brand in logEvent, so the event is never sent without
        // parameters.
        logEvent("MAX_DOP_RETRY_AFTER_ICCID_MISMATCH", params);
    }

    public static void logBillingKbAccountCreateFailed(final int error, final String msg) {
        final Bundle params = new Bundle();
        params.putString("ERROR_CODE", Integer.toString(error));
        params.putString("ERROR_MESSAGE", msg);
        logEvent("OMTPBillingKBAccountCreateFailed", params);
    }

    public static void logBillingKbAccountCreated() {
        final Bundle params = new Bundle();
        logEvent("OMTPBillingKBAccountCreated", params);
    }

    public static void logBillingSubscribeFailed(final String plan, final int error) {
        final Bundle params = new Bundle();
        params.putString("PlanId", plan);
        // ERROR_CODE is an int here, while the billing account failure uses a string. Dashboards
        // therefore see two types under the same key.
        params.putInt("ERROR_CODE", error);
        logEvent("OMTPBillingSubscribeFailed", params);
    }

    public static void logBillingSubscribe(final String plan) {
        final Bundle params = new Bundle();
        params.putString("PlanId", plan);
        logEvent("OMTPBillingSubscribe", params);
    }

    public static void logBillingUnsubscribeFailed(final String plan, final int error) {
        final Bundle params = new Bundle();
        params.putString("PlanId", plan);
        params.putInt("ERROR_CODE", error);
        logEvent("OMTPBillingUnSubscribeFailed", params);
    }

    public static void logBillingUnsubscribe(final String plan) {
        final Bundle params = new Bundle();
        params.putString("PlanId", plan);
        logEvent("OMTPBillingUnSubscribe", params);
    }

    public static void logLaunchedWithIntentData(final String uriData,final String uriAppAction) {
        final Bundle params = new Bundle();
        params.putString("UriPath", uriData);
        params.putString("UriAppAction", uriAppAction);
        logEvent("LaunchedWithIntentData", params);
    }

    public static void logKbMessageReceived(final String kbMessageData) {
        final Bundle params = new Bundle();
        params.putString("KB_EVENT_MESSAGE", kbMessageData);
        logEvent("OMTPKBEventReceived", params);
    }

    public static void logLaunchedByNonAdmin() {
        final Bundle params = new Bundle();
        logEvent("LaunchedByNonAdminUser", params);
    }
    /**
     * Reported at most once per stored flag, across sessions.
     */
    public static void logFirstOpenSuccess(){
        // Report the first open only once
        if(!PreferenceStore.getOmtpFirstOpenSuccessEventSent()) {
            // The flag is set before sending. If logEvent then skips the event because collection
            // is off or the instance is unset, the first open is never reported later.
            PreferenceStore.setOmtpFirstOpenSuccessEventSent(true);
            logSimpleEvent("OMTPFirstOpenSuccess");
        }
    }

    public static void logRestoreComplete(final Bundle bundle) {
        logEvent("RestoreComplete", bundle);
    }

    public static void logVvmKbError(final String kbUrl,final int errorCode,final String errorMsg){
        final Bundle params = new Bundle();
        // For example, "/a", 500 and "x" give "/a:500:x". The combined message is what gets cut at
        // 100 characters, so a long URL can push the error text out entirely.
        final String errorMessage = String.format("%s:%s:%s", kbUrl, errorCode, errorMsg);
        params.putString("ERROR_MESSAGE", errorMessage);
        logEvent("VVM_KB_ERROR", params);
    }

    public static void logWelcomeError(final String errDesc){
        final Bundle params = new Bundle();
        params.putString("ProvisioningError", errDesc);
        logEvent("OMTPWelcomeErrorPgView", params);
    }

    public static void logMdnFromSubscriptionInfo() {
        final Bundle params = new Bundle();
        logEvent("READ_MDN_FROM_DEFAULT_VOICE_SUBSCRIPTION", params);
    }

    public static void logSetPinError(String description) {
        final Bundle params = new Bundle();
        params.putString("PINChangeError", description);
        FirebaseEvents.logEvent("OMTPSetVoicemailPinError", params);
    }

    public static void logFcmTokenFailure(final Exception e) {
        final Bundle params = new Bundle();
        // With a null exception only Brand is sent. A null exception message is stored as a null
        // string, which logEvent's truncation check skips.
        if (e != null) {
            params.putString("ERROR_MESSAGE", e.getMessage());
        }
        logEvent("GetFCMTokenFailure", params);
    }

    // Rate Us events

    public static void logRateUsAnotherTime(final String shownFrom) {
        final Bundle params = new Bundle();
        params.putString("SHOWN_FROM", shownFrom);
        logEvent("RATE_US_ANOTHER_TIME_CLICKED", params);
    }

    public static void logRateUsCommentCancel(final String shownFrom) {
        final Bundle params = new Bundle();
        params.putString("SHOWN_FROM", shownFrom);
        logEvent("RATE_US_COMMENT_CANCEL_CLICKED", params);
    }

    public static void logRateUsCommentShown(final String shownFrom) {
        final Bundle params = new Bundle();
        params.putString("SHOWN_FROM", shownFrom);
        logEvent("RATE_US_COMMENT_SHOWN", params);
    }

    public static void logRateUsCommentSubmit(final String shownFrom) {
        final Bundle params = new Bundle();
        params.putString("SHOWN_FROM", shownFrom);
        logEvent("RATE_US_COMMENT_SUBMIT_CLICKED", params);
    }

    public static void logRateUsReviewCompleted(final String shownFrom, final String duration) {
        final Bundle params = new Bundle();
        params.putString("SHOWN_FROM", shownFrom);
        params.putString("RATE_US_REVIEW_FLOW_DURATION", duration);
        logEvent("RATE_US_REVIEW_FLOW_COMPLETED", params);
    }

    /**
     * Sends the same event as logRateUsReviewFailed, turning the int into its decimal string, so
     * both variants share one ERROR_CODE type.
     */
    public static void logRateUsReviewFailedInt(final int errorCode) {
        final Bundle params = new Bundle();
        params.putString("ERROR_CODE", Integer.toString(errorCode));
        logEvent("RATE_US_REVIEW_FLOW_FAILED", params);
    }

    public static void logRateUsReviewFailed(final String errorCode) {
        final Bundle params = new Bundle();
        params.putString("ERROR_CODE", errorCode);
        logEvent("RATE_US_REVIEW_FLOW_FAILED", params);
    }

    public static void logRateUsShown(final String shownFrom) {
        final Bundle params = new Bundle();
        params.putString("SHOWN_FROM", shownFrom);
        logEvent("RATE_US_SHOWN", params);
    }

    public static void logRateUsThumbsDown(final String shownFrom) {
        final Bundle params = new Bundle();
        params.putString("SHOWN_FROM", shownFrom);
        logEvent("RATE_US_THUMBS_DOWN_CLICKED", params);
    }

    public static void logRateUsThumbsUp(final String shownFrom) {
        final Bundle params = new Bundle();
        params.putString("SHOWN_FROM", shownFrom);
        logEvent("RATE_US_THUMBS_UP_CLICKED", params);
    }

    /**
     * Null until initAnalytics runs. Every logging and property method checks it and returns early
     * while it is null.
     */
    private static FirebaseAnalytics firebase;
    // Support disabling analytics
    private static boolean enabled = true;
}
