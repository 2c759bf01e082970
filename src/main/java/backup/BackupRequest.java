package backup;

import com.dallenia.common.voicemail.data.Voicemail;
import com.dallenia.common.voicemail.data.VoicemailAttachment;
import com.dallenia.common.voicemail.data.VoicemailPayload;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's voicemail store as Drive backup sees it: the attachments to upload, and the way back in
 * for restored voicemails. The app hands its implementation to AppApplication.setSession.
 */
public interface BackupRequest {

    ArrayList<VoicemailAttachment> getBackupVoicemails();

    void insertBackupVoicemail(Voicemail message, List<VoicemailPayload> attachments);

    boolean isVoicemailDuplicated(Voicemail message);
}
