/*
 * Detects when the SIM in use has changed and, if it has, resets the app's voicemail state. A
 * single receiver instance is registered at runtime for SIM-state and default-subscription
 * broadcasts. Once the SIM is loaded or the new default SIM is ready, it waits briefly and runs
 * one of two checks. Carrier-privileged apps compare the stored ICCID with the current one; all
 * others compare a SIMID made of MDN, MCCMNC and group id level 1. Both checks save the new
 * identifier in PreferenceStore, update the migration-time state and call handleSimChange, which
 * clears the restore marker, cancels notifications for unsupported SIMs and starts an asynchronous
 * reset.
 */
package com.dallenia.omtp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dallenia.common.app.AppApplication;
import com.dallenia.common.utils.AppInfoUtils;
import com.dallenia.common.utils.ThreadUtils;
import com.dallenia.common.utils.PhoneNumberNormalizer;
import com.dallenia.common.utils.VvmOverrideProperties;
import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.utils.ResetManager;

import app.log2.VvmLog;

import app.permissions.PermissionUtils;

/**
 * Listens for SIM state changes.
 */
public class SIMStateReceiver extends BroadcastReceiver {
    /**
     * Lets register() attach at most one receiver. It is only ever assigned, never cleared, so
     * every later register call does nothing.
     */
    private static SIMStateReceiver instance;

    /**
     * Returns true and resets when a change is found. When the current ICCID is empty it falls
     * back to the SIM serial number. It is saved as the last ICCID before the comparison, so the
     * next call compares against it.
     */
    private boolean checkIccidChanged() {
        String lastIcc = PreferenceStore.getLastOmtpIccid();
        String icc = PhoneNumberNormalizer.getCurrentIccid();
        String ssnIcc = PhoneNumberNormalizer.getSimSerialNumber();
        String currentMCCMNC = PhoneNumberNormalizer.getSimMccMnc();
        VvmLog.debug("SIM: current default voice ICCID = '%s' previous ICCID '%s' ssnICCID '%s' currentMCCMNC '%s'", icc, lastIcc, ssnIcc, currentMCCMNC);

        if (TextUtils.isEmpty(icc)) {
            VvmLog.error("SIM: current default voice ICCID empty, setting current to ssnICCID '%s'", ssnIcc);
            icc = ssnIcc;
        }

        if (!TextUtils.isEmpty(icc)) {
            PreferenceStore.setLastOmtpIccid(icc);
        }

        String lastSimId = PreferenceStore.getLastOmtpSimId();
        // A change needs both ICCIDs to be non-empty and different, so a first run with no stored
        // ICCID counts as unchanged. For example, stored "A" and current "B" give true, while
        // stored empty and current "B" give false.
        boolean iccidChanged = !TextUtils.isEmpty(lastIcc) && !TextUtils.isEmpty(icc) && !lastIcc.equals(icc);
        boolean isNetworkMigrationTriggered =  VvmOverrideProperties.consumeSimulateNetworkMigrationTrigger();
        boolean mdnChanged = PhoneNumberNormalizer.hasMdnChanged();
        // Any stored SIMID also takes the reset path, whether or not the ICCIDs are equal.
        if (mdnChanged || !TextUtils.isEmpty(lastSimId) || iccidChanged || isNetworkMigrationTriggered) {
            VvmLog.debug("SIM: change detected using ICCID, calling reset");
            PreferenceStore.clearPostIccidAndMccmncChangeDopRetryCount();
            String lastMCCMNC = PreferenceStore.getLastMccmnc();
            // The first matching case wins. A simulated migration sets the migration time to now,
            // and an MDN change clears it. An ICCID change with an unchanged MDN sets it to now
            // only when the MCCMNC moved between two networks that both pass the supported check.
            if (isNetworkMigrationTriggered) {
                VvmLog.debug("SIM: simulating network migration");
                PreferenceStore.resetIccidMigrationState(System.currentTimeMillis());
            } else if (mdnChanged) {
                PreferenceStore.clearIccidAndMccmncMigrationTime();
            } else if (iccidChanged && !TextUtils.isEmpty(lastMCCMNC) && !TextUtils.isEmpty(currentMCCMNC) && !currentMCCMNC.equals(lastMCCMNC)) {
                if (PhoneNumberNormalizer.isAnySupportedDishMccMnc(lastMCCMNC)
                        && PhoneNumberNormalizer.isAnySupportedDishMccMnc(currentMCCMNC)) {
                    VvmLog.debug("SIM: MDN not changed, ICCID and MCCMNC changed from/to supported networks, setting iccidAndMccmncMigrationTime");
                    PreferenceStore.resetIccidMigrationState(System.currentTimeMillis());
                }
            }
            handleSimChange();
            return true;
        }
        VvmLog.debug("SIM: unchanged using ICCID");
        // The last MCCMNC is updated only when no change was found; on the reset path the previous
        // value is kept.
        PreferenceStore.setLastMccmnc(currentMCCMNC);
        return false;
    }

