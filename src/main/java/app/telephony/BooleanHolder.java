/*
 * Mutable public box for one boolean, false unless a value is given.
 */
package app.telephony;

public class BooleanHolder {
    public boolean flag;

    public BooleanHolder(boolean flag) {
        this.flag = flag;
    }

    public BooleanHolder() {
        this.flag = false;
    }
}
