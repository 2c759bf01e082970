/*
 * Runnable for the remote-config retry in dialog 18; unlike the carrier retry it fetches and
 * activates without resetting RemoteConfigManager first.
 */
package com.lanrerex.app.activities;

import remoteconfig.RemoteConfigManager;

class RemoteConfigRetryTask implements Runnable {

    final SM_InboxDialogActivity activity;

    RemoteConfigRetryTask(SM_InboxDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        RemoteConfigManager.fetchAndActivateRemoteConfig();
    }
}
