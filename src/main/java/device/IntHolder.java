package device;

/**
 * Int value holder class that can be used instead of the Integer class
 */
public class IntHolder {
    /**
     * Public and mutable; every holder of the reference sees each write.
     */
    public int value;

    public IntHolder() {
        value = 0;
    }

    public IntHolder(int initialValue) {
        value = initialValue;
    }
}
