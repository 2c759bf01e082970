/*
 * Detects that a different SIM has been inserted and wipes stored subscriber, account, mailbox,
 * call, setup and notification data when it has. register installs a single receiver on the
 * application context. onReceive reacts only to the SIM state "LOADED", and checkSimChange then
 * compares either the ICCID or a composite SIM id, depending on SimUtils.isIccidSupported. Each
 * check saves the current identifier for the next comparison before deciding. On a change,
 * resetAfterSimChange clears settings and sends any visible activity to the welcome screen.
 */
package com.dallenia.vvm_ui.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dallenia.common.app.AppApplication;
import com.dallenia.common.utils.SettingsStore;
import com.dallenia.common.utils.SimInfo;

import nf.WelcomeNavigator;

import app.log2.VvmLog;

import sd.SimUtils;

public class SIMStateReceiver extends BroadcastReceiver
{

	/**
	 * Set on the first register call, so repeated calls register nothing more.
	 */
	private static SIMStateReceiver instance;

	public static void register()
	{
		if (SIMStateReceiver.instance == null)
		{
			VvmLog.debug("SIM: register SIMStateReceiver");
			IntentFilter intentFilter = new IntentFilter("android.intent.action.SIM_STATE_CHANGED");
			SIMStateReceiver.instance = new SIMStateReceiver();
			AppApplication.getAppContext().registerReceiver(SIMStateReceiver.instance, intentFilter);
		}
	}

	@Override
    public void onReceive(Context context, Intent intent)
    {
		if ("android.intent.action.SIM_STATE_CHANGED".equals(intent.getAction()))
		{
			Bundle bundle = intent.getExtras();
			StringBuilder sb = new StringBuilder();
			// Every extra is flattened into one "key: value, " string purely for the debug log.
			for (String key : bundle.keySet())
			{
			    sb.append(key + ": " + bundle.get(key) + ", ");
			}
			VvmLog.debug("SIM: state: " + sb.toString());
			// The state sits in the "ss" extra; any value other than "LOADED", including a missing
			// one, is only logged.
			String state = bundle.getString("ss");
			if ("LOADED".equals(state))
			{
				VvmLog.debug("SIM: LOADED checking if SIM changed");
				checkSimChange();
			}
		}
	}

	public void checkSimChange()
	{
		if (SimUtils.isIccidSupported())
		{
			checkIccidChanged();
		}
		else
		{
			checkSimIdChanged();
		}
	}

    private boolean checkIccidChanged()
    {
        String previousIccid = SettingsStore.getPreviousIccid();
        String currentIccid = SimInfo.getIccid();

        VvmLog.debug("SIM: current ICCID= " + currentIccid + " previous ICCID= " + previousIccid);

        // Only a non-empty ICCID is saved, so an unreadable ICCID does not overwrite the last
        // known one.
        if (!TextUtils.isEmpty(currentIccid))
        {
            SettingsStore.setPreviousIccid(currentIccid);
        }

        // A stored SIMID also counts as a change
        if (TextUtils.isEmpty(SettingsStore.getPreviousSimId())
                && (TextUtils.isEmpty(previousIccid) || TextUtils.isEmpty(currentIccid) || previousIccid.equals(currentIccid)))
        {
            // Reached when no SIM id is stored and the ICCIDs are equal or either is empty; with
            // previous "A", current "B" and no SIM id, the code goes on to reset.
            VvmLog.debug("SIM: unchanged using ICCID");
            return false;
        }
        VvmLog.debug("SIM: change detected using ICCID, calling reset");
        resetAfterSimChange();
        return true;
    }

    private boolean checkSimIdChanged()
	{
		String previousSimId = SettingsStore.getPreviousSimId();

		TelephonyManager telephonyManager = (TelephonyManager) AppApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
		String currentSimId = "";
		if (SimUtils.hasReadPhonePermission(AppApplication.getAppContext()))
		{
			// Composite id is network code, subscriber id and SIM serial concatenated; without the
			// read-phone permission it stays empty, which is treated as unchanged when no ICCID is
			// stored.
			currentSimId = SimInfo.getNetworkCode() + SimInfo.getSubscriberId() + SimInfo.getSimSerialNumber();
		}

		VvmLog.debug("SIM: current SIMID= " + currentSimId + " previous SIMID= " + previousSimId);

		if (!TextUtils.isEmpty(currentSimId))
		{
			SettingsStore.setPreviousSimId(currentSimId);
		}

		// A stored ICCID also counts as a change
		if (TextUtils.isEmpty(SettingsStore.getPreviousIccid())
				&& (TextUtils.isEmpty(previousSimId) || TextUtils.isEmpty(currentSimId) || previousSimId.equals(currentSimId)))
		{
			VvmLog.debug("SIM: unchanged using SIMID");
			return false;
		}
		VvmLog.debug("SIM: change detected using SIMID");
		resetAfterSimChange();
		return true;
	}


	private void resetAfterSimChange()
	{
		// Zeroes the long stored under the timestamp key before the data sections are cleared and
		// setup state returns to 0.
		SettingsStore.putLong(SettingsStore.getTimestampKey(), 0L);

		SettingsStore.clearSubscriberData();
		SettingsStore.clearAccountData();
		SettingsStore.clearMailboxData();
		SettingsStore.clearCallData();
		SettingsStore.clearSetupData();
		SettingsStore.clearNotifications();
		SettingsStore.setSetupState(0);

		// Navigation happens only if an activity is current and not already finishing; otherwise
		// only the stored data is cleared.
		final Activity currentActivity = AppApplication.getCurrentActivity();
		if (currentActivity != null && !currentActivity.isFinishing())
		{
			VvmLog.debug("SIM: Launching WelcomeActivity");

			WelcomeNavigator.openWelcome(currentActivity);

			currentActivity.setVisible(false);

			// finishAffinity closes this activity and those below it in the task with the same
			// affinity, leaving the welcome screen opened just before.
			currentActivity.finishAffinity();
		}
	}

}
