package mail;

import app.omtp.ParamKey;

/**
 * Failure of an OMTP operation: an IMAP command, a parse of an OMTP SMS or a store setup.
 */
public class OmtpException extends Exception {

    private final boolean unexpected;

    public OmtpException(String message) {
        this(message, false);
    }

    public OmtpException(String message, boolean unexpected) {
        super(message);
        this.unexpected = unexpected;
    }

    public OmtpException(String message, Throwable cause) {
        super(message, cause);
        this.unexpected = false;
    }

    /** A field of an OMTP SMS whose value is none of the type's codes. */
    public OmtpException(ParamKey key, String value, Class<?> type) {
        this("Cannot parse " + key.getKey() + "=" + value + " as " + type.getSimpleName());
    }

    /** A field of an OMTP SMS whose value does not parse. */
    public OmtpException(ParamKey key, String value, Throwable cause) {
        this("Cannot parse " + key.getKey() + "=" + value, cause);
    }

    public boolean isUnexpected() {
        return unexpected;
    }
}
