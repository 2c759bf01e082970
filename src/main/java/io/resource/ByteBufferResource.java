/*
 * Wraps a ByteBuffer as a DataRewinder whose rewindAndGet resets the buffer's position to zero
 * before returning it, so each read starts at the first byte. The nested Factory declares
 * ByteBuffer as its data class and builds one wrapper per buffer.
 */
package io.resource;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import com.bumptech.glide.load.data.DataRewinder;

public class ByteBufferResource implements DataRewinder<ByteBuffer> {
    private final ByteBuffer buffer;

    public ByteBufferResource(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public ByteBuffer rewindAndGet() {
        // Rewind so the buffer is always read from the start.
        ((Buffer) buffer).position(0);
        return buffer;
    }

    @Override
    public void cleanup() {
    }

    public static class Factory implements DataRewinder.Factory<ByteBuffer> {
        @Override
        public Class<ByteBuffer> getDataClass() {
            return ByteBuffer.class;
        }

        @Override
        public DataRewinder<ByteBuffer> build(ByteBuffer src) {
            return new ByteBufferResource(src);
        }
    }
}
