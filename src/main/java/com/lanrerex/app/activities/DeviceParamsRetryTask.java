/*
 * Runnable for the device-params retry in dialog 18: it asks SM_FrequencyReceiver to trigger the
 * telecom-identifiers intent action, using VnoteManager's application context rather than the held
 * activity.
 */
package com.lanrerex.app.activities;

import com.lanrerex.app.receiver.SM_FrequencyReceiver;
import com.lanrerex.app.vnotes.VnoteManager;

class DeviceParamsRetryTask implements Runnable {
    final SM_InboxDialogActivity activity;

    DeviceParamsRetryTask(SM_InboxDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        SM_FrequencyReceiver.triggerAction(
                VnoteManager.getAppContext(),
                "com.lanrerex.app.vnotes.intent.action.GET_TELECOM_IDENTIFIERS_API");
    }
}
