package com.dallenia.common.voicemail.data;

import app.log2.VvmLog;
import attachment.MimeVoicemailAttachment;
import backup.BackupRequest;
import com.dallenia.common.voicemail.data.VoicemailUris.FolderAuthority;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The OMTP side's voicemail store as Drive backup sees it: the inbox and saved voicemails with
 * their attachments go up, and restored voicemails come back into the saved folder, which the
 * server sync leaves alone.
 */
public class SMVoicemailBackupProvider implements BackupRequest {

    private static final FolderAuthority[] BACKUP_FOLDERS = {FolderAuthority.INBOX, FolderAuthority.SAVED};

    @Override
    public ArrayList<VoicemailAttachment> getBackupVoicemails() {
        ArrayList<VoicemailAttachment> attachments = new ArrayList<>();
        for (FolderAuthority folder : BACKUP_FOLDERS) {
            SMVoicemailProvider store = SMVoicemailProvider.getProvider(folder);
            for (Voicemail voicemail : store.getVoicemails(VoicemailFilters.byHasContent(true), null, null)) {
                for (VoicemailAttachment a : store.getAttachments(voicemail.getUri())) {
                    attachments.add(new MimeVoicemailAttachment(voicemail, a.getUri(), a.getId(), a.getVmId(),
                            a.getCreateDate(), a.getBodyPartNumber(), a.getMimeType(), a.getFilePath()));
                }
            }
        }
        VvmLog.debug("getBackupVoicemails total %d attachments", attachments.size());
        return attachments;
    }

    @Override
    public void insertBackupVoicemail(Voicemail message, List<VoicemailPayload> attachments) {
        if (isVoicemailDuplicated(message)) {
            VvmLog.debug("insertBackupVoicemail skipping duplicate backup voicemail %s", message.getSourceId());
            return;
        }
        SMVoicemailProvider saved = SMVoicemailProvider.getProvider(FolderAuthority.SAVED);
        try {
            saved.writePayloads(saved.getVoicemail(saved.insert(message)), attachments);
        } catch (IOException | RuntimeException e) {
            VvmLog.error("insertBackupVoicemail failed for %s: %s", message.getSourceId(), e);
        }
    }

    @Override
    public boolean isVoicemailDuplicated(Voicemail message) {
        for (FolderAuthority folder : BACKUP_FOLDERS) {
            if (SMVoicemailProvider.getProvider(folder).containsVoicemail(message)) {
                return true;
            }
        }
        return false;
    }
}