    /**
     * The SIMID is empty without the phone-state permission. An empty id is never stored, and an
     * empty current id cannot by itself signal a change.
     */
    private boolean checkSimIdChanged() {
        String lastSimId = PreferenceStore.getLastOmtpSimId();

        String currentMCCMNC = PhoneNumberNormalizer.getSimMccMnc();

        String simId = "";
        if (PermissionUtils.hasPhoneStatePermission(AppApplication.getAppContext())) {
            simId = PhoneNumberNormalizer.getMdn()
                    + PhoneNumberNormalizer.getSimMccMnc()
                    + PhoneNumberNormalizer.getGroupIdLevel1();
        }

        VvmLog.debug("SIM: current SIMID= " + simId +
                " previous SIMID= " + lastSimId);
        if (!TextUtils.isEmpty(simId)) {
            PreferenceStore.setLastOmtpSimId(simId);
        }

        String lastIcc = PreferenceStore.getLastOmtpIccid();

        boolean isNetworkMigrationTriggered =  VvmOverrideProperties.consumeSimulateNetworkMigrationTrigger();
        boolean mdnChanged = PhoneNumberNormalizer.hasMdnChanged();
        // Because && binds tighter than ||, this reads: MDN changed, or any ICCID is stored, or
        // both SIMIDs are non-empty and differ, or the migration trigger is set. For example,
        // stored "123" and current "124" with no stored ICCID lead to a reset.
        if (mdnChanged || !TextUtils.isEmpty(lastIcc) ||
                !TextUtils.isEmpty(lastSimId) && !TextUtils.isEmpty(simId) && !lastSimId.equals(simId) || isNetworkMigrationTriggered) {
            VvmLog.debug("SIM: change detected using SIMID");

            PreferenceStore.clearPostIccidAndMccmncChangeDopRetryCount();
            if (isNetworkMigrationTriggered) {
                VvmLog.debug("SIM: simulating network migration");
                PreferenceStore.resetIccidMigrationState(System.currentTimeMillis());
            } else if (mdnChanged) {
                PreferenceStore.clearIccidAndMccmncMigrationTime();
            } else {
                // MDN unchanged: record a migration if the MCCMNC moved between supported networks
                String lastMCCMNC = PreferenceStore.getLastMccmnc();
                // The migration time is set only when both MCCMNCs are non-empty, different and
                // both pass the supported-network check.
                if (!TextUtils.isEmpty(lastMCCMNC) && !TextUtils.isEmpty(currentMCCMNC) && !currentMCCMNC.equals(lastMCCMNC)
                        && (PhoneNumberNormalizer.isAnySupportedDishMccMnc(lastMCCMNC)
                            && PhoneNumberNormalizer.isAnySupportedDishMccMnc(currentMCCMNC))) {
                    VvmLog.debug("SIM: MDN not changed, MCCMNC changed setting ICCID_AND_MCCMNC_CHANGE_TIME");
                    PreferenceStore.resetIccidMigrationState(System.currentTimeMillis());
                }
            }
            handleSimChange();
            return true;
        }
        VvmLog.debug("SIM: unchanged using SIMID");
        PreferenceStore.setLastMccmnc(currentMCCMNC);
        return false;
    }

    /**
     * Used by both checks. It clears the last-restore marker, cancels all notifications when the
     * new SIM is not supported, then starts the asynchronous reset with the flags true, true,
     * false.
     */
    private void handleSimChange() {
        VvmLog.debug("handleSIMChange: isSupportedOMTPSIM %b", PhoneNumberNormalizer.isDishSupported());

        PreferenceStore.clearSmgdriveLastRestore();

        if (!PhoneNumberNormalizer.isDishSupported()) {
            AppInfoUtils.cancelAllNotifications();
        }

        ResetManager.doResetAsync(true, true, false);

    }

    /**
     * Builds one "key: value, " entry per extra for a single log line; a null bundle logs as an
     * empty string.
     */
    private void logSimStateExtras(String action, String simState, Bundle extra) {
        StringBuilder sb = new StringBuilder();
        if (extra != null) {
            for (String key : extra.keySet()) {
                sb.append(key + ": " + extra.get(key) + ", ");
            }
        }

        VvmLog.debugAt(0, "SIM: action: %s, sim state: %s, extras: '%s'", action, simState, sb.toString());
    }

    /**
     * Registers on the application context, so the receiver is tied to the app process rather than
     * to a component's lifetime.
     */
    public static void register() {
        if (instance == null) {
            VvmLog.debug("SIM: register SIMStateReceiver");
            IntentFilter intentFilter = new IntentFilter("android.intent.action.SIM_STATE_CHANGED");
            intentFilter.addAction("android.telephony.action.DEFAULT_SUBSCRIPTION_CHANGED");
            instance = new SIMStateReceiver();
            AppApplication.getAppContext().registerReceiver(instance, intentFilter);
        }
    }

    /**
     * Only one of the two checks runs per call; whether the app is carrier or privileged decides
     * which.
     */
    public void checkSimChange() {
        if (PermissionUtils.isCarrierOrPrivileged()) {
            checkIccidChanged();
        } else {
            checkSimIdChanged();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if ("android.intent.action.SIM_STATE_CHANGED".equals(action)) {
            Bundle extras = intent.getExtras();
            // The SIM state string is read from the "ss" extra, and only "LOADED" starts a check.
            String simState = extras.getString("ss");
            logSimStateExtras(action, simState, extras);
            if ("LOADED".equals(simState)) {
                VvmLog.debug("SIM: LOADED checking if SIM changed");
                // The check runs one second later on the main thread, outside onReceive.
                ThreadUtils.runOnMainThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkSimChange();
                    }
                }, 1000);
            }
        } else if ("android.telephony.action.DEFAULT_SUBSCRIPTION_CHANGED".equals(action)) {
            // Check for a SIM change once the default SIM is ready.
            Bundle extras = intent.getExtras();
            int simState = PhoneNumberNormalizer.getSimStateFor(context);
            logSimStateExtras(action, PhoneNumberNormalizer.getSimStateName(simState), extras);
            // Only a READY SIM on the new default subscription starts a check, two seconds later;
            // any other state is only logged.
            if (TelephonyManager.SIM_STATE_READY == simState) {
                ThreadUtils.runOnMainThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkSimChange();
                    }
                }, 2000);
            }

        }
    }
}
