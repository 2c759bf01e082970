/*
 * Exception for when no file name ID is available, extending ChainedException.
 */
package app.telephony;

public class NoFileNameIdException extends ChainedException {
    public NoFileNameIdException(String msg) {
        super("No file name ID available");
    }
}
