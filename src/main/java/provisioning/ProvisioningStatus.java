package provisioning;

import app.omtp.KeyedEnum;

/**
 * Subscriber state of the voicemail account, as sent in the "st" field of an OMTP STATUS SMS.
 */
public enum ProvisioningStatus implements KeyedEnum {
    SUBSCRIBER_NEW("N"),
    SUBSCRIBER_READY("R"),
    SUBSCRIBER_PROVISIONED("P"),
    SUBSCRIBER_UNKNOWN("U"),
    SUBSCRIBER_BLOCKED("B"),
    SUBSCRIBER_PASSWORD_RESET("Q");

    private final String code;

    ProvisioningStatus(String code) {
        this.code = code;
    }

    @Override
    public String getCode() {
        return code;
    }

    /** Unknown or missing codes give SUBSCRIBER_UNKNOWN. */
    public static ProvisioningStatus fromCode(String code) {
        for (ProvisioningStatus status : values()) {
            if (status.code.equals(code)) {
                return status;
            }
        }
        return SUBSCRIBER_UNKNOWN;
    }
}
