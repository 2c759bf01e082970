package account;

import android.text.TextUtils;

import java.io.Serializable;

import app.notify.VttSubscriptionManager;
import provisioning.ProvisioningStatus;
import subscription.SubscriptionType;

/**
 * The voicemail account as the last OMTP STATUS message described it: subscriber state, IMAP
 * server and credentials, and the TUI PIN rules.
 */
public class AccountDetails implements Serializable {

    /** Where and as whom the IMAP store logs in. */
    public static class ImapSettings implements Serializable {
        public final String host;
        public final int port;
        public final String userName;
        public final String password;

        public ImapSettings(String host, int port, String userName, String password) {
            this.host = host;
            this.port = port;
            this.userName = userName;
            this.password = password;
        }
    }

    /** The PIN length range of a "min-max" spec, such as "4-8". */
    public static class PinLengthRange {
        public final int min;
        public final int max;

        PinLengthRange(int min, int max) {
            this.min = min;
            this.max = max;
        }

        public static PinLengthRange parse(String spec) {
            String[] parts = spec.trim().split("-");
            int min = Integer.parseInt(parts[0].trim());
            int max = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : min;
            return new PinLengthRange(min, max);
        }
    }

    private final String accountName;
    private final ProvisioningStatus provisioningStatus;
    private final ImapSettings imapSettings;
    private final String pinLengthSpec;
    private final boolean tuiPasswordSet;
    private final String tuiNumber;
    private final int maxGreetingLength;

    public AccountDetails(String accountName, ProvisioningStatus provisioningStatus,
                          ImapSettings imapSettings, String pinLengthSpec, boolean tuiPasswordSet,
                          String tuiNumber, int maxGreetingLength) {
        this.accountName = accountName;
        this.provisioningStatus = provisioningStatus;
        this.imapSettings = imapSettings;
        this.pinLengthSpec = pinLengthSpec;
        this.tuiPasswordSet = tuiPasswordSet;
        this.tuiNumber = tuiNumber;
        this.maxGreetingLength = maxGreetingLength;
    }

    public String getTuiNumber() {
        return tuiNumber;
    }

    /** Longest normal greeting, in seconds. */
    public int getMaxGreetingLength() {
        return maxGreetingLength;
    }

    public String getAccountName() {
        return accountName;
    }

    /**
     * Whether a new or reset mailbox, whose PIN the subscriber doesn't know yet, is named by the
     * subscriber's phone number, as OMTP names it; that number stands for its first PIN.
     */
    public boolean isNumberAvailable() {
        return needsPinChange() && !TextUtils.isEmpty(accountName) && TextUtils.isDigitsOnly(accountName);
    }

    public String getNumber() {
        return isNumberAvailable() ? accountName : null;
    }

    public ProvisioningStatus getProvisioningStatus() {
        return provisioningStatus;
    }

    public ImapSettings getImapSettings() {
        return imapSettings;
    }

    public String getImapServerUrl() {
        return imapSettings == null ? null : "imap://" + imapSettings.host + ":" + imapSettings.port;
    }

    public boolean hasUserName() {
        return imapSettings != null && !TextUtils.isEmpty(imapSettings.userName);
    }

    public String getUserName() {
        return imapSettings == null ? null : imapSettings.userName;
    }

    public boolean hasPinLengthSpec() {
        return !TextUtils.isEmpty(pinLengthSpec);
    }

    public String getPinLengthSpec() {
        return pinLengthSpec;
    }

    public boolean isTuiPasswordSet() {
        return tuiPasswordSet;
    }

    /** An account the server serves voicemail for: ready, or new and waiting for its PIN. */
    public boolean isActive() {
        return provisioningStatus == ProvisioningStatus.SUBSCRIBER_READY
                || provisioningStatus == ProvisioningStatus.SUBSCRIBER_NEW
                || provisioningStatus == ProvisioningStatus.SUBSCRIBER_PASSWORD_RESET;
    }

    public boolean isProvisioned() {
        return provisioningStatus == ProvisioningStatus.SUBSCRIBER_READY
                || provisioningStatus == ProvisioningStatus.SUBSCRIBER_PROVISIONED;
    }

    public boolean needsPinChange() {
        return provisioningStatus == ProvisioningStatus.SUBSCRIBER_NEW
                || provisioningStatus == ProvisioningStatus.SUBSCRIBER_PASSWORD_RESET;
    }

    /**
     * Premium while a transcription subscription is active or pending, premium in its free trial
     * while a trial runs, basic otherwise.
     */
    public SubscriptionType getSubscriptionType() {
        if (VttSubscriptionManager.isSubscriptionPending()) {
            return SubscriptionType.PREMIUM;
        }
        return VttSubscriptionManager.isFreeTrialActive() ? SubscriptionType.FREE_TRIAL_PREMIUM : SubscriptionType.BASIC;
    }

    public boolean hasUnsupportedMailboxStatus() {
        return provisioningStatus == ProvisioningStatus.SUBSCRIBER_BLOCKED
                || provisioningStatus == ProvisioningStatus.SUBSCRIBER_UNKNOWN;
    }
}
