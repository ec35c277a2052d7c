/*
 * Keeps the tunnel-side half of a proxied TCP session. Segments read from the TUN device are
 * sorted by flags and sequence numbers and become triggers on a stateless4j state machine built by
 * StateMachineConfigurator, and every trigger is fired as a task on the executor. Client data is
 * held in outgoingQueue and written to the remote SocketChannel from writeToChannel, with buffers
 * in metaQueue always going first. Packets back to the client are built into pooled buffers with
 * IPv4 and TCP headers and written to the tunnel. Observers are asked to connect, disconnect or
 * change readable and writable interest, and a single millisecond deadline drives timeouts.
 */
package com.branetro.fc.core.session.tcp;

import android.os.Environment;

import com.branetro.fc.FcLog;
import com.branetro.fc.FilterClientService;
import com.branetro.fc.core.TunnelWriter;
import com.branetro.fc.core.session.tcp.StateMachineConfigurator.Triggers;
import com.branetro.fc.core.session.tcp.TcpSegmentPool.Holder;
import com.branetro.fc.filter.Filter;
import com.branetro.fc.filter.Verdict;
import com.branetro.fc.helper.IpUtil;
import com.branetro.fc.helper.PcapWriter;
import com.branetro.fc.util.ByteBufferPool;
import com.branetro.fc.util.ByteBufferPool.Buffer;
import com.branetro.fc.util.Observers;
import com.github.oxo42.stateless4j.StateMachine;
import com.github.oxo42.stateless4j.triggers.TriggerWithParameters1;
import com.github.oxo42.stateless4j.triggers.TriggerWithParameters2;
import com.github.oxo42.stateless4j.triggers.TriggerWithParameters3;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.javatuples.Pair;

/**
 * Remote bytes come in through readFromChannel, and client bytes go out through writeToChannel.
 */
