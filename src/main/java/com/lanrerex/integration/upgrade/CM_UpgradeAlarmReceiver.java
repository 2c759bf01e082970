/*
 * Handles a broadcast carrying upgrade extras for the admin user. When the intent's old-version
 * extra is non-empty and differs from the current build variant, it records the automatic upgrade
 * on VnoteManager and UpgradeManager.
 */
package com.lanrerex.integration.upgrade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.integration.app.CM_App;

import app.logging.DebugLog;
import app.net.UpgradeManager;

public class CM_UpgradeAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Unlike the other receivers, there is no exiting check here; only non-admin users are
		// turned away.
		if (!CM_App.isAdminUser(context))
		{
			Log.e("CM_UpgradeAlarmReceiver", "onReceive not running as admin user");
			return;
		}
		
		Log.i("CM_UpgradeAlarmReceiver", "Upgrade: CM_UpgradeAlarmReceiver onReceive() called");
		boolean isAppUpdated = false;

		// The installed extra is not checked here; it goes to UpgradeManager as received, possibly
		// null.
		String autoUpdateInstalledExtra = intent.getStringExtra(
				"AUTO_UPDATE_INSTALLED_EXTRA");
		String oldVersionExtra = intent.getStringExtra("AUTO_UPDATE_APP_OLD_VERSION_EXTRA");
		String currentVersion = CM_App.getBuildVariant(); // get current version

		// need to compare the old version, if version is diff, means new app is installed
		if (!TextUtils.isEmpty(oldVersionExtra)
				&& !oldVersionExtra.equals(currentVersion)) {
			isAppUpdated = true;
		}

		if (isAppUpdated) {
			Log.i("CM_UpgradeAlarmReceiver", "Upgrade: CM_UpgradeAlarmReceiver isAppUpdated is true");
			VnoteManager.setAdOptOutStatus(isAppUpdated);
			// Set client upgraded automatic flag
			VnoteManager.getInstance().setClientUpgradedAutomatic(isAppUpdated);

			DebugLog.logDebug(6,
					"Client upgraded automatic " + VnoteManager.getInstance()
							.isClientUpgradedAutomatic());

			// set the upgrade flags
			UpgradeManager.getInstance().setUpgradeFlags(isAppUpdated, autoUpdateInstalledExtra);
			Log.i("CM_UpgradeAlarmReceiver", "Upgrade: CM_UpgradeAlarmReceiver isAppUpdated related flow is all executed");
		}
	}
}
