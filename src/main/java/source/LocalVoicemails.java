package source;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.net.Uri;

import com.dallenia.common.voicemail.data.SMVoicemailProvider;
import com.dallenia.common.voicemail.data.Voicemail;
import com.dallenia.common.voicemail.data.VoicemailAttachment;
import com.dallenia.common.voicemail.data.VoicemailImpl;
import com.dallenia.common.voicemail.data.VoicemailPayload;
import com.dallenia.common.voicemail.data.VoicemailProvider;
import com.dallenia.common.voicemail.data.VoicemailUris.FolderAuthority;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.log2.VvmLog;
import app.voicemail.api.VoicemailService;
import callback.Callback2;
import voicemail.notification.NewVoicemailNotification;
import voicemail.notification.NotificationSink;
import voicemail.sync.VoicemailRemote;

/**
 * The sync's app side: the local VVMProvider store. The sync runs on the inbox; a voicemail counts
 * as held locally in any folder, so one the user saved is not taken for one deleted. New voicemails
 * are stored with their audio and announced.
 */
class LocalVoicemails implements VoicemailRemote, VoicemailProvider {

    private final SMVoicemailProvider inbox = SMVoicemailProvider.getProvider(FolderAuthority.INBOX);
    private final VoicemailService service;
    private final NotificationSink sink;

    LocalVoicemails(VoicemailService service, NotificationSink sink) {
        this.service = service;
        this.sink = sink;
    }

    @Override
    public void fetchVoicemails(Callback2<List<Voicemail>> callback) {
        callback.onSuccess(inbox.getAllVoicemails());
    }

    @Override
    public void applyActions(List<Action> actions, Callback2<Void> callback) {
        try {
            for (Action action : actions) {
                Voicemail voicemail = action.getVoicemail();
                switch (action.getType()) {
                    case INSERT:
                        store(voicemail, FolderAuthority.INBOX);
                        break;
                    case BLOCK:
                        store(voicemail, FolderAuthority.BLOCKED);
                        break;
                    case FETCH_VOICEMAIL_CONTENT:
                        Voicemail local = getVoicemailBySourceId(voicemail.getSourceId());
                        if (local != null && !local.hasContent()) {
                            fetchContent(local, SMVoicemailProvider.getProvider(FolderAuthority.fromUri(local.getUri())), false);
                        }
                        break;
                    case MARK_AS_READ:
                        SMVoicemailProvider.getProvider(FolderAuthority.fromUri(voicemail.getUri())).update(voicemail.getUri(),
                                VoicemailImpl.createCopyBuilder(voicemail).setIsRead(true).build());
                        break;
                    case DELETE:
                        SMVoicemailProvider.getProvider(FolderAuthority.fromUri(voicemail.getUri())).delete(voicemail.getUri());
                        break;
                    case MOVE_TO_SAVED:
                        SMVoicemailProvider.saveVoicemail(voicemail.getUri());
                        break;
                    default:
                        VvmLog.debug("App: nothing to do for %s", action);
                }
            }
        } catch (Exception e) {
            callback.onFailure(e);
            return;
        }
        callback.onSuccess(null);
    }

    /** Stores a new voicemail in a folder, then fetches its audio; one in the inbox is announced. */
    private void store(Voicemail voicemail, FolderAuthority folder) {
        SMVoicemailProvider provider = SMVoicemailProvider.getProvider(folder);
        Uri uri = provider.insert(voicemail);
        Voicemail stored = uri == null ? null : provider.getVoicemail(uri);
        if (stored == null) {
            VvmLog.error("Voicemail %s was not stored", voicemail.getSourceId());
            return;
        }
        fetchContent(stored, provider, folder == FolderAuthority.INBOX);
    }

    private void fetchContent(Voicemail stored, SMVoicemailProvider provider, boolean announce) {
        service.fetchPayloadsForId(stored.getSourceId(), new Callback2<List<VoicemailPayload>>() {
            @Override
            public void onSuccess(List<VoicemailPayload> payloads) {
                try {
                    provider.writePayloads(stored, payloads);
                } catch (Exception e) {
                    onFailure(e);
                    return;
                }
                if (announce) {
                    sink.send(NewVoicemailNotification.ofNewVoicemail(stored.getSourceId(), FolderAuthority.INBOX));
                }
            }

            @Override
            public void onFailure(Exception e) {
                VvmLog.error("Fetching the audio of %s failed: %s", stored.getSourceId(), e);
            }
        });
    }

    /** The voicemail with this source id in any local folder. */
    @Override
    public Voicemail getVoicemailBySourceId(String sourceId) {
        for (FolderAuthority folder : FolderAuthority.values()) {
            Voicemail voicemail = SMVoicemailProvider.getProvider(folder).getVoicemailBySourceId(sourceId);
            if (voicemail != null) {
                return voicemail;
            }
        }
        return null;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) {
        return inbox.applyBatch(operations);
    }

    @Override
    public int bulkUpdate(Map<Uri, Voicemail> voicemailMap) {
        return inbox.bulkUpdate(voicemailMap);
    }

    @Override
    public int update(Uri uri, Voicemail voicemail) {
        return inbox.update(uri, voicemail);
    }

    @Override
    public ContentValues toContentValues(Voicemail voicemail) {
        return inbox.toContentValues(voicemail);
    }

    @Override
    public Uri getContentUri() {
        return inbox.getContentUri();
    }

    @Override
    public FolderAuthority getSchema() {
        return inbox.getSchema();
    }

    @Override
    public int deleteMany(List<Uri> uriList) {
        return inbox.deleteMany(uriList);
    }

    @Override
    public int delete(Uri uri) {
        return inbox.delete(uri);
    }

    @Override
    public List<VoicemailAttachment> getAttachments(Uri uri) {
        return inbox.getAttachments(uri);
    }

    @Override
    public void writePayloads(Voicemail voicemail, List<VoicemailPayload> payloads) throws IOException {
        inbox.writePayloads(voicemail, payloads);
    }

    @Override
    public Uri insert(Voicemail voicemail) {
        return inbox.insert(voicemail);
    }

    @Override
    public Voicemail getVoicemail(Uri uri) {
        return inbox.getVoicemail(uri);
    }
}
