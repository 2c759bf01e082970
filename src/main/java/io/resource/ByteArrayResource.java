package io.resource;

import util.ByteArrayUtils;

import engine.Resource;

public class ByteArrayResource implements Resource<byte[]> {
    private final byte[] data;

    /**
     * getSize reports the length of whatever validate returns, and get hands out that same array.
     */
    public ByteArrayResource(byte[] src) {
        data = ByteArrayUtils.validate(src);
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
