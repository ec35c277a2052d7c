/*
 * Transition functions for a per-connection TCP state machine built on stateless4j delegates. Each
 * takes the TcpLocalConnection and a trigger argument (a client segment, a filter verdict, or a
 * buffer of remote data) and returns the next State, usually after updating the connection's Tcb
 * or flags and calling readyForData to resume reading. The connecting handlers share the
 * remote-connected flag and the shallow verdict, so whichever of the two events arrives second
 * picks SynReceived or Filtered. Deep inspection also spans two handlers: the segment handler
 * starts one filter query and marks it pending, and the verdict handler clears the flag and
 * chooses Established, a redirect state or Filtered.
 */
package com.branetro.fc.core.session.tcp;

import com.branetro.fc.FcLog;
import com.branetro.fc.filter.Verdict;
import com.branetro.fc.helper.HttpUtil;
import com.branetro.fc.helper.IpUtil;
import com.branetro.fc.util.ByteBufferPool;
import com.github.oxo42.stateless4j.delegates.Func2;
import com.github.oxo42.stateless4j.delegates.Func3;
import com.github.oxo42.stateless4j.delegates.Func4;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Locale;

/**
 * State machine functional classes.
 */
class Functions {
    /**
     * Shared singletons: no handler keeps mutable state, so one instance can serve every
     * connection.
     */
    static final WhenFinWait1AndAcknowledge WhenFinWait1AndAcknowledge = new WhenFinWait1AndAcknowledge();
    static final WhenHttpRedirectAndAcknowledgedOrFinished WhenHttpRedirectAndAcknowledgedOrFinished = new WhenHttpRedirectAndAcknowledgedOrFinished();
    static final WhenTlsRedirectAndAcknowledgedOrFinished WhenTlsRedirectAndAcknowledgedOrFinished = new WhenTlsRedirectAndAcknowledgedOrFinished();
    static final WhenEstablishedOnAcknowledge WhenEstablishedOnAcknowledge = new WhenEstablishedOnAcknowledge();
    static final WhenConnectingAndRemoteEstablished WhenConnectingAndRemoteEstablished = new WhenConnectingAndRemoteEstablished();
    static final WhenEstablishedOnData WhenEstablishedOnData = new WhenEstablishedOnData();
    static final WhenEstablishedOnRemoteData WhenEstablishedOnRemoteData = new WhenEstablishedOnRemoteData();
    static final WhenTlsRedirectPreambleAndRemoteData WhenTlsRedirectPreambleAndRemoteData = new WhenTlsRedirectPreambleAndRemoteData();
    static final WhenHttpRedirectOnRemoteData WhenHttpRedirectOnRemoteData = new WhenHttpRedirectOnRemoteData();
    static final WhenConnectingAndVerdictDetermined WhenConnectingAndVerdictDetermined = new WhenConnectingAndVerdictDetermined();
    static final WhenDeepInspectingAndSegmentReceived WhenDeepInspectingAndSegmentReceived = new WhenDeepInspectingAndSegmentReceived();
    static final WhenDeepInspectingAndVerdictReceived WhenDeepInspectingAndVerdictReceived = new WhenDeepInspectingAndVerdictReceived();


    /**
     * Handles the filter's answer to the query started by the segment handler, in order: an
     * allowed verdict resumes streaming; a blocked plain-http URI on an HTTP port becomes
     * HttpRedirect; a blocked https URI becomes TlsRedirect only when the config enables it;
     * anything else drops queued data and ends in Filtered. For example, a blocked https URI with
     * TLS redirect disabled falls through to Filtered.
     */
    static final class WhenDeepInspectingAndVerdictReceived implements Func3<TcpLocalConnection, Verdict, TcpLocalConnection.State> {
        private WhenDeepInspectingAndVerdictReceived() {}

        @Override
        public TcpLocalConnection.State call(final TcpLocalConnection connection, final Verdict verdict) {
            // A missing verdict is raised as an error rather than treated as allowed or blocked.
            if (verdict == null) {
                throw new RuntimeException("Deep verdict is null " + connection.toString());
            }

            connection.setDeepVerdict(verdict);
            // Clears the flag that the segment handler checks before it starts another query.
            connection.setDeepVerdictPending(false);

            if (verdict.isAllowed()) {
                connection.readyForData();
                return TcpLocalConnection.State.Established;
            }

            // Redirect blocked HTTP traffic
            if (connection.getUri().getScheme().toLowerCase().equals("http") && HttpUtil.isHttpPacket(connection.getUri().getPort())) {
                return TcpLocalConnection.State.HttpRedirect;
            }

            // Do TLS redirect depending on settings
            if (connection.getConfig().isTlsRedirectEnabled()
                    && connection.getUri().getScheme().toLowerCase().equals("https")
                    && HttpUtil.isHttpsPacket(connection.getUri().getPort())) {
                return TcpLocalConnection.State.TlsRedirect;
            }

            // Otherwise, drop queued data and filter the connection
            connection.clearQueue();
            return TcpLocalConnection.State.Filtered;
        }
    }


