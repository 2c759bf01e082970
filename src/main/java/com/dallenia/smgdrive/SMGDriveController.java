/*
 * Coordinates Drive voicemail backup, restore and backup-info fetches through DriveBackup, keeping
 * at most one tracked operation in a static field guarded by operationLock. The starters either
 * launch a new DriveBackup with a fresh controller as its listener or attach the caller's callback
 * to the running one. Each controller then receives DriveBackup's results, updates the shared
 * static state and forwards the results to its external callback. A restore started because no
 * backup exists chains into a backup from onRestoreComplete, and startHeadlessBackupSync blocks on
 * a controller's latch until onBackupComplete or onAuthFailure releases it.
 */
package com.dallenia.smgdrive;

import android.accounts.Account;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.analytics.FirebaseEvents;
import backup.BackupRequest;
import app.log2.VvmLog;
import app.remoteconfig.RemoteConfigHelper;
import app.voicemail.drive.BackupCallback;
import app.voicemail.drive.DriveBackup;

import com.dallenia.common.app.AppApplication;
import com.dallenia.common.utils.GoogleAccountUtils;
import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.common.voicemail.data.VoicemailAttachment;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SMGDriveController implements BackupCallback {

    // External callback that results are forwarded to.
    private BackupCallback callback;
    /**
     * "backup" only for the restore that startBackupVoicemails starts when no backup exists, and
     * null for fetches and plain backups; onRestoreComplete reads it to decide whether a failed
     * restore still leads on to a backup.
     */
    private final String nextOperation;
    private final String googleAccount;
    /**
     * The single tracked DriveBackup shared by all controllers; null means idle. Every write in
     * this class happens while operationLock is held.
     */
    private static DriveBackup operation;

    private static Object operationLock = new Object();
    /**
     * Static, so isSucceeded on any controller returns the value last written by any controller's
     * callback; it starts as true.
     */
    private static boolean succeeded = true;

    // last backup info result, cached
    private static Bundle backupInfo = new Bundle();

    /**
     * Private: instances are made only by this class's static starters, and each becomes the
     * listener of one DriveBackup.
     */
    private SMGDriveController(BackupCallback callback, String nextOperation, String googleAccount)
    {
        VvmLog.debug("SMGDriveController: externalCallback %s nextSMGOperation %s googleAccount %s", callback, nextOperation, googleAccount);
        this.callback = callback;
        this.nextOperation = nextOperation;
        this.googleAccount = googleAccount;
    }

    /**
     * Released once, by onBackupComplete or onAuthFailure; startHeadlessBackupSync waits on it.
     */
    private CountDownLatch latch = new CountDownLatch(1);

    /**
     * Called only from onRestoreComplete while it holds operationLock; the new backup reports to
     * the given controller and replaces the tracked operation.
     */
    private static void continueWithBackup(SMGDriveController controller,
                                           BackupCallback callback,
                                           String googleAccount, ArrayList<VoicemailAttachment> list) {
        VvmLog.debug("continueWithBackup starting backup to " + googleAccount);
        SMGDriveController.operation = DriveBackup.startBackup(controller, googleAccount, list);
    }

    /**
     * Gated like startHeadlessBackupSync. The unique name with REPLACE means a newly enqueued job
     * replaces any pending or running job of that name, so at most one such backup job is queued,
     * and it waits for a connected network.
     */
    public static void enqueueHeadlessBackupJob() {
        if (RemoteConfigHelper.isBackupRestoreEnabled() &&
                (PreferenceStore.getEnableBackupRestore() && !PreferenceStore.getSmgdriveSelectedGoogleAccount().isEmpty())) {
            VvmLog.debug("enqueueHeadlessBackupJob enqueueing backup job");
            Data inputData = new Data.Builder().build();
            Constraints workerConstraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();
            OneTimeWorkRequest backupWorkRequest =
                    new OneTimeWorkRequest.Builder(SMGDriveBackupWorker.class)
                            .setInputData(inputData)
                            .setConstraints(workerConstraints)
                            .build();
            WorkManager.getInstance(AppApplication.getAppContext()).enqueueUniqueWork(
                    "voicemail_backup",
                    ExistingWorkPolicy.REPLACE,
                    backupWorkRequest);
        } else {
            VvmLog.debug("enqueueHeadlessBackupJob not enabled or no google account set, not enqueueing backup job");
        }
    }

    /**
     * Takes the class lock and then operationLock. A running operation in any state other than
     * authenticating or authentication_failure gets the caller attached through
     * reportBackupResult; otherwise, including when idle, a new fetch with its own controller
     * becomes the tracked operation.
     */
    public synchronized static void fetchVoicemailBackupInfo(BackupCallback externalCallback, String smgSelectedGoogleAccount) {
        VvmLog.debug("fetchVoicemailBackupInfo fetching backup info for %s ", smgSelectedGoogleAccount);
        synchronized (operationLock) {
            if (isOperationRunning() && !"authenticating".equals(operation.getOperationState()) && !"authentication_failure".equals(operation.getOperationState())) {
                VvmLog.debug("fetchVoicemailBackupInfo: Reconnecting %s to running SMGDrive instance currently in operation '%s' state '%s'", externalCallback, operation.getOperation(), operation.getOperationState());
                operation.reportBackupResult(externalCallback);
            } else {
                operation = DriveBackup.startBackupInfo(new SMGDriveController(externalCallback, null, smgSelectedGoogleAccount), smgSelectedGoogleAccount);
            }
        }
    }

    /**
     * Deep copy, so the receiver can change the bundle without altering the cache; the added
     * backupInfoIsCached flag tells the receiver that the bundle came from the cache.
     */
    private Bundle copyBackupInfo() {
        synchronized (operationLock) {
            Bundle ret = backupInfo.deepCopy();
            ret.putBoolean("backupInfoIsCached", true);
            return ret;
        }
    }

    /**
     * Does nothing unless both the account name and a stored token are non-empty. The token is
     * invalidated for the account only when the account is found, but the stored token, its expiry
     * and the backup timestamp are cleared either way.
     */
    public static void invalidateGoogleAccount(String smgSelectedGoogleAccount) {
        if (!TextUtils.isEmpty(smgSelectedGoogleAccount) &&
                !TextUtils.isEmpty(PreferenceStore.getSmgdriveToken())) {
            Account account = GoogleAccountUtils.findGoogleAccount(smgSelectedGoogleAccount);
            if (account != null) {
                VvmLog.debug("invalidateGoogleAccount - found, account=" + account.name + " type=" + account.type);
                GoogleAccountUtils.invalidateDriveAuthToken(PreferenceStore.getSmgdriveToken(), account);
            } else {
                VvmLog.error("invalidateGoogleAccount account not found for %s", smgSelectedGoogleAccount);
            }
            PreferenceStore.setSmgdriveToken("");
            PreferenceStore.setSmgdriveTokenExpiryTime(-1L);
            // reset the last backup timestamp
            DriveBackup.setBackupTimestamp(0L);
        }
    }

    /**
     * Same preference check as the starters, without the remote-config flag.
     */
    public static boolean isBackupEnabled() {
        return PreferenceStore.getEnableBackupRestore() && !PreferenceStore.getSmgdriveSelectedGoogleAccount().isEmpty();
    }

    public static boolean isOperationRunning() {
        // operationLock is reentrant, so callers that already hold it can call this.
        synchronized (operationLock) {
            return operation != null;
        }
    }

    /**
     * Reads the request from the caller's own callback, so the headless path supplies its
     * BackupRequest through getBackupRequest.
     */
    private static SMGDriveController startBackupAsync(BackupCallback initialCallback) {
        BackupRequest requestedBackups;
        if (RemoteConfigHelper.isBackupRestoreEnabled() && PreferenceStore.getEnableBackupRestore() && !PreferenceStore.getSmgdriveSelectedGoogleAccount().isEmpty()) {
            requestedBackups = initialCallback.getBackupRequest();
            return startBackupVoicemails(
                    initialCallback,
                    PreferenceStore.getSmgdriveSelectedGoogleAccount(),
                    requestedBackups.getBackupVoicemails());
        } else {
            VvmLog.debug("startBackupAsync not enabled or no google account set, not starting backup");
            Bundle result = new Bundle();
            result.putBoolean("success", false);
            initialCallback.onBackupComplete(result);
            return null;
        }
    }


    /**
     * Starts a restore first when DriveBackup.hasBackup() is false, or a backup otherwise. If a
     * restore or backup is already running, the callback is attached to it and nothing new starts;
     * a running backup-info fetch, which never releases a waiter, does not stop the start.
     */
    private synchronized static SMGDriveController startBackupVoicemails(BackupCallback initialCallback,
                                                                         String googleAccount, ArrayList<VoicemailAttachment> list) {

        boolean hasBackup = DriveBackup.hasBackup();
        SMGDriveController listener;
        if (!hasBackup) {
            // A restore has to complete first; the backup is started once it has finished.
            VvmLog.debug("startBackupVoicemails cannot start backup until restore has completed for " + googleAccount);
            synchronized (operationLock) {
                // A running backup-info fetch does not block the restore: its controller is
                // dropped from tracking, and the listener check in onBackupInfoComplete keeps that
                // fetch from clearing this new restore when it ends.
                if (!isOperationRunning() || "backupInfo".equals(operation.getOperation())) {
                    SMGDriveController restoreController = new SMGDriveController(initialCallback, "backup", googleAccount);
                    SMGDriveController.operation = DriveBackup.startRestore(restoreController, googleAccount);
                    listener = restoreController;
                } else {
                    VvmLog.debug("startBackupVoicemails: Reconnecting externalCallback to running SMGDrive instance currently in operation '%s' state '%s'", initialCallback, operation.getOperation(), operation.getOperationState());
                    operation.reportBackupResult(initialCallback);
                    // The returned listener is the running operation's controller, so a headless
                    // caller waits on that controller's latch.
                    listener = operation.getListener();
                }
            }
        } else {
            VvmLog.debug("startBackupVoicemails starting backup to " + googleAccount);

            synchronized (operationLock) {
                if (!isOperationRunning() || "backupInfo".equals(operation.getOperation())) {
                    SMGDriveController controller = new SMGDriveController(initialCallback, null, googleAccount);
                    SMGDriveController.operation = DriveBackup.startBackup(controller, googleAccount, list);
                    listener = controller;
                } else {
                    VvmLog.debug("startBackupVoicemails: Reconnecting %s to running SMGDrive instance currently in operation '%s' state '%s'", initialCallback, operation.getOperation(), operation.getOperationState());
                    operation.reportBackupResult(initialCallback);
                    listener = operation.getListener();
                }
            }
        }
        return listener;
    }

    /**
     * Returns true when backup is disabled, so the worker does not retry; otherwise it blocks
     * until the controller's latch is released or 10 minutes pass.
     */
    protected static boolean startHeadlessBackupSync(BackupRequest requestedBackups) {
        if (RemoteConfigHelper.isBackupRestoreEnabled() &&
                (PreferenceStore.getEnableBackupRestore() && !PreferenceStore.getSmgdriveSelectedGoogleAccount().isEmpty())) {

            // returns null after reporting failure to the callback when backup is not enabled
            SMGDriveController driveBackup = startBackupAsync(new BackupCallback() {
                @Override
                public void onRestoreComplete(Bundle bundle) {
                    VvmLog.debug("startHeadlessBackupSync: Headless onRestoreComplete " + bundle);
                }

                @Override
                public void onBackupComplete(Bundle bundle) {
                    VvmLog.debug("startHeadlessBackupSync: Headless onBackupComplete " + bundle);
                }

                @Override
                public void onAuthFailure(String errorMessage, String operation) {
                    VvmLog.error("startHeadlessBackupSync: Headless onAuthFailure '%s' failed message=%s", operation, errorMessage);
                }

                @Override
                public void onCurrentOperationState(String state) {
                    VvmLog.debug("startHeadlessBackupSync: Headless onCurrentOperationState '%s'", state);
                }

                @Override
                public void onBackupInfoComplete(Bundle bundle) {
                    VvmLog.debug("startHeadlessBackupSync: Headless onBackupInfoComplete " + bundle);
                }

                @Override
                public BackupRequest getBackupRequest() {
                    // startBackupAsync reads the voicemails to back up from this, and
                    // onRestoreComplete does too before chaining a backup.
                    return requestedBackups;
                }
            });
            if (driveBackup != null) {
                try {
                    Activity activity = AppApplication.getCurrentActivity();
                    // A foreground activity that implements BackupCallback is attached, so it also
                    // sees the progress of the headless run.
                    if (activity != null && activity instanceof BackupCallback) {
                        // will report operation status
                        synchronized (operationLock) {
                            if (operation != null) {
                                operation.reportBackupResult((BackupCallback) activity);
                            }
                        }
                    }
                    // block for completion either failure,success or timeout
                    if (!driveBackup.getLatch().await(10, TimeUnit.MINUTES)) {
                        // A timeout gives false, which makes the worker retry.
                        return false;
                    }
                    // Reads the static result flag, which was written before the latch was
                    // released.
                    return driveBackup.isSucceeded();
                } catch (InterruptedException e) {
                    VvmLog.error("startHeadlessBackupSync: Exception %s", e.getMessage());
                    e.printStackTrace();
                }
                return false;
            }
            // Reached only when the settings turned off between this method's check and
            // startBackupAsync's, which already reported failure; treated like the disabled case.
            return true;
        } else {
            VvmLog.debug("startHeadlessBackupAsync: not enabled or no google account set, not starting backup");
            return true;
        }
    }

    @Override
    public void onRestoreComplete(Bundle bundle) {

        VvmLog.debug("onRestoreComplete %s", bundle);

        synchronized (operationLock) {

            // The shared flag is set to true here whatever the bundle's success value.
            succeeded = true;
            FirebaseEvents.logRestoreComplete(bundle);
            // A failed restore is reported right away unless a backup is to follow it
            if (!bundle.getBoolean("success", false) && !"backup".equals(nextOperation)) {
                operation = null;
                callback.onRestoreComplete(bundle);
            } else {
                // whether a backup timestamp existed before this restore
                boolean hasBackupBeenAttempted = DriveBackup.hasBackup();

                // Stamped after the check above, so that check still describes the state before
                // this restore.
                DriveBackup.setBackupTimestamp(System.currentTimeMillis());

                if (!hasBackupBeenAttempted) {
                    // getBackupRequest asks the external callback, so a headless restore backs up
                    // the voicemails of the worker's request.
                    ArrayList<VoicemailAttachment> list = getBackupRequest().getBackupVoicemails();
                    VvmLog.debug("onRestoreComplete: first time restoring with %s. Starting backup of %d attachments", PreferenceStore.getSmgdriveSelectedGoogleAccount(), list.size());
                    // tell the callback that a backup follows the restore
                    bundle.putBoolean("restore_started_backup", true);
                    callback.onRestoreComplete(bundle);
                    // start backup but return result of restore; the backup reports to this restore's
                    // controller (and its waiter), as the static operation may be another fetch by now
                    SMGDriveController.continueWithBackup(this, this.callback, this.googleAccount, list);
                } else {
                    operation = null;
                    callback.onRestoreComplete(bundle);
                }
            }
        }
        FirebaseEvents.updateMessageCountsProperty();
    }

    @Override
    public void onBackupComplete(Bundle bundle) {
        VvmLog.debug("onBackupComplete %s", bundle);
        // The flag is written and the latch released before operationLock is taken, so a waiting
        // worker is not held up by another thread holding the lock; CountDownLatch makes the write
        // visible to the thread that returns from await.
        succeeded = bundle.getBoolean("success", false);
        latch.countDown();
        synchronized (operationLock) {
            // Clears the tracked operation, whichever controller it belongs to.
            operation = null;
            FirebaseEvents.logBackupComplete(bundle);
            callback.onBackupComplete(bundle);
        }
    }

    @Override
    public BackupRequest getBackupRequest() {
        return callback.getBackupRequest();
    }

    @Override
    public void onAuthFailure(String errorMessage, String operation) {
        VvmLog.error("onAuthFailure: '%s' failed message=%s", operation, errorMessage);
        // The failure is recorded before the waiting worker is released, so it reads it.
        succeeded = false;
        latch.countDown();
        synchronized (operationLock) {
            // The String parameter named operation hides the static field, so the field is
            // qualified by class name here; the next two lines use the parameter.
            SMGDriveController.operation = null;
            FirebaseEvents.logBackupAuthFailure(operation, errorMessage);
            callback.onAuthFailure(errorMessage, operation);
        }
    }

    @Override
    public void onCurrentOperationState(String state) {
        VvmLog.debug("onCurrentOperationState: '%s'", state);
        // Progress states pass through unchanged and leave the shared state alone.
        callback.onCurrentOperationState(state);
    }

    @Override
    public void onBackupInfoComplete(Bundle bundle) {
        VvmLog.debug("onBackupInfoComplete: %s", bundle);
        synchronized (operationLock) {
            succeeded = true;
            // A restore or backup started beside this fetch stays tracked.
            if (operation != null && operation.getListener() == this) {
                operation = null;
            }
            // Cached by reference: the same bundle goes to the callback, and copyBackupInfo hands
            // out deep copies of it.
            backupInfo = bundle;
            FirebaseEvents.logBackupInfoComplete(bundle);
            callback.onBackupInfoComplete(bundle);
        }
    }

    public CountDownLatch getLatch() {
        return latch;
    }

    public boolean isSucceeded() {
        return succeeded;
    }

    /**
     * Swaps the receiver of this controller's later results and replays the cache at once; before
     * any fetch has finished, that is an empty bundle carrying only backupInfoIsCached set to
     * true.
     */
    public void setExternalCallback(BackupCallback callback) {
        VvmLog.debug("setExternalCallback: from %s to %s", this.callback, callback);
        this.callback = callback;
        // Immediately report the cached backup info.
        callback.onBackupInfoComplete(copyBackupInfo());
    }
}
