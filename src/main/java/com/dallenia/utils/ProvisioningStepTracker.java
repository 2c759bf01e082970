/*
 * Records the progress of each provisioning step as a timestamped entry, keeps all entries in one
 * lazily created instance, and saves them as pretty-printed JSON in a log file under the app's
 * files directory. Most outcome methods (on*, show*, check*) record their result through
 * setMm1Step, which replaces the step's entry keyed by its order and rewrites the whole file.
 * Several outcomes also store a dialog title and message in default SharedPreferences, log an
 * analytics code "order-suffix", and then send a UI event. The activate-vnote methods share the
 * pending flag and the sent count in preferences, which together gate shouldSendProvisioningVnote.
 */
package com.dallenia.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.integration.app.CM_App;
import com.albebex.vvm.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.dallenia.common.app.AppApplication;
import com.dallenia.common.utils.AppInfoUtils;
import com.dallenia.common.utils.PhoneNumberNormalizer;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import metrics.VvmAnalytics;

import app.config4.ConfigManager;

import app.logging.DebugLog;

import mms.VoicemailService;

import app.permission.PermissionHelper;

import remoteconfig.RemoteConfigManager;

import com.dallenia.common.dish.SubscriberInfo;

public class ProvisioningStepTracker
{
    /**
     * Created on the first getInstance call from the saved file, or empty when no usable file
     * exists.
     */
    private static ProvisioningStepTracker instance;
    private final String timeOnlyPattern;
    private final String timestampPattern;
    private boolean activateRequestPending;
    /**
     * Formats new entry times; its pattern includes the year, which parseTimestamp needs to read
     * them back.
     */
    private final SimpleDateFormat dateFormat;
    @Expose
    @SerializedName("MM1ProvisioningStepMap")
    private Map<Integer, MM1Step> mm1Steps;
    @Expose
    @SerializedName("V2TProvisioningStepMap")
    private Map<Integer, V2TStep> v2tSteps;
    
    private ProvisioningStepTracker() {
        this.timeOnlyPattern = "MM-dd HH:mm:ss:SSS";
        this.timestampPattern = "MM-dd-yyyy HH:mm:ss:SSS";
        this.activateRequestPending = false;
        // A TreeMap keeps entries sorted by order, so on a fresh tracker toString lists steps in
        // sequence.
        this.mm1Steps = new TreeMap<Integer, MM1Step>();
        this.v2tSteps = new TreeMap<Integer, V2TStep>();
        this.dateFormat = new SimpleDateFormat(this.timestampPattern, Locale.US);
        // Setting a null default makes the next getDefault read the system zone again, so times
        // follow the device's current zone rather than one cached earlier.
        TimeZone.setDefault(null);
        this.dateFormat.setTimeZone(TimeZone.getDefault());
    }
    
    // Entries saved without a year ("MM-dd HH:mm:ss:SSS") get the current year appended.
    private boolean addYearToDates() {
        final Calendar calendar = Calendar.getInstance();
        // "-" followed by the four-digit current year.
        final String yearSuffix = "-" + String.valueOf(calendar.get(Calendar.YEAR));
        boolean changed = false;
        for (final MM1Step mm1Step : this.mm1Steps.values()) {
            final String mm1DateTime = mm1Step.dateTimeLastSet;
            if (mm1DateTime != null) {
                final String[] split = mm1DateTime.split(" ");
                // Only a first part of exactly five characters (the "MM-dd" form) is changed;
                // entries that already carry a year have a ten-character first part and are
                // skipped, so running this again changes nothing.
                if (split == null || split.length != 2 || split[0].length() != 5) {
                    continue;
                }
                // Tells the caller to rewrite the file with the new values.
                changed = true;
                split[0] += yearSuffix;
                mm1Step.dateTimeLastSet = split[0] + " " + split[1];
            }
        }
        // The same change for V2T entries.
        for (final V2TStep v2tStep : this.v2tSteps.values()) {
            final String v2tDateTime = v2tStep.dateTimeLastSet;
            if (v2tDateTime != null) {
                final String[] split2 = v2tDateTime.split(" ");
                if (split2 == null || split2.length != 2 || split2[0].length() != 5) {
                    continue;
                }
                changed = true;
                split2[0] += yearSuffix;
                v2tStep.dateTimeLastSet = split2[0] + " " + split2[1];
            }
        }
        return changed;
    }
    
