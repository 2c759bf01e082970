package com.dallenia.common.voicemail.data;

import android.net.Uri;
import android.text.TextUtils;

import com.google.api.client.http.AbstractInputStreamContent;
import com.dallenia.common.utils.StorageUtils;

import java.io.File;

/**
 * A voicemail attachment bound to its voicemail
 */
public abstract class AbstractVoicemailAttachment extends VoicemailAttachment {
    protected Voicemail voicemail;

    public AbstractVoicemailAttachment(Voicemail voicemail, Uri uri, long id, long vmId,
                                       long createDate, String partNumber, String mimeType,
                                       String filePath) {
        super(uri, id, vmId, createDate, partNumber, mimeType, filePath);
        this.voicemail = voicemail;
    }

    /**
     * Each subclass supplies the attachment's bytes as HTTP content.
     */
    public abstract AbstractInputStreamContent createContent();

    /**
     * Returns null for a null or empty path without touching the file system.
     */
    public String encodeFileAsBase64() {
        if (TextUtils.isEmpty(getFilePath())) return null;
        return StorageUtils.encodeBase64(new File(getFilePath()));
    }

    public Voicemail getVoicemail() {
        return voicemail;
    }
}
