/*
 * Runs the SMF API calls and their follow-up actions as WorkManager work, and schedules them for
 * later through broadcast alarms. Callers either enqueue an action now with enqueueAction or
 * runActionNow, or use scheduleAction and scheduleAlarm to set an alarm whose PendingIntent
 * targets SM_FrequencyReceiver. Scheduled actions are marked in the default SharedPreferences so
 * that runActionNow can skip them. Each request carries an action string under the "Action" input
 * key, and doWork dispatches on it: the two API actions update their ApiFrequencyTracker, and the
 * others call a matching helper. Both scheduling and doWork refuse to run while
 * SM_FrequencyReceiver reports the frequency as disabled.
 */
package com.lanrerex.app.worker;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.config4.ConfigManager;
import app.logging.DebugLog;
import app.smf.ApiFrequencyTracker;
import app.smf.SubscriberPrefs;
import com.dallenia.common.dish.SubscriberInfo.SubscriberStatus;
import app.telephony.ConfigSysProp;
import com.lanrerex.app.receiver.SM_FrequencyReceiver;
import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.billing.DopStatusFetcher;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.Calendar;

import mms.VoicemailService;

/**
 * WorkManager based SMF Workers
 *
 * Runs SMF API calls and related actions as WorkManager work.
 */
public class SMFWorker extends Worker {

    /**
     * Context that WorkManager hands to this worker; doWork passes it to each helper and to
     * ApiFrequencyTracker, while the static helpers take their context as a parameter.
     */
    private Context appContext;

    public SMFWorker(Context context, WorkerParameters params) {
        super(context, params);
        appContext = context;
    }

    /**
     * Appended to an action to form the preferences key that marks it as scheduled, and also the
     * action of the alarm set by scheduleAction; for example "DO_PROVISION" gives
     * "DO_PROVISION_SCHEDULED_ACTION".
     */
    private static final String SUFFIX_SCHEDULED = "_SCHEDULED_ACTION";

