/*
 * Holds the actions that a stateless4j TCP state machine runs on its transitions, each called with
 * the local connection and, for some triggers, a segment, a verdict or remote data. One shared
 * instance of each action lives in a static field. Many Action2 and Action3 variants ignore their
 * extra argument and delegate to an Action1, so the same behaviour can be bound to triggers with
 * different parameter types. The actions restart or stop the connection timer, write
 * acknowledgements and SYN, FIN or reset segments while advancing the sequence counters, request
 * or drop the remote side, ask the filter for a verdict, and send HTTP or TLS redirects.
 * getTcpDestinationUrl builds the connection URI from the first data segment, and a shared
 * StringBuilder under a lock builds its verbose log lines.
 */
package com.branetro.fc.core.session.tcp;

import com.branetro.fc.FcLog;
import com.branetro.fc.core.IP;
import com.branetro.fc.filter.Verdict;
import com.branetro.fc.helper.HttpUtil;
import com.branetro.fc.helper.IpUtil;
import com.branetro.fc.util.ByteBufferPool;
import com.github.oxo42.stateless4j.delegates.Action1;
import com.github.oxo42.stateless4j.delegates.Action2;
import com.github.oxo42.stateless4j.delegates.Action3;

import java.net.URI;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Actions associated with the TCP state machine
 */
class Actions {

    /**
     * The action classes hold no per-connection state, so one instance each serves every
     * connection; most have private constructors, so these fields are the only instances.
     */
    static final AcknowledgeAndClearBufferedSegmentsWithVerdict AcknowledgeAndClearBufferedSegmentsWithVerdict = new AcknowledgeAndClearBufferedSegmentsWithVerdict();
    static final NonHttpVerdictRequest NonHttpVerdictRequest = new NonHttpVerdictRequest();
    static final StartTimerForConnect StartTimerForConnect = new StartTimerForConnect();
    static final DoHttpRedirectWithVerdict DoHttpRedirectWithVerdict = new DoHttpRedirectWithVerdict();
    static final DoTlsCertificateInitiation DoTlsCertificateInitiation = new DoTlsCertificateInitiation();
    static final StartTimerForHandshake StartTimerForHandshake = new StartTimerForHandshake();
    static final StartTimerForHandshakeWithSegment StartTimerForHandshakeWithSegment = new StartTimerForHandshakeWithSegment();
    static final StartTimerForHandshakeWithVerdict StartTimerForHandshakeWithVerdict = new StartTimerForHandshakeWithVerdict();
    static final StartTimerForTlsRedirect StartTimerForTlsRedirect = new StartTimerForTlsRedirect();

    static final StartTimerForDeepInspection StartTimerForDeepInspection = new StartTimerForDeepInspection();

    static final StartTimerForEstablishedConnectionWithSegment StartTimerForEstablishedConnectionWithSegment = new StartTimerForEstablishedConnectionWithSegment();
    static final StartTimerForEstablishedConnectionWithRemoteData StartTimerForEstablishedConnectionWithRemoteData = new StartTimerForEstablishedConnectionWithRemoteData();
    static final StartTimerForEstablishedConnectionVerdict StartTimerForEstablishedConnectionVerdict = new StartTimerForEstablishedConnectionVerdict();
    static final StartTimerForEstablishedConnection StartTimerForEstablishedConnection = new StartTimerForEstablishedConnection();

    static final CancelActiveTimer CancelActiveTimer = new CancelActiveTimer();
    static final CancelActiveTimerWithSegment CancelActiveTimerWithSegment = new CancelActiveTimerWithSegment();
    static final CancelActiveTimerWithVerdict CancelActiveTimerWithVerdict = new CancelActiveTimerWithVerdict();

