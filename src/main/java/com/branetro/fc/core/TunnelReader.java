/*
 * Reads IP packets from a TUN descriptor on its own thread, one per read, into pooled buffers.
 * Each IPv4 TCP or UDP packet goes to the handler set by setTcpHandler or setUdpHandler. Every
 * other packet, or one with no handler set, is recycled at once. A handler that receives a buffer
 * owns it from then on. The loop stops on a bad descriptor, a read of zero or less, or a read
 * error.
 */
package com.branetro.fc.core;

import android.os.ParcelFileDescriptor;

import com.branetro.fc.FcLog;
import com.branetro.fc.helper.ByteUtil;
import com.branetro.fc.util.ByteBufferPool;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class TunnelReader implements Runnable, Trimmable {

    private static final String TAG = TunnelReader.class.getSimpleName();

    private TcpHandler tcpHandler;
    private UdpHandler udpHandler;

    private final FileChannel stream;
    private final FileInputStream tunnelInputStream;
    private final ByteBufferPool readBufferPool;
    /**
     * This is the buffer the next read fills, taken ahead so the loop always has one ready.
     */
    private ByteBufferPool.Buffer nextBuffer;

    TunnelReader(final ParcelFileDescriptor fd) {
        tunnelInputStream = new FileInputStream(fd.getFileDescriptor());
        stream = tunnelInputStream.getChannel();
        readBufferPool = new ByteBufferPool("TunnelReader", 64, 8192);
        nextBuffer = readBufferPool.take();
    }

    @Override
    public void run() {
        int read = 0;
        while (true) {
            try {
                if (!tunnelInputStream.getFD().valid()) {
                    FcLog.e().log(TAG, "TUN input file descriptor is bad");
                    break;
                }
                // Resetting read makes an IOException end the loop rather than reuse the last
                // positive count.
                read = 0;
                read = stream.read(nextBuffer.get());
                if (read > 0) {
                    // Flip sets the limit to the packet length and the position to 0 for the
                    // handler.
                    nextBuffer.get().flip();
                    ByteBufferPool.Buffer buffer = nextBuffer;
                    handleBuffer(buffer);
                    // A fresh buffer is taken only after the old one has been handed off, since
                    // the reader no longer owns it.
                    nextBuffer = readBufferPool.take();
                }
            } catch (IOException e) {
                FcLog.d().log(TAG, e, "Exception while reading from tunnel: " + e.getMessage());
            }
            if (read > 0) {
                continue;
            }
            break;
        }
        FcLog.i().log(TAG, "tunnelReader going down");
    }

    private void handleBuffer(final ByteBufferPool.Buffer buffer) {

        // Absolute gets leave the position at 0; the high nibble of byte 0 is the IP version, so
        // 0x45 gives 4.
        int version = (buffer.get().get(0) & 0xf0) >> 4;

        switch (version) {
            case 4: {
                // Byte 9 of an IPv4 header is the protocol: 6 is TCP and 17 is UDP.
                int protocol = ByteUtil.byte2uint8(buffer.get().get(9));

                switch (protocol) {
                    case 6: { // TCP
                        // Reading the field once into a local keeps the null check and the call on
                        // the same handler.
                        TcpHandler handler = tcpHandler;
                        if (handler != null) {
                            handler.handleTcpBuffer(buffer);
                        } else {
                            // No TCP handler, recycle the buffer
                            buffer.recycle();
                        }
                        break;
                    }
                    case 17: { // UDP
                        UdpHandler handler = udpHandler;
                        if (handler != null) {
                            handler.handleUdpBuffer(buffer);
                        } else {
                            // No UDP handler, recycle the buffer
                            buffer.recycle();
                        }
                        break;
                    }

                    default: {
                        buffer.recycle();
                        break;
                    }
                }
                break;
            }

            case 6: {
                FcLog.v().log(TAG, "IPv6 not implemented yet");
                buffer.recycle();
                break;
            }

            default: {
                FcLog.v().log(TAG, "Unsupported IP version %d", version);
                buffer.recycle();
                break;
            }
        }
    }

    public void setTcpHandler(TcpHandler handler) {
        this.tcpHandler = handler;
    }

    public void setUdpHandler(UdpHandler handler) {
        this.udpHandler = handler;
    }

    @Override
    public void onTrimMemory(int level) {
        readBufferPool.clear();
    }

    public interface TcpHandler {
        void handleTcpBuffer(final ByteBufferPool.Buffer buffer);
    }

    public interface UdpHandler {
        void handleUdpBuffer(final ByteBufferPool.Buffer buffer);
    }
}
