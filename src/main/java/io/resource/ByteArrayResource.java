package io.resource;

import com.bumptech.glide.util.Preconditions;

import com.bumptech.glide.load.engine.Resource;

public class ByteArrayResource implements Resource<byte[]> {
    private final byte[] data;

    /**
     * getSize reports the length of whatever checkNotNull returns, and get hands out that same array.
     */
    public ByteArrayResource(byte[] src) {
        data = Preconditions.checkNotNull(src);
    }

    @Override
    public Class<byte[]> getResourceClass() {
        return byte[].class;
    }

    @Override
    public byte[] get() {
        return data;
    }

    @Override
    public int getSize() {
        return data.length;
    }

    @Override
    public void recycle() {
        // no-op
    }
}
