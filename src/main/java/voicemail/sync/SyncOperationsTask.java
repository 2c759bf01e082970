package voicemail.sync;

import com.dallenia.common.voicemail.data.Voicemail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import callback.Callback2;

/**
 * One three-way sync of voicemail: the office (the server), the app (the local store) and the
 * mirror (the server as the last sync saw it). The callbacks decide the actions; the task then
 * applies them to the office, the app and the mirror, in that order.
 */
class SyncOperationsTask {

    private final VoicemailRemote vmOffice;
    private final VoicemailRemote vmApp;
    private final VoicemailRemote vmMirror;
    private final SyncOperations.SyncCallbacks callbacks;
    private final Callback2<Void> callback;

    SyncOperationsTask(VoicemailRemote vmOffice, VoicemailRemote vmApp, VoicemailRemote vmMirror,
                       SyncOperations.SyncCallbacks callbacks, Callback2<Void> callback) {
        this.vmOffice = vmOffice;
        this.vmApp = vmApp;
        this.vmMirror = vmMirror;
        this.callbacks = callbacks;
        this.callback = callback;
    }

    void runSync() {
        run(false);
    }

    /** As runSync, with each side's actions applied grouped by type. */
    void runBatchSync() {
        run(true);
    }

    private interface Step<T> {
        void next(T result);
    }

    private <T> Callback2<T> then(Step<T> step) {
        return new Callback2<T>() {
            @Override
            public void onSuccess(T result) {
                try {
                    step.next(result);
                } catch (RuntimeException e) {
                    callback.onFailure(e);
                }
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        };
    }

    private static Map<String, Voicemail> bySourceId(List<Voicemail> voicemails) {
        Map<String, Voicemail> map = new HashMap<>();
        for (Voicemail voicemail : voicemails) {
            if (voicemail.getSourceId() != null) map.put(voicemail.getSourceId(), voicemail);
        }
        return map;
    }

    private void run(boolean batch) {
        vmOffice.fetchVoicemails(then(office -> vmApp.fetchVoicemails(then(app ->
                vmMirror.fetchVoicemails(then(mirror -> resolve(office, app, mirror, batch)))))));
    }

    private void resolve(List<Voicemail> office, List<Voicemail> app, List<Voicemail> mirror, boolean batch) {
        Map<String, Voicemail> officeIds = bySourceId(office);
        Map<String, Voicemail> appIds = bySourceId(app);
        Map<String, Voicemail> mirrorIds = bySourceId(mirror);
        List<VoicemailRemote.Action> officeActions = new ArrayList<>();
        List<VoicemailRemote.Action> appActions = new ArrayList<>();
        List<VoicemailRemote.Action> mirrorActions = new ArrayList<>();

        // Gone from the server since the last sync: the mirror forgets it, the app keeps or drops it.
        for (Voicemail seen : mirror) {
            if (!officeIds.containsKey(seen.getSourceId())) {
                callbacks.onDeleted(seen, mirrorActions);
                Voicemail local = appIds.get(seen.getSourceId());
                if (local != null) callbacks.onMovedToSaved(local, appActions, mirrorActions);
            }
        }
        for (Voicemail remote : office) {
            Voicemail seen = mirrorIds.get(remote.getSourceId());
            // The callbacks weigh the mirror and the app: new on the server, the app takes it in;
            // seen before but gone from the app, the office deletes it.
            callbacks.onMarkedAsRead(remote, appActions, officeActions);
            if (seen == null) {
                mirrorActions.add(ActionFactory.insert(remote));
            } else {
                callbacks.onInserted(remote, seen, mirrorActions);
                Voicemail local = appIds.get(remote.getSourceId());
                if (local != null) callbacks.onReplaced(remote, local, officeActions, appActions);
            }
        }
        apply(vmOffice, officeActions, batch, () -> apply(vmApp, appActions, batch,
                () -> apply(vmMirror, mirrorActions, batch, () -> callback.onSuccess(null))));
    }

    private void apply(VoicemailRemote remote, List<VoicemailRemote.Action> actions, boolean batch, Runnable next) {
        if (actions.isEmpty()) {
            next.run();
            return;
        }
        List<VoicemailRemote.Action> ordered = actions;
        if (batch) {
            ordered = new ArrayList<>();
            for (VoicemailRemote.ActionType type : VoicemailRemote.ActionType.values()) {
                for (VoicemailRemote.Action action : actions) {
                    if (action.getType() == type) ordered.add(action);
                }
            }
        }
        remote.applyActions(ordered, then(result -> next.run()));
    }
}