    /**
     * Decides whether a client segment starts a deep URL inspection. Traffic to ports other than
     * HTTP or HTTPS passes straight to Established. Otherwise it waits for the first data segment,
     * extracts a URI and queries the filter at most once, staying in DeepInspection until the
     * verdict handler moves the connection on.
     */
    static final class WhenDeepInspectingAndSegmentReceived implements Func3<TcpLocalConnection, TcpSegment, TcpLocalConnection.State> {
        private WhenDeepInspectingAndSegmentReceived() {}

        @Override
        public TcpLocalConnection.State call(final TcpLocalConnection connection, final TcpSegment input) {

            // Only deep inspect HTTP traffic
            if (!HttpUtil.isHttpOrHttpsPacket(input.destinationPort())) {
                connection.readyForData();
                return TcpLocalConnection.State.Established;
            }

            // Don't poll if we already have a deep inspection running
            if (!connection.isDeepVerdictPending()) {

                // Don't poll for a verdict unless at least the first data packet after SYN has arrived
                int initialClientSequence = IpUtil.incrementSequence(connection.getTcb().getInitialClientSequence(), 1);
                // The first data byte follows the SYN, so its sequence is the initial client
                // sequence plus one. For example, with an initial sequence of 1000 only a segment
                // at 1001 counts; a retransmitted SYN at 1000 compares nonzero and keeps waiting.
                boolean hasData = IpUtil.compareUint(input.sequence(), initialClientSequence) == 0;

                if (!hasData) {
                    return TcpLocalConnection.State.DeepInspection;
                }

                // Otherwise, extract the HTTP URI from SYN packet if present, or resource request
                URI uri = Actions.getTcpDestinationUrl(input, input.flags().syn() ? input.sequence() : connection.getTcb().getInitialClientSequence());

                // If no URI could be extracted, pass the traffic through
                if (uri == null) {
                    connection.readyForData();
                    return TcpLocalConnection.State.Established;
                }

                // Otherwise, query filter for a verdict
                connection.setUri(uri);
                connection.setDeepVerdictPending(true);
                connection.getFilter().query(uri, connection.getVerdictObserver());
            }

            return TcpLocalConnection.State.DeepInspection;
        }
    }

    /**
     * Stores the shallow verdict for a connecting session. Until the remote side is connected it
     * waits in ConnectingAndVerdict; once connected, allowed gives SynReceived and blocked gives
     * Filtered. WhenConnectingAndRemoteEstablished applies the same rule when the remote connects
     * after the verdict.
     */
    static final class WhenConnectingAndVerdictDetermined implements Func3<TcpLocalConnection, Verdict, TcpLocalConnection.State> {
        private final static String TAG = WhenConnectingAndVerdictDetermined.class.getCanonicalName();

        private WhenConnectingAndVerdictDetermined() {}

        @Override
        public TcpLocalConnection.State call(final TcpLocalConnection context, final Verdict verdict) {
            context.setShallowVerdict(verdict);

            FcLog.d().log(TAG, String.format(Locale.ENGLISH, "Got verdict allowed = %s for %s", Boolean.toString(verdict.isAllowed()), context.toString()));

            // Otherwise, remote server connection must also be established
            if (!context.isRemoteConnected()) {
                return TcpLocalConnection.State.ConnectingAndVerdict;
            }

            return verdict.isAllowed() ? TcpLocalConnection.State.SynReceived : TcpLocalConnection.State.Filtered;
        }
    }

    /**
     * Runs when the remote connection succeeds. HTTP and HTTPS ports go to SynReceived without
     * consulting the shallow verdict. Other ports use the verdict if one exists: a null or allowed
     * verdict gives SynReceived, a blocked one gives Filtered. With no verdict yet, the connection
     * waits in ConnectingAndVerdict for the verdict handler.
     */
    static final class WhenConnectingAndRemoteEstablished implements Func2<TcpLocalConnection, TcpLocalConnection.State> {
        private WhenConnectingAndRemoteEstablished() {}

        @Override
        public TcpLocalConnection.State call(final TcpLocalConnection context) {
            // Set first so a verdict arriving later sees the remote side as connected and can
            // decide.
            context.setRemoteConnected(true);

            if (HttpUtil.isHttpsPacket(context.getUri().getPort()) || HttpUtil.isHttpPacket(context.getUri().getPort()))
                return TcpLocalConnection.State.SynReceived;

            if (context.hasVerdict()) {
                if (context.getShallowVerdict() == null || context.getShallowVerdict().isAllowed())
                    return TcpLocalConnection.State.SynReceived;
                else
                    return TcpLocalConnection.State.Filtered;
            }

            return TcpLocalConnection.State.ConnectingAndVerdict;
        }
    }

