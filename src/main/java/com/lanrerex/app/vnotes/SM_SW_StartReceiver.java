package com.lanrerex.app.vnotes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanrerex.app.worker.AppWorker;
import com.lanrerex.integration.app.CM_App;

import app.logging.DebugLog;

/**
 * Target of the RESET alarm that CM_App sets before it exits: the broadcast starts a new process
 * (CM_App clears the data flagged by setClearDataFlag), and this starts the app's work again.
 */
public class SM_SW_StartReceiver extends BroadcastReceiver {

    public static final String ACTION_RESET = "com.dallenia.intent.action.RESET";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_RESET.equals(intent.getAction())) {
            return;
        }
        DebugLog.logDebug(23, "Reset: RESET received, restarting app work");
        if (CM_App.isExiting() || CM_App.shouldLaunchOmtpComboApp(context)) {
            return;
        }
        AppWorker.enqueueStartNow();
    }
}
