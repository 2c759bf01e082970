package app.alu;

/**
 * Query fields of an ALU provisioning SMS ("host:port?m=...&t=...").
 */
public enum ImapKey {
    IMAP_MAILBOX_NUMBER("m"),
    IMAP_PORTS("i"),
    IMAP_USER_NAME("u"),
    IMAP_PASSWORD("p"),
    IMAP_MAILBOX_STATUS("s"),
    IMAP_MAILBOX_ERROR("e");

    private final String key;

    ImapKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
