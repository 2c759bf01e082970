/*
 * Handles boot, package and locale broadcasts. It returns early while the app is exiting, when
 * shouldLaunchOmtpComboApp holds, or for a non-admin user, and otherwise sets the application
 * context and logs the action. Only BOOT_COMPLETED does more than log, printing SIM info and
 * setting ad opt-out to true.
 */
package com.lanrerex.app.vnotes;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanrerex.integration.app.CM_App;
import com.lanrerex.integration.message.CM_SMSReceiver;
import com.dallenia.common.app.AppApplication;
import com.dallenia.common.utils.PhoneNumberNormalizer;

import app.logging.DebugLog;

public class CM_BootCompletedReceiver extends CM_SMSReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {

        // The exiting check comes first, before any other call uses the context.
        if (CM_App.isExiting()) return;
        if (CM_App.shouldLaunchOmtpComboApp(context))
        {
            Log.d("CM_BootCompletedReceiver", String.format("Not handling %s on BLUE device", intent.getAction()));
            return;
        }

        if (!CM_App.isAdminUser(context))
        {
            Log.e("CM_BootCompletedReceiver", "onReceive not running as admin user");
            return;
        }
        // The context is stored only after every guard passes, so a rejected broadcast changes no
        // state.
        AppApplication.setAppContext(context);

        final String action = intent.getAction();
        Log.d("CM_BootCompletedReceiver", "Received " + action);

        // Each comparison calls equals on a constant, so a null action matches no branch and only
        // the log line above runs.
        if (android.content.Intent.ACTION_BOOT_COMPLETED.equals(action))
        {
            DebugLog.logDebug(23, "Intent: BOOT_COMPLETED");

            PhoneNumberNormalizer.logSimInfo();
            CM_App.setAdOptOut(true);
        }
        else if ("android.intent.action.MY_PACKAGE_REPLACED".equals(action))
        {
            DebugLog.logDebug(23, "Intent: MY_PACKAGE_REPLACED");
        }
        else if ("android.intent.action.PACKAGE_ADDED".equals(action))
        {
            DebugLog.logDebug(23, "Intent: PACKAGE_ADDED");
        }
        else if ("android.intent.action.PACKAGE_REMOVED".equals(action))
        {
            DebugLog.logDebug(23, "Intent: PACKAGE_REMOVED");
        }
        else if ("android.intent.action.PACKAGE_CHANGED".equals(action))
        {
            DebugLog.logDebug(23, "Intent: PACKAGE_CHANGED");
        }
        else if ("android.intent.action.PACKAGE_FULLY_REMOVED".equals(action))
        {
            DebugLog.logDebug(23, "Intent: PACKAGE_FULLY_REMOVED");
        }
        else if (Intent.ACTION_LOCALE_CHANGED.equals(action))
        {
            DebugLog.logDebug(23, "Intent: LOCALE_CHANGED");
        }
    }

}
