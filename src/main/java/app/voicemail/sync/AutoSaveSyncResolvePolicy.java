/*
 * Sync resolve policy that answers a remote move to saved with a remote move-to-saved action. On
 * an inbox quota update it takes as many mirror messages as are over quota, in comparator order.
 * For each one whose matching local copy has downloaded content, it queues a mirror delete and a
 * remote move to saved. Other callbacks keep the base class rules.
 */
package app.voicemail.sync;

import app.log2.VvmLog;
import com.dallenia.common.utils.VoicemailTimestampComparator;
import com.dallenia.common.voicemail.data.QuotaRootInfo;
import com.dallenia.common.voicemail.data.Voicemail;
import com.dallenia.common.voicemail.data.VoicemailProvider;
import voicemail.mirror.MirrorStore;
import voicemail.sync.ActionFactory;
import voicemail.sync.VoicemailRemote.Action;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Sync resolve policy that moves messages to saved, also when the inbox is over quota.
 */
public class AutoSaveSyncResolvePolicy extends BaseSyncResolvePolicy {

    public AutoSaveSyncResolvePolicy(VoicemailProvider voicemailProvider, MirrorStore mirrorStore) {
        super(voicemailProvider, mirrorStore);
    }

    @Override
    public void onMovedToSaved(Voicemail remote, List<Action> remoteActions, List<Action> mirrorActions) {
        remoteActions.add(ActionFactory.moveToSaved(remote));
    }

    @Override
    public void onQuotaUpdated(QuotaRootInfo quotaRootInfo, List<Action> remoteActions, List<Action> mirrorActions, List<Voicemail> localMessages, List<Voicemail> mirrorMessages) {
        if ("inbox".equals(quotaRootInfo.getFolderName())) {
            final int overQuotaMsgCount = quotaRootInfo.getOverQuotaMessageCount();
            // The 90 is only a log argument and plays no part in the selection below.
            VvmLog.debug("AutoSaveSyncResolvePolicy: %d messages over %d%% of quota count %d of %d", overQuotaMsgCount, 90, quotaRootInfo.getCurrentMessageCount(), quotaRootInfo.getMaxMessageCount());
            if (overQuotaMsgCount > 0) {
                // With no local messages, no message can be confirmed as downloaded, so nothing is
                // queued.
                if (localMessages.size() == 0) {
                    VvmLog.debug("AutoSaveSyncResolvePolicy: No local messages found");
                    return;
                }
                // The sort works on a copy, so the caller's mirror list keeps its order.
                ArrayList<Voicemail> sortedMirrorMessages = new ArrayList<Voicemail>(mirrorMessages);
                Collections.sort(sortedMirrorMessages, new VoicemailTimestampComparator(false));
                // Bounded by both counts. For example, 3 over quota with only 2 mirror messages
                // checks just those 2.
                for (int i = 0; i < overQuotaMsgCount && i < sortedMirrorMessages.size(); i++) {
                    Voicemail mirrorMessage = sortedMirrorMessages.get(i);
                    VvmLog.debug("AutoSaveSyncResolvePolicy: Checking if local message exists and has content for UID " + mirrorMessage.getSourceId());
                    for (Voicemail message : localMessages) {
                        // Only the first local message with the same source id is used, because of
                        // the break below.
                        if (message.getSourceId().equals(mirrorMessage.getSourceId())) {
                            // A match without content is skipped, so that message stays in the
                            // inbox over quota.
                            if (message.hasContent()) {
                                VvmLog.debug("AutoSaveSyncResolvePolicy: Adding remote delete and local move to saved actions for UID " + message.getSourceId());
                                // The mirror record is deleted, while the move-to-saved action is
                                // built from the local copy rather than the mirror one.
                                mirrorActions.add(ActionFactory.delete(mirrorMessage));
                                remoteActions.add(ActionFactory.moveToSaved(message));
                            } else {
                                VvmLog.debug("AutoSaveSyncResolvePolicy: No content downloaded for message over quota for UID " + message.getSourceId());
                            }
                            break;
                        }
                    }
                }
            }
        }
    }
}
