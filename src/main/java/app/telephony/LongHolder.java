/*
 * Mutable public box for one long value, zero unless given.
 */
package app.telephony;

public class LongHolder {
    public long value;

    public LongHolder(long value) {
        this.value = value;
    }

    public LongHolder() {
        this.value = 0L;
    }
}
