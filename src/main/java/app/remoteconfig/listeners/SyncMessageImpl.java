package app.remoteconfig.listeners;

import app.omtp.ContentType;
import app.omtp.SyncKey;
import app.omtp.SyncTrigger;
import mail.OmtpException;

/**
 * A SYNC message: the server tells of a new message or a change of the mailbox or greetings.
 */
class SyncMessageImpl implements SyncMessage
{
    private final SyncTrigger syncTriggerEvent;
    private final String id;
    private final ContentType contentType;
    private final Integer length;
    private final String sender;
    private final Long timestampMillis;
    private final String payload;
    private final boolean encrypted;

    SyncMessageImpl(WrappedMessageData message, String sender) throws OmtpException
    {
        this.syncTriggerEvent = message.getEnum(SyncKey.SYNC_TRIGGER_EVENT, SyncTrigger.class);
        this.id = message.getString(SyncKey.MESSAGE_UID);
        this.contentType = message.getEnum(SyncKey.CONTENT_TYPE, ContentType.class);
        this.length = message.getInteger(SyncKey.MESSAGE_LENGTH);
        String messageSender = message.getString(SyncKey.SENDER);
        this.sender = messageSender != null ? messageSender : sender;
        this.timestampMillis = message.getDate(SyncKey.TIME);
        this.payload = message.getString(SyncKey.PAYLOAD);
        this.encrypted = "1".equals(message.getString(SyncKey.ENCRYPTED));
    }

    @Override
    public SyncTrigger getSyncTriggerEvent()
    {
        return syncTriggerEvent;
    }

    @Override
    public int getLength()
    {
        return length != null ? length : 0;
    }

    @Override
    public boolean hasPayload()
    {
        return payload != null;
    }

    @Override
    public String getPayload()
    {
        return payload;
    }

    @Override
    public String getSender()
    {
        return sender;
    }

    @Override
    public String getId()
    {
        return id;
    }

    @Override
    public boolean hasTimestampMillis()
    {
        return timestampMillis != null;
    }

    @Override
    public long getTimestampMillis()
    {
        return hasTimestampMillis() ? timestampMillis : 0;
    }

    @Override
    public ContentType getContentType()
    {
        return contentType;
    }

    @Override
    public boolean isEncrypted()
    {
        return encrypted;
    }

    @Override
    public void setCallbacks(ConfigCallbacks callbacks)
    {
        callbacks.onVvmAdsConfig(this);
    }

    @Override
    public String toString()
    {
        return "SyncMessageImpl [mSyncTriggerEvent=" + syncTriggerEvent + ", mId=" + id
                + ", mContentType=" + contentType + ", mLength=" + length
                + ", mSender=" + sender + ", mTimestampMillis=" + timestampMillis + "]";
    }
}
