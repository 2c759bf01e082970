package app.remoteconfig.listeners;

import mail.OmtpException;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.dallenia.common.killbill.ALUProvisioningInfo;
import com.dallenia.common.utils.PreferenceStore;

import java.text.DateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import app.alu.ImapKey;
import app.alu.MailboxStatus;
import app.alu.PasswordCrypto;
import app.analytics.FirebaseEvents;
import app.device.DeviceFeatures;
import app.log2.VvmLog;
import app.notify.VttSubscriptionManager;
import app.omtp.ProvisioningKey;
import provisioning.ProvisioningStatus;
import app.omtp.SyncKey;
import app.omtp.SyncTrigger;

/**
 * Converts an ALU-style query SMS into OMTP parameters for StatusMessageImpl. The DateFormat is
 * only handed on to WrappedMessageData, which uses it for non-epoch date fields.
 */
public class OmtpSmsParser implements SmsParser
{
    private final DateFormat dateFormat;

    public OmtpSmsParser(DateFormat dateFormat)
    {
        this.dateFormat = dateFormat;
    }

    /**
     * Always fills provisioning status, return code, greeting length, languages and password
     * range. Server address, IMAP port, user name, password and sync trigger are added only when
     * the SMS carries them.
     */
    private Map<String, String> buildProvisioningParams(String smsBody) {

        String host = extractHost(smsBody);
        Map<String, String> queryParams = getQueryParams(smsBody);

        Map<String, String> params = new HashMap<>();

        if(!TextUtils.isEmpty(host))
        {
            params.put(ProvisioningKey.SERVER_ADDRESS.getKey(), host);
        }

        //imap params
        if(queryParams.containsKey(ImapKey.IMAP_PORTS.getKey()))
        {
            String port = queryParams.get(ImapKey.IMAP_PORTS.getKey());
            // The port value must split on "/" into exactly two parts, and only the second is
            // kept: "143/993" gives "993". Any other shape adds no IMAP port.
            String[] imapport = port.split("/");
            if(imapport !=null && imapport.length ==2)
            {
                params.put(ProvisioningKey.IMAP_PORT.getKey(), imapport[1]);
            }
        }

        if(queryParams.containsKey(ImapKey.IMAP_USER_NAME.getKey()))
        {
            String imapUserName = queryParams.get(ImapKey.IMAP_USER_NAME.getKey());
            params.put(ProvisioningKey.IMAP_USER_NAME.getKey(), imapUserName);
        }

        if(queryParams.containsKey(ImapKey.IMAP_PASSWORD.getKey()) || queryParams.containsKey(ImapKey.IMAP_MAILBOX_STATUS.getKey()))
        {
            String mailboxPassword = "";
            String mailboxNumber = queryParams.containsKey(ImapKey.IMAP_MAILBOX_NUMBER.getKey()) ? queryParams.get(ImapKey.IMAP_MAILBOX_NUMBER.getKey()) : "";
            if (queryParams.containsKey(ImapKey.IMAP_PASSWORD.getKey()))
            {
                // The mailbox number is passed to the decryption, and is "" when absent.
                mailboxPassword = PasswordCrypto.decrypt(queryParams.get(ImapKey.IMAP_PASSWORD.getKey()), mailboxNumber);
                params.put(ProvisioningKey.IMAP_PASSWORD.getKey(), mailboxPassword);
                // reset the provisioning status time, we have a password so we know the request has finished
                PreferenceStore.setPendingProvisioningStatusTime(0);
            } else if (queryParams.containsKey(ImapKey.IMAP_MAILBOX_STATUS.getKey()))
            {
                // if the initialized Status message does not contain the imap pwd,
                // the sync trigger event is set to a mailbox update
                String statusValue = queryParams.get(ImapKey.IMAP_MAILBOX_STATUS.getKey());
                // Only an INITIALIZED status without a password adds a sync trigger event. Other
                // statuses leave it out, so hasSyncTriggerEvent() is false for them.
                if (MailboxStatus.INITIALIZED.getValue().equals(statusValue))
                {
                    SyncTrigger eventTypeParamVal = SyncTrigger.MAILBOX_UPDATE;
                    VvmLog.debug("aluStatusBodyToOmtpParams: message has no imap pwd, status is '%s'. Setting OMTP 'ev' to '%s'",
                                 statusValue, eventTypeParamVal.getCode());
                    params.put(SyncKey.SYNC_TRIGGER_EVENT.getKey(), eventTypeParamVal.getCode());
                }
            }
        }

        // An absent status, or one not listed below, leaves SUBSCRIBER_UNKNOWN.
        ProvisioningStatus provisioningStatus = ProvisioningStatus.SUBSCRIBER_UNKNOWN;
        String statusParamVal = "";
        if (queryParams.containsKey(ImapKey.IMAP_MAILBOX_STATUS.getKey()))
        {
            statusParamVal = queryParams.get(ImapKey.IMAP_MAILBOX_STATUS.getKey());
            // fromValue can return null, so only recognised statuses are reported to analytics.
            MailboxStatus mailboxStatus = MailboxStatus.fromValue(statusParamVal);
            if (mailboxStatus != null)
            {
                FirebaseEvents.setMailboxStatus(mailboxStatus.name());
            }
            if (MailboxStatus.CREATED.getValue().equals(statusParamVal))
            {
                provisioningStatus = ProvisioningStatus.SUBSCRIBER_NEW;
            }
            else if (MailboxStatus.INITIALIZED.getValue().equals(statusParamVal))
            {
                provisioningStatus = ProvisioningStatus.SUBSCRIBER_READY;
            }
            else if (MailboxStatus.NO_SUCH_MAILBOX.getValue().equals(statusParamVal))
            {
                // stays SUBSCRIBER_UNKNOWN
            }
            else if (MailboxStatus.PASSWORD_RESET_BY_ADMIN.getValue().equals(statusParamVal))
            {
                provisioningStatus = ProvisioningStatus.SUBSCRIBER_PASSWORD_RESET;
            }
            else if (MailboxStatus.UNKNOWN.getValue().equals(statusParamVal))
            {
                // stays SUBSCRIBER_UNKNOWN
            }
            else if (MailboxStatus.DEACTIVATED_ENHANCED_SERVICES.getValue().equals(statusParamVal))
            {
                provisioningStatus = ProvisioningStatus.SUBSCRIBER_BLOCKED;
            }
         }
        // StatusMessageImpl reads this back with getEnum, so the value must stay parseable as a
        // ProvisioningStatus or construction throws.
        params.put(ProvisioningKey.PROVISIONING_STATUS.getKey(), provisioningStatus.getCode());

        //give default values for these params.
        params.put(ProvisioningKey.RETURN_CODE.getKey(), "0");
        // StatusMessageImpl parses this with getInteger, so it must stay a plain integer string.
        params.put(ProvisioningKey.MAX_GREETINGS_LENGTH.getKey(), "120");
        params.put(ProvisioningKey.SUPPORTED_LANGUAGES.getKey(), "eng.1|spa.1");
        // TUI Password Length Requirements
        String format = "%s-%s";
        // Gives "7-15", in the minimum-maximum form that getTuiPasswordLengthRange documents.
        String passwordRange = String.format(format, 7, 15);
        params.put(ProvisioningKey.TUI_PASSWORD_LENGTH_RANGE.getKey(), passwordRange);

        // the decrypted IMAP password is masked in the log
        Map<String, String> loggedParams = new HashMap<>(params);
        // Only the copy is masked. params keeps the real password for the message.
        if (loggedParams.containsKey(ProvisioningKey.IMAP_PASSWORD.getKey()))
        {
            loggedParams.put(ProvisioningKey.IMAP_PASSWORD.getKey(), "***");
        }
        VvmLog.debug("aluStatusBodyToOmtpParams: smsBody '%s' returning '%s'", smsBody, loggedParams);
        return params;
    }

