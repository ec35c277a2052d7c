package com.branetro.fc.core;

import android.os.ParcelFileDescriptor;

import com.branetro.fc.FcLog;
import com.branetro.fc.util.ByteBufferPool;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Simple class which writes potentially asynchronously to a tunnel, from a queue on a separate thread.
 */
public final class TunnelWriter implements Runnable {

    private static final String TAG = TunnelWriter.class.getSimpleName();

    private final FileOutputStream os;
    private final BlockingQueue<ByteBufferPool.Buffer> tunnelOutputQueue = new LinkedBlockingQueue<>();

    TunnelWriter(final ParcelFileDescriptor tunnel) {
        this.os = new FileOutputStream(tunnel.getFileDescriptor());
    }

    /**
     * Enqueue buffer of len length to write to TUN. Buffer must contain a valid IP packet.
     *
     * @param buffer buffer, this buffer will be recycled as it is drained to the TUN
     * @param len    length of the buffer, bytes 0->len will be written to the TUN
     */
    public void writeToTUN(final ByteBufferPool.Buffer buffer, final int len) {
        // Ownership of the buffer passes in on every call, so a rejected buffer is recycled here
        // rather than dropped.
        if (buffer == null || len <= 0) {
            // Ensure buffer pool isn't leaked in a degenerate case
            if (buffer != null) {
                buffer.recycle();
            }
            FcLog.e().log(TAG, "null buffer to write to TUN");
            return;
        }
        // Restrict payload length to len
        buffer.get().limit(len);
        // The queue is unbounded, so offer never fails or blocks the caller.
        tunnelOutputQueue.offer(buffer);
    }

    @Override
    public void run() {
        while (true) {
            try {
                // Wait for a buffer to write to tunnel
                ByteBufferPool.Buffer b = tunnelOutputQueue.take();
                try {
                    // One write per buffer keeps each packet in a single write to the TUN device.
                    os.write(b.get().array(), 0, b.get().limit());
                } catch (IOException e) {
                    FcLog.e().log(TAG, "Error writing to tun: " + e.getMessage());
                } finally {
                    // Return the buffer to its pool after use
                    b.recycle();
                }
            } catch (InterruptedException e) {
                // Interrupt is the only exit. A failed write just drops that packet and the loop
                // continues.
                break;
            }
        }
        FcLog.i().log(TAG, "tunnelWriter going down");
    }
}
