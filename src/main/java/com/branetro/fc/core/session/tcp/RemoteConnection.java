/*
 * Opens and drives one outbound TCP connection, either plain and non-blocking or wrapped in TLS
 * through SSLSocketChannel, with the socket passed through the ProtectedSocketFactory before
 * connecting. The channel is registered with the SelectorArbitrator with the inner
 * ChannelHandlerImp as its callback. A finished connect is reported to observers, writability lets
 * the RemoteDataSource write, and readability fills pooled buffers that are handed to the
 * RemoteDataSink. Failures, peer close and disconnect each end in deregistering the channel,
 * closing it and telling observers of a close or a reset. connect or connectSSL must run first,
 * because the selection helpers throw while no channel exists.
 */
package com.branetro.fc.core.session.tcp;

import android.os.Build;

import com.branetro.fc.FcLog;
import com.branetro.fc.core.ChannelHandler;
import com.branetro.fc.core.ProtectedSocketFactory;
import com.branetro.fc.core.SelectorArbitrator;
import com.branetro.fc.util.ByteBufferPool;
import com.branetro.fc.util.Observers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NoConnectionPendingException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.jalravia.niossl.NioSslLogger;
import org.jalravia.niossl.SSLSocketChannel;

/**
 * A bridge between data we read from our local source, and data ultimately written to our remote source (socket).
 * Manages the Nio logic of our local Selector FSM.
 */
@SuppressWarnings("AccessStaticViaInstance")
class RemoteConnection {
    private static final String TAG = RemoteConnection.class.getName();
    
    /**
     * Static, so every connection shares one pool; read buffers are taken from it and handed on to
     * the sink, and onTrimMemory empties it.
     */
    private static final ByteBufferPool bufferPool = new ByteBufferPool(RemoteConnection.class.getSimpleName(), 32, 16384);

    /**
     * Shared by every TLS connection and passed, with the shared logger, to each SSLSocketChannel.
     */
    private static final ThreadPoolExecutor sslThreadPool = new TlsThreadPoolExecutor();
    private static final TlsLogger tlsLogger = new TlsLogger();
    /**
     * When true, socketChannel holds an SSLSocketChannel, and getSocketChannel unwraps it to reach
     * the plain channel.
     */
    private boolean tls;
    /**
     * Null before a connect and after a failed connect; set by connect or connectSSL.
     */
    private SocketChannel socketChannel;
    private final ProtectedSocketFactory socketFactory;

    private final SelectorArbitrator selectorArbitrator;

    private final RemoteDataSource remoteDataSource;

    private final RemoteDataSink remoteDataSink;
    private URI uri;
    /**
     * Caller-supplied label used in log lines and as the message of the exceptions the selection
     * helpers throw; the handler reports it as UNKNOWN when null.
     */
    private String meta = null;
    /**
     * Segment size given to connect or connectSSL, replaced by 1000 when zero or negative.
     */
    private int mss;

    RemoteConnection(ProtectedSocketFactory socketFactory, SelectorArbitrator selectorArbitrator, RemoteDataSource remoteDataSource, RemoteDataSink remoteDataSink) {
        this.tls = false;

        this.socketFactory = socketFactory;
        this.selectorArbitrator = selectorArbitrator;
        this.remoteDataSource = remoteDataSource;
        this.remoteDataSink = remoteDataSink;
    }

    /**
     * Returns the channel the selector works with, which for TLS is the wrapped plain channel. NIO
     * refuses to register a blocking channel with a selector, so a blocking channel is rejected
     * here first with IllegalArgumentException.
     */
    private SocketChannel getSocketChannel() {
        SocketChannel plainChannel = (tls ? ((SSLSocketChannel) socketChannel).getWrappedSocketChannel() : socketChannel);
        if (plainChannel.isBlocking()) {
            throw new IllegalArgumentException("Socket is blocking: " + socketChannel.toString());
        }
        return plainChannel;
    }

    //<editor-fold defaultstate="collapsed" desc="Selection Helpers">
    private void selectDeregister() {
        // Does nothing while no channel exists, so error paths can call it before a connect or
        // after a failed one.
        if (socketChannel != null) {
            selectorArbitrator.deregister(getSocketChannel());
        }
    }

    /**
     * Throws IllegalArgumentException carrying meta when no channel exists, for example when
     * called before connect or after a failed connect has cleared the field.
     */
    private void selectForConnect() throws ClosedChannelException {
        if (socketChannel != null)
            selectorArbitrator.register(getSocketChannel(), channel, (SelectionKey.OP_CONNECT));
        else
            throw new IllegalArgumentException(meta);
    }

    private void selectForRead() {
        if (socketChannel != null)
            selectorArbitrator.register(getSocketChannel(), channel, (SelectionKey.OP_READ));
        else
            throw new IllegalArgumentException(meta);
    }