class TcpLocalConnection
        implements RemoteDataSink, RemoteDataSource {
    private static final String TAG = TcpLocalConnection.class.getCanonicalName();

    /**
     * Timer lengths as (amount, unit) pairs. restartTimer turns them into an absolute deadline, so
     * (15, SECONDS) becomes now + 15000 ms.
     */
    static final Pair<Integer, TimeUnit> TCP_TIMEOUT_CONNECT_REMOTE = new Pair<>(15, TimeUnit.SECONDS);
    static final Pair<Integer, TimeUnit> TCP_TIMEOUT_HANDSHAKE = new Pair<>(15, TimeUnit.SECONDS);
    static final Pair<Integer, TimeUnit> TCP_TIMEOUT_TLS = new Pair<>(60, TimeUnit.SECONDS);
    static final Pair<Integer, TimeUnit> TCP_TIMEOUT_IDLE_DEFAULT = new Pair<>(60, TimeUnit.SECONDS);
    static final Pair<Integer, TimeUnit> TCP_TIMEOUT_TIME_WAIT = new Pair<>(8, TimeUnit.SECONDS);
    static final Pair<Integer, TimeUnit> TCP_TIMEOUT_HALF_CLOSE = new Pair<>(10, TimeUnit.SECONDS);
    /**
     * A static pool shared by every connection, for outgoing packets and for getBuffer.
     * onTrimMemory clears it.
     */
    private static final ByteBufferPool bufferPool = new ByteBufferPool(TcpLocalConnection.class.getSimpleName(), 64, 8192);
    /**
     * Shared by all instances, so setUri uses it only while holding its lock.
     */
    private static final StringBuilder stringBuilder = new StringBuilder();

    /**
     * Starts in Listen. The transitions and their actions are defined by StateMachineConfigurator.
     */
    private final StateMachine<State, Trigger> localConnectionModel;
    private final Observers<Observer> observers = new Observers<>();
    /**
     * Client data segments waiting to be written to the remote channel, in strictly increasing
     * sequence order (queueSegment enforces this). Guarded by its own lock. Their total data
     * length is subtracted from the advertised window.
     */
    private final ArrayList<Holder> outgoingQueue = new ArrayList<>();
    /**
     * Buffers written to the channel before any queued client data. Guarded by its own lock, which
     * processMetaQueue expects its caller to hold.
     */
    private final ArrayList<Buffer> metaQueue = new ArrayList<>();
    private final VerdictObserver verdictObserver = new VerdictObserver();
    private final FilterClientService.Config config;
    private final Executor executor;
    private final TunnelWriter tunnelWriter;
    private final Filter filter;
    private boolean deepVerdictPending = false;
    /**
     * Absolute deadline in epoch milliseconds, where 0 means the timer is stopped. Volatile, so
     * writes from restartTimer and stopTimer are visible to onTimerInterval on whatever thread
     * polls it.
     */
    private volatile long timeout = 0;
    private TransmissionControlBlock tcb;
    private boolean remoteConnected = false;
    private URI uri;
    /**
     * Stays null until a state action sets it, and hasVerdict tests only this field.
     */
    private Verdict shallowVerdict = null;
    private Verdict deepVerdict = null;
    private boolean verdictRequested = false;

    TcpLocalConnection(final FilterClientService.Config config,
                       final Executor executor,
                       final TunnelWriter tunnelWriter,
                       final Filter filter) {
        this.config = config;
        this.tcb = new TransmissionControlBlock(8192, config);
        this.executor = executor;
        this.tunnelWriter = tunnelWriter;
        this.filter = filter;
        // Each connection gets its own machine, and every machine starts at Listen.
        this.localConnectionModel = new StateMachine<>(State.Listen, StateMachineConfigurator.get());
    }

    /**
     * A static helper that sends an ACK-flagged data packet with a window chosen by the caller, so
     * no connection instance is needed.
     */
    static void writeData(final TunnelWriter tunnelWriter,
                          final ByteBuffer payload,
                          final int dataLen,
                          final TransmissionControlBlock tcb,
                          final int windowSize) {
        writePacket(
                bufferPool,
                tunnelWriter,
                0,
                1,
                0,
                0,
                payload,
                dataLen,
                tcb,
                windowSize);
    }

    /**
     * The flags-only form, which forwards a null payload and zero length.
     */
    private static void writePacket(final ByteBufferPool bufferPool,
                                    final TunnelWriter tunnelWriter,
                                    final int syn,
                                    final int ack,
                                    final int fin,
                                    final int rst,
                                    final TransmissionControlBlock tcb,
                                    final int windowSize) {
        writePacket(
                bufferPool,
                tunnelWriter,
                syn,
                ack,
                fin,
                rst,
                null,
                0,
                tcb,
                windowSize);
    }

    /**
     * Lays out one packet: a 20-byte IPv4 header at offset 0, the TCP header at 20, 8 option bytes
     * only on SYN, then the payload at 40 + metaAdjustment. The total length is metaAdjustment +
     * 40 + dataLen, so a bare SYN is 48 bytes and an ACK with 100 data bytes is 140. The sequence
     * field is tcb.getSequence() and the acknowledgement field is tcb.getClientSequence().
     */
    private static void writePacket(final ByteBufferPool bufferPool,
                                    final TunnelWriter tunnelWriter,
                                    final int syn,
                                    final int ack,
                                    final int fin,
                                    final int rst,
                                    final ByteBuffer dataRecv,
                                    final int dataLen,
                                    final TransmissionControlBlock tcb,
                                    final int windowSize) {
        // SYN packets carry 8 extra bytes of TCP options
        int metaAdjustment = (syn == 1 ? 8 : 0);
        // The buffer is handed to writeToTUN, and this method doesn't recycle it.
        final Buffer buffer = bufferPool.take();
        // Copies from index 0 of dataRecv's backing array, whatever its position. Callers must
        // therefore pass an array-backed buffer with the payload at the start.
        if (dataLen > 0)
            System.arraycopy(dataRecv.array(), 0, buffer.get().array(), metaAdjustment + 40, dataLen);
        // Protocol 6 is TCP. The length argument is the TCP segment size: header, options and
        // data.
        IpUtil.buildIPv4Header(buffer.get().array(), 0, (byte) 6, metaAdjustment + 20 + dataLen, tcb.clientAddress, tcb.serverAddress);
        // The checksum is derived from the IPv4 header just written, so the order of these two
        // calls matters. The data offset is in 32-bit words: 20 >> 2 = 5 normally, and 28 >> 2 = 7
        // on SYN.
        IpUtil.buildTCPHeader(
                IpUtil.calculatePseudoHeaderChecksum(buffer.get().array(), 0, metaAdjustment + 20 + dataLen),
                buffer.get().array(), 20, (20 + metaAdjustment) >> 2,
                syn,
                ack,
                fin,
                rst,
                dataLen,
                tcb.clientPort,
                tcb.serverPort,
                tcb.getSequence(),
                tcb.getClientSequence(),
                windowSize,
                0,
                tcb.clientMaximumSegmentSize);
        // When capture is on, it records exactly the bytes sent to the tunnel.
        PcapWriter pcapWriter = tcb.pcapWriter;
        if (pcapWriter != null)
            pcapWriter.write(buffer.get().array(), metaAdjustment + 40 + dataLen, System.currentTimeMillis());
        // Passing the length keeps the unused tail of the pooled buffer out of the tunnel.
        tunnelWriter.writeToTUN(buffer, metaAdjustment + 40 + dataLen);
    }

    /**
     * Takes a buffer from the static pool that all connections share.
     */
    public Buffer getBuffer() {
        return bufferPool.take();
    }

    public void addObserver(final Observer observer) {
        this.observers.addObserver(observer);
    }

    /**
     * Logs an error if client data is still unsent, then fires remoteReset. The transition runs
     * later on the executor.
     */
    void remoteConnectionReset() {
        FcLog.d().log(TAG, "Remote reset: %s:%d -> %s:%d", tcb.clientAddress, tcb.clientPort, tcb.serverAddress, tcb.serverPort);
        if (!outgoingQueue.isEmpty())
            FcLog.e().log(TAG, "Remote socket reset event while outgoing queue has %d segments (%d bytes)!", outgoingQueue.size(), queuedBytes());
        fire(Triggers.remoteReset, this);
    }

    /**
     * The same pattern as a reset, but fires remoteDisconnected.
     */
    void remoteConnectionClosed() {
        FcLog.d().log(TAG, "Remote disconnected: %s:%d -> %s:%d %s", tcb.clientAddress, tcb.clientPort, tcb.serverAddress, tcb.serverPort, localConnectionModel.getState());
        if (!outgoingQueue.isEmpty())
            FcLog.e().log(TAG, "Remote socket closed event while outgoing queue has %d segments (%d bytes)!", outgoingQueue.size(), queuedBytes());
        fire(Triggers.remoteDisconnected, this);
    }

    /**
     * Only logs. The state machine is not triggered.
     */
    void remoteConnectionDeferred() {
        FcLog.v().log(TAG, "Connection deferred " + getTcb().toString());
    }

    void remoteConnectionEstablished() {
        FcLog.d().log(TAG, "Remote connected: %s:%d -> %s:%d", tcb.clientAddress, tcb.clientPort, tcb.serverAddress, tcb.serverPort);
        fire(Triggers.remoteConnected, this);
    }

    /**
     * compareUint compares the ints as unsigned 32-bit values, so sequence numbers above 2^31 are
     * handled.
     */
    private boolean sequencesAreEqual(int left, int right) {
        return IpUtil.compareUint(left, right) == 0;
    }

    /**
     * For example, (8, SECONDS) at now = 1000 gives a deadline of 9000 ms.
     */
    void restartTimer(final Pair<Integer, TimeUnit> length) {
        timeout = System.currentTimeMillis() + length.getValue1().toMillis(length.getValue0());
    }

    /**
     * Returns before the transition runs. A failure inside the machine is never seen by the
     * caller. It is logged and escalated to unrecoverableError within the same task, and if that
     * fails too it is only logged.
     */
    private <TArg0> void fire(final TriggerWithParameters1<TArg0, State, Trigger> trigger, final TArg0 arg0) {
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    localConnectionModel.fire(trigger, arg0);
                } catch (Exception e) {
                    FcLog.e().log(TAG, e, "Exception while delivering trigger %s to %s for session %s", trigger.getTrigger().name(), localConnectionModel.toString(), tcb.toString());
                    try {
                        localConnectionModel.fire(Triggers.unrecoverableError, TcpLocalConnection.this, null);
                    } catch (Exception e2) {
                        FcLog.e().log(TAG, e, "Exception while delivering trigger unrecoverableError to %s for session %s", trigger.getTrigger().name(), localConnectionModel.toString(), tcb.toString());
                    }
                }
            }
        });
    }

    /**
     * The two-argument form of the same queue, log and escalate pattern.
     */
    private <TArg0, TArg1> void fire(final TriggerWithParameters2<TArg0, TArg1, State, Trigger> trigger, final TArg0 arg0, final TArg1 arg1) {
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    localConnectionModel.fire(trigger, arg0, arg1);
                } catch (Exception e) {
                    FcLog.e().log(TAG, e, "Exception while delivering trigger %s to %s for session %s", trigger.getTrigger().name(), localConnectionModel.toString(), tcb.toString());
                    try {
                        localConnectionModel.fire(Triggers.unrecoverableError, TcpLocalConnection.this, null);
                    } catch (Exception e1) {
                        FcLog.e().log(TAG, e, "Exception while delivering trigger unrecoverableError to %s for session %s", trigger.getTrigger().name(), localConnectionModel.toString(), tcb.toString());
                    }
                }
            }
        });
    }

    /**
     * Used for remote data. On failure it recycles arg1 before escalating, so a delivery that
     * didn't happen doesn't keep the pooled buffer.
     */
    private void fire(final TriggerWithParameters3<TcpLocalConnection, Buffer, Integer, State, Trigger> trigger, final TcpLocalConnection arg0, final Buffer arg1, final Integer arg2) {
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    localConnectionModel.fire(trigger, arg0, arg1, arg2);
                } catch (Exception e) {
                    FcLog.e().log(TAG, e, "Exception while delivering trigger %s to %s for session %s", trigger.getTrigger().name(), localConnectionModel.toString(), tcb.toString());
                    arg1.recycle();
                    try {
                        localConnectionModel.fire(Triggers.unrecoverableError, TcpLocalConnection.this, null);
                    } catch (Exception e1) {
                        FcLog.e().log(TAG, e, "Exception while delivering trigger unrecoverableError to %s for session %s", trigger.getTrigger().name(), localConnectionModel.toString(), tcb.toString());
                    }
                }
            }
        });
    }

    /**
     * Polled from outside. timeout is reset to 0 before firing, so each deadline fires at most
     * once. With a deadline of 1000 and a poll at 1005 it fires once, and later polls do nothing
     * until restartTimer is called again.
     */
    void onTimerInterval() {
        long time = System.currentTimeMillis();
        try {
            if (timeout > 0 && time >= timeout) {
                FcLog.v().log(TAG, "Session timed out at %d, timeout %d, %s", time, timeout, getTcb().toString());
                timeout = 0;
                fire(Triggers.timeout, this);
            }
        } catch (Exception e) {
            FcLog.d().log(TAG, e, "Exception firing timeout trigger for " + getTcb().toString());
        }
    }

    void stopTimer() {
        timeout = 0;
    }

    /**
     * Sorts segments in order: SYN, then RST, then ACK. A segment with none of these throws. Every
     * failure is caught below, fires unrecoverableError and recycles the holder.
     */
    void handleFromTunnel(final Holder holder) {
        final TcpSegment segment = holder.get();
        if (segment == null) {
            return;
        }
        // Capture starts on the first SYN, writing to Downloads/<source port>.pcap, and only if
        // external storage is mounted.
        if (config.isPcapEnabled() && segment.flags().syn() && getTcb().pcapWriter == null) {
            final String path = String.format(Locale.ENGLISH, "%s/%d.pcap", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), segment.sourcePort());
            FcLog.d().log(TAG, "STARTING PCAP WRITER to %s for %s", path, segment.toString());
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                getTcb().pcapWriter = new PcapWriter();
                getTcb().pcapWriter.begin(new File(path));
            } else {
                FcLog.e().log(TAG, "NO WRITE PERMISSION FOR PACKET CAPTURE");
            }
        }
        // Once a writer exists, every inbound segment is recorded up to its buffer limit.
        if (config.isPcapEnabled() && getTcb().pcapWriter != null) {
            getTcb().pcapWriter.write(segment.raw().array(), segment.raw().limit(), System.currentTimeMillis());
        }
        try {
            // SYN is tested first, so any segment with SYN set goes to synchronise whatever its
            // other flags.
            if (segment.flags().syn()) {
                fire(Triggers.synchronise, this, segment);
                holder.recycle();
            } else if (segment.flags().rst()) {
                fire(Triggers.reset, this, segment);
                holder.recycle();
            } else if (segment.flags().ack()) {
                // filter segments that are lower in value to most recent seen for this connection
                if (sequencesAreEqual(segment.sequence(), IpUtil.incrementSequence(getTcb().getInitialClientSequence(), 1)) &&
                        sequencesAreEqual(segment.ackSequence(), IpUtil.incrementSequence(getTcb().getInitialSequence(), 1))) {
                    // only allow this assignment for the three-way handshake
                    getTcb().setClientLastAcknowledged(segment.ackSequence());
                }
                // A segment whose end (seq + data length) is not past the last client sequence,
                // and whose ack is not past the last acknowledged, is dropped as a retransmission,
                // unless it is FIN-ACK. With last seq 1100 and last ack 500, a segment at seq 1000
                // with 100 bytes and ack 500 ends at 1100 and is dropped. With 101 bytes it ends
                // at 1101 and passes.
                if (IpUtil.compareUint(IpUtil.incrementSequence(segment.sequence(), segment.getDataLength()), getTcb().getClientLastSequence()) <= 0 &&
                        IpUtil.compareUint(segment.ackSequence(), getTcb().getClientLastAcknowledged()) <= 0 && !segment.flags().finAck()) {
                    // Masking with 0x7fffffff drops the top bit so the logged numbers print as
                    // non-negative. It affects the log only.
                    if (FcLog.v().enabled())
                        FcLog.v().log(TAG, "Filtered retransmitted seq %d, segment ack seq %d, client seq %d, local seq %d %s", segment.sequence() & 0x7fffffff, segment.ackSequence() & 0x7fffffff, tcb.getClientSequence() & 0x7fffffff, tcb.getSequence() & 0x7fffffff, segment.toString());
                    holder.recycle();
                } else {
                    // These high-water marks are updated before the segment is checked further,
                    // even if it then throws SequenceException.
                    tcb.setClientLastSequence(IpUtil.incrementSequence(segment.sequence(), segment.getDataLength()));
                    tcb.setClientLastAcknowledged(segment.ackSequence());
                    if (segment.hasData()) {
                        // Data is accepted only if it starts at or after the expected client
                        // sequence and acknowledges no more than has been sent. queueSegment then
                        // advances the client sequence.
                        if (IpUtil.compareUint(segment.sequence(), getTcb().getClientSequence()) >= 0 &&
                                IpUtil.compareUint(segment.ackSequence(), getTcb().getSequence()) <= 0) {
                            queueSegment(holder);
                            // The segment is queued before the data trigger is fired.
                            fire(Triggers.data, this, segment);
                        } else {
                            // Thrown here and caught below, which escalates the session to
                            // unrecoverableError.
                            throw new SequenceException(this, segment);
                        }
                    } else if (sequencesAreEqual(segment.sequence(), IpUtil.incrementSequence(getTcb().getInitialClientSequence(), 1)) &&
                            sequencesAreEqual(segment.ackSequence(), IpUtil.incrementSequence(getTcb().getInitialSequence(), 1))) {
                        // A pure ACK whose seq is the client's initial sequence + 1 and whose ack
                        // is the local initial sequence + 1: the last step of the handshake.
                        fire(Triggers.acknowledge, this, segment);
                        holder.recycle();
                    } else if (sequencesAreEqual(segment.sequence(), getTcb().getClientSequence()) && IpUtil.compareUint(segment.ackSequence(), getTcb().getSequence()) <= 0) {
                        // An in-order ACK without data. A FIN-ACK goes to finishAcknowlege
                        // instead.
                        if (segment.flags().finAck()) {
                            fire(Triggers.finishAcknowlege, this, segment);
                            holder.recycle();
                        } else {
                            fire(Triggers.acknowledge, this, segment);
                            holder.recycle();
                        }
                    } else {
                        throw new SequenceException(this, segment);
                    }
                }
            } else {
                // A segment with none of SYN, RST or ACK set is rejected.
                throw new RuntimeException("Unhandled packed " + segment.toString());
            }
        } catch (Exception e) {
            // fire only queues a task, so the inner try guards only against execute itself
            // throwing.
            FcLog.d().log(TAG, e, "Exception handling packet from tunnel for segment " + segment.toString());
            try {
                fire(Triggers.unrecoverableError, this, segment);
            } catch (Exception ignored) {
            }
            holder.recycle();
        }
    }

    /**
     * Shows a missing address as UNKNOWN and a port that is not positive as -1.
     */
    @Override
    public String toString() {
        if (getTcb() != null) {
            return String.format(Locale.ENGLISH, "TCP4 [%s:%d] <-> [%s:%d] state %s",
                    getTcb().clientAddress != null ? getTcb().clientAddress.toString() : "UNKNOWN",
                    getTcb().clientPort > 0 ? getTcb().clientPort : -1,
                    getTcb().serverAddress != null ? getTcb().serverAddress.toString() : "UNKNOWN",
                    getTcb().serverPort > 0 ? getTcb().serverPort : -1,
                    localConnectionModel.getState().name());
        } else {
            return super.toString();
        }
    }

    TransmissionControlBlock getTcb() {
        return tcb;
    }

    Filter getFilter() {
        return filter;
    }

    FilterClientService.Config getConfig() {
        return config;
    }

    /**
     * Sends data with ACK set, advertising this connection's current window.
     */
    void writeToTunnel(final ByteBuffer payload, final int dataLen) {
        writeToTunnel(
                0,
                1,
                0,
                0,
                payload,
                dataLen,
                getTcb());
    }

    /**
     * The flags-only form, with no payload.
     */
    void writeToTunnel(final int syn,
                       final int ack,
                       final int fin,
                       final int rst) {
        writeToTunnel(
                syn,
                ack,
                fin,
                rst,
                null,
                0,
                getTcb());
    }

    /**
     * The headers come from the tcb passed in, but windowSize() always reads this connection's own
     * tcb and queue.
     */
    void writeToTunnel(final int syn,
                       final int ack,
                       final int fin,
                       final int rst,
                       final ByteBuffer dataRecv,
                       final int dataLen,
                       final TransmissionControlBlock tcb) {
        writePacket(
                bufferPool,
                tunnelWriter,
                syn,
                ack,
                fin,
                rst,
                dataRecv,
                dataLen,
                tcb,
                windowSize());
    }

    /**
     * Each observer's callback is posted separately to the executor, so this returns at once.
     */
    void requestRemoteConnection(final URI uri, final int mss, final String meta) {
        observers.notifyObservers(new Observers.ObservableNotifier<Observer>() {
            @Override
            public void notifyObserver(final Observer observer) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        observer.onConnectionRequest(uri, mss, meta);
                    }
                });
            }
        });
    }

    /**
     * Connects to the configured redirect server URL, not to a URI from the caller, and passes the
     * SNI name along.
     */
    void requestSSLRemoteConnection(final int mss, final String meta, final String serverSniName) {
        observers.notifyObservers(new Observers.ObservableNotifier<Observer>() {
            @Override
            public void notifyObserver(final Observer observer) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        observer.onTlsRedirectRequest(config.getRedirectServerUrl().uri(), mss, meta, serverSniName);
                    }
                });
            }
        });
    }

    /**
     * Ends the capture, recycles every meta buffer and queued segment, then tells observers
     * directly on the calling thread, not through the executor.
     */
    void notifySessionEnded() {
        if (getTcb().pcapWriter != null) {
            getTcb().pcapWriter.end();
            getTcb().pcapWriter = null;
        }

        synchronized (metaQueue) {
            for (Buffer buffer : metaQueue)
                buffer.recycle();
            metaQueue.clear();
        }
        clearQueue();
        observers.notifyObservers(new Observers.ObservableNotifier<Observer>() {
            @Override
            public void notifyObserver(Observer data) {
                data.onSessionEnd();
            }
        });
    }

    /**
     * Inside each posted task, pending meta buffers always give onReadable first. After that, a
     * finished TCB gives a disconnect request, an empty outgoing queue gives onWritable, and
     * queued client data gives onReadable.
     */
    void readyForData() {
        observers.notifyObservers(new Observers.ObservableNotifier<Observer>() {
            @Override
            public void notifyObserver(final Observer data) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (metaQueue) {
                            if (!metaQueue.isEmpty()) {
                                data.onReadable();
                                return;
                            }
                        }
                        synchronized (outgoingQueue) {
                            if (getTcb().isFinished()) {
                                disconnectRequest();
                            } else if (outgoingQueue.isEmpty()) {
                                data.onWritable();
                            } else {
                                data.onReadable();
                            }
                        }
                    }
                });
            }
        });
    }

    private Executor getExecutor() {
        return executor;
    }

    Verdict getShallowVerdict() {
        return shallowVerdict;
    }

    void setShallowVerdict(final Verdict shallowVerdict) {
        this.shallowVerdict = shallowVerdict;
    }

    /**
     * Looks only at the shallow verdict.
     */
    boolean hasVerdict() {
        return shallowVerdict != null;
    }

    boolean isRemoteConnected() {
        return remoteConnected;
    }

    void setRemoteConnected(boolean remoteConnected) {
        this.remoteConnected = remoteConnected;
    }

    public URI getUri() {
        return uri;
    }

    /**
     * uri must not be null: uri.toString() is evaluated before the log call at any log level. The
     * shared builder is cleared to length 0 under its lock.
     */
    void setUri(final URI uri) {
        this.uri = uri;
        synchronized (stringBuilder) {
            stringBuilder.setLength(0);
            FcLog.v().log(TAG, stringBuilder
                    .append("TCP4 [")
                    .append(getTcb().clientAddress != null ? getTcb().clientAddress.toString() : "UNKNOWN")
                    .append(":")
                    .append(getTcb().clientPort > 0 ? getTcb().clientPort : -1)
                    .append("] <-> [")
                    .append(getTcb().serverAddress != null ? getTcb().serverAddress.toString() : "UNKNOWN")
                    .append(":")
                    .append(getTcb().serverPort > 0 ? getTcb().serverPort : -1)
                    .append("] ")
                    .append(uri.toString())
                    .toString());
        }
    }

    /**
     * Turns filter callbacks into verdict triggers for this connection.
     */
    Filter.VerdictObserver getVerdictObserver() {
        return verdictObserver;
    }

    /**
     * Posts onDisconnectRequest to the executor separately for each observer.
     */
    void disconnectRequest() {
        observers.notifyObservers(new Observers.ObservableNotifier<Observer>() {
            @Override
            public void notifyObserver(final Observer data) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        data.onDisconnectRequest();
                    }
                });
            }
        });
    }

    /**
     * tcb.clientWindowSize minus the data bytes still queued. For example, 65535 - 3000 = 62535. A
     * result of zero or less is only logged and is returned as it is.
     */
    int windowSize() {
        final int result = tcb.clientWindowSize - queuedBytes();
        if (result <= 0) {
            FcLog.e().log(TAG, "Window size is <= 0! " + getTcb().toString());
        }
        return result;
    }

    /**
     * Adds up getDataLength() for every queued segment while holding the queue lock.
     */
    private int queuedBytes() {
        int queuedBytes = 0;
        synchronized (outgoingQueue) {
            for (Holder segment : outgoingQueue) {
                queuedBytes += segment.get().getDataLength();
            }
        }
        return queuedBytes;
    }

    /**
     * Recycles every holder before clearing, so none is left out of the pool.
     */
    void clearQueue() {
        synchronized (outgoingQueue) {
            for (Holder segment : outgoingQueue) {
                segment.recycle();
            }
            outgoingQueue.clear();
        }
    }

    /**
     * Drops a segment whose sequence is not greater than the last queued one. Otherwise it
     * advances the expected client sequence by the data length and appends it. With the last
     * queued seq at 1000, a new seq 1000 is recycled, and seq 1100 with 200 bytes advances the
     * client sequence by 200.
     */
    private void queueSegment(final Holder holder) {
        final TcpSegment segment = holder.get();
        segment.packetNumber = ++getTcb().packetNumber;
        segment.getBuffer().setContext("TcpLocalConnection::queueSegment");
        synchronized (outgoingQueue) {
            if (!outgoingQueue.isEmpty() && IpUtil.compareUint(segment.sequence(), outgoingQueue.get(outgoingQueue.size() - 1).get().sequence()) <= 0) {
                holder.recycle();
            } else {
                tcb.incrementClientSequence(segment.getDataLength());
                outgoingQueue.add(holder);
            }
        }
    }

    Verdict getDeepVerdict() {
        return deepVerdict;
    }

    void setDeepVerdict(Verdict deepVerdict) {
        this.deepVerdict = deepVerdict;
    }

    boolean isDeepVerdictPending() {
        return deepVerdictPending;
    }

    void setDeepVerdictPending(boolean deepVerdictPending) {
        this.deepVerdictPending = deepVerdictPending;
    }

    /**
     * After this, readyForData and processOutgoingQueue ask for a disconnect instead of more data.
     */
    void finished() {
        tcb.setFinished(true);
    }

    /**
     * The revocation becomes a trigger, so the state machine decides the outcome.
     */
    public void onVerdictRevoked() {
        fire(Triggers.verdictRevoked, this);
    }

    TunnelWriter getTunnelWriter() {
        return tunnelWriter;
    }

    /**
     * The buffer now belongs to the queue. It is recycled once fully written, on a write error, or
     * when the session ends.
     */
    public void metaEnqueue(final Buffer data) {
        synchronized (metaQueue) {
            metaQueue.add(data);
        }
    }

    /**
     * Writes segments from the head while holding the queue lock. A segment the channel only
     * partly accepts stays at the head and stops the loop, which keeps byte order. On an
     * IOException the failing segment's bytes are counted as sent, the whole queue is cleared, and
     * a disconnect is requested after the ACK. For example, segments of 500 and 700 bytes with the
     * channel taking 500 then 300 give bytes = 500, one ACK, and the second segment left at the
     * head.
     */
    private void processOutgoingQueue(final SocketChannel channel) {
        synchronized (outgoingQueue) {
            if (!outgoingQueue.isEmpty()) {
                int bytes = 0;
                IOException ioException = null;
                final ListIterator<Holder> iterator = outgoingQueue.listIterator();
                outer:
                while (iterator.hasNext()) {
                    final Holder fromTun = iterator.next();
                    final TcpSegment segment = fromTun.get();
                    segment.getBuffer().setContext("TcpLocalConnection::processOutgoingQueue");
                    try {
                        // Stops when the segment is drained or write returns 0, meaning a
                        // non-blocking channel has no room.
                        while (segment.data().hasRemaining() && channel.write(segment.data()) != 0)
                            ;
                    } catch (IOException e) {
                        ioException = e;
                        FcLog.e().log(TAG, e, "Exception during write for segment: " + segment.toString());
                        // Only the log message differs. The reset is handled like any other write
                        // error.
                        if (e.getMessage() != null && e.getMessage().toUpperCase().contains("ECONNRESET")) {
                            FcLog.e().log(TAG, "Connection was reset; assuming all bytes written: " + segment.toString());
                        }
                        bytes += segment.getDataLength();
                        clearQueue();
                        break outer;
                    }
                    if (!segment.data().hasRemaining()) {
                        bytes += segment.getDataLength();
                        iterator.remove();
                        fromTun.recycle();
                    } else {
                        break;
                    }
                }
                // The ack field is tcb.getClientSequence(), which was already advanced when the
                // segments were queued. This bare ACK mostly advertises the window the write
                // freed.
                if (bytes > 0) {
                    writePacket(
                            bufferPool,
                            tunnelWriter,
                            0,
                            1,
                            0,
                            0,
                            tcb,
                            windowSize());
                }
                if (ioException != null)
                    disconnectRequest();
            }
            // Fires whenever the queue ends up empty, including when it was already empty on
            // entry.
            if (outgoingQueue.isEmpty()) {
                fire(Triggers.sendQueueEmpty, this);
            }
            if (getTcb().isFinished()) {
                disconnectRequest();
            } else if (outgoingQueue.isEmpty()) {
                readyForData();
            }
        }
    }

    /**
     * The remoteDataAvailable trigger takes ownership of buff. It is recycled here only if fire
     * itself throws.
     */
    @Override
    public void readFromChannel(final Buffer buff, final int length) {
        buff.setContext("TcpLocalConnection::readFromChannel");
        try {
            fire(Triggers.remoteDataAvailable, this, buff, length);
        } catch (Exception e) {
            FcLog.e().log(TAG, e, "Exception while delivering remote data trigger");
            buff.recycle();
        }
    }

    /**
     * The caller must hold the metaQueue lock. Returning true means buffers remain, so the caller
     * holds back client data and meta bytes keep their place ahead of it. On any Throwable all
     * meta buffers are dropped, a disconnect is requested and false is returned. Observers are
     * notified directly on this thread.
     */
    private boolean processMetaQueue(final SocketChannel channel) {
        if (metaQueue.isEmpty())
            return false;
        final ListIterator<Buffer> iterator = metaQueue.listIterator();
        while (iterator.hasNext()) {
            final Buffer buffer = iterator.next();
            try {
                while (buffer.get().hasRemaining()) {
                    if (channel.write(buffer.get()) == 0)
                        break;
                }
            } catch (Throwable e) {
                FcLog.e().log(TAG, e, "Exception while writing to channel; clearing meta queue");
                disconnectRequest();
                for (Buffer pending : metaQueue)
                    pending.recycle();
                metaQueue.clear();
                return false;
            }
            // the channel accepted nothing more; resume on the next writable event
            if (buffer.get().hasRemaining())
                break;
            // Only a fully written buffer is removed and recycled.
            iterator.remove();
            buffer.recycle();
        }
        if (metaQueue.isEmpty()) {
            observers.notifyObservers(new Observers.ObservableNotifier<Observer>() {
                @Override
                public void notifyObserver(Observer data) {
                    data.onWritable();
                }
            });
            return false;
        } else {
            observers.notifyObservers(new Observers.ObservableNotifier<Observer>() {
                @Override
                public void notifyObserver(Observer data) {
                    data.onReadable();
                }
            });
            return true;
        }
    }

    /**
     * Runs on the executor. Client data is written only when processMetaQueue returns false: the
     * meta queue is empty, was just drained, or failed.
     */
    @Override
    public void writeToChannel(final SocketChannel channel) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (metaQueue) {
                    if (processMetaQueue(channel))
                        return;
                }
                processOutgoingQueue(channel);
            }
        });
    }

    /**
     * Posts a task that itself posts the trigger through fire, so the transition runs two executor
     * hops later.
     */
    void unrecoverableError() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                fire(Triggers.unrecoverableError, TcpLocalConnection.this, null);
            }
        });
    }

    /**
     * level is ignored. The pool shared by every connection is cleared.
     */
    public static void onTrimMemory(int level) {
        bufferPool.clear();
    }

    /**
     * The states used by StateMachineConfigurator. A new connection starts in Listen.
     */
    enum State {
        SynReceived,
        Established,
        FinWait1,
        FinWait2,
        Closing,
        TimeWait,
        CloseWait,
        LastAck,
        Listen,
        Closed,
        Filtered,
        ConnectingAndVerdict,
        DeepInspection,
        HttpRedirect,
        TlsRedirect,
        TlsRedirectConnect,
        TlsRedirectPreamble,
        TlsRedirectStream,
        ConnectionReset,
        SessionEnded
    }

    /**
     * The trigger identifiers. The parameterised trigger objects passed to fire come from
     * StateMachineConfigurator.Triggers.
     */
    enum Trigger {
        Reset,
        Acknowlege,
        FinishAcknowledge,
        Synchronise,
        Data,
        Verdict,
        Retransmit,
        Timeout,
        RemoteConnected,
        RemoteClosed,
        SendQueueEmpty,
        RemoteReset,
        RemoteDataAvailable,
        UnrecoverableError,
        VerdictRevoked
    }

    /**
     * The message masks sequence values with 0x7fffffff, the same as the retransmission log.
     */
    private static final class SequenceException extends RuntimeException {
        SequenceException(final TcpLocalConnection session, final TcpSegment segment) {
            super(String.format(Locale.ENGLISH, "Unexpected sequences in state %s; segment seq %d, segment ack seq %d, client seq %d, local seq %d %s", session.toString(), segment.sequence() & 0x7fffffff, segment.ackSequence() & 0x7fffffff, session.getTcb().getClientSequence() & 0x7fffffff, session.getTcb().getSequence() & 0x7fffffff, segment.toString()));
        }
    }

    /**
     * Ignores its verdictObserver argument and fires the verdict trigger for the enclosing
     * connection.
     */
    private class VerdictObserver implements Filter.VerdictObserver {
        @Override
        public void onVerdict(final Filter.VerdictObserver verdictObserver, final Verdict verdict) {
            fire(Triggers.verdict, TcpLocalConnection.this, verdict);
        }
    }

    /**
     * Most callbacks are posted through the executor. onSessionEnd, and the onReadable and
     * onWritable calls from processMetaQueue, run directly on the calling thread.
     */
    interface Observer {
        void onDisconnectRequest();

        void onConnectionRequest(final URI uri, final int mss, final String meta);

        void onTlsRedirectRequest(final URI uri, final int mss, final String meta, final String serverSniName);

        void onReadable();

        void onSessionEnd();

        void onWritable();
    }
}
