package com.lanrerex.app.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import app.logging.DebugLog;
import app.smf.ApiFrequencyTracker;

import com.dallenia.smgdrive.SMGDriveController;
import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.app.worker.SMFWorker;

/**
 * Receives the SMF alarms: each API action runs through SMFWorker when its tracker grants access,
 * and is set again for its next interval. Also holds the HTTP 409 block that stops all SMF APIs.
 */
public class SM_FrequencyReceiver extends BroadcastReceiver {

    private static final String[] API_NAMES = {"GET_TELECOM_IDENTIFIERS_API", "CHECK_DOP_STATUS_API"};
    private static final String PREF_SCHEDULED = "SMF_FREQUENCY_SCHEDULED";
    private static final String PREF_HTTP409_BLOCKED = "SMF_HTTP409_BLOCKED";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        DebugLog.logDebug(3, "SMF: SM_FrequencyReceiver received %s", action);
        if (action == null) {
            return;
        }
        if (action.endsWith("_SCHEDULED_ACTION")) {
            new SM_RetryReceiver().onReceive(context, intent);
        } else if ("com.lanrerex.app.vnotes.intent.action.START_BACKUP".equals(action)) {
            SMGDriveController.enqueueHeadlessBackupJob();
        } else if (isFrequencyDisabled(context)) {
            DebugLog.logDebug(3, "SMF: %s not run, SMF APIs are blocked", action);
        } else {
            String apiName = SMFWorker.stripActionPrefix(action);
            if (isApi(apiName)) {
                ApiFrequencyTracker tracker = ApiFrequencyTracker.getInstance(context, apiName);
                if (!tracker.canAccess()) {
                    // A running API sets its next alarm when it ends; one not yet due is set for when it is.
                    if (!tracker.isExecuting()) {
                        scheduleAlarm(context, apiName);
                    }
                    return;
                }
                tracker.setExecuting(true);
            }
            SMFWorker.enqueueAction(context, apiName);
        }
    }

    private static boolean isApi(String apiName) {
        for (String name : API_NAMES) {
            if (name.equals(apiName)) {
                return true;
            }
        }
        return false;
    }

    private static PendingIntent alarmIntent(Context context, String action, int flags) {
        Intent intent = new Intent(context, SM_FrequencyReceiver.class);
        intent.setAction(action);
        // Same request code, intent and mutability as SMFWorker's alarms, so these are the same alarm.
        return PendingIntent.getBroadcast(context, 0, intent, flags | PendingIntent.FLAG_MUTABLE);
    }

    /** Sets the alarm for the API's next run, from its last run and its interval; none while its interval is 0. */
    public static void scheduleAlarm(Context context, String apiName) {
        apiName = SMFWorker.stripActionPrefix(apiName);
        ApiFrequencyTracker tracker = ApiFrequencyTracker.getInstance(context, apiName);
        if (tracker.getFrequency() <= 0) {
            DebugLog.logDebug(3, "SMF: no interval for %s, no alarm set", apiName);
            return;
        }
        if (SMFWorker.scheduleAlarm(context, SMFWorker.toIntentAction(apiName), null, tracker.getScheduleRemainder(apiName))) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_SCHEDULED, true).apply();
        }
    }

    /** Sets the alarms of all SMF APIs. */
    public static void schedule(Context context) {
        for (String apiName : API_NAMES) {
            scheduleAlarm(context, apiName);
        }
    }

    /** Sets the DOP status check. */
    public static void scheduleCheck() {
        scheduleAlarm(VnoteManager.getAppContext(), "CHECK_DOP_STATUS_API");
    }

    public static void cancel(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (String apiName : API_NAMES) {
            PendingIntent intent = alarmIntent(context, SMFWorker.toIntentAction(apiName), PendingIntent.FLAG_NO_CREATE);
            if (intent != null && alarmManager != null) {
                alarmManager.cancel(intent);
            }
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_SCHEDULED, false).apply();
    }

    public static void reschedule(Context context) {
        cancel(context);
        schedule(context);
    }

    public static boolean isScheduled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_SCHEDULED, false);
    }

    /** Sets the alarms once, where none is set yet. */
    public static void register(Context context) {
        if (!isScheduled(context)) {
            schedule(context);
        }
    }

    /** Runs each API that is due now and sets the alarms of all. */
    public static void initializeFrequencyReceiver(Context context) {
        for (String apiName : API_NAMES) {
            if (ApiFrequencyTracker.getInstance(context, apiName).canAccess()) {
                triggerAction(context, SMFWorker.toIntentAction(apiName));
            }
        }
        schedule(context);
    }

    /** Sends the action to this receiver now. */
    public static void triggerAction(Context context, String action) {
        Intent intent = new Intent(context, SM_FrequencyReceiver.class);
        intent.setAction(action);
        context.sendBroadcast(intent);
    }

    /** Called once an API ran: sets its alarm for the next interval. */
    public static void resetFrequency(Context context, String action) {
        scheduleAlarm(context, action);
    }

    /** True while an SMF API is running. */
    public static boolean isActive(Context context) {
        for (String apiName : API_NAMES) {
            if (ApiFrequencyTracker.getInstance(context, apiName).isExecuting()) {
                return true;
            }
        }
        return false;
    }

    /** Blocks all SMF APIs after the server answered HTTP 409, and cancels their alarms. */
    public static void setHttp409Blocked(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_HTTP409_BLOCKED, true).apply();
        cancel(context);
    }

    public static boolean isHttp409Blocked(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_HTTP409_BLOCKED, false);
    }

    public static boolean isFrequencyDisabled(Context context) {
        return isHttp409Blocked(context);
    }

    public static boolean isServiceBlocked(Context context) {
        return isHttp409Blocked(context);
    }

    public static boolean isInErrorState(Context context) {
        return isHttp409Blocked(context);
    }

    public static boolean isLimited(Context context) {
        return isHttp409Blocked(context);
    }
}
