package app.omtp;

/**
 * Fields of an OMTP STATUS SMS.
 */
public enum ProvisioningKey implements ParamKey {
    PROVISIONING_STATUS("st"),
    RETURN_CODE("rc"),
    SUBSCRIPTION_URL("rs"),
    SERVER_ADDRESS("srv"),
    TUI_ACCESS_NUMBER("tui"),
    CLIENT_SMS_DESTINATION_NUMBER("dn"),
    IMAP_PORT("ipt"),
    IMAP_USER_NAME("u"),
    IMAP_PASSWORD("pw"),
    SMTP_PORT("spt"),
    SMTP_USER_NAME("smtp_u"),
    SMTP_PASSWORD("smtp_pw"),
    MAX_GREETINGS_LENGTH("g_len"),
    MAX_VOICE_SIGNATURE_LENGTH("vs_len"),
    SUPPORTED_LANGUAGES("lang"),
    TUI_PASSWORD_LENGTH_RANGE("pw_len");

    private final String key;

    ProvisioningKey(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }
}
