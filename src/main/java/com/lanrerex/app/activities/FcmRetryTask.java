/*
 * Runnable for the FCM-token retry in dialog 18; it asks CM_FirebaseMessagingService to fetch the
 * registration token again.
 */
package com.lanrerex.app.activities;

import com.google.android.fcm.CM_FirebaseMessagingService;

class FcmRetryTask implements Runnable {

    final SM_InboxDialogActivity activity;

    FcmRetryTask(SM_InboxDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        CM_FirebaseMessagingService.fetchRegistrationToken();
    }
}
