/*
 * Broadcast receiver that filters incoming intents before handing them to the base SMS receiver.
 * It returns early, in order, when the app is exiting, when the combo app should handle the
 * device, or when the user is not the admin user. Two specific actions are not processed here;
 * instead each enqueues a one-time DefaultWorker job whose input data carries the action
 * OMADM_PARAM_CHANGED. Every other action falls through to CM_SMSReceiver.onReceive.
 */
package com.lanrerex.app.vnotes;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import app.logging.DebugLog;

import com.lanrerex.app.worker.DefaultWorker;
import com.lanrerex.integration.app.CM_App;
import com.lanrerex.integration.message.CM_SMSReceiver;

public class CM_MessageReceiver extends CM_SMSReceiver
{
    public void onReceive(Context context, Intent intent)
    {
        if (CM_App.isExiting())
        {
            return;
        }

        // not handled on BLUE devices
        if (CM_App.shouldLaunchOmtpComboApp(context))
        {
            Log.d("CM_MessageReceiver", "Not handling on BLUE device: " + intent.getAction());
            return;
        }

        if (!CM_App.isAdminUser(context))
        {
            Log.e("CM_MessageReceiver", "onReceive not running as admin user");
            return;
        }

        final String action = intent.getAction();
        // Both actions produce the same worker input. The work runs through WorkManager, which
        // keeps it going after onReceive returns.
        if ("com.sprint.android.SPRINTEXTENSION_STARTED".equals(action) || "APP_REQUEST_REFRESH_PHONE_INFO".equals(action))
        {
            // log we are here
            DebugLog.logDebug(23, "SPRINTEXTENSION_STARTED");
            DebugLog.logDebug(67, "DEVICE_OMADM_PARAM_CHANGED_ACTION");

            // pass through to our worker
            final Data inputIntent = new Data.Builder().putString("Action", "com.lanrerex.app.vnotes.OMADM_PARAM_CHANGED")
                                             .build();
            final OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(DefaultWorker.class);
            final WorkRequest                workRequest    = requestBuilder.setInputData(inputIntent)
                                                                        .build();
            WorkManager.getInstance(context).enqueue(workRequest);
        }
        else
        {
            // Only intents that passed all three early checks and match neither action reach the
            // base receiver.
            super.onReceive(context, intent);
        }
    }
}
