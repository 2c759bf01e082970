package greetings;

/**
 * The kind of a greeting, with the value that the OMTP server keeps in its greeting type header.
 */
public enum GreetingType {
    NORMAL("normal-greeting");

    private final String value;

    GreetingType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
