package app.protostream;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.google.common.io.ByteStreams;
import io.grpc.Drainable;
import io.grpc.KnownLength;

/**
 * Serves a single message at most once. drainTo, read or getMessage only see it until the first
 * read or write replaces or clears it.
 */
final class MessageInputStream extends InputStream implements Drainable, KnownLength {

    private final Parser<?> parser;
    private MessageLite message;
    private ByteArrayInputStream partialStream;

    MessageInputStream(MessageLite message, Parser<?> parser) {
        this.message = message;
        this.parser = parser;
    }

    @Override
    public int drainTo(OutputStream out) throws IOException {
        // After writing, message is cleared, so a second call writes nothing and returns 0.
        if (this.message != null) {
            final int size = this.message.getSerializedSize();
            this.message.writeTo(out);
            this.message = null;
            return size;
        } else if (this.partialStream != null) {
            final int size = (int) ByteStreams.copy(this.partialStream, out);
            this.partialStream = null;
            return size;
        }
        return 0;
    }

    @Override
    public int available() {
        if (this.message != null) {
            return this.message.getSerializedSize();
        } else if (this.partialStream != null) {
            return this.partialStream.available();
        }
        return 0;
    }

    /**
     * Valid only before any read or drainTo. After that it throws IllegalStateException.
     */
    MessageLite getMessage() {
        if (this.message != null) {
            return this.message;
        }
        throw new IllegalStateException("message not available");
    }

    Parser<?> getParser() {
        return this.parser;
    }

    @Override
    public int read() {
        if (this.message != null) {
            // The first single-byte read switches to a buffered copy from toByteArray(), and later reads
            // continue from that copy.
            this.partialStream = new ByteArrayInputStream(this.message.toByteArray());
            this.message = null;
        }
        if (this.partialStream != null) {
            return this.partialStream.read();
        }
        return -1;
    }

    @Override
    public int read(byte[] buf, int offset, int length) throws IOException {
        if (this.message != null) {
            final int size = this.message.getSerializedSize();
            // When getSerializedSize() is 0, the stream reports end of data at once and drops both sources.
            if (size == 0) {
                this.message = null;
                this.partialStream = null;
                return -1;
            } else if (length >= size) {
                final CodedOutputStream codedInput = CodedOutputStream.newInstance(buf, offset, size);
                this.message.writeTo(codedInput);
                codedInput.flush();
                codedInput.checkNoSpaceLeft();
                this.message = null;
                this.partialStream = null;
                return size;
            } else {
                this.partialStream = new ByteArrayInputStream(this.message.toByteArray());
                this.message = null;
            }
        }
        if (this.partialStream != null) {
            return this.partialStream.read(buf, offset, length);
        }
        return -1;
    }
}
