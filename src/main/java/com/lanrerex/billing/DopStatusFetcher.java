/*
 * Refreshes the DOP status through DopProvisioner and turns the outcome into ProvisionNotifier
 * events or follow-up SMFWorker requests. SMFWorker's CHECK_DOP_STATUS_API action calls
 * fetchDopStatus, and its SEND_VALIDATE_DEVICE and SEND_SUBSCRIBER_INFO actions call back into
 * notifyActivationCompleted and notifyActivationIncomplete. Both notify methods repeat the
 * activation and frequency checks, so queued work sends its event only if the status allows it
 * when the work runs.
 */
package com.lanrerex.billing;

import android.content.Context;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.device2.DopProvisioner;
import app.logging.DebugLog;
import app.smf.ProvisionNotifier;
import com.lanrerex.app.receiver.SM_FrequencyReceiver;
import com.lanrerex.app.worker.SMFWorker;

/**
 * DopStatusFetcher.java Refreshes the DOP status and queues the follow-up SMF actions.
 */
public class DopStatusFetcher {

    /**
     * Used for DopProvisioner, WorkManager and the frequency check.
     */
    private Context context;

    public DopStatusFetcher(Context context){
        super();
        this.context = context;
    }

    public void fetchDopStatus(){
        DebugLog.logDebug(3, "SMF: Fetching DOP Status");

        // The refresh runs first so that both needsActivation checks below read the updated
        // status.
        DopProvisioner.getInstance(context).refreshDopStatus();

        // When no activation is needed, both notify methods run directly, completed first.
        // Otherwise both actions are queued as untagged SMFWorker work, whose handlers check the
        // status again later.
        if (!DopProvisioner.needsActivation(context)){
            notifyActivationCompleted();
        } else {
            Data data = new Data.Builder()
                    .putString("Action", "com.lanrerex.app.vnotes.intent.action.SEND_VALIDATE_DEVICE")
                    .build();
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SMFWorker.class)
                    .setInputData(data)
                    .build();

            WorkManager.getInstance(context).enqueue(request);
        }

        if (!DopProvisioner.needsActivation(context)) {
            notifyActivationIncomplete();
        } else {
            Data data = new Data.Builder()
                    .putString("Action", "com.lanrerex.app.vnotes.intent.action.SEND_SUBSCRIBER_INFO")
                    .build();
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SMFWorker.class)
                    .setInputData(data)
                    .build();

            WorkManager.getInstance(context).enqueue(request);
        }
    }

    /**
     * Sends the activation completed event when no activation is needed and frequency is enabled.
     */
    public void notifyActivationCompleted(){
        // A disabled frequency also suppresses the event, in line with SMFWorker refusing to
        // schedule or run SMF work in that state.
        if (!DopProvisioner.needsActivation(context) && !SM_FrequencyReceiver.isFrequencyDisabled(context)) {
            DebugLog.logDebug(3, "SMF: Sending the device activation completed event...");

            ProvisionNotifier.refresh(true);
        }
    }

    public void notifyActivationIncomplete(){
        if(!DopProvisioner.needsActivation(context) && !SM_FrequencyReceiver.isFrequencyDisabled(context)){
            ProvisionNotifier.refresh(false);
        }
    }
}
