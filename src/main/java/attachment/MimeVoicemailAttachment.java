package attachment;

import android.net.Uri;

import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.FileContent;
import com.dallenia.common.voicemail.data.AbstractVoicemailAttachment;
import com.dallenia.common.voicemail.data.Voicemail;

import java.io.File;

/**
 * A voicemail mime entry to back up: its content is either held in memory or read from a file.
 */
public class MimeVoicemailAttachment extends AbstractVoicemailAttachment {
    private final byte[] bytes;

    public MimeVoicemailAttachment(Voicemail voicemail, Uri uri, long id, long vmId, long createDate,
                                   String partNumber, String mimeType, byte[] bytes) {
        super(voicemail, uri, id, vmId, createDate, partNumber, mimeType, null);
        this.bytes = bytes;
    }

    public MimeVoicemailAttachment(Voicemail voicemail, Uri uri, long id, long vmId, long createDate,
                                   String partNumber, String mimeType, String filePath) {
        super(voicemail, uri, id, vmId, createDate, partNumber, mimeType, filePath);
        this.bytes = null;
    }

    @Override
    public AbstractInputStreamContent createContent() {
        if (bytes != null)
            return new ByteArrayContent(getMimeType(), bytes);
        return new FileContent(getMimeType(), new File(getFilePath()));
    }
}
