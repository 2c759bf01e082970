package source;

import com.dallenia.common.voicemail.data.GreetingData;

import account.AccountDetails;
import greeting.RequestOptions2;

/**
 * The OMTP voicemail source: the account, its provisioning over SMS, and the IMAP operations
 * that SMOmtpWorker runs.
 */
public interface OmtpSourceInterface {

    AccountDetails getAccountDetails();

    boolean removeAccount();

    int getMaxNormalGreetingLength();

    void startProvisioning();

    void activateAccount();

    void requestProvisioningStatus();

    void syncVoiceMail();

    void syncLocalVoiceMail();

    void handleGreetings(RequestOptions2 options, GreetingData[] greetings);

    void requestCloseNut();

    void requestCsanyLogin(String passcode);

    void updateTuiLanguage(int language);

    void updateTuiPassword(String oldPassword, String newPassword);
}
