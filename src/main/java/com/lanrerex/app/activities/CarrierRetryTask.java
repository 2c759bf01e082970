/*
 * Runnable for the unsupported-carrier retry in dialog 18: it resets RemoteConfigManager, then
 * starts a fresh remote-config fetch and activation.
 */
package com.lanrerex.app.activities;

import remoteconfig.RemoteConfigManager;

class CarrierRetryTask implements Runnable {
    final SM_InboxDialogActivity activity;

    CarrierRetryTask(SM_InboxDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        RemoteConfigManager.reset();
        RemoteConfigManager.fetchAndActivateRemoteConfig();
    }
}