    /**
     * to check sms is ALU SMS indeed
     * @param smsBody content of sms
     * @return true if validation passed and false not.
     */
    private boolean isAluSms(String smsBody)
    {
        // Only the last "t=" counts. The text after it must split on ':' into at least seven
        // tokens to pass.
        int tIndex = smsBody.lastIndexOf("t=");

        String tStr = smsBody.substring(tIndex+2);

        VvmLog.debug("checkNorthwindSMS = " + tStr);
        if (tIndex >= 0)
        {
            StringTokenizer tokenizer = new StringTokenizer(tStr, ":");

            if (tokenizer.countTokens() >= 7) //valid time stamp
            {
                VvmLog.debug("checkNorthwindSMS = " + tStr + " result true");
                return true;
            }
        }
        VvmLog.debug("checkNorthwindSMS = " + tStr + " result false");
        return false;
    }

    /**
     * extract host string from smsBody
     * @param smsBody the sms body
     * @return host name or ip, if it is empty, then it is illegal sms
     */
    private String extractHost(String smsBody)
    {
        String host = "";

        // With no '?', or a '?' as the first character, the result is "".
        int queryParamsCharIndex = smsBody.indexOf("?");
        if (queryParamsCharIndex > 0)
        {
            String coreStr = smsBody.substring(0, queryParamsCharIndex);
            String regex = ":";
            String[] items = coreStr.split(regex);
            // The host is everything before the first ':' of the part before '?': "host:5060?m=1"
            // gives "host".
            host = items[0];
            if (host != null)
            {
                VvmLog.debug("extractHost, host = "+ host);
            }
        }
        return host;
    }