    private void selectForWrite() {
        if (socketChannel != null)
            selectorArbitrator.register(getSocketChannel(), channel, (SelectionKey.OP_WRITE));
        else
            throw new IllegalArgumentException(meta);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Observers">
    private final Observers<Observer> observers = new Observers<Observer>();


    /**
     * The single callback object registered for every interest; its methods run this connection's
     * connect, read and write steps.
     */
    private final ChannelHandlerImp channel = new ChannelHandlerImp();

    public void addObserver(Observer observer) {
        // One observer is expected; a second one is logged as an error but is still added, so both
        // receive every notification.
        if (!observers.isEmpty()) {
            FcLog.e().log(TAG, "RemoteConnection has more than 1 observer! ", this.toString());
        }
        observers.addObserver(observer);
    }
    //</editor-fold>

    /**
     * Creates a new remote SocketChannel and registers it with the selector.
     */
    public void connect(URI uri, int mss, String metaData) {
        this.uri = uri;
        // A non-positive mss falls back to 1000, so 0 or -1 both give 1000.
        this.mss = mss > 0 ? mss : 1000;
        this.meta = metaData;
        try {
            if (FcLog.v().enabled())
                FcLog.v().log(TAG, "Connecting to remote host %s with mss %d", uri.toASCIIString(), mss);
            this.socketChannel = socketFactory.openSocketChannel();
            socketFactory.protectSocket(socketChannel.socket());
            // Non-blocking mode is set before connect so that connect returns at once and
            // completion is signalled through OP_CONNECT.
            socketChannel.configureBlocking(false);

            // A non-blocking connect can complete at once, and in that case the channel goes
            // straight to read interest; otherwise onConnectable finishes the connect later.
            if (socketChannel.connect(new InetSocketAddress(uri.getHost(), uri.getPort()))) {
                FcLog.d().log(TAG, "socketChannel immediately connected");
                selectForRead();
            } else {
                selectForConnect();
            }

        } catch (Exception e) {
            FcLog.e().log(TAG, e, "Exception raised in openSocket(). ConnectException. " + uri.toASCIIString());
            // The half-opened channel is closed and the field cleared before error(), so error
            // finds no channel to deregister or close and only tells observers of a close.
            if (this.socketChannel != null) {
                try {
                    this.socketChannel.close();
                } catch (IOException ignored) {
                }
            }
            this.socketChannel = null;
            error();
        }
    }

    public void connectSSL(SSLContext sslContext, URI sniUri, int mss, String metaData, String sni) {
        // Set before anything can fail, so from here on getSocketChannel treats socketChannel as
        // an SSLSocketChannel.
        tls = true;

        uri = sniUri;
        this.mss = mss > 0 ? mss : 1000;
        this.meta = metaData;

        String host = sniUri.getHost();
        // URI.getPort returns -1 when the URI has no port, so such a URI connects to 443.
        int port = (sniUri.getPort() == -1 ? 443 : sniUri.getPort());
        SocketChannel unwrapped = null;

        try {

            FcLog.i().log(TAG, "Connecting to remote TLS host %s:%d with mss %d for redirect of SNI %s", host, port, mss, sni);

            unwrapped = socketFactory.openSocketChannel();
            socketFactory.protectSocket(unwrapped.socket());
            // The channel is still blocking here, so connect returns only once connected or
            // throws; blocking mode is switched off afterwards for selector use, and no OP_CONNECT
            // step follows.
            unwrapped.connect(new InetSocketAddress(host, port));
            unwrapped.configureBlocking(false);
            
            SSLEngine sslEngine = sslContext.createSSLEngine(host, port);

            // Compares the engine's application buffer size with 16384, the figure also passed to
            // the shared buffer pool; the only result is a log entry, and the connection goes on.
            if (sslEngine.getSession().getApplicationBufferSize() > 16384) {
                FcLog.e().log(TAG, "Remote I/O buffer size is too small for TLS; TLS redirect may not function!");
            }

            sslEngine.setUseClientMode(true);
            FcLog.v().log(TAG, "SSLSocketChannel wants buffers of size %d bytes", sslEngine.getSession().getApplicationBufferSize());
            // From now on socketChannel holds the TLS wrapper, while selector registration goes
            // through the plain channel inside it.
            socketChannel = new SSLSocketChannel(unwrapped, sslEngine, sslThreadPool, tlsLogger);
            selectForRead();

            // Observers learn of the connection right away, because the blocking connect above has
            // already completed.
            notifyConnected();
        } catch (Exception e) {
            FcLog.e().log(TAG, e, "Exception raised while connecting to %s:%d", host, port);
            // Only the plain channel is closed here, because the failure may come before the
            // wrapper exists.
            if (unwrapped != null) {
                try {
                    unwrapped.close();
                } catch (IOException ignored) {
                }
            }
            this.socketChannel = null;
            error();
        }
    }

    /**
     * Each notifier catches and logs an observer's exception, so it does not propagate into the
     * connection's own teardown or connect handling.
     */
    private void notifyClosed() {
        observers.notifyObservers(new Observers.ObservableNotifier<Observer>() {
            @Override
            public void notifyObserver(Observer observer) {
            	try {
              	  observer.onConnectionClosed();
    			} catch (Exception e) {
    				FcLog.e().log(TAG, e, "Exception while notifying observers of close");
    			}
            }
        });
    }

    private void notifyReset() {
        observers.notifyObservers(new Observers.ObservableNotifier<Observer>() {
            @Override
            public void notifyObserver(Observer observer) {
            	try {
              	  observer.onConnectionReset();
    			} catch (Exception e) {
    				FcLog.e().log(TAG, e, "Exception while notifying observers of reset");
    			}
            }
        });
    }

    private void notifyDeferred() {
        observers.notifyObservers(new Observers.ObservableNotifier<Observer>() {
            @Override
            public void notifyObserver(Observer observer) {
            	try {
              	  observer.onConnectionDeferred();
    			} catch (Exception e) {
    				FcLog.e().log(TAG, e, "Exception while notifying observers of deferred connect");
    			}
            }
        });
    }

    private void notifyConnected() {
        observers.notifyObservers(new Observers.ObservableNotifier<Observer>() {
            @Override
            public void notifyObserver(Observer observer) {
            	try {
              	  observer.onConnectionEstablished();
    			} catch (Exception e) {
    				FcLog.e().log(TAG, e, "Exception while notifying observers of connection");
    			}
            }
        });
    }

    /**
     * Lifecycle callbacks: established after a finished connect, deferred when onConnectable finds
     * no pending connect, closed on disconnect, peer close and failures, and reset when a
     * failure's message contains ECONNRESET.
     */
    interface Observer {

        public void onConnectionEstablished();
        public void onConnectionDeferred();
        public void onConnectionClosed();
        public void onConnectionReset();
    }

    /**
     * With an open channel this deregisters, closes and reports a close; with no channel or a
     * closed one it goes through error(), which also reports a close. A failing close goes to
     * error(e), which reports a reset if its message names ECONNRESET.
     */
    void disconnect() {
        FcLog.d().log(TAG, "Disconnection request " + this.toString());
        if (socketChannel != null && socketChannel.isOpen()) {
            try {
                selectDeregister();
                socketChannel.close();
                notifyClosed();
            } catch (IOException e) {
                error(e);
            }
        } else {
            error();
        }
    }

    /**
     * doRead and doWrite only register interest; the I/O itself runs later in onReadable or
     * onWriteable.
     */
    void doRead() {
        selectForRead();
    }

    void doWrite() {
        selectForWrite();
    }

    @SuppressWarnings("DefaultLocale")
    @Override
    public String toString() {
        String localAddress;
        // SocketChannel.getLocalAddress is available on Android only from API 24 (N), so older
        // releases leave the local address out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                localAddress = (socketChannel != null && socketChannel.isConnected() ? socketChannel.getLocalAddress().toString() : "(Socket not configured)");
                return String.format(Locale.ENGLISH, "Remote connection to %s (local address %s)", (uri==null)?"INVALID":uri.toASCIIString(), localAddress);
            } catch (IOException e) {
                return e.getClass().getSimpleName();
            }
        } else {
            return String.format(Locale.ENGLISH, "Remote connection to %s", (uri==null)?"INVALID":uri.toASCIIString());
        }
    }

    public boolean isConnected() {
        return (socketChannel != null && socketChannel.isConnected());
    }

    private void error() {
        error(null);
    }

    /**
     * Common teardown: deregister, log with meta, close if still connected, then pick the
     * notification. A message containing ECONNRESET in any letter case, such as "recvfrom failed:
     * ECONNRESET", gives a reset; a null exception or any other message gives a close.
     */
    private void error(Exception e) {
        selectDeregister();

        if (e != null) {
            FcLog.w().log(TAG, e, "Remote connection exception "+ meta);
        } else {
            FcLog.w().log(TAG, "Remote connection exception "+ meta);            
        }
        if (socketChannel != null && socketChannel.isConnected()) {
            try {
                socketChannel.close();
            } catch (IOException ex) {
                FcLog.e().log(TAG, ex, "Failed to close channel");
            }
        }

        if (e != null && e.getMessage() != null && e.getMessage().toUpperCase().contains("ECONNRESET")) {
            notifyReset();
        }
        else {
            notifyClosed();
        }
    }

    /**
     * Invoked by the Selector when there is data to be read! We're going to look at 
     * how much we've read:
     *  If its 0 we're not going to respond
     *  If its -1 we've been closed by the other side
     *  Otherwise it's data!
     * 
     * Do note, that we limit the buffer size to 8092 bytes anything else is handled by the ever-forgetful Select()
     * 
     */
    private class ChannelHandlerImp implements ChannelHandler {

        @Override
        public void onConnectable() {
            // A callback can arrive after a failure has cleared the channel; this is treated as an
            // error, so observers get a close.
            if (socketChannel == null) {
                FcLog.e().log(TAG, "Finish connect called with null socket");
                error();
                return;
            }

            try {
                // With no connect pending, observers are told it is deferred and OP_CONNECT is
                // registered again to wait for the next readiness.
                if (!socketChannel.isConnectionPending()) {
                    FcLog.v().log(TAG, "Connection deferred");
                    notifyDeferred();
                    selectForConnect();
                    return;
                }

                // A false result from finishConnect is handled here as a failure through error().
                if (socketChannel.finishConnect()) {
                    FcLog.d().log(TAG, "Connection successful: " + RemoteConnection.this.toString());
                    // No interest is registered on success, so reading or writing starts only when
                    // doRead or doWrite is next called.
                    notifyConnected();
                } else {
                    FcLog.w().log(TAG, "Connection failed: " + RemoteConnection.this.toString());
                    error();
                }
            } catch (NoConnectionPendingException ex) {
                error(ex);
            } catch (IOException ex) {
                error(ex);
            }
        }

        @Override
        public void onWriteable() {
            try {
                // Writes go to socketChannel, which for TLS is the wrapper rather than the plain
                // channel registered with the selector; an IOException reaches error(e) through
                // onError.
                remoteDataSource.writeToChannel(socketChannel);
            } catch (IOException e) {
                onError(e);
            }
        }
        
        /**
         * @return a pooled buffer with its limit set to 8092 bytes
         */
        private ByteBufferPool.Buffer getLimitedBuffer() {
            ByteBufferPool.Buffer ret = bufferPool.take();
            // Capping the limit makes each read take at most 8092 bytes.
            ret.get().limit(8092);
            return ret;
        }
        
        @Override
        public void onReadable() {
            ByteBufferPool.Buffer buffer = getLimitedBuffer();

            try {
                // Because reads is incremented before the comparison, the loop returns after the
                // 11th successful read, so one call moves at most 11 × 8092 = 89012 bytes;
                // anything beyond that stays in the socket for a later call.
                int readLimit = 10; // maximum number of reads handled per call
                int readCount;
                int reads = 0;
                // A read of 0 ends the loop with nothing delivered; a read of -1 means the peer
                // has closed its side.
                while ((readCount = socketChannel.read(buffer.get())) > 0) {
                    // flip sets the limit to the bytes just read and the position to zero before
                    // the sink sees them.
                    buffer.get().flip();
                    remoteDataSink.readFromChannel(buffer, readCount);
                    
                    // The filled buffer now belongs to the sink and a fresh one replaces it, so
                    // the finally block recycles only the last, unused buffer.
                    buffer = getLimitedBuffer();
                    if (++reads > readLimit) {
                        return;
                    }
                }
                // End of stream is reported to observers as a close, not a reset.
                if (readCount == -1) {
                    FcLog.w().log(TAG, "Connection reset by peer "+ meta);
                    selectDeregister();
                    if (socketChannel != null && socketChannel.isConnected()) {
                        try {
                            socketChannel.close();
                        } catch (IOException ignored) {
                        }
                    }
                    notifyClosed();
                }
            } catch (Exception ex) {
                error(ex);
            } finally {
                if (buffer != null) buffer.recycle();
            }
        }

        @Override
        public void onError(Exception ex) {
            error(ex);
        }

        @Override
        public String meta() {
            // Gives callers a non-null label even when connect received none.
            return meta == null ? "UNKNOWN" : meta;
        }
    }

    /**
     * Adapter for the TLS library's logging: logDebugs turns debug output off, and any message
     * that does arrive is sent to FcLog at debug level.
     */
    private static class TlsLogger implements NioSslLogger {

        @Override
        public boolean logDebugs() {
            return false;
        }

        @Override
        public void debug(String s) {
            FcLog.d().log(TAG, s);
        }
    }

    @SuppressWarnings("ClassExplicitlyExtendsThread")
    private static class TlsThreadPoolExecutor extends ThreadPoolExecutor {

        TlsThreadPoolExecutor() {
            // One core thread, at most five, and extra idle threads end after 25 seconds; with an
            // unbounded LinkedBlockingQueue, a ThreadPoolExecutor queues new tasks rather than
            // growing beyond its core size.
            super(1, 5, 25, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        }

    }

    /**
     * The level is not consulted; every call clears the shared buffer pool.
     */
    public static void onTrimMemory(int level) {
        bufferPool.clear();
    }
}