    private static ProvisioningStepTracker loadFromFile() {
        try {
            // The try-with-resources closes the reader before the fallback below runs.
            try (FileReader fileReader = new FileReader(getLogFilePath(CM_App.getInstance().getApplicationContext()))) {
                final ProvisioningStepTracker tracker = new Gson().fromJson(fileReader, ProvisioningStepTracker.class);
                if (tracker != null) {
                    // Old entries get their year and are saved back at once, so later
                    // parseTimestamp calls can read them.
                    if (tracker.addYearToDates()) {
                        tracker.saveToFile();
                    }
                    return tracker;
                }
                DebugLog.logError(6, "createFromFile failed to parse ProvisionStepTracker from : " + getLogFilePath(CM_App.getInstance().getApplicationContext()));
            }
        }
        catch (FileNotFoundException ex) {}
        catch (Exception ex) {
            DebugLog.logError(6, "createFromFile exception: " + ex.getMessage());
            ex.printStackTrace();
        }
        return new ProvisioningStepTracker();
    }
    
    private long parseTimestamp(final String dateText) {
        // A new formatter per call rather than the shared dateFormat, with the zone refreshed the
        // same way as in the constructor.
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(this.timestampPattern, Locale.US);
        TimeZone.setDefault(null);
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        Date date = null;
        try {
            date = simpleDateFormat.parse(dateText);
        }
        catch (ParseException ex) {
            DebugLog.logError(6, "dateStingToTimeStamp: exception parsing '%s' %s", dateText, ex);
        }
        if (date != null) {
            return date.getTime();
        }
        DebugLog.logError(6, "dateStingToTimeStamp: date is null for '%s'", dateText);
        // -1 marks a text that could not be parsed, for example an entry still lacking its year.
        return -1L;
    }
    
    private String formatTimestamp(final long timeMillis) {
        return this.dateFormat.format(new Date(timeMillis));
    }
    
    public static String getLogFilePath(final Context context) {
        // The same path is used for reading and writing; when reading fails, loadFromFile returns
        // a fresh tracker instead.
        return context.getFilesDir().getPath() + "/logs/" + "provisioning_tracker.log";
    }
    
    /**
     * synchronized so concurrent first calls cannot load the file twice and end up with two
     * instances.
     */
    public static synchronized ProvisioningStepTracker getInstance() {
        if (ProvisioningStepTracker.instance == null) {
            ProvisioningStepTracker.instance = loadFromFile();
        }
        return ProvisioningStepTracker.instance;
    }
    
    private String buildStepCode(final ProvisioningStep step, final int suffix) {
        // Codes read as step order, a hyphen, and the suffix: FCM_TOKEN with suffix 2 gives "2-2".
        return String.format("%d-%d", step.getOrder(), suffix);
    }
    
    /**
     * Any failure to write is logged, and the in-memory steps stay as they are.
     */
    private synchronized void saveToFile() {
        try (FileWriter fileWriter = new FileWriter(getLogFilePath(CM_App.getInstance().getApplicationContext()))) {
            // Shares the monitor with setMm1Step, setV2tStep and reset, so the maps cannot change
            // while they are serialized.
            fileWriter.write(new GsonBuilder().excludeFieldsWithoutExposeAnnotation().setPrettyPrinting().create().toJson(this));
        }
        catch (Exception ex) {
            DebugLog.logError(6, "writeToFile exception: " + ex.getMessage());
            ex.printStackTrace();
        }
    }
    
