/*
 * Channel taking a status code, content type, length and byte range per transfer call, returning
 * an int, then closed.
 */
package app.telephony;

public interface TransferChannel {
    void close();

    int transfer(int statusCode, String contentType, int contentLength, byte[] data, int offset, int length);
}
