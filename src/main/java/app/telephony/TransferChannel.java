package app.telephony;

/**
 * Byte transfer channel: transfer takes ints, a string and a byte array, and returns an int.
 */
public interface TransferChannel {
    void close();

    int transfer(int i, String str, int i2, byte[] bArr, int i3, int i4);
}
