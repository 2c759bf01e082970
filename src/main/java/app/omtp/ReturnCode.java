package app.omtp;

/**
 * The "rc" return code of an OMTP STATUS SMS.
 */
public enum ReturnCode implements KeyedEnum {
    SUCCESS("0"),
    SYSTEM_ERROR("1"),
    SUBSCRIBER_ERROR("2"),
    MAILBOX_UNKNOWN("3"),
    NOT_ACTIVATED("4"),
    NOT_PROVISIONED("5"),
    CLIENT_UNKNOWN("6"),
    MAILBOX_NOT_INITIALIZED("7");

    private final String code;

    ReturnCode(String code) {
        this.code = code;
    }

    @Override
    public String getCode() {
        return code;
    }
}
