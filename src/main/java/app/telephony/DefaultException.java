/*
 * ChainedException with a null message and no cause, built only through its protected constructor.
 */
package app.telephony;

public class DefaultException extends ChainedException {
    protected DefaultException() {
        super(null);
    }
}
