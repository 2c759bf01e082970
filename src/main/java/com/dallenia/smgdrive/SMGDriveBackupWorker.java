/*
 * WorkManager worker that runs one blocking headless Drive backup through
 * SMGDriveController.startHeadlessBackupSync, passing the application session as the backup
 * request. A true result gives success; a false result or an exception gives retry, until the run
 * attempt count exceeds 5, and then failure.
 */
package com.dallenia.smgdrive;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.log2.VvmLog;

import com.dallenia.common.app.AppApplication;
import com.dallenia.common.utils.DateTimeFormats;

public class SMGDriveBackupWorker extends Worker {
    public SMGDriveBackupWorker(
            Context appContext,
            WorkerParameters params) {
        super(appContext, params);
    }

    @Override
    public Result doWork() {
        VvmLog.debug("doWork: starting backup run attempt %d", getRunAttemptCount());
        Thread.currentThread().setName("SMGDriveBackupWorker");
        // Start time for the elapsed time written to the finish logs.
        long startt = System.currentTimeMillis();
        try {
            if (SMGDriveController.startHeadlessBackupSync(AppApplication.getSession())) {
                VvmLog.debug("doWork: finished without error in %s. run attempt %d", DateTimeFormats.formatPreciseTime(System.currentTimeMillis() - startt), getRunAttemptCount());
                return Result.success();
            } else {
                VvmLog.debug("doWork: finished with error in %s. run attempt %d", DateTimeFormats.formatPreciseTime(System.currentTimeMillis() - startt), getRunAttemptCount());
                // Fail if it's not succeeding after 5 tries.
                if (getRunAttemptCount() > 5) {
                    return Result.failure();
                }
                return Result.retry();
            }
        } catch (Exception e) {
            // An exception falls through to the same retry-or-fail rule as a false result.
            VvmLog.error("doWork: Exception in run attempt %d: %s", getRunAttemptCount(), e.getMessage());
            e.printStackTrace();
        }
        // Fail if it's not succeeding after 5 tries.
        if (getRunAttemptCount() > 5) {
            return Result.failure();
        }
        return Result.retry();
    }
}
