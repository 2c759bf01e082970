/*
 * Runs a provisioning status check after the device finishes booting, when conditions allow. For
 * BOOT_COMPLETED it restores the app context if it is missing and logs SIM info. It stops early
 * when permissions are still to be requested or when remote config has no supported-SIM info. With
 * a supported SIM whose stored subscriber info passes the SIM check and is not inactive, it asks
 * SMOmtpServiceHelper to check provisioning; otherwise it only logs why. Other actions are only
 * logged.
 */
package com.dallenia.omtp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dallenia.common.app.AppApplication;
import com.dallenia.common.utils.PhoneNumberNormalizer;
import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.common.voicemail.service.SMOmtpServiceHelper;

import app.remoteconfig.RemoteConfigHelper;

import app.log2.VvmLog;

import app.permissions.PermissionUtils;

/**
 * Checks the provisioning status after the device has booted.
 */
public class SMBootCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Object extras = intent.getExtras();
        VvmLog.debug("Received action %s extras %s", action, extras == null ? "null" : extras);
        Log.d("SMBootCompleteReceiver", "Recevied BOOT_COMPLETED");

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            VvmLog.debug("Handling BOOT_COMPLETED");

            // If the static app context is null, the receiver's context is stored so that later
            // helpers reading AppApplication.getAppContext() have one.
            if (AppApplication.getAppContext() == null) {
                VvmLog.error("Received BOOT_COMPLETED, app context is null.");
                AppApplication.setAppContext(context);
            }

            PhoneNumberNormalizer.logSimInfo();

            // Handling continues only when hasNoPermissionsToRequest is true; any permission still
            // to be requested ends it here.
            if (!PermissionUtils.hasNoPermissionsToRequest()) {
                VvmLog.debug("Received BOOT_COMPLETED, permissions not granted.");
                return;
            }

            if (RemoteConfigHelper.getDishSupportedSimInfo() == null) {
                VvmLog.debug("Received BOOT_COMPLETED, DishSupportedSimInfo == null");
                return;
            }


            if (PhoneNumberNormalizer.isDishSupported()) {
                // Both subscriber conditions must hold: the SIM status check passes and the
                // subscriber status is not inactive.
                if (PreferenceStore.getSubscriberInfo().checkSIMStatus()
                        && !PreferenceStore.getSubscriberInfo().isSubscriberStatusInactive()) {
                    VvmLog.debug("Received BOOT_COMPLETED, checking provisioning status");
                    SMOmtpServiceHelper.checkProvisioningStatus();
                } else {
                    VvmLog.debug("Received BOOT_COMPLETED, SIM or subscriberStatus not valid: %s", PreferenceStore.getSubscriberInfo());
                }
            } else {
                VvmLog.debug("Received BOOT_COMPLETED, %s not OMTP supported SIM", PhoneNumberNormalizer.getMccMncAndGid());
            }
        }
    }
}
