package app.remoteconfig.listeners;

import app.omtp.ContentType;
import app.omtp.SyncTrigger;

/**
 * Represents a OMTP sync message
 */
public interface SyncMessage extends RemoteConfigListener
{
    /** @return the sync trigger event value in the SYNC SMS message */
    SyncTrigger getSyncTriggerEvent();

    /** @return the Length value of the SYNC SMS message */
    int getLength();

    /** @return true if the payload value is contained in the SYNC SMS message */
    boolean hasPayload();

    /** @return the Payload value in the SYNC SMS message */
    String getPayload();

    /** @return the Sender value in the SYNC SMS message */
    String getSender();

    /** @return the ID value in the SYNC SMS message */
    String getId();

    /** @return true if the TimeStampMillis value is contained in the SYNC SMS message */
    boolean hasTimestampMillis();

    /** @return the TimeStampMillis value in the SYNC SMS message */
    long getTimestampMillis();

    /** @return the ContentType value in the SYNC SMS message */
    ContentType getContentType();

    /** @return true if the SYNC SMS message is encrypted */
    boolean isEncrypted();
}
