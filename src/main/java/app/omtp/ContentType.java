package app.omtp;

/**
 * The "c" content type of an OMTP SYNC SMS.
 */
public enum ContentType implements KeyedEnum {
    VOICE("v"),
    VIDEO("o"),
    FAX("f"),
    INFOTAINMENT("i"),
    ECC("e");

    private final String code;

    ContentType(String code) {
        this.code = code;
    }

    @Override
    public String getCode() {
        return code;
    }
}