    /**
     * Handles an ACK while streaming. A FIN+ACK is acknowledged immediately. The result depends on
     * the Tcb's finished flag, so CloseWait follows only when the Tcb reports finished.
     */
    static final class WhenEstablishedOnAcknowledge implements Func3<TcpLocalConnection, TcpSegment, TcpLocalConnection.State> {
        private WhenEstablishedOnAcknowledge() {}

        @Override
        public TcpLocalConnection.State call(final TcpLocalConnection connection, final TcpSegment input) {
            if (input.flags().finAck()) {
                connection.finished();

                // Increment client sequence
                connection.getTcb().incrementClientSequence();

                // Send ACK to client
                connection.writeToTunnel(0, 1, 0, 0);
            }

            connection.readyForData();
            return connection.getTcb().isFinished() ? TcpLocalConnection.State.CloseWait : TcpLocalConnection.State.Established;
        }
    }

    /**
     * Same FIN handling as the established handler, but the connection stays in HttpRedirect until
     * the Tcb reports finished.
     */
    static final class WhenHttpRedirectAndAcknowledgedOrFinished implements Func3<TcpLocalConnection, TcpSegment, TcpLocalConnection.State> {
        private WhenHttpRedirectAndAcknowledgedOrFinished() {}

        @Override
        public TcpLocalConnection.State call(final TcpLocalConnection connection, final TcpSegment input) {
            if (input.flags().finAck()) {

                // Mark connection complete
                connection.finished();

                // Increment client sequence
                connection.getTcb().incrementClientSequence();

                // Send ACK to client
                connection.writeToTunnel(0, 1, 0, 0);
            }

            connection.readyForData();
            return connection.getTcb().isFinished() ? TcpLocalConnection.State.CloseWait : TcpLocalConnection.State.HttpRedirect;
        }
    }

    /**
     * Same FIN handling as the established handler, keeping the connection in TlsRedirect until
     * the Tcb reports finished.
     */
    private static final class WhenTlsRedirectAndAcknowledgedOrFinished implements Func3<TcpLocalConnection, TcpSegment, TcpLocalConnection.State> {
        @Override
        public TcpLocalConnection.State call(final TcpLocalConnection connection, final TcpSegment input) {
            if (input.flags().finAck()) {

                // Mark connection complete
                connection.finished();

                // Increment client sequence
                connection.getTcb().incrementClientSequence();

                // Send ACK to client
                connection.writeToTunnel(0, 1, 0, 0);
            }

            connection.readyForData();
            return connection.getTcb().isFinished() ? TcpLocalConnection.State.CloseWait : TcpLocalConnection.State.TlsRedirect;
        }
    }

    /**
     * Handles a client data segment while streaming; only a FIN on that segment changes the state.
     */
    static final class WhenEstablishedOnData implements Func3<TcpLocalConnection, TcpSegment, TcpLocalConnection.State> {
        private WhenEstablishedOnData() {}

        @Override
        public TcpLocalConnection.State call(final TcpLocalConnection connection, final TcpSegment input) {
            // Queueing the data has advanced the client sequence past it; the FIN advances it by
            // one more before the ACK, as in the acknowledge handlers.
            if (input.flags().finAck()) {

                // Increment client sequence
                connection.getTcb().incrementClientSequence();

                // Send ACK to client
                connection.writeToTunnel(0, 1, 0, 0);

                // Mark connection complete
                connection.finished();
            }

            connection.readyForData();
            return connection.getTcb().isFinished() ? TcpLocalConnection.State.CloseWait : TcpLocalConnection.State.Established;
        }
    }

    /**
     * Moves from FinWait1 to FinWait2 only when the client's last acknowledgement equals the
     * current sequence, meaning everything sent, including the FIN, is acknowledged. For example,
     * with the sequence at 5001 and the last ACK at 5000, it stays in FinWait1.
     */
    static final class WhenFinWait1AndAcknowledge implements Func3<TcpLocalConnection, TcpSegment, TcpLocalConnection.State> {
        private final String TAG = WhenFinWait1AndAcknowledge.class.getCanonicalName();

        private WhenFinWait1AndAcknowledge() {}

        @Override
        public TcpLocalConnection.State call(final TcpLocalConnection context, final TcpSegment response) {

            int diff = IpUtil.compareUint(context.getTcb().getClientLastAcknowledged(), context.getTcb().getSequence());

            return diff == 0 ? TcpLocalConnection.State.FinWait2 : TcpLocalConnection.State.FinWait1;
        }
    }

