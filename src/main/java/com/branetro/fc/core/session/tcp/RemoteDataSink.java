package com.branetro.fc.core.session.tcp;

import com.branetro.fc.util.ByteBufferPool;

/**
 * Gets each filled, flipped buffer from onReadable and takes ownership of it.
 */
interface RemoteDataSink {

    /**
     * Read data from the TCP socket channel and write into the TCP Packet Pool.
     *
     * @param buffer
     * @param readCount  number of bytes read from the channel
     */
    void readFromChannel(ByteBufferPool.Buffer buffer, int readCount);
}
