/*
 * Shared sync resolve rules that turn sync callbacks into Action entries appended to a remote
 * action list, a mirror action list, or both. The local provider and the mirror store are held
 * only for the presence lookups in onMarkedAsRead, and subclasses supply onMovedToSaved. Read
 * state is reconciled both ways on replace, but only from remote to mirror on insert.
 */
package app.voicemail.sync;

import app.device.DeviceFeatures;
import app.log2.VvmLog;
import com.dallenia.common.voicemail.data.QuotaRootInfo;
import com.dallenia.common.voicemail.data.Voicemail;
import com.dallenia.common.voicemail.data.VoicemailProvider;
import logging.LogFactory;
import modules.ModuleInitializer;
import voicemail.mirror.MirrorStore;
import voicemail.sync.ActionFactory;
import voicemail.sync.SyncOperations.SyncCallbacks;
import voicemail.sync.VoicemailRemote.Action;

import java.util.List;

public abstract class BaseSyncResolvePolicy implements SyncCallbacks {
    private static LogFactory log = LogFactory.getInstance();
    private VoicemailProvider localStore;
    private MirrorStore mirrorStore;


    public BaseSyncResolvePolicy(VoicemailProvider voicemailProvider, MirrorStore mirrorStore) {
        this.localStore = voicemailProvider;
        this.mirrorStore = mirrorStore;
    }

    @Override
    public void onDeleted(Voicemail mirror, List<Action> mirrorActions) {
        VvmLog.debug("Adding DELETE action for mirror message UID " + mirror.getSourceId());
        mirrorActions.add(ActionFactory.delete(mirror));
    }

    @Override
    public void onInserted(Voicemail remote, Voicemail mirror, List<Action> mirrorActions) {
        // Unlike onReplaced, a read mirror with an unread remote queues nothing here, and the
        // action is built from the remote copy.
        if (remote.isRead() && !mirror.isRead()) {
            mirrorActions.add(ActionFactory.markAsRead(remote));
        }
    }

    @Override
    public void onMarkedAsRead(Voicemail voicemailMessage, List<Action> remoteActions, List<Action> mirrorActions) {
        // Determine the action from the message's presence in the mirror and local stores
        String hash = voicemailMessage.getSourceId();
        // A message without a source id cannot be looked up, so it only produces a warning.
        if (hash != null) {
            boolean inMirror = mirrorStore.findBySourceId(hash) != null;
            if (!inMirror) {
                log.debug("[Remote Message] Inserting voicemail %s. Absent from Mirror Store.", hash);
                // A blocked number gets a block action instead of an insert. Either way the skip
                // check below still runs.
                if (ModuleInitializer.isBlocked(voicemailMessage.getNumber())) {
                    remoteActions.add(ActionFactory.block(voicemailMessage));
                } else {
                    Action e = ActionFactory.insert(voicemailMessage);
                    remoteActions.add(e);
                }
                if (DeviceFeatures.isSkipEnabled() && !voicemailMessage.isSkipped()) {
                    mirrorActions.add(ActionFactory.skip(voicemailMessage));
                }
            } else {
                boolean inLocalStore = localStore.getVoicemailBySourceId(hash) != null;
                // Present in the mirror but not locally, the message gets a mirror delete. Present
                // in both, nothing is queued.
                if (!inLocalStore) {
                    log.debug("[Remote Message] Deleting %s. Present in Mirror Store but not in Local %s Store.", hash, localStore.getSchema());
                    mirrorActions.add(ActionFactory.delete(voicemailMessage));
                } else
                    log.debug("[Remote Message] Nothing. %s Present in both Mirror and Local Stores.", hash);
            }

        } else {
            log.warn("[Remote Message] Voicemail does not have a source data.");
        }
    }

    /**
     * No-op by default. AutoSaveSyncResolvePolicy overrides it to act on inbox quota.
     */
    @Override
    public void onQuotaUpdated(QuotaRootInfo quotaRootInfo, List<Action> remoteActions, List<Action> mirrorActions, List<Voicemail> localMessages, List<Voicemail> remoteMessages) {
        // do nothing
    }

    @Override
    public void onReplaced(Voicemail remote, Voicemail mirror, List<Action> remoteActions, List<Action> mirrorActions) {
        // The fetch action goes to the mirror list even though the missing content is on the
        // remote copy.
        if (!remote.hasContent()) {
            mirrorActions.add(ActionFactory.fetchContent(remote));
        }
        // Whichever side is read marks the other. When both are read or both are unread, nothing
        // is queued.
        if (remote.isRead() && !mirror.isRead()) {
            mirrorActions.add(ActionFactory.markAsRead(mirror));
        } else if (mirror.isRead() && !remote.isRead()) {
            remoteActions.add(ActionFactory.markAsRead(remote));
        }
    }
}
