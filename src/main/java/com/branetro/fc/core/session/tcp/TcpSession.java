/*
 * Pairs one tunnel-side TCP connection with one outbound socket connection and relays events
 * between them. The constructor builds the local connection, then the remote connection around it,
 * fills the shared control block from the first segment, and registers a handler on each. Local
 * events such as connection requests, readiness and end of session become calls on the remote
 * connection or on this session's observers. Remote connect, close and reset events go back to the
 * local connection. Work from the local connection runs on the supplied executor, wrapped so that
 * each task carries this session.
 */
package com.branetro.fc.core.session.tcp;

import com.branetro.fc.FilterClientService;
import com.branetro.fc.core.IP;
import com.branetro.fc.core.ProtectedSocketFactory;
import com.branetro.fc.core.SelectorArbitrator;
import com.branetro.fc.core.TunnelWriter;
import com.branetro.fc.filter.Filter;
import com.branetro.fc.util.Observers;

import java.net.URI;
import java.util.concurrent.Executor;

import javax.net.ssl.SSLContext;

public class TcpSession {

    private final SSLContext sslContext;
    private final TcpLocalConnection tcpLocalConnection;
    private final RemoteConnection tcpRemoteConnection;
    private final TcpFilter tcpFilter;
    private final FilterHandler filterHandler = new FilterHandler();
    private final Observers<Observer> observers = new Observers<>();
    private final LocalConnectionHandler localConnectionHandler = new LocalConnectionHandler();
    private final RemoteConnectionHandler remoteConnectionHandler = new RemoteConnectionHandler();
    private final Executor executor;
    private final Executor sessionExecutorMapper;

    TcpSession(final SSLContext sslContext,
               final FilterClientService.Config config,
               final Executor executor,
               final Filter filter,
               final TunnelWriter tunnelWriter,
               final ProtectedSocketFactory socketFactory,
               final SelectorArbitrator selectorArbitrator,
               final TcpSegment tcpSegment) {
        this.sslContext = sslContext;
        this.executor = executor;
        // Each command is wrapped in a SessionBoundRunnable tied to this session before it reaches
        // the shared executor. Only the local connection is given this wrapping executor; the
        // remote connection below receives no executor.
        this.sessionExecutorMapper = new Executor() {
            @Override
            public void execute(final Runnable command) {
                TcpSession.this.executor.execute(new SessionBoundRunnable(TcpSession.this, command));
            }
        };

        tcpLocalConnection = new TcpLocalConnection(config, sessionExecutorMapper, tunnelWriter, filter);
        tcpLocalConnection.addObserver(localConnectionHandler);

        // Must be built after the local connection, which it receives in two argument positions.
        tcpRemoteConnection = new RemoteConnection(socketFactory, selectorArbitrator, tcpLocalConnection, tcpLocalConnection);
        tcpRemoteConnection.addObserver(remoteConnectionHandler);

        // Client fields take the segment's source and server fields its destination. The four
        // getters below therefore return the same tuple the manager used as its map key when it
        // created this session from a SYN.
        TransmissionControlBlock tcb = tcpLocalConnection.getTcb();
        tcb.clientAddress = new IP(tcpSegment.sourceAddress());
        tcb.serverAddress = new IP(tcpSegment.destinationAddress());
        tcb.clientPort = tcpSegment.sourcePort();
        tcb.serverPort = tcpSegment.destinationPort();

        tcpFilter = new TcpFilter(filter);
        tcpFilter.addObserver(filterHandler);
    }

    public IP destinationAddress() {
        return tcpLocalConnection.getTcb().serverAddress;
    }

    public IP sourceAddress() {
        return tcpLocalConnection.getTcb().clientAddress;
    }

    public int destinationPort() {
        return tcpLocalConnection.getTcb().serverPort;
    }

    public int sourcePort() {
        return tcpLocalConnection.getTcb().clientPort;
    }

    boolean isRemoteConnected() {
        return tcpRemoteConnection.isConnected();
    }

    public interface Observer {
        void onSessionEnded(final TcpSession tcpSession);
    }

    public void addObserver(final Observer observer) {
        observers.addObserver(observer);
    }

    void handlePacketFromTunnel(final TcpSegmentPool.Holder tcpSegmentHolder) {
        tcpLocalConnection.handleFromTunnel(tcpSegmentHolder);
    }

    @Override
    public String toString() {
        return tcpLocalConnection != null ? tcpLocalConnection.toString() : "Session is dead";

    }

    /**
     * Driven once per second by the manager's fixed-delay timer.
     */
    public void onTimeoutInterval() {
        tcpLocalConnection.onTimerInterval();
    }

    /**
     * Called when a filter re-query returns a not-allowed verdict for this session's URI.
     */
    public void onVerdictRevoked() {
        tcpLocalConnection.onVerdictRevoked();
    }

    public URI getUri() {
        return tcpLocalConnection.getUri();
    }

    private class RemoteConnectionHandler implements RemoteConnection.Observer {

        @Override
        public void onConnectionDeferred() {
            tcpLocalConnection.remoteConnectionDeferred();
        }

        @Override
        public void onConnectionEstablished() {
            tcpLocalConnection.remoteConnectionEstablished();
        }

        @Override
        public void onConnectionClosed() {
            tcpLocalConnection.remoteConnectionClosed();
        }

        @Override
        public void onConnectionReset() {
            tcpLocalConnection.remoteConnectionReset();
        }
    }

    private class LocalConnectionHandler implements TcpLocalConnection.Observer {
        @Override
        public void onConnectionRequest(final URI uri,
                                        final int mss,
                                        final String userAgent) {
            // A plain connection request opens the remote socket directly with the client's MSS
            // and user agent.
            tcpRemoteConnection.connect(uri, mss, userAgent);
        }

        @Override
        public void onTlsRedirectRequest(final URI uri,
                                         final int mss,
                                         final String userAgent,
                                         final String tlsHost) {

            // A TLS redirect uses the manager's shared SSLContext together with the requested TLS
            // host.
            tcpRemoteConnection.connectSSL(sslContext, uri, mss, userAgent, tlsHost);
        }

        @Override
        public void onDisconnectRequest() {
            // Disconnect is skipped when the remote socket is not connected, so an early close
            // from the client makes no remote call.
            if (tcpRemoteConnection.isConnected())
                tcpRemoteConnection.disconnect();
        }

        @Override
        public void onReadable() {
            // Readable on the local side is answered with a write on the remote side; onWritable
            // below mirrors this with a remote read.
            tcpRemoteConnection.doWrite();
        }

        @Override
        public void onSessionEnd() {
            // Observers learn of the end here; the manager's observer uses it to remove this
            // session from its map.
            observers.notifyObservers(new Observers.ObservableNotifier<Observer>() {
                @Override
                public void notifyObserver(final Observer data) {
                    data.onSessionEnded(TcpSession.this);
                }
            });
        }

        @Override
        public void onWritable() {
            tcpRemoteConnection.doRead();
        }
    }

    private class FilterHandler implements TcpFilter.Observer {
    }
}
