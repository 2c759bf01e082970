package app.alu;

import provisioning.ProvisioningStatus;

/**
 * The mailbox state of an ALU provisioning SMS, and the names under which a subscriber state is
 * reported.
 */
public enum MailboxStatus {
    CREATED("C"),
    INITIALIZED("I"),
    NO_SUCH_MAILBOX("N"),
    PASSWORD_RESET_BY_ADMIN("R"),
    DEACTIVATED_ENHANCED_SERVICES("D"),
    UNKNOWN("U");

    private final String value;

    MailboxStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** Null for a value no status has. */
    public static MailboxStatus fromValue(String value) {
        for (MailboxStatus status : values()) {
            if (status.value.equals(value)) {
                return status;
            }
        }
        return null;
    }

    /** The mailbox status that a subscriber state stands for, by name. */
    public static String fromProvisioningStatus(ProvisioningStatus status) {
        if (status == null) {
            return UNKNOWN.name();
        }
        switch (status) {
            case SUBSCRIBER_NEW:
                return CREATED.name();
            case SUBSCRIBER_READY:
            case SUBSCRIBER_PROVISIONED:
                return INITIALIZED.name();
            case SUBSCRIBER_PASSWORD_RESET:
                return PASSWORD_RESET_BY_ADMIN.name();
            case SUBSCRIBER_BLOCKED:
                return DEACTIVATED_ENHANCED_SERVICES.name();
            default:
                return UNKNOWN.name();
        }
    }

    public static String toStatusString(ProvisioningStatus status) {
        return fromProvisioningStatus(status);
    }

    public static String describe(ProvisioningStatus status) {
        return fromProvisioningStatus(status) + "(" + status + ")";
    }
}