    static final DoFinish DoFinish = new DoFinish();
    static final ActionKeepAlive ActionKeepAlive = new ActionKeepAlive();
    /**
     * The field name drops the Do prefix of its type, so transitions refer to it as
     * FinishWithSegment.
     */
    static final DoFinishWithSegment FinishWithSegment = new DoFinishWithSegment();
    static final AcknowledgeWithoutIncrement AcknowledgeWithoutIncrement = new AcknowledgeWithoutIncrement();
    static final AcknowledgeWithIncrement AcknowledgeWithIncrement = new AcknowledgeWithIncrement();
    static final NotifySessionEnded NotifySessionEnded = new NotifySessionEnded();
    static final NotifySessionEndedWithSegment NotifySessionEndedWithSegment = new NotifySessionEndedWithSegment();
    static final NotifySessionEndedWithVerdict NotifySessionEndedWithVerdict = new NotifySessionEndedWithVerdict();
    static final DisconnectRemote DisconnectRemote = new DisconnectRemote();
    static final DisconnectRemoteWithSegment DisconnectRemoteWithSegment = new DisconnectRemoteWithSegment();
    static final DisconnectRemoteWithVerdict DisconnectRemoteWithVerdict = new DisconnectRemoteWithVerdict();
    static final VerdictRequest VerdictRequest = new VerdictRequest();

    static final DoSynchroniseAcknowledge DoSynchroniseAcknowledge = new DoSynchroniseAcknowledge();
    static final DoSynchroniseAcknowledgeWithVerdict DoSynchroniseAcknowledgeWithVerdict = new DoSynchroniseAcknowledgeWithVerdict();

    static final EstablishConnection EstablishConnection = new EstablishConnection();
    static final EstablishTlsRedirectConnection EstablishTlsRedirectConnection = new EstablishTlsRedirectConnection();

    static final DoReset DoReset = new DoReset();
    static final DoResetWithSegment DoResetWithSegment = new DoResetWithSegment();
    static final DoResetWithVerdict DoResetWithVerdict = new DoResetWithVerdict();

    static final DrainSendQueue DrainSendQueue = new DrainSendQueue();

    /**
     * Log tag shared by every action except ActionKeepAlive, which declares its own.
     */
    private static final String TAG = Actions.class.getCanonicalName();

    /**
     * Each helper passes a fixed scheme prefix to HttpUtil.createUri; the scheme records how the
     * destination was classified.
     */
    private static URI createHttpUri(final String host, final int port) {
        return HttpUtil.createUri("http://", host, port);
    }

    private static URI createHttpsUri(final String host, final int port) {
        return HttpUtil.createUri("https://", host, port);
    }

    private static URI createTcpUri(final String host, final int port) {
        return HttpUtil.createUri("tcp://", host, port);
    }

    static URI getTcpDestinationUrl(final TcpSegment segment, final int clientInitialSequence) {
        // A first data segment is not a SYN, carries data, and starts one past the client's
        // initial sequence, compared as unsigned 32-bit values. Example: an initial sequence of
        // 1000 matches a data segment at sequence 1001 and nothing else.
        final boolean isFirstDataSegment = !segment.flags().syn() && segment.hasData()
                && IpUtil.compareUint(segment.sequence(), IpUtil.incrementSequence(clientInitialSequence, 1)) == 0;
        if (isFirstDataSegment) {
            try {
                if (HttpUtil.isHttpPacket(segment.destinationPort())) {
                    final String host = HttpUtil.parseHttpHeader(segment.raw().array(), segment.getDataOffset(), segment.getDataLength());
                    if (host != null && FcLog.v().enabled()) {
                        // The StringBuilder is static and shared by all connections, so building
                        // the message must hold its lock.
                        synchronized (stringBuilder) {
                            // reset the string buffer
                            stringBuilder.setLength(0);
                            // Masking with 0x7FFFFFFF clears the sign bit so the log shows a
                            // non-negative number; a sequence of -1 logs as 2147483647.
                            FcLog.v().log(TAG, stringBuilder.append("Found HTTP host [").append(host).
                                    append("] at seq ").append(segment.sequence() & 0x7FFFFFFF).toString());
                        }
                    }
                    // When no host header is found, the destination IP address stands in as the
                    // URI host.
                    return createHttpUri(host == null ? segment.destinationAddress().toString() : host, segment.destinationPort());
                } else if (HttpUtil.isHttpsPacket(segment.destinationPort())) {
                    // Same as the HTTP branch, but the host is taken from the TLS header and the
                    // scheme is https.
                    final String host = HttpUtil.parseTLSHeader(segment.raw().array(), segment.getDataOffset(), segment.getDataLength());
                    if (host != null && FcLog.v().enabled()) {
                        synchronized (stringBuilder) {
                            // reset the string buffer
                            stringBuilder.setLength(0);
                            FcLog.v().log(TAG, stringBuilder.append("Found HTTP/S host [").append(host).
                                    append("] at seq ").append(segment.sequence() & 0x7FFFFFFF).toString());
                        }
                    }
                    return createHttpsUri(host == null ? segment.destinationAddress().toString() : host, segment.destinationPort());
                }
            } catch (Exception e) {
                FcLog.e().log(TAG, e, "Exception raised in getDestinationUrl");
            }
        }

        // Reached for SYNs, later segments, ports that are neither HTTP nor HTTPS, and failed
        // parses.
        return createTcpUri(segment.destinationAddress().toString(), segment.destinationPort());
    }

