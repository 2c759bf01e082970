package app.protostream;

import com.google.protobuf.k_2;
import com.google.protobuf.r0_2;
import com.google.protobuf.z0_2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import streaming.MessageWriter;
import streaming.ParserSource;

/**
 * Serves a single message at most once. writeTo, read or getMessage only see it until the first
 * read or write replaces or clears it.
 */
final class MessageInputStream extends InputStream implements MessageWriter, ParserSource {

    private final z0_2<?> parser;
    private r0_2 message;
    private ByteArrayInputStream partialStream;

    MessageInputStream(r0_2 message, z0_2<?> parser) {
        this.message = message;
        this.parser = parser;
    }

    @Override
    public int writeTo(OutputStream out) throws IOException {
        // After writing, message is cleared, so a second call writes nothing and returns 0.
        if (this.message != null) {
            final int size = this.message.b();
            this.message.writeTo(out);
            this.message = null;
            return size;
        } else if (this.partialStream != null) {
            final int size = (int) Challenge.copy(this.partialStream, out);
            this.partialStream = null;
            return size;
        }
        return 0;
    }

    @Override
    public int available() {
        if (this.message != null) {
            return this.message.b();
        } else if (this.partialStream != null) {
            return this.partialStream.available();
        }
        return 0;
    }

    /**
     * Valid only before any read or writeTo. After that it throws IllegalStateException.
     */
    r0_2 getMessage() {
        if (this.message != null) {
            return this.message;
        }
        throw new IllegalStateException("message not available");
    }

    z0_2<?> getParser() {
        return this.parser;
    }

    @Override
    public int read() {
        if (this.message != null) {
            // The first single-byte read switches to a buffered copy from h(), and later reads
            // continue from that copy.
            this.partialStream = new ByteArrayInputStream(this.message.h());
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
            final int size = this.message.b();
            // When b() is 0, the stream reports end of data at once and drops both sources.
            if (size == 0) {
                this.message = null;
                this.partialStream = null;
                return -1;
            } else if (length >= size) {
                final k_2 codedInput = k_2.g0(buf, offset, size);
                this.message.i(codedInput);
                codedInput.b0();
                codedInput.c();
                this.message = null;
                this.partialStream = null;
                return size;
            } else {
                this.partialStream = new ByteArrayInputStream(this.message.h());
                this.message = null;
            }
        }
        if (this.partialStream != null) {
            return this.partialStream.read(buf, offset, length);
        }
        return -1;
    }
}
