package app.remoteconfig.listeners;

import mail.OmtpException;
import java.util.Map;

/**
 * Interface to support parsing different variants of OMTP messages
 */
public interface SmsParser
{
    /**
     * Parses an SMS body and creates a RemoteConfigListener object
     * @param smsBody The body to parse
     * @param sender The sender name or number
     * @return A RemoteConfigListener object
     * @throws OmtpException if the message is not recognised
     */
    RemoteConfigListener parse(String smsBody, String sender) throws OmtpException;

    /**
     * Retrieves name-value pairs from an SMS body
     * @param smsBody the body to parse
     * @return a map of the pairs, or an empty map if none
     */
    Map<String, String> extractParams(String smsBody);
}
