/*
 * Turns the key-value fields of a parsed STATUS SMS into a fixed set of typed values. All parsing
 * happens once in the constructor, which reads each field from WrappedMessageData by its key, and
 * every getter then returns that stored value. A field that is missing is stored as null, and a
 * value that cannot be parsed makes the constructor throw OmtpException, so a half-built object is
 * never returned. The numeric getters turn missing values into 0. setCallbacks passes this message
 * straight to its callback and keeps no reference to it.
 */
package app.remoteconfig.listeners;

import mail.OmtpException;
import app.device.DeviceFeatures;
import app.account.SystemInfo;
import app.omtp.ProvisioningKey;
import provisioning.ProvisioningStatus;
import app.omtp.ReturnCode;
import app.omtp.SyncKey;
import app.omtp.SyncTrigger;

/**
 * Represents a STATUS message
 */
class StatusMessageImpl implements StatusMessage
{
    /**
     * Null when the message has no sync trigger key; hasSyncTriggerEvent tests exactly this.
     */
    private final SyncTrigger syncTriggerEvent;
    private final ProvisioningStatus provisioningStatus;
    private final ReturnCode returnCode;

    private final String subscriptionUrl;
    private final String serverAddress;
    private final String tuiAccessNumber;
    private final String clientSmsDestinationNumber;
    private final Integer imapPort;
    private final String imapUserName;
    private final String imapPassword;
    private final String smtpPort;
    private final String smtpUserName;
    private final String smtpPassword;

    /**
     * Boxed so that a missing field (null) can be told apart from a real 0; the int getters below
     * fold null into 0.
     */
    private final Integer maxGreetingsLength;
    private final Integer maxVoiceSignatureLength;
    private final String supportedLanguages;
    private final String tuiPasswordLengthRange;

    /**
     * Attempts to create a STATUS message from the supplied fields
     * @param message A message response containing the message SMS message fields
     * @throws OmtpException if a field cannot be parsed
     */
    public StatusMessageImpl(WrappedMessageData message) throws OmtpException
    {
        // getEnum returns null for a missing key but throws OmtpException for a value that is
        // present and unparseable, so one bad enum code fails the whole message.
        this.syncTriggerEvent = message.getEnum(SyncKey.SYNC_TRIGGER_EVENT, SyncTrigger.class);

        this.provisioningStatus = message.getEnum(ProvisioningKey.PROVISIONING_STATUS,
                ProvisioningStatus.class);
        // The ALU path in OmtpSmsParser always puts "0" here, so for those messages this is never
        // null.
        this.returnCode = message.getEnum(ProvisioningKey.RETURN_CODE, ReturnCode.class);

        this.subscriptionUrl = message.getString(ProvisioningKey.SUBSCRIPTION_URL);
        this.serverAddress = message.getString(ProvisioningKey.SERVER_ADDRESS);
        this.tuiAccessNumber = message.getString(ProvisioningKey.TUI_ACCESS_NUMBER);
        this.clientSmsDestinationNumber = message.getString(
                ProvisioningKey.CLIENT_SMS_DESTINATION_NUMBER);

        // Retrieve the IMAP fields
        this.imapPort = message.getInteger(ProvisioningKey.IMAP_PORT);
        this.imapUserName = message.getString(ProvisioningKey.IMAP_USER_NAME);
        // On IMAP devices the password comes from SystemInfo.getInfo() and any password in the
        // message is ignored, so hasImapPassword then depends on that call and not on the SMS.
        if (DeviceFeatures.isImapDevice())
        {
            this.imapPassword = SystemInfo.getInfo();
        }
        else
        {
            this.imapPassword = message.getString(ProvisioningKey.IMAP_PASSWORD);
        }

        // Retrieve the SMTP fields
        this.smtpPort = message.getString(ProvisioningKey.SMTP_PORT);
        this.smtpUserName = message.getString(ProvisioningKey.SMTP_USER_NAME);
        this.smtpPassword = message.getString(ProvisioningKey.SMTP_PASSWORD);

        // Retrieve the custom fields
        this.maxGreetingsLength = message.getInteger(ProvisioningKey.MAX_GREETINGS_LENGTH);
        // getInteger throws OmtpException for non-numeric text such as "12a", and returns null
        // only when the key is absent.
        this.maxVoiceSignatureLength = message.getInteger(
                ProvisioningKey.MAX_VOICE_SIGNATURE_LENGTH);
        this.supportedLanguages = message.getString(ProvisioningKey.SUPPORTED_LANGUAGES);
        this.tuiPasswordLengthRange = message.getString(
                ProvisioningKey.TUI_PASSWORD_LENGTH_RANGE);
    }

