/*
 * Runs queued work by passing its whole input data to the WorkMessageHandler singleton and turning
 * the handler's boolean into the work result. True gives success; false gives failure, which
 * WorkManager does not retry. The "Action" entry is read only for logging, alongside the work's
 * UUID.
 */
package com.lanrerex.app.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.logging.DebugLog;
import app.permission.WorkMessageHandler;

/**
 * Hands the work's input data to {@link WorkMessageHandler}.
 */
public class VnoteWorker extends Worker {

    public VnoteWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        String action = getInputData().getString("Action");
        DebugLog.logDebug(67, "doWork action: %s UUID: %s", action, getId() );
        boolean wasTaskHandled = WorkMessageHandler.getInstance().handleMessage(getInputData());

        boolean wasTaskSuccessful = wasTaskHandled;
        if (wasTaskSuccessful) {
            DebugLog.logDebug(67, "doWork returning %s for action %s UUID: %s", "success", action, getId() );
            return Result.success();
        } else {
            DebugLog.logDebug(67, "doWork returning %s for action %s UUID: %s", "failure", action, getId() );
            return Result.failure();
        }
    }
}
