/*
 * Mutable short counter. Ints are narrowed by a cast, so 40000 is stored as -25536, and
 * getAndIncrement returns the old value and wraps from 32767 to -32768.
 */
package device;

public final class ShortCounter {
    public short value = 0;
    public ShortCounter(int value) {
        this.value = (short) value;
    }

    public ShortCounter() {
    }

    public short getValue() {
        return value;
    }

    public short getAndIncrement() {
        return value++;
    }

    public short setValue(int value) {
        return this.value = (short) value;
    }

    public short setShortValue(short value) {
        this.value = value;
        return value;
    }

}
