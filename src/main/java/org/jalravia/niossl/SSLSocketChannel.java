/*
 * Keeps three buffers between an SSLEngine and the wrapped channel: netIn collects socket bytes,
 * netOut holds encrypted records waiting to be sent, and appIn holds decrypted bytes waiting for
 * the caller. Each read and write first calls handshake(), which flushes netOut and then wraps,
 * unwraps or runs delegated tasks until the engine stops handshaking or the socket moves no more
 * bytes. wrap() and unwrap() switch buffer modes and restore them, so every other method can rely
 * on the modes given on the fields. Connecting, binding, options and shutdown go straight to the
 * wrapped channel.
 */
package org.jalravia.niossl;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

/**
 * TLS over a connected, non-blocking SocketChannel. write() wraps application bytes, read()
 * unwraps them; the handshake is driven by whichever of the two runs, and either returns 0 while
 * it waits for the peer. The selector must be given the wrapped channel
 * (getWrappedSocketChannel()), not this one.
 */
public class SSLSocketChannel extends SocketChannel {
    private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

    private final SocketChannel socketChannel;
    private final SSLEngine sslEngine;
    private final ThreadPoolExecutor executor;
    private final NioSslLogger logger;
    // netIn is filled from the channel (write mode); netOut and appIn are drained (read mode)
    private final ByteBuffer netIn;
    /**
     * While netOut still holds bytes, write() wraps nothing new and handshake() takes no step.
     */
    private final ByteBuffer netOut;
    private final ByteBuffer appIn;
    /**
     * Set once a socket read returns -1, so a read stalled in the handshake reports end of stream
     * rather than 0.
     */
    private boolean inputClosed = false;
    // set while the last source byte of a write is wrapped but its record is not all sent
    private boolean heldBack = false;

    public SSLSocketChannel(SocketChannel socketChannel, SSLEngine sslEngine, ThreadPoolExecutor executor, NioSslLogger logger) throws SSLException {
        super(socketChannel.provider());
        this.socketChannel = socketChannel;
        this.sslEngine = sslEngine;
        this.executor = executor;
        this.logger = logger;
        // The packet buffer size fits one TLS record, and the application buffer size fits the
        // decrypted content of one.
        netIn = ByteBuffer.allocate(sslEngine.getSession().getPacketBufferSize());
        netOut = ByteBuffer.allocate(sslEngine.getSession().getPacketBufferSize());
        netOut.flip();
        appIn = ByteBuffer.allocate(sslEngine.getSession().getApplicationBufferSize());
        appIn.flip();
        sslEngine.beginHandshake();
    }

    public SocketChannel getWrappedSocketChannel() {
        return socketChannel;
    }