    /**
     * Forwards remote bytes to the client while streaming, advancing the sequence by the byte
     * count and staying in Established.
     */
    static final class WhenEstablishedOnRemoteData extends OnRemoteData implements Func4<TcpLocalConnection, ByteBufferPool.Buffer, Integer, TcpLocalConnection.State> {
        private WhenEstablishedOnRemoteData() {
            super();
        }

        @Override
        public TcpLocalConnection.State call(final TcpLocalConnection context, final ByteBufferPool.Buffer copy, final Integer value) {
            return handleRemoteData(context, copy, value, TcpLocalConnection.State.Established, Strategy.IncrementSequence);
        }
    }

    /**
     * Forwards remote bytes during an HTTP redirect, advancing the sequence and keeping the state
     * HttpRedirect.
     */
    static final class WhenHttpRedirectOnRemoteData extends OnRemoteData implements Func4<TcpLocalConnection, ByteBufferPool.Buffer, Integer, TcpLocalConnection.State> {
        protected final static String TAG = WhenEstablishedOnRemoteData.class.getSimpleName();

        private WhenHttpRedirectOnRemoteData() {
            super();
        }

        @Override
        public TcpLocalConnection.State call(final TcpLocalConnection context, final ByteBufferPool.Buffer copy, final Integer value) {
            return handleRemoteData(context, copy, value, TcpLocalConnection.State.HttpRedirect, Strategy.IncrementSequence);
        }
    }

    /**
     * Reads the redirect server's reply to the TLS redirect preamble. The first text line must be
     * exactly OK to move to Established. Any other reply, or a read error, logs the problem,
     * reports an unrecoverable error and leaves the state at TlsRedirectPreamble.
     */
    static final class WhenTlsRedirectPreambleAndRemoteData extends OnRemoteData implements Func4<TcpLocalConnection, ByteBufferPool.Buffer, Integer, TcpLocalConnection.State> {
        protected final static String TAG = WhenTlsRedirectPreambleAndRemoteData.class.getSimpleName();

        private WhenTlsRedirectPreambleAndRemoteData() {
            super();
        }

        @Override
        public TcpLocalConnection.State call(final TcpLocalConnection context, final ByteBufferPool.Buffer buffer, final Integer value) {
            // Check redirect server agreed to redirect
            BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(buffer.get().array())));
            try {

                if (reader.readLine().equals("OK")) {
                    FcLog.v().log(TAG, "TLS Redirect server responds with OK; moving to streaming state");

                    context.readyForData();
                    return TcpLocalConnection.State.Established;
                }
            } catch (IOException e) {
                FcLog.e().log(TAG, e, "Error while handling remote data during TLS redirect");
            } finally {
                // Runs on both the success return and the error path, so the pooled buffer is
                // returned exactly once here.
                buffer.recycle();
            }

            FcLog.v().log(TAG, "Unexpected response from TLS redirect server");
            context.unrecoverableError();
            return TcpLocalConnection.State.TlsRedirectPreamble;
        }
    }

    /**
     * Shared forwarding step for the remote-data handlers. It writes readBytes of the pooled
     * buffer to the tunnel using the Tcb and current window size, optionally advances the
     * sequence, and resumes reading. A write failure is only logged, the buffer is always
     * recycled, and forwardState is returned either way.
     */
    private static class OnRemoteData {
        protected final static String TAG = OnRemoteData.class.getSimpleName();

        /**
         * Chooses whether the Tcb sequence advances by the forwarded byte count; both subclasses
         * here pass IncrementSequence.
         */
        protected enum Strategy {
            IncrementSequence,
            DontIncrementSequence
        }
        TcpLocalConnection.State handleRemoteData(final TcpLocalConnection context, final ByteBufferPool.Buffer copy, final Integer readBytes, final TcpLocalConnection.State forwardState, final Strategy seqStrategy){
            try {
                TcpLocalConnection.writeData(context.getTunnelWriter(), copy.get(), readBytes, context.getTcb(), context.windowSize());

                // Increment sequence number
                if (seqStrategy == Strategy.IncrementSequence) {
                    // Advanced only after writeData, so writeData receives the Tcb before these
                    // bytes are counted. For example, 1460 bytes sent at sequence 1000 leave it at
                    // 2460.
                    context.getTcb().incrementSequence(readBytes);
                }

                // Reached only when the write succeeded; after an exception the state is returned
                // without readyForData.
                context.readyForData();
            } catch (Exception ex) {
                FcLog.e().log(TAG, ex, "Exception while writing packet to TUN");
            } finally {
                // Always recycle buffer!
                copy.recycle();
            }

            return forwardState;
        }
    }
}
