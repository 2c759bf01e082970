package mail;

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

    public boolean isUnexpected() {
        return unexpected;
    }
}