    /**
     * The step is recorded as completed even on this error. Only the dialog depends on the checks
     * below: it is skipped when provisioning is disabled, or when succeeded is true and remote
     * config is disabled.
     */
    public void showRemoteConfigError(final boolean succeeded, final String details, final int errorCode) {
        final ProvisioningStep step = ProvisioningStep.FIREBASE_REMOTE_CFG;
        this.setMm1Step(step, true, details);
        if ((!succeeded || !RemoteConfigManager.isRemoteConfigDisabled()) && !VnoteManager.isProvisioningDisabled()) {
            // The caller's errorCode becomes the suffix, so errorCode 5 gives "3-5".
            final String buildStepCode = this.buildStepCode(step, errorCode);
            VvmAnalytics.logNonPermanentProvisioningError(buildStepCode);
            final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext()).edit();
            edit.putInt("non_permanent_error_title_id", R.string.dialog_title_fetch_remote_config_error);
            edit.putString("non_permanent_error_message", String.format(VnoteManager.getAppContext().getString(R.string.dialog_message_non_permanent_error_with_retry_now_format), buildStepCode));
            // commit writes the title and message before UI event 172 is sent, so both are stored
            // by the time the event goes out; the other error methods keep the same order.
            edit.commit();
            VoicemailService.getInstance().sendUiEventWithData(172, 0L, 0L, null, false);
        }
    }
    
    public void showFcmTokenError(final boolean succeeded, final String details, final Exception error) {
        final ProvisioningStep step = ProvisioningStep.FCM_TOKEN;
        this.setMm1Step(step, true, details);
        final String registrationId = ConfigManager.getInstance().getStringOr(1536, 0, null);
        // No dialog for preloaded builds, when succeeded is true, when setting 1536 is non-empty, or
        // when provisioning is disabled. The step is still recorded above.
        if (!AppInfoUtils.isPreloaded() && !succeeded && TextUtils.isEmpty(registrationId) && !VnoteManager.isProvisioningDisabled()) {
            final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(AppApplication.getAppContext()).edit();
            int codeSuffix = 1;
            edit.putInt("non_permanent_error_title_id", R.string.dialog_title_fetch_fcm_token_error);
            // The suffix stays 1 unless error is an IOException with a message: then it is 2 when
            // the message contains SERVICE_NOT_AVAILABLE, otherwise 3. A null error also keeps 1.
            if (error instanceof IOException) {
                final String message = error.getMessage();
                if (!TextUtils.isEmpty(message)) {
                    codeSuffix = (message.contains("SERVICE_NOT_AVAILABLE") ? 2 : 3);
                }
            }
            final String buildStepCode = this.buildStepCode(step, codeSuffix);
            VvmAnalytics.logNonPermanentProvisioningError(buildStepCode);
            edit.putString("non_permanent_error_message", String.format(VnoteManager.getAppContext().getString(R.string.dialog_message_non_permanent_error_with_retry_now_format), buildStepCode));
            edit.commit();
            VoicemailService.getInstance().sendUiEventWithData(172, 0L, 0L, null, false);
        }
    }
    
    public void checkSupportedCarrier() {
        // Without phone-state permission the step stays incomplete and the permissions step is
        // recorded again, so both entries show what is missing.
        if (PermissionHelper.hasPhoneStatePermission(VnoteManager.getAppContext())) {
            // The carrier is checked only when isRemoteConfigDisabled returns true; otherwise the
            // step waits for remote config.
            if (RemoteConfigManager.isRemoteConfigDisabled()) {
                // A SIM state other than 5, or an empty MCC/MNC, leaves the step incomplete and
                // returns before any dialog.
                if (5 != PhoneNumberNormalizer.getSimState() || TextUtils.isEmpty(PhoneNumberNormalizer.getSimMccMnc())) {
                    this.setMm1Step(ProvisioningStep.SUPPORTED_CARRIER, false, "SIM state not LOADED/READY");
                    return;
                }
                final boolean supportedMm1Carrier = CM_App.isSupportedCarrierSim(VnoteManager.getAppContext());
                final boolean secondaryBrandCarrier = CM_App.isBlueCarrier(VnoteManager.getAppContext());
                // A dialog is raised only when the SIM neither passes isSupportedCarrierSim nor
                // isBlueCarrier.
                if (!supportedMm1Carrier && !secondaryBrandCarrier) {
                    final boolean supportedSim = CM_App.isSupportedSim(VnoteManager.getAppContext());
                    final ProvisioningStep step = ProvisioningStep.SUPPORTED_CARRIER;
                    int codeSuffix;
                    // When isSupportedSim is true, suffix 1 goes with the retry-now message;
                    // otherwise suffix 2 goes with the permanent message. Both use the
                    // non-permanent preference keys and event 172; an unsupported SIM gives "4-2".
                    if (supportedSim) {
                        codeSuffix = 1;
                    }
                    else {
                        codeSuffix = 2;
                    }
                    final String buildStepCode = this.buildStepCode(step, codeSuffix);
                    VvmAnalytics.logNonPermanentProvisioningError(buildStepCode);
                    int messageId;
                    if (supportedSim) {
                        messageId = R.string.dialog_message_non_permanent_error_with_retry_now_format;
                    }
                    else {
                        messageId = R.string.dialog_message_permanent_error_without_retry_now_format;
                    }
                    final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext()).edit();
                    edit.putInt("non_permanent_error_title_id", R.string.dialog_title_unsupported_carrier_error);
                    edit.putString("non_permanent_error_message", String.format(VnoteManager.getAppContext().getString(messageId), buildStepCode));
                    edit.commit();
                    VoicemailService.getInstance().sendUiEventWithData(172, 0L, 0L, null, false);
                }
                else {
                    DebugLog.logDebug(6, "checkIfSupportedCarrier: supportedMM1Carrier %b, isNorthwindMCCMNC %b", supportedMm1Carrier, secondaryBrandCarrier);
                }
                // Reached in both branches, so once the SIM is ready the step is completed even
                // for an unsupported carrier; the detail notes only the MM1 result.
                this.setMm1Step(ProvisioningStep.SUPPORTED_CARRIER, true, String.format("Carrier is%s supported MM1", supportedMm1Carrier ? "" : " not"));
            }
            else {
                this.setMm1Step(ProvisioningStep.SUPPORTED_CARRIER, false, "Waiting to fetch remote config");
            }
        }
        else {
            this.setMm1Step(ProvisioningStep.SUPPORTED_CARRIER, false, "Waiting for PHONE permission");
            this.reportMissingPermissions();
        }
    }
    
    /**
     * At app start the permissions step is recorded afresh.
     */
    public void start() {
        this.reportMissingPermissions();
    }

    /**
     * A new SIM starts provisioning over: every recorded step is dropped and the file rewritten.
     */
    public synchronized void reset() {
        this.mm1Steps.clear();
        this.v2tSteps.clear();
        this.activateRequestPending = false;
        this.saveToFile();
    }

    public void reportMissingPermissions() {
        final StringBuilder sb = new StringBuilder();
        final boolean preloaded = VnoteManager.isPreloaded(VnoteManager.getAppContext());
        final boolean hasSmsPermission = PermissionHelper.hasSmsPermission(VnoteManager.getAppContext());
        final boolean hasPhoneStatePermission = PermissionHelper.hasPhoneStatePermission(VnoteManager.getAppContext());
        final boolean canReadPhoneNumber = PermissionHelper.canReadPhoneNumber(VnoteManager.getAppContext());
        // SEND_SMS is listed only for preloaded builds, and READ_PHONE_NUMBERS only on API level R
        // and later.
        if (preloaded && !hasSmsPermission) {
            sb.append(" SEND_SMS");
        }
        if (!hasPhoneStatePermission) {
            sb.append(" READ_PHONE_STATE");
        }
        if (!canReadPhoneNumber && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            sb.append(" READ_PHONE_NUMBERS");
        }
        // An empty list becomes " NONE", so the detail never ends right after the colon.
        if (TextUtils.isEmpty(sb.toString())) {
            sb.append(" NONE");
        }
        // The completed flag comes from hasProvisioningPermissions, not from the list above; the
        // list only feeds the detail text.
        this.setMm1Step(ProvisioningStep.PERMISSIONS_GRANTED, PermissionHelper.hasProvisioningPermissions(VnoteManager.getAppContext()), "Missing permissions: " + sb.toString());
    }
    
    public void onSubscriberValidated(final boolean validated, final boolean iccidMatches, final boolean mdnMigrated, final boolean subscribed, final SubscriberInfo subscriberInfo, final String details) {
        final ProvisioningStep step = ProvisioningStep.VALIDATE_SUBSCRIBER;
        // Example: iccidMatches true, mdnMigrated false, a null subscriberInfo and details "x"
        // give "ICCID not a mismatch, SubscriberStatus null x".
        final String format = "ICCID %s%s, SubscriberStatus %s %s";
        final Object[] array = new Object[4];
        String iccidText;
        if (iccidMatches) {
            iccidText = "not a mismatch";
        }
        else {
            iccidText = "mismatch";
        }
        array[0] = iccidText;
        String migrationText;
        if (mdnMigrated) {
            migrationText = ", ICCID mismatch after migration";
        }
        else {
            migrationText = "";
        }
        array[1] = migrationText;
        String statusText;
        if (subscriberInfo == null) {
            statusText = "null";
        }
        else {
            statusText = subscriberInfo.getSubscriberStatus().getName();
        }
        array[2] = statusText;
        array[3] = details;
        this.setMm1Step(step, validated, String.format(format, array));
        // The dialog shows when validated is true and subscribed is false, or when iccidMatches and
        // mdnMigrated are both false.
        if ((validated && !subscribed) || (!iccidMatches && !mdnMigrated)) {
            int mismatchCode = 1;
            if (iccidMatches || mdnMigrated) {
                mismatchCode = 0;
            }
            int unsubscribedCode;
            if (subscribed) {
                unsubscribedCode = 0;
            }
            else {
                unsubscribedCode = 2;
            }
            // The suffix is 1 for an ICCID mismatch plus 2 when subscribed is false, giving "6-1",
            // "6-2" or "6-3". "6-0" cannot reach here, because subscribed true together with
            // iccidMatches or mdnMigrated fails the condition above.
            final String buildStepCode = this.buildStepCode(step, mismatchCode + unsubscribedCode);
            // Unlike the other errors, this one uses the permanent title and message keys and UI
            // event 173.
            VvmAnalytics.logPermanentProvisioningError(buildStepCode);
            final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext()).edit();
            edit.putInt("permanent_error_title_id", R.string.dialog_title_validate_subscriber_error);
            edit.putString("permanent_error_message", String.format(VnoteManager.getAppContext().getString(R.string.dialog_message_permanent_error_without_retry_now_format), buildStepCode));
            edit.commit();
            VoicemailService.getInstance().sendUiEventWithData(173, 0L, 0L, null, false);
        }
    }
    
    public synchronized MM1Step getMm1Step(final ProvisioningStep provisioningStep) {
        // null when the step has never been recorded since the last reset or fresh load.
        return this.mm1Steps.get(provisioningStep.order);
    }
    
    public long getReceivePushTimestamp() {
        final MM1Step mm1Step = this.getMm1Step(ProvisioningStep.RECEIVE_PROVISIONING_PUSH);
        // -1 when the push step is missing or not completed; parseTimestamp also returns -1 when
        // the stored time cannot be read.
        if (mm1Step == null || !mm1Step.completed) {
            return -1L;
        }
        return this.parseTimestamp(mm1Step.dateTimeLastSet);
    }
    
    public String getActivateRetryMessage() {
        final MM1Step mm1Step = getInstance().getMm1Step(ProvisioningStep.SEND_ACTIVATE_VNOTE);
        VnoteManager.ensureInitialized();
        int base;
        // Base 20 once the count of successful activate sends reaches the retry limit, else 10.
        // The send step then adds 1 when completed, 2 when not, and nothing when it was never
        // recorded.
        if (PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext()).getInt("activate_vnote_previous_successfully_sent_count", 0) >= RemoteConfigManager.getRetryLimit()) {
            base = 20;
        }
        else {
            base = 10;
        }
        int suffix = base;
        if (mm1Step != null) {
            if (mm1Step.completed) {
                suffix = base + 1;
            }
            else {
                suffix = base + 2;
            }
        }
        // The code uses the push step's order, 8, with that suffix: below the limit with an
        // incomplete send step, it is "8-12".
        final String buildStepCode = this.buildStepCode(ProvisioningStep.RECEIVE_PROVISIONING_PUSH, suffix);
        VvmAnalytics.logVoicemailRetrievalDelay(buildStepCode);
        return String.format(VnoteManager.getAppContext().getString(R.string.dialog_message_voicemail_retrieval_delay_format), buildStepCode);
    }
    
    public long getMillisUntilNextActivate() {
        VnoteManager.ensureInitialized();
        // Milliseconds left of a 60-second window since the last activate send. The result is
        // negative once the window has passed; when nothing was sent, the stored -1 makes the
        // elapsed time exceed the whole current clock, so the result is far below zero.
        return 60000L - (System.currentTimeMillis() - PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext()).getLong("activate_vnote_sent_time", -1L));
    }
    
    public boolean shouldSendProvisioningVnote() {
        if (VnoteManager.isProvisioningDisabled()) {
            return false;
        }
        final ConfigManager config = ConfigManager.getInstance();
        VnoteManager.ensureInitialized();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext());
        // Setting 12801 defaults to 1, so without a configured value the 60-second wait does not
        // apply.
        final boolean provisioningRequired = config.getInt(12801, 0, 1) == 1;
        final long lastSentTime = prefs.getLong("activate_vnote_sent_time", -1L);
        // With no recorded send, lastSentTime is -1 and the difference exceeds 60000, so timing
        // does not block a first send.
        final long msSinceLastSent = System.currentTimeMillis() - lastSentTime;
        final int previousAttempts = prefs.getInt("activate_vnote_previous_successfully_sent_count", 0);
        final boolean retryLimitReached = previousAttempts >= RemoteConfigManager.getRetryLimit();
        if (retryLimitReached) {
            DebugLog.logError(6, "getShouldSendProvisioningVnote: the maximum of %d retry attempts have been made", previousAttempts);
        }
        // Sending needs no pending request, a count below the retry limit, and either setting
        // 12801 at 1 or more than 60 s since the last send. Example: setting 0, sent 30 s ago and
        // nothing pending gives false.
        final boolean shouldSend = !this.activateRequestPending && (provisioningRequired || msSinceLastSent > 60000L) && !retryLimitReached;
        String sinceLastSentText;
        if (lastSentTime == -1L) {
            sinceLastSentText = "never";
        }
        else {
            sinceLastSentText = Long.toString(msSinceLastSent);
        }
        DebugLog.logDebug(6, "getShouldSendProvisioningVnote: returning " + shouldSend + ", bProvisioningReqd " + provisioningRequired + ", mActivateRequestPending " + this.activateRequestPending + ", msSinceLastActivateSent %s, previous attempts %d, mActivateRequestPending %s", sinceLastSentText, previousAttempts, this.activateRequestPending);
        return shouldSend;
    }
    
    public void onActivateVnoteQueued() {
        // Recorded as not completed; completion comes from onSendActivateVnoteResult.
        this.setMm1Step(ProvisioningStep.SEND_ACTIVATE_VNOTE, false, "activate vnote added to queue");
        VoicemailService.getInstance().sendUiEventFlagged(174, 0L, 0L, false);
    }
    
    public void onActivateVnoteAddedToOutbox(final boolean added) {
        VnoteManager.ensureInitialized();
        final int sentCount = PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext()).getInt("activate_vnote_previous_successfully_sent_count", 0);
        final ProvisioningStep step = ProvisioningStep.SEND_ACTIVATE_VNOTE;
        final String format = "Activate vnote added to outbox: attempt %d %s";
        final Object[] array = { null, null };
        // The attempt shown is the stored count of earlier successful sends plus one.
        array[0] = 1 + sentCount;
        String resultText;
        if (added) {
            resultText = "succeeded";
        }
        else {
            resultText = "failed";
        }
        array[1] = resultText;
        this.setMm1Step(step, false, String.format(format, array));
        if (added) {
            // A failed outbox add leaves the flag as it was, so it does not block
            // shouldSendProvisioningVnote.
            this.activateRequestPending = true;
        }
    }
    
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // Only MM1 entries are listed, one per line, in the map's iteration order.
        final Iterator<MM1Step> iterator = this.mm1Steps.values().iterator();
        while (iterator.hasNext()) {
            sb.append(iterator.next() + "\n");
        }
        return sb.toString();
    }
    
    public void showInvalidDeviceParamsError() {
        final ProvisioningStep step = ProvisioningStep.READ_IDENTIFIERS;
        this.setMm1Step(step, false, "MDN not read or not valid. Reached the maximum number of attempts");
        // Always reported as "5-1".
        final String buildStepCode = this.buildStepCode(step, 1);
        VvmAnalytics.logNonPermanentProvisioningError(buildStepCode);
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext()).edit();
        edit.putInt("non_permanent_error_title_id", R.string.dialog_title_invalid_device_params_error);
        edit.putString("non_permanent_error_message", String.format(VnoteManager.getAppContext().getString(R.string.dialog_message_non_permanent_error_with_retry_now_format), buildStepCode));
        edit.commit();
        VoicemailService.getInstance().sendUiEventWithData(172, 0L, 0L, null, false);
    }
    
    public void onSendActivateVnoteResult(final boolean success, final int reason, final boolean retry) {
        // Cleared first on every result, so a later send is no longer blocked by the pending flag,
        // whatever the outcome.
        this.activateRequestPending = false;
        DebugLog.logDebug(6, "onSendActivateVnote: success %b, eReason %d, bRetry %b", success, reason, retry);
        VnoteManager.ensureInitialized();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext());
        final int sentCount = prefs.getInt("activate_vnote_previous_successfully_sent_count", 0);
        if (success) {
            final int attempt = sentCount + 1;
            // The attempt number uses the count before it is raised below.
            this.setMm1Step(ProvisioningStep.SEND_ACTIVATE_VNOTE, true, "activate vnote attempt " + attempt + " sent successfully");
            VoicemailService.getInstance().sendUiEventWithData(175, 0L, 0L, null, false);
            // After a successful send the push step is recorded as waiting, and the success count
            // grows by one, which counts toward the retry limit.
            this.setMm1Step(ProvisioningStep.RECEIVE_PROVISIONING_PUSH, false, "Waiting for provisioning push message");
            prefs.edit().putInt("activate_vnote_previous_successfully_sent_count", attempt).commit();
            VvmAnalytics.logActivateVnoteSent();
            return;
        }
        // Reason 301 skips the analytics event and the step update. The dialog below still depends
        // only on retry.
        if (reason != 301) {
            VvmAnalytics.logActivateVnoteFailed(reason, retry);
            // With no retry coming (retry false), the step is marked completed with the failure as
            // its detail.
            this.setMm1Step(ProvisioningStep.SEND_ACTIVATE_VNOTE, !retry, String.format("Failed to send activate vnote on attempt %d, error %d bRetry %b", sentCount, reason, retry));
        }
        if (!retry) {
            // The reason code becomes the suffix, so reason 12 gives "7-12"; the message here is
            // the variant without retry now.
            final String buildStepCode = this.buildStepCode(ProvisioningStep.SEND_ACTIVATE_VNOTE, reason);
            VvmAnalytics.logNonPermanentProvisioningError(buildStepCode);
            final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext()).edit();
            edit.putInt("non_permanent_error_title_id", R.string.dialog_title_server_connection_error);
            edit.putString("non_permanent_error_message", String.format(VnoteManager.getAppContext().getString(R.string.dialog_message_non_permanent_error_without_retry_now_format), buildStepCode));
            edit.commit();
            VoicemailService.getInstance().sendUiEventWithData(172, 0L, 0L, null, false);
        }
    }
    
    /**
     * Each call replaces any earlier entry for the step, stamps it with the current time and
     * rewrites the whole file, so only the latest state per step survives.
     */
    public synchronized void setMm1Step(final ProvisioningStep step, final boolean completed, final String details) {
        final MM1Step mm1Step = new MM1Step(step, completed, details, System.currentTimeMillis());
        DebugLog.logDebug(6, "setMM1Step: " + mm1Step);
        this.mm1Steps.put(step.order, mm1Step);
        this.saveToFile();
    }
    
    /**
     * The same for V2T entries, stored in their own map keyed by the V2T order.
     */
    public synchronized void setV2tStep(final V2TProvisioningStep step, final boolean completed, final String details) {
        final V2TStep v2TStep = new V2TStep(step, completed, details, System.currentTimeMillis());
        DebugLog.logDebug(6, "setV2TStep: " + v2TStep);
        this.v2tSteps.put(step.order, v2TStep);
        this.saveToFile();
    }
    
    /**
     * The order values are the map keys in the saved file and the first part of every step code,
     * so changing one changes both.
     */
    public enum ProvisioningStep
    {
        PERMISSIONS_GRANTED(1, "Permissions Granted"), 
        FCM_TOKEN(2, "Received FCM token"), 
        FIREBASE_REMOTE_CFG(3, "Received remote config"), 
        SUPPORTED_CARRIER(4, "Check supported carrier"), 
        READ_IDENTIFIERS(5, "Read Identifiers"), 
        VALIDATE_SUBSCRIBER(6, "DOP Validate Subscriber"), 
        SEND_ACTIVATE_VNOTE(7, "Send activate vnote"), 
        RECEIVE_PROVISIONING_PUSH(8, "Receive provisioning push message");
        
        private final String name;
        private final int order;
        
        private ProvisioningStep(final int order, final String name) {
            this.order = order;
            this.name = name;
        }
        
        public int getOrder() {
            return this.order;
        }
        
        public String getName() {
            return this.name;
        }
    }
    
    public enum V2TProvisioningStep
    {
        START_V2T_PROVISIONING(1, "Start V2T Provisioning"), 
        GET_SUBSCRIPTION_INFO(2, "Get subscription info"), 
        RECEIVE_SUBSCRIPTION_PLANS(3, "Receive subscription plans"), 
        RECEIVE_SUBSCRIPTION_STATUS(4, "Receive subscription status");
        
        private final String name;
        private final int order;
        
        private V2TProvisioningStep(final int order, final String name) {
            this.order = order;
            this.name = name;
        }
    }
    
    public class MM1Step
    {
        @Expose
        @SerializedName("stepType")
        public ProvisioningStep stepType;
        @Expose
        @SerializedName("completed")
        public boolean completed;
        @Expose
        @SerializedName("details")
        public String details;
        @Expose
        @SerializedName("dateTimeLastSet")
        public String dateTimeLastSet;
        
        public MM1Step(final ProvisioningStep stepType, final boolean completed, final String details, final long timeMillis) {
            this.stepType = stepType;
            this.completed = completed;
            this.details = details;
            this.dateTimeLastSet = ProvisioningStepTracker.this.formatTimestamp(timeMillis);
        }
        
        @Override
        public String toString() {
            return String.format("Order: %d,\tStep: %s,\tCompleted: %b,\tDetails: %s,\tTime: %s", this.stepType.getOrder(), this.stepType.getName(), this.completed, this.details, this.dateTimeLastSet);
        }
    }
    
    /**
     * Same shape as MM1Step, for V2T steps.
     */
    private class V2TStep
    {
        @Expose
        @SerializedName("stepType")
        public V2TProvisioningStep stepType;
        @Expose
        @SerializedName("completed")
        public boolean completed;
        @Expose
        @SerializedName("details")
        public String details;
        @Expose
        @SerializedName("dateTimeLastSet")
        public String dateTimeLastSet;
        
        public V2TStep(final V2TProvisioningStep stepType, final boolean completed, final String details, final long timeMillis) {
            this.stepType = stepType;
            this.completed = completed;
            this.details = details;
            this.dateTimeLastSet = ProvisioningStepTracker.this.formatTimestamp(timeMillis);
        }
        
        @Override
        public String toString() {
            return String.format("Order: %d,\tStep: %s,\tCompleted: %b,\tDetails: %s,\tTime: %s", this.stepType.order, this.stepType.name, this.completed, this.details, this.dateTimeLastSet);
        }
    }
}
