/*
 * ChainedException whose message is the given subClass, with no cause.
 */
package app.telephony;

public class MessageException extends ChainedException {
    public MessageException(String subClass) {
        super(subClass);
    }
}
