package app.omtp;

/**
 * Fields of an OMTP SYNC SMS.
 */
public enum SyncKey implements ParamKey {
    SYNC_TRIGGER_EVENT("ev"),
    MESSAGE_UID("id"),
    CONTENT_TYPE("c"),
    MESSAGE_LENGTH("l"),
    SENDER("s"),
    TIME("dt"),
    PAYLOAD("p"),
    ENCRYPTED("enc");

    private final String key;

    SyncKey(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }
}
