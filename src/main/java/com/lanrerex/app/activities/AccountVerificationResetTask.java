/*
 * Runnable posted by dialog 18's reset button for the account-verification error; it calls
 * CM_App.setClearDataFlag with the held activity, 1000L, true and the dialog's tag.
 */
package com.lanrerex.app.activities;

import com.lanrerex.integration.app.CM_App;

class AccountVerificationResetTask implements Runnable {
    final SM_InboxDialogActivity activity;

    AccountVerificationResetTask(SM_InboxDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        CM_App.setClearDataFlag(activity, 1000L, true, "DIALOG_ACCOUNT_VERIFICATION_ERROR");
    }
}
