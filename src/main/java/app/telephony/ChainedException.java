/*
 * Exception with a public cause field; in the three-argument constructor the second argument
 * becomes the message and the first is not kept.
 */
package app.telephony;

public class ChainedException extends Exception {
    public Throwable cause;

    public ChainedException(String subClass, String message, Exception cause) {
        super(message);
        this.cause = cause;
    }

    public ChainedException(String subClass) {
        super(subClass);
        this.cause = null;
    }
}
