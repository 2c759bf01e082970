/*
 * Routes network and telephony state changes, delivered as WorkManager requests with an Action
 * string, to the singleton handlers that track them, passing the whole input data to each. Roaming
 * goes only to ServiceStateMachine; airplane mode, service state and connectivity each reach three
 * handlers, and call state reaches two. The worker succeeds only if every handler it called
 * returned true, and an unknown or missing action fails.
 */
package com.lanrerex.app.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.device2.NetworkStateMonitor;
import app.logging.DebugLog;
import netstate.ConnectivityMonitor;
import netstate.ServiceStateMachine;
import app.telephony.ConfigSysProp;

public class NetworkWorker extends Worker {

    private static final String EXTRA_ACTION = "Action";

    private static final String ACTION_ROAMING_STATE = "com.lanrerex.app.vnotes.ROAMING_STATE";
    private static final String ACTION_AIRPLANE_MODE = "com.lanrerex.app.vnotes.AIRPLANE_MODE";
    private static final String ACTION_THIRD_PARTY_BLOCK = "com.lanrerex.app.vnotes.THIRD_PARTY_BLOCK";
    private static final String ACTION_SERVICE_STATE = "com.lanrerex.app.vnotes.SERVICE_STATE";
    private static final String ACTION_PHONE_CALL_STATE = "com.lanrerex.app.vnotes.PHONE_CALL_STATE";
    private static final String ACTION_CONNECTIVITY_ACTION = "com.lanrerex.app.vnotes.CONNECTIVITY_ACTION";

    public NetworkWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        boolean success;
        Data input = this.getInputData();
        String action = input.getString(EXTRA_ACTION);
        boolean status;
        boolean stateMachineStatus;

        DebugLog.logDebug(67, "doWork action: %s UUID: %s", action, this.getId());

        if (ACTION_ROAMING_STATE.equals(action)) {
            success = ServiceStateMachine.getInstance().handleMessage(action, getInputData());
        } else if (ACTION_AIRPLANE_MODE.equals(action)) {
            // Each handler's result is stored before the booleans are combined, so every handler
            // runs even when an earlier one returns false; for example, true, false, true still
            // calls ConnectivityMonitor and ends as failure.
            status = ConfigSysProp.getInstance().handleMessage(action, getInputData());
            stateMachineStatus = ServiceStateMachine.getInstance().handleMessage(action, getInputData());
            success = stateMachineStatus && status;
            status = ConnectivityMonitor.getInstance().handleMessage(action, getInputData());

            success = status && success;
        } else if (ACTION_THIRD_PARTY_BLOCK.equals(action)) {
            // Accepted as a success without notifying any handler.
            success = true;
        } else if (ACTION_SERVICE_STATE.equals(action)) {
            status = NetworkStateMonitor.getInstance().handleMessage(action, getInputData());
            stateMachineStatus = ServiceStateMachine.getInstance().handleMessage(action, getInputData());
            success = stateMachineStatus && status;
            status = ConnectivityMonitor.getInstance().handleMessage(action, getInputData());

            success = status && success;

        } else if (ACTION_PHONE_CALL_STATE.equals(action)) {
            status = ConfigSysProp.getInstance().handleMessage(action, getInputData());
            stateMachineStatus = ServiceStateMachine.getInstance().handleMessage(action, getInputData());
            success = stateMachineStatus && status;
        } else if (ACTION_CONNECTIVITY_ACTION.equals(action)) {
            status = NetworkStateMonitor.getInstance().handleMessage(action, getInputData());
            stateMachineStatus = ServiceStateMachine.getInstance().handleMessage(action, getInputData());
            success = stateMachineStatus && status;
            status = ConnectivityMonitor.getInstance().handleMessage(action, getInputData());

            success = status && success;

        } else {
            success = false;
        }

        DebugLog.logDebug(67, "doWork returning %s for action %s UUID: %s", success ? "success" : "failure", action, this.getId());
        // Result.failure ends this request without a retry.
        return success ? Result.success() : Result.failure();

    }
}