    static public boolean isActionScheduled(Context ctx, String action) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Defaults to false, so an action that has never gone through a successful scheduleAction
        // reads as unscheduled.
        return prefs.getBoolean(action + SUFFIX_SCHEDULED, false);
    }

    /**
     * Namespace prefix on the action strings that doWork matches; toIntentAction adds it and
     * stripActionPrefix removes it.
     */
    private static final String ACTION_PREFIX = "com.lanrerex.app.vnotes.intent.action.";

    /**
     * Set an alarm to execute an action at a future time.
     *
     * @param action
     *            the intent action that identifies the alarm.
     * @param extras
     *            an optional bundle of extras to include with the alarm.
     * @param delay
     *            the time from now at which to fire the alarm.
     * @return true if the alarm was set, or false otherwise.
     */
    public static boolean scheduleAlarm(Context context, String action, Bundle extras, long delay) {
        // The check uses VnoteManager's application context rather than the given one. When the
        // frequency is disabled no alarm is set and the caller gets false, which also stops
        // scheduleAction from marking the action.
        if (SM_FrequencyReceiver.isFrequencyDisabled(VnoteManager.getAppContext())){
            DebugLog.logDebug(3, "SMF: SMF APIs are not allowed due to Unrecoverable oAuth.");
            return false;
        } else {
            final String smfAction = stripActionPrefix(action);
            // A negative delay is clamped to zero so the alarm fires at once rather than at a past
            // time; with a delay of 60000 the trigger time is one minute after now.
            if (delay < 0) {
                delay = 0;
            }
            long time = System.currentTimeMillis() + delay;
            PendingIntent intent = createPendingIntent(context, action, extras);

            DebugLog.logValue(3, "SMF: Setting alarm for " + smfAction, delay);
            // The caller receives whatever VnoteManager reports about setting the alarm.
            return VnoteManager.scheduleAlarm(time, intent, action);
        }
    }

    private static PendingIntent createPendingIntent(
            Context context, String action, Bundle extras) {
        // Explicit intent, so the alarm is delivered only to SM_FrequencyReceiver.
        Intent intent = new Intent(context, SM_FrequencyReceiver.class);
        intent.setAction(action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // Every alarm uses request code 0, so PendingIntents are told apart by their action. A
        // second alarm for the same action reuses the existing PendingIntent, and
        // FLAG_UPDATE_CURRENT replaces its extras.
        return PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
        );
    }

    /**
     * Request the telecom identifiers.
     *
     * @param context
     */
    private static void fetchTelecomIdentifiers(final Context context) {
        VoicemailService.getInstance().sendUiEventWithData(176, 0L, 0L, null, true);
        ConfigSysProp.fetchDeviceParams(context);
    }

    /**
     * Retrieve DOP Status from SMF
     *
     * @param context
     */
    private void fetchDopStatus(Context context) {
        // Delegates entirely to DopStatusFetcher, which may enqueue further SMFWorker requests for
        // SEND_VALIDATE_DEVICE and SEND_SUBSCRIBER_INFO.
        DopStatusFetcher dopFetcher = new DopStatusFetcher(context);
        dopFetcher.fetchDopStatus();
    }

    private static void doProvision() {
        // Skips auto-provisioning when VnoteManager already reports the device as provisioned, so
        // repeated DO_PROVISION work does not provision again.
        if (!VnoteManager.isProvisioned()) {
            DebugLog.logDebug(6, "SMFWorker.doProvision()");
            VoicemailService.getInstance().autoProvision();
        }
    }

    private static void subscribeUnsubscribe(Context context, Data data) {
        // Intentionally does nothing.
    }

    /**
     * Reached through SEND_SUBSCRIBER_INFO; DopStatusFetcher refreshes ProvisionNotifier with
     * false only when no activation is needed and the frequency is enabled.
     */
    private void sendSubscriberInfo(Context context) {
        DopStatusFetcher dopFetcher = new DopStatusFetcher(context);
        dopFetcher.notifyActivationIncomplete();
    }

    /**
     * Reached through SEND_VALIDATE_DEVICE; the event is sent only if, at the time the work runs,
     * DopStatusFetcher finds that no activation is needed and the frequency is enabled.
     */
    private static void sendValidateDevice(Context context) {
        DopStatusFetcher dopFetcher = new DopStatusFetcher(context);
        dopFetcher.notifyActivationCompleted();
    }

    /**
     * Get the Google Advertising ID and store it, notifying when it changed.
     *
     * NOTE: This must run on a background thread.
     */
    private void fetchAdvertisingId(Context context) {
        // Stays null when any of the three caught Play services errors occurs, and then nothing is
        // stored or notified.
        AdvertisingIdClient.Info adInfo = null;

        try {
            // This is a blocking call to Google Play services, so it runs inside doWork on
            // WorkManager's background thread.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException e) {
            // Unrecoverable error connecting to Google Play services (e.g.,
            // the old version of the service doesn't support getting AdvertisingId).
            DebugLog.logError(6, "getting AdvertisingId error: " + e);
        } catch (GooglePlayServicesNotAvailableException e) {
            // Google Play services is not available entirely.
            DebugLog.logError(6, "getting AdvertisingId error: " + e);
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
            DebugLog.logError(6, "getting AdvertisingId error: " + e);
        }

        if (adInfo != null) {
            final String id = adInfo.getId();
            DebugLog.logDebug(6,"AdvertisingId: " + id + " AdTrackingValue: " + adInfo.isLimitAdTrackingEnabled());
            // Check if this value has changed
            String lastKnownAdvertisingId = ConfigManager.getInstance().getStringOr(14386, 0, "unknown");
            ConfigManager.getInstance().putString(14386, 0, id);
            // And if it has changed, notify
            if ("unknown".equalsIgnoreCase(lastKnownAdvertisingId) || !lastKnownAdvertisingId.equals(id)) {
                VnoteManager.getInstance().onPinSightIdReceived();
            }
        }
    }

    /**
     * Does nothing when isActionScheduled is true, leaving the alarm that is already set to run
     * the action. The action goes into the input data unchanged and without a tag, so it must
     * already carry ACTION_PREFIX for doWork to recognise it.
     */
    public static void runActionNow(Context context, String action) {
        //if SMF call is not scheduled then execute it immediately
        if (!isActionScheduled(context, action)) {
            DebugLog.logDebug(3, "SMF: Executing " + action + " call immediately...");

            Data data = new Data.Builder()
                    .putString("Action", action)
                    .build();
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SMFWorker.class)
                    .setInputData(data)
                    .build();

            WorkManager.getInstance(context).enqueue(request);
        }
    }

    /**
     * Removes the intent action prefix.
     * @param action
     */
    public static String stripActionPrefix (String action ) {
        // The pattern is anchored, so only a leading prefix is removed. For example,
        // "com.lanrerex.app.vnotes.intent.action.DO_PROVISION" becomes "DO_PROVISION", and a
        // string without the prefix comes back unchanged; action must not be null.
        return action.replaceFirst("^" + ACTION_PREFIX, "");
    }

    /**
     * Attaches "ACTION_PREFIX" to the action.
     *
     * @param action
     * @return
     */
    public static String toIntentAction (String action) {
       return ACTION_PREFIX +action;
    }

    /**
     * Whether the intent action is one of the SMF API calls.
     *
     * @param intentAction
     * @return
     */
    private static boolean isApiAction(String intentAction) {
        // Only these two actions take the ApiFrequencyTracker path in doWork; every other action
        // goes to the dispatch after it.
        return ( "com.lanrerex.app.vnotes.intent.action.CHECK_DOP_STATUS_API".equals(intentAction)||
                "com.lanrerex.app.vnotes.intent.action.GET_TELECOM_IDENTIFIERS_API".equals(intentAction)
        );
    }

    /**
     * Sets an alarm for the action after the millisecond {delay} and marks it as scheduled.
     *
     * @param context
     * @param action
     * @param delay
     */
    public static void scheduleAction (Context context, String action, long delay) {
        // The marker key is also passed as the alarm's action, so the fired alarm carries, for
        // example, "DO_PROVISION_SCHEDULED_ACTION" rather than the bare action.
        final String schedKey = action + SUFFIX_SCHEDULED;
        boolean alarmWasScheduled = scheduleAlarm(context, schedKey, null, delay);
        // The flag is written only when the alarm was set, so a refused alarm leaves the action
        // runnable through runActionNow; commit() writes synchronously before returning.
        if (alarmWasScheduled) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit().putBoolean(schedKey, true).commit();
        }
    }

    /**
     * Enqueues the {action} as one-time work, tagged with its intent action.
     *
     * @param context - task context
     * @param action  - action without the intent action prefix
     */
    public static void enqueueAction(Context context, String action) {
        String tag;
        // The caller passes the bare name, such as "DO_PROVISION", and the full intent action
        // serves both as the input value that doWork matches and as the work tag.
        tag = toIntentAction(action);
        // Affects only logging; non-API actions are enqueued the same way.
        if (isApiAction(tag)) {
            DebugLog.logDebug(56, "SMF: Valid Key " + action + " is received. Issuing the required SMF API call" );
        }

        Data data = new Data.Builder()
                .putString("Action", tag)
                .build();
        OneTimeWorkRequest enqueue = new OneTimeWorkRequest.Builder(SMFWorker.class)
                .setInputData(data)
                .addTag(data.getString("Action"))
                .build();

        WorkManager.getInstance(context)
                .enqueue(enqueue);
    }

    @NonNull
    @Override
    public Result doWork() {
        String intentAction;
        Data dat = getInputData();
        // getString returns null when the key is absent, and the check below turns that into a
        // failure.
        intentAction = dat.getString("Action");
        DebugLog.logDebug(67, "doWork, action: " + intentAction);

        DebugLog.logDebug(3, "SMF: onHandleIntent, action="+intentAction+" on thread " + Thread.currentThread().getId());
        if((intentAction == null) || intentAction.isEmpty()){
            return Result.failure();
        }

        // Returns failure rather than retry: WorkManager does not rerun work that returns
        // Result.failure().
        if (SM_FrequencyReceiver.isFrequencyDisabled(VnoteManager.getAppContext())){
            DebugLog.logDebug(3, "SMF: doWork not handling %s due to FrequencyDisabled", intentAction);
            return Result.failure();
        }
        DebugLog.logDebug(3, "SMF: Instruction to execute SMF API (" + intentAction + ") is received.");

        if (isApiAction(intentAction)) {
            /*
             * Record when this API was last exercised.
             */
            ApiFrequencyTracker frequencyTracker =
                    ApiFrequencyTracker.getInstance(appContext, stripActionPrefix(intentAction));
            if (frequencyTracker != null) {
                // The time is stamped before the call runs, so it marks when the API was started,
                // not when it finished.
                frequencyTracker.setLastExercisedTime(Calendar.getInstance().getTimeInMillis());
            }

            if ("com.lanrerex.app.vnotes.intent.action.GET_TELECOM_IDENTIFIERS_API".equals(intentAction)) {
                fetchTelecomIdentifiers(appContext);
                if (frequencyTracker != null) {
                    frequencyTracker.setExecuting(false);
                }
            } else if ("com.lanrerex.app.vnotes.intent.action.CHECK_DOP_STATUS_API".equals(intentAction)) {
                fetchDopStatus(appContext);

                if (frequencyTracker != null){
                    // After the fetch, a subscriber status of not found, suspended or cancelled
                    // saves a zero frequency, which the log reports as stopping polling for this
                    // API.
                    if (SubscriberPrefs.getSubscriberStatus(appContext)
                            == SubscriberStatus.SUBSCRIBER_STATUS_NOT_FOUND
                            || SubscriberPrefs.getSubscriberStatus(appContext)
                            == SubscriberStatus.SUBSCRIBER_STATUS_SUSPENDED
                            || SubscriberPrefs.getSubscriberStatus(appContext)
                            == SubscriberStatus.SUBSCRIBER_STATUS_CANCELLED) {
                        DebugLog.logDebug(3, "SMF: stopping polling for API (" + intentAction
                                + ") SubscriberStatus = " +
                                SubscriberStatus.SUBSCRIBER_STATUS_NOT_FOUND.getName());
                        frequencyTracker.saveFrequency(0L, false);
                    }
                }
            }
            if (frequencyTracker != null) {
                // Resets the frequency through SM_FrequencyReceiver only when the tracker reports
                // a last-exercised time, then clears the executing flag for both API actions.
                if (frequencyTracker.hasLastExercised()) {
                    SM_FrequencyReceiver.resetFrequency(appContext, intentAction);
                }
                frequencyTracker.setExecuting(false);
            }
            // API actions return success here whatever the fetches found.
            return Result.success();
        }

        if ("com.lanrerex.app.vnotes.intent.action.SUBSCRIBE_UNSUBSCRIBE".equals(intentAction)) {
            // SUBSCRIBE_UNSUBSCRIBE is accepted and reported as success.
            subscribeUnsubscribe(appContext, getInputData());
        } else if ("com.lanrerex.app.vnotes.intent.action.DO_PROVISION".equals(intentAction)) {
            doProvision();
        } else if ("com.lanrerex.app.vnotes.intent.action.SEND_VALIDATE_DEVICE".equals(intentAction)) {
            sendValidateDevice(appContext);
        } else if ("com.lanrerex.app.vnotes.intent.action.SEND_SUBSCRIBER_INFO".equals(intentAction)) {
            sendSubscriberInfo(appContext);
        } else if ("com.lanrerex.app.vnotes.intent.action.GET_ADVERTISING_ID".equals(intentAction)) {
            fetchAdvertisingId(appContext);

        } else {
            // Unrecognised actions end as failures, including names passed to runActionNow without
            // the prefix.
            return Result.failure();
        }

        return Result.success();
    }
}
