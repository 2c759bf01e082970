/*
 * Mutable public holder for a byte array and its length; the sized constructor sets length to the
 * array size, the empty one leaves data null.
 */
package app.telephony;

public class ByteBufferHolder {
    public byte[] data;
    public int length;

    public ByteBufferHolder(int size) {
        this.data = new byte[size];
        this.length = size;
    }

    public ByteBufferHolder() {
        this.data = null;
        this.length = 0;
    }
}
