package com.dallenia.omtp.service.fetch;

import android.net.Uri;

import com.dallenia.common.voicemail.data.SMVoicemailProvider;
import com.dallenia.common.voicemail.data.Voicemail;
import com.dallenia.common.voicemail.data.VoicemailPayload;
import com.dallenia.common.voicemail.data.VoicemailUris.FolderAuthority;

import java.util.List;

import app.log2.VvmLog;
import callback.Callback2;
import core.AppGraph;

/**
 * Fetches the audio of one voicemail from the IMAP server into its local record.
 */
public class OmtpFetchController {

    private final AppGraph graph;

    public OmtpFetchController(AppGraph graph) {
        this.graph = graph;
    }

    /**
     * The voicemail is the one at vmUri, else the one with the UID in any local folder. The last
     * message of a batch also ends with a sync of the mailbox.
     */
    public void onHandleFetch(String uid, Uri vmUri, boolean isLastMessage, long firstMessageStartTime) {
        SMVoicemailProvider provider = null;
        Voicemail voicemail = null;
        FolderAuthority authority = vmUri == null ? null : FolderAuthority.fromUri(vmUri);
        if (authority != null) {
            provider = SMVoicemailProvider.getProvider(authority);
            voicemail = provider.getVoicemail(vmUri);
        }
        for (FolderAuthority folder : FolderAuthority.values()) {
            if (voicemail != null || uid == null) break;
            provider = SMVoicemailProvider.getProvider(folder);
            voicemail = provider.getVoicemailBySourceId(uid);
        }
        if (voicemail == null) {
            VvmLog.error("onHandleFetch: no voicemail for UID %s / %s", uid, vmUri);
            return;
        }
        final SMVoicemailProvider target = provider;
        final Voicemail found = voicemail;
        graph.getVoicemailService().fetchPayloadsForId(found.getSourceId(),
                new Callback2<List<VoicemailPayload>>() {
                    @Override
                    public void onSuccess(List<VoicemailPayload> payloads) {
                        try {
                            target.writePayloads(found, payloads);
                            VvmLog.debug("onHandleFetch: %d parts of %s stored in %d ms", payloads.size(),
                                    found.getSourceId(), System.currentTimeMillis() - firstMessageStartTime);
                        } catch (Exception e) {
                            onFailure(e);
                        }
                        if (isLastMessage) {
                            graph.getSyncController().syncVoiceMail();
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        VvmLog.error("onHandleFetch %s failed: %s", found.getSourceId(), e);
                    }
                });
    }
}
