/*
 * Runs one worker loop that turns queued tunnel buffers into TCP segments and dispatches them to
 * per-connection sessions keyed by four-tuple. Tunnel reads arrive through handleTcpBuffer and
 * session tasks through the WorkQueue executor. Both signal one condition under workLock, and run
 * waits on it only while both queues are empty. Pending session work is drained before each packet
 * is parsed. A one-second timer ticks every session, filter changes re-query every session's URI,
 * and ended sessions remove themselves through sessionObserver.
 */
package com.branetro.fc.core.session.tcp;

import com.branetro.fc.FcLog;
import com.branetro.fc.FilterClientService;
import com.branetro.fc.core.ProtectedSocketFactory;
import com.branetro.fc.core.SelectorArbitrator;
import com.branetro.fc.core.Trimmable;
import com.branetro.fc.core.TunnelReader;
import com.branetro.fc.core.TunnelWriter;
import com.branetro.fc.core.session.udp.UdpSessionManager;
import com.branetro.fc.filter.Filter;
import com.branetro.fc.filter.Verdict;
import com.branetro.fc.util.ByteBufferPool;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLContext;

/**
 * <p>
 * Receives the TCP packets read from the tunnel and routes them through to the correct session,
 * creating a new session for each SYN. This class is the parent object of all Tcp sessions and
 * hands off events to the sessions themselves.
 */
public class TcpSessionManager implements Runnable, TunnelReader.TcpHandler, Filter.FilterChangeObserver, Trimmable {

    private static final String TAG = TcpSessionManager.class.getCanonicalName();
    /**
     * Rebuilds the key from the session's control block, which holds the same tuple the SYN
     * segment gave, and removes that entry. A missing entry is only logged.
     */
    private final TcpSession.Observer sessionObserver = new TcpSession.Observer() {
        @Override
        public void onSessionEnded(TcpSession tcpSession) {
            final TcpSessionIndex tcpSessionIndex = new TcpSessionIndex(tcpSession.sourceAddress(),
                    tcpSession.destinationAddress(), tcpSession.sourcePort(), tcpSession.destinationPort());
            if (tcpSession.isRemoteConnected()) {
                FcLog.d().log(TAG, "Session to be removed has open socket! " + tcpSession.toString());
            }
            if (sessions.remove(tcpSessionIndex) == null) {
                FcLog.v().log(TAG, "Requested to remove session that does not exist: " + tcpSessionIndex);
            } else {
                FcLog.d().log(TAG, "Session removed %s, session count %d", tcpSessionIndex.toString(), sessions.size());
            }
        }
    };

    /**
     * Read by the worker loop and by the timer and filter-change paths, which may run on other
     * threads. The concurrent map lets those loops iterate while entries are added or removed.
     */
    private final ConcurrentHashMap<TcpSessionIndex, TcpSession> sessions = new ConcurrentHashMap<>();
    /**
     * Raw tunnel buffers waiting for the worker loop, which takes at most one per pass.
     */
    private final ConcurrentLinkedQueue<ByteBufferPool.Buffer> queuedBuffers = new ConcurrentLinkedQueue<>();
    /**
     * Guards only the empty check and await in run and the producers' add-and-signal, so that a
     * wakeup cannot fall between them.
     */
    private final Lock workLock = new ReentrantLock();
    private final Condition workCondition = workLock.newCondition();
    private final WorkQueue workQueue = new WorkQueue();
    private final TcpSegmentPool tcpSegmentPool = new TcpSegmentPool(TcpSessionManager.class.getSimpleName(), 128);
    private final FilterClientService.Config config;
    private final TunnelWriter tunnelWriter;
    private final ProtectedSocketFactory socketFactory;
    private final SelectorArbitrator selectorArbitrator;
    private final Filter filter;
    private final SSLContext sslContext;
    private final AddressTranslations addressTranslations;

