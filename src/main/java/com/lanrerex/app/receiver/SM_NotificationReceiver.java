package com.lanrerex.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.logging.DebugLog;
import notification.VoicemailNotifier;

/**
 * Drops a vnote from the notified ones when the user dismisses its notification, so the summary
 * is rebuilt from those left.
 */
public class SM_NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.lanrerex.app.vnotes.intent.action.DELETE".equals(intent.getAction())) {
            int vnoteId = intent.getIntExtra("key_vnote_id", 0);
            DebugLog.logDebug(59, "Notification %d of vnote %d dismissed",
                    intent.getIntExtra("key_notification_id", 0), vnoteId);
            VoicemailNotifier.getInstance().removeNotification(vnoteId);
        }
    }
}