    static final class DrainSendQueue implements Action2<TcpLocalConnection, TcpSegment> {
        private DrainSendQueue() {
        }

        @Override
        public void doIt(final TcpLocalConnection context, TcpSegment seg) {
            // The segment is ignored; only the connection is signalled.
            context.readyForData();
        }
    }

    static final class DoTlsCertificateInitiation implements Action1<TcpLocalConnection> {
        private DoTlsCertificateInitiation() {
        }

        @Override
        public void doIt(final TcpLocalConnection context) {
            // The request is a fixed marker line followed by the verdict's redirect URL, each
            // ending in a newline.
            final String requestUri = "BRANETRO\n" + context.getDeepVerdict().getRedirectUrl() + "\n";
            final ByteBufferPool.Buffer buffer = context.getBuffer();
            // The bytes are put at the buffer's current position but then read from 0, so the
            // pooled buffer must come at position 0.
            buffer.get().put(requestUri.getBytes());
            ((Buffer) buffer.get()).position(0);
            ((Buffer) buffer.get()).limit(requestUri.getBytes().length);
            // Position 0 and limit set to the byte length leave exactly the request readable. The
            // cast calls the Buffer methods, avoiding the ByteBuffer overrides added in Java 9
            // that older runtimes lack.
            if (FcLog.v().enabled()) {
                FcLog.v().log(TAG, "TLS redirect request for %s\n%s", context.getUri().toASCIIString(), requestUri);
            }
            // The request is queued before readyForData so it is already waiting when the
            // connection is signalled.
            context.metaEnqueue(buffer);
            context.readyForData();
        }
    }

    static final class DoHttpRedirectWithVerdict implements Action2<TcpLocalConnection, Verdict> {
        private DoHttpRedirectWithVerdict() {
        }

        @Override
        public void doIt(final TcpLocalConnection context, final Verdict verdict) {
            // The redirect response is built in a fresh 4096-byte array; buildHttpRedirectPayload
            // returns its length, and a non-positive length means it failed.
            final ByteBuffer packet = ByteBuffer.allocate(4096);
            final int packetLength = HttpUtil.buildHttpRedirectPayload(packet.array(), 0, verdict.getRedirectUrl().toString());
            if (packetLength > 0) {
                context.writeToTunnel(packet, packetLength);
                // The local sequence moves past the payload just written, so a 312-byte response
                // advances it by 312 and later segments are numbered after it.
                context.getTcb().incrementSequence(packetLength);
            } else {
                // The exception is thrown from inside the state machine action, so the transition
                // does not complete normally.
                throw new RuntimeException("Failed to compose redirect URL packet for " + verdict.getRedirectUrl().toString());
            }
        }
    }

    static final class DoResetWithVerdict implements Action2<TcpLocalConnection, Verdict> {
        private DoResetWithVerdict() {
        }

        @Override
        public void doIt(final TcpLocalConnection context, final Verdict ignore) {
            // Passing a null segment means a reset is only written when the TCB is already
            // configured.
            DoResetWithSegment.doIt(context, null);
        }
    }