    /**
     * check sms has VVM SMS format and mandatory fields in the body
     * @param smsBody the sms body of ALU
     * @return true if sms valid. Otherwise, false.
     */
    private boolean matchesAluSms(String smsBody)
    {
        // String.matches must match the whole body: text, ':', digits, '?', then pairs. Keys after
        // the first pair must be a single letter, and values cannot contain '&'. For example
        // "h:1?a=1&t=x" passes.
        boolean result = smsBody.matches(".+:\\d+\\?([a-zA-Z]*[=][^&]*)(&([a-zA-Z][=][^&]*))*") && (smsBody.contains("m=") || smsBody.contains("t="));
        VvmLog.debug("matchNorthwindSMS: check for VVM SMS format and mandatory fields, result = "+result);
        return result;
    }

    /**
     * build provisioning params from ALU's SMS body
     * @param smsBody body SMS content
     * @param sender originator address of SMS
     * @return the parsed status message
     * @throws OmtpException if a field cannot be parsed
     */
    private RemoteConfigListener parseAluSmsBody(String smsBody, String sender) throws OmtpException
    {
        // This can throw OmtpException from StatusMessageImpl if a built value fails to parse.
        Map<String, String> params = buildProvisioningParams(smsBody);

        WrappedMessageData message = new WrappedMessageData(params, dateFormat);

        String eventTypeValue = params.get(SyncKey.SYNC_TRIGGER_EVENT.getKey());

        if(!TextUtils.isEmpty(eventTypeValue))
        {
            VvmLog.debug("parseNorthwindALUSmsBody: handling as SYNC message");
            return new StatusMessageImpl(message);
        }

        VvmLog.debug("parseNorthwindALUSmsBody: handling as STATUS message");
        return new StatusMessageImpl(message);
    }

    /**
     * Parses an SMS body
     * @param body The body of the SMS messages
     * @return A Message object
     */
    @NonNull
    private WrappedMessageData parseStatusMessage(@NonNull String body) throws OmtpException
    {
        // Strip off the "//VVM:STATUS:" prefix
        body = body.substring(13);

        // Split the SMS message body into key-value pairs using the ";" token
        Map<String, String> params = splitPairs(body, ";", "=");

        return new WrappedMessageData(params, dateFormat);
    }

    /**
     * Parses a SYNC message
     * @param body The body of the SMS message
     * @return A new Message object containing the message fields
     */
    @NonNull
    private WrappedMessageData parseSyncMessage(@NonNull String body) throws OmtpException
    {
        // Strip off the "//VVM:SYNC:" prefix
        body = body.substring(11);

        // Split the SMS message body into key-value pairs using the ";" token
        Map<String, String> params = splitPairs(body, ";", "=");

        return new WrappedMessageData(params, dateFormat);
    }

    /**
     * Saves the entire status alu provisioning info of the account.
     *
     * @param smsBody the sms body
     */
    private void saveProvisioningStatus(String smsBody)
    {
        // Runs only when a mailbox status or error key is present, and either value may be null.
        // Storing and the custom-field sync happen only when the info differs from the stored one.
        Map<String, String> queryParams = getQueryParams(smsBody);
        if (queryParams.containsKey(ImapKey.IMAP_MAILBOX_STATUS.getKey()) || queryParams.containsKey(ImapKey.IMAP_MAILBOX_ERROR.getKey()))
        {
            String mailboxStatus = queryParams.get(ImapKey.IMAP_MAILBOX_STATUS.getKey());
            String mailboxError = queryParams.get(ImapKey.IMAP_MAILBOX_ERROR.getKey());
            String host = extractHost(smsBody);
            ALUProvisioningInfo oldALUProvisioningInfo = PreferenceStore.getReceivedAluProvisioningInfo();
            ALUProvisioningInfo newALUProvisioningInfo = new ALUProvisioningInfo(host,
                                                                                 mailboxStatus,
                                                                                 mailboxError);
            if (!oldALUProvisioningInfo.sameAs(newALUProvisioningInfo))
            {
                VvmLog.debug("saveProvisioningStatus: newALUProvisioningInfo %s", newALUProvisioningInfo);
                PreferenceStore.setReceivedAluProvisioningInfo(newALUProvisioningInfo);
                VttSubscriptionManager.syncAccountCustomFields(null);
            }
        }
    }

