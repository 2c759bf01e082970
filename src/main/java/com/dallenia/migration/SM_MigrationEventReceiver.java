/*
 * Answers two ordered broadcasts: a query for provisioning status and a notice that migration has
 * finished. It first builds a "key:value, " string of the extras for logging. When
 * CM_App.shouldLaunchOmtpComboApp is true it returns before logging or acting. A provisioning
 * query gets result code 1 or 0 from VnoteManager. A migration notice records the analytics state,
 * saves migration state 1 in default shared preferences, starts auto-provisioning and returns 1.
 * Both handled actions abort the broadcast; any other action is only logged.
 */
package com.dallenia.migration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.integration.app.CM_App;

import app.logging.DebugLog;
import metrics.VvmAnalytics;
import mms.VoicemailService;

public class SM_MigrationEventReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        StringBuilder stringBuilder;
        BaseBundle extras;
        String action = intent.getAction();
        stringBuilder = new StringBuilder();

        extras = intent.getExtras();
        // An intent without extras yields null here, leaving the log string empty.
        if (null != extras) {
            for(String key: extras.keySet())
            {
                stringBuilder.append(key + ":" + extras.get(key) + ", ");
            }
        }

        // BLUE devices do not handle this event.
        if (CM_App.shouldLaunchOmtpComboApp(context)) {
            Log.d("SM_MigrationEventReceiver", "Not handling on BLUE device: " + intent.getAction());
            return;
        }

        DebugLog.logDebug(63,
                "Received " + action + " " + stringBuilder.toString());

        if ("com.dallenia.intent.action.IS_PROVISIONED".equals(action)) {
            boolean bProvisioned =  VnoteManager.isProvisioned();
            DebugLog.logDebug(63,
                    "Received request for provisioning status, returning " + bProvisioned);
            setResultCode(bProvisioned ? 1 : 0);
            // Stops lower-priority receivers of the ordered broadcast from also answering, so the
            // sender reads this result code.
            abortBroadcast();
        } else if("com.dallenia.intent.action.MIGRATED".equals(action)) {
            DebugLog.logDebug(63,
                    "Received 10.x migrated action");
            VvmAnalytics.setMigrationStateProperty("Migrated");
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putInt(
                            "preference_10x_migration_state",
                            1)
                    .commit();

            VoicemailService.getInstance().autoProvision();
            setResultCode(1);
            abortBroadcast();
        }
    }
}