    static final class DoResetWithSegment implements Action2<TcpLocalConnection, TcpSegment> {
        private DoResetWithSegment() {
        }

        @Override
        public void doIt(final TcpLocalConnection context, final TcpSegment segment) {
            if (FcLog.v().enabled()) {
                FcLog.v().log(TAG, "Resetting connection " + context.getTcb().toString());
            }
            // A configured TCB already knows both endpoints and sequences, so the reset goes out
            // with the connection's own state.
            if (context.getTcb().isConfigured()) {
                context.writeToTunnel(0, 0, 0, 1);
            } else if (segment != null) {
                if (FcLog.v().enabled()) {
                    FcLog.v().log(TAG, "Resetting a bogus connection for %s", segment.toString());
                }
                // Create a bogus TCB so that we can reset using the received segment data
                final TransmissionControlBlock tcb = new TransmissionControlBlock(500, null);
                // The client is the segment's source and the server its destination, matching the
                // direction EstablishConnection uses.
                tcb.clientAddress = new IP(segment.sourceAddress());
                tcb.clientPort = segment.sourcePort();
                tcb.serverAddress = new IP(segment.destinationAddress());
                tcb.serverPort = segment.destinationPort();
                tcb.setInitialClientSequence(segment.sequence());
                // The peer's acknowledgement number becomes the local sequence, so the reset
                // carries a sequence number the peer has just acknowledged.
                tcb.setInitialSequence(segment.ackSequence());
                // This overload takes the temporary TCB explicitly instead of the connection's
                // own.
                context.writeToTunnel(0, 0, 0, 1, null, 0, tcb);
            }
        }
    }

    static final class DoReset implements Action1<TcpLocalConnection> {
        private DoReset() {
        }

        @Override
        public void doIt(TcpLocalConnection context) {
            // Same as DoResetWithVerdict: with a null segment, an unconfigured TCB yields no
            // reset.
            DoResetWithSegment.doIt(context, null);
        }
    }

    static final class EstablishTlsRedirectConnection implements Action1<TcpLocalConnection> {
        private EstablishTlsRedirectConnection() {
        }

        @Override
        public void doIt(final TcpLocalConnection context) {
            // The description names the original host and the configured redirect server's host;
            // the original host is also passed on as the third argument.
            context.requestSSLRemoteConnection(context.getTcb().clientMaximumSegmentSize,
                    String.format(Locale.ENGLISH, "TLS redirect from %s via redirect server %s", context.getUri().getHost(), context.getConfig().getRedirectServerUrl().uri().getHost()),
                    context.getUri().getHost());
        }
    }

    /**
     * Runs on the client's opening segment and fills the connection's TCB from it before any reply
     * is written.
     */
    static final class EstablishConnection implements Action2<TcpLocalConnection, TcpSegment> {
        private EstablishConnection() {
        }

        @Override
        public void doIt(final TcpLocalConnection context, TcpSegment segment) {
            final TransmissionControlBlock tcb = context.getTcb();
            // The client is the segment's source and the server its destination.
            tcb.clientAddress = new IP(segment.sourceAddress());
            tcb.serverAddress = new IP(segment.destinationAddress());
            tcb.clientPort = segment.sourcePort();
            tcb.serverPort = segment.destinationPort();
            // The initial and last client sequence both start at the received sequence;
            // DoSynchroniseAcknowledge later increments the client sequence for the SYN.
            tcb.setInitialClientSequence(segment.sequence());
            tcb.setClientLastSequence(segment.sequence());
            // The local initial sequence is fixed at 0 rather than chosen per connection.
            final int serverInitialSequence = 0;
            tcb.setInitialSequence(serverInitialSequence);
            tcb.clientWindowSize = segment.windowSize();
            // client maximum segment size
            tcb.clientMaximumSegmentSize = segment.maximumSegmentSize();

            FcLog.d().log(TAG, "TCP Session configured %s:%d -> %s:%d ISS %d IRS %d MSS %d",
                    segment.sourceAddress().toString(), segment.sourcePort(), segment.destinationAddress().toString(), segment.destinationPort(),
                    tcb.getSequence() & 0x7FFFFFFF, tcb.getClientSequence() & 0x7FFFFFFF, tcb.clientMaximumSegmentSize);

            final int sequence = segment.flags().syn() ? segment.sequence() : tcb.getInitialClientSequence();
            context.setUri(getTcpDestinationUrl(segment, sequence));
            // The URI must be set first because requestRemoteConnection reads it back from the
            // connection.
            context.requestRemoteConnection(context.getUri(), tcb.clientMaximumSegmentSize, segment.toString());
        }
    }

