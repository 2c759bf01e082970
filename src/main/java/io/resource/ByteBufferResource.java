package io.resource;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import load.Resource;

public class ByteBufferResource implements Resource<ByteBuffer> {
    private final ByteBuffer buffer;

    public ByteBufferResource(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public ByteBuffer get() {
        // Rewind so the buffer is always read from the start.
        ((Buffer) buffer).position(0);
        return buffer;
    }

    /**
     * Nothing is held beyond the buffer reference.
     */
    @Override
    public void release() {
    }

    public static class Factory implements Resource.ResourceFactory<ByteBuffer> {
        @Override
        public Class<ByteBuffer> getDataClass() {
            return ByteBuffer.class;
        }

        @Override
        public Resource<ByteBuffer> build(ByteBuffer src) {
            return new ByteBufferResource(src);
        }
    }
}