    @Override
    public synchronized int read(ByteBuffer dst) throws IOException {
        while (!appIn.hasRemaining()) {
            if (!handshake())
                return inputClosed ? -1 : 0;
            final SSLEngineResult result = unwrap();
            if (result.getStatus() == SSLEngineResult.Status.CLOSED)
                return -1;
            // An underflow means netIn holds no whole record, and a result with nothing consumed
            // also needs more input. A socket read of 0 returns 0, leaving the caller to wait
            // until the channel is readable.
            if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW || result.bytesConsumed() == 0) {
                final int read = socketChannel.read(netIn);
                if (read < 0) {
                    inputClosed = true;
                    return -1;
                }
                if (read == 0)
                    return 0;
            }
        }
        // Copies through a duplicate limited to count because dst may be smaller than appIn's
        // content; appIn's position then skips the copied bytes, and the rest waits for the next
        // read.
        final int count = Math.min(appIn.remaining(), dst.remaining());
        final ByteBuffer slice = appIn.duplicate();
        slice.limit(appIn.position() + count);
        dst.put(slice);
        appIn.position(appIn.position() + count);
        return count;
    }

    @Override
    public synchronized int write(ByteBuffer src) throws IOException {
        if (!handshake())
            return 0;
        int consumed = 0;
        // The previous call wrapped this byte but held it back; handshake() has just flushed its
        // record, so the byte is now skipped and counted.
        if (heldBack && src.hasRemaining()) {
            src.position(src.position() + 1);
            consumed = 1;
            heldBack = false;
        }
        while (src.hasRemaining() && !netOut.hasRemaining()) {
            final SSLEngineResult result = wrap(src);
            if (result.getStatus() == SSLEngineResult.Status.CLOSED)
                throw new ClosedChannelException();
            consumed += result.bytesConsumed();
            flush();
            if (result.bytesConsumed() == 0)
                break;
        }
        // Part of the record is still unsent: the last byte is reported unwritten so the caller
        // keeps the buffer and comes back; the next call only skips it.
        if (!src.hasRemaining() && netOut.hasRemaining() && consumed > 0) {
            // For a 100-byte src wrapped into one record and half sent, this returns 99 with one
            // byte left. Retries return 0 until handshake() flushes the rest, then return 1.
            src.position(src.position() - 1);
            consumed--;
            heldBack = true;
        }
        return consumed;
    }

    /**
     * Moves the handshake on as far as the channel allows.
     *
     * @return true once no handshake step is waiting
     */
    private boolean handshake() throws IOException {
        // Each pass first flushes netOut and stops while any of it is unsent, so a new step is
        // taken only after the previous record has left.
        while (true) {
            flush();
            if (netOut.hasRemaining())
                return false;
            switch (sslEngine.getHandshakeStatus()) {
                case NEED_WRAP:
                    wrap(EMPTY);
                    break;
                case NEED_UNWRAP:
                    final SSLEngineResult result = unwrap();
                    // CLOSED, or an appIn with no room, ends this call without reporting the
                    // handshake as done.
                    if (result.getStatus() == SSLEngineResult.Status.CLOSED || result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW)
                        return false;
                    if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW || result.bytesConsumed() == 0) {
                        final int read = socketChannel.read(netIn);
                        if (read < 0)
                            inputClosed = true;
                        // A read of 0 or -1 means no record can be completed now; -1 also marks
                        // the input closed for read().
                        if (read <= 0)
                            return false;
                    }
                    break;
                case NEED_TASK:
                    runDelegatedTasks();
                    break;
                default:
                    return true;
            }
        }
    }

    private void runDelegatedTasks() throws IOException {
        Runnable task;
        while ((task = sslEngine.getDelegatedTask()) != null) {
            if (logger.logDebugs())
                logger.debug("Running delegated task " + task);
            try {
                // Tasks run one at a time, each awaited before the next is fetched; interruption
                // or a failing task surfaces as SSLException.
                executor.submit(task).get();
            } catch (InterruptedException | ExecutionException e) {
                throw new SSLException(e);
            }
        }
    }

    private SSLEngineResult wrap(final ByteBuffer src) throws SSLException {
        // netOut is kept in read mode. compact moves unsent bytes to the front and opens the rest
        // for wrap, and the flip in finally restores read mode even when wrap throws.
        netOut.compact();
        try {
            return sslEngine.wrap(src, netOut);
        } finally {
            netOut.flip();
        }
    }

    private SSLEngineResult unwrap() throws SSLException {
        // netIn is flipped so its collected bytes can be read, and appIn is compacted so output
        // can be appended. Afterwards netIn is compacted so a partial record stays at its start
        // for the next socket read.
        netIn.flip();
        appIn.compact();
        try {
            return sslEngine.unwrap(netIn, appIn);
        } finally {
            appIn.flip();
            netIn.compact();
        }
    }

    private void flush() throws IOException {
        // Stops when netOut is drained or when a non-blocking socket accepts no bytes, leaving the
        // rest for a later call.
        while (netOut.hasRemaining() && socketChannel.write(netOut) > 0)
            ;
    }

    @Override
    public long read(ByteBuffer[] dsts, int offset, int length) throws IOException {
        long total = 0;
        // Fills the buffers in order and stops at the first one left unfilled; end of stream gives
        // -1 only when this call read nothing.
        for (int i = offset; i < offset + length; i++) {
            final int read = read(dsts[i]);
            if (read < 0)
                return total == 0 ? -1 : total;
            total += read;
            if (dsts[i].hasRemaining())
                break;
        }
        return total;
    }

    @Override
    public long write(ByteBuffer[] srcs, int offset, int length) throws IOException {
        long total = 0;
        // Stops at the first buffer not fully taken, which includes a buffer whose last byte is
        // held back.
        for (int i = offset; i < offset + length; i++) {
            total += write(srcs[i]);
            if (srcs[i].hasRemaining())
                break;
        }
        return total;
    }

    @Override
    protected void implCloseSelectableChannel() throws IOException {
        try {
            // After closeOutbound the next wrap produces close_notify. Pending records are flushed
            // first so that it follows them, and the socket is closed even if any step throws.
            sslEngine.closeOutbound();
            if (socketChannel.isConnected()) {
                flush();
                wrap(EMPTY);
                flush();
            }
        } finally {
            socketChannel.close();
        }
    }

    @Override
    protected void implConfigureBlocking(boolean block) throws IOException {
        socketChannel.configureBlocking(block);
    }

    @Override
    public SocketChannel bind(SocketAddress local) throws IOException {
        socketChannel.bind(local);
        return this;
    }

    @Override
    public <T> SocketChannel setOption(SocketOption<T> name, T value) throws IOException {
        socketChannel.setOption(name, value);
        return this;
    }

    @Override
    public <T> T getOption(SocketOption<T> name) throws IOException {
        return socketChannel.getOption(name);
    }

    @Override
    public Set<SocketOption<?>> supportedOptions() {
        return socketChannel.supportedOptions();
    }

    /**
     * Shutdown goes straight to the socket without passing through the engine, so no close_notify
     * is sent.
     */
    @Override
    public SocketChannel shutdownInput() throws IOException {
        socketChannel.shutdownInput();
        return this;
    }

    @Override
    public SocketChannel shutdownOutput() throws IOException {
        socketChannel.shutdownOutput();
        return this;
    }

    @Override
    public Socket socket() {
        return socketChannel.socket();
    }

    @Override
    public boolean isConnected() {
        return socketChannel.isConnected();
    }

    @Override
    public boolean isConnectionPending() {
        return socketChannel.isConnectionPending();
    }

    @Override
    public boolean connect(SocketAddress remote) throws IOException {
        return socketChannel.connect(remote);
    }

    @Override
    public boolean finishConnect() throws IOException {
        return socketChannel.finishConnect();
    }

    @Override
    public SocketAddress getRemoteAddress() throws IOException {
        return socketChannel.getRemoteAddress();
    }

    @Override
    public SocketAddress getLocalAddress() throws IOException {
        return socketChannel.getLocalAddress();
    }
}
