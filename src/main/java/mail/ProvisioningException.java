package mail;

/**
 * Failures of the voicemail account itself, as opposed to the connection to it.
 */
public class ProvisioningException extends Exception {

    public ProvisioningException(String message) {
        super(message);
    }

    /** The IMAP server refused the account's credentials. */
    public static class AuthenticationException extends ProvisioningException {

        public AuthenticationException(String message) {
            super(message);
        }
    }
}
