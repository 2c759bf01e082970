package com.lanrerex.app.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import app.logging.DebugLog;

import com.lanrerex.app.worker.SMFWorker;

/**
 * Runs an action that SMFWorker.scheduleAction set for a retry, and tells whether the device
 * params read is waiting for its retry.
 */
public class SM_RetryReceiver extends BroadcastReceiver {

    private static final String SUFFIX_SCHEDULED = "_SCHEDULED_ACTION";
    private static final String TELECOM_IDENTIFIERS = "com.lanrerex.app.vnotes.intent.action.GET_TELECOM_IDENTIFIERS_API";

    @Override
    public void onReceive(Context context, Intent intent) {
        String schedKey = intent.getAction();
        if (schedKey == null || !schedKey.endsWith(SUFFIX_SCHEDULED)) {
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(schedKey, false).commit();
        String action = schedKey.substring(0, schedKey.length() - SUFFIX_SCHEDULED.length());
        DebugLog.logDebug(3, "SMF: retrying %s", action);
        SMFWorker.runActionNow(context, action);
    }

    public static boolean isRetryPending(Context context) {
        return SMFWorker.isActionScheduled(context, TELECOM_IDENTIFIERS);
    }

    public static boolean isRetryScheduled(Context context) {
        return isRetryPending(context);
    }

    public static boolean isInRetry(Context context) {
        return isRetryPending(context);
    }

    public static void cancelRetry(Context context) {
        String schedKey = TELECOM_IDENTIFIERS + SUFFIX_SCHEDULED;
        Intent intent = new Intent(context, SM_FrequencyReceiver.class);
        intent.setAction(schedKey);
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (pending != null && alarmManager != null) {
            alarmManager.cancel(pending);
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(schedKey, false).commit();
    }
}