    @Override
    public SyncTrigger getSyncTriggerEvent()
    {
        return syncTriggerEvent;
    }

    @Override
    public int getMaxGreetingsLength()
    {
        // The check comes before unboxing so that a missing field gives 0 and not a
        // NullPointerException; for example, the ALU default "120" gives 120.
        return hasMaxGreetingsLength() ? maxGreetingsLength : 0;
    }

    @Override
    public boolean hasImapPassword()
    {
        return imapPassword != null;
    }

    @Override
    public int getMaxVoiceSignatureLength()
    {
        return hasMaxVoiceSignatureLength() ? maxVoiceSignatureLength : 0;
    }

    @Override
    public String getTuiAccessNumber()
    {
        return tuiAccessNumber;
    }

    @Override
    public String getClientSmsDestinationNumber()
    {
        return clientSmsDestinationNumber;
    }

    @Override
    public String getImapPassword()
    {
        return imapPassword;
    }

    @Override
    public boolean hasSyncTriggerEvent()
    {
        // For ALU messages this is true when OmtpSmsParser added the trigger key, which it does
        // for an INITIALIZED status that has no IMAP password.
        return syncTriggerEvent != null;
    }

    @Override
    public void setCallbacks(ConfigCallbacks callbacks)
    {
        // Calls onFreeTrialRules at once with this message and stores nothing; a null callbacks
        // argument throws NullPointerException.
        callbacks.onFreeTrialRules(this);
    }

    @Override
    public ProvisioningStatus getProvisioningStatus()
    {
        return provisioningStatus;
    }

    @Override
    public String getSubscriptionUrl()
    {
        return this.subscriptionUrl;
    }

    @Override
    public String getSupportedLanguages()
    {
        return supportedLanguages;
    }

    @Override
    public Integer getImapPort()
    {
        // Returns 0 when the port is missing; callers cannot tell that apart from a real port 0,
        // because there is no matching has method.
        return imapPort != null ? imapPort : 0;
    }

    @Override
    public String getTuiPasswordLengthRange()
    {
        return tuiPasswordLengthRange;
    }

    @Override
    public String getImapUserName()
    {
        return imapUserName;
    }

    @Override
    public String getServerAddress()
    {
        return serverAddress;
    }

    @Override
    public String toString()
    {
        return "StatusMessageImpl [mProvisioningStatus="
                + this.provisioningStatus + ", mSyncTriggerEvent=" + this.syncTriggerEvent
                + ", mStatusReturnCode=" + this.returnCode
                + ", mSubscriptionUrl=" + this.subscriptionUrl
                + ", mServerAddress=" + this.serverAddress
                + ", mTuiAccessNumber=" + this.tuiAccessNumber
                + ", mClientSmsDestinationNumber=" + this.clientSmsDestinationNumber
                + ", mImapPort=" + this.imapPort
                + ", mImapUserName=" + this.imapUserName
                + ", mImapPassword=" + this.imapPassword
                + ", mSmtpPort=" + this.smtpPort
                + ", mSmtpUserName=" + this.smtpUserName
                + ", mSmtpPassword=" + this.smtpPassword
                + ", mMaxAllowedGreetingsLength=" + this.maxGreetingsLength
                + ", mMaxAllowedVoiceSignatureLength=" + this.maxVoiceSignatureLength
                + ", mLanguagesSupported=" + this.supportedLanguages
                + ", mTUIPwdLenRange=" + this.tuiPasswordLengthRange
                + "]";
    }

    /**
     * Public but not part of StatusMessage, so callers that hold only the interface can see a
     * missing length only as 0.
     */
    public boolean hasMaxGreetingsLength()
    {
        return maxGreetingsLength != null;
    }

    public boolean hasMaxVoiceSignatureLength()
    {
        return maxVoiceSignatureLength != null;
    }
}
