/*
 * Holds one voicemail payload part: its creation time, MIME type, raw bytes, source message id and
 * body part number. The byte array is cloned both on the way in and on the way out, so callers
 * cannot change the stored content. Null bytes become an empty array.
 */
package com.dallenia.common.voicemail.data;

public class VoicemailPayloadImpl implements VoicemailPayload {
    private final long createDate;
    private final String mimeType;
    private final byte[] bytes;
    private final String messageSourceId;
    private final String bodyPartNumber;

    public VoicemailPayloadImpl(long createDate, String mimeType, byte[] bytes, String messageSourceId, String bodyPartNumber) {
        this.createDate = createDate;
        this.mimeType = mimeType;
        // With null turned into a zero-length array, getBytes and toString always have an array to
        // work on.
        this.bytes = (bytes == null) ? new byte[0] : bytes.clone();
        this.messageSourceId = messageSourceId;
        this.bodyPartNumber = bodyPartNumber;
    }

    @Override
    public String getBodyPartNumber() {
        return bodyPartNumber;
    }

    @Override
    public byte[] getBytes() {
        return bytes.clone();
    }

    @Override
    public long getCreateDate() {
        return createDate;
    }

    @Override
    public String getMessageSourceId() {
        return messageSourceId;
    }

    @Override
    public String getMimeType() {
        return this.mimeType;
    }

    @Override
    public String toString() {
        // Only the byte count is printed, not the payload content.
        return "VoicemailPayloadImpl [mMimeType=" + mimeType + ", mMessageSourceId=" + messageSourceId + ", mBytes.length=" + bytes.length + ", mBodyPartNumber=" + bodyPartNumber + "]";
    }
}
