/*
 * Sync resolve policy for local-only messages: a remote move to saved is turned into a remote
 * delete, and all other callbacks use the base class rules.
 */
package app.voicemail.sync;

import app.log2.VvmLog;
import com.dallenia.common.voicemail.data.Voicemail;
import com.dallenia.common.voicemail.data.VoicemailProvider;
import voicemail.mirror.MirrorStore;
import voicemail.sync.ActionFactory;
import voicemail.sync.VoicemailRemote.Action;

import java.util.List;

public class LocalOnlySyncResolvePolicy extends BaseSyncResolvePolicy {

    public LocalOnlySyncResolvePolicy(VoicemailProvider voicemailProvider, MirrorStore mirrorStore) {
        super(voicemailProvider, mirrorStore);
    }

    @Override
    public void onMovedToSaved(Voicemail remote, List<Action> remoteActions, List<Action> mirrorActions) {
        // move to saved means permanently delete a local only message
        VvmLog.debug("Adding DELETE action for local only message UID " + remote.getSourceId());
        // Only the remote list receives an action, so the mirror is left unchanged by this event.
        remoteActions.add(ActionFactory.delete(remote));
    }
}
