/*
 * Its subClass argument becomes the message and e the stored cause.
 */
package app.telephony;

public class ConnectionNotFoundException extends ChainedException {
    public ConnectionNotFoundException(String subClass, Exception e) {
        super("CONNECTION NOT FOUND", subClass, e);
    }
}