    static final class DoSynchroniseAcknowledgeWithVerdict implements Action2<TcpLocalConnection, Verdict> {
        private DoSynchroniseAcknowledgeWithVerdict() {
        }

        @Override
        public void doIt(final TcpLocalConnection ctx, final Verdict verdict) {
            // The verdict is ignored; only the handshake reply is sent.
            DoSynchroniseAcknowledge.doIt(ctx);
        }
    }

    static final class DoSynchroniseAcknowledge implements Action1<TcpLocalConnection> {
        private DoSynchroniseAcknowledge() {
        }

        @Override
        public void doIt(final TcpLocalConnection ctx) {
            final TransmissionControlBlock tcb = ctx.getTcb();
            FcLog.d().log(TAG, "DoSynchroniseAcknowledge " + tcb.toString());
            // The client sequence is incremented before the write so the acknowledgement covers
            // the client's SYN.
            tcb.incrementClientSequence();
            ctx.writeToTunnel(1, 1, 0, 0);
            // The increment comes after the write, so the write sees the sequence before the SYN
            // consumes it; with the initial sequence 0, the next segment uses 1.
            tcb.incrementSequence(1); // SYN uses one sequence
        }
    }

    static final class DisconnectRemoteWithVerdict implements Action2<TcpLocalConnection, Verdict> {
        private DisconnectRemoteWithVerdict() {
        }

        @Override
        public void doIt(final TcpLocalConnection context, final Verdict ignore) {
            DisconnectRemote.doIt(context);
        }
    }

    static final class DisconnectRemoteWithSegment implements Action2<TcpLocalConnection, TcpSegment> {
        private DisconnectRemoteWithSegment() {
        }

        @Override
        public void doIt(final TcpLocalConnection context, final TcpSegment segment) {
            DisconnectRemote.doIt(context);
        }
    }

    static final class DisconnectRemote implements Action1<TcpLocalConnection> {
        private DisconnectRemote() {
        }

        @Override
        public void doIt(TcpLocalConnection context) {
            // The same request is reached through DisconnectRemoteWithVerdict and
            // DisconnectRemoteWithSegment, which ignore their second argument.
            context.disconnectRequest();
        }
    }

    static final class CancelActiveTimerWithVerdict implements Action2<TcpLocalConnection, Verdict> {
        private CancelActiveTimerWithVerdict() {
        }

        @Override
        public void doIt(final TcpLocalConnection connection, final Verdict ignore) {
            CancelActiveTimer.doIt(connection);
        }
    }

    static final class CancelActiveTimerWithSegment implements Action2<TcpLocalConnection, TcpSegment> {
        private CancelActiveTimerWithSegment() {
        }

        @Override
        public void doIt(final TcpLocalConnection connection, final TcpSegment ignore) {
            CancelActiveTimer.doIt(connection);
        }
    }

    static final class CancelActiveTimer implements Action1<TcpLocalConnection> {
        private CancelActiveTimer() {
        }

        @Override
        public void doIt(final TcpLocalConnection connection) {
            // Both CancelActiveTimer variants above delegate here, ignoring their second argument.
            connection.stopTimer();
        }
    }

    static final class StartTimerForHandshakeWithVerdict implements Action2<TcpLocalConnection, Verdict> {
        private StartTimerForHandshakeWithVerdict() {
        }

        @Override
        public void doIt(final TcpLocalConnection connection, final Verdict segment) {
            StartTimerForHandshake.doIt(connection);
        }
    }

