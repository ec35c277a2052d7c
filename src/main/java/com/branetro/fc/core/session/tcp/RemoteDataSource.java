package com.branetro.fc.core.session.tcp;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * Called when the channel is writable. An IOException thrown here closes the connection.
 */
interface RemoteDataSource {

    /**
     * Write data into the TCP socket channel
     *
     * @throws IOException
     */
    void writeToChannel(SocketChannel channel) throws IOException;
}