    /**
     * Splits a string into key-value pairs using the supplied regex tokens
     * @param str The string to split
     * @param outerToken The string to split the entire string with
     * @param innerToken The string to split each pair with
     * @see String#split(String)
     * @return Returns a map containing the key-value pairs
     */
    @NonNull
    private Map<String, String> splitPairs(@NonNull String str, @NonNull String outerToken, @NonNull String innerToken)
    {
        // Both tokens are regexes. A later duplicate key overwrites an earlier one. Any pair that
        // does not split into exactly two parts keeps its trimmed key with value "": "a=" and
        // "a=b=c" both give a→"". An empty input gives ""→"".
        Map<String, String> params = new HashMap<>();

        String[] lines = str.split(outerToken);
        for (String line : lines)
        {
            String[] nv = line.split(innerToken);
            if (nv.length != 2)
            {
                params.put(nv[0].trim(), "");
            }
            else
            {
                params.put(nv[0].trim(), nv[1].trim());
            }
        }

        return params;
    }

    @Override
    public RemoteConfigListener parse(String smsBody, String sender) throws OmtpException
    {
        // A null body throws IllegalArgumentException, not OmtpException.
        if (smsBody == null)
        {
            throw new IllegalArgumentException("Null SMS body");
        }

        VvmLog.debug("parsing SMS from %s '%s'", sender, smsBody);

        // Save provisioning status from the sms.
        saveProvisioningStatus(smsBody);

        // ALU devices are checked first. An ALU device never reaches the //VVM: prefix parsing
        // below.
        if (DeviceFeatures.isAluDevice())
        {
            if (matchesAluSms(smsBody) && isAluSms(smsBody))
            {
                return parseAluSmsBody(smsBody, sender);
            }
            else if ("1000000000".equals(sender) &&
                    !TextUtils.isEmpty(smsBody) && smsBody.startsWith("GET?AD="))
            {
    	        // A received GET? SMS is not taken as success.
                throw new OmtpException("Received unexpected GET?", true);
            }
        }
        else if (DeviceFeatures.isOmtpDevice() || DeviceFeatures.isImapDevice())
        {
            if (smsBody.startsWith("//VVM:SYNC:"))
            {
                WrappedMessageData message = parseSyncMessage(smsBody);
                return new SyncMessageImpl(message, sender);
            }
            else if (smsBody.startsWith("//VVM:STATUS:"))
            {
                WrappedMessageData message = parseStatusMessage(smsBody);
                return new StatusMessageImpl(message);
            }
        }

        // Every path that did not return or throw above ends here, including ALU bodies that fail
        // either check.
        throw new OmtpException("Unknown OMTP message format" + ": " + smsBody);
    }

    @Override
    public Map<String, String> extractParams(String smsBody)
    {
        // Unlike getQueryParams, pairs here are separated by ';' rather than '&'. With no '?', or
        // a '?' at index 0, the map is empty.
        int queryParamsCharIndex = smsBody.indexOf("?");
        if (queryParamsCharIndex > 0)
        {
            String queryString = smsBody.substring(queryParamsCharIndex + 1);
            return splitPairs(queryString, ";", "=");
        }
        return new HashMap<>();
    }

    /**
     * Pairs are split on '&' after the first '?'. With no '?', or a '?' at index 0, the map is
     * empty.
     */
    public Map<String, String> getQueryParams(@NonNull String smsBody)
    {
        // get query parameters
        int queryParamsCharIndex = smsBody.indexOf("?");
        if (queryParamsCharIndex > 0)
        {
            String queryString = smsBody.substring(queryParamsCharIndex + 1); // query string without the '?'
            return splitPairs(queryString, "&", "=");
        }
        return new HashMap<>();
    }
}
