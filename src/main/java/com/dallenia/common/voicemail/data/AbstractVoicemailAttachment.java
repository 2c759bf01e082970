/*
 * Extends the attachment record with the voicemail it belongs to and with two ways to render its
 * content: a Base64 string read from the stored file path, and an MD5 hex string computed over the
 * stream that the subclass's createContent returns. getMd5Checksum calls createContent again on
 * every call, so each call opens and reads a fresh stream.
 */
package com.dallenia.common.voicemail.data;

import android.net.Uri;
import android.text.TextUtils;

import com.google.api.client.http.AbstractInputStreamContent;
import com.dallenia.common.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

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
     * getMd5Checksum reads the stream of freshly created content on each call, so every call here
     * must return content that reads from the start.
     */
    public abstract AbstractInputStreamContent createContent();

    public String encodeFileAsBase64() {
        // A null or empty path returns null without touching the file system.
        if (TextUtils.isEmpty(getFilePath())) return null;
        return StorageUtils.encodeBase64(new File(getFilePath()));
    }

    /**
     * The MD5 of the content as 32 lowercase hex digits, the form Drive reports as md5Checksum.
     */
    public String getMd5Checksum() {
        try (InputStream in = createContent().getInputStream()) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            // Reads in 8 KB chunks until read signals end of stream, feeding each chunk into the
            // digest.
            for (int n; (n = in.read(buffer)) > 0; )
                md5.update(buffer, 0, n);
            // Signum 1 makes BigInteger treat the 16 digest bytes as unsigned, and %032x pads with
            // leading zeros, so a digest starting with a zero byte still gives 32 digits instead
            // of 30.
            return String.format("%032x", new BigInteger(1, md5.digest()));
        } catch (IOException | NoSuchAlgorithmException e) {
            // A read failure and a missing MD5 provider both surface as an unchecked
            // IllegalStateException wrapping the cause, and try-with-resources closes the stream
            // either way.
            throw new IllegalStateException(e);
        }
    }

    public Voicemail getVoicemail() {
        return voicemail;
    }
}
