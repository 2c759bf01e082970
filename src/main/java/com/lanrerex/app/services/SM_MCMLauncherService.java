/*
 * A started service that moves itself to the foreground with a silent notification as soon as it
 * is created. It then handles each delivered intent by logging its action and extras and switching
 * CM_App's ad opt-out on. Because it extends IntentService, intents are handled one at a time on a
 * worker thread, and the service stops itself once its queue is empty.
 */
package com.lanrerex.app.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.BaseBundle;

import androidx.core.app.NotificationCompat;

import notification.NotificationChannels;

import com.lanrerex.integration.app.CM_App;
import com.albebex.vvm.R;

import app.logging.DebugLog;

public class SM_MCMLauncherService extends IntentService {

    public SM_MCMLauncherService() {
        // IntentService uses this name for its worker thread, which appears in the thread name
        // that onHandleIntent logs.
        super("SM_MCMLauncherService");
    }

    private void startForegroundNotification() {
        NotificationCompat.Builder builder = NotificationChannels.getNotificationBuilder(this, "VVM_Silent_notif_channel");
        builder.setSmallIcon(R.drawable.ic_syncing_notification);
        builder.setContentTitle(getString(R.string.app_running_in_background_content_title));
        builder.setSubText(getString(R.string.app_starting_in_background_subtext));
        DebugLog.logDebug(3, "MCM: Calling startForeground()");
        startForeground(-12, builder.build());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // call startForeground() as soon as we are created
        startForegroundNotification();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        BaseBundle extras = intent.getExtras();

        StringBuilder msgSb = new StringBuilder();
        msgSb.append("onHandleIntent, action = ");
        msgSb.append("'" + action + "'");
        msgSb.append(" extras = ");

        if (extras != null) {
            for (String key : extras.keySet()) {
                msgSb.append("\"" + key + "\":\"" + extras.get(key) + "\", ");
            }
        }

        DebugLog.logDebug(3, "MCM: " + msgSb.toString() + " on thread " + Thread.currentThread().getName());

        // Runs for every intent, whatever its action or extras.
        CM_App.setAdOptOut(true);
    }

}
