package voicemail.sync;

import android.text.TextUtils;

import com.dallenia.common.voicemail.data.GreetingData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import callback.Callback2;
import greeting.RequestOptions2;
import greeting.TransferListener;
import greeting.VoicemailInfo;

/**
 * One greetings sync: sends the request to the office (the server), then brings the app's
 * greetings in line with the office's and applies the actions to the app, then to the office.
 */
class SyncRunnerTask {

    private final GreetingRemote vmOffice;
    private final GreetingRemote vmApp;
    private final Callback2<Void> callback;
    private final RequestOptions2 requestOptions;
    private final GreetingData[] dataUpdates;
    private final TransferListener transferListener;
    private final SyncRunner.SyncListener listener;

    SyncRunnerTask(GreetingRemote vmOffice, GreetingRemote vmApp, Callback2<Void> callback,
                   RequestOptions2 requestOptions, GreetingData[] dataUpdates,
                   TransferListener transferListener, SyncRunner.SyncListener listener) {
        this.vmOffice = vmOffice;
        this.vmApp = vmApp;
        this.callback = callback;
        this.requestOptions = requestOptions;
        this.dataUpdates = dataUpdates;
        this.transferListener = transferListener;
        this.listener = listener;
    }

    private <T> Callback2<T> then(java.util.function.Consumer<T> step) {
        return new Callback2<T>() {
            @Override
            public void onSuccess(T result) {
                step.accept(result);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        };
    }

    void execute() {
        List<VoicemailRemote.Action> appActions = new ArrayList<>();
        List<VoicemailRemote.Action> vmActions = new ArrayList<>();
        vmOffice.fetchGreetings(new Callback2<VoicemailInfo>() {
            @Override
            public void onSuccess(VoicemailInfo result) {
                vmOffice.listGreetings(then(office -> vmApp.listGreetings(then(app ->
                        resolve(office, app, appActions, vmActions)))));
            }

            @Override
            public void onFailure(Exception e) {
                listener.onGreetingFailed(null, appActions, vmActions);
                callback.onFailure(e);
            }
        }, requestOptions, dataUpdates, transferListener);
    }

    private static boolean same(VoicemailInfo a, VoicemailInfo b) {
        return a.isActive() == b.isActive() && TextUtils.equals(a.getSubject(), b.getSubject())
                && TextUtils.equals(a.getType(), b.getType());
    }

    private void resolve(List<VoicemailInfo> office, List<VoicemailInfo> app,
                         List<VoicemailRemote.Action> appActions, List<VoicemailRemote.Action> vmActions) {
        Map<String, VoicemailInfo> appByUid = new HashMap<>();
        for (VoicemailInfo greeting : app) appByUid.put(greeting.getUid(), greeting);
        for (VoicemailInfo greeting : office) {
            VoicemailInfo local = appByUid.remove(greeting.getUid());
            if (local == null) {
                appActions.add(ActionFactory.insertGreeting(greeting));
                if (greeting.getFilePath() == null) appActions.add(ActionFactory.fetchGreeting(greeting));
                listener.onGreetingSynced(greeting, appActions, vmActions);
            } else if (!same(local, greeting)) {
                appActions.add(ActionFactory.deleteGreetingFile(local));
                appActions.add(ActionFactory.insertGreeting(greeting));
                listener.onGreetingReplaced(local, greeting, appActions, vmActions);
            } else {
                listener.onGreetingSynced(greeting, appActions, vmActions);
            }
        }
        // Greetings the office no longer has.
        for (VoicemailInfo gone : appByUid.values()) appActions.add(ActionFactory.deleteGreeting(gone));
        vmApp.applyActions(appActions, then(r -> {
            if (vmActions.isEmpty()) {
                callback.onSuccess(null);
            } else {
                vmOffice.applyActions(vmActions, then(s -> callback.onSuccess(null)));
            }
        }));
    }
}
