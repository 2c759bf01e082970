/*
 * Abstract byte source and sink: read returns bytes, write takes an array, and length is public.
 */
package app.telephony;

import java.io.IOException;

public abstract class ByteStream {
    public int length;

    public abstract byte[] read() throws IOException;

    public abstract void write(byte[] bArr) throws IOException;
}