    public TcpSessionManager(final FilterClientService.Config config,
                             final ScheduledExecutorService scheduledExecutorService,
                             ExecutorService executorService,
                             final Filter filter,
                             final TunnelWriter tunnelWriter,
                             final ProtectedSocketFactory socketFactory,
                             final SelectorArbitrator selectorArbitrator) {
        this.config = config;
        this.tunnelWriter = tunnelWriter;
        this.socketFactory = socketFactory;
        this.selectorArbitrator = selectorArbitrator;
        this.filter = filter;
        sslContext = createSSLContext();

        // The NAT table is read from the classpath resource tcp-dnat.json. Gson fills only fields
        // marked @Expose, and the reader is closed even when parsing throws; a failure to close is
        // only logged.
        final InputStreamReader dnatReader =
                new InputStreamReader(UdpSessionManager.class.getResourceAsStream("/tcp-dnat.json"));
        try {
            addressTranslations = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .create()
                    .fromJson(dnatReader,
                            AddressTranslations.class);
        } finally {
            try {
                dnatReader.close();
            } catch (IOException e) {
                FcLog.w().log(TAG, e, "Failed to close NAT mapping resource");
            }
        }

        // In this class the parsed entries are used only for this debug log.
        for (AddressTranslation translation : addressTranslations.translations) {
            FcLog.d().log(TAG, "NAT mapping entry: %s:%d -> %s:%d",
                    translation.ip, translation.port, translation.nat_ip, translation.nat_port);
        }

        // The first tick comes one second from now, and each later tick starts one second after
        // the previous one finishes. TimerChecker holds the manager weakly, so the schedule does
        // not keep it reachable.
        scheduledExecutorService.scheduleWithFixedDelay(new TimerChecker().configure(this),
                1, 1, TimeUnit.SECONDS);
    }

