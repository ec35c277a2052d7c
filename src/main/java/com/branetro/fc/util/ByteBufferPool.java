package com.branetro.fc.util;

import java.nio.ByteBuffer;

/**
 * A pool of ByteBuffers
 */

@SuppressWarnings("WeakerAccess")
public class ByteBufferPool extends ObjectPool<ByteBufferPool.Buffer, ByteBuffer> {

    private final int bufferSize;

    /**
     * Construct a new pool of ByteBuffers
     *
     * @param context     a descriptive string, used to provide context when logging messages
     * @param poolSize    the number of buffers to cache in the pool
     * @param bufferSize  the size of each buffer allocated
     */
    public ByteBufferPool(final String context, final int poolSize, final int bufferSize) {
        super(context, poolSize);
        if (bufferSize <= 0) {
            throw new IllegalArgumentException("Invalid buffer pool size in " + context);
        }
        this.bufferSize = bufferSize;
        primeCache(poolSize);
    }

    @Override
    protected Buffer newHolder(ByteBuffer buffer) {
        return new Buffer(buffer, this);
    }

    @Override
    protected ByteBuffer newInstance() {
        return ByteBuffer.allocate(bufferSize);
    }

    @Override
    protected void resetItem(Buffer buffer) {
        buffer.get().clear();
    }

    public static class Buffer extends ObjectPool.Holder<ByteBuffer> {

        protected Buffer(ByteBuffer object, ByteBufferPool pool) {
            super(object, pool);
        }
    }
}
