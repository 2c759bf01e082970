package app.omtp;

/**
 * The "ev" event of an OMTP SYNC SMS.
 */
public enum SyncTrigger implements KeyedEnum {
    NEW_MESSAGE("NM"),
    MAILBOX_UPDATE("MBU"),
    GREETINGS_UPDATE("GU");

    private final String code;

    SyncTrigger(String code) {
        this.code = code;
    }

    @Override
    public String getCode() {
        return code;
    }
}