    static final class StartTimerForHandshakeWithSegment implements Action2<TcpLocalConnection, TcpSegment> {
        private StartTimerForHandshakeWithSegment() {
        }

        @Override
        public void doIt(final TcpLocalConnection connection, final TcpSegment segment) {
            StartTimerForHandshake.doIt(connection);
        }
    }

    private static final class StartTimerForTlsRedirect implements Action1<TcpLocalConnection> {
        @Override
        public void doIt(final TcpLocalConnection context) {
            // Each timer action restarts the single connection timer with a different timeout
            // constant, replacing whatever timer was running.
            context.restartTimer(TcpLocalConnection.TCP_TIMEOUT_TLS);
        }
    }

    static final class StartTimerForHandshake implements Action1<TcpLocalConnection> {
        private StartTimerForHandshake() {
        }

        @Override
        public void doIt(final TcpLocalConnection context) {
            context.restartTimer(TcpLocalConnection.TCP_TIMEOUT_HANDSHAKE);
        }
    }

    static final class StartTimerForEstablishedConnection implements Action1<TcpLocalConnection> {
        private StartTimerForEstablishedConnection() {
        }

        @Override
        public void doIt(final TcpLocalConnection context) {
            context.restartTimer(TcpLocalConnection.TCP_TIMEOUT_IDLE_DEFAULT);
        }
    }

    static final class StartTimerForEstablishedConnectionVerdict implements Action2<TcpLocalConnection, Verdict> {
        private StartTimerForEstablishedConnectionVerdict() {
        }

        @Override
        public void doIt(final TcpLocalConnection context, final Verdict unused) {
            // The segment argument is null, which the target ignores.
            StartTimerForEstablishedConnectionWithSegment.doIt(context, null);
        }
    }

    static final class StartTimerForEstablishedConnectionWithRemoteData implements Action3<TcpLocalConnection, ByteBufferPool.Buffer, Integer> {
        private StartTimerForEstablishedConnectionWithRemoteData() {
        }

        @Override
        public void doIt(final TcpLocalConnection context, final ByteBufferPool.Buffer buf, final Integer readBytes) {
            StartTimerForEstablishedConnectionWithSegment.doIt(context, null);
        }
    }

    static final class StartTimerForEstablishedConnectionWithSegment implements Action2<TcpLocalConnection, TcpSegment> {
        private StartTimerForEstablishedConnectionWithSegment() {
        }

        @Override
        public void doIt(final TcpLocalConnection context, final TcpSegment segment) {
            context.restartTimer(TcpLocalConnection.TCP_TIMEOUT_IDLE_DEFAULT);
        }
    }

    private static final class StartTimerForDeepInspection implements Action2<TcpLocalConnection, TcpSegment> {
        @Override
        public void doIt(final TcpLocalConnection context, final TcpSegment segment) {
            // Deep inspection uses the same idle timeout as an established connection, not a
            // timeout of its own.
            context.restartTimer(TcpLocalConnection.TCP_TIMEOUT_IDLE_DEFAULT);
        }
    }

    static final class StartTimerForConnect implements Action2<TcpLocalConnection, TcpSegment> {
        private StartTimerForConnect() {
        }

        @Override
        public void doIt(final TcpLocalConnection context, final TcpSegment segment) {
            // Covers the wait for the remote side to connect after EstablishConnection has asked
            // for it.
            context.restartTimer(TcpLocalConnection.TCP_TIMEOUT_CONNECT_REMOTE);
        }
    }

    static final class NotifySessionEndedWithVerdict implements Action2<TcpLocalConnection, Verdict> {
        private NotifySessionEndedWithVerdict() {
        }

        @Override
        public void doIt(final TcpLocalConnection context, final Verdict ignore) {
            NotifySessionEnded.doIt(context);
        }
    }

    static final class NotifySessionEndedWithSegment implements Action2<TcpLocalConnection, TcpSegment> {
        private NotifySessionEndedWithSegment() {
        }

        @Override
        public void doIt(final TcpLocalConnection context, final TcpSegment segment) {
            NotifySessionEnded.doIt(context);
        }
    }

