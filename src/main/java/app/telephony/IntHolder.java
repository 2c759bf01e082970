/*
 * Mutable public box for one int value, zero unless given.
 */
package app.telephony;

public class IntHolder {
    public int value;

    public IntHolder(int nargs) {
        this.value = nargs;
    }

    public IntHolder() {
        this.value = 0;
    }
}
