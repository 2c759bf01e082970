/*
 * Mutable public box for one int count, zero unless given.
 */
package app.telephony;

public class CounterHolder {
    public int count;

    public CounterHolder(int count) {
        this.count = count;
    }

    public CounterHolder() {
        this.count = 0;
    }
}