    static final class NotifySessionEnded implements Action1<TcpLocalConnection> {
        private NotifySessionEnded() {
        }

        @Override
        public void doIt(final TcpLocalConnection context) {
            // The WithVerdict and WithSegment variants above reach this call with their argument
            // ignored.
            context.notifySessionEnded();
        }
    }

    static final class AcknowledgeWithIncrement implements Action2<TcpLocalConnection, TcpSegment> {
        private AcknowledgeWithIncrement() {
        }

        @Override
        public void doIt(final TcpLocalConnection ctx, final TcpSegment segment) {
            (ctx.getTcb()).incrementClientSequence();
            // The client sequence is advanced first so the ACK covers the segment just received;
            // the ACK itself consumes no local sequence.
            ctx.writeToTunnel(0, 1, 0, 0); // Doesn't use sequence
        }
    }

    private static final class AcknowledgeWithoutIncrement implements Action2<TcpLocalConnection, TcpSegment> {
        @Override
        public void doIt(final TcpLocalConnection ctx, final TcpSegment segment) {
            // Used when the received segment must be acknowledged but the client sequence is
            // already correct or should not move.
            ctx.writeToTunnel(0, 1, 0, 0);
        }
    }

    static final class AcknowledgeAndClearBufferedSegmentsWithVerdict implements Action2<TcpLocalConnection, Verdict> {
        private AcknowledgeAndClearBufferedSegmentsWithVerdict() {
        }

        @Override
        public void doIt(final TcpLocalConnection context, final Verdict ignore) {
            // Queued segments are dropped before the ACK is sent.
            context.clearQueue();
            context.writeToTunnel(0, 1, 0, 0);
        }
    }

    static final class DoFinishWithSegment implements Action2<TcpLocalConnection, TcpSegment> {
        private DoFinishWithSegment() {
        }

        @Override
        public void doIt(final TcpLocalConnection context, final TcpSegment segment) {
            DoFinish.doIt(context);
        }
    }

    static final class DoFinish implements Action1<TcpLocalConnection> {
        private DoFinish() {
        }

        @Override
        public void doIt(final TcpLocalConnection context) {
            // Unlike an ACK, the FIN consumes a sequence number, so the local sequence is
            // incremented after the write.
            context.writeToTunnel(0, 1, 1, 0); // Does use sequence
            (context.getTcb()).incrementSequence(1); // FIN uses one sequence
        }
    }

    /**
     * Unlike the other actions, this one takes the segment and TCB directly rather than the
     * connection; it only logs and sends nothing.
     */
    private static final class ActionKeepAlive implements Action2<TcpSegment, TransmissionControlBlock> {
        private final String TAG = ActionKeepAlive.class.getCanonicalName();

        @Override
        public void doIt(TcpSegment segment, TransmissionControlBlock controlBlock) {
            FcLog.d().log(TAG, "Doing keep-alive " + controlBlock.toString());
        }
    }

    private static final class VerdictRequest implements Action2<TcpLocalConnection, TcpSegment> {
        @Override
        public void doIt(TcpLocalConnection context, TcpSegment segment) {
            // The filter is asked about the URI set by EstablishConnection; its answer goes to the
            // connection's verdict observer.
            context.getFilter().query(context.getUri(), context.getVerdictObserver());
        }
    }

    static final class NonHttpVerdictRequest implements Action2<TcpLocalConnection, TcpSegment> {
        private NonHttpVerdictRequest() {
        }

        @Override
        public void doIt(TcpLocalConnection context, TcpSegment segment) {
            // Segments to HTTP or HTTPS ports are skipped here, so a query is made only for other
            // ports.
            if (!(HttpUtil.isHttpPacket(segment.destinationPort()) || HttpUtil.isHttpsPacket(segment.destinationPort()))) {
                context.getFilter().query(context.getUri(), context.getVerdictObserver());
            }
        }
    }

    /**
     * Shared by every connection and every thread running these actions, so each use must hold its
     * lock and reset its length. It is set up after the action fields, which is fine because only
     * method bodies use it.
     */
    private static final StringBuilder stringBuilder = new StringBuilder();
}
