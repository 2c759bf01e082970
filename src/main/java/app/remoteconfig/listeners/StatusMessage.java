package app.remoteconfig.listeners;

import provisioning.ProvisioningStatus;
import app.omtp.SyncTrigger;

/**
 * Represents a STATUS message
 */
public interface StatusMessage extends RemoteConfigListener
{
    /** @return one of {@link SyncTrigger} */
    SyncTrigger getSyncTriggerEvent();

    /** @return the value of the Max Allowed Length of Voice Greetings field */
    int getMaxGreetingsLength();

    /** @return true if the IMAP password field is present */
    boolean hasImapPassword();

    /** @return the value of the Max Allowed Length of Voice Signature field property */
    int getMaxVoiceSignatureLength();

    /** @return The value of the Voicemail Access Number field */
    String getTuiAccessNumber();

    /** @return the value of the Client SMS Destination Number field property */
    String getClientSmsDestinationNumber();

    /** @return the value of the IMAP password field property */
    String getImapPassword();

    /** @return the provisioning status */
    ProvisioningStatus getProvisioningStatus();

    /** @return true if the sync trigger event field is present */
    boolean hasSyncTriggerEvent();

    /** @return the languages supported property in the form lang.v|lang.v for example ita.1|eng.1|spa.1 */
    String getSupportedLanguages();

    /** @return the value of the IMAP Port Number field property */
    Integer getImapPort();

    /**
     * @return the password length requirement for TUI verification property
     * for example 7-15 to know the minimum (first number 7) and the maximum (second number 15) password length
     */
    String getTuiPasswordLengthRange();

    /** @return the value of the IMAP User Name field property */
    String getImapUserName();

    /** @return the value of the Server Address field */
    String getServerAddress();

    /** @return the value of the Subscription Url of the vmg */
    String getSubscriptionUrl();
}
