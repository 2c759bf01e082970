package com.dallenia.common.voicemail.data;

/**
 * Interface for the data of a voicemail from a local file path
 */
public interface VoicemailPayloadFilePath {
    /**
     * Returns a local file path to the voicemail
     */
    String getFilePath();

    /**
     * Returns the bytes of the voicemail
     */
    byte[] getBytes();

    /**
     * Returns the source ID of the associated voicemail.
     */
    String getMessageSourceId();

    /**
     * Returns the MIME type of the payload.
     */
    String getMimeType();

    /**
     * Returns the time that the attachment was created.
     */
    long getCreateDate();

    /**
     * Returns the body part number of the attachment, as a string.
     */
    String getBodyPartNumber();
}