    /**
     * Null key and trust managers make init fall back to the platform defaults.
     */
    private SSLContext createSSLContext() {
        try {
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
            return sslContext;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        return null;
    }

    private void handlePacketFromTunnel(final TcpSegmentPool.Holder segmentHolder) {
        if (segmentHolder == null) {
            return;
        }
        final TcpSegment segment = segmentHolder.get();
        final TcpSessionIndex index = new TcpSessionIndex(
                segment.sourceAddress(),
                segment.destinationAddress(),
                segment.sourcePort(),
                segment.destinationPort());
        // The lookup uses the segment's own tuple, and only a SYN may start a new session.
        TcpSession tcpSession = sessions.get(index);
        if (tcpSession == null) {
            if (segment.flags().syn()) {
                // This clone and a second one in createSession give the map a key of its own.
                tcpSession = createSession(index.clone(), segment);
            } else if (!segment.flags().rst()) {
                FcLog.w().log(TAG, "Dropping segment for unknown session: " + segment.toString());
            }
        }
        if (tcpSession != null) {
            tcpSession.handlePacketFromTunnel(segmentHolder);
        } else {
            segmentHolder.recycle();
        }
    }

    private TcpSession createSession(final TcpSessionIndex tcpSessionIndex, final TcpSegment tcpSegment) {
        // Sessions get workQueue as their executor, so their tasks run on this manager's worker
        // thread inside run.
        final TcpSession tcpSession = new TcpSession(
                sslContext,
                config,
                workQueue,
                filter,
                tunnelWriter,
                socketFactory,
                selectorArbitrator,
                tcpSegment);
        tcpSession.addObserver(sessionObserver);
        sessions.put(tcpSessionIndex.clone(), tcpSession);
        FcLog.d().log(TAG, "Session created %s, session count %d", tcpSessionIndex.toString(), sessions.size());
        return tcpSession;
    }

    @Override
    public void run() {


        while (!Thread.currentThread().isInterrupted()) {
            workLock.lock();
            // Producers add and signal under the same lock, so a buffer or task added after this
            // check wakes the await instead of being missed. The await releases the lock while it
            // waits.
            if (workQueue.isEmpty() && queuedBuffers.isEmpty()) {
                try {
                    workCondition.await();
                } catch (InterruptedException ex) {
                    FcLog.i().log(TAG, "Tcp Session Manager work queue exiting");
                    workLock.unlock();
                    break;
                }
            }
            workLock.unlock();
            // Drain runs outside the lock, so producers are not blocked while tasks execute.
            workQueue.drain();

            // A packet is taken only when no session work is pending, and at most one per pass, so
            // tasks raised by one packet run before the next packet is parsed. For example, with
            // three buffers queued, each pass drains the tasks and then parses one buffer.
            if (workQueue.isEmpty()) {
                final ByteBufferPool.Buffer buffer = queuedBuffers.poll();
                if (buffer != null) {
                    buffer.setContext("TcpSessionManager::handlePacketFromTunnel");
                    final long lastTick = FilterClientService.Config.getTime();
                    // The segment comes from the pool and is filled from the raw buffer, stamped
                    // with the current time.
                    final TcpSegmentPool.Holder tcpSegmentHolder = tcpSegmentPool.take();
                    final TcpSegment tcpSegment = tcpSegmentHolder.get();
                    tcpSegment.from(lastTick, 8192, buffer);
                    handlePacketFromTunnel(tcpSegmentHolder);
                }
            }
        }
    }

    /**
     * Called from the scheduler's thread through TimerChecker, not from the worker loop.
     */
    private void onSessionTimeoutInterval() {
        for (final TcpSession tcpSession : sessions.values()) {
            tcpSession.onTimeoutInterval();
        }
    }

    @Override
    public void handleTcpBuffer(final ByteBufferPool.Buffer buffer) {
        // Reached through TunnelReader.TcpHandler. It only queues the buffer and signals, leaving
        // parsing to the worker thread.
        buffer.setContext("TcpSessionManager::handleTcpBuffer");
        try {
            workLock.lock();
            queuedBuffers.add(buffer);
            workCondition.signal();
        } finally {
            workLock.unlock();
        }
    }

    /**
     * Callback invoked when the filter changes; re-queries the filter for every active session.
     */
    @Override
    public void onFilterChanged() {
        // Sessions that have no URI yet are skipped. Each query gets its own handler, which holds
        // the session and the manager weakly.
        for (final TcpSession tcpSession : sessions.values()) {
            final URI uri = tcpSession.getUri();
            if (uri != null) {
                filter.query(uri, new ActiveSessionVerdictHandler(this, tcpSession));
            }
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // Trimming is delegated to static methods of both connection classes, so it is not per
        // session.
        TcpLocalConnection.onTrimMemory(level);
        RemoteConnection.onTrimMemory(level);
    }

    /**
     * Mirrors tcp-dnat.json: a dnat array whose entries have ip, port, nat_ip and nat_port.
     */
    class AddressTranslations {
        @SerializedName("dnat")
        @Expose
        List<AddressTranslation> translations;
    }

    class AddressTranslation {
        @Expose
        @SerializedName("ip")
        String ip;

        @SerializedName("port")
        @Expose
        Integer port;

        @Expose
        @SerializedName("nat_ip")
        String nat_ip;

        @SerializedName("nat_port")
        @Expose
        Integer nat_port;
    }

    private class WorkQueue implements Executor {
        private final ConcurrentLinkedQueue<Runnable> work = new ConcurrentLinkedQueue<Runnable>();

        boolean isEmpty() {
            return work.isEmpty();
        }

        /**
         * Polls until the queue is empty, so tasks added during the drain also run in this pass.
         * An exception in one task is logged and the remaining tasks still run.
         */
        void drain() {
            for (; ; ) {
                final Runnable r = work.poll();
                if (r == null) {
                    break;
                } else {
                    try {
                        r.run();
                    } catch (Exception ex) {
                        FcLog.w().log(TAG, ex, "Exception running work");
                    }
                }
            }
        }

        @Override
        public void execute(final Runnable command) {
            try {
                workLock.lock();
                work.add(command);
                workCondition.signal();
            } finally {
                workLock.unlock();
            }
        }
    }

    /**
     * The weak reference lets the manager be collected while the scheduler still holds this task;
     * after that, each tick does nothing.
     */
    private static final class TimerChecker extends TimerTask {

        private WeakReference<TcpSessionManager> weakManager;

        TimerChecker configure(final TcpSessionManager manager) {
            weakManager = new WeakReference<>(manager);
            return this;
        }

        @Override
        public void run() {
            final TcpSessionManager manager = weakManager.get();
            if (manager != null) {
                manager.onSessionTimeoutInterval();
            }
        }
    }

    private static final class ActiveSessionVerdictHandler implements Filter.VerdictObserver {
        private final WeakReference<TcpSession> weakSession;
        private final WeakReference<TcpSessionManager> weakSessionManager;

        public ActiveSessionVerdictHandler(final TcpSessionManager sessionManager, final TcpSession session) {
            this.weakSession = new WeakReference<>(session);
            this.weakSessionManager = new WeakReference<>(sessionManager);
        }

        @Override
        public void onVerdict(final Filter.VerdictObserver baseVerdictHandler, final Verdict verdict) {
            // Only a not-allowed verdict acts. If either the manager or the session has already
            // been collected, the verdict is ignored.
            if (verdict.isNotAllowed()) {
                final TcpSessionManager sessionManager = weakSessionManager.get();
                final TcpSession session = weakSession.get();
                if (sessionManager != null && session != null) {
                    FcLog.i().log(TAG, "Active session is no longer allowed; closing: " + session.toString());
                    session.onVerdictRevoked();
                }
            }
        }
    }
}
