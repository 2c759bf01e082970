/*
 * Implements SyncOperations by building a SyncOperationsTask from the arguments and calling its
 * matching entry method.
 */
package voicemail.sync;

import callback.Callback2;

/**
 * Syncs voicemails between vmOffice and vmApp.
 * Stateless; each call runs on its own task.
 */
public final class SyncOperationsImpl implements SyncOperations {

    @Override
    public void runSync(VoicemailRemote vmOffice,
                        VoicemailRemote vmApp,
                        VoicemailRemote vmLemuria,
                        SyncCallbacks callbacks,
                        Callback2<Void> callback) {
        // Arguments pass through unchanged, including the vmLemuria remote; outcomes reach the
        // caller only through callbacks and callback.
        new SyncOperationsTask(vmOffice, vmApp, vmLemuria, callbacks, callback).runSync();
    }

    @Override
    public void runBatchSync(VoicemailRemote vmOffice,
                             VoicemailRemote vmApp,
                             VoicemailRemote vmLemuria,
                             SyncCallbacks callbacks,
                             Callback2<Void> callback) {
        // Same construction as runSync; only the task's batch entry point differs.
        new SyncOperationsTask(vmOffice, vmApp, vmLemuria, callbacks, callback).runBatchSync();
    }

}
